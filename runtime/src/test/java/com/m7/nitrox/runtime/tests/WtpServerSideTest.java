/*
 * Exercises the plug-in's server-side classes through the WTP server model, mostly by reflection:
 * its classes are found with WebAppLaunchTest.pluginClass and invoked with WebAppLaunchTest.call.
 * A class-level setup creates the web project nxwls once and waits for its auto-build, and the
 * class teardown deletes it. Each test builds its runtime and server with runtime, genericServer
 * or weblogicAdapterServer, which record them in mRuntime, mServerCopy and mServer, so the After
 * method can wait for server jobs and then delete them. Install folders and scratch files go under
 * sTemp; tests that start processes or servers stop them, clear sWatching and remove their
 * launches in finally blocks.
 */
package com.m7.nitrox.runtime.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IRuntime;
import org.eclipse.wst.server.core.IRuntimeWorkingCopy;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.IServerWorkingCopy;
import org.eclipse.wst.server.core.ServerCore;
import org.eclipse.wst.server.core.ServerUtil;
import org.eclipse.wst.server.core.internal.Server;
import org.eclipse.wst.server.core.model.RuntimeDelegate;
import org.eclipse.wst.server.core.model.ServerBehaviourDelegate;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The WTP server side of the plug-in on the WTP server model (runtime and server working copies,
 * publish, start, stop): the server properties of a new generic server, the WebLogic 8.1/9
 * definitions, the WebLogic adapter's publish and debug start, the web folder mapping helper, the
 * stop of a JBoss 4.0 server on the JBoss stand-in (system property nitrox.jboss.home). The web
 * project nxwls is a dynamic web module (facet jst.web, declared by the stand-ins bundle) with the
 * debugger's servlet in its web.xml.
 */
public class WtpServerSideTest {

    /**
     * Shared by every call; nothing here cancels it.
     */
    static final NullProgressMonitor MONITOR = new NullProgressMonitor();

    /**
     * Created once in webProject and deleted in deleteProject; the publish, mapping and start
     * tests all use it.
     */
    static IProject sProject;

    /**
     * Scratch folder inside the workspace's .metadata for install folders, a copied JBoss
     * configuration and a Java source; this class does not delete it.
     */
    static File sTemp;

    /** What a test made, deleted after it (the server once saved). */
    IServer mServer;

    /**
     * Unsaved server from genericServer; tests save it into mServer when they need a real server.
     */
    IServerWorkingCopy mServerCopy;

    /**
     * The runtime saved by the last runtime() call; a test that makes several in a row deletes and
     * clears each one itself.
     */
    IRuntime mRuntime;

    @BeforeClass
    public static void webProject() throws Exception {
        sTemp = new File(Platform.getLocation().toFile(), ".metadata/nitrox-wtp");
        sProject = ResourcesPlugin.getWorkspace().getRoot().getProject("nxwls");
        // create throws if a project of that name already exists in the workspace.
        sProject.create(null);
        sProject.open(null);
        // Only an output folder on the class path: a Java project with nothing to compile.
        file(".classpath", "<classpath><classpathentry kind=\"output\" path=\"bin\"/></classpath>");
        file(".settings/org.eclipse.wst.common.project.facet.core.xml",
            "<faceted-project><installed facet=\"jst.web\" version=\"2.4\"/></faceted-project>");
        file(".settings/org.eclipse.wst.common.component", "<project-modules id=\"moduleCoreId\"><wb-module deploy-name=\"nxwls\">"
            + "<wb-resource deploy-path=\"/\" source-path=\"/WebContent\"/><property name=\"context-root\" value=\"nxwls\"/>"
            + "</wb-module></project-modules>");
        // Maps the debugger servlet to *.jsp next to an ordinary servlet; the publish test expects
        // the first removed and the second kept.
        file("WebContent/WEB-INF/web.xml", "<web-app xmlns=\"http://java.sun.com/xml/ns/j2ee\" version=\"2.4\">"
            + "<servlet><servlet-name>nitrox-debugger-jsp</servlet-name><servlet-class>com.m7.Debug</servlet-class></servlet>"
            + "<servlet><servlet-name>hello</servlet-name><servlet-class>nx.Hello</servlet-class></servlet>"
            + "<servlet-mapping><servlet-name>nitrox-debugger-jsp</servlet-name><url-pattern>*.jsp</url-pattern></servlet-mapping>"
            + "</web-app>");
        file("WebContent/WEB-INF/weblogic.xml", "<weblogic-web-app xmlns=\"http://www.bea.com/ns/weblogic/90\">"
            + "<description>nxwls</description></weblogic-web-app>");
        // An empty file is enough: the publish test only checks that it is copied into the
        // deployment.
        file("WebContent/WEB-INF/lib/nx.jar", "");
        IProjectDescription description = sProject.getDescription();
        description.setNatureIds(new String[] { "org.eclipse.jdt.core.javanature", "org.eclipse.wst.common.modulecore.ModuleCoreNature",
            "org.eclipse.wst.common.project.facet.core.nature" });
        sProject.setDescription(description, null);
        // the workspace's build of the new project ends before a test publishes it
        awaitJobs(ResourcesPlugin.FAMILY_AUTO_BUILD, 30000);
    }

