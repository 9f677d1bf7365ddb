package com.m7.wide.eclipse.debugger.ui.preferences;

import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.appserver.Validator;
import com.m7.wide.appserver.resin.Resin3ApplicationServer;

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

/**
 * This class implements the Resin 3 configuration tab.
 */
public class Resin3ConfigTab extends AbstractServerConfigurationTab {
    /** ID of the help context for the property pages of the eclipse plugin */
    private static final String HELP_ID = "resin3_properties_help_id";

    // SWT widgets
    private Button mAutoGenerateButton;
    private Button mConfigButton;

    private Text mConfigText;
    private Button mConfigBrowseButton;

    /*
     * @see IDialogPage#createControl(Composite)
     */
    public void createControl(Composite parent)
    {
        // The parent's font is applied to every composite and control below so the tab's text
        // matches the dialog it sits in.
        Font font = parent.getFont();

        /* ============================ *
         * Panel
         * ============================ */

        Composite comp = new Composite(parent, SWT.NONE);
        setControl(comp);

        // The top panel grabs and fills spare space in both directions, so the configuration group
        // can stretch with the dialog.
        GridData gd = new GridData(GridData.GRAB_HORIZONTAL
                | GridData.GRAB_VERTICAL
                | GridData.HORIZONTAL_ALIGN_FILL
                | GridData.VERTICAL_ALIGN_FILL);
        comp.setLayoutData(gd);
        comp.setFont(font);

        GridLayout topLayout = new GridLayout();
        comp.setLayout(topLayout);

        // Attaches the same HELP_ID that getHelpId returns to the whole panel.
        SwtUtil.setHelp(comp, HELP_ID);

        /* ============================ *
         * Configuration file group
         * ============================ */

        Group group =
            new Group(comp, SWT.NONE);
        group.setText(Eclipse3ServerConfigMessages.getString(
                "Resin3ConfigTab.Configuration_file"));
        group.setLayout(new GridLayout());
        group.setFont(font);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 2;
        group.setLayoutData(gd);

        Composite groupComp = new Composite(group, SWT.NONE);
        GridLayout grouplLayout = new GridLayout();
        // Two columns with zero margins let each radio button (span 2) take a full row, while the
        // nested path composite sits flush with the group's edge.
        grouplLayout.numColumns = 2;
        grouplLayout.marginHeight = 0;
        grouplLayout.marginWidth = 0;
        groupComp.setLayout(grouplLayout);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        groupComp.setLayoutData(gd);
        groupComp.setFont(font);

        createVerticalSpacer(groupComp, 1);

        mAutoGenerateButton = new Button(groupComp, SWT.RADIO);
        mAutoGenerateButton.setText(
                Eclipse3ServerConfigMessages.getString(
                        "Resin3ConfigTab.&Auto_generate"));
        mAutoGenerateButton.setFont(font);
        gd = new GridData();
        gd.horizontalSpan = 2;
        mAutoGenerateButton.setLayoutData(gd);
        // Choosing auto-generate makes the path field read-only and disables browsing, since
        // validateStatus then skips the path check.
        mAutoGenerateButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent evt)
            {
                mConfigText.setEditable(false);
                mConfigBrowseButton.setEnabled(false);
                updateServerConfigurationDialog();
            }
        });

        createVerticalSpacer(groupComp, 1);

        mConfigButton = new Button(groupComp, SWT.RADIO);
        mConfigButton.setText(
                Eclipse3ServerConfigMessages.getString(
                        "Resin3ConfigTab.&Existing_file"));
        mConfigButton.setFont(font);
        gd = new GridData();
        gd.horizontalSpan = 2;
        mConfigButton.setLayoutData(gd);
        // Choosing an existing file unlocks the path field and the browse button so a path can be
        // typed or chosen.
        mConfigButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent evt)
            {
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

        mConfigText = new Text(configComp, SWT.BORDER | SWT.SINGLE);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        mConfigText.setLayoutData(gd);
        mConfigText.setFont(font);
        // Fires for keystrokes and also for setText from updateConfigFile and the browse handler,
        // so the dialog is refreshed whenever the path changes by any route.
        mConfigText.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent evt)
            {
                updateServerConfigurationDialog();
            }
        });

        mConfigBrowseButton =
            createPushButton(configComp,
                    Eclipse3ServerConfigMessages.getString(
                            "Resin3ConfigTab.ConfigFileBrowse"), null);
        mConfigBrowseButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent evt)
            {
                handleConfigBrowseButtonSelected();
            }
        });

        SwtUtil.createMultiLineLabel(
                Eclipse3ServerConfigMessages.getString(
                        "Resin3ConfigTab.Configuration_help"), font, groupComp,
                        configComp, configLayout);

        createVerticalSpacer(configComp, 2);
        createVerticalSpacer(configComp, 2);
    }

    /**
     * Handle a request to locate the config file
     */
    protected void handleConfigBrowseButtonSelected()
    {
        // SWT.SINGLE lets only one file be picked, matching the single path field it fills.
        FileDialog dialog = new FileDialog(getShell(), SWT.SINGLE);
        dialog.setText(Eclipse3ServerConfigMessages.getString(
                "Resin3ConfigTab.Select_a_config_file"));
        // "*.conf" comes first so it is the filter shown when the dialog opens, and "*.*" lets any
        // file be chosen.
        dialog.setFilterExtensions(new String[] { "*.conf", "*.*" }); //$NON-NLS-1$ //$NON-NLS-2$
        // The field's text becomes the dialog's starting location only if it is non-blank after
        // trimming and names an existing path; otherwise the dialog opens at its platform default.
        String currentWorkingDir = mConfigText.getText();
        if (!currentWorkingDir.trim().equals("")) {
            File path = new File(currentWorkingDir);
            if (path.exists()) dialog.setFilterPath(currentWorkingDir);
        }

        String selectedFile = dialog.open();
        // open() returns null on cancel, which leaves the field unchanged; a chosen file is
        // written with setText and so triggers the modify listener.
        if (selectedFile != null) {
            mConfigText.setText(selectedFile);
        }
    }

    public void setDefaults(ApplicationServerInstall serverInstall)
    {
    }

    /**
     * Updates the configuration file text field given the server configuration.
     * 
     * @param serverConfig a server configuration
     */
    protected void updateConfigFile(ServerConfiguration serverConfig)
    {
        // The value is cast to String, so a non-String CONFIG would throw ClassCastException; a
        // missing one becomes "" because SWT's setText rejects null.
        String configPath = (String)serverConfig.getProperty("CONFIG");
        if (configPath == null) configPath = "";
        mConfigText.setText(configPath);
    }

    /**
     * Updates the "auto-configure" setting given the server configuration.
     * 
     * @param serverConfig a server configuration
     */
    protected void updateAutoGenerate(ServerConfiguration serverConfig)
    {
        // AUTO_CONFIG is read with Boolean.TRUE as the second argument and cast to Boolean; a null
        // result would throw NullPointerException on unboxing.
        boolean useDefaults =
            ((Boolean)serverConfig.getProperty("AUTO_CONFIG",
                    Boolean.TRUE)).booleanValue();
        // SWT's setSelection sends no selection event, so the radio handlers do not run here and
        // the editable and enabled states must be set by hand, mirroring those handlers.
        mAutoGenerateButton.setSelection(useDefaults);
        mConfigButton.setSelection(!useDefaults);
        mConfigText.setEditable(!useDefaults);
        mConfigBrowseButton.setEnabled(!useDefaults);
    }

    /**
     * The radio state is set before the path, so the refresh fired by setText in updateConfigFile
     * already sees the correct mode.
     */
    public void initializeFrom(ApplicationServerInstall serverInstall)
    {
        ServerConfiguration config = serverInstall.getServerConfiguration();
        updateAutoGenerate(config);
        updateConfigFile(config);
    }

    public void performApply(ApplicationServerInstall serverInstall)
    {
        ServerConfiguration config = serverInstall.getServerConfiguration();
        // The path is stored even when auto-generate is selected, so a typed path survives
        // switching modes; the radio state is autoboxed into AUTO_CONFIG.
        config.setProperty("CONFIG", mConfigText.getText());
        config.setProperty("AUTO_CONFIG", mAutoGenerateButton.getSelection());
    }

    /*
     * @see com.m7.wide.eclipse.debugger.ui.preferences.ServerConfigurationTab#getName()
     */
    public String getName()
    {
        return Resin3ApplicationServer.name();
    }

    /*
     * @see com.m7.wide.eclipse.debugger.ui.preferences.AbstractServerConfigurationTab
     *      #validateStatus(ApplicationServerInstall)
     */
    @Override
    public IStatus validateStatus(ApplicationServerInstall serverInstall)
    {
        StatusInfo status = new StatusInfo();
        // With auto-generate selected no check is made and the freshly created StatusInfo is
        // returned untouched.
        if (!mAutoGenerateButton.getSelection())
        {
            ServerConfiguration config = serverInstall.getServerConfiguration();
            Validator validator = config.getValidator();
            // The path is trimmed only for validation, so surrounding spaces do not change
            // validity even though performApply stores the untrimmed text.
            String name = mConfigText.getText().trim();
            status.setValid(validator.isValidDetails("CONFIG", name));
        }
        return status;
    }

    /**
     * @see com.m7.wide.eclipse.debugger.ui.preferences.ServerConfigurationTab#getHelpId()
     */
    public String getHelpId()
    {
        return HELP_ID;
    }
}
