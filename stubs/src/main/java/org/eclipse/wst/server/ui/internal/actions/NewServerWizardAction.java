/*
 * Stand-in for WTP 2.0's org.eclipse.wst.server.ui.internal.actions.NewServerWizardAction (not
 * served by any registry): opens the stand-in New Server wizard and returns when it is closed.
 */
package org.eclipse.wst.server.ui.internal.actions;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.PlatformUI;
import org.eclipse.wst.server.ui.internal.Messages;
import org.eclipse.wst.server.ui.internal.wizard.NewServerWizard;

/**
 * Creates a server with the New Server wizard.
 */
public class NewServerWizardAction extends Action {

    /**
     * An action labelled "New Server".
     */
    public NewServerWizardAction() {
        super(Messages.wizNewServerTitle);
    }

    /**
     * Opens the New Server wizard in the active workbench window and waits until it is closed.
     */
    public void run() {
        new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), new NewServerWizard()).open();
    }
}