    @AfterClass
    public static void deleteProject() throws Exception {
        if (sProject != null) {
            sProject.delete(true, true, null);
        }
    }

    @After
    public void deleteServerAndRuntime() throws Exception {
        // a publish job the start scheduled ends first
        awaitJobs(ServerUtil.SERVER_JOB_FAMILY, 20000);
        // Only a saved server is deleted, an unsaved working copy needs none, and the server goes
        // before the runtime it refers to.
        if (mServer != null) {
            mServer.delete();
        }
        if (mRuntime != null) {
            mRuntime.delete();
        }
    }

    @Test
    public void serverPropertiesOfANewServerAreValidUntilManualConfigurationLacksItsFile() throws Exception {
        // A runtime of the jboss4 type at the nitrox.jboss.home folder; genericServer returns its
        // GenericServer delegate.
        Object gs = genericServer(runtime("com.bea.wstudio.runtime.jboss4", System.getProperty("nitrox.jboss.home")),
            "com.bea.wstudio.jboss.4");
        Object definition = WebAppLaunchTest.call(gs, "getServerDefinition");
        Map properties = (Map) WebAppLaunchTest.call(gs, "getServerInstanceProperties");
        Class decoratorClass = WebAppLaunchTest.pluginClass("com.bea.wstudio.debugger.editor.ServerPropertiesDecorator");
        // Built with the first public constructor from the definition, the instance properties,
        // the string "server", the delegate and null.
        Object decorator = decoratorClass.getConstructors()[0].newInstance(new Object[] { definition, properties, "server", gs, null });
        // validate returns a Boolean; the last message is the failure text, shown if the fresh
        // properties do not pass.
        assertEquals((String) WebAppLaunchTest.call(decorator, "getLastMessage"), Boolean.TRUE, WebAppLaunchTest.call(decorator, "validate"));

        // With manual configuration on and no file given, validation must fail with that exact
        // message once refresh receives the changed map.
        properties.put("manualConfiguration", "true");
        WebAppLaunchTest.call(decorator, "refresh", properties);
        assertEquals(Boolean.FALSE, WebAppLaunchTest.call(decorator, "validate"));
        assertEquals("Manual configuration file must have a value", WebAppLaunchTest.call(decorator, "getLastMessage"));
    }

