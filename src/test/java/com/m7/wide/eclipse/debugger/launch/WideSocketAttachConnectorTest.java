/*
 * Connects the connector registered as wideSocketAttachConnector to a loopback port where nothing
 * listens. It expects a CoreException with an error status from the WideDebugger plug-in whose
 * message names the host and port. The arguments map carries the host, the port as a string, a
 * DebugConfiguration proxy that answers null to every call, and a new Tomcat 5 server
 * configuration under the launch delegate's keys.
 */
package com.m7.wide.eclipse.debugger.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.m7.wide.appserver.DebugConfiguration;
import com.m7.wide.appserver.tomcat.Tomcat5ApplicationServer;
import com.m7.wide.eclipse.debugger.WideDebugModel;
import com.m7.wide.eclipse.debugger.WideDebugger;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.junit.Test;

/**
 * The attach connector behind the licence check: an attach to a loopback port where no server VM
 * listens ends the launch with the debugger's error status, before any debug target is made.
 */
public class WideSocketAttachConnectorTest
{
    @Test
    public void attachWithoutServerVmFailsWithDebuggerError() throws Exception
    {
        int port;
        // Binding port 0 makes the system pick a free port. Reading it and then closing the socket
        // leaves a known port with no listener.
        ServerSocket socket = new ServerSocket(0);
        port = socket.getLocalPort();
        socket.close(); // nothing listens on the port any more

        Map args = new HashMap();
        args.put("hostname", "127.0.0.1");
        args.put("port", Integer.toString(port));
        // The proxy implements DebugConfiguration and returns null from every method.
        args.put(WebAppLaunchConfigurationDelegate.DEBUG_CONFIG, Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class[] {DebugConfiguration.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] a) {
                        return null;
                    }
                }));
        args.put(WebAppLaunchConfigurationDelegate.SERVER_CONFIG,
                new Tomcat5ApplicationServer().createServerConfiguration());

        try {
            // The launch and monitor are null. fail runs only if connect returns normally.
            WideDebugModel.getVmConnector("wideSocketAttachConnector").connect(args, null, null);
            fail("attached to a port where nothing listens");
        } catch (CoreException e) {
            IStatus status = e.getStatus();
            assertEquals(IStatus.ERROR, status.getSeverity());
            assertEquals(WideDebugger.getUniqueIdentifier(), status.getPlugin());
            assertTrue(status.getMessage(), status.getMessage().indexOf("127.0.0.1:" + port) >= 0);
        }
    }
}
