/*
 * Stand-in for WTP 2.0's org.eclipse.wst.server.ui.internal.command.ServerCommand (not served by
 * any registry): an undoable change of a server working copy, run through the workbench's
 * operation history (org.eclipse.core.commands).
 */
package org.eclipse.wst.server.ui.internal.command;

import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.wst.server.core.IServerWorkingCopy;

/**
 * A change of a server working copy that subclasses make in {@link #execute()} and take back in
 * {@link #undo()}.
 */
public abstract class ServerCommand extends AbstractOperation {
    /**
     * @param server the server working copy to change
     * @param label the label of the change (shown in Undo/Redo)
     */
    public ServerCommand(IServerWorkingCopy server, String label) {
        // The server argument is not kept in this stub, unlike WTP's ServerCommand, which stores
        // it in a protected server field for subclasses to change.
        super(label);
    }

    /** Makes the change. */
    public abstract void execute();

    /** Takes the change back. */
    public abstract void undo();

    /** Runs {@link #execute()}. */
    public IStatus execute(IProgressMonitor monitor, IAdaptable info) {
        execute();
        return Status.OK_STATUS;
    }

    /** Runs {@link #execute()} again. */
    public IStatus redo(IProgressMonitor monitor, IAdaptable info) {
        execute();
        return Status.OK_STATUS;
    }

    /** Runs {@link #undo()}. */
    public IStatus undo(IProgressMonitor monitor, IAdaptable info) {
        undo();
        return Status.OK_STATUS;
    }
}