    @Test
    public void weblogicDefinitionsResolveBelowTheWeblogicHomeOfTheRuntimeFragments() throws Exception {
        // Per version: the suffix used in type ids and fragment class names, the home folder's
        // name, and the start script's path relative to the domain's parent folder.
        String[][] versions = { { "81", "weblogic81", "mydomain/startWebLogic.sh" }, { "9", "weblogic92", "base_domain/bin/startWebLogic.sh" } };
        for (int i = 0; i < versions.length; i++) {
            File bea = new File(sTemp, "bea" + versions[i][0]);
            File home = new File(bea, versions[i][1]);
            // An empty weblogic.jar suffices, since the checks below only test that the resolved
            // path is a file.
            WebAppLaunchTest.write(mkdirs(new File(home, "server/lib/weblogic.jar")), "");
            Object gs = genericServer(runtime("com.bea.wstudio.runtime.weblogic." + versions[i][0], home.getPath()),
                "com.bea.wstudio.weblogic." + versions[i][0]);
            Map properties = (Map) WebAppLaunchTest.call(gs, "getServerInstanceProperties");
            // Every instance property must be fully substituted; a leftover "${" is a variable
            // that was not resolved.
            for (Iterator it = properties.values().iterator(); it.hasNext();) {
                String value = String.valueOf(it.next());
                assertFalse(value, value.indexOf("${") >= 0);
            }
            // the domain of the server wizard fragment (first commit), below the BEA home
            Class fragmentClass = WebAppLaunchTest.pluginClass("com.bea.wstudio.debugger.Weblogic" + versions[i][0] + "ServerWizardFragment");
            // constructInitialProperties is not public; it is made accessible and run on a new
            // fragment with the unsaved server copy, as the wizard's first commit would.
            Method construct = fragmentClass.getDeclaredMethod("constructInitialProperties", new Class[] { IServerWorkingCopy.class });
            construct.setAccessible(true);
            Map initial = (Map) construct.invoke(fragmentClass.newInstance(), new Object[] { mServerCopy });
            File domain = new File((String) initial.get("domainDirectory"));
            // Canonical forms compare equal even when one path has ".." or another spelling of the
            // same folder.
            assertEquals(domain.getCanonicalFile(), new File((String) properties.get("domainDirectory")).getCanonicalFile());
            assertEquals(new File(domain.getParentFile(), versions[i][2]).getCanonicalFile(),
                new File((String) properties.get("startScript")).getCanonicalFile());

            Object definition = WebAppLaunchTest.call(gs, "getServerDefinition");
            Object resolver = WebAppLaunchTest.call(definition, "getResolver");
            Object start = WebAppLaunchTest.call(definition, "getStart");
            // The definition's external start command, run through its resolver, must be the same
            // string as the startScript property.
            assertEquals(properties.get("startScript"), WebAppLaunchTest.call(resolver, "resolveProperties", WebAppLaunchTest.call(start, "getExternal")));
            // The first archive of the "weblogic" classpath must resolve to an existing file, and
            // the only file this loop writes is server/lib/weblogic.jar.
            String archive = (String) ((java.util.List) WebAppLaunchTest.call(definition, "getClasspath", "weblogic")).get(0);
            String jar = (String) WebAppLaunchTest.call(resolver, "resolveProperties", archive);
            assertTrue(jar, new File(jar).isFile());
            // Deleted inside the loop because runtime() overwrites mRuntime on the next pass;
            // clearing it keeps the After method from deleting it a second time.
            mRuntime.delete();
            mRuntime = null;
        }
    }

    @Test
    public void fullPublishOnTheWeblogicAdapterRemovesTheDebuggerServletAndDebugsJspsInTheDeployedWeblogicXml() throws Exception {
        IServer server = weblogicAdapterServer(7001);
        // A full publish must report OK before its output is compared.
        IStatus status = server.publish(IServer.PUBLISH_FULL, MONITOR);
        assertTrue(status.toString(), status.isOK());

        // The publish rewrites the project's own web.xml, and the deployed copy must then match it
        // exactly.
        String webXml = WtpServerLaunchTest.read(sProject.getFile("WebContent/WEB-INF/web.xml").getContents());
        assertFalse(webXml, webXml.indexOf("nitrox-debugger-jsp") >= 0);
        assertTrue(webXml, webXml.indexOf("<servlet-name>hello</servlet-name>") >= 0);
        IModule module = ServerUtil.getModule(sProject);
        // getDeploymentPath is called reflectively on the server's behaviour delegate with the
        // module, to find where the module was deployed.
        File deployed = ((org.eclipse.core.runtime.IPath) WebAppLaunchTest.call(
            server.loadAdapter(ServerBehaviourDelegate.class, MONITOR), "getDeploymentPath", module)).toFile();
        assertEquals(webXml, WtpServerLaunchTest.read(new FileInputStream(new File(deployed, "WEB-INF/web.xml"))));
        String weblogicXml = WtpServerLaunchTest.read(new FileInputStream(new File(deployed, "WEB-INF/weblogic.xml")));
        // The deployed weblogic.xml keeps its description and then gains a jsp-descriptor with
        // debug true, in that order.
        assertTrue(weblogicXml, weblogicXml.matches("(?s).*<description>nxwls</description>.*<jsp-descriptor>.*<debug>true</debug>.*"));
        assertTrue("the rest of WEB-INF", new File(deployed, "WEB-INF/lib/nx.jar").isFile());
    }

