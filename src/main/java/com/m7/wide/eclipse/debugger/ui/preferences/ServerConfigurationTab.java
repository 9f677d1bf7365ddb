package com.m7.wide.eclipse.debugger.ui.preferences;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * A tab of the ApplicationServerDialog. It shows part of a server install's settings, fills its
 * fields from an install and writes them back to one.
 */
public interface ServerConfigurationTab
{
    /**
     * Creates the tab's controls under the parent.
     *
     * @param parent the parent composite
     */
    public void createControl(Composite parent);

    /**
     * Returns the tab's top control, once created.
     *
     * @return the control
     */
    public Control getControl();

    /**
     * Returns the tab's title.
     *
     * @return the title
     */
    public String getName();

    /**
     * Returns the tab's image, or null.
     *
     * @return the image
     */
    public Image getImage();

    /**
     * Gives a new install the defaults of this tab.
     *
     * @param serverInstall the install
     */
    public void setDefaults(ApplicationServerInstall serverInstall);

    /**
     * Fills the fields from the install.
     *
     * @param serverInstall the install
     */
    public void initializeFrom(ApplicationServerInstall serverInstall);

    /**
     * Writes the fields into the install's server configuration.
     *
     * @param serverInstall the install
     */
    public void performApply(ApplicationServerInstall serverInstall);

    /**
     * Checks the fields.
     *
     * @param serverInstall the install being edited
     * @return the status of the fields
     */
    public IStatus validateStatus(ApplicationServerInstall serverInstall);

    /**
     * Returns the help id of the tab, or null.
     *
     * @return the help id
     */
    public String getHelpId();
}
