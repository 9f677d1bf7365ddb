/*
 * Drives the running workbench through three checks. Each view id in VIEWS must be registered, and
 * opening it must yield the expected implementation class. The preference dialog opened on PAGE,
 * with that page as its only one, must show a page of the expected class that has a control. The
 * Run menu's Open Run Dialog action must open a dialog whose trees list a "Web Application" entry.
 * The menu search peels SubContributionItem wrappers with unwrap, and collectTreeItems reads the
 * dialog from a hook registered on WebAppLaunchTest before the action runs.
 */
package com.m7.nitrox.runtime.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.SubContributionItem;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.junit.Test;

/**
 * In the runtime's workbench (UI thread, Debug perspective): the plug-in's views are listed and
 * open, the server-definition preference page opens, and Run > Open Run Dialog lists the web
 * application launch type.
 */
public class WorkbenchTest {

    /**
     * Pairs of view id and the fully qualified class the opened view must have; the id is used
     * both for the registry lookup and for showView.
     */
    static final String[][] VIEWS = {
        { "com.m7.nitrox.JspVariableView", "com.m7.wide.eclipse.debugger.ui.views.jspvariables.JspVariablesView" },
        { "com.m7.nitrox.AdvisorView", "com.m7.wide.eclipse.debugger.ui.views.advisor.AdvisorView" },
        { "com.m7.nitrox.StreamsView", "com.m7.wide.eclipse.debugger.ui.views.streams.StreamsView" } };

    /**
     * Preference page id, used both as the page to select and as the only id in the dialog's
     * filter.
     */
    static final String PAGE = "com.m7.nitrox.ApplicationServerPreferencePage";

    private static IWorkbenchWindow window() {
        return PlatformUI.getWorkbench().getActiveWorkbenchWindow();
    }

    @Test
    public void jspVariablesAdvisorAndStreamsViewsAreListedAndOpen() throws Exception {
        IWorkbenchPage page = window().getActivePage();
        for (int i = 0; i < VIEWS.length; i++) {
            // The registry lookup comes first, so a missing extension fails with a message naming
            // the view id rather than with an error from showView.
            assertNotNull(VIEWS[i][0] + " not in Show View", PlatformUI.getWorkbench().getViewRegistry().find(VIEWS[i][0]));
            IViewPart view = page.showView(VIEWS[i][0]);
            // Compared by class name, so this test never references a view class itself.
            assertEquals(VIEWS[i][1], view.getClass().getName());
        }
    }

    @Test
    public void serverDefinitionPreferencePageOpens() {
        Shell shell = window().getShell();
        PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(shell, PAGE, new String[] { PAGE }, null);
        // Without blocking, open() returns at once instead of running the modal loop, so the page
        // can be inspected; the finally closes the dialog even when an assertion fails, leaving
        // none over later tests.
        dialog.setBlockOnOpen(false);
        dialog.open();
        try {
            Object page = dialog.getSelectedPage();
            assertNotNull("no page shown", page);
            assertEquals("com.m7.wide.eclipse.debugger.ui.preferences.ApplicationServerPreferencePage", page.getClass().getName());
            // A page whose control was never created would have a null control here.
            assertNotNull(((PreferencePage) page).getControl());
        } finally {
            dialog.close();
        }
    }

    @Test
    public void runMenuOpenRunDialogListsWebApplication() {
        // the Run menu comes from the Debug perspective's action sets, each item wrapped for its set
        IContributionItem[] menus = ((WorkbenchWindow) window()).getMenuManager().getItems();
        IContributionItem item = null;
        // Records every top-level id visited, so a failure message shows what the menu bar held.
        List ids = new ArrayList();
        for (int i = 0; i < menus.length && item == null; i++) {
            IContributionItem menu = unwrap(menus[i]);
            ids.add(menu.getId());
            // The instanceof check is needed because find is a method of IMenuManager, not of
            // every contribution item.
            if ("org.eclipse.ui.run".equals(menu.getId()) && menu instanceof IMenuManager) {
                item = ((IMenuManager) menu).find("org.eclipse.debug.ui.actions.OpenRunConfigurations");
            }
        }
        assertNotNull("no Run > Open Run Dialog in the menus " + ids, item);
        // What find returns may itself be wrapped, so it is peeled as well.
        item = unwrap(item);
        // the action opens the modal dialog; this runs inside its event loop, reads its tree and closes it
        final List listed = new ArrayList();
        // The hook must be registered before the action runs, because run() does not return until
        // the modal dialog closes; the first element of the returned array is checked for null
        // afterwards.
        Throwable[] error = WebAppLaunchTest.whenRunDialogShows(new WebAppLaunchTest.InDialog() {
            public void run(Shell shell) {
                collectTreeItems(shell, listed);
            }
        });
        ((ActionContributionItem) item).getAction().run();
        assertEquals("error in the Run dialog", null, error[0]);
        // listed holds only the top-level item texts of each tree in the dialog, so the entry must
        // be at that level.
        assertTrue("Run dialog lists " + listed, listed.contains("Web Application"));
    }

    /**
     * Loops because a wrapper may wrap another wrapper; an unwrapped item is returned as is, and
     * null comes back as null.
     */
    static IContributionItem unwrap(IContributionItem item) {
        while (item instanceof SubContributionItem) {
            item = ((SubContributionItem) item).getInnerItem();
        }
        return item;
    }

    /**
     * Depth first: a Tree adds the text of its top-level items only (nested TreeItems are not
     * visited), and since a Tree is also a Composite its child controls are walked too, so out
     * follows the widget hierarchy.
     */
    static void collectTreeItems(Control control, List out) {
        if (control instanceof Tree) {
            TreeItem[] items = ((Tree) control).getItems();
            for (int i = 0; i < items.length; i++) {
                out.add(items[i].getText());
            }
        }
        if (control instanceof Composite) {
            Control[] children = ((Composite) control).getChildren();
            for (int i = 0; i < children.length; i++) {
                collectTreeItems(children[i], out);
            }
        }
    }
}
