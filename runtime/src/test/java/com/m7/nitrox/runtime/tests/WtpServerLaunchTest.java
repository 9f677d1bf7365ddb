package com.m7.nitrox.runtime.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.wst.server.core.IRuntime;
import org.eclipse.wst.server.core.IRuntimeWorkingCopy;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.IServerWorkingCopy;
import org.eclipse.wst.server.core.ServerCore;
import org.junit.Test;

/**
 * A WTP server of the plug-in's Tomcat 5.5 type (com.bea.wstudio.tomcat.55, on the Tomcat 5.5
 * runtime type of the stand-ins bundle, at the Tomcat 5.5 install of the servers/ module),
 * launched through its launch configuration: WebAppServerLaunchConfigurationDelegate hands a Tomcat
 * runtime to the Workshop Tomcat delegate, which publishes the server's configuration to its base
 * folder and starts Tomcat there, so the server reaches the started state and its port answers.
 * The runtime is given no JRE: it validates on JDT's default one, the running Java.
 */
public class WtpServerLaunchTest {

    @Test
    public void tomcatServerLaunchStartsTomcatThroughTheWorkshopTomcatDelegate() throws Exception {
        String home = System.getProperty("nitrox.tomcat55.home");
        assertNotNull("system property nitrox.tomcat55.home is not set", home);
        NullProgressMonitor monitor = new NullProgressMonitor();
        IRuntimeWorkingCopy runtimeCopy = ServerCore.findRuntimeType("org.eclipse.jst.server.tomcat.runtime.55").createRuntime(null, monitor);
        runtimeCopy.setLocation(new Path(new File(home).getAbsolutePath()));
        // no JRE is set: the runtime takes JDT's default one, the running Java that the runtime registers
        IStatus valid = runtimeCopy.validate(monitor);
        assertTrue("the runtime does not validate: " + valid.getMessage(), valid.isOK());
        IRuntime runtime = runtimeCopy.save(true, monitor);
        IServer server = null;
        ILaunch launch = null;
        try {
            IServerWorkingCopy serverCopy = ServerCore.findServerType("com.bea.wstudio.tomcat.55").createServer(null, null, runtime, monitor);
            serverCopy.setName("nitrox tests WTP Tomcat 5.5");
            server = serverCopy.save(true, monitor);
            assertNotNull("the server has no configuration folder", server.getServerConfiguration());

            // free loopback ports in the server's copy of the installation's server.xml
            int port = WebAppLaunchTest.freePort();
            IFile xml = server.getServerConfiguration().getFile("server.xml");
            String text = read(xml.getContents());
            text = text.replaceFirst("port=\"8005\"", "port=\"" + WebAppLaunchTest.freePort() + "\"")
                .replaceFirst("port=\"8080\"", "port=\"" + port + "\" address=\"127.0.0.1\"");
            xml.setContents(new ByteArrayInputStream(text.getBytes("ISO-8859-1")), true, false, monitor);

            ILaunchConfiguration config = server.getLaunchConfiguration(true, monitor);
            launch = config.launch(ILaunchManager.RUN_MODE, monitor);
            IProcess[] processes = launch.getProcesses();
            assertEquals("processes of the launch", 1, processes.length);
            long deadline = System.currentTimeMillis() + 60000;
            while (server.getServerState() != IServer.STATE_STARTED) {
                assertFalse("Tomcat ended before it started: " + processes[0].getAttribute(IProcess.ATTR_CMDLINE) + "\n"
                    + processes[0].getStreamsProxy().getOutputStreamMonitor().getContents() + processes[0].getStreamsProxy().getErrorStreamMonitor().getContents(),
                    processes[0].isTerminated());
                assertTrue("the server did not start within a minute (state " + server.getServerState() + ")",
                    System.currentTimeMillis() < deadline);
                WebAppLaunchTest.spin(200);
            }
            String answer = WebAppLaunchTest.get(new URL("http://127.0.0.1:" + port + "/"));
            assertTrue(answer, answer.matches("\\d{3} (?s).*"));
        } finally {
            if (server != null) {
                server.stop(true);
                if (launch != null) {
                    long deadline = System.currentTimeMillis() + 15000;
                    while (!launch.isTerminated() && System.currentTimeMillis() < deadline) {
                        WebAppLaunchTest.spin(100);
                    }
                    DebugPlugin.getDefault().getLaunchManager().removeLaunch(launch);
                }
                server.delete();
            }
            runtime.delete();
        }
    }

    static String read(InputStream in) throws Exception {
        StringBuffer text = new StringBuffer();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1;) {
            text.append(new String(buffer, 0, n, "ISO-8859-1"));
        }
        in.close();
        return text.toString();
    }
}
