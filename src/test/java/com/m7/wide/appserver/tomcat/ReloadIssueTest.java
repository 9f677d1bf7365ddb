/*
 * ReloadIssue is resolved against a Tomcat layout made from the catalina.jar on the test
 * classpath. The woven WebappLoader is then loaded the way Tomcat's server class loader would load
 * it and driven through reflection. Proxies stand in for the debug configuration, the Catalina
 * Context and its ServletContext. The hot deploy list is read from the conf folder of
 * catalina.base, which is set for the test and restored afterwards. The test checks that
 * modified() reports a change of a listed file once, and reports nothing before or after.
 */
package com.m7.wide.appserver.tomcat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.m7.wide.appserver.DebugConfiguration;
import com.m7.wide.appserver.ServerConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Collections;

import javax.servlet.ServletContext;

import org.apache.catalina.Container;
import org.apache.catalina.Context;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ReloadIssue weaves the reload check into the WebappLoader of a Tomcat 5.5 install the test makes
 * and installs HotDeployUtil beside it; the installed loader then reports a change of a file on the
 * debugger's hot deploy list.
 */
public class ReloadIssueTest {

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    /** Answers every call with the neutral value of its return type. */
    private static Object proxy(Class type, final Method special, final Object answer) {
        // The call is matched by method name only, so every overload of the special method gets
        // the answer. Only boolean and int get a primitive value; any other return type gets null.
        return Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type}, new InvocationHandler() {
            public Object invoke(Object self, Method method, Object[] args) {
                if (method.getName().equals(special.getName())) {
                    return answer;
                }
                return method.getReturnType() == boolean.class ? Boolean.FALSE
                    : method.getReturnType() == int.class ? Integer.valueOf(0) : null;
            }
        });
    }

    @Test
    public void installedLoaderReloadsWhenAWatchedFileChanges() throws Exception {
        // The jar that holds Catalina's Container class on the test classpath becomes the
        // install's server/lib/catalina.jar.
        URL catalinaJar = Container.class.getProtectionDomain().getCodeSource().getLocation();
        File home = mTemp.newFolder("tomcat");
        File serverLib = new File(home, "server/lib");
        serverLib.mkdirs();
        Files.copy(new File(catalinaJar.toURI()).toPath(), new File(serverLib, "catalina.jar").toPath());
        ServerConfiguration serverConfig = new Tomcat5ApplicationServer().createServerConfiguration();
        serverConfig.setProperty("CATALINA_HOME", home.getPath());
        // getWebApp answers null and all other calls get neutral values, so ReloadIssue works from
        // the server configuration alone.
        DebugConfiguration debugConfig = (DebugConfiguration) proxy(DebugConfiguration.class,
            DebugConfiguration.class.getMethod("getWebApp"), null);

        // With CATALINA_HOME set and an empty list, resolving writes the woven WebappLoader and
        // HotDeployUtil under server/classes.
        assertTrue(new ReloadIssue(serverConfig, debugConfig, Collections.EMPTY_LIST).resolve(0));

        File loaderDir = new File(home, "server/classes/org/apache/catalina/loader");
        InputStream woven = new FileInputStream(new File(loaderDir, "WebappLoader.class"));
        assertTrue(HotDeployTool.isInstrumented(woven));
        woven.close();
        assertTrue(new File(loaderDir, "HotDeployUtil.class").isFile());

        // Tomcat's server class loader: server/classes before server/lib/catalina.jar.
        URL[] serverPath = {new File(home, "server/classes/").toURI().toURL(),
                            new File(serverLib, "catalina.jar").toURI().toURL()};
        // Classes in org.apache.catalina.loader are looked up here before the parent. Without
        // that, the parent would return the unwoven WebappLoader from the test classpath.
        // findLoadedClass keeps a class that is loaded twice from being defined twice.
        ClassLoader tomcat = new URLClassLoader(serverPath, getClass().getClassLoader()) {
            protected synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.startsWith("org.apache.catalina.loader.")) {
                    return super.loadClass(name, resolve);
                }
                Class c = findLoadedClass(name);
                return c != null ? c : findClass(name);
            }
        };

        // menu.jspf is the only file on the hot deploy list, and it is found under the folder that
        // getRealPath returns.
        File webRoot = mTemp.newFolder("web");
        File page = new File(webRoot, "menu.jspf");
        page.createNewFile();
        File base = mTemp.newFolder("base");
        new File(base, "conf").mkdirs();
        // The list is written to conf/nitrox.hotdeploy.conf under the folder that becomes
        // catalina.base below.
        FileOutputStream list = new FileOutputStream(new File(base, "conf/nitrox.hotdeploy.conf"));
        list.write("files=menu.jspf\n".getBytes("ISO-8859-1"));
        list.close();
        // Every getRealPath call returns the web root, whatever path is asked for.
        ServletContext servletContext = (ServletContext) proxy(ServletContext.class,
            ServletContext.class.getMethod("getRealPath", String.class), webRoot.getPath());
        // The Context proxy only hands out the ServletContext; the loader reaches the web root
        // through it.
        Context context = (Context) proxy(Context.class,
            Context.class.getMethod("getServletContext"), servletContext);

        // catalina.base is global to the JVM, so its old value is saved and put back (or cleared)
        // in the finally block.
        String oldBase = System.getProperty("catalina.base");
        System.setProperty("catalina.base", base.getPath());
        try {
            Class loaderClass = tomcat.loadClass("org.apache.catalina.loader.WebappLoader");
            Object loader = loaderClass.newInstance();
            loaderClass.getMethod("setContainer", Container.class).invoke(loader, context);
            // The private classLoader field is filled with a WebappClassLoader from the same
            // Tomcat loader, so modified() has a loader to consult without a full start.
            Field classLoader = loaderClass.getDeclaredField("classLoader");
            classLoader.setAccessible(true);
            classLoader.set(loader, tomcat.loadClass("org.apache.catalina.loader.WebappClassLoader")
                .getConstructor(ClassLoader.class).newInstance(tomcat));
            Method modified = loaderClass.getMethod("modified");

            // The first call sees no change. It shows that the listed file's starting time does
            // not count as a modification.
            assertEquals(Boolean.FALSE, modified.invoke(loader));
            // The time is moved ten seconds ahead so the change shows even where file times are
            // coarse.
            page.setLastModified(page.lastModified() + 10000);
            assertEquals(Boolean.TRUE, modified.invoke(loader));
            // After reporting the change once, the loader sees the new time as current and reports
            // false again.
            assertEquals(Boolean.FALSE, modified.invoke(loader));
        } finally {
            if (oldBase == null) {
                System.clearProperty("catalina.base");
            } else {
                System.setProperty("catalina.base", oldBase);
            }
        }
    }
}
