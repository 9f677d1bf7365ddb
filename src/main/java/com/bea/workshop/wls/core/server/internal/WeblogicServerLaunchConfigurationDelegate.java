/*
 * Builds and runs the launch of a WebLogic server. setDefaults fills a launch configuration from
 * the server delegate and runtime: main class, domain directory as working directory, VM arguments
 * carrying the server name and credentials, and weblogic.jar plus the runtime's JRE as class path.
 * launch either only probes an already running server (attachDebug) or starts the VM, hands its
 * process to WeblogicServerBehaviour and polls the HTTP port until it answers, the process ends,
 * the user cancels or START_TIMEOUT passes. In debug mode it then launches a JSP debugger
 * configuration that attaches to the server VM.
 */
package com.bea.workshop.wls.core.server.internal;

import com.bea.workshop.wls.core.server.CorePlugin;
import com.bea.workshop.wls.core.server.CredentialInfo;
import com.bea.workshop.wls.core.server.IWeblogicServerRuntime;
import com.bea.workshop.wls.core.server.internal.util.ServerLaunchUtils;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.jdt.launching.AbstractJavaLaunchConfigurationDelegate;
import org.eclipse.jdt.launching.ExecutionArguments;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.IRuntimeClasspathEntry;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.IVMRunner;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jdt.launching.SocketUtil;
import org.eclipse.jdt.launching.VMRunnerConfiguration;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.ServerUtil;

/**
 * Starts a WebLogic server: runs weblogic.Server of the runtime's WebLogic home in the domain
 * directory and waits until the server's HTTP port answers. With "attachDebug" set the server
 * already runs elsewhere and is only checked for. In debug mode the server VM listens for a
 * debugger, and a "WebLogic JSP Debugger" launch attaches to it once the server runs.
 */
public class WeblogicServerLaunchConfigurationDelegate extends AbstractJavaLaunchConfigurationDelegate {
    /** The main class of a WebLogic server. */
    public static final String MAIN_CLASS = "weblogic.Server";
    /** How long a server may take to open its HTTP port, in milliseconds. */
    public static final long START_TIMEOUT = 300000;
    /** The launch type of the JSP debugger that attaches to a WebLogic server. */
    public static final String JSP_DEBUGGER_TYPE = "com.bea.wstudio.debugger.wls.WeblogicDebuggerLaunchConfigurationType";

