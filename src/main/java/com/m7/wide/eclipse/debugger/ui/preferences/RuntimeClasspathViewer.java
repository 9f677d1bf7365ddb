/*
 * Keeps a class path as an ordered list that is also the table's input, so every edit changes the
 * list in place and then refreshes the table. setEntries replaces the list and addEntries appends
 * to it, and both then tell the registered listeners through notifyChanged. Edit actions take
 * their enablement from updateSelection, which honours the enabled flag that setEnabled keeps in
 * step with the table widget.
 */
package com.m7.wide.eclipse.debugger.ui.preferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jdt.internal.debug.ui.actions.RuntimeClasspathAction;
import org.eclipse.jdt.internal.debug.ui.launcher.IClasspathViewer;
import org.eclipse.jdt.internal.debug.ui.launcher.IEntriesChangedListener;
import org.eclipse.jdt.launching.IRuntimeClasspathEntry;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * A table of the entries of a server's class path, in order. The class path actions (add, remove,
 * move) work on it, and it can be disabled while the server's default class path is used.
 */
public class RuntimeClasspathViewer extends TableViewer implements IClasspathViewer
{
    /** The entries shown, in order. */
    private List mEntries = new ArrayList();

    /** Whether the entries may be edited. */
    private boolean mEnabled = true;

    /** Told when the entries change. */
    private List mListeners = new ArrayList();

    /**
     * Creates the table under the parent.
     *
     * @param parent the parent composite
     */
    public RuntimeClasspathViewer(Composite parent)
    {
        super(parent, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION);
        GridData data = new GridData(GridData.FILL_BOTH);
        // Asks the layout for the height of eight rows, measured in the table's own row height.
        data.heightHint = getTable().getItemHeight() * 8;
        getTable().setLayoutData(data);
        setContentProvider(new ArrayContentProvider());
        setLabelProvider(new RuntimeClasspathEntryLabelProvider());
        // ArrayContentProvider reads the list again on each refresh, which is why every edit
        // method calls refresh after changing it.
        setInput(mEntries);
    }

    /**
     * @see IClasspathViewer#setEntries(IRuntimeClasspathEntry[])
     */
    public void setEntries(IRuntimeClasspathEntry[] entries)
    {
        // Unlike addEntries, this keeps duplicates in the given array, and it notifies listeners
        // even when the new entries equal the old ones.
        mEntries.clear();
        mEntries.addAll(Arrays.asList(entries));
        refresh();
        notifyChanged();
    }

    /**
     * @see IClasspathViewer#getEntries()
     */
    public IRuntimeClasspathEntry[] getEntries()
    {
        // Returns a new array, so changing it leaves the list and the table untouched.
        return (IRuntimeClasspathEntry[]) mEntries.toArray(new IRuntimeClasspathEntry[mEntries.size()]);
    }

    /**
     * Adds the entries at the end, skipping those already there.
     */
    public void addEntries(IRuntimeClasspathEntry[] entries)
    {
        for (int i = 0; i < entries.length; i++)
        {
            // contains compares with equals, so an entry equal to one already listed is skipped.
            // An entry repeated within the same call is added only once.
            if (!mEntries.contains(entries[i]))
            {
                mEntries.add(entries[i]);
            }
        }
        refresh();
        notifyChanged();
    }

    /**
     * @see IClasspathViewer#isEnabled()
     */
    public boolean isEnabled()
    {
        return mEnabled;
    }

    /**
     * Enables or disables editing of the entries.
     *
     * @param enabled true to allow editing
     */
    public void setEnabled(boolean enabled)
    {
        mEnabled = enabled;
        getTable().setEnabled(enabled);
        // the actions recompute their enablement from the selection
        setSelection(getSelection());
    }

    /**
     * Adds a listener told when the entries change.
     *
     * @param listener the listener
     */
    public void addEntriesChangedListener(IEntriesChangedListener listener)
    {
        mListeners.add(listener);
    }

    /**
     * @see IClasspathViewer#notifyChanged()
     */
    public void notifyChanged()
    {
        // Listeners run in the order they were added; a listener added twice is told twice.
        for (int i = 0; i < mListeners.size(); i++)
        {
            ((IEntriesChangedListener) mListeners.get(i)).entriesChanged(this);
        }
    }

    /**
     * @see IClasspathViewer#indexOf(IRuntimeClasspathEntry)
     */
    public int indexOf(IRuntimeClasspathEntry entry)
    {
        return mEntries.indexOf(entry);
    }

    /**
     * @see IClasspathViewer#getShell()
     */
    public Shell getShell()
    {
        return getControl().getShell();
    }

    /**
     * Adding needs only an enabled table; removing and moving need a selection too.
     */
    public boolean updateSelection(int actionType, IStructuredSelection selection)
    {
        // Example: a disabled table returns false for every action. An enabled table returns true
        // for ADD even with an empty selection, but false for a remove when nothing is selected.
        if (!isEnabled())
        {
            return false;
        }
        if (actionType == RuntimeClasspathAction.ADD)
        {
            return true;
        }
        return !selection.isEmpty();
    }
}
