package com.m7.wide.eclipse.debugger.ui.preferences;

import org.eclipse.jdt.launching.PropertyChangeEvent;

/**
 * Told by WideDebugger when server installs are added, removed or changed, and when the default
 * install changes.
 */
public interface ApplicationServerChangedListener
{
    /** Property of a change event: the install's name changed. */
    public static final String PROPERTY_NAME = "com.m7.nitrox.PROPERTY_NAME"; //$NON-NLS-1$

    /** Property of a change event: the install's server type changed. */
    public static final String PROPERTY_SERVER_TYPE = "com.m7.nitrox.PROPERTY_SERVER_TYPE"; //$NON-NLS-1$

    /** Property of a change event: the install's server configuration was replaced. */
    public static final String PROPERTY_SERVER_CONFIGURATION = "com.m7.nitrox.PROPERTY_SERVER_CONFIGURATION"; //$NON-NLS-1$

    /**
     * An install changed. The event's source is the install, its property one of the PROPERTY_
     * constants.
     *
     * @param event the change
     */
    public void applicationServerChanged(PropertyChangeEvent event);

    /**
     * An install was added.
     *
     * @param serverInstall the new install
     */
    public void applicationServerAdded(ApplicationServerInstall serverInstall);

    /**
     * An install was removed.
     *
     * @param serverInstall the removed install
     */
    public void applicationServerRemoved(ApplicationServerInstall serverInstall);

    /**
     * The default install changed.
     *
     * @param previous the former default, or null
     * @param current the new default, or null
     */
    public void defaultInstallChanged(ApplicationServerInstall previous, ApplicationServerInstall current);
}
