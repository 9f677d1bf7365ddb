/*
 * Drives the web-application launch type end to end from the workbench's UI thread. The
 * @BeforeClass method sets up the shared state that every test uses: the web project in sProject,
 * and a saved server definition whose HTTP port sPort is chosen once and written to a properties
 * file in the tests' user home. Tests launch configurations built by configuration. While they
 * wait on sockets, HTTP responses or the console, they keep the UI event loop turning with spin. A
 * watchdog that re-arms itself through timerExec records and answers any dialog, and the @After
 * method stops it.
 */
package com.m7.nitrox.runtime.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Preferences;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.ILaunchConfigurationDelegate;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.Launch;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.debug.internal.ui.launchConfigurations.LaunchConfigurationsDialog;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.IHyperlink;
import org.eclipse.ui.console.TextConsole;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;

/**
 * The web-application launch (com.m7.nitrox.WebAppLaunchConfigurationType) in the workbench's UI
 * thread, on a web project made here and a Tomcat 5 server definition saved as the preference page
 * saves it, on the Tomcat 5.5 install of the servers/ module (system property nitrox.tomcat55.home)
 * and free loopback ports: run mode starts the server and serves a JSP page, its console links a JSP
 * compile error to the page's line in the JSP editor, debug mode ends in the
 * licence's "not available" message, and the socket attach connector behind the licence check
 * attaches the JSP debug target to a JVM started here.
 * <p>
 * The plug-in exports no package, so its classes are reached by reflection. A saved Tomcat 5
 * definition keeps no HTTP port: the port comes, as for a user, from m7.tomcat5.properties in the
 * user's home, which run-tests.sh points at a folder of its own (system property nitrox.tests.home).
 */
public class WebAppLaunchTest {

    /**
     * The same launch type id as LaunchTypeTest uses.
     */
    static final String TYPE = LaunchTypeTest.TYPE;

    static final String PROJECT = "nxweb";

    static final String SERVER = "nitrox tests Tomcat 5.5";

    /** The shutdown port of the plug-in's Tomcat 5.5 server.xml template. */
    static final int SHUTDOWN_PORT = 8005;

    /**
     * Zero until the first defineTomcat5 call. It is chosen once and then kept, because the
     * properties file carrying it is written only on that first call.
     */
    static int sPort;

    static IProject sProject;

    /** Text of each dialog the watchdog saw, and the button it pressed (-1: closed). */
    static List sDialogs = new ArrayList();

    @BeforeClass
    public static void webProjectAndTomcat5Definition() throws Exception {
        // Only a handle here; webProject creates and opens the project.
        sProject = ResourcesPlugin.getWorkspace().getRoot().getProject(PROJECT);
        webProject(sProject, "<classpathentry kind=\"output\" path=\"bin\"/>", "hello.jsp",
            "<%@ page contentType=\"text/plain\" %>Hello <%= \"nx\" + (6 * 7) %>");
        // The empty map gets only CATALINA_HOME and JAVA_HOME, which defineTomcat5 puts into it.
        defineTomcat5(SERVER, new HashMap());
    }

