/*
 * Stand-in for WTP 2.0's org.eclipse.wst.server.ui.editor.ServerEditorSection (not served by any
 * registry): a section of a server editor page, editing a server working copy taken from the
 * editor input (adapting to IServerWorkingCopy, or to IServer, then a working copy is made).
 */
package org.eclipse.wst.server.ui.editor;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.commands.operations.ObjectUndoContext;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.IServerWorkingCopy;

/**
 * A server editor section.
 */
public abstract class ServerEditorSection {
    /** The server working copy edited. */
    protected IServerWorkingCopy server;

    private IEditorSite mSite;
    private Shell mShell;
    private FormToolkit mToolkit;

    /**
     * Takes the server working copy from the input.
     */
    public void init(IEditorSite site, IEditorInput input) {
        mSite = site;
        server = serverOf(input);
    }

    /**
     * Called before the subclass adds its controls to the parent.
     */
    public void createSection(Composite parent) {
        mShell = parent.getShell();
    }

    /** @return the form toolkit of the section, made on first use */
    protected FormToolkit getFormToolkit(Display display) {
        if (mToolkit == null)
            mToolkit = new FormToolkit(display);
        return mToolkit;
    }

    /** @return the shell of the section's controls, else of the editor site */
    public Shell getShell() {
        if (mShell != null)
            return mShell;
        return mSite == null ? null : mSite.getShell();
    }

    /**
     * Runs a change of the server through the workbench's operation history, so it can be undone.
     */
    public void execute(IUndoableOperation operation) {
        run(server, operation);
    }

    /**
     * @return problems that prevent saving, or null when there are none
     */
    public IStatus[] getSaveStatus() {
        return null;
    }

    /** Disposes the form toolkit. */
    public void dispose() {
        if (mToolkit != null)
            mToolkit.dispose();
    }

    /** The server working copy of an editor input, or null. */
    static IServerWorkingCopy serverOf(IEditorInput input) {
        if (input == null)
            return null;
        IServerWorkingCopy wc = (IServerWorkingCopy) input.getAdapter(IServerWorkingCopy.class);
        if (wc != null)
            return wc;
        IServer s = (IServer) input.getAdapter(IServer.class);
        return s == null ? null : s.createWorkingCopy();
    }

    /** Runs an operation in the undo context of the server. */
    static void run(IServerWorkingCopy server, IUndoableOperation operation) {
        IOperationHistory history = PlatformUI.getWorkbench().getOperationSupport().getOperationHistory();
        operation.addContext(new ObjectUndoContext(server == null ? (Object) "server" : server.getId())); //$NON-NLS-1$
        try {
            history.execute(operation, null, null);
        } catch (ExecutionException e) {
            org.eclipse.jst.server.generic.core.internal.Trace.trace(
                    org.eclipse.jst.server.generic.core.internal.Trace.SEVERE, "Cannot change the server", e); //$NON-NLS-1$
        }
    }
}
