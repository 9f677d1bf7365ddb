/*
 * Stand-in for WTP 2.0's org.eclipse.wst.server.ui.wizard.WizardFragment (not served by any
 * registry): one step of a server or runtime wizard, sharing a served TaskModel with the others.
 */
package org.eclipse.wst.server.ui.wizard;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.wst.server.core.TaskModel;

/**
 * A wizard step. The host sets the task model, asks for the composite, calls enter when the
 * step is shown and performFinish when the wizard finishes.
 */
public abstract class WizardFragment {
    /**
     * Unlike the WizardFragment of WTP, this stub keeps no child fragments and has no exit or
     * performCancel step, so a host wizard can only call enter and performFinish on it.
     */
    private TaskModel mTaskModel;
    private boolean mComplete = true;

    /** @return true if the step shows a composite */
    public boolean hasComposite() {
        return false;
    }

    /**
     * Creates the step's composite.
     *
     * @return the composite, or null when {@link #hasComposite()} is false
     */
    public Composite createComposite(Composite parent, IWizardHandle handle) {
        return null;
    }

    /** @return the model the steps of the wizard share */
    public TaskModel getTaskModel() {
        return mTaskModel;
    }

    /** Sets the model the steps of the wizard share. */
    public void setTaskModel(TaskModel taskModel) {
        mTaskModel = taskModel;
    }

    /** Called when the step is shown. */
    public void enter() {
    }

    /** Stores what the step holds in the task model's objects. */
    public void performFinish(IProgressMonitor monitor) throws CoreException {
    }

    /** @return true if the step has what it needs for the wizard to finish */
    public boolean isComplete() {
        return mComplete;
    }

    /** Sets whether the step is complete. */
    protected void setComplete(boolean complete) {
        mComplete = complete;
    }
}
