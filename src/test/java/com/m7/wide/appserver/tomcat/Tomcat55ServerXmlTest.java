/*
 * A minimal Tomcat 5.5 install is made on disk and given the DevLoader. An auto-configured deploy
 * then writes m7.auto.server.xml, whose path lands in the CONFIG property. The test parses that
 * file with DOM and checks the listen port on the first Connector and the first Context under
 * Host. That Context carries the context root, the web app's root as docBase and a DevLoader
 * Loader.
 */
package com.m7.wide.appserver.tomcat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.m7.wide.appserver.AbstractDebugConfiguration;
import com.m7.wide.appserver.DebugConfiguration;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.appserver.TestFiles;
import com.m7.wide.project.WebProject;
import com.m7.wide.webapp.WebApp;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

/**
 * A Tomcat 5.5 install the test makes gets the DevLoader (InstallDevLoaderIssue); an
 * auto-configured deployment then writes the server.xml of the bundled 5.5 template, with the
 * listen port and the web application's Context loaded through the DevLoader.
 */
public class Tomcat55ServerXmlTest {

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    @Test
    public void autoConfigWritesTheServerXmlOfTheTemplate() throws Exception {
        File home = mTemp.newFolder("tomcat");
        TestFiles.write(new File(home, "RELEASE-NOTES"), "Apache Tomcat 5.5 Release Notes");
        TestFiles.write(new File(home, "conf/web.xml"), "<web-app><servlet><servlet-name>jsp</servlet-name>"
              + "<servlet-class>org.apache.jasper.servlet.JspServlet</servlet-class></servlet></web-app>");
        TestFiles.write(new File(home, "conf/context.xml"), "<Context/>");
        TestFiles.write(new File(home, "common/lib/jasper-compiler-jdt.jar"), "");

        // Resolving with choice 0 installs DevLoader.class under
        // server/classes/org/apache/catalina/loader and returns true.
        assertTrue(new InstallDevLoaderIssue(home.getPath()).resolve(0));
        assertTrue(new File(home, "server/classes/org/apache/catalina/loader/DevLoader.class").isFile());

        File project = mTemp.newFolder("shop");
        // The component file maps "/" to WebContent and sets the context root to "store" without a
        // slash. The Context path below is "/store", so a leading slash is added.
        TestFiles.write(new File(project, ".settings/org.eclipse.wst.common.component"),
              "<project-modules id=\"moduleCoreId\"><wb-module deploy-name=\"shop\">"
              + "<wb-resource deploy-path=\"/\" source-path=\"/WebContent\"/>"
              + "<property name=\"context-root\" value=\"store\"/></wb-module></project-modules>");
        TestFiles.write(new File(project, "WebContent/WEB-INF/web.xml"), "<web-app/>");
        WebApp webApp = new WebProject("shop", project).getWebApp(0);
        Tomcat5ApplicationServer server = new Tomcat5ApplicationServer();
        ServerConfiguration serverConfig = server.createServerConfiguration();
        // AUTO_CONFIG makes deploy write the server.xml from the template, not just use the
        // install's own one.
        serverConfig.setProperty("AUTO_CONFIG", Boolean.TRUE);
        serverConfig.setProperty("CATALINA_HOME", home.getPath());
        serverConfig.setProperty("LISTEN_PORT", "8123");
        // isVisible answers true for every class; nothing else is overridden.
        DebugConfiguration debugConfig = new AbstractDebugConfiguration(webApp, server) {
            public boolean isVisible(String className, int debugMode) {
                return true;
            }
        };
        // The connector must be set before deploy, as in the other deployment tests.
        debugConfig.setProperty("CONNECTOR", "SOCKET_LAUNCH_CONNECTOR");

        server.getDeploymentController().deploy(serverConfig, debugConfig);

        File serverXml = new File((String) serverConfig.getProperty("CONFIG"));
        // The written file has a fixed name, separate from the install's conf/server.xml.
        assertEquals("m7.auto.server.xml", serverXml.getName());
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(serverXml)
            .getDocumentElement();
        // The listen port "8123" given as a string ends up as the port attribute of the first
        // Connector.
        Element connector = (Element) root.getElementsByTagName("Connector").item(0);
        assertEquals("8123", connector.getAttribute("port"));
        Element context = (Element) root.getElementsByTagName("Context").item(0);
        assertEquals("Host", context.getParentNode().getNodeName());
        assertEquals("/store", context.getAttribute("path"));
        // docBase is the path part of the web app's root URL, so it follows WebContent and not the
        // project folder.
        assertEquals(webApp.getRootUrl().getPath(), context.getAttribute("docBase"));
        Element loader = (Element) context.getElementsByTagName("Loader").item(0);
        assertEquals("org.apache.catalina.loader.DevLoader", loader.getAttribute("className"));
    }
}