    /**
     * Sets the main class, class path (server/lib/weblogic.jar of the WebLogic home), working
     * directory (the domain directory), JVM and VM arguments that start the configuration's
     * server.
     *
     * @param wc the configuration of a WebLogic server
     */
    public void setDefaults(ILaunchConfigurationWorkingCopy wc) throws CoreException {
        // A configuration that is not tied to a server is left unchanged.
        IServer server = ServerUtil.getServer(wc);
        if (server == null)
            return;
        WeblogicServer wls = (WeblogicServer) server.loadAdapter(WeblogicServer.class, null);
        // The WebLogic home is the runtime's location; its server folder is passed as
        // weblogic.home and holds weblogic.jar and weblogic.policy.
        IPath home = wls.getWeblogicHome();
        IPath serverHome = home.append("server");
        CredentialInfo credentials = wls.getCredentialInfo();

        wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_MAIN_TYPE_NAME, MAIN_CLASS);
        wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_WORKING_DIRECTORY, wls.getDomainPath().toOSString());
        // The paths are quoted so a home containing spaces stays one argument when the string is
        // split into VM arguments. The credentials are copied in as the server attributes stand
        // now, so changing them later takes effect only after the defaults are set again.
        wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS,
                "-Xms256m -Xmx512m"
                + " -Dweblogic.Name=" + wls.getServerInfo().getServerName()
                + " -Dweblogic.management.username=" + credentials.getUsername()
                + " -Dweblogic.management.password=" + credentials.getPassword()
                + " -Dweblogic.home=\"" + serverHome.toOSString() + "\""
                + " -Djava.security.policy=\"" + serverHome.append("lib/weblogic.policy").toOSString() + "\"");

        IWeblogicServerRuntime runtime = (IWeblogicServerRuntime) server.getRuntime().loadAdapter(
                IWeblogicServerRuntime.class, null);
        IVMInstall vm = runtime.getVMInstall();
        // Without a JVM, neither the VM attributes nor the JRE container entry are set, so the
        // class path holds only weblogic.jar.
        if (vm != null) {
            wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_INSTALL_NAME, vm.getName());
            wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_INSTALL_TYPE, vm.getVMInstallType().getId());
        }

        List classpath = new ArrayList();
        // weblogic.jar goes on the user class path and the JRE container on the boot class path.
        // Storing their mementos and turning the default class path off makes getClasspath use
        // exactly these entries rather than a project's.
        IRuntimeClasspathEntry jar = JavaRuntime.newArchiveRuntimeClasspathEntry(serverHome.append("lib/weblogic.jar"));
        jar.setClasspathProperty(IRuntimeClasspathEntry.USER_CLASSES);
        classpath.add(jar.getMemento());
        if (vm != null) {
            IRuntimeClasspathEntry jre = JavaRuntime.newRuntimeContainerClasspathEntry(
                    new Path(JavaRuntime.JRE_CONTAINER).append(vm.getVMInstallType().getId()).append(vm.getName()),
                    IRuntimeClasspathEntry.BOOTSTRAP_CLASSES);
            classpath.add(jre.getMemento());
        }
        wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_CLASSPATH, classpath);
        wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_DEFAULT_CLASSPATH, false);
    }

    /**
     * Starts the server VM and waits, up to {@link #START_TIMEOUT}, for its HTTP port. The
     * server is started once the port answers; if the VM ends or the time runs out first, the
     * launch fails. In debug mode the JSP debugger then attaches to the VM's debug port, or, for
     * a server that runs elsewhere, to the host and port of the configuration's connect map.
     */
    public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor)
            throws CoreException {
        if (monitor == null)
            monitor = new NullProgressMonitor();
        IServer server = ServerUtil.getServer(configuration);
        if (server == null)
            abort("Launch configuration has no server", null, IJavaLaunchConfigurationConstants.ERR_INTERNAL_ERROR);
        WeblogicServerBehaviour behaviour = (WeblogicServerBehaviour) server.loadAdapter(
                WeblogicServerBehaviour.class, monitor);
        WeblogicServer wls = behaviour.getWeblogicServer();
        String host = server.getHost();
        // The first server port is the HTTP port, and the port answering is what counts as the
        // server having started.
        int port = wls.getServerPorts()[0].getPort();

        // attachDebug means the server already runs elsewhere. Nothing is started, a two-second
        // connection probe decides whether the launch fails, and in debug mode the debugger uses
        // the configuration's own connect map.
        if (configuration.getAttribute("attachDebug", false)) {
            behaviour.setRemoteServer(true);
            if (!isListening(host, port, 2000))
                abort("The WebLogic server is not running at " + host + ":" + port, null,
                        IJavaLaunchConfigurationConstants.ERR_INTERNAL_ERROR);
            behaviour.setServerStarted(mode);
            if (ILaunchManager.DEBUG_MODE.equals(mode))
                launchJspDebugger(server, configuration,
                        configuration.getAttribute(IJavaLaunchConfigurationConstants.ATTR_CONNECT_MAP, (Map) null), monitor);
            return;
        }
        behaviour.setRemoteServer(false);

        // the VM runs as in run mode, listening on a debug port in debug mode
        IVMInstall vm = verifyVMInstall(configuration);
        // The launch aborts when the JVM has no run-mode runner. Debugging comes from the jdwp
        // agent option rather than a debug runner, and the JSP debugger attaches separately.
        IVMRunner runner = vm.getVMRunner(ILaunchManager.RUN_MODE);
        if (runner == null)
            abort("The JVM cannot run in run mode", null, IJavaLaunchConfigurationConstants.ERR_VM_RUNNER_DOES_NOT_EXIST);
        // -1 marks that there is no debug port. In debug mode a free local port is picked, e.g.
        // 53124, and appended as address=53124 with suspend=n so the server does not wait for a
        // debugger.
        int debugPort = ILaunchManager.DEBUG_MODE.equals(mode) ? SocketUtil.findFreePort() : -1;
        String vmArgs = getVMArguments(configuration);
        if (debugPort != -1)
            vmArgs += " -agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=" + debugPort;

        File workingDir = verifyWorkingDirectory(configuration);
        ExecutionArguments args = new ExecutionArguments(vmArgs, getProgramArguments(configuration));
        VMRunnerConfiguration runConfig = new VMRunnerConfiguration(verifyMainTypeName(configuration),
                getClasspath(configuration));
        runConfig.setVMArguments(args.getVMArgumentsArray());
        runConfig.setProgramArguments(args.getProgramArgumentsArray());
        runConfig.setWorkingDirectory(workingDir == null ? null : workingDir.getAbsolutePath());
        runConfig.setVMSpecificAttributesMap(getVMSpecificAttributesMap(configuration));
        String[] bootpath = getBootpath(configuration);
        if (bootpath != null && bootpath.length > 0)
            runConfig.setBootClassPath(bootpath);

        setDefaultSourceLocator(launch, configuration);
        // The server is marked starting before the VM runs, so its state shows the launch while
        // the port is polled.
        behaviour.setServerStarting();
        runner.run(runConfig, launch, monitor);
        IProcess[] processes = launch.getProcesses();
        if (processes.length == 0)
            abort("The WebLogic server process did not start", null, IJavaLaunchConfigurationConstants.ERR_INTERNAL_ERROR);
        IProcess process = processes[0];
        // Handing the process to the behaviour lets its termination listener mark the server
        // stopped if the VM exits at any time.
        behaviour.setProcess(process);

        // Each round of the polling loop probes the port for up to one second and then sleeps half
        // a second, until the port answers or the 300000 ms deadline passes. Cancelling, the
        // process ending or an interrupt also end the wait.
        long end = System.currentTimeMillis() + START_TIMEOUT;
        while (!monitor.isCanceled() && !process.isTerminated()) {
            if (isListening(host, port, 1000)) {
                behaviour.setServerStarted(mode);
                // The connect map uses the keys hostname and port, with the port as a string;
                // hostname is the key ServerLaunchUtils.confirmRemoteServerRunning reads.
                if (debugPort != -1) {
                    Map connectMap = new HashMap();
                    connectMap.put("hostname", host);
                    connectMap.put("port", String.valueOf(debugPort));
                    launchJspDebugger(server, configuration, connectMap, monitor);
                }
                return;
            }
            if (System.currentTimeMillis() > end)
                break;
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                break;
            }
        }
        // Every way out of the loop other than the port answering is a failure. A VM that is still
        // running is terminated so no server is left behind, and the launch aborts.
        if (!process.isTerminated())
            process.terminate();
        CorePlugin.getLevelLog().logInfo("WebLogic server " + server.getName() + " did not start");
        abort("WebLogic server " + server.getName() + " did not start", null,
                IJavaLaunchConfigurationConstants.ERR_INTERNAL_ERROR);
    }

    /**
     * Launches the "WebLogic JSP Debugger" on the server in debug mode, for the configuration's
     * project, else the server's first web project.
     *
     * @param connectMap the host and port of the server VM's debug port
     */
    private static void launchJspDebugger(IServer server, ILaunchConfiguration configuration, Map connectMap,
            IProgressMonitor monitor) throws CoreException {
        ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
        // Creates a new working copy, not saved anywhere, with a unique name derived from the
        // server name; it is launched directly.
        ILaunchConfigurationWorkingCopy wc = manager.getLaunchConfigurationType(JSP_DEBUGGER_TYPE).newInstance(null,
                manager.generateUniqueLaunchConfigurationNameFrom(server.getName()));
        wc.setAttribute("server-id", server.getId());
        // attachDebug tells the debugger whether it joins a remote server, and the connect map
        // tells it where the VM's debug port is.
        wc.setAttribute("attachDebug", configuration.getAttribute("attachDebug", false));
        wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_CONNECT_MAP, connectMap);
        String project = configuration.getAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, (String) null);
        IProject first = ServerLaunchUtils.getFirstWebModuleInServer(server);
        // The configuration's project wins. Only when it names none is the server's first web
        // project used, and the attribute stays null when there is neither.
        wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME,
                project == null && first != null ? first.getName() : project);
        wc.launch(ILaunchManager.DEBUG_MODE, monitor);
    }

    /**
     * @return true when a connection to host:port can be made within the timeout
     */
    private static boolean isListening(String host, int port, int timeout) {
        // Any IOException, including a refused connection, an unknown host or a timeout, counts as
        // not listening; the socket is closed in every case.
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), timeout);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }
}