    @Test
    public void folderMappingOfAWebProjectComesFromTheWebFolderMappingHelper() throws Exception {
        // getFolderMapping is called on the utility class itself with the project; the result must
        // map the absolute file-system path of WebContent to "/" and hold nothing else.
        Map mapping = (Map) WebAppLaunchTest.call(WebAppLaunchTest.pluginClass("com.bea.workshop.wls.core.server.internal.util.ServerLaunchUtils"),
            "getFolderMapping", sProject);
        assertEquals(Collections.singletonMap(sProject.getFolder("WebContent").getLocation().toFile().getAbsolutePath(), "/"), mapping);
    }

    @Test
    public void stopOfAJbossServerStopsTheStandInThroughShutdownAsTheDefinitionCallsIt() throws Exception {
        // Skipped rather than failed when port 1099 is taken, since the JBoss process started
        // below needs it.
        Assume.assumeTrue("127.0.0.1:1099 (the naming port of the JBoss stand-in) is in use", WebAppLaunchTest.isFree(1099));
        String standin = System.getProperty("nitrox.jboss.home");
        assertNotNull("system property nitrox.jboss.home is not set", standin);
        // the stand-in's configuration "default" with a free HTTP port, in a home of its own
        File home = new File(sTemp, "jboss");
        File service = new File(standin, "server/default/conf/jboss-service.xml");
        WebAppLaunchTest.write(mkdirs(new File(home, "server/default/conf/jboss-service.xml")), WtpServerLaunchTest.read(new FileInputStream(service)));
        File xml = new File(standin, "server/default/deploy/jbossweb-tomcat55.sar/server.xml");
        WebAppLaunchTest.write(mkdirs(new File(home, "server/default/deploy/jbossweb-tomcat55.sar/server.xml")),
            WtpServerLaunchTest.read(new FileInputStream(xml)).replaceFirst("port=\"8080\"", "port=\"" + WebAppLaunchTest.freePort() + "\""));
        String java = new File(System.getProperty("java.home"), "bin/java").getPath();
        // Started with the running Java's launcher and stderr merged into stdout, so its first
        // output line can be read below.
        Process jboss = new ProcessBuilder(new String[] { java, "-Djboss.home.dir=" + home, "-cp", new File(standin, "bin/run.jar").getPath(),
            "org.jboss.Main" }).redirectErrorStream(true).start();
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(jboss.getInputStream()));
            String line = in.readLine();
            // Blocks until the first line arrives, which must report "Started in" before the stop
            // is tried.
            assertTrue("JBoss stand-in: " + line, line != null && line.indexOf("Started in") >= 0);

            IRuntimeWorkingCopy runtime = runtime("com.bea.wstudio.runtime.jboss4", standin);
            genericServer(runtime, "com.bea.wstudio.jboss.4");
            // The server is saved but never started through WTP; the reflection below sets the
            // state and configuration a start would have left.
            mServer = mServerCopy.save(true, MONITOR);
            // the server runs, as its start leaves it: started, with the plug-in's JBoss 4.0 configuration
            mServer.getClass().getMethod("setServerState", new Class[] { int.class }).invoke(mServer, new Object[] { new Integer(IServer.STATE_STARTED) });
            Class debugger = WebAppLaunchTest.pluginClass("com.m7.wide.eclipse.debugger.WideDebugger");
            Object type = WebAppLaunchTest.call(debugger, "findServerType",
                WebAppLaunchTest.call(WebAppLaunchTest.pluginClass("com.m7.wide.appserver.jboss.Jboss40ApplicationServer"), "name"));
            // serverConfig is a private field of GenericServerBehaviourBase, set directly on the
            // server's behaviour delegate.
            Field config = WebAppLaunchTest.pluginClass("com.bea.wstudio.debugger.GenericServerBehaviourBase").getDeclaredField("serverConfig");
            config.setAccessible(true);
            config.set(mServer.loadAdapter(ServerBehaviourDelegate.class, MONITOR), WebAppLaunchTest.call(type, "getDefaultServerConfiguration"));
            // A stop that is not forced, so the definition's stop command runs and must bring the
            // external process down.
            mServer.stop(false);

