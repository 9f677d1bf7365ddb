package com.m7.wide.eclipse.debugger.ui.preferences;

import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.appserver.Validator;
import com.m7.wide.appserver.jetty.Jetty5ApplicationServer;

import java.io.File;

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
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;

// ================================================================================================
// Jetty5ConfigTab
// ================================================================================================
public class Jetty5ConfigTab extends AbstractServerConfigurationTab
{
    /**
     * Attached to the top composite in createControl and returned by getHelpId;
     * Jetty5PropertiesTab uses the same id string.
     */
    private static final String HELP_ID = "jetty5_properties_help_id";

    /**
     * Its selection is what performApply stores as AUTO_CONFIG, and validateStatus reads it to
     * decide whether the path needs checking at all.
     */
    private Button mAutoGenerateButton;
    /**
     * Radio for using an existing file; updateAutoGenerate keeps it the inverse of
     * mAutoGenerateButton.
     */
    private Button mConfigButton;
    /**
     * Holds the config file path; editable only while the existing-file radio is selected, but its
     * text is kept and saved in both modes.
     */
    private Text   mConfigText;
    /**
     * Enabled only in existing-file mode, matching the editable state of mConfigText.
     */
    private Button mConfigBrowseButton;

    // ============================================================================================
    // Jetty5ConfigTab (Constructor)
    // ============================================================================================
    public Jetty5ConfigTab()
    {
    }

    // ============================================================================================
    // createControl
    // ============================================================================================
    /**
     * Create a new tab
     * 
     * @param parent Parent Composite
     */

    public void createControl(
        Composite parent)
    {
        // The parent's font is applied to each composite and widget below so the whole tab renders
        // in one font.
        Font font = parent.getFont();
        Composite comp = new Composite(parent, SWT.NONE);
        setControl(comp);
        GridData gd = new GridData(GridData.FILL_BOTH);

        comp.setLayoutData(gd);
        comp.setFont(font);

        GridLayout topLayout = new GridLayout();

        comp.setLayout(topLayout);
        SwtUtil.setHelp(comp, HELP_ID);

        Group group = new Group(comp, SWT.NONE);

        group.setText(ServerConfigMessages
                        .getString("JettyConfigTab.Configuration_file"));
        group.setLayout(new GridLayout());
        group.setFont(font);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 2;
        group.setLayoutData(gd);

        Composite groupComp = new Composite(group, SWT.NONE);
        GridLayout grouplLayout = new GridLayout();

        // Two columns let the path field and browse button sit side by side, while the radio
        // buttons span both columns on rows of their own.
        grouplLayout.numColumns = 2;
        grouplLayout.marginHeight = 0;
        grouplLayout.marginWidth = 0;
        groupComp.setLayout(grouplLayout);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        groupComp.setLayoutData(gd);
        groupComp.setFont(font);

        createVerticalSpacer(groupComp, 1);

        mAutoGenerateButton = new Button(groupComp, SWT.RADIO);
        mAutoGenerateButton
            .setText(ServerConfigMessages
                        .getString("JettyConfigTab.&Auto_generate"));
        mAutoGenerateButton.setFont(font);
        gd = new GridData();
        gd.horizontalSpan = 2;
        mAutoGenerateButton.setLayoutData(gd);
        mAutoGenerateButton.addSelectionListener(new SelectionAdapter()
            {
                public void widgetSelected(
                    SelectionEvent evt)
                {
                    // Auto-generate mode locks the path field and browse button but does not clear
                    // the text, so a path typed earlier comes back when the user switches modes
                    // again.
                    mConfigText.setEditable(false);
                    mConfigBrowseButton.setEnabled(false);
                    // Each mode change, like each path edit, ends with
                    // updateServerConfigurationDialog.
                    updateServerConfigurationDialog();
                }
            });

        createVerticalSpacer(groupComp, 1);

        mConfigButton = new Button(groupComp, SWT.RADIO);
        mConfigButton
            .setText(ServerConfigMessages
                        .getString("JettyConfigTab.&Existing_file"));
        mConfigButton.setFont(font);
        gd = new GridData();
        gd.horizontalSpan = 2;
        mConfigButton.setLayoutData(gd);
        mConfigButton.addSelectionListener(new SelectionAdapter()
            {
                public void widgetSelected(
                    SelectionEvent evt)
                {
                    // Existing-file mode unlocks the path field and browse button, the reverse of
                    // the auto-generate listener.
                    mConfigText.setEditable(true);
                    mConfigBrowseButton.setEnabled(true);
                    updateServerConfigurationDialog();
                }
            });

        Composite configComp = new Composite(groupComp, SWT.NONE);
        GridLayout configLayout = new GridLayout();

        configLayout.numColumns = 2;
        configLayout.marginHeight = 0;
        configLayout.marginWidth = 0;
        configComp.setLayout(configLayout);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        configComp.setLayoutData(gd);
        configComp.setFont(font);

        // setEditable is used on this field instead of setEnabled, so in auto mode the path stays
        // readable and selectable but cannot be typed into.
        mConfigText = new Text(configComp, SWT.SINGLE | SWT.BORDER);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        mConfigText.setLayoutData(gd);
        mConfigText.setFont(font);
        // Fires on every keystroke and also on programmatic setText, so browsing to a file or
        // running updateConfigFile both reach updateServerConfigurationDialog.
        mConfigText.addModifyListener(new ModifyListener()
            {
                public void modifyText(
                    ModifyEvent evt)
                {
                    updateServerConfigurationDialog();
                }
            });

        mConfigBrowseButton =
            createPushButton(configComp, ServerConfigMessages
                .getString("JettyConfigTab.ConfigFileBrowse"), null); //$NON-NLS-1$
        mConfigBrowseButton.addSelectionListener(new SelectionAdapter()
            {
                public void widgetSelected(
                    SelectionEvent evt)
                {
                    // Browsing only fills mConfigText; saving the path into the configuration is
                    // left to performApply.
                    handleConfigBrowseButtonSelected();
                }
            });

        SwtUtil.createMultiLineLabel(ServerConfigMessages
            .getString("JettyConfigTab.Configuration_help"), font, groupComp,
                                     configComp, configLayout);

        createVerticalSpacer(configComp, 2);
        createVerticalSpacer(configComp, 2);
    }

