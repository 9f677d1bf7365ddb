/*
 * Holds the two pieces of state every server-dialog tab shares, its top control and the dialog
 * showing it, and gives subclasses the SWT helpers they build their controls with. A subclass's
 * createControl normally calls createTopComposite first, which records the composite as the tab's
 * control, so getControl and getShell return something useful only after that. The dialog must be
 * set before a field change can reach updateTabStatus through updateServerConfigurationDialog.
 */
package com.m7.wide.eclipse.debugger.ui.preferences;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Base of the server dialog's tabs: it keeps the tab's control and its dialog and offers the
 * helpers the tabs build their controls with.
 */
public abstract class AbstractServerConfigurationTab implements ServerConfigurationTab
{
    /** The tab's top control. */
    private Control mControl;

    /** The dialog showing the tab. */
    private ApplicationServerDialog mDialog;

    /**
     * @see ServerConfigurationTab#getControl()
     */
    public Control getControl()
    {
        // Null until createTopComposite or setControl has run; AbstractServerTypeTab reads it to
        // pick the control its stack layout shows.
        return mControl;
    }

    /**
     * Sets the tab's top control.
     *
     * @param control the control
     */
    protected void setControl(Control control)
    {
        mControl = control;
    }

    /**
     * Returns the dialog showing the tab.
     *
     * @return the dialog, or null before it is set
     */
    protected ApplicationServerDialog getConfigurationDialog()
    {
        return mDialog;
    }

    /**
     * Sets the dialog showing the tab.
     *
     * @param dialog the dialog
     */
    public void setConfigurationDialog(ApplicationServerDialog dialog)
    {
        mDialog = dialog;
    }

    /**
     * Asks the dialog to check all tabs again after a field of this tab changed.
     */
    protected void updateServerConfigurationDialog()
    {
        // A tab whose dialog was never set skips the check, so field listeners that fire before
        // setConfigurationDialog do nothing instead of failing.
        if (mDialog != null)
        {
            mDialog.updateTabStatus();
        }
    }

    /**
     * Returns the shell of the tab's control.
     *
     * @return the shell
     */
    protected Shell getShell()
    {
        // Dereferences mControl, so calling it before the control is created throws a
        // NullPointerException.
        return mControl.getShell();
    }

    /**
     * No image by default.
     */
    public Image getImage()
    {
        return null;
    }

    /**
     * Creates a push button with the label and image.
     *
     * @param parent the parent composite
     * @param label the label, or null
     * @param image the image, or null
     * @return the button
     */
    protected Button createPushButton(Composite parent, String label, Image image)
    {
        // All tabs create their buttons through the one SwtUtil helper; the tab only passes the
        // parent.
        return SwtUtil.createPushButton(parent, label, image);
    }

    /**
     * Creates the tab's top control: a composite filling the parent, in the parent's font, laid
     * out in a grid of the given columns.
     *
     * @param parent the parent composite
     * @param numColumns the number of grid columns
     * @return the composite, set as the tab's control
     */
    protected Composite createTopComposite(Composite parent, int numColumns)
    {
        Composite comp = new Composite(parent, SWT.NONE);
        // Recorded at once so getControl returns this composite as soon as it exists, and
        // subclasses using this helper need not call setControl themselves.
        setControl(comp);
        // The GridData takes effect only if the parent lays out with a GridLayout; the composite
        // then takes the whole space given to the tab.
        comp.setLayoutData(new GridData(GridData.FILL_BOTH));
        comp.setFont(parent.getFont());
        GridLayout layout = new GridLayout();
        layout.numColumns = numColumns;
        comp.setLayout(layout);
        return comp;
    }

    /**
     * Creates an empty line spanning the columns.
     *
     * @param comp the parent composite
     * @param colSpan the number of columns to span
     */
    protected void createVerticalSpacer(Composite comp, int colSpan)
    {
        // An empty label fills one grid cell; spanning colSpan columns, e.g. 2 in a two-column
        // grid, makes it a whole empty row so the next widget starts at the first column of the
        // row below, and the parent's font gives the row the same height as text rows.
        Label label = new Label(comp, SWT.NONE);
        GridData gd = new GridData();
        gd.horizontalSpan = colSpan;
        label.setLayoutData(gd);
        label.setFont(comp.getFont());
    }
}
