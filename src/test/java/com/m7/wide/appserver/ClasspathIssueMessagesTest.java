/*
 * Checks that three issue messages keep no placeholder, both as getDisplayMessage returns them and
 * after a second MessageFormat.format pass with extra arguments. assertFilled fails on any '{'
 * followed by a digit.
 */
package com.m7.wide.appserver;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.m7.wide.appserver.jboss.Jboss40ApplicationServer;
import com.m7.wide.appserver.jboss.NitroxCtxLoaderIssue;
import com.m7.wide.appserver.tomcat.InstallDevLoaderIssue;

import java.text.MessageFormat;

import org.junit.Test;

/**
 * The questions about build path entries outside WEB-INF keep no placeholder, neither as the Web
 * Application launch shows them (getDisplayMessage as it is) nor as the WTP server side formats
 * them a second time with its own arguments.
 */
public class ClasspathIssueMessagesTest {

    private static void assertFilled(String message) {
        // (?s) lets .* cross line breaks, so a {0} on any line of a multi-line message matches and
        // the assertion fails.
        assertFalse(message, message.matches("(?s).*\\{\\d.*"));
    }

    @Test
    public void devLoaderClasspathAndJBossLoaderQuestionsAreFilledOnBothPaths() throws Exception {
        String devLoader = new InstallDevLoaderIssue("/opt/tomcat").getDisplayMessage();
        assertTrue(devLoader, devLoader.contains(" /server /classes?"));
        assertFilled(devLoader);
        // TomcatGenerateSysdeoDevLoaderTask
        assertFilled(MessageFormat.format(devLoader, new Object[] { "", "/ws/shop/lib/a.jar" }));

        // The same two-step check for the build path message, this time with the single argument
        // the second formatter passes.
        String classpath = new WarClasspathIssue().getDisplayMessage();
        assertFilled(classpath);
        // GenericServerBehaviourBase, WeblogicServerBehaviourBase
        assertFilled(MessageFormat.format(classpath, new Object[] { "/ws/shop/lib/a.jar" }));

        ServerConfiguration jboss = new Jboss40ApplicationServer().createServerConfiguration();
        // Set before the issue is built, because NitroxCtxLoaderIssue receives the configuration
        // in its constructor.
        jboss.setProperty("TOMCAT_DIRECTORY", "/opt/jboss/server/default/deploy/jbossweb-tomcat55.sar");
        String loader = new NitroxCtxLoaderIssue(jboss).getDisplayMessage();
        assertTrue(loader, loader.contains("jboss-service.xml"));
        assertFilled(loader);
        // JBoss4ServerBehavior
        assertFilled(MessageFormat.format(loader, new Object[] { "", "", "/ws/shop/lib/a.jar" }));
    }
}
