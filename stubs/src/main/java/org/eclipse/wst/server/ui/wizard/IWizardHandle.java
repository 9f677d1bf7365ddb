/*
 * Stand-in for WTP 2.0's org.eclipse.wst.server.ui.wizard.IWizardHandle (not served by any
 * registry): what a wizard fragment may tell the wizard page that shows it.
 */
package org.eclipse.wst.server.ui.wizard;

/**
 * The page hosting a {@link WizardFragment}'s composite. Message types are those of
 * org.eclipse.jface.dialogs.IMessageProvider.
 */
public interface IWizardHandle {

    /** Sets the page title. */
    public void setTitle(String title);

    /** Sets the page description. */
    public void setDescription(String desc);

    /** Shows a message of one of the IMessageProvider types, or clears it with null. */
    public void setMessage(String newMessage, int newType);

    /** Updates the wizard buttons after the fragment's completeness changed. */
    public void update();
}
