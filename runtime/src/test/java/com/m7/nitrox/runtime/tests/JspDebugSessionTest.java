/*
 * Runs two JSP debug sessions on a Tomcat 5.5 server definition through the launch delegate's init
 * and private debug methods, then acts and asserts the way a user would. Page requests run on
 * threads of their own and write their answers into a one-element array, while the test polls
 * threads, views and texts until a deadline. launch stores the delegate's server configuration in
 * sServerConfig, which awaitServer reads, so launch must run first. Each test removes its
 * breakpoints before the last resume and calls end in finally, which terminates the launch and
 * waits for the Debug view to drop it.
 */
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
import org.eclipse.core.runtime.Preferences;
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
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.ToolItem;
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
 * that stop's variables, and the page's line map covers its static include. A second session:
 * Step Return from an included page goes on to the including page's next JSP line, and from the
 * page's last element out of the page, not into its generated servlet; an error page stop's
 * exception frames are labelled, and Display on one of them ends in JDT's result; the Advisor, switched on in its view during the session, advises
 * on a Struts exception. The Debug view is checked as a user sees it, never refreshed by hand.
 */
public class JspDebugSessionTest {

    /**
     * Name of the workspace project and the context path of the URLs that request builds.
     */
    static final String PROJECT = "nxdebug";

    /**
     * Server definition that every session launches; the setup creates it with the output stream
     * enabled.
     */
    static final String SERVER = "nitrox tests Tomcat 5.5 streams";

    /** Line 4 runs once per round, before that round's text is flushed. */
    static final String INDEX = "<%@ page contentType=\"text/plain\" %>\n"
        + "<% for (int round = 0; round < 3; round++) { %>\n"
        + "Round <%= round %>\n"
        + "<% out.flush(); %>\n"
        + "<% } %>\n"
        + "<jsp:include page=\"inc.jsp\"/>\n"
        + "<%@ include file=\"footer.jspf\" %>\n";

    /** Lines 3 and 5 include line.jsp; line 5 is the page's last JSP element. */
    static final String SHOP = "<%@ page contentType=\"text/plain\" %>\n"
        + "<% int items = 2; %>\n"
        + "<jsp:include page=\"line.jsp\"/>\n"
        + "Items <%= items %>\n"
        + "<jsp:include page=\"line.jsp\"/>\n"
        + "The end\n";

    static final String FOOTER = "<%-- the page's footer --%>\n<% String footer = \"end\"; %>Footer <%= footer %>\n";

    static IProject sProject;

    /** The server configuration of the last session launched. */
    static Object sServerConfig;

    @BeforeClass
    public static void webProjectWithAnIncludingPageAndTomcat5WithOutputStream() throws Exception {
        // the build path of a web project: the JRE and the servlet and JSP API of the server
        sProject = ResourcesPlugin.getWorkspace().getRoot().getProject(PROJECT);
        // The server's own servlet and JSP API jars go on the project's build path so that the
        // pages' code resolves.
        String lib = System.getProperty("nitrox.tomcat55.home") + "/common/lib/";
        WebAppLaunchTest.webProject(sProject, "<classpathentry kind=\"con\" path=\"org.eclipse.jdt.launching.JRE_CONTAINER\"/>"
            + "<classpathentry kind=\"lib\" path=\"" + lib + "servlet-api.jar\"/><classpathentry kind=\"lib\" path=\"" + lib + "jsp-api.jar\"/>"
            + "<classpathentry kind=\"output\" path=\"bin\"/>", "index.jsp", INDEX);
        WebAppLaunchTest.file(sProject, "WebContent/inc.jsp", "<%@ page contentType=\"text/plain\" %>Included\n");
        WebAppLaunchTest.file(sProject, "WebContent/footer.jspf", FOOTER);
        WebAppLaunchTest.file(sProject, "WebContent/shop.jsp", SHOP);
        WebAppLaunchTest.file(sProject, "WebContent/line.jsp", "<%@ page contentType=\"text/plain\" %>\n<% String text = \"line\"; %>\nLine <%= text %>\n");
        // parseInt("nx") throws a NumberFormatException, which the second test catches as an error
        // page stop.
        WebAppLaunchTest.file(sProject, "WebContent/number.jsp", "<%@ page contentType=\"text/plain\" %>\n<% int n = Integer.parseInt(\"nx\"); %>\nNumber <%= n %>\n");
        // a Struts application's page whose tag found no bean
        WebAppLaunchTest.file(sProject, "WebContent/WEB-INF/struts-config.xml", "<struts-config/>");
        // items is declared as a field by the <%! %> declaration and never set, so it is always
        // null and the page always throws the JspException with the bean message.
        WebAppLaunchTest.file(sProject, "WebContent/bean.jsp", "<%@ page contentType=\"text/plain\" %>\n"
            + "<% if (items == null) throw new javax.servlet.jsp.JspException(\"Cannot find bean: \\\"cart\\\" in any scope\"); %>\n"
            + "<%! Object items; %>\n");
        Map properties = new HashMap();
        properties.put("ENABLE_OUT_STREAM", Boolean.TRUE);
        WebAppLaunchTest.defineTomcat5(SERVER, properties);
    }

