/*
 * Stand-in for WTP 2.0's org.eclipse.wst.server.ui.editor.ServerEditorPart (not served by any
 * registry): a page of a server editor, editing a server working copy. The server comes from the
 * editor input, which adapts to IServerWorkingCopy or to IServer (then a working copy is made).
 */
package org.eclipse.wst.server.ui.editor;

import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.wst.server.core.IServerWorkingCopy;

/**
 * A server editor page.
 */
public abstract class ServerEditorPart extends EditorPart {
    /** The server working copy edited. */
    protected IServerWorkingCopy server;

    private FormToolkit mToolkit;

    /**
     * Takes the server working copy from the input.
     */
    public void init(IEditorSite site, IEditorInput input) throws PartInitException {
        setSite(site);
        setInput(input);
        server = ServerEditorSection.serverOf(input);
        if (server != null)
            setPartName(server.getName());
    }

    /** @return the form toolkit of the page, made on first use and disposed with the page */
    protected FormToolkit getFormToolkit(Display display) {
        if (mToolkit == null)
            mToolkit = new FormToolkit(display);
        return mToolkit;
    }

    /**
     * Runs a change of the server through the workbench's operation history, so it can be undone.
     */
    public void execute(IUndoableOperation operation) {
        ServerEditorSection.run(server, operation);
        firePropertyChange(PROP_DIRTY);
    }

    /**
     * @return problems that prevent saving, or null when there are none
     */
    public IStatus[] getSaveStatus() {
        return null;
    }

    /**
     * Saves the server working copy.
     */
    public void doSave(IProgressMonitor monitor) {
        if (server == null || !server.isDirty())
            return;
        try {
            server.save(false, monitor);
        } catch (CoreException e) {
            org.eclipse.jst.server.generic.core.internal.Trace.trace(
                    org.eclipse.jst.server.generic.core.internal.Trace.SEVERE, "Cannot save the server", e); //$NON-NLS-1$
        }
        firePropertyChange(PROP_DIRTY);
    }

    /** Save As is not offered. */
    public void doSaveAs() {
    }

    /** @return whether the server has unsaved changes */
    public boolean isDirty() {
        return server != null && server.isDirty();
    }

    /** @return false */
    public boolean isSaveAsAllowed() {
        return false;
    }

    /** Disposes the form toolkit. */
    public void dispose() {
        if (mToolkit != null)
            mToolkit.dispose();
        super.dispose();
    }
}