    /**
     * Saves a Tomcat 5 server definition of that name on the Tomcat 5.5 of servers/, with the
     * given properties, as ApplicationServerPreferencePage.performOk saves it (the only one
     * saved). The first call writes the Tomcat 5 defaults of the tests' user: a free HTTP port.
     */
    static void defineTomcat5(String name, Map properties) throws Exception {
        String home = System.getProperty("nitrox.tomcat55.home");
        assertNotNull("system property nitrox.tomcat55.home (the assembled Tomcat 5.5) is not set", home);
        assertTrue(home, new File(home, "bin/bootstrap.jar").isFile());
        String userHome = System.getProperty("nitrox.tests.home");
        // The defaults below are written into nitrox.tests.home, so they reach the server only if
        // user.home points at that same folder.
        assertEquals("user.home must be the tests' own folder (nitrox.tests.home)", userHome, System.getProperty("user.home"));

        // the Tomcat 5 defaults of this user: HTTP port, URL, no hot-deploy hooks in the shared install
        if (sPort == 0) {
            // Picked by binding port 0 on loopback and releasing it at once (see freePort).
            sPort = freePort();
            Properties defaults = new Properties();
            defaults.setProperty("LISTEN_PORT", Integer.toString(sPort));
            defaults.setProperty("DEFAULT_URL", "http://127.0.0.1:" + sPort);
            defaults.setProperty("DISABLE_HOT_DEPLOY", "true");
            OutputStream out = new FileOutputStream(new File(userHome, "m7.tomcat5.properties"));
            defaults.store(out, null);
            out.close();
        }

        Class debugger = pluginClass("com.m7.wide.eclipse.debugger.WideDebugger");
        // Called first, and its result is discarded, before the type lookup below.
        call(debugger, "getServerInstallTypes");
        String tomcat5 = (String) call(pluginClass("com.m7.wide.appserver.tomcat.Tomcat5ApplicationServer"), "name");
        Object type = call(debugger, "findServerType", tomcat5);
        assertNotNull(tomcat5 + " server type", type);
        Object config = call(type, "getDefaultServerConfiguration");
        // These go into the caller's map, so a map passed in comes back with both keys added.
        properties.put("CATALINA_HOME", home);
        properties.put("JAVA_HOME", System.getProperty("java.home"));
        call(config, "init", properties);
        Object standin = pluginClass("com.m7.wide.eclipse.debugger.ui.preferences.ApplicationServerStandin")
            .getConstructor(new Class[] { pluginClass("com.m7.wide.eclipse.debugger.ui.preferences.ApplicationServerType"), String.class })
            .newInstance(new Object[] { type, String.valueOf(System.currentTimeMillis()) });
        call(standin, "setName", name);
        call(standin, "setServerConfiguration", config);
        Object container = pluginClass("com.m7.wide.eclipse.debugger.ui.preferences.ApplicationServerDefinitionsContainer").newInstance();
        call(container, "setDefaultAppServerInstallCompositeId", call(debugger, "getCompositeIdFromInstall", standin));
        // Only this one definition goes into the container, so the XML stored below replaces every
        // definition saved before.
        call(container, "addAppServerList", Collections.singletonList(standin));
        Preferences preferences = (Preferences) call(debugger, "getPreferences");
        // Replaces the whole APP_SERVER_CONFIG value. savePreferences then persists it, and
        // findServerByName confirms the debugger sees the new name.
        preferences.setValue("APP_SERVER_CONFIG", (String) call(container, "getAsXML"));
        call(debugger, "savePreferences");
        assertNotNull("the saved definition is not installed", call(debugger, "findServerByName", name));
    }

    /**
     * A Java project with a web root (WebContent/WEB-INF/web.xml) and a JSP page, and the given
     * entries in its .classpath; made here unless it exists.
     */
    static void webProject(IProject project, String classpath, String page, String text) throws CoreException {
        // Created without a description, so the project lies in the workspace folder.
        if (!project.exists()) {
            project.create(null);
        }
        project.open(null);
        // file() uses IFile.create, which throws when the file already exists, so these paths must
        // be new in the project.
        file(project, ".classpath", "<classpath>" + classpath + "</classpath>");
        file(project, "WebContent/WEB-INF/web.xml", "<web-app xmlns=\"http://java.sun.com/xml/ns/j2ee\" version=\"2.4\"/>");
        file(project, "WebContent/" + page, text);
        IProjectDescription description = project.getDescription();
        // Only the Java nature is set; the web root exists only as the WebContent folder layout.
        description.setNatureIds(new String[] { "org.eclipse.jdt.core.javanature" });
        project.setDescription(description, null);
    }

    @AfterClass
    public static void deleteProject() throws CoreException {
        if (sProject != null) {
            // Forced, and the project's content on disk is deleted too.
            sProject.delete(true, true, null);
        }
    }

    @Test
    public void runModeStartsTomcatWhichServesTheJspPageAndTerminateStopsIt() throws Exception {
        // The shutdown port is fixed by the template rather than chosen free. If it is busy, this
        // becomes an assumption failure, which TestApplication counts as skipped, not failed.
        Assume.assumeTrue("127.0.0.1:" + SHUTDOWN_PORT + " (shutdown port of the Tomcat 5.5 template) is in use", isFree(SHUTDOWN_PORT));
        ILaunchConfigurationWorkingCopy config = configuration("nxweb-run");
        // as JspConnectTab saves a run-mode configuration
        config.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_CONNECTOR, "wideSocketLaunchConnector");
        // An empty connect map, matching what a run-mode configuration carries.
        config.setAttribute(IJavaLaunchConfigurationConstants.ATTR_CONNECT_MAP, new HashMap());

