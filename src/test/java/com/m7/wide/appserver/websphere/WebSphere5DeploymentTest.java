/*
 * Builds a project with web/WEB-INF/web.xml and a configuration tree holding a node template
 * serverindex.xml and the node's existing serverindex.xml. It deploys with auto configuration and
 * debug mode on. It then reads back the exploded EAR's application.xml, deployment.xml and web.xml
 * in cell1, the rewritten serverindex.xml, and the backup of the file that was there before.
 */
package com.m7.wide.appserver.websphere;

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
 * WebSphere 5 deployment writes the web project as an exploded EAR into the cell of a
 * configuration tree the test makes, and registers it in the node's serverindex.xml.
 */
public class WebSphere5DeploymentTest {

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    /**
     * Reads a file by its path relative to the temporary root, decoding it with the platform
     * default charset.
     */
    private String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(mTemp.getRoot(), path).toPath()));
    }

    @Test
    public void debugDeploymentWritesExplodedEarAndRegistersIt() throws Exception {
        File project = mTemp.newFolder("shop");
        TestFiles.write(new File(project, "web/WEB-INF/web.xml"), "<web-app><display-name/></web-app>");
        File config = mTemp.newFolder("config");
        // The template's $(node.host.name) placeholder must be replaced with the node name node1,
        // as the hostName assertion below shows.
        TestFiles.write(new File(config, "templates/default/nodes/serverindex.xml"),
              "<?xml version=\"1.0\"?>\n<serverindex:ServerIndex hostName=\"$(node.host.name)\">\n"
              + "<serverEntries serverName=\"server1\">\n<specialEndpoints endPointName=\"SOAP\"/>\n"
              + "</serverEntries>\n</serverindex:ServerIndex>\n");
        // The node's existing serverindex.xml holds plain text. It must survive as
        // serverindex.xml.NITROX while the file itself is rewritten from the template.
        TestFiles.write(new File(config, "cells/cell1/nodes/node1/serverindex.xml"), "user's own");
        WebSphere5ApplicationServer server = new WebSphere5ApplicationServer();
        ServerConfiguration serverConfig = server.createServerConfiguration();
        serverConfig.setProperty("AUTO_CONFIG", Boolean.TRUE);
        // WAS_HOME is the temporary root and CONFIG_ROOT the config folder inside it. WAS_CELL,
        // WAS_NODE and SERVER_NAME select cells/cell1/nodes/node1 and the server1 entry of the
        // template.
        serverConfig.setProperty("WAS_HOME", mTemp.getRoot().getPath());
        serverConfig.setProperty("CONFIG_ROOT", config.getPath());
        serverConfig.setProperty("WAS_CELL", "cell1");
        serverConfig.setProperty("WAS_NODE", "node1");
        serverConfig.setProperty("SERVER_NAME", "server1");
        DebugConfiguration debugConfig = new AbstractDebugConfiguration(
            new WebProject("shop", project).getWebApp(0), server) {
                public boolean isVisible(String className, int debugMode) {
                    return true;
                }
            };
        debugConfig.setProperty("DEBUG_MODE", Boolean.TRUE);

        server.getDeploymentController().deploy(serverConfig, debugConfig);

        // The EAR is named after the project plus _exploded and lies under the cell's applications
        // folder.
        String ear = "config/cells/cell1/applications/shop_exploded.ear/deployments/shop_exploded/";
        // application.xml maps the web module folder "web" to the context root "shop", the project
        // name.
        assertTrue(read(ear + "META-INF/application.xml").contains(
            "<web-uri>web</web-uri>\n      <context-root>shop</context-root>"));
        // binariesURL must be the project folder's path itself.
        assertTrue(read(ear + "deployment.xml").contains("binariesURL=\"" + project.getPath() + "\""));
        // The web.xml in the EAR gains the id attribute WebApp_ID, which the project's web.xml
        // lacks.
        assertTrue(read(ear + "web/WEB-INF/web.xml").contains("id=\"WebApp_ID\""));
        String serverIndex = read("config/cells/cell1/nodes/node1/serverindex.xml");
        assertTrue(serverIndex, serverIndex.contains("hostName=\"node1\">"));
        // The application is registered in the server1 entry by its path relative to the cell's
        // applications folder.
        assertTrue(serverIndex, serverIndex.contains("<deployedApplications>shop_exploded.ear/deployments/"
                                                     + "shop_exploded</deployedApplications>"));
        assertEquals("user's own", read("config/cells/cell1/nodes/node1/serverindex.xml.NITROX"));
    }
}
