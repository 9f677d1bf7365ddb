/*
 * Checks that an auto-configured WebLogic 9 deployment into a new, empty domain folder fails with
 * a DeploymentException. The web project and the temporary directory live in a JUnit temporary
 * folder.
 */
package com.m7.wide.appserver.weblogic;

import static org.junit.Assert.fail;

import com.m7.wide.appserver.AbstractDebugConfiguration;
import com.m7.wide.appserver.DebugConfiguration;
import com.m7.wide.appserver.DeploymentException;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.appserver.TestFiles;
import com.m7.wide.project.WebProject;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * WebLogic 9 auto-configured deployment of a web project that the test makes in a folder.
 */
public class WebLogic9DeploymentTest {

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    @Test
    public void deployToADomainWithoutConfigXmlFails() throws Exception {
        File project = mTemp.newFolder("shop");
        TestFiles.write(new File(project, "web/WEB-INF/web.xml"), "<web-app/>");
        final File tempDir = mTemp.newFolder("scratch");
        WebLogic9ApplicationServer server = new WebLogic9ApplicationServer();
        // Every class is treated as visible in every debug mode, and the deployment's temporary
        // files go to the scratch folder.
        DebugConfiguration debugConfig = new AbstractDebugConfiguration(new WebProject("shop", project).getWebApp(0),
                                                                       server) {
            public boolean isVisible(String className, int debugMode) {
                return true;
            }

            public String getTempDir() {
                return tempDir.getPath();
            }
        };
        debugConfig.setProperty("CONNECTOR", "SOCKET_LAUNCH_CONNECTOR");
        ServerConfiguration serverConfig = server.createServerConfiguration();
        serverConfig.setProperty("AUTO_CONFIG", Boolean.TRUE);
        // Combined with AUTO_CONFIG, this folder is empty, so the domain has no config.xml to
        // read.
        serverConfig.setProperty("DOMAIN_DIRECTORY", mTemp.newFolder("domain").getPath());

        try {
            // Reaching the next line means deploy returned normally, which fails the test; any
            // exception other than DeploymentException propagates and also fails it.
            server.getDeploymentController().deploy(serverConfig, debugConfig);
            fail("deployed without config.xml");
        } catch (DeploymentException e) {
            // config.xml cannot be read
        }
    }
}
