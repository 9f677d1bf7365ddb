/*
 * The Resin 3 deployment controller is driven against a web project made on disk. With AUTO_CONFIG
 * on, deploy writes a Resin configuration file and stores its path in the server configuration's
 * CONFIG property. In debug mode it also points the debug configuration's SOURCE_PATH at a work
 * folder under the debug temp dir. The verifier flags a missing WEB-INF/resin-web.xml, and its fix
 * writes one. A resin-web.xml whose root is not a web app makes the fix fail with a message whose
 * placeholders are all filled.
 */
package com.m7.wide.appserver.resin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.m7.wide.appserver.AbstractDebugConfiguration;
import com.m7.wide.appserver.DebugConfiguration;
import com.m7.wide.appserver.DeploymentException;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.appserver.TestFiles;
import com.m7.wide.project.WebProject;

import java.io.File;
import java.nio.file.Files;
import java.util.Collection;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Resin 3 deployment of a web project that the test makes in a folder.
 */
public class Resin3DeploymentTest {

    /**
     * The project, the scratch folder and the Resin home all live under this root. The expected
     * paths below are built from it.
     */
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    /**
     * The same server instance gives both the configuration objects and the deployment controller,
     * so they all share its settings.
     */
    private final Resin3ApplicationServer mServer = new Resin3ApplicationServer();
    private ServerConfiguration mServerConfig;
    private DebugConfiguration mDebugConfig;

    /**
     * The project folder is named "shop", and WebProject is given the same name, so the web app id
     * '/shop' and the work path segment "shop" come from it.
     */
    @Before
    public void makeWebApp() throws Exception {
        File project = mTemp.newFolder("shop");
        TestFiles.write(new File(project, "web/WEB-INF/web.xml"), "<web-app/>");
        final File tempDir = mTemp.newFolder("scratch");
        // The anonymous debug configuration makes every class visible. It answers getTempDir with
        // the scratch folder, which deploy uses as the base of the Resin work directory.
        mDebugConfig = new AbstractDebugConfiguration(new WebProject("shop", project).getWebApp(0),
                                                      mServer) {
            public boolean isVisible(String className, int debugMode) {
                return true;
            }

            public String getTempDir() {
                return tempDir.getPath();
            }
        };
        // The connector has to be set before deploy, because the debug configuration carries it
        // into the deployment.
        mDebugConfig.setProperty("CONNECTOR", "SOCKET_LAUNCH_CONNECTOR");
        mServerConfig = mServer.createServerConfiguration();
    }

    /**
     * The bytes are decoded with the platform default charset; the files checked here hold only
     * ASCII.
     */
    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    @Test
    public void autoConfigWritesTheConfOfTheWebAppForDebugging() throws Exception {
        mServerConfig.setProperty("AUTO_CONFIG", Boolean.TRUE);
        mServerConfig.setProperty("RESIN_HOME", mTemp.newFolder("resin").getPath());
        mDebugConfig.setProperty("DEBUG_MODE", Boolean.TRUE);

        // Deploy fills in CONFIG, which was not set beforehand. Reading it back therefore proves
        // the file was written.
        mServer.getDeploymentController().deploy(mServerConfig, mDebugConfig);

        String conf = read(new File((String) mServerConfig.getProperty("CONFIG")));
        String webRoot = new File(mTemp.getRoot(), "shop/web").getAbsolutePath();
        // The document directory is the absolute path of shop/web with a trailing slash, placed in
        // the default host (id '').
        assertTrue(conf, conf.contains("<host id=''><web-app id='/shop'><document-directory>"
                                       + webRoot + "/</document-directory>"));
        assertTrue(conf, conf.contains("<javac compiler=\"internal\" args=\"-g\"/>"));
        // With DEBUG_MODE on, the work directory is the temp dir plus resin3/<app name>/work_dbg,
        // here scratch/resin3/shop/work_dbg.
        String work = new File(mTemp.getRoot(), "scratch/resin3/shop/work_dbg").getPath();
        assertTrue(conf, conf.contains("<work-dir>" + work + "</work-dir>"));
        // The debugger looks for generated sources in the same folder that Resin is told to use as
        // work-dir.
        assertEquals(work, mDebugConfig.getProperty("SOURCE_PATH"));
    }

    @Test
    public void verificationAsksForResinWebXmlAndItsFixWritesOne() throws Exception {
        // The project has web.xml but no resin-web.xml, so verify(true) reports exactly one issue.
        Object[] issues = mServer.getDeploymentController()
            .getApplicationVerifier(mServerConfig, mDebugConfig).verify(true).toArray();
        assertEquals(1, issues.length);

        // Resolving with choice 0 writes WEB-INF/resin-web.xml and returns true. The file names
        // the web application shop.
        assertTrue(((MissingResinWebXmlDeploymentIssue) issues[0]).resolve(0));

        String resinWebXml = read(new File(mTemp.getRoot(), "shop/web/WEB-INF/resin-web.xml"));
        assertTrue(resinWebXml, resinWebXml.contains("web application shop:"));
        // A second verification builds a fresh verifier and finds nothing, so the written file
        // satisfies the check.
        Collection after = mServer.getDeploymentController()
            .getApplicationVerifier(mServerConfig, mDebugConfig).verify(true);
        assertEquals(0, after.size());
    }

    @Test
    public void fixingAResinWebXmlThatIsNoWebAppFailsWithAFilledMessage() throws Exception {
        // A resin-web.xml whose root is <resin> rather than a web app makes the fix fail.
        TestFiles.write(new File(mTemp.getRoot(), "shop/web/WEB-INF/resin-web.xml"), "<resin/>");
        Resin3WebXmlDeploymentIssue issue = new Resin3WebXmlDeploymentIssue(mDebugConfig, mServerConfig);
        // An unfilled "{" would show that a message argument was never substituted, both in the
        // display text and in the exception.
        assertFalse(issue.getDisplayMessage(), issue.getDisplayMessage().contains("{"));
        try {
            issue.resolve(0);
            fail("resolved");
        } catch (DeploymentException e) {
            assertFalse(e.getMessage(), e.getMessage().contains("{"));
        }
    }
}
