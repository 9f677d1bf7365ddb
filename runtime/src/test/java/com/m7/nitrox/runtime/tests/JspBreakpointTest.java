package com.m7.nitrox.runtime.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointManager;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.source.IVerticalRulerInfo;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.IUpdate;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * JSP line breakpoints set from the ruler of a JSP editor (ManageJspBreakpointRulerAction on a
 * WideDocEditorInput, as the editor's ruler contributes it): a click on a line without one adds a
 * JSP breakpoint to the breakpoint manager, with its marker on the file, at the line itself or,
 * for a line with no JSP code, at the next one that has some; a click on its line removes it.
 * The editor and its ruler are stand-ins giving the document, the input and the clicked line.
 */
public class JspBreakpointTest {

    static final String MODEL = "com.m7.wide.debugger.jsp";

    static final String MARKER = "com.m7.nitrox.debugger.jspLineBreakpointMarker";

    /** Line 2 is HTML only, line 3 blank, line 4 the first JSP code after them. */
    static final String PAGE = "<%@ page contentType=\"text/html\" %>\n<html>\n\n<% int n = 6 * 7; %>\n<body><%= n %></body>\n</html>\n";

    static IProject sProject;

    static IFile sFile;

    static IEditorInput sInput;

    static IDocument sDocument;

    @BeforeClass
    public static void webProjectWithAJspPageOpenInAJspEditorInput() throws Exception {
        sProject = ResourcesPlugin.getWorkspace().getRoot().getProject("nxbreak");
        sProject.create(null);
        sProject.open(null);
        sProject.getFolder("WebContent").create(true, true, null);
        sProject.getFolder("WebContent/WEB-INF").create(true, true, null);
        create(sProject.getFile("WebContent/WEB-INF/web.xml"), "<web-app xmlns=\"http://java.sun.com/xml/ns/j2ee\" version=\"2.4\"/>");
        sFile = sProject.getFile("WebContent/bp.jsp");
        create(sFile, PAGE);

        // the parsed page and the editor input, as the JSP editor makes them
        Object manager = WebAppLaunchTest.call(WebAppLaunchTest.pluginClass("com.m7.wide.project.ProjectManager"), "getProjectManager");
        Object webProject = manager.getClass().getMethod("getProject", new Class[] { String.class }).invoke(manager, new Object[] { "nxbreak" });
        assertNotNull("no web project nxbreak", webProject);
        Object webApp = WebAppLaunchTest.call(webProject, "getWebApp", new Integer(0));
        URL url = new URL((URL) WebAppLaunchTest.call(webApp, "getRootUrl"), "bp.jsp");
        Object page = WebAppLaunchTest.call(WebAppLaunchTest.pluginClass("com.m7.wide.mldoc.DocumentFactory"), "createDocument", url, webApp);
        Class inputClass = WebAppLaunchTest.pluginClass("com.m7.wide.eclipse.jstudio.WideDocEditorInput");
        sInput = (IEditorInput) inputClass.getConstructors()[0].newInstance(new Object[] { sFile, page });
        sDocument = new Document(PAGE);
    }

    @AfterClass
    public static void deleteProject() throws CoreException {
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

            click(3);
            assertEquals("breakpoints after the second click", 0, breakpoints().length);
            assertEquals("markers after the second click", 0, sFile.findMarkers(MARKER, false, IResource.DEPTH_ZERO).length);
        } finally {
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

    /** Runs the ruler action on the 0-based line after its update, as the ruler does. */
    static void click(final int line) throws Exception {
        final IDocumentProvider provider = (IDocumentProvider) standIn(IDocumentProvider.class, new Answer() {
            public Object answer(String method) {
                return method.equals("getDocument") ? sDocument : null;
            }
        });
        ITextEditor editor = (ITextEditor) standIn(ITextEditor.class, new Answer() {
            public Object answer(String method) {
                return method.equals("getDocumentProvider") ? provider : method.equals("getEditorInput") ? sInput : null;
            }
        });
        IVerticalRulerInfo ruler = (IVerticalRulerInfo) standIn(IVerticalRulerInfo.class, new Answer() {
            public Object answer(String method) {
                return method.equals("getLineOfLastMouseButtonActivity") ? new Integer(line) : null;
            }
        });
        IAction action = (IAction) WebAppLaunchTest.pluginClass("com.m7.wide.eclipse.debugger.ui.actions.ManageJspBreakpointRulerAction")
            .getConstructor(new Class[] { ITextEditor.class, IVerticalRulerInfo.class }).newInstance(new Object[] { editor, ruler });
        ((IUpdate) action).update();
        action.run();
    }

    /** The JSP breakpoint of the page, once the provider's deferred step has made it. */
    static IBreakpoint awaitBreakpoint() throws Exception {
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
            if (all[i].getMarker() != null && sFile.equals(all[i].getMarker().getResource())) {
                mine.add(all[i]);
            }
        }
        return (IBreakpoint[]) mine.toArray(new IBreakpoint[mine.size()]);
    }

    interface Answer {
        Object answer(String method);
    }

    /** An object of the interface answering its methods by name, null for the others. */
    static Object standIn(Class type, final Answer answer) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                String name = method.getName();
                if (name.equals("equals")) {
                    return Boolean.valueOf(proxy == args[0]);
                } else if (name.equals("hashCode")) {
                    return new Integer(System.identityHashCode(proxy));
                } else if (name.equals("toString")) {
                    return "stand-in " + method.getDeclaringClass().getName();
                }
                Object value = answer.answer(name);
                if (value == null && method.getReturnType() == Boolean.TYPE) {
                    return Boolean.FALSE;
                }
                return value;
            }
        });
    }

    static void create(IFile file, String text) throws CoreException {
        file.create(new ByteArrayInputStream(text.getBytes()), true, null);
    }
}
