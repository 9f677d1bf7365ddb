/*
 * Puts one Tomcat 5 type into WideDebugger's static server type list by reflection. It then saves
 * a server definition with its configuration through
 * ApplicationServerDefinitionsContainer.getAsXML, parses that XML into a new container, and
 * converts the read definition into a real server. Found again through the saved default composite
 * id, the real server must have the same type object, id, name and configuration values. setUp and
 * tearDown set and clear the shared static field around each test.
 */
package com.m7.wide.eclipse.debugger.ui.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.appserver.tomcat.Tomcat5ApplicationServer;
import com.m7.wide.eclipse.debugger.WideDebugger;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A server definition written as the APP_SERVER_CONFIG XML and read back, as after a restart.
 */
public class ApplicationServerDefinitionsContainerTest
{
    /**
     * The only registered type; the server read back must resolve to this very object.
     */
    private ApplicationServerType mType;

    /**
     * Outside the platform WideDebugger cannot read its types from the plug-in, so the test gives
     * it the Tomcat 5 type the way initializeServerTypes does.
     */
    @Before
    public void setUp() throws Exception
    {
        mType = new DefaultApplicationServerType(Tomcat5ApplicationServer.name());
        setServerTypes(new ApplicationServerType[] { mType });
    }

    @After
    public void tearDown() throws Exception
    {
        setServerTypes(null);
    }

    /**
     * Writes WideDebugger's private static field mServerTypes. The receiver is null because the
     * field is static, and passing null types clears the list.
     */
    private static void setServerTypes(ApplicationServerType[] types) throws Exception
    {
        Field field = WideDebugger.class.getDeclaredField("mServerTypes");
        field.setAccessible(true);
        field.set(null, types);
    }

    @Test
    public void savedDefinitionComesBackWithItsProperties() throws Exception
    {
        // "1234" is the id that must survive the round trip to XML and back.
        ApplicationServerStandin server = new ApplicationServerStandin(mType, "1234");
        server.setName("My Tomcat");
        ServerConfiguration config = server.getServerConfiguration();
        config.setProperty("CATALINA_HOME", "/opt/tomcat5");
        config.setProperty("JAVA_HOME", "/opt/jdk");
        config.setProperty("AUTO_CONFIG", Boolean.FALSE);
        config.setProperty("CONFIG", "/opt/tomcat5/conf/server.xml");
        config.setProperty("USE_DEFAULT_ARGUMENTS", Boolean.FALSE);
        config.setProperty("VM_PARAMETERS", "-Xmx256m");

        ApplicationServerDefinitionsContainer saved = new ApplicationServerDefinitionsContainer();
        saved.addServer(server);
        // The default composite id is saved too; after reading, it is how the test finds the
        // converted server.
        saved.setDefaultAppServerInstallCompositeId(WideDebugger.getCompositeIdFromInstall(server));
        String xml = saved.getAsXML();

        ApplicationServerDefinitionsContainer read = ApplicationServerDefinitionsContainer
                .parseXMLIntoContainer(new ByteArrayInputStream(xml.getBytes()));
        List servers = read.getValidServerList();
        assertEquals(1, servers.size());
        ApplicationServerStandin back = (ApplicationServerStandin) servers.get(0);
        // The read definition must be converted before the composite-id lookup below.
        back.convertToRealServer();

        ApplicationServerInstall real = WideDebugger.getServerFromCompositeId(read.getDefaultAppServerInstallCompositeId());
        assertNotNull(real);
        assertSame(mType, real.getAppServerType());
        assertEquals("1234", real.getId());
        assertEquals("My Tomcat", real.getName());
        ServerConfiguration realConfig = real.getServerConfiguration();
        assertEquals("/opt/tomcat5", realConfig.getProperty("CATALINA_HOME"));
        assertEquals("/opt/jdk", realConfig.getProperty("JAVA_HOME"));
        assertEquals(Boolean.FALSE, realConfig.getProperty("AUTO_CONFIG"));
        assertEquals("/opt/tomcat5/conf/server.xml", realConfig.getProperty("CONFIG"));
        assertEquals("-Xmx256m", realConfig.getProperty("VM_PARAMETERS"));
    }
}
