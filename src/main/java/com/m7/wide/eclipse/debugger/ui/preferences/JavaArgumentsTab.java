/*
 * Edits three entries of the install's ServerConfiguration: a flag for using the server's default
 * arguments and two free-text argument strings. initializeFrom reads them, with the flag
 * defaulting to true and the texts to empty, and performApply writes them back. The check box
 * disables the two texts while the defaults are in use, and every check or edit asks the dialog to
 * recheck its tabs. Nothing here is ever rejected, so the tab never blocks the dialog.
 */
package com.m7.wide.eclipse.debugger.ui.preferences;

import com.m7.wide.appserver.ServerConfiguration;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;

/**
 * Tab of the server dialog for the arguments the server is started with: either the server's
 * defaults (USE_DEFAULT_ARGUMENTS) or the VM arguments (VM_PARAMETERS) and program arguments
 * (SERVER_PARAMETERS) typed here.
 */
public class JavaArgumentsTab extends AbstractServerConfigurationTab
{
    /** "Use default arguments" check box. */
    private Button mDefaultButton;

    /** The program arguments. */
    private Text mProgramArgumentsText;

    /** The VM arguments. */
    private Text mVmArgumentsText;

    /**
     * Creates the tab of the dialog.
     *
     * @param dialog the dialog showing the tab
     */
    public JavaArgumentsTab(ApplicationServerDialog dialog)
    {
        // Stored so the modify and selection listeners can reach the dialog.
        setConfigurationDialog(dialog);
    }

    /**
     * The check box over the program and the VM arguments.
     */
    public void createControl(Composite parent)
    {
        Font font = parent.getFont();

        // One column: the check box and the two groups stacked top to bottom.
        Composite comp = createTopComposite(parent, 1);

        mDefaultButton = new Button(comp, SWT.CHECK);
        mDefaultButton.setText(ServerConfigMessages.getString("JavaArgumentsTab.Use_default_arguments")); //$NON-NLS-1$
        mDefaultButton.setFont(font);
        mDefaultButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent evt)
            {
                // Enablement is updated before the dialog is told, so the texts are already
                // disabled or enabled when the tabs are rechecked.
                updateEnablement();
                updateServerConfigurationDialog();
            }
        });

        // Program arguments come first, VM arguments second; the order is only visual, since each
        // text is kept in its own field.
        mProgramArgumentsText = createArgumentsGroup(comp,
                ServerConfigMessages.getString("JavaArgumentsTab.Program_arguments")); //$NON-NLS-1$
        mVmArgumentsText = createArgumentsGroup(comp,
                ServerConfigMessages.getString("JavaArgumentsTab.VM_arguments")); //$NON-NLS-1$
    }

    /**
     * Creates a titled group holding a multi-line text.
     */
    private Text createArgumentsGroup(Composite parent, String title)
    {
        Group group = new Group(parent, SWT.NONE);
        group.setText(title);
        group.setFont(parent.getFont());
        group.setLayout(new GridLayout());
        // FILL_BOTH on both groups shares the extra height between them.
        group.setLayoutData(new GridData(GridData.FILL_BOTH));

        Text text = new Text(group, SWT.MULTI | SWT.WRAP | SWT.BORDER | SWT.V_SCROLL);
        GridData gd = new GridData(GridData.FILL_BOTH);
        // The height hint asks for about 40 pixels as the starting height; FILL_BOTH lets the text
        // grow with the dialog.
        gd.heightHint = 40;
        text.setLayoutData(gd);
        text.setFont(parent.getFont());
        // Every edit, including the setText calls of initializeFrom, triggers a status update.
        text.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent evt)
            {
                updateServerConfigurationDialog();
            }
        });
        return text;
    }

    /**
     * The texts are editable only while the defaults are not used.
     */
    private void updateEnablement()
    {
        // Example: box checked gives useDefault true and both texts disabled; unchecked enables
        // both. The texts keep their content either way.
        boolean useDefault = mDefaultButton.getSelection();
        mProgramArgumentsText.setEnabled(!useDefault);
        mVmArgumentsText.setEnabled(!useDefault);
    }

    /**
     * @see ServerConfigurationTab#setDefaults(ApplicationServerInstall)
     */
    public void setDefaults(ApplicationServerInstall serverInstall)
    {
        // the server configuration brings its own default arguments
    }

    /**
     * Fills the fields from USE_DEFAULT_ARGUMENTS, SERVER_PARAMETERS and VM_PARAMETERS.
     */
    public void initializeFrom(ApplicationServerInstall serverInstall)
    {
        ServerConfiguration config = serverInstall.getServerConfiguration();
        // A configuration without the property counts as using defaults; the cast expects a
        // Boolean, which is what performApply stores.
        mDefaultButton.setSelection(((Boolean) config.getProperty("USE_DEFAULT_ARGUMENTS", Boolean.TRUE)).booleanValue()); //$NON-NLS-1$
        // Missing argument properties show as empty text.
        mProgramArgumentsText.setText((String) config.getProperty("SERVER_PARAMETERS", "")); //$NON-NLS-1$ //$NON-NLS-2$
        mVmArgumentsText.setText((String) config.getProperty("VM_PARAMETERS", "")); //$NON-NLS-1$ //$NON-NLS-2$
        // Needed here because setSelection fires no selection event, so the check box listener
        // would not otherwise apply the enablement.
        updateEnablement();
    }

    /**
     * Writes USE_DEFAULT_ARGUMENTS, SERVER_PARAMETERS and VM_PARAMETERS.
     */
    public void performApply(ApplicationServerInstall serverInstall)
    {
        ServerConfiguration config = serverInstall.getServerConfiguration();
        // The texts are saved even while defaults are used, so unchecking the box later shows what
        // was typed before.
        config.setProperty("USE_DEFAULT_ARGUMENTS", Boolean.valueOf(mDefaultButton.getSelection())); //$NON-NLS-1$
        config.setProperty("SERVER_PARAMETERS", mProgramArgumentsText.getText()); //$NON-NLS-1$
        config.setProperty("VM_PARAMETERS", mVmArgumentsText.getText()); //$NON-NLS-1$
    }

    /**
     * Any arguments are accepted.
     */
    public IStatus validateStatus(ApplicationServerInstall serverInstall)
    {
        // A new status with nothing set, so this tab adds no error or warning to the dialog.
        return new StatusInfo();
    }

    /**
     * The tab's title.
     */
    public String getName()
    {
        return ServerConfigMessages.getString("JavaArgumentsTab.Arguments"); //$NON-NLS-1$
    }

    /**
     * No help of its own.
     */
    public String getHelpId()
    {
        // Null, the same value AbstractServerTypeTab gives when no type tab is shown.
        return null;
    }
}
