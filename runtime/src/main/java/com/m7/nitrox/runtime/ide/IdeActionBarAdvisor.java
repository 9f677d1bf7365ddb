/*
 * Part of the start of the runtime, not of the plug-in (see WorkbenchApplication).
 */
package com.m7.nitrox.runtime.ide;

import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.ContributionItemFactory;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;

/**
 * The menu bar: File (Save, Save All, Exit), the "additions" slot where action sets put their menus
 * (Run comes from the Debug perspective's launch action set), Window (Open Perspective, Show View,
 * Reset Perspective, Preferences).
 */
public class IdeActionBarAdvisor extends ActionBarAdvisor {

    /** Id of the Window menu. */
    public static final String WINDOW_MENU_ID = IWorkbenchActionConstants.M_WINDOW;

    /**
     * @param configurer the action bar configurer
     */
    public IdeActionBarAdvisor(IActionBarConfigurer configurer) {
        // makeActions and fillMenuBar are called by the workbench through this advisor,
        // makeActions first.
        super(configurer);
    }

    /**
     * Creates the workbench actions the menus hold.
     * 
     * @param window the window
     */
    protected void makeActions(IWorkbenchWindow window) {
        // register keys each action by its id for getAction in fillMenuBar, and ties its disposal
        // to this advisor. Every id that fillMenuBar asks for must be registered here.
        register(ActionFactory.SAVE.create(window));
        register(ActionFactory.SAVE_ALL.create(window));
        register(ActionFactory.QUIT.create(window));
        register(ActionFactory.RESET_PERSPECTIVE.create(window));
        register(ActionFactory.PREFERENCES.create(window));
        // Copy, Select All and Delete are global actions that a view or editor can handle in its
        // own way.
        register(ActionFactory.COPY.create(window));
        register(ActionFactory.SELECT_ALL.create(window));
        register(ActionFactory.DELETE.create(window));
    }

    /**
     * Fills the menu bar.
     * 
     * @param menuBar the window's menu bar
     */
    protected void fillMenuBar(IMenuManager menuBar) {
        // The window is needed for the perspective and view short lists in the Window menu.
        IWorkbenchWindow window = getActionBarConfigurer().getWindowConfigurer().getWindow();

        MenuManager file = new MenuManager("&File", IWorkbenchActionConstants.M_FILE);
        // FILE_START, MB_ADDITIONS and FILE_END are named slots where contributions can place
        // items in the File menu by path.
        file.add(new GroupMarker(IWorkbenchActionConstants.FILE_START));
        file.add(getAction(ActionFactory.SAVE.getId()));
        file.add(getAction(ActionFactory.SAVE_ALL.getId()));
        file.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
        file.add(new Separator());
        file.add(getAction(ActionFactory.QUIT.getId()));
        file.add(new GroupMarker(IWorkbenchActionConstants.FILE_END));
        menuBar.add(file);

        MenuManager edit = new MenuManager("&Edit", IWorkbenchActionConstants.M_EDIT);
        edit.add(new GroupMarker(IWorkbenchActionConstants.EDIT_START));
        edit.add(getAction(ActionFactory.COPY.getId()));
        edit.add(getAction(ActionFactory.DELETE.getId()));
        edit.add(getAction(ActionFactory.SELECT_ALL.getId()));
        // FIND_EXT and the Edit menu's additions slot are where contributions add to Edit.
        edit.add(new GroupMarker(IWorkbenchActionConstants.FIND_EXT));
        edit.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
        edit.add(new GroupMarker(IWorkbenchActionConstants.EDIT_END));
        menuBar.add(edit);

        // The top-level additions slot sits between Edit and Window, so menus that action sets
        // add, such as Run, appear before Window.
        menuBar.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));

        MenuManager windowMenu = new MenuManager("&Window", WINDOW_MENU_ID);
        MenuManager perspectives = new MenuManager("&Open Perspective", "openPerspective");
        // The short lists are filled by the workbench from the active perspective, so these
        // submenus hold no fixed items.
        perspectives.add(ContributionItemFactory.PERSPECTIVES_SHORTLIST.create(window));
        windowMenu.add(perspectives);
        MenuManager views = new MenuManager("Show &View", "showView");
        views.add(ContributionItemFactory.VIEWS_SHORTLIST.create(window));
        windowMenu.add(views);
        windowMenu.add(new Separator());
        windowMenu.add(getAction(ActionFactory.RESET_PERSPECTIVE.getId()));
        // This slot lets contributions add items to the Window menu between Reset Perspective and
        // Preferences.
        windowMenu.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
        windowMenu.add(new Separator());
        windowMenu.add(getAction(ActionFactory.PREFERENCES.getId()));
        menuBar.add(windowMenu);
    }
}
