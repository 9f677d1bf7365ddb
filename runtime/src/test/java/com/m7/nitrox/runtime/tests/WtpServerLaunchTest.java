package com.m7.nitrox.runtime.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IRuntime;
import org.eclipse.wst.server.core.IRuntimeWorkingCopy;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.IServerWorkingCopy;
import org.eclipse.wst.server.core.ServerCore;
import org.eclipse.wst.server.core.ServerUtil;
import org.junit.After;
import org.junit.Before;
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

    private final NullProgressMonitor mMonitor = new NullProgressMonitor();
    private IRuntime mRuntime;
    private IServer mServer;
    private ILaunch mLaunch;
    private int mPort;

    /** The runtime (on JDT's default JRE) and the server, on free loopback ports. */
    @Before
    public void tomcatServer() throws Exception {
        String home = System.getProperty("nitrox.tomcat55.home");
        assertNotNull("system property nitrox.tomcat55.home is not set", home);
        IRuntimeWorkingCopy runtimeCopy = ServerCore.findRuntimeType("org.eclipse.jst.server.tomcat.runtime.55").createRuntime(null, mMonitor);
        runtimeCopy.setLocation(new Path(new File(home).getAbsolutePath()));
        // no JRE is set: the runtime takes JDT's default one, the running Java that the runtime registers
        IStatus valid = runtimeCopy.validate(mMonitor);
        assertTrue("the runtime does not validate: " + valid.getMessage(), valid.isOK());
        mRuntime = runtimeCopy.save(true, mMonitor);
        IServerWorkingCopy serverCopy = ServerCore.findServerType("com.bea.wstudio.tomcat.55").createServer(null, null, mRuntime, mMonitor);
        serverCopy.setName("nitrox tests WTP Tomcat 5.5");
        mServer = serverCopy.save(true, mMonitor);
        assertNotNull("the server has no configuration folder", mServer.getServerConfiguration());

        // free loopback ports in the server's copy of the installation's server.xml
        mPort = WebAppLaunchTest.freePort();
        editServerXml("port=\"8005\"", "port=\"" + WebAppLaunchTest.freePort() + "\"");
        editServerXml("port=\"8080\"", "port=\"" + mPort + "\" address=\"127.0.0.1\"");
    }

    @After
    public void deleteServer() throws Exception {
        try {
            if (mServer != null) {
                mServer.stop(true);
                if (mLaunch != null) {
                    long deadline = System.currentTimeMillis() + 15000;
                    while (!mLaunch.isTerminated() && System.currentTimeMillis() < deadline) {
                        WebAppLaunchTest.spin(100);
                    }
                    DebugPlugin.getDefault().getLaunchManager().removeLaunch(mLaunch);
                }
                mServer.delete();
            }
        } finally {
            mRuntime.delete();
        }
    }

    /**
     * The server's launch saved with "Use Default Arguments" off and one VM argument added, as its
     * Arguments tab saves them: the start keeps the argument.
     */
    @Test
    public void tomcatServerLaunchStartsTomcatThroughTheWorkshopTomcatDelegate() throws Exception {
        ILaunchConfigurationWorkingCopy wc = mServer.getLaunchConfiguration(true, mMonitor).getWorkingCopy();
        wc.setAttribute("USE_DEFAULT_ARGUMENTS", false);
        String vmArguments = wc.getAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, "");
        wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, vmArguments + " -Dnitrox.added=one");
        wc.doSave();
        launchAndAwaitStarted();
        String commandLine = mLaunch.getProcesses()[0].getAttribute(IProcess.ATTR_CMDLINE);
        assertTrue(commandLine, commandLine.indexOf(" -Dnitrox.added=one") != -1);
        String answer = WebAppLaunchTest.get(new URL("http://127.0.0.1:" + mPort + "/"));
        assertTrue(answer, answer.matches("\\d{3} (?s).*"));
    }

    /**
     * A web module whose build path has a jar outside WEB-INF, added to the server: its publish runs
     * the plug-in's publish task, which asks to install the DevLoader and, after Yes, writes the
     * module's .#webclasspath and puts the DevLoader into the module's Context, so the started
     * server serves a page that uses a class of the jar. The DevLoader is removed from the Tomcat
     * install afterwards.
     */
    @Test
    public void publishTaskPutsTheDevLoaderIntoTheContextOfAModuleWithAJarOutsideWebInf() throws Exception {
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("nxwtp");
        File classes = new File(mRuntime.getLocation().toFile(), "server/classes");
        try {
            WebAppLaunchTest.jarProject(project);
            IModule module = addWebModule(project, "<wb-resource deploy-path=\"/\" source-path=\"/WebContent\"/>");

            // the launch publishes the server first
            WebAppLaunchTest.startWatchdog(0);
            launchAndAwaitStarted();
            assertEquals("dialogs " + WebAppLaunchTest.sDialogs, 1, WebAppLaunchTest.sDialogs.size());
            String question = (String) WebAppLaunchTest.sDialogs.get(0);
            assertTrue(question, question.indexOf(classes.getName()) > 0 && question.indexOf('{') < 0);
            String context = read(mServer.getServerConfiguration().getFile("server.xml").getContents());
            assertTrue(context, context.matches("(?s).*<Context [^>]*source=\"" + module.getId() + "\"[^>]*>\\s*<Loader className=\"org.apache.catalina.loader.DevLoader\".*"));
            String page = WebAppLaunchTest.get(new URL("http://127.0.0.1:" + mPort + "/nxwtp/jar.jsp"));
            assertTrue(page, page.startsWith("200 from the jar"));
        } finally {
            WebAppLaunchTest.sWatching = false;
            WebAppLaunchTest.delete(new File(classes, "org"));
            project.delete(true, true, null);
        }
    }

    /**
     * A run launch after an attach session, of a web module whose folders are not one root: the
     * server refuses it with the folder mapping message, as it refuses any run of such a module.
     */
    @Test
    public void runAfterAnAttachRefusesAModuleWhoseWebFoldersAreNotOneRoot() throws Exception {
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("nxsplit");
        try {
            project.create(null);
            project.open(null);
            WebAppLaunchTest.file(project, "WebContent/WEB-INF/web.xml", "<web-app version=\"2.4\"></web-app>");
            WebAppLaunchTest.file(project, "images/logo.txt", "logo");
            addWebModule(project, "<wb-resource deploy-path=\"/\" source-path=\"/WebContent\"/>"
                + "<wb-resource deploy-path=\"/images\" source-path=\"/images\"/>");
            Object behaviour = mServer.loadAdapter(WebAppLaunchTest.pluginClass("com.bea.wstudio.debugger.TomcatServerBehaviourBase"), mMonitor);
            // as the attach launch of the Workshop Tomcat delegate leaves it
            WebAppLaunchTest.call(behaviour, "setRemoteDebug", Boolean.TRUE);
            ILaunchConfigurationWorkingCopy wc = mServer.getLaunchConfiguration(true, mMonitor).getWorkingCopy();
            wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, "nxsplit");

            WebAppLaunchTest.startWatchdog(0);
            Object adapted = WebAppLaunchTest.call(behaviour, "adaptToWebAppConfiguration", wc, ILaunchManager.RUN_MODE, null, mMonitor);
            assertEquals(Boolean.FALSE, adapted);
            assertEquals(1, WebAppLaunchTest.sDialogs.size());
            assertTrue(WebAppLaunchTest.sDialogs.toString(), WebAppLaunchTest.sDialogs.get(0).toString().indexOf("web folder mappings") > 0);
        } finally {
            WebAppLaunchTest.sWatching = false;
            project.delete(true, true, null);
        }
    }

    /**
     * Run > Open Run Dialog on the server's saved launch: an edit, then Revert, hands the saved
     * configuration to the tabs again, and nothing is thrown or logged.
     */
    @Test
    public void revertInTheRunDialogOfTheServerLaunchLogsNothing() throws Exception {
        final ILaunchConfiguration saved = mServer.getLaunchConfiguration(true, mMonitor);
        final List logged = new ArrayList();
        ILogListener listener = new ILogListener() {
            public void logging(IStatus status, String plugin) {
                logged.add(status);
            }
        };
        Platform.addLogListener(listener);
        Throwable error;
        try {
            error = WebAppLaunchTest.inRunDialog(saved, new WebAppLaunchTest.InDialog() {
                public void run(Shell shell) {
                    ((Text) ServerDialogTest.find(shell, Text.class, saved.getName())).setText(saved.getName() + " edited");
                    ServerDialogTest.find(shell, Button.class, "Re&vert").notifyListeners(SWT.Selection, null);
                }
            });
        } finally {
            Platform.removeLogListener(listener);
        }
        assertEquals("error on Revert", null, error);
        assertEquals("logged on Revert", "[]", logged.toString());
    }

    /**
     * Makes the project a dynamic web project of WTP (its facet, its web folders, the given
     * wb-resource elements, and its name as context root) and adds its module to the server.
     */
    private IModule addWebModule(IProject project, String resources) throws Exception {
        WebAppLaunchTest.file(project, ".settings/org.eclipse.wst.common.project.facet.core.xml",
            "<faceted-project><installed facet=\"jst.web\" version=\"2.4\"/></faceted-project>");
        WebAppLaunchTest.file(project, ".settings/org.eclipse.wst.common.component", "<project-modules id=\"moduleCoreId\" project-version=\"1.5.0\">"
            + "<wb-module deploy-name=\"" + project.getName() + "\">" + resources
            + "<property name=\"context-root\" value=\"" + project.getName() + "\"/></wb-module></project-modules>");
        IProjectDescription description = project.getDescription();
        List natures = new ArrayList(java.util.Arrays.asList(description.getNatureIds()));
        natures.add("org.eclipse.wst.common.project.facet.core.nature");
        natures.add("org.eclipse.wst.common.modulecore.ModuleCoreNature");
        description.setNatureIds((String[]) natures.toArray(new String[natures.size()]));
        project.setDescription(description, null);
        IModule module = ServerUtil.getModule(project);
        assertNotNull("the web project is no module", module);
        IServerWorkingCopy copy = mServer.createWorkingCopy();
        copy.modifyModules(new IModule[] { module }, null, mMonitor);
        mServer = copy.save(true, mMonitor);
        return module;
    }

    /** Replaces the first match of the pattern in the server.xml of the server's configuration. */
    private void editServerXml(String pattern, String replacement) throws Exception {
        IFile xml = mServer.getServerConfiguration().getFile("server.xml");
        String text = read(xml.getContents()).replaceFirst(pattern, replacement);
        xml.setContents(new ByteArrayInputStream(text.getBytes("ISO-8859-1")), true, false, mMonitor);
    }

    private void launchAndAwaitStarted() throws Exception {
        ILaunchConfiguration config = mServer.getLaunchConfiguration(true, mMonitor);
        mLaunch = config.launch(ILaunchManager.RUN_MODE, mMonitor);
        IProcess[] processes = mLaunch.getProcesses();
        assertEquals("processes of the launch", 1, processes.length);
        long deadline = System.currentTimeMillis() + 60000;
        while (mServer.getServerState() != IServer.STATE_STARTED) {
            assertFalse("Tomcat ended before it started: " + processes[0].getAttribute(IProcess.ATTR_CMDLINE) + "\n"
                + processes[0].getStreamsProxy().getOutputStreamMonitor().getContents() + processes[0].getStreamsProxy().getErrorStreamMonitor().getContents(),
                processes[0].isTerminated());
            assertTrue("the server did not start within a minute (state " + mServer.getServerState() + ")",
                System.currentTimeMillis() < deadline);
            WebAppLaunchTest.spin(200);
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
