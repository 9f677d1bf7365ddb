/*
 * Lets one dialog tab stand for a different sub-tab per server type: showTab looks the type up in
 * a map, creates and caches the type's tab under the stacked area on first request, and makes its
 * control the stack's top. initializeFrom is the only call that sets the current tab, so it must
 * come before setDefaults, performApply and validateStatus, which forward to whichever type tab is
 * shown. Subclasses must call createTabArea during createControl before any initializeFrom.
 */
package com.m7.wide.eclipse.debugger.ui.preferences;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * Base of the server dialog's tabs that show, one at a time, a tab of the install's server type
 * (its properties tab, its configuration tab): the type tabs are made on first use and kept in a
 * stacked area, and the dialog's calls go to the one shown.
 */
public abstract class AbstractServerTypeTab extends AbstractServerConfigurationTab
{
    /** Holds the type tabs, one shown at a time. */
    private Composite mTabArea;

    /** Layout of mTabArea. */
    private StackLayout mStackLayout;

    /** The tab of each type shown so far. */
    private Map mTabsByType = new HashMap();

    /** The type tab shown. */
    private ServerConfigurationTab mCurrentTab;

    /**
     * Returns a new tab for the server type.
     *
     * @param type the server type
     * @return the tab of the type
     */
    protected abstract AbstractServerConfigurationTab createTypeTab(ApplicationServerType type);

    /**
     * Creates the stacked area that holds the type tabs; the caller gives it its layout data.
     *
     * @param parent the parent composite
     * @return the area
     */
    protected Composite createTabArea(Composite parent)
    {
        mTabArea = new Composite(parent, SWT.NONE);
        mTabArea.setFont(parent.getFont());
        mStackLayout = new StackLayout();
        mTabArea.setLayout(mStackLayout);
        return mTabArea;
    }

    /**
     * Shows the tab of the type, creating it on first use.
     */
    private void showTab(ApplicationServerType type)
    {
        // Switching back to a type seen before reuses its tab and its widgets rather than adding
        // another control to the stack.
        ServerConfigurationTab tab = (ServerConfigurationTab) mTabsByType.get(type);
        if (tab == null)
        {
            AbstractServerConfigurationTab newTab = createTypeTab(type);
            // The dialog is handed on before createControl so the new tab's listeners can already
            // report changes to it.
            newTab.setConfigurationDialog(getConfigurationDialog());
            newTab.createControl(mTabArea);
            mTabsByType.put(type, newTab);
            tab = newTab;
        }
        mCurrentTab = tab;
        // StackLayout shows only topControl; the other type tabs stay created but hidden, and
        // layout() is needed for the switch to show.
        mStackLayout.topControl = tab.getControl();
        mTabArea.layout();
    }

    /**
     * Shows and fills the tab of the install's type.
     */
    public void initializeFrom(ApplicationServerInstall serverInstall)
    {
        showTab(serverInstall.getAppServerType());
        // Runs on the tab just shown, so the fields filled belong to the install's own type.
        mCurrentTab.initializeFrom(serverInstall);
    }

    /**
     * Defaults of the type tab shown.
     */
    public void setDefaults(ApplicationServerInstall serverInstall)
    {
        mCurrentTab.setDefaults(serverInstall);
    }

    /**
     * Writes the type tab shown.
     */
    public void performApply(ApplicationServerInstall serverInstall)
    {
        mCurrentTab.performApply(serverInstall);
    }

    /**
     * The status of the type tab shown.
     */
    public IStatus validateStatus(ApplicationServerInstall serverInstall)
    {
        return mCurrentTab.validateStatus(serverInstall);
    }

    /**
     * The help id of the type tab shown.
     */
    public String getHelpId()
    {
        // Unlike the other forwards this one allows for no tab shown yet, giving no help id then.
        return mCurrentTab != null ? mCurrentTab.getHelpId() : null;
    }
}
