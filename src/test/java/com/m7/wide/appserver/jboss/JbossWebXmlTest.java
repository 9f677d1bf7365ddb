/*
 * Sets up a project with a bare web.xml and runs the JBoss 4.0 application verifier on it with
 * AUTO_CONFIG off. The tests check that a missing jboss-web.xml is reported. They also check that
 * resolving the root-context issue rewrites the file so the context root is /shop, placed after
 * class-loading and security-domain when it was absent. fixRootContext expects exactly one issue,
 * resolves it with the first choice and confirms that a second verification finds nothing.
 */
package com.m7.wide.appserver.jboss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.m7.wide.appserver.AbstractDebugConfiguration;
import com.m7.wide.appserver.ApplicationVerifier;
import com.m7.wide.appserver.DebugConfiguration;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.appserver.TestFiles;
import com.m7.wide.project.WebProject;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * JBoss deploys a web application under the context root its WEB-INF/jboss-web.xml names:
 * verification asks for the file and for the project's context root in it.
 */
public class JbossWebXmlTest {

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    private File mJbossWebXml;
    private ApplicationVerifier mVerifier;

    @Before
    public void makeWebApp() throws Exception {
        File project = mTemp.newFolder("shop");
        TestFiles.write(new File(project, "web/WEB-INF/web.xml"), "<web-app/>");
        // Only the path is kept here; each test writes the file itself when it needs one.
        mJbossWebXml = new File(project, "web/WEB-INF/jboss-web.xml");
        Jboss40ApplicationServer server = new Jboss40ApplicationServer();
        DebugConfiguration debugConfig = new AbstractDebugConfiguration(
            new WebProject("shop", project).getWebApp(0), server) {
                public boolean isVisible(String className, int debugMode) {
                    return true;
                }
            };
        ServerConfiguration serverConfig = server.createServerConfiguration();
        // Set before the verifier is obtained from this configuration.
        serverConfig.setProperty("AUTO_CONFIG", Boolean.FALSE);
        mVerifier = server.getDeploymentController().getApplicationVerifier(serverConfig, debugConfig);
    }

    private String fixRootContext() throws Exception {
        Object[] issues = mVerifier.verify(true).toArray();
        assertEquals(1, issues.length);
        // The cast also checks that the single issue is a root-context issue; resolve(0) must
        // succeed.
        assertTrue(((RootContextDeploymentIssue) issues[0]).resolve(0));
        // A second verification after the rewrite must report no issue at all.
        assertEquals(0, mVerifier.verify(true).size());
        return new String(Files.readAllBytes(mJbossWebXml.toPath()));
    }

    @Test
    public void wrongContextRootIsReportedAndReplaced() throws Exception {
        Object[] issues = mVerifier.verify(true).toArray();
        assertEquals(1, issues.length);
        // Without the file, the only issue is the missing configuration, not a wrong context root.
        assertTrue(issues[0] instanceof MissingConfigDeploymentIssue);

        TestFiles.write(mJbossWebXml, "<jboss-web><context-root>/old</context-root></jboss-web>");

        // The old value is replaced in place with the project name prefixed by a slash: shop
        // becomes /shop.
        assertEquals("<jboss-web><context-root>/shop</context-root></jboss-web>", fixRootContext());
    }

    @Test
    public void missingContextRootGoesAfterClassLoadingAndSecurityDomain() throws Exception {
        String head = "<jboss-web><class-loading><loader-repository>a:l=b</loader-repository>"
                      + "</class-loading><security-domain>x</security-domain>";
        TestFiles.write(mJbossWebXml, head + "<resource-ref/></jboss-web>");

        // The inserted element follows security-domain and precedes resource-ref; the rest of the
        // file is untouched.
        assertEquals(head + "<context-root>/shop</context-root><resource-ref/></jboss-web>",
                     fixRootContext());
    }
}
