package com.m7.wide.eclipse.debugger.launch;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Base for one section of server properties. Subclasses build widgets in createControl and
 * register the top one with setControl; until then getControl returns null.
 */
public abstract class ServerPropertiesControl {
    /** The display name */
    private String mDisplayName;
    /** The associated adapter */
    protected ServerPropertiesAdapter mAdapter;
    /** The specific control */
    private Control mControl;
    
    /**
     * Package-private, so subclasses must live in this package. The adapter is stored without a
     * null check, and every helper below calls it.
     */
    ServerPropertiesControl(String displayName, ServerPropertiesAdapter adapter) {
        super();
        mDisplayName = displayName;
        mAdapter = adapter;
    }
    
    /**
     * Initialize this control for the provided Composite
     * @param comp
     */
    public abstract void createControl(Composite comp);
    
    /**
     * Register the control created in the { #link #createControl } method 
     * @see { #link #getControl }
     * @param control
     */
    protected void setControl(Control control) {
        mControl = control;
    }
    
    /**
     * Return the control created by the { #link #createControl }
     */
    public Control getControl() { 
        return mControl;
    }
    
    /**
     * Returns the Display Name registered when created 
     */
    public String getDisplayName() {
        return mDisplayName;
    }
    
    /**
     * Create a vertical Spacer label - delegating to the implemented Adapter 
     * @param comp the { #link Composite } to create this vertical Spacer
     * @param colSpan how many horizontal column the Spacer should fill
     */
    protected void createVerticalSpacer(Composite comp, int colSpan) {
        mAdapter.createVerticalSpacer(comp, colSpan);
    }
    
    /**
     * Create a push button - delegating to the implemented Adapter
     * 
     * @param parent the { #link Composite } to create this button
     * @param label the button label 
     * @param data the data passed on to the adapter
     * @return a new push button
     */
    protected Button createPushButton(Composite parent, String label, Object data) {
        return mAdapter.createPushButton(parent, label, data);
    }
    
    /**
     * Updates the launch configuration dialog
     */
    protected void updateLaunchConfigurationDialog() {
        mAdapter.updateLaunchConfigurationDialog();
    }
}
