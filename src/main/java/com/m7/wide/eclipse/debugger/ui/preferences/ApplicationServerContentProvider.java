/*
 * Gives a JFace table viewer its rows as the current list of server installs, taken from the
 * constructor and replaced whenever the viewer's input is set to a List.
 */
package com.m7.wide.eclipse.debugger.ui.preferences;

import java.util.List;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.Viewer;

/**
 * Content of the preference page's table: the server installs of the list set as the viewer's
 * input.
 */
public class ApplicationServerContentProvider implements IStructuredContentProvider
{
    /** The installs shown. */
    private List mServers;

    /**
     * Creates the content provider of the viewer.
     *
     * @param viewer the viewer showing the installs
     * @param servers the installs shown until the viewer's input is set
     */
    public ApplicationServerContentProvider(StructuredViewer viewer, List servers)
    {
        mServers = servers;
    }

    /**
     * The installs of the list, in its order.
     */
    public Object[] getElements(Object inputElement)
    {
        // A new array on every call, in the list's order; an empty list gives an empty table.
        return mServers.toArray();
    }

    /**
     * A new input list replaces the installs shown.
     */
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
    {
        // Input that is not a List, null included, leaves the previous installs in place.
        if (newInput instanceof List)
        {
            mServers = (List) newInput;
        }
    }

    /**
     * Nothing to release.
     */
    public void dispose()
    {
    }
}