    @AfterClass
    public static void deleteProject() throws CoreException {
        // Removes every breakpoint of the JSP model, including any that a failed test left behind.
        DebugPlugin.getDefault().getBreakpointManager().removeBreakpoints(
            DebugPlugin.getDefault().getBreakpointManager().getBreakpoints(JspBreakpointTest.MODEL), true);
        if (sProject != null) {
            sProject.delete(true, true, null);
        }
    }

    @Test
    public void sourceLookupStreamsVariablesAfterAHiddenStopAndTheIncludedFragmentsLines() throws Exception {
        IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
        // Both views are shown before the launch so they exist when the first stop happens.
        IViewPart streams = page.showView("com.m7.nitrox.StreamsView");
        IViewPart variables = page.showView("com.m7.nitrox.JspVariableView");
        IFile index = sProject.getFile("WebContent/index.jsp");
        breakpoint(index, 4);

        ILaunch launch = launch("nxdebug-session");
        final String[] response = new String[1];
        try {
            IDebugTarget target = launch.getDebugTargets()[0];
            int serverPort = awaitServer();
            // The request runs on its own thread because it blocks at each stop until the test
            // resumes the page.
            Thread request = request("index.jsp", response);

            // 1: the first stop's frame is found in the page, which opens at the stop's line
            IStackFrame frame = awaitStop(target, response);
            assertEquals("line of the stop", 4, frame.getLineNumber());
            // the Debug view shows the stop, as the thread's label and its JSP frame
            awaitDebugView(page, "(Suspended");
            // Both labels must be present before source lookup, so the Debug view is checked as it
            // stands after the stop.
            awaitDebugView(page, "index.jsp");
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
            // Another view of the same stack is brought to front to hide the JSP Variables view;
            // if the view heads the stack, the second one is taken.
            IViewPart[] stack = ((WorkbenchPage) page).getViewStack(variables);
            page.bringToTop(stack[0] == variables ? stack[1] : stack[0]);
            assertFalse("the JSP Variables view is still visible", page.isPartVisible(variables));
            // The third stop, round 2, happens while the view is hidden.
            frame = resumeToNextStop(frame, target, response);

            // 2: the rounds the page flushed went through the redirector, which hands them to the Streams view
            page.bringToTop(streams);
            // The first round's text has to travel through the redirector to the Streams view.
            awaitText((StyledText) ((AbstractDebugView) streams).getViewer().getControl(), "Round 0");

            // 3: brought to front, the JSP Variables view shows the third stop's variables
            page.bringToTop(variables);
            awaitItem(variables, "round", "2");

            // a watch expression on the third stop's frame, compiled against the runtime's default JRE
            IWatchExpression watch = DebugPlugin.getDefault().getExpressionManager().newWatchExpression("round + 40");
            watch.setExpressionContext(frame);
            long deadline = System.currentTimeMillis() + 30000;
            // Waits while the evaluation is pending, or while no value and no error has come back,
            // for up to 30 s.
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

            // With the breakpoints gone the loop and the includes run to the end without another
            // stop.
            DebugPlugin.getDefault().getBreakpointManager().removeBreakpoints(
                DebugPlugin.getDefault().getBreakpointManager().getBreakpoints(JspBreakpointTest.MODEL), true);
            frame.getThread().resume();
            request.join(30000);
            // The response ends with the footer's "Footer end\n" and then the newline that follows
            // the include directive in INDEX.
            assertTrue(response[0], response[0].startsWith("200 ") && response[0].endsWith("Footer end\n\n"));

            launch.terminate();
            deadline = System.currentTimeMillis() + 10000;
            // After terminate the server's port must be given up within 10 s.
            while (!WebAppLaunchTest.isFree(serverPort)) {
                assertTrue("Tomcat still listens after terminate", System.currentTimeMillis() < deadline);
                WebAppLaunchTest.spin(200);
            }
        } finally {
            end(page, launch);
        }
    }