    // ============================================================================================
    // handleConfigBrowseButtonSelected
    // ============================================================================================
    /**
     * Open a dialog to allow the user to browse to the config file, save it if
     * they have.
     * 
     */

    protected void handleConfigBrowseButtonSelected()
    {
        // SWT.SINGLE allows one file to be chosen, so open returns a single path.
        FileDialog dialog = new FileDialog(getShell(), SWT.SINGLE);

        dialog.setText(ServerConfigMessages
                        .getString("JettyConfigTab.Select_a_config_file"));
        // The "*.xml" filter comes first so XML files are shown by default, and "*.*" lets the
        // user pick a file with any extension.
        dialog.setFilterExtensions(new String[] {
            "*.xml", //$NON-NLS-1$
            "*.*" }); //$NON-NLS-1$

        String currentWorkingDir =
            mConfigText.getText();

        // Blank or whitespace-only text is skipped, and a non-blank path is used as the dialog's
        // starting location only if it exists on disk; otherwise the dialog opens at its default
        // location.
        if (!currentWorkingDir.trim().equals("")) { //$NON-NLS-1$

            File path = new File(currentWorkingDir);

            if (path.exists()) {
                dialog.setFilterPath(currentWorkingDir);
            }
        }

        // open blocks until the dialog closes and returns null on cancel, so cancelling leaves the
        // field unchanged.
        String selectedFile = dialog.open();

        if (selectedFile != null) {
            mConfigText.setText(selectedFile);
        }
    }

    // ================================================================================================
    // setDefaults
    // ================================================================================================
    /**
     * Set defaults for this control
     * 
     * @param serverInstall The server to which we apply defaults
     */

    public void setDefaults(
        ApplicationServerInstall serverInstall)
    {
    }

    // ============================================================================================
    // updateConfigFile
    // ============================================================================================
    /**
     * Update the config file in the dialog to match what is set in the config
     * 
     * @param serverConfig The ServerConfiguration to update on the dialog
     */
    protected void updateConfigFile(
        ServerConfiguration serverConfig)
    {
        String configPath =
            (String) serverConfig.getProperty("CONFIG");

        // A missing CONFIG property shows as an empty field, because SWT's Text.setText rejects
        // null.
        if (configPath == null) {
            configPath = ""; //$NON-NLS-1$
        }
        mConfigText.setText(configPath);
    }

