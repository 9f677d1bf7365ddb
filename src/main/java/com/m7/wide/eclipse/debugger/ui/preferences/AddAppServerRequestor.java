package com.m7.wide.eclipse.debugger.ui.preferences;

/**
 * The party that opens an ApplicationServerDialog: it answers for name clashes and receives the
 * install the dialog creates.
 */
public interface AddAppServerRequestor
{
    /**
     * Returns whether an install of that name already exists for the requestor.
     *
     * @param name the proposed name
     * @return true if the name is taken
     */
    public boolean isDuplicateName(String name);

    /**
     * Receives the install created when the dialog is closed with OK.
     *
     * @param appServer the new install
     */
    public void serverAdded(ApplicationServerInstall appServer);
}
