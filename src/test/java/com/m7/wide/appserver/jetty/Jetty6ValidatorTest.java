/*
 * The validator reports a missing Jetty or JDK folder with the bundle's message, and warns when
 * JAVA_HOME points at a JRE. Each check calls isValidDetails with the property key and a path,
 * then compares the state number and the message text.
 */
package com.m7.wide.appserver.jetty;

import static org.junit.Assert.assertEquals;

import com.m7.wide.appserver.ValidInfo;
import com.m7.wide.appserver.Validator;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A server definition is checked before launch: missing folders are reported with the messages
 * of the resource bundles.
 */
public class Jetty6ValidatorTest {

    /**
     * Each test gets a fresh folder, which is deleted afterwards, so the paths made under it never
     * outlive the test.
     */
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    private final Validator mValidator = new Jetty6Validator();

    @Test
    public void reportsMissingInstallAndJdkFolders() {
        // The path is under the temporary root but is never created, so both checks see a folder
        // that does not exist.
        String missing = new File(mTemp.getRoot(), "missing").getPath();

        ValidInfo jetty = mValidator.isValidDetails("JETTY_HOME", missing);
        ValidInfo jdk = mValidator.isValidDetails("JAVA_HOME", missing);

        // A missing folder gives state 2 for either key; only the message tells the two keys
        // apart.
        assertEquals(2, jetty.getState());
        assertEquals("The Jetty installation directory does not exist.", jetty.getMessage());
        assertEquals(2, jdk.getState());
        assertEquals("The JDK installation directory does not exist.", jdk.getMessage());
    }

    @Test
    public void warnsAboutJdkWithoutToolsJar() throws Exception {
        // The folder has bin/java but no lib/tools.jar, which is the JRE layout the validator
        // tells apart from a JDK.
        File jre = mTemp.newFolder("jre");
        new File(jre, "bin").mkdir();
        new File(new File(jre, "bin"), "java").createNewFile();

        ValidInfo info = mValidator.isValidDetails("JAVA_HOME", jre.getPath());

        // A JRE gives state 4, which is not the state 2 of a missing folder.
        assertEquals(4, info.getState());
        assertEquals("The JDK installation directory has no lib/tools.jar. Select the directory of a JDK,"
                + " not of a JRE.", info.getMessage());
    }
}
