/*
 * Copies the Tomcat service jar from the installation named by the nitrox.jboss.home system
 * property into a temporary JBoss home. It then resolves NitroxCtxLoaderIssue with the first
 * choice. The test checks that useNitroxLoader turns from false to true and that
 * 0-wstudio-loader.jar beside the service jar holds NitroXCtxLoader and a rewritten WebCtxLoader.
 * It also checks that the rewritten class loads with both setWarURL and nitrox_setWarURL.
 */
package com.m7.wide.appserver.jboss;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Yes to the class-loader question of a JBoss 4.0 server instruments the WebCtxLoader of the
 * Tomcat service jar into 0-wstudio-loader.jar beside it, after which the loader counts as
 * installed.
 */
public class NitroxCtxLoaderIssueTest {

    static final String SAR = "server/default/deploy/jbossweb-tomcat55.sar";

    static final String LOADER = "org/jboss/web/tomcat/tc5/WebCtxLoader.class";

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    @Test
    public void yesWritesTheInstrumentedLoaderJarOfTheJbossStandIn() throws Exception {
        File home = mTemp.newFolder("jboss");
        File sar = new File(home, SAR);
        sar.mkdirs();
        Files.copy(new File(System.getProperty("nitrox.jboss.home"), SAR + "/tomcat55-service.jar").toPath(),
            new File(sar, "tomcat55-service.jar").toPath());
        Jboss32ServerConfiguration config = (Jboss32ServerConfiguration) new Jboss40ApplicationServer().createServerConfiguration();
        Map properties = new HashMap();
        properties.put("JBOSS_HOME", home.getPath());
        // JAVA_HOME is taken from the running JVM.
        properties.put("JAVA_HOME", System.getProperty("java.home"));
        config.init(properties);
        // Before resolving, the sar folder holds only the service jar, so the loader is not yet in
        // use.
        assertFalse(JbossConfigUtil.useNitroxLoader(config));

        assertTrue(new NitroxCtxLoaderIssue(config).resolve(0));

        assertTrue(JbossConfigUtil.useNitroxLoader(config));
        File written = new File(sar, "0-wstudio-loader.jar");
        JarFile jar = new JarFile(written);
        try {
            assertNotNull(jar.getEntry("org/jboss/web/tomcat/tc5/NitroXCtxLoader.class"));
            JarEntry entry = jar.getJarEntry(LOADER);
            // The buffer is sized from the entry's recorded size; readFully fails if fewer bytes
            // arrive.
            byte[] bytes = new byte[(int) entry.getSize()];
            new DataInputStream(jar.getInputStream(entry)).readFully(bytes);
            // ISO-8859-1 maps each byte to one char, so searching the string finds the internal
            // class name wherever its bytes occur in the class file.
            assertTrue("the new setWarURL calls NitroXCtxLoader",
                new String(bytes, "ISO-8859-1").indexOf("org/jboss/web/tomcat/tc5/NitroXCtxLoader") >= 0);
        } finally {
            jar.close();
        }
        // A null parent keeps the application class path out, so WebCtxLoader can only come from
        // the written jar.
        URLClassLoader loader = new URLClassLoader(new URL[] { written.toURI().toURL() }, null);
        Class type = loader.loadClass("org.jboss.web.tomcat.tc5.WebCtxLoader");
        // getMethod throws NoSuchMethodException when either method is missing, which fails the
        // test.
        type.getMethod("nitrox_setWarURL", URL.class);
        type.getMethod("setWarURL", URL.class);
        loader.close();
    }
}