    @Test
    public void stepReturnFromAnIncludedPageExceptionFramesAndTheAdvisorSwitchedOnDuringTheSession() throws Exception {
        IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
        IFile shop = sProject.getFile("WebContent/shop.jsp");
        breakpoint(sProject.getFile("WebContent/line.jsp"), 2);
        ILaunch launch = launch("nxdebug-steps");
        String[] response = new String[1];
        try {
            IDebugTarget target = launch.getDebugTargets()[0];
            awaitServer();
            Thread request = request("shop.jsp", response);

            // from the included page, Step Return goes on to the next JSP line of the including page
            IStackFrame frame = awaitStop(target, response);
            assertEquals("line of the stop in line.jsp", 2, frame.getLineNumber());
            awaitDebugView(page, "(Suspended");
            frame.getThread().stepReturn();
            frame = awaitStop(target, response);
            assertEquals("source after Step Return", shop, DebugUITools.lookupSource(frame, launch.getSourceLocator()).getSourceElement());
            assertEquals("line after Step Return", 4, frame.getLineNumber());
            // from the page's last JSP element the step goes on out of the page, past its generated code
            frame = resumeToNextStop(frame, target, response);
            // Removing the breakpoints first leaves the step as the only thing that can stop the
            // thread next.
            DebugPlugin.getDefault().getBreakpointManager().removeBreakpoints(
                DebugPlugin.getDefault().getBreakpointManager().getBreakpoints(JspBreakpointTest.MODEL), true);
            frame.getThread().stepReturn();
            frame = awaitStop(target, response);
            // The JSP frame's getOriginalFrame gives a frame whose declaring type is compared with
            // the generated servlet class of shop.jsp.
            Object javaFrame = WebAppLaunchTest.call(frame, "getOriginalFrame");
            assertFalse("Step Return stopped in the generated servlet, line " + frame.getLineNumber(),
                "org.apache.jsp.shop_jsp".equals(WebAppLaunchTest.call(javaFrame, "getDeclaringTypeName")));
            frame.getThread().resume();
            request.join(30000);
            // The response must hold the scriptlet's value and end with the page's static last
            // line.
            assertTrue(response[0], response[0].startsWith("200 ") && response[0].indexOf("Items 2") > 0 && response[0].endsWith("The end\n"));

            // the error page handler stops the page whose parseInt throws: the exception's frames
            // above the page's are labelled, and Display with one of them selected evaluates
            request = request("number.jsp", response);
            frame = awaitStop(target, response);
            // Waits for the exception's frame to appear in the Debug view before searching its
            // items.
            awaitDebugView(page, "NumberFormatException.forInputString");
            TreeItem parseInt = null;
            // The loop keeps the last item whose label starts with the frame's method.
            for (TreeItem item : debugViewItems(page)) {
                if (item.getText().startsWith("Integer.parseInt(")) {
                    parseInt = item;
                }
            }
            assertNotNull("no Integer.parseInt frame: " + debugViewTexts(page), parseInt);
            Event click = new Event();
            click.item = parseInt;
            // The tree's selection is set and a Selection event is sent, because setSelection
            // alone sends no event and the debug context would not follow it.
            parseInt.getParent().setSelection(parseInt);
            parseInt.getParent().notifyListeners(SWT.Selection, click);
            IViewPart display = page.showView("org.eclipse.jdt.debug.ui.DisplayView");
            Class data = WebAppLaunchTest.pluginClass("org.eclipse.jdt.internal.debug.ui.display.IDataDisplay");
            // Reflection on JDT's internal display interface puts the expression into the Display
            // view.
            data.getMethod("displayExpression", String.class).invoke(display.getAdapter(data), "Integer.toHexString(255) + \"/\" + (6*7)");
            Object action = WebAppLaunchTest.pluginClass("org.eclipse.jdt.internal.debug.ui.actions.DisplayAction").newInstance();
            action.getClass().getMethod("init", IViewPart.class).invoke(action, display);
            // DisplayAction is initialised on the Display view and run with a plain Action as the
            // action argument.
            WebAppLaunchTest.call(action, "run", new Action() {});
            // JDT's own result: the frame's class, java.lang.Integer, lies in no project of the workspace
            awaitText(((ITextViewer) display.getAdapter(ITextOperationTarget.class)).getTextWidget(), "Evaluation failed");
            frame.resume();
            request.join(30000);

            // the Advisor, off at the launch, switched on in its view, advises on a Struts exception
            AbstractDebugView advisor = (AbstractDebugView) page.showView("com.m7.nitrox.AdvisorView");
            ToolItem enable = null;
            ToolItem[] tools = ((ToolBarManager) advisor.getViewSite().getActionBars().getToolBarManager()).getControl().getItems();
            for (int i = 0; i < tools.length; i++) {
                // Finds the toolbar item whose action is the view's EnableAdvisor action.
                if (((ActionContributionItem) tools[i].getData()).getAction() == advisor.getAction("EnableAdvisor")) {
                    enable = tools[i];
                }
            }
            assertFalse("the Advisor is on at the launch", enable.getSelection());
            // setSelection changes only the widget, so the Selection event is sent as well to run
            // the action as a click would.
            enable.setSelection(true);
            enable.notifyListeners(SWT.Selection, new Event());
            request = request("bean.jsp", response);
            StyledText advice = (StyledText) advisor.getViewer().getControl();
            long deadline = System.currentTimeMillis() + 60000;
            // Until the advice appears, any thread that can resume is resumed each round, since
            // the exception may stop the page; the wait lasts at most 60 s.
            while (advice.getText().indexOf("No bean named cart") < 0) {
                assertTrue("Advisor view: " + advice.getText() + "; response " + response[0], System.currentTimeMillis() < deadline);
                IThread[] threads = target.getThreads();
                for (int i = 0; i < threads.length; i++) {
                    if (threads[i].canResume()) {
                        threads[i].resume();
                    }
                }
                WebAppLaunchTest.spin(200);
            }
        } finally {
            Class debugger = WebAppLaunchTest.pluginClass("com.m7.wide.eclipse.debugger.WideDebugger");
            ((Preferences) WebAppLaunchTest.call(debugger, "getPreferences")).setValue((String) debugger.getField("ENABLE_ADVISOR").get(null), false);
            end(page, launch);
        }
    }

