/*
 * Deploys a one-module project to Jetty 6 with AUTO_CONFIG on. The Jetty home is built here with
 * an etc/webdefault.xml that declares only the JSP servlet, and the scratch folder comes from an
 * overridden getTempDir. The test then checks what deploy sets: JETTY_BASE under the temp folder,
 * and CONFIG pointing at a file holding the web root and the /shop context. It also checks that
 * SOURCE_PATH names the JSP work folder and that the copied webdefault.xml passes that folder to
 * the JSP servlet as scratchdir.
 */
package com.m7.wide.appserver.jetty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.m7.wide.appserver.AbstractDebugConfiguration;
import com.m7.wide.appserver.DebugConfiguration;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.appserver.TestFiles;
import com.m7.wide.project.WebProject;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Jetty 6 deployment writes a server configuration holding the context of the web project, and
 * a copy of Jetty's etc folder whose JSP servlet keeps its generated sources.
 */
public class Jetty6DeploymentTest {

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    private static String read(File file) throws Exception {
        // Uses the platform default charset, as TestFiles does when writing.
        return new String(Files.readAllBytes(file.toPath()));
    }

    @Test
    public void autoConfigWritesTheContextAndTheJspScratchFolder() throws Exception {
        File project = mTemp.newFolder("shop");
        TestFiles.write(new File(project, "web/WEB-INF/web.xml"), "<web-app/>");
        File jettyHome = mTemp.newFolder("jetty");
        // Only the JSP servlet is declared, so any scratchdir parameter in the copy must have been
        // added by deploy.
        TestFiles.write(new File(jettyHome, "etc/webdefault.xml"),
              "<web-app><servlet><servlet-name>jsp</servlet-name>"
              + "<servlet-class>org.apache.jasper.servlet.JspServlet</servlet-class></servlet></web-app>");
        final File tempDir = mTemp.newFolder("scratch");
        Jetty6ApplicationServer server = new Jetty6ApplicationServer();
        ServerConfiguration serverConfig = server.createServerConfiguration();
        serverConfig.setProperty("AUTO_CONFIG", Boolean.TRUE);
        serverConfig.setProperty("JETTY_HOME", jettyHome.getPath());
        DebugConfiguration debugConfig = new AbstractDebugConfiguration(
            new WebProject("shop", project).getWebApp(0), server) {
                public boolean isVisible(String className, int debugMode) {
                    return true;
                }

                // Overridden so all deployment output lands below the test's own temporary folder.
                public String getTempDir() {
                    return tempDir.getPath();
                }
            };

        server.getDeploymentController().deploy(serverConfig, debugConfig);

        // The base folder is the temp dir plus jetty6 and the project name, here
        // scratch/jetty6/shop.
        File base = new File(tempDir, "jetty6/shop");
        assertEquals(base.getPath(), serverConfig.getProperty("JETTY_BASE"));
        String config = read(new File((String) serverConfig.getProperty("CONFIG")));
        String webRoot = new File(project, "web").getAbsolutePath();
        // The expected text is <Arg>/ followed by the absolute web root and a slash. For a web
        // root of /tmp/x/shop/web that gives <Arg>//tmp/x/shop/web/.
        assertTrue(config, config.contains("<Arg>/" + webRoot + "/"));
        assertTrue(config, config.contains("<Arg>/shop</Arg>"));
        // The expected work folder name is fixed here, built on Jetty home and ending in the shop
        // context.
        String scratch = new File(jettyHome, "work/Jetty_0_0_0_0_8080__shop_/jsp").getPath();
        assertEquals(scratch, debugConfig.getProperty("SOURCE_PATH"));
        String webDefault = read(new File(base, "etc/webdefault.xml"));
        // Whitespace is stripped before matching, so param-name and param-value may sit on
        // separate lines in the file.
        assertTrue(webDefault, webDefault.replaceAll("\\s", "").contains(
            "<param-name>scratchdir</param-name><param-value>" + scratch + "</param-value>"));
    }
}
