/*
 * Opens a JSP page in its default editor once for the whole class, then drives the editor's
 * vertical ruler with synthetic SWT mouse and menu events, checking the breakpoint manager and the
 * file's markers after each step. click and rulerMenu count lines from 0, while marker line
 * numbers count from 1, so click(3) aims at the line a marker reports as 4. Each test removes the
 * page's JSP breakpoints in finally, so the shared file starts the next test clean. The
 * @AfterClass method checks for null, so it also copes with a setup that failed midway.
 */
package com.m7.nitrox.runtime.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointManager;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.source.IVerticalRulerInfo;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * JSP line breakpoints set from the ruler of the JSP editor (com.m7.wide.eclipse.jstudio.DocEditor.jsp),
 * the default editor of a .jsp page: a double-click in the ruler on a line without one adds a JSP
 * breakpoint to the breakpoint manager, with its marker on the file, at the line itself or, for a
 * line with no JSP code, at the next one that has some; the ruler menu's Enable/Disable flips it;
 * a double-click on its line removes it. The clicks are mouse events sent to the ruler's breakpoint
 * column at the line's height.
 */
public class JspBreakpointTest {

    /**
     * Debug model identifier the breakpoints must carry; breakpoints() asks the manager by it, and
     * JspDebugSessionTest reuses it.
     */
    static final String MODEL = "com.m7.wide.debugger.jsp";

    /**
     * Marker type of a JSP line breakpoint, used to count the file's markers.
     */
    static final String MARKER = "com.m7.nitrox.debugger.jspLineBreakpointMarker";

    static final String EDITOR = "com.m7.wide.eclipse.jstudio.DocEditor.jsp";

    /** Line 2 is HTML only, line 3 blank, line 4 the first JSP code after them. */
    static final String PAGE = "<%@ page contentType=\"text/html\" %>\n<html>\n\n<% int n = 6 * 7; %>\n<body><%= n %></body>\n</html>\n";

    static IProject sProject;

    static IFile sFile;

    /**
     * Set once in the setup and used by every static helper, which all act on this open editor.
     */
    static ITextEditor sEditor;

    @BeforeClass
    public static void webProjectWithAJspPageOpenInItsDefaultEditor() throws Exception {
        sProject = ResourcesPlugin.getWorkspace().getRoot().getProject("nxbreak");
        sProject.create(null);
        sProject.open(null);
        sProject.getFolder("WebContent").create(true, true, null);
        sProject.getFolder("WebContent/WEB-INF").create(true, true, null);
        create(sProject.getFile("WebContent/WEB-INF/web.xml"), "<web-app xmlns=\"http://java.sun.com/xml/ns/j2ee\" version=\"2.4\"/>");
        sFile = sProject.getFile("WebContent/bp.jsp");
        create(sFile, PAGE);

        IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
        IEditorPart editor = IDE.openEditor(page, sFile);
        assertEquals("editor of the page", EDITOR, editor.getSite().getId());
        // The model presentation must map the same file to the same editor, so a stop in the page
        // opens where its breakpoints were set.
        assertEquals("editor of a JSP frame's page", EDITOR, DebugUITools.newDebugModelPresentation(MODEL).getEditorId(editor.getEditorInput(), sFile));
        sEditor = (ITextEditor) editor;
    }

    @AfterClass
    public static void deleteProject() throws CoreException {
        if (sEditor != null) {
            sEditor.close(false);
        }
        if (sProject != null) {
            sProject.delete(true, true, null);
        }
    }

    @Test
    public void rulerClickOnACodeLineAddsAJspBreakpointThereAndASecondClickRemovesIt() throws Exception {
        IBreakpointManager manager = DebugPlugin.getDefault().getBreakpointManager();
        try {
            click(3);
            IBreakpoint breakpoint = awaitBreakpoint();
            assertEquals(MODEL, breakpoint.getModelIdentifier());
            IMarker marker = breakpoint.getMarker();
            assertEquals(sFile, marker.getResource());
            assertEquals(MARKER, marker.getType());
            assertEquals(4, marker.getAttribute(IMarker.LINE_NUMBER, -1));
            assertEquals("markers of the page (the placeholder is gone)", 1, sFile.findMarkers(MARKER, false, IResource.DEPTH_ZERO).length);

            // Two selections in a row must turn the same breakpoint off and back on.
            rulerMenu(3, "com.m7.nitrox.debugger.EnableJspBreakpointRulerAction");
            assertFalse("enabled after Enable/Disable", breakpoint.isEnabled());
            rulerMenu(3, "com.m7.nitrox.debugger.EnableJspBreakpointRulerAction");
            assertTrue("enabled after a second Enable/Disable", breakpoint.isEnabled());

            click(3);
            assertEquals("breakpoints after the second click", 0, breakpoints().length);
            assertEquals("markers after the second click", 0, sFile.findMarkers(MARKER, false, IResource.DEPTH_ZERO).length);
        } finally {
            // Runs even when an assertion failed midway, so the other test never meets this one's
            // breakpoint.
            manager.removeBreakpoints(breakpoints(), true);
        }
    }