    // ------------------------------------------------------------------------------------------

    /**
     * Starts a debug session of the web project on the Tomcat 5.5 definition as
     * WebAppLaunchConfigurationDelegate.start does past the licence check: init, then debug.
     */
    static ILaunch launch(String name) throws Exception {
        ILaunchConfigurationWorkingCopy config = WebAppLaunchTest.configuration(name, PROJECT, SERVER);
        // The socket launch connector is used, on a free port put into the connect map.
        config.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_CONNECTOR, "wideSocketLaunchConnector");
        Map connect = new HashMap();
        connect.put("port", Integer.toString(WebAppLaunchTest.freePort()));
        config.setAttribute(IJavaLaunchConfigurationConstants.ATTR_CONNECT_MAP, connect);
        config.setAttribute("LAUNCH_BROWSER_AFTER_START", false);
        // no user entries on the launch's class path: the server has its own servlet and JSP API
        config.setAttribute(IJavaLaunchConfigurationConstants.ATTR_DEFAULT_CLASSPATH, false);
        config.setAttribute(IJavaLaunchConfigurationConstants.ATTR_CLASSPATH, new ArrayList());
        ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
        // The launch is made and added to the manager by hand, so the Debug view shows it while
        // the delegate runs.
        ILaunch launch = new Launch(config, ILaunchManager.DEBUG_MODE, null);
        manager.addLaunch(launch);
        ILaunchConfigurationDelegate delegate = manager.getLaunchConfigurationType(WebAppLaunchTest.TYPE).getDelegate(ILaunchManager.DEBUG_MODE);
        Class[] params = { ILaunchConfiguration.class, ILaunch.class, IProgressMonitor.class };
        Object[] args = { config, launch, new NullProgressMonitor() };
        WebAppLaunchTest.startWatchdog(-1);
        // init must return Boolean.TRUE for the session to go on.
        assertEquals(Boolean.TRUE, delegate.getClass().getMethod("init", params).invoke(delegate, args));
        // behind the licence check, which also marked the launch's server configuration
        // SIMPLE: no server starts in debug mode
        Field working = delegate.getClass().getDeclaredField("workingConfig");
        working.setAccessible(true);
        sServerConfig = working.get(delegate);
        WebAppLaunchTest.call(sServerConfig, "setProperty", "SIMPLE", Boolean.FALSE);
        // debug is private, so it is made accessible and called with the same arguments as init.
        Method debug = delegate.getClass().getDeclaredMethod("debug", params);
        debug.setAccessible(true);
        debug.invoke(delegate, args);
        // No dialog may have been recorded during the launch; the recorded list prints as "[]"
        // when empty.
        assertEquals("dialogs during the launch", "[]", WebAppLaunchTest.sDialogs.toString());
        return launch;
    }

    /**
     * Waits until the session's server listens: it moved to another port, and the redirector
     * listens on the configured one.
     *
     * @return the server's port
     */
    static int awaitServer() throws Exception {
        // The redirector's port must be the one the requests go to, sPort.
        assertEquals(Integer.toString(WebAppLaunchTest.sPort), WebAppLaunchTest.call(sServerConfig, "getProperty", "REDIRECT_LISTEN_PORT"));
        // LISTEN_PORT is stored as a string and parsed to the port Tomcat itself moved to.
        int serverPort = Integer.parseInt((String) WebAppLaunchTest.call(sServerConfig, "getProperty", "LISTEN_PORT"));
        long deadline = System.currentTimeMillis() + 60000;
        while (WebAppLaunchTest.isFree(serverPort)) {
            assertTrue("Tomcat does not listen on " + serverPort + " within a minute", System.currentTimeMillis() < deadline);
            WebAppLaunchTest.spin(200);
        }
        return serverPort;
    }

    /**
     * Ends the session: the editors the stops opened, the launch, which the Debug view then shows
     * no more (its selection goes too).
     */
    static void end(IWorkbenchPage page, ILaunch launch) throws Exception {
        // Editors are closed without saving before the launch ends.
        page.closeAllEditors(false);
        WebAppLaunchTest.sWatching = false;
        if (!launch.isTerminated()) {
            launch.terminate();
        }
        // The launch is removed before waiting, so the Debug view drops it.
        DebugPlugin.getDefault().getLaunchManager().removeLaunch(launch);
        // A launch's label in the Debug view starts with its configuration name and " [".
        String label = launch.getLaunchConfiguration().getName() + " [";
        long deadline = System.currentTimeMillis() + 10000;
        // Waits at most 10 s for the label to disappear, without failing if it does not.
        while (System.currentTimeMillis() < deadline && debugViewTexts(page).toString().indexOf(label) >= 0) {
            WebAppLaunchTest.spin(100);
        }
    }

    /** Sends a GET for the page from a thread of its own; its answer goes to response[0]. */
    static Thread request(String page, final String[] response) throws Exception {
        // Requests go to sPort, where the redirector listens, not to Tomcat's own port.
        final URL url = new URL("http://127.0.0.1:" + WebAppLaunchTest.sPort + "/" + PROJECT + "/" + page);
        Thread request = new Thread() {
            public void run() {
                try {
                    response[0] = WebAppLaunchTest.get(url);
                } catch (Exception e) {
                    // A failed request stores the exception's text, so assertions on response[0]
                    // print the cause.
                    response[0] = e.toString();
                }
            }
        };
        request.start();
        return request;
    }

    /** The texts of the Debug view's tree items, the expanded ones' children included. */
    static List debugViewTexts(IWorkbenchPage page) {
        List texts = new ArrayList();
        for (TreeItem item : debugViewItems(page)) {
            texts.add(item.getText());
        }
        return texts;
    }

    /** The Debug view's tree items, the expanded ones' children included. */
    static List<TreeItem> debugViewItems(IWorkbenchPage page) {
        TreeViewer viewer = (TreeViewer) ((AbstractDebugView) page.findView(IDebugUIConstants.ID_DEBUG_VIEW)).getViewer();
        List<TreeItem> items = new ArrayList<TreeItem>();
        collect(viewer.getTree().getItems(), items);
        return items;
    }

    /**
     * Recurses only into expanded items, so the list holds what the tree shows.
     */
    private static void collect(TreeItem[] items, List<TreeItem> all) {
        for (int i = 0; i < items.length; i++) {
            all.add(items[i]);
            if (items[i].getExpanded()) {
                collect(items[i].getItems(), all);
            }
        }
    }

    /**
     * Waits until the Debug view shows an item whose text holds the part, and no item without a
     * label.
     */
    static void awaitDebugView(IWorkbenchPage page, String part) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        List texts;
        // An item with an empty label also keeps the wait going, so it ends only when every shown
        // item has its label.
        while ((texts = debugViewTexts(page)).contains("") || texts.toString().indexOf(part) < 0) {
            assertTrue("Debug view without \"" + part + "\": " + texts, System.currentTimeMillis() < deadline);
            WebAppLaunchTest.spin(200);
        }
    }

    static void breakpoint(IFile file, int line) throws Exception {
        // The line is counted from 1, as the page constants' comments count it.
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
                // Stepping threads and threads without a frame are passed over; the first other
                // suspended thread gives its top frame.
                if (threads[i].isSuspended() && !threads[i].isStepping() && threads[i].getTopStackFrame() != null) {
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
            // Expanding two levels makes the variables under each top item show in the tree before
            // the texts are read.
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
                // Labels are compared trimmed, in the form "round= 0".
                if (text.trim().equals(name + "= " + value)) {
                    return;
                }
            }
            WebAppLaunchTest.spin(200);
        }
        // The failure lists the labels last read, to show what the view held instead.
        fail(name + " = " + value + " not in " + texts);
    }

    /** Waits until a view's text holds the part. */
    static String awaitText(StyledText text, String part) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        // Polls every 200 ms for up to 20 s and returns the whole text once the part is in it.
        while (text.getText().indexOf(part) < 0) {
            assertTrue("view text: " + text.getText(), System.currentTimeMillis() < deadline);
            WebAppLaunchTest.spin(200);
        }
        return text.getText();
    }
}
