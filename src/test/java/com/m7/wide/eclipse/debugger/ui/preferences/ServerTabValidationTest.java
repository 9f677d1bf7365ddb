/*
 * Takes the default Tomcat 5 server configuration from a DefaultApplicationServerType and
 * validates a CATALINA_HOME that does not exist with its validator. The result goes into a
 * StatusInfo, which must report an error carrying the validator's message.
 */
package com.m7.wide.eclipse.debugger.ui.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.appserver.ValidInfo;
import com.m7.wide.appserver.tomcat.Tomcat5ApplicationServer;

import java.io.File;

import org.junit.Test;

/**
 * The check the Tomcat 5 properties tab makes of its install folder (validateStatus needs a
 * display, so its validator path is taken here).
 */
public class ServerTabValidationTest
{
    @Test
    public void missingInstallFolderIsTheTabsError()
    {
        ServerConfiguration config = new DefaultApplicationServerType(Tomcat5ApplicationServer.name())
                .getDefaultServerConfiguration();
        // The nanoTime suffix gives a folder name under the temp directory that is not expected to
        // exist.
        String missing = new File(System.getProperty("java.io.tmpdir"), "no-such-tomcat-" + System.nanoTime()).getPath();

        ValidInfo info = config.getValidator().isValidDetails("CATALINA_HOME", missing);
        StatusInfo status = new StatusInfo();
        // setValid must turn the invalid ValidInfo into an error status with the same message, as
        // the two assertions require.
        status.setValid(info);

        assertTrue(status.isError());
        assertEquals(info.getMessage(), status.getMessage());
    }
}
