package com.m7.nitrox.runtime.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.Launch;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.ILaunchConfigurationDelegate;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.debug.core.model.IWatchExpression;
import org.eclipse.debug.ui.AbstractDebugView;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.debug.ui.sourcelookup.ISourceLookupResult;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchPage;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A JSP debug session behind the licence check (the launch delegate's init, then debug, with the
 * socket launch connector) on the Tomcat 5.5 of servers/, with "Enable output stream" set, on a
 * page whose loop flushes a round of text at each stop of its breakpoint: the source lookup finds
 * the page, which opens in the JSP editor, a watch expression is evaluated on the stop's frame,
 * the request sent to the redirected port reaches the page and the Streams view shows what it
 * wrote, the JSP Variables view brought up after a stop that happened while it was hidden shows
 * that stop's variables, and the page's line map covers its static include.
 */
public class JspDebugSessionTest {

    static final String PROJECT = "nxdebug";

    static final String SERVER = "nitrox tests Tomcat 5.5 streams";

    /** Line 4 runs once per round, before that round's text is flushed. */
    static final String INDEX = "<%@ page contentType=\"text/plain\" %>\n"
        + "<% for (int round = 0; round < 3; round++) { %>\n"
        + "Round <%= round %>\n"
        + "<% out.flush(); %>\n"
        + "<% } %>\n"
        + "<jsp:include page=\"inc.jsp\"/>\n"
        + "<%@ include file=\"footer.jspf\" %>\n";

    static final String FOOTER = "<%-- the page's footer --%>\n<% String footer = \"end\"; %>Footer <%= footer %>\n";

    static IProject sProject;

    @BeforeClass
    public static void webProjectWithAnIncludingPageAndTomcat5WithOutputStream() throws Exception {
        // the build path of a web project: the JRE and the servlet and JSP API of the server
        sProject = ResourcesPlugin.getWorkspace().getRoot().getProject(PROJECT);
        String lib = System.getProperty("nitrox.tomcat55.home") + "/common/lib/";
        WebAppLaunchTest.webProject(sProject, "<classpathentry kind=\"con\" path=\"org.eclipse.jdt.launching.JRE_CONTAINER\"/>"
            + "<classpathentry kind=\"lib\" path=\"" + lib + "servlet-api.jar\"/><classpathentry kind=\"lib\" path=\"" + lib + "jsp-api.jar\"/>"
            + "<classpathentry kind=\"output\" path=\"bin\"/>", "index.jsp", INDEX);
        WebAppLaunchTest.file(sProject, "WebContent/inc.jsp", "<%@ page contentType=\"text/plain\" %>Included\n");
        WebAppLaunchTest.file(sProject, "WebContent/footer.jspf", FOOTER);
        Map properties = new HashMap();
        properties.put("ENABLE_OUT_STREAM", Boolean.TRUE);
        WebAppLaunchTest.defineTomcat5(SERVER, properties);
    }

    @AfterClass
    public static void deleteProject() throws CoreException {
        DebugPlugin.getDefault().getBreakpointManager().removeBreakpoints(
            DebugPlugin.getDefault().getBreakpointManager().getBreakpoints(JspBreakpointTest.MODEL), true);
        if (sProject != null) {
            sProject.delete(true, true, null);
        }
    }