            // Waits up to 30 s for the JBoss process to exit, spinning the event loop so the
            // stop's launch can progress.
            long deadline = System.currentTimeMillis() + 30000;
            while (isRunning(jboss)) {
                assertTrue("the JBoss stand-in still runs 30 s after the stop", System.currentTimeMillis() < deadline);
                WebAppLaunchTest.spin(200);
            }
            ILaunch[] launches = DebugPlugin.getDefault().getLaunchManager().getLaunches();
            for (int i = 0; i < launches.length; i++) {
                // Launches whose configuration has stop-server "true" come from the stop; each is
                // waited for without a deadline, must exit with 0, and is then removed.
                if ("true".equals(launches[i].getLaunchConfiguration().getAttribute("stop-server", "false"))) {
                    while (!launches[i].isTerminated()) {
                        WebAppLaunchTest.spin(100);
                    }
                    assertEquals("exit value of " + launches[i].getProcesses()[0].getLabel(), 0, launches[i].getProcesses()[0].getExitValue());
                    DebugPlugin.getDefault().getLaunchManager().removeLaunch(launches[i]);
                }
            }
        } finally {
            // Runs even when an assertion failed; after a successful stop the process has already
            // exited.
            jboss.destroy();
        }
    }

    /**
     * A debug start of a JBoss 4.0 server that the licence refuses makes no server process: the
     * server ends stopped, and its behaviour's stop leaves it stopped.
     */
    @Test
    public void debugStartOfAJbossServerThatTheLicenceRefusesEndsStoppedAsDoesAStopWithoutProcess() throws Exception {
        genericServer(runtime("com.bea.wstudio.runtime.jboss4", System.getProperty("nitrox.jboss.home")), "com.bea.wstudio.jboss.4");
        // The web module is added so the start has a deployment to ask about.
        mServerCopy.modifyModules(new IModule[] { ServerUtil.getModule(sProject) }, null, MONITOR);
        mServer = mServerCopy.save(true, MONITOR);
        // the deployment questions answered No, the "not available" message closed
        WebAppLaunchTest.startWatchdog(1);
        mServer.start(ILaunchManager.DEBUG_MODE, MONITOR);
        try {
            String title = WebAppLaunchTest.notAvailableTitle();
            long deadline = System.currentTimeMillis() + 10000;
            // Polls up to 10 s for a recorded dialog text containing the not-available title
            // followed by ": ".
            while (WebAppLaunchTest.sDialogs.toString().indexOf(title + ": ") < 0) {
                assertTrue("dialogs " + WebAppLaunchTest.sDialogs, System.currentTimeMillis() < deadline);
                WebAppLaunchTest.spin(100);
            }
            assertEquals("state after the refused start", IServer.STATE_STOPPED, mServer.getServerState());
            ((ServerBehaviourDelegate) mServer.loadAdapter(ServerBehaviourDelegate.class, MONITOR)).stop(false);
            assertEquals("state after a stop without process", IServer.STATE_STOPPED, mServer.getServerState());
        } finally {
            WebAppLaunchTest.sWatching = false;
            // getExistingLaunch belongs to the internal Server class; the launch the start made is
            // removed even when an assertion failed.
            DebugPlugin.getDefault().getLaunchManager().removeLaunch(((Server) mServer).getExistingLaunch());
        }
    }

    @Test
    public void debugStartOfTheWeblogicAdapterLaunchesTheWeblogicJspDebugger() throws Exception {
        // a WebLogic server that runs elsewhere: its HTTP port here, its debug port a VM of the test
        ServerSocket http = new ServerSocket(0, 5, InetAddress.getByName("localhost"));
        int port = WebAppLaunchTest.freePort();
        File main = new File(sTemp, "Tiny.java");
        // A program that sleeps 60 s, run from its single source file with JDWP listening on the
        // free port and not suspended, so a debugger has a VM to attach to.
        WebAppLaunchTest.write(mkdirs(main), "public class Tiny { public static void main(String[] a) throws Exception { Thread.sleep(60000); } }");
        String java = new File(System.getProperty("java.home"), "bin/java").getPath();
        Process vm = new ProcessBuilder(new String[] { java,
            "-agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=127.0.0.1:" + port, main.getPath() }).redirectErrorStream(true).start();
        ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
        ILaunch launch = null;
        try {
            IServer server = weblogicAdapterServer(http.getLocalPort());
            ILaunchConfigurationWorkingCopy config = server.getLaunchConfiguration(true, MONITOR).getWorkingCopy();
            config.setAttribute("attachDebug", true);
            Map connect = new HashMap();
            connect.put("hostname", "127.0.0.1");
            connect.put("port", Integer.toString(port));
            // The connect map gives the debug attach the VM's loopback host and its JDWP port.
            config.setAttribute(IJavaLaunchConfigurationConstants.ATTR_CONNECT_MAP, connect);
            WebAppLaunchTest.startWatchdog(-1);
            launch = config.doSave().launch(ILaunchManager.DEBUG_MODE, MONITOR);
            // doSave returns the saved configuration, launched in debug mode; the server must
            // already count as started when launch returns.
            assertEquals("state of the server", IServer.STATE_STARTED, server.getServerState());

            ILaunch jsp = null;
            ILaunch[] launches = manager.getLaunches();
            // If several launches of the JSP debugger type exist, the last one found is kept.
            for (int i = 0; i < launches.length; i++) {
                if (launches[i].getLaunchConfiguration().getType().getIdentifier().equals("com.bea.wstudio.debugger.wls.WeblogicDebuggerLaunchConfigurationType")) {
                    jsp = launches[i];
                }
            }
            assertNotNull("no WebLogic JSP Debugger launch", jsp);
            // server-id ties the JSP debugger launch to this server.
            assertEquals(server.getId(), jsp.getLaunchConfiguration().getAttribute("server-id", ""));
            // the licence refuses debugging: the "not available" message, no debug target
            long deadline = System.currentTimeMillis() + 10000;
            // Waits up to 10 s for any dialog, then expects exactly one, the not-available
            // message.
            while (WebAppLaunchTest.sDialogs.isEmpty() && System.currentTimeMillis() < deadline) {
                WebAppLaunchTest.spin(100);
            }
            String title = WebAppLaunchTest.notAvailableTitle();
            assertEquals("dialogs " + WebAppLaunchTest.sDialogs, 1, WebAppLaunchTest.sDialogs.size());
            assertTrue("dialogs " + WebAppLaunchTest.sDialogs, ((String) WebAppLaunchTest.sDialogs.get(0)).startsWith(title + ": "));
            assertEquals(0, jsp.getDebugTargets().length);

            // past the licence check: the debug path of the JSP debugger the delegate initialised
            Field field = jsp.getLaunchConfiguration().getType().getDelegate(ILaunchManager.DEBUG_MODE).getClass().getDeclaredField("jspDebuggerDelegate");
            field.setAccessible(true);
            Object delegate = field.get(null);
            Method debug = delegate.getClass().getDeclaredMethod("debug", new Class[] { ILaunchConfiguration.class, ILaunch.class, IProgressMonitor.class });
            debug.setAccessible(true);
            debug.invoke(delegate, new Object[] { jsp.getLaunchConfiguration(), jsp, MONITOR });
            IDebugTarget[] targets = jsp.getDebugTargets();
            assertEquals("debug targets of the JSP debugger", 1, targets.length);
            // the JSR-45 JSP debug target of WebLogic 9
            assertEquals("com.m7.wide.eclipse.debugger.jsp.core.JspDebugTarget", targets[0].getClass().getName());
            // The target is disconnected and the launch removed before the server stops; on
            // failure the finally still ends the VM, closes the socket and removes the server
            // launch.
            targets[0].disconnect();
            manager.removeLaunch(jsp);
            server.stop(true);
        } finally {
            WebAppLaunchTest.sWatching = false;
            vm.destroy();
            http.close();
            if (launch != null) {
                manager.removeLaunch(launch);
            }
        }
    }

    // ------------------------------------------------------------------------------------------

    /** A runtime working copy of the type: a generic runtime with the install folder, else at the location. */
    IRuntimeWorkingCopy runtime(String type, String home) throws Exception {
        // The delegate's class name decides where the home goes; the working copy is returned,
        // while mRuntime holds the saved runtime that servers are created on.
        IRuntimeWorkingCopy runtime = ServerCore.findRuntimeType(type).createRuntime(null, MONITOR);
        Object delegate = runtime.loadAdapter(RuntimeDelegate.class, MONITOR);
        if (delegate.getClass().getName().endsWith("GenericServerRuntime")) {
            Map properties = new HashMap();
            properties.put("serverRootDirectory", home);
            WebAppLaunchTest.call(delegate, "setServerInstanceProperties", properties);
        } else {
            runtime.setLocation(new Path(home));
        }
        mRuntime = runtime.save(true, MONITOR);
        mRuntime.loadAdapter(RuntimeDelegate.class, MONITOR);
        return runtime;
    }

    /** The generic server delegate of a new server (working copy, kept in mServer) of the type. */
    Object genericServer(IRuntimeWorkingCopy runtime, String type) throws Exception {
        // The server is created on mRuntime, the saved runtime from the last runtime() call, so
        // that call must come first.
        mServerCopy = ServerCore.findServerType(type).createServer(null, null, mRuntime, MONITOR);
        // The GenericServer class comes from the plug-in's class loader, so the delegate is
        // returned as a plain Object and used reflectively.
        return mServerCopy.loadAdapter(WebAppLaunchTest.pluginClass("org.eclipse.jst.server.generic.core.internal.GenericServer"), MONITOR);
    }

    /** A saved server of the WebLogic adapter (WebLogic Server 9.2) on the HTTP port, with the web project. */
    IServer weblogicAdapterServer(int port) throws Exception {
        // An existing empty folder serves as the home of the 9.2 runtime.
        File home = new File(sTemp, "bea/weblogic92");
        home.mkdirs();
        runtime("com.bea.weblogic.runtime.92", home.getPath());
        IServerWorkingCopy server = ServerCore.findServerType("com.bea.weblogic.server.92").createServer(null, null, mRuntime, MONITOR);
        // setAttribute(String, int) is reached by reflection on the working copy's class.
        server.getClass().getMethod("setAttribute", new Class[] { String.class, int.class }).invoke(server, new Object[] { "port", new Integer(port) });
        IModule module = ServerUtil.getModule(sProject);
        assertNotNull("the web project is no module", module);
        server.modifyModules(new IModule[] { module }, null, MONITOR);
        mServer = server.save(true, MONITOR);
        return mServer;
    }

    /** Runs the UI thread's event loop while jobs of the family are there, for at most that long. */
    static void awaitJobs(Object family, long millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        // Polls every 100 ms while spinning the event loop; returns at the deadline even if jobs
        // remain, without failing.
        while (Job.getJobManager().find(family).length > 0 && System.currentTimeMillis() < deadline) {
            WebAppLaunchTest.spin(100);
        }
    }

    /**
     * exitValue throws IllegalThreadStateException while the process is alive, so reaching the
     * catch means it still runs.
     */
    static boolean isRunning(Process process) {
        try {
            process.exitValue();
            return false;
        } catch (IllegalThreadStateException e) {
            return true;
        }
    }

    static File mkdirs(File file) {
        // Creates only the parent folders and returns the file itself, so a path can be wrapped
        // where it is passed to write.
        file.getParentFile().mkdirs();
        return file;
    }

    static void file(String path, String text) throws Exception {
        // Writes into sProject, so it works only after webProject has created that project.
        WebAppLaunchTest.file(sProject, path, text);
    }
}
