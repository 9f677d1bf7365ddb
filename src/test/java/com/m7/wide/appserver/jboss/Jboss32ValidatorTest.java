/*
 * Checks the JBOSS_HOME validation of a JBoss 3.2 configuration. The state reported for an empty
 * folder differs from the one reported once server/default/deploy holds the Tomcat sar folder.
 */
package com.m7.wide.appserver.jboss;

import static org.junit.Assert.assertEquals;

import com.m7.wide.appserver.Validator;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A JBoss installation is only taken when its default server deploys a Tomcat web container.
 */
public class Jboss32ValidatorTest {

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    @Test
    public void installWithoutTomcatContainerIsOnlyAWarning() throws Exception {
        Validator validator = ((Jboss32ServerConfiguration) new Jboss32ApplicationServer()
            .createServerConfiguration()).getValidator();
        File jbossHome = mTemp.newFolder("jboss");

        // For an empty folder the details report state 4.
        assertEquals(4, validator.isValidDetails("JBOSS_HOME", jbossHome.getPath()).getState());

        // Only the folder is created, with no content; its existence alone moves the state to 1.
        new File(jbossHome, "server/default/deploy/jbossweb-tomcat55.sar").mkdirs();
        assertEquals(1, validator.isValidDetails("JBOSS_HOME", jbossHome.getPath()).getState());
    }
}
