/*
 * Checks Tomcat 5 deployment against a web project that is built on disk in a temporary folder.
 * makeWebApp writes a WTP component file and a web.xml, and WebProject reads them into the WebApp
 * that each test deploys or verifies. The first test deploys with automatic configuration into an
 * empty CATALINA_HOME and reads back the context file. The second asks the application verifier
 * for issues before and after web.xml is rewritten. Each test builds its own server,
 * ServerConfiguration and DebugConfiguration, so the tests share only the temporary-folder rule.
 */
package com.m7.wide.appserver.tomcat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.m7.wide.appserver.AbstractDebugConfiguration;
import com.m7.wide.appserver.ApplicationServer;
import com.m7.wide.appserver.DebugConfiguration;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.appserver.TestFiles;
import com.m7.wide.project.WebProject;
import com.m7.wide.webapp.WebApp;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tomcat 5 deployment and verification of a web project that the test makes in a folder.
 */
public class Tomcat5WebAppDeploymentTest {

    /**
     * Gives each test a new root folder, which is removed afterwards; every path the tests create
     * or check lies under it.
     */
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    private WebApp makeWebApp(String webXmlBody) throws IOException {
        // The component file maps deploy path "/" to /WebContent and sets the context root to
        // /store. The first test later finds this root as the Tomcat context path and in the file
        // name store.xml.
        File project = mTemp.newFolder("shop");
        TestFiles.write(new File(project, ".settings/org.eclipse.wst.common.component"),
              "<project-modules id=\"moduleCoreId\"><wb-module deploy-name=\"shop\">"
              + "<wb-resource deploy-path=\"/\" source-path=\"/WebContent\"/>"
              + "<property name=\"context-root\" value=\"/store\"/></wb-module></project-modules>");
        // webXmlBody is wrapped in a servlet 2.4 web-app element, so an empty body gives a web.xml
        // with no servlets.
        TestFiles.write(new File(project, "WebContent/WEB-INF/web.xml"),
              "<web-app xmlns=\"http://java.sun.com/xml/ns/j2ee\" version=\"2.4\">" + webXmlBody
              + "</web-app>");
        // Takes the first web app of the project, which is the single wb-module declared above.
        return new WebProject("shop", project).getWebApp(0);
    }

    /**
     * The anonymous subclass answers true from isVisible for every class and debug mode, and the
     * CONNECTOR property selects the socket launch connector.
     */
    private static DebugConfiguration debugConfig(WebApp webApp, ApplicationServer server) {
        DebugConfiguration debugConfig = new AbstractDebugConfiguration(webApp, server) {
            public boolean isVisible(String className, int debugMode) {
                return true;
            }
        };
        debugConfig.setProperty("CONNECTOR", "SOCKET_LAUNCH_CONNECTOR");
        return debugConfig;
    }

    @Test
    public void deploymentWritesTheContextOfTheWebRoot() throws Exception {
        WebApp webApp = makeWebApp("");
        // An empty folder used as the install; the context file deployment writes is looked up
        // under it.
        File catalinaHome = mTemp.newFolder("tomcat");
        Tomcat5ApplicationServer server = new Tomcat5ApplicationServer();
        ServerConfiguration serverConfig = server.createServerConfiguration();
        serverConfig.setProperty("AUTO_CONFIG", Boolean.TRUE);
        serverConfig.setProperty("EXISTING_CONFIG", Boolean.TRUE);
        serverConfig.setProperty("CATALINA_HOME", catalinaHome.getPath());
        Map configMap = new HashMap();
        // The engine name Catalina and the default host localhost are the two folder levels under
        // conf where the context file is expected.
        configMap.put("Server.Service.Engine.name", "Catalina");
        configMap.put("Server.Service.Engine.defaultHost", "localhost");
        configMap.put(TomcatConstants.HTTP_PORT_CONFIGURATION, "8080");
        serverConfig.setProperty("TOMCAT_CONFIG_MAP", configMap);

        server.getDeploymentController().deploy(serverConfig, debugConfig(webApp, server));

        // The context file takes its name from the context root without the slash, so /store gives
        // conf/Catalina/localhost/store.xml.
        String context = new String(java.nio.file.Files.readAllBytes(
            new File(catalinaHome, "conf/Catalina/localhost/store.xml").toPath()));
        String webRoot = new File(mTemp.getRoot(), "shop/WebContent").getAbsolutePath();
        // docBase must be the absolute web root with a trailing slash, and path must be the
        // context root. The file text is the assertion message, so a failure shows what was
        // written.
        assertTrue(context, context.contains("docBase=\"" + webRoot + "/\""));
        assertTrue(context, context.contains("path=\"/store\""));
    }

    @Test
    public void debugVerificationAsksForTheMissingServletMapping() throws Exception {
        // Declares the debugger servlet with blanks around its name and with no servlet-mapping.
        // The verifier is expected to report exactly one issue for it.
        WebApp webApp = makeWebApp("<servlet><servlet-name> wstudio-debugger-tomcat5 </servlet-name>"
                                   + "<servlet-class>x.Debug</servlet-class></servlet>");
        Tomcat5ApplicationServer server = new Tomcat5ApplicationServer();
        ServerConfiguration serverConfig = server.createServerConfiguration();
        serverConfig.setProperty("AUTO_CONFIG", Boolean.FALSE);
        serverConfig.setProperty("DISABLE_HOT_DEPLOY", "true");
        DebugConfiguration debugConfig = debugConfig(webApp, server);

        // verify(true) returns a collection; toArray lets the test check both the count and the
        // type of the single entry.
        Object[] issues = server.getDeploymentController()
            .getApplicationVerifier(serverConfig, debugConfig).verify(true).toArray();
        assertEquals(1, issues.length);
        assertTrue(issues[0] instanceof DebugInfoDeploymentIssue);

        // Rewrites web.xml so the debugger servlet now has a mapping to /debug.
        TestFiles.write(new File(mTemp.getRoot(), "shop/WebContent/WEB-INF/web.xml"),
              "<web-app><servlet><servlet-name>wstudio-debugger-tomcat5</servlet-name></servlet>"
              + "<servlet-mapping><servlet-name>wstudio-debugger-tomcat5</servlet-name>"
              + "<url-pattern>/debug</url-pattern></servlet-mapping></web-app>");
        // Moves the file time 5000 ms ahead, so the rewritten file does not share the first file's
        // timestamp on file systems with coarse time resolution.
        new File(mTemp.getRoot(), "shop/WebContent/WEB-INF/web.xml").setLastModified(
            System.currentTimeMillis() + 5000);
        // A second verifier from the same controller and configurations must report no issue once
        // the mapping exists.
        assertEquals(0, server.getDeploymentController()
            .getApplicationVerifier(serverConfig, debugConfig).verify(true).size());
    }
}
