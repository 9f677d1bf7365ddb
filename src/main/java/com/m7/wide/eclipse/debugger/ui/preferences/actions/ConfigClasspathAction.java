/*
 * Gives the actions on a server class path a constructor typed to RuntimeClasspathViewer, so they
 * can only be built on that table. The label and the viewer pass unchanged to
 * RuntimeClasspathAction.
 */
package com.m7.wide.eclipse.debugger.ui.preferences.actions;

import com.m7.wide.eclipse.debugger.ui.preferences.RuntimeClasspathViewer;

import org.eclipse.jdt.internal.debug.ui.actions.RuntimeClasspathAction;

/**
 * Base of the actions on the class path of a server definition: an action on the entries of a
 * RuntimeClasspathViewer, enabled from the viewer's selection.
 */
public abstract class ConfigClasspathAction extends RuntimeClasspathAction
{
    /**
     * Creates the action on the viewer.
     *
     * @param label the action's label
     * @param viewer the viewer of the class path entries
     */
    public ConfigClasspathAction(String label, RuntimeClasspathViewer viewer)
    {
        super(label, viewer);
    }
}