    @Test
    public void sourceLookupStreamsVariablesAfterAHiddenStopAndTheIncludedFragmentsLines() throws Exception {
        IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
        IViewPart streams = page.showView("com.m7.nitrox.StreamsView");
        IViewPart variables = page.showView("com.m7.nitrox.JspVariableView");
        IFile index = sProject.getFile("WebContent/index.jsp");
        breakpoint(index, 4);

        ILaunchConfigurationWorkingCopy config = WebAppLaunchTest.configuration("nxdebug-session", PROJECT, SERVER);
        config.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_CONNECTOR, "wideSocketLaunchConnector");
        Map connect = new HashMap();
        connect.put("port", Integer.toString(WebAppLaunchTest.freePort()));
        config.setAttribute(IJavaLaunchConfigurationConstants.ATTR_CONNECT_MAP, connect);
        config.setAttribute("LAUNCH_BROWSER_AFTER_START", false);
        // no user entries on the launch's class path: the server has its own servlet and JSP API
        config.setAttribute(IJavaLaunchConfigurationConstants.ATTR_DEFAULT_CLASSPATH, false);
        config.setAttribute(IJavaLaunchConfigurationConstants.ATTR_CLASSPATH, new ArrayList());
        ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
        ILaunch launch = new Launch(config, ILaunchManager.DEBUG_MODE, null);
        manager.addLaunch(launch);
        final String[] response = new String[1];
        try {
            // WebAppLaunchConfigurationDelegate.start, past the licence check: init, then debug
            ILaunchConfigurationDelegate delegate = manager.getLaunchConfigurationType(WebAppLaunchTest.TYPE).getDelegate(ILaunchManager.DEBUG_MODE);
            Class[] params = { ILaunchConfiguration.class, ILaunch.class, IProgressMonitor.class };
            Object[] args = { config, launch, new NullProgressMonitor() };
            WebAppLaunchTest.startWatchdog(-1);
            assertEquals(Boolean.TRUE, delegate.getClass().getMethod("init", params).invoke(delegate, args));
            // behind the licence check, which also marked the launch's server configuration
            // SIMPLE: no server starts in debug mode
            Field working = delegate.getClass().getDeclaredField("workingConfig");
            working.setAccessible(true);
            Object serverConfig = working.get(delegate);
            WebAppLaunchTest.call(serverConfig, "setProperty", "SIMPLE", Boolean.FALSE);
            Method debug = delegate.getClass().getDeclaredMethod("debug", params);
            debug.setAccessible(true);
            debug.invoke(delegate, args);
            assertEquals("dialogs during the launch", "[]", WebAppLaunchTest.sDialogs.toString());
            IDebugTarget target = launch.getDebugTargets()[0];

            // the server moved to another port, the redirector listens on the configured one
            assertEquals(Integer.toString(WebAppLaunchTest.sPort), WebAppLaunchTest.call(serverConfig, "getProperty", "REDIRECT_LISTEN_PORT"));
            int serverPort = Integer.parseInt((String) WebAppLaunchTest.call(serverConfig, "getProperty", "LISTEN_PORT"));
            long deadline = System.currentTimeMillis() + 60000;
            while (WebAppLaunchTest.isFree(serverPort)) {
                assertTrue("Tomcat does not listen on " + serverPort + " within a minute", System.currentTimeMillis() < deadline);
                WebAppLaunchTest.spin(200);
            }
            // the Debug view can miss threads the server made while it set up the target: it
            // shows them all again before the request stops one of them
            ((AbstractDebugView) page.findView(IDebugUIConstants.ID_DEBUG_VIEW)).getViewer().refresh();
            final URL url = new URL("http://127.0.0.1:" + WebAppLaunchTest.sPort + "/" + PROJECT + "/index.jsp");
            Thread request = new Thread() {
                public void run() {
                    try {
                        response[0] = WebAppLaunchTest.get(url);
                    } catch (Exception e) {
                        response[0] = e.toString();
                    }
                }
            };
            request.start();

            // 1: the first stop's frame is found in the page, which opens at the stop's line
            IStackFrame frame = awaitStop(target, response);
            assertEquals("line of the stop", 4, frame.getLineNumber());
            ISourceLookupResult source = DebugUITools.lookupSource(frame, launch.getSourceLocator());
            assertEquals("source of the stop", index, source.getSourceElement());
            DebugUITools.displaySource(source, page);
            IEditorPart editor = page.getActiveEditor();
            assertNotNull("no editor opened", editor);
            assertEquals(JspBreakpointTest.EDITOR, editor.getSite().getId());
            assertEquals(index, ((IFileEditorInput) editor.getEditorInput()).getFile());

            // 3: the JSP Variables view shows the variables of the stops it sees, then is hidden for the third
            page.bringToTop(variables);
            awaitItem(variables, "round", "0");
            frame = resumeToNextStop(frame, target, response);
            awaitItem(variables, "round", "1");
            IViewPart[] stack = ((WorkbenchPage) page).getViewStack(variables);
            page.bringToTop(stack[0] == variables ? stack[1] : stack[0]);
            assertFalse("the JSP Variables view is still visible", page.isPartVisible(variables));
            frame = resumeToNextStop(frame, target, response);

            // 2: the rounds the page flushed went through the redirector, which hands them to the Streams view
            page.bringToTop(streams);
            awaitText(streams, "Round 0");

            // 3: brought to front, the JSP Variables view shows the third stop's variables
            page.bringToTop(variables);
            awaitItem(variables, "round", "2");

            // a watch expression on the third stop's frame, compiled against the runtime's default JRE
            IWatchExpression watch = DebugPlugin.getDefault().getExpressionManager().newWatchExpression("round + 40");
            watch.setExpressionContext(frame);
            deadline = System.currentTimeMillis() + 30000;
            while (watch.isPending() || watch.getValue() == null && !watch.hasErrors()) {
                assertTrue("the watch expression is not evaluated within 30 s", System.currentTimeMillis() < deadline);
                WebAppLaunchTest.spin(200);
            }
            assertFalse(Arrays.asList(watch.getErrorMessages()).toString(), watch.hasErrors());
            assertEquals("42", watch.getValue().getValueString());

            // 4: the page's line map covers the lines of its static include
            Object lineMap = WebAppLaunchTest.call(WebAppLaunchTest.call(target, "getJspLineMapManager"), "getLineMap", "index.jsp");
            assertEquals("org.apache.jsp.index_jsp", WebAppLaunchTest.call(lineMap, "getProperty", "CLASS_NAME"));
            int[] lines = (int[]) WebAppLaunchTest.call(lineMap, "getJavaCodeLines", "footer.jspf", new Integer(2));
            assertTrue("no Java line for footer.jspf line 2", lines.length > 0);

            DebugPlugin.getDefault().getBreakpointManager().removeBreakpoints(
                DebugPlugin.getDefault().getBreakpointManager().getBreakpoints(JspBreakpointTest.MODEL), true);
            frame.getThread().resume();
            request.join(30000);
            assertTrue(response[0], response[0].startsWith("200 ") && response[0].endsWith("Footer end\n\n"));

            launch.terminate();
            deadline = System.currentTimeMillis() + 10000;
            while (!WebAppLaunchTest.isFree(serverPort)) {
                assertTrue("Tomcat still listens after terminate", System.currentTimeMillis() < deadline);
                WebAppLaunchTest.spin(200);
            }
        } finally {
            // the editors the lookup opened (the Debug view opens one at each stop)
            page.closeAllEditors(false);
            WebAppLaunchTest.sWatching = false;
            if (!launch.isTerminated()) {
                launch.terminate();
            }
            manager.removeLaunch(launch);
        }
    }

    // ------------------------------------------------------------------------------------------

    static void breakpoint(IFile file, int line) throws Exception {
        WebAppLaunchTest.call(WebAppLaunchTest.pluginClass("com.m7.wide.eclipse.debugger.core.JspDebugModel"), "createLineBreakpoint",
            file, file.getFullPath().toString(), new Integer(line), new Integer(-1), new Integer(-1), new Integer(0), Boolean.TRUE, null);
    }

    /** Resumes the frame's thread and gives the top frame of the next stop. */
    static IStackFrame resumeToNextStop(IStackFrame frame, IDebugTarget target, String[] response) throws Exception {
        frame.getThread().resume();
        return awaitStop(target, response);
    }

    /** The top frame of the thread that suspends next. */
    static IStackFrame awaitStop(IDebugTarget target, String[] response) throws Exception {
        long deadline = System.currentTimeMillis() + 60000;
        while (true) {
            IThread[] threads = target.getThreads();
            for (int i = 0; i < threads.length; i++) {
                if (threads[i].isSuspended() && threads[i].getTopStackFrame() != null) {
                    return threads[i].getTopStackFrame();
                }
            }
            assertTrue("no stop within a minute; response " + response[0], System.currentTimeMillis() < deadline);
            WebAppLaunchTest.spin(200);
        }
    }

    /** Waits until the view's tree shows an item for the variable with that value. */
    static void awaitItem(IViewPart view, String name, String value) throws Exception {
        TreeViewer viewer = (TreeViewer) ((AbstractDebugView) view).getViewer();
        long deadline = System.currentTimeMillis() + 20000;
        List texts = new ArrayList();
        while (System.currentTimeMillis() < deadline) {
            texts.clear();
            viewer.expandToLevel(2);
            TreeItem[] items = viewer.getTree().getItems();
            for (int i = 0; i < items.length; i++) {
                texts.add(items[i].getText());
                TreeItem[] children = items[i].getItems();
                for (int j = 0; j < children.length; j++) {
                    texts.add(children[j].getText());
                }
            }
            for (int i = 0; i < texts.size(); i++) {
                String text = (String) texts.get(i);
                if (text.trim().equals(name + "= " + value)) {
                    return;
                }
            }
            WebAppLaunchTest.spin(200);
        }
        fail(name + " = " + value + " not in " + texts);
    }

    /** Waits until the view's text holds the part. */
    static String awaitText(IViewPart view, String part) throws Exception {
        StyledText text = (StyledText) ((AbstractDebugView) view).getViewer().getControl();
        long deadline = System.currentTimeMillis() + 20000;
        while (text.getText().indexOf(part) < 0) {
            assertTrue("Streams view: " + text.getText(), System.currentTimeMillis() < deadline);
            WebAppLaunchTest.spin(200);
        }
        return text.getText();
    }
}