    // ============================================================================================
    // updateAutoGenerate
    // ============================================================================================
    /**
     * Update the auto generate setting to match what is set in the config
     * 
     * @param serverConfig The ServerConfiguration to update on the dialog
     */
    protected void updateAutoGenerate(
        ServerConfiguration serverConfig)
    {
        // When AUTO_CONFIG is absent the default Boolean.TRUE applies, so a fresh configuration
        // starts in auto-generate mode; the cast assumes any stored value is a Boolean.
        boolean useDefaults =
            ((Boolean) serverConfig.getProperty(
                            "AUTO_CONFIG", Boolean.TRUE))
                .booleanValue();

        // Both radios are set explicitly because a programmatic setSelection in SWT neither clears
        // the sibling radio nor fires the selection listeners. For the same reason, the editable
        // and enabled states the listeners would set are applied here by hand.
        mAutoGenerateButton.setSelection(useDefaults);
        mConfigButton.setSelection(!useDefaults);
        mConfigText.setEditable(!useDefaults);
        mConfigBrowseButton.setEnabled(!useDefaults);
    }

    // ================================================================================================
    // initializeFrom
    // ================================================================================================
    /**
     * Initialize this dialog/dialog page from the supplied server
     * 
     * @param serverInstall Application server re properties to initialize
     */
    public void initializeFrom(
        ApplicationServerInstall serverInstall)
    {
        ServerConfiguration config = serverInstall.getServerConfiguration();

        // The mode is set first so the field's locked state is correct before updateConfigFile
        // fills in its text.
        updateAutoGenerate(config);
        updateConfigFile(config);
    }

    // ================================================================================================
    // performApply
    // ================================================================================================
    /**
     * Apply changes
     * 
     * @param serverInstall Application server to which to apply changes
     */
    public void performApply(
        ApplicationServerInstall serverInstall)
    {
        ServerConfiguration config = serverInstall.getServerConfiguration();

        // The path is stored even when auto-generate is selected, so an existing-file choice
        // survives a switch to auto mode and back.
        config.setProperty("CONFIG", mConfigText.getText());
        // Saves the auto-generate radio's current state, which initializeFrom later reads back
        // through updateAutoGenerate.
        config.setProperty("AUTO_CONFIG",
                           mAutoGenerateButton.getSelection());
    }

    // ================================================================================================
    // getName
    // ================================================================================================
    /**
     * Get the name of the configuration item represented by this tab
     * This is used to display a nicer name in error messages
     * 
     * @return the name of the configuration item
     */
    public String getName()
    {
        // Uses the same server name as Jetty5PropertiesTab, so messages from either tab name the
        // server the same way.
        return Jetty5ApplicationServer.name();
    }

    // ============================================================================================
    // validateStatus
    // ============================================================================================
    /**
     * Check if the status is valid
     * 
     * @return the status info that was validated
     */
    @Override
    public IStatus validateStatus(ApplicationServerInstall serverInstall)
    {
        StatusInfo status = new StatusInfo();

        // In auto-generate mode the path is ignored and the status is returned exactly as it was
        // constructed.
        if (!mAutoGenerateButton.getSelection()) {
            // Manual mode, check that the config file is valid
            ServerConfiguration config = serverInstall.getServerConfiguration();
            Validator validator = config.getValidator();
            // The text is trimmed only for validation; performApply stores the untrimmed text.
            String name = mConfigText.getText().trim();

            // Whether the path is acceptable is decided by the configuration's Validator under the
            // CONFIG key, not by this tab.
            status.setValid(validator.isValidDetails("CONFIG",
                                                     name));
        }
        return status;
    }

    // ============================================================================================
    // getHelpId
    // ============================================================================================
    /**
     * Get the help id to be used for opening help
     * @return the helpId
     */
    public String getHelpId()
    {
        // Same id that createControl attached to the composite through SwtUtil.setHelp.
        return HELP_ID;
    }
}