    @Test
    public void rulerClickOnAnHtmlLinePutsTheBreakpointOnTheNextJspCodeLine() throws Exception {
        try {
            click(1);
            IBreakpoint breakpoint = awaitBreakpoint();
            assertEquals("line of the breakpoint set on line 2", 4, breakpoint.getMarker().getAttribute(IMarker.LINE_NUMBER, -1));
        } finally {
            DebugPlugin.getDefault().getBreakpointManager().removeBreakpoints(breakpoints(), true);
        }
    }

    // ------------------------------------------------------------------------------------------

    /** Double-clicks the ruler's breakpoint column at the 0-based line. */
    static void click(int line) {
        // Down, up, then double-click is the order in which SWT reports a real double-click, so
        // listeners that take the line from the down event see it.
        Control column = rulerColumn();
        column.notifyListeners(SWT.MouseDown, event(line));
        column.notifyListeners(SWT.MouseUp, event(line));
        column.notifyListeners(SWT.MouseDoubleClick, event(line));
    }

    /** Opens the ruler's context menu at the 0-based line and selects the item of the action. */
    static void rulerMenu(int line, String actionId) throws Exception {
        // A MouseDown first, as a right-click gives, so the ruler knows which line the menu is
        // for.
        rulerColumn().notifyListeners(SWT.MouseDown, event(line));
        Menu menu = ((IVerticalRulerInfo) sEditor.getAdapter(IVerticalRulerInfo.class)).getControl().getMenu();
        // JFace menu managers fill and update a menu's items on SWT.Show, so the items are only
        // read after this event.
        menu.notifyListeners(SWT.Show, new Event());
        MenuItem[] items = menu.getItems();
        String ids = "";
        for (int i = 0; i < items.length; i++) {
            // Only items made from actions are compared; every action id is gathered for the
            // failure message.
            if (items[i].getData() instanceof ActionContributionItem) {
                IAction action = ((ActionContributionItem) items[i].getData()).getAction();
                ids += " " + action.getId();
                if (actionId.equals(action.getId())) {
                    assertTrue(action.getText() + " is disabled", items[i].isEnabled());
                    // Selection runs the action; Hide then ends the menu as closing it would.
                    items[i].notifyListeners(SWT.Selection, new Event());
                    menu.notifyListeners(SWT.Hide, new Event());
                    return;
                }
            }
        }
        fail(actionId + " not in the ruler menu:" + ids);
    }

    /** The first column of the editor's vertical ruler (the annotations, breakpoints among them). */
    static Control rulerColumn() {
        IVerticalRulerInfo ruler = (IVerticalRulerInfo) sEditor.getAdapter(IVerticalRulerInfo.class);
        // The first child of the ruler's composite is taken as the annotation column that handles
        // breakpoint clicks.
        return ((Composite) ruler.getControl()).getChildren()[0];
    }

    /** A left-button mouse event at the height of the 0-based line. */
    static Event event(int line) {
        StyledText text = (StyledText) sEditor.getAdapter(Control.class);
        Event event = new Event();
        event.button = 1;
        event.x = 2;
        // Two pixels below the line's top and two into the column put the click inside both;
        // button 1 is the left button.
        event.y = text.getLinePixel(line) + 2;
        return event;
    }

    /** The JSP breakpoint of the page, once the provider's deferred step has made it. */
    static IBreakpoint awaitBreakpoint() throws Exception {
        // Polls every 100 ms for up to 10 s; more than one breakpoint on the page then fails the
        // assertion below.
        long deadline = System.currentTimeMillis() + 10000;
        while (breakpoints().length == 0) {
            assertTrue("no JSP breakpoint within 10 s", System.currentTimeMillis() < deadline);
            WebAppLaunchTest.spin(100);
        }
        IBreakpoint[] breakpoints = breakpoints();
        assertEquals("breakpoints of the page", 1, breakpoints.length);
        return breakpoints[0];
    }

    /** The breakpoints of the JSP model on the page. */
    static IBreakpoint[] breakpoints() {
        IBreakpoint[] all = DebugPlugin.getDefault().getBreakpointManager().getBreakpoints(MODEL);
        java.util.List mine = new java.util.ArrayList();
        for (int i = 0; i < all.length; i++) {
            // Breakpoints without a marker or on other files are left out, so those of other tests
            // or pages never count.
            if (all[i].getMarker() != null && sFile.equals(all[i].getMarker().getResource())) {
                mine.add(all[i]);
            }
        }
        return (IBreakpoint[]) mine.toArray(new IBreakpoint[mine.size()]);
    }

    static void create(IFile file, String text) throws CoreException {
        // getBytes uses the platform's default charset, which is enough for the ASCII page texts.
        file.create(new ByteArrayInputStream(text.getBytes()), true, null);
    }
}