        ILaunch launch = launchWatched(config, ILaunchManager.RUN_MODE);
        try {
            // The watchdog runs with -1 and closes any dialog it sees; an empty list prints as
            // "[]", so no dialog may have opened.
            assertEquals("dialogs during the launch", "[]", sDialogs.toString());
            IProcess[] processes = launch.getProcesses();
            assertEquals("processes of the launch", 1, processes.length);
            IProcess process = processes[0];
            assertEquals("java", process.getAttribute(IProcess.ATTR_PROCESS_TYPE));

            awaitTomcat(process);
            String page = get(new URL("http://127.0.0.1:" + sPort + "/" + PROJECT + "/hello.jsp"));
            // get prefixes the status code, and the page computes "nx" + 42, so a served page
            // reads "200 Hello nx42".
            assertTrue(page, page.startsWith("200 Hello nx42"));

            // a JSP compile error in the server console links to the page's line, opened there in the JSP editor
            file(sProject, "WebContent/bad.jsp", "<html>\n<% int n = \"nx\"; %>\n</html>\n");
            String error = get(new URL("http://127.0.0.1:" + sPort + "/" + PROJECT + "/bad.jsp"));
            assertTrue(error, error.startsWith("500 "));
            TextConsole console = (TextConsole) DebugUITools.getConsole(process);
            long deadline = System.currentTimeMillis() + 10000;
            IHyperlink link = null;
            // Polls the console's links while the event loop turns, up to 10 s. The link class is
            // matched by name because the plug-in exports no package; if several match, the last
            // one wins.
            while (link == null) {
                assertTrue("no JSP link in the console within 10 s", System.currentTimeMillis() < deadline);
                spin(200);
                IHyperlink[] links = console.getHyperlinks();
                for (int i = 0; i < links.length; i++) {
                    if (links[i].getClass().getName().equals("com.m7.wide.eclipse.debugger.ui.JspHyperlink")) {
                        link = links[i];
                    }
                }
            }
            // Activating the link opens the page, so the active editor is expected to be the JSP
            // editor.
            link.linkActivated();
            ITextEditor editor = (ITextEditor) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
            assertEquals("editor of the link", JspBreakpointTest.EDITOR, editor.getSite().getId());
            assertEquals("line selected by the link", 1, ((ITextSelection) editor.getSelectionProvider().getSelection()).getStartLine());
            editor.close(false);

            launch.terminate();
            assertTrue("the server process is not terminated", process.isTerminated());
            deadline = System.currentTimeMillis() + 10000;
            // After terminate, waits up to 10 s for the HTTP port to stop accepting connections.
            while (!isFree(sPort)) {
                assertTrue("Tomcat still listens after terminate", System.currentTimeMillis() < deadline);
                spin(200);
            }
        } finally {
            // Terminates in finally as well, so a failed assertion does not leave the server
            // running for the next test.
            if (!launch.isTerminated()) {
                launch.terminate();
            }
            DebugPlugin.getDefault().getLaunchManager().removeLaunch(launch);
        }
    }

    /**
     * A web project whose build path has a jar outside WEB-INF: the launch asks to install the
     * DevLoader, and after Yes (its default button) Tomcat serves a page that uses a class of that
     * jar. The DevLoader is removed from the Tomcat install afterwards.
     */
    @Test
    public void runModeAfterYesToTheDevLoaderServesAPageUsingAClassOfAJarOutsideWebInf() throws Exception {
        Assume.assumeTrue("127.0.0.1:" + SHUTDOWN_PORT + " (shutdown port of the Tomcat 5.5 template) is in use", isFree(SHUTDOWN_PORT));
        // The folder where the DevLoader is expected after Yes; its org subtree is deleted in
        // finally.
        File classes = new File(System.getProperty("nitrox.tomcat55.home"), "server/classes");
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("nxdev");
        ILaunch launch = null;
        try {
            jarProject(project);
            ILaunchConfigurationWorkingCopy config = configuration("nxdev-run");
            config.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, project.getName());
            config.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_CONNECTOR, "wideSocketLaunchConnector");
            config.setAttribute(IJavaLaunchConfigurationConstants.ATTR_CONNECT_MAP, new HashMap());

            // Answer 0 presses the first button found in the dialog's widget tree, which the
            // Javadoc above names as Yes.
            startWatchdog(0);
            launch = config.launch(ILaunchManager.RUN_MODE, new NullProgressMonitor());
            assertEquals("dialogs " + sDialogs, 1, sDialogs.size());
            String question = (String) sDialogs.get(0);
            // The question must name the classes folder at a position past 0 and contain no '{'.
            assertTrue(question, question.indexOf(classes.getName()) > 0 && question.indexOf('{') < 0);
            assertTrue("the DevLoader is not installed", new File(classes, "org/apache/catalina/loader/DevLoader.class").isFile());
            // The server process is taken as the launch's first process.
            awaitTomcat(launch.getProcesses()[0]);
            String page = get(new URL("http://127.0.0.1:" + sPort + "/nxdev/jar.jsp"));
            assertTrue(page, page.startsWith("200 from the jar"));
        } finally {
            if (launch != null) {
                launch.terminate();
                DebugPlugin.getDefault().getLaunchManager().removeLaunch(launch);
            }
            // Deleting org removes the DevLoader class and everything else under
            // server/classes/org.
            delete(new File(classes, "org"));
            project.delete(true, true, null);
        }
    }

    /**
     * Run > Open Run Dialog on a saved web-application configuration: a project name typed into
     * the JspConnectTab, then Revert, shows the saved project name again without an error.
     */
    @Test
    public void revertInTheRunDialogAfterTypingAProjectNameShowsTheSavedOne() throws Exception {
        // Saved, because the Run dialog is opened on a selection of a stored configuration.
        final ILaunchConfiguration saved = configuration("nxweb-revert").doSave();
        final String[] shown = new String[1];
        Throwable error;
        try {
            // The dialog is modal, so inRunDialog returns only after the step has run in the
            // dialog's own event loop and closed it.
            error = inRunDialog(saved, new InDialog() {
                public void run(Shell shell) {
                    Text project = (Text) ServerDialogTest.find(shell, Text.class, PROJECT);
                    project.setText("nxother");
                    // Revert is pressed by firing Selection on the button directly, not by a real
                    // click.
                    ServerDialogTest.find(shell, Button.class, "Re&vert").notifyListeners(SWT.Selection, null);
                    shown[0] = project.getText();
                }
            });
        } finally {
            saved.delete();
        }
        // null means the step threw nothing; an exception from the tab would surface here.
        assertEquals("error on Revert", null, error);
        assertEquals("project shown after Revert", PROJECT, shown[0]);
    }

    @Test
    public void debugModeWithoutTheLicenceShowsNotAvailableAndStartsNoServer() throws Exception {
        ILaunchConfigurationWorkingCopy config = configuration("nxweb-debug");
        config.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_CONNECTOR, "wideSocketLaunchConnector");

        // Debug mode on a definition made here, expected to stop before any process or debug
        // target exists.
        ILaunch launch = launchWatched(config, ILaunchManager.DEBUG_MODE);
        try {
            // LaunchUtils.message() shows its dialog asynchronously: let it open and be closed
            long deadline = System.currentTimeMillis() + 10000;
            // Polls for up to 10 s because the message dialog opens asynchronously after the
            // launch call returns.
            while (sDialogs.isEmpty() && System.currentTimeMillis() < deadline) {
                spin(100);
            }
            assertEquals("dialogs " + sDialogs, 1, sDialogs.size());
            // Watchdog entries read "title: [labels] -> answer", so the check is on the title
            // followed by ": ".
            assertTrue("dialogs " + sDialogs, ((String) sDialogs.get(0)).startsWith(notAvailableTitle() + ": "));
            assertEquals("processes of the launch", 0, launch.getProcesses().length);
            assertEquals("debug targets of the launch", 0, launch.getDebugTargets().length);
        } finally {
            DebugPlugin.getDefault().getLaunchManager().removeLaunch(launch);
        }
    }

    @Test
    public void socketAttachConnectorAddsTheJspDebugTargetOfARunningVm() throws Exception {
        int port = freePort();
        File dir = new File(Platform.getLocation().toFile(), ".metadata/nitrox-tests");
        dir.mkdirs();
        File main = new File(dir, "Tiny.java");
        // A program that only sleeps. With suspend=y the JVM waits for a debugger before main
        // runs.
        write(main, "public class Tiny { public static void main(String[] a) throws Exception { Thread.sleep(60000); } }");
        String java = new File(System.getProperty("java.home"), "bin/java").getPath();
        Process vm = new ProcessBuilder(new String[] { java,
            "-agentlib:jdwp=transport=dt_socket,server=y,suspend=y,address=127.0.0.1:" + port, main.getPath() })
            .redirectErrorStream(true).start();
        ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
        ILaunch launch = null;
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(vm.getInputStream()));
            // redirectErrorStream merges stderr into this stream, which is where the agent reports
            // that it is listening. Reading that line makes sure the port accepts connections
            // before the attach.
            String line = in.readLine();
            assertTrue("JDWP agent: " + line, line != null && line.startsWith("Listening for transport dt_socket"));

            ILaunchConfigurationWorkingCopy config = configuration("nxweb-attach");
            config.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_CONNECTOR, "wideSocketAttachConnector");
            Map connect = new HashMap();
            connect.put("hostname", "127.0.0.1");
            connect.put("port", Integer.toString(port));
            config.setAttribute(IJavaLaunchConfigurationConstants.ATTR_CONNECT_MAP, connect);
            // No browser is opened after the attach.
            config.setAttribute("LAUNCH_BROWSER_AFTER_START", false);

            // WebAppLaunchConfigurationDelegate.start, past the licence check: init, then debug
            launch = new Launch(config, ILaunchManager.DEBUG_MODE, null);
            manager.addLaunch(launch);
            ILaunchConfigurationDelegate delegate = manager.getLaunchConfigurationType(TYPE).getDelegate(ILaunchManager.DEBUG_MODE);
            Class[] params = { org.eclipse.debug.core.ILaunchConfiguration.class, ILaunch.class, org.eclipse.core.runtime.IProgressMonitor.class };
            Object[] args = { config, launch, new NullProgressMonitor() };
            // the deployment check asks to add the debugger servlet to web.xml: answer "No"
            startWatchdog(1);
            assertEquals(Boolean.TRUE, delegate.getClass().getMethod("init", params).invoke(delegate, args));
            Method debug = delegate.getClass().getDeclaredMethod("debug", params);
            // getDeclaredMethod searches only the delegate's own class, and setAccessible is
            // needed because debug is not public there.
            debug.setAccessible(true);
            debug.invoke(delegate, args);

            IDebugTarget[] targets = launch.getDebugTargets();
            assertEquals("debug targets of the launch", 1, targets.length);
            IDebugTarget target = targets[0];
            // the JSP debug target of a server without JSR-45 (Eclipse3DebugTargetFactory)
            assertEquals("com.m7.wide.eclipse.debugger.core.Eclipse3WideDebugTarget", target.getClass().getName());
            assertFalse(target.isTerminated());
            assertSame("the target kept in the debug configuration", target, call(delegate, "getDebugTarget"));
            assertTrue("the attached target cannot disconnect", target.canDisconnect());
            target.disconnect();
            // the Java target underneath learns of it from the VM's disconnect event
            long deadline = System.currentTimeMillis() + 10000;
            // Disconnect completes asynchronously, so this polls for up to 10 s while the event
            // loop turns.
            while (!target.isDisconnected()) {
                assertTrue("the target is still connected", System.currentTimeMillis() < deadline);
                spin(100);
            }
        } finally {
            // Killed in finally, because the sleeping VM would otherwise outlive a failed test for
            // up to a minute.
            vm.destroy();
            if (launch != null) {
                manager.removeLaunch(launch);
            }
        }
    }

    // ------------------------------------------------------------------------------------------

    /** A step taken in the Run dialog's shell. */
    interface InDialog {
        void run(Shell shell) throws Exception;
    }

    /**
     * Opens the Run dialog on the saved configuration, takes the step in it once it shows and closes
     * it: gives what the step threw.
     */
    static Throwable inRunDialog(ILaunchConfiguration saved, InDialog step) {
        // The timer has to be armed before the dialog opens, because the opening call runs the
        // modal loop and returns only after the dialog closes.
        Throwable[] error = whenRunDialogShows(step);
        DebugUITools.openLaunchConfigurationDialogOnGroup(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
            new StructuredSelection(saved), IDebugUIConstants.ID_RUN_LAUNCH_GROUP);
        // Filled in by the time the dialog has closed; it stays null if the step never ran or
        // threw nothing.
        return error[0];
    }

    /**
     * In the UI thread's event loop, once the Run dialog that the caller opens next shows: takes the
     * step in it and closes it. The array gets what the step threw.
     */
    static Throwable[] whenRunDialogShows(final InDialog step) {
        final Throwable[] error = new Throwable[1];
        final Display display = Display.getCurrent();
        display.timerExec(200, new Runnable() {
            private int mTries;

            public void run() {
                Window dialog = (Window) LaunchConfigurationsDialog.getCurrentlyVisibleLaunchConfigurationDialog();
                // Retries every 200 ms, up to 149 more times (about 30 s), then stops without
                // running the step.
                if (dialog == null || dialog.getShell() == null) {
                    if (++mTries < 150) {
                        display.timerExec(200, this);
                    }
                    return;
                }
                try {
                    step.run(dialog.getShell());
                } catch (Throwable e) {
                    error[0] = e;
                } finally {
                    // Closing in finally lets the caller's opening call return even when the step
                    // throws.
                    dialog.close();
                }
            }
        });
        return error;
    }

    /** A web-application configuration of the test project and server, as JspConnectTab writes it. */
    static ILaunchConfigurationWorkingCopy configuration(String name) throws CoreException {
        return configuration(name, PROJECT, SERVER);
    }

    static ILaunchConfigurationWorkingCopy configuration(String name, String project, String server) throws CoreException {
        ILaunchConfigurationWorkingCopy config = DebugPlugin.getDefault().getLaunchManager()
            .getLaunchConfigurationType(TYPE).newInstance(null, name);
        config.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, project);
        config.setAttribute("ATTR_SERVER_CONFIGURATION_NAME", server);
        // Both attributes are false: terminate is not allowed, and no URL is opened after the
        // start.
        config.setAttribute(IJavaLaunchConfigurationConstants.ATTR_ALLOW_TERMINATE, false);
        config.setAttribute("ATTR_OPEN_URL", false);
        return config;
    }

    /**
     * Launches in the UI thread; any dialog that opens from then on until the test ends is
     * recorded and closed.
     */
    static ILaunch launchWatched(ILaunchConfigurationWorkingCopy config, String mode) throws CoreException {
        // Armed before the launch, because the launch runs in this UI thread and a dialog would
        // block it in a modal loop where only timers still fire.
        startWatchdog(-1);
        return config.launch(mode, new NullProgressMonitor());
    }

    @After
    public void stopWatchdog() {
        // A running watchdog sees this flag on its next tick and stops rescheduling itself.
        sWatching = false;
    }

    static boolean sWatching;

    /**
     * Each startWatchdog call increments this, and older runnables stop on mismatch. Example: a
     * test arms generation 1 and then 2, and the generation-1 runnable returns on its next tick,
     * so only one watchdog acts.
     */
    private static int sGeneration;

    /**
     * Every 200 ms, in the UI thread: each dialog shell open (the workbench window's aside) is
     * recorded in sDialogs and answered with the button of that index, or closed when it is -1.
     */
    static void startWatchdog(final int answer) {
        sDialogs.clear();
        sWatching = true;
        final int generation = ++sGeneration;
        final Display display = Display.getCurrent();
        final Shell main = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
        display.timerExec(200, new Runnable() {
            public void run() {
                if (!sWatching || generation != sGeneration) {
                    return;
                }
                Shell[] shells = display.getShells();
                for (int i = 0; i < shells.length; i++) {
                    Shell shell = shells[i];
                    // Skips the workbench window, disposed or hidden shells, and shells whose data
                    // is not a JFace Window.
                    if (shell == main || shell.isDisposed() || !shell.isVisible() || !(shell.getData() instanceof Window)) {
                        continue;
                    }
                    List texts = new ArrayList();
                    List buttons = new ArrayList();
                    collect(shell, texts, buttons);
                    // Example entry: "Confirm: [Add the servlet?] -> 1".
                    sDialogs.add(shell.getText() + ": " + texts + " -> " + answer);
                    // An answer out of range falls back to closing the shell; for example, answer
                    // 1 in a dialog with a single button closes it.
                    if (answer >= 0 && answer < buttons.size()) {
                        ((Button) buttons.get(answer)).notifyListeners(SWT.Selection, null);
                    } else {
                        shell.close();
                    }
                }
                // Reschedules after handling, so each tick sees the dialogs that are still or
                // newly open.
                display.timerExec(200, this);
            }
        });
    }

    /**
     * Walks depth first, so the button indices the watchdog uses follow the widget tree's child
     * order. Only labels with non-empty text are kept.
     */
    static void collect(Control control, List texts, List buttons) {
        if (control instanceof Label && ((Label) control).getText().length() > 0) {
            texts.add(((Label) control).getText());
        } else if (control instanceof Button) {
            buttons.add(control);
        }
        if (control instanceof Composite) {
            Control[] children = ((Composite) control).getChildren();
            for (int i = 0; i < children.length; i++) {
                collect(children[i], texts, buttons);
            }
        }
    }

    /** Runs the UI thread's event loop for a while. */
    static void spin(long millis) throws InterruptedException {
        Display display = Display.getCurrent();
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // readAndDispatch returns false when no event is waiting, and the short sleep avoids
            // busy spinning. Display.getCurrent is null off the UI thread, so callers must be on
            // it.
            if (!display.readAndDispatch()) {
                Thread.sleep(20);
            }
        }
    }

    /** The title of the licence's "not available" message. */
    static String notAvailableTitle() throws Exception {
        return (String) call(pluginClass("com.m7.wide.eclipse.debugger.launch.JspLaunchingMessages"), "getString",
            "WebAppLaunchConfigurationDelegate.Not_Available_Title");
    }

    static Class pluginClass(String name) throws ClassNotFoundException {
        // Classes come from the plug-in's own bundle, which PluginBundleTest.resolved supplies.
        Bundle bundle = PluginBundleTest.resolved(PluginBundleTest.PLUGIN);
        return bundle.loadClass(name);
    }

    /**
     * Calls the public method of that name and number of arguments: a static one when target is a
     * Class.
     */
    static Object call(Object target, String name, Object... args) throws Exception {
        Class type = target instanceof Class ? (Class) target : target.getClass();
        Method[] methods = type.getMethods();
        for (int i = 0; i < methods.length; i++) {
            // The first public method, inherited ones included, whose name and argument count
            // match is taken. With overloads of equal count, whichever getMethods lists first
            // wins.
            if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
                // A failure inside the method arrives wrapped in InvocationTargetException.
                return methods[i].invoke(target instanceof Class ? null : target, args);
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + name);
    }

    static void file(IProject project, String path, String text) throws CoreException {
        // Example: "WebContent/WEB-INF/web.xml" splits into 3 parts and creates "WebContent" and
        // then "WebContent/WEB-INF" when missing.
        String[] parts = path.split("/");
        for (int i = 0; i < parts.length - 1; i++) {
            IFolder folder = project.getFolder(join(parts, i + 1));
            if (!folder.exists()) {
                folder.create(true, true, null);
            }
        }
        // Encoded with the platform's default charset.
        project.getFile(path).create(new ByteArrayInputStream(text.getBytes()), true, null);
    }

    /**
     * A web project with a page that uses the class nx.Util of lib/nxutil.jar, a jar outside
     * WEB-INF on its build path, beside the servlet and JSP API of the Tomcat 5.5, as README has
     * it. The project lies outside the workspace folder, as File &gt; Import &gt; Existing
     * Projects leaves one. The jar is there before the build path names it, so that the build
     * leaves no error on the project (which the launch would ask about).
     */
    static void jarProject(IProject project) throws Exception {
        IProjectDescription description = ResourcesPlugin.getWorkspace().newProjectDescription(project.getName());
        // The location lies outside the workspace folder, under the tests' home.
        description.setLocation(new org.eclipse.core.runtime.Path(new File(System.getProperty("nitrox.tests.home"), project.getName()).getAbsolutePath()));
        project.create(description, null);
        project.open(null);
        // The jar is written straight to disk; refreshLocal then makes the workspace see it before
        // the build path names it.
        jar(new File(project.getLocation().toFile(), "lib/nxutil.jar"), "nx.Util",
            "package nx; public class Util { public static String hello() { return \"from the jar\"; } }");
        project.refreshLocal(IResource.DEPTH_INFINITE, null);
        String api = new File(System.getProperty("nitrox.tomcat55.home"), "common/lib").getAbsolutePath();
        webProject(project, "<classpathentry kind=\"lib\" path=\"lib/nxutil.jar\"/><classpathentry kind=\"lib\" path=\"" + api
            + "/servlet-api.jar\"/><classpathentry kind=\"lib\" path=\"" + api + "/jsp-api.jar\"/><classpathentry kind=\"output\" path=\"bin\"/>",
            "jar.jsp", "<%@ page contentType=\"text/plain\" import=\"nx.Util\" %><%= Util.hello() %>");
    }

    /** Compiles the class with the JDK's javac and writes it alone into a new jar file. */
    static void jar(File jar, String className, String source) throws Exception {
        File dir = new File(jar.getParentFile(), "src");
        File java = new File(dir, className.replace('.', '/') + ".java");
        java.getParentFile().mkdirs();
        write(java, source);
        String javac = new File(System.getProperty("java.home"), "bin/javac").getPath();
        // --release needs a javac of Java 9 or later.
        Process process = new ProcessBuilder(new String[] { javac, "--release", "8", "-d", dir.getPath(), java.getPath() })
            .redirectErrorStream(true).start();
        // Only the exit code is checked; the compiler's merged output is never read.
        assertEquals("javac " + java, 0, process.waitFor());
        String entry = className.replace('.', '/') + ".class";
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
        out.putNextEntry(new JarEntry(entry));
        out.write(Files.readAllBytes(new File(dir, entry).toPath()));
        out.close();
        // Removes the source and class tree, leaving only the jar in lib.
        delete(dir);
    }

    /**
     * Children are deleted first because File.delete cannot remove a non-empty folder; listFiles
     * gives null for a plain file, which ends the recursion.
     */
    static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }

    /** Waits, up to a minute, until Tomcat listens on the HTTP port. */
    static void awaitTomcat(IProcess process) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60000;
        // Loops while the port is still free, and fails at once if the process has already ended.
        while (isFree(sPort)) {
            assertFalse("Tomcat ended before it started", process.isTerminated());
            assertTrue("Tomcat did not start within a minute", System.currentTimeMillis() < deadline);
            spin(200);
        }
    }

    private static String join(String[] parts, int n) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < n; i++) {
            // Example: parts {"a","b","c"} with n 2 give "a/b".
            buffer.append(i > 0 ? "/" : "").append(parts[i]);
        }
        return buffer.toString();
    }

    static void write(File file, String text) throws IOException {
        OutputStream out = new FileOutputStream(file);
        // ISO-8859-1 keeps the generated sources byte for byte when they hold only ASCII.
        out.write(text.getBytes("ISO-8859-1"));
        out.close();
    }

    static int freePort() throws IOException {
        // Bound on loopback with a backlog of 1; the port is released before the caller uses it.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        try {
            return socket.getLocalPort();
        } finally {
            socket.close();
        }
    }

    /** Tells whether nothing accepts connections on the loopback port. */
    static boolean isFree(int port) {
        Socket socket = new Socket();
        try {
            // Any IOException, including a timeout after 500 ms, counts as free.
            socket.connect(new InetSocketAddress("127.0.0.1", port), 500);
            return false;
        } catch (IOException e) {
            return true;
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    static String get(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(30000);
        // Status 400 and above read the error stream, which can be null; the loop and the close
        // below allow for that.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; in != null && (n = in.read(buffer)) != -1;) {
            out.write(buffer, 0, n);
        }
        if (in != null) {
            in.close();
        }
        // Example: a failing page gives "500 " followed by the body, which is what the tests match
        // with startsWith.
        return connection.getResponseCode() + " " + out.toString("ISO-8859-1");
    }
}
