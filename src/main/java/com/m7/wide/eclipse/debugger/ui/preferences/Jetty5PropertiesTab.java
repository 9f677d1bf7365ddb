package com.m7.wide.eclipse.debugger.ui.preferences;

import com.m7.wide.appserver.ApplicationServerManager;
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
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

// ================================================================================================
// Jetty5PropertiesTab
// ================================================================================================

public class Jetty5PropertiesTab extends
    AbstractServerConfigurationTab
{
    /**
     * This tab edits the Jetty installation directory and the JDK home. Its help id is the same
     * string Jetty5ConfigTab uses.
     */
    private static final String HELP_ID    = "jetty5_properties_help_id";

    private Button              mJavaHomeButton;
    private Text                mJavaHomeText;
    private Label               mJavaHomeLabel;

    private Button              mInstallBrowseButton;
    private Text                mInstallText;
    private Label               mInstallLabel;

    // ============================================================================================
    // Jetty5PropertiesTab (Constructor)
    // ============================================================================================
    public Jetty5PropertiesTab()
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
        // The layout is two stacked rows, each a label spanning both columns above a text field
        // and its browse button. Every edit in either field calls updateServerConfigurationDialog.
        Font font = parent.getFont();
        Composite comp = new Composite(parent, SWT.NONE);
        setControl(comp);
        GridData gd = new GridData(GridData.FILL_BOTH);

        comp.setLayoutData(gd);
        comp.setFont(font);

        GridLayout topLayout = new GridLayout();

        comp.setLayout(topLayout);
        SwtUtil.setHelp(comp, HELP_ID);

        Composite installDirComp = new Composite(comp, SWT.NONE);
        GridLayout installLayout = new GridLayout();

        installLayout.numColumns = 2;
        installLayout.marginHeight = 0;
        installLayout.marginWidth = 0;
        installDirComp.setLayout(installLayout);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        installDirComp.setLayoutData(gd);
        installDirComp.setFont(font);

        mInstallLabel = new Label(installDirComp, SWT.NONE);
        mInstallLabel.setText(ServerConfigMessages.getString("Jetty5Tab.InstallationDirectory"));
        gd = new GridData();
        gd.horizontalSpan = 2;
        mInstallLabel.setLayoutData(gd);
        mInstallLabel.setFont(font);

        mInstallText = new Text(installDirComp, SWT.SINGLE | SWT.BORDER);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        mInstallText.setLayoutData(gd);
        mInstallText.setFont(font);
        mInstallText.addModifyListener(new ModifyListener()
            {
                public void modifyText(
                    ModifyEvent evt)
                {
                    updateServerConfigurationDialog();
                }
            });

        mInstallBrowseButton = createPushButton(installDirComp,
                ServerConfigMessages.getString("Jetty5Tab.InstallationBrowse"), //$NON-NLS-1$
                null);

        mInstallBrowseButton.addSelectionListener(new SelectionAdapter()
            {
                public void widgetSelected(
                    SelectionEvent evt)
                {
                    handleInstallBrowseButtonSelected();
                }
            });

        Composite javaHomeComp = new Composite(comp, SWT.NONE);
        GridLayout javaHomeLayout = new GridLayout();

        javaHomeLayout.numColumns = 2;
        javaHomeLayout.marginHeight = 0;
        javaHomeLayout.marginWidth = 0;
        javaHomeComp.setLayout(javaHomeLayout);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        javaHomeComp.setLayoutData(gd);
        javaHomeComp.setFont(font);

        mJavaHomeLabel = new Label(javaHomeComp, SWT.NONE);
        mJavaHomeLabel.setText(ServerConfigMessages.getString("Jetty5Tab.JavaHome"));
        gd = new GridData();
        gd.horizontalSpan = 2;
        mJavaHomeLabel.setLayoutData(gd);
        mJavaHomeLabel.setFont(font);

        mJavaHomeText = new Text(javaHomeComp, SWT.SINGLE | SWT.BORDER);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        mJavaHomeText.setLayoutData(gd);
        mJavaHomeText.setFont(font);
        mJavaHomeText.addModifyListener(new ModifyListener()
            {
                public void modifyText(
                    ModifyEvent evt)
                {
                    updateServerConfigurationDialog();
                }
            });

        mJavaHomeButton = createPushButton(javaHomeComp,
                ServerConfigMessages.getString("Jetty5Tab.JdkInstallationBrowse"), //$NON-NLS-1$
                null);
        mJavaHomeButton.addSelectionListener(new SelectionAdapter()
            {
                public void widgetSelected(
                    SelectionEvent evt)
                {
                    handleJdkBrowseButtonSelected();
                }
            });
    }

    // ============================================================================================
    // handleJdkBrowseButtonSelected
    // ============================================================================================
    /**
     * Open a dialog to allow the user to browse to the JDK location, save it if
     * they have.
     * 
     */

    protected void handleJdkBrowseButtonSelected()
    {
        String selectedDirectory;

        DirectoryDialog dialog = new DirectoryDialog(getShell());

        dialog.setMessage(ServerConfigMessages.getString("Jetty5Tab.Select_a_JDK_install_directory")); //$NON-NLS-1$

        String currentWorkingDir = mJavaHomeText.getText();
        // Only a non-blank, existing path seeds the start directory. Cancel returns null and
        // leaves the field as it was.
        if (!currentWorkingDir.trim().equals("")) { //$NON-NLS-1$
            File path = new File(currentWorkingDir);
            if (path.exists()) {
                dialog.setFilterPath(currentWorkingDir);
            }
        }
        selectedDirectory = dialog.open();
        if (selectedDirectory != null) {
            mJavaHomeText.setText(selectedDirectory);
        }
    }

    // ============================================================================================
    // handleInstallBrowseButtonSelected
    // ============================================================================================
    /**
     * Open a dialog to allow the user to browse to the installation location,
     * save it if they have.
     * 
     */

    protected void handleInstallBrowseButtonSelected()
    {
        String selectedDirectory;

        DirectoryDialog dialog = new DirectoryDialog(getShell());

        dialog.setMessage(ServerConfigMessages.getString("Jetty5Tab.Select_a_Jetty_install_directory")); //$NON-NLS-1$

        String currentWorkingDir = mInstallText.getText();
        // This follows the same rule as the JDK browser: only an existing, non-blank path seeds
        // the dialog, and cancel changes nothing.
        if (!currentWorkingDir.trim().equals("")) { //$NON-NLS-1$
            File path = new File(currentWorkingDir);
            if (path.exists()) {
                dialog.setFilterPath(currentWorkingDir);
            }
        }
        selectedDirectory = dialog.open();
        if (selectedDirectory != null) {
            mInstallText.setText(selectedDirectory);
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
        // The install's configuration is replaced by a fresh one loaded with defaults, so any
        // values it held before are discarded.
        String serverName = Jetty5ApplicationServer.name();
        Jetty5ApplicationServer server =
            (Jetty5ApplicationServer) ApplicationServerManager.getInstance()
                .getServerByName(serverName);

        // With assertions enabled this fails if no server is registered under this name. With them
        // disabled, the next line throws NullPointerException instead.
        assert server != null;

        ServerConfiguration serverConfig = server.createServerConfiguration();

        // Defaults must be loaded first because generateConfigFileName reads the default CONFIG.
        serverConfig.loadDefaults();

        String configFile = generateConfigFileName(serverConfig);

        serverConfig.setProperty("CONFIG", configFile);
        serverInstall.setServerConfiguration(serverConfig);
    }

    // ============================================================================================
    // generateConfigFileName
    // ============================================================================================
    /**
     * Generate a unique config file location
     * 
     * @param serverConfig Jetty configuration to use as a guide
     * @return a file name of a file that does not yet exist and is useful for
     *         storing a new config file for a newly generated config.
     */

    private String generateConfigFileName(
        ServerConfiguration serverConfig)
    {
        // This derives a CONFIG path for a fresh configuration from the default one. A null CONFIG
        // gives an empty string, and a path that is not an existing file is returned unchanged. An
        // existing file gets a numbered sibling instead. Example: if /x/jetty.xml and
        // /x/jetty1.xml both exist, the result is /x/jetty2.xml.
        String configText =
            (String) serverConfig.getProperty("CONFIG");

        if (configText == null) {
            return ""; //$NON-NLS-1$
        }

        File config = new File(configText);

        // If the config is not an existing file, we can use it exactly as it is
        // as the config file location.
        if (!config.isFile()) {
            // The path is returned unchanged even when it names a directory, because isFile is
            // false for directories.
            return config.getPath();
        }

        // Get a file name that doesn't exist yet
        int number = 1;
        File path = config.getParentFile();

        // A bare file name with no directory part has no parent. Assertions are off unless the JVM
        // enables them, and then new File(null, child) resolves the name against the working
        // directory.
        assert path != null;

        String name = config.getName();

        // Strip off the .xml if it is there
        int i = name.lastIndexOf(".xml"); //$NON-NLS-1$

        if (i != -1) {
            name = name.substring(0, i);
        }
        config = new File(path, name + number + ".xml"); //$NON-NLS-1$
        // Numbering starts at 1 and stops at the first name that is not an existing file. The name
        // is only known to be free at the moment of this check.
        while (config.isFile()) {
            number++;
            config = new File(path, name + number + ".xml"); //$NON-NLS-1$
        }

        return config.getPath();
    }

    // ================================================================================================
    // initializeFrom
    // ================================================================================================
    /**
     * Initialize this dialog from the supplied server
     * 
     * @param serverInstall Application server re properties to initialize
     */
    public void initializeFrom(
        ApplicationServerInstall serverInstall)
    {
        ServerConfiguration config = serverInstall.getServerConfiguration();

        // Each setText fires its field's modify listener, so the dialog is refreshed once per
        // field as the values are loaded.
        updateJettyInstallConfig(config);
        updateJdkInstallConfig(config);
    }

    //============================================================================================
    // updateJettyInstallConfig
    //============================================================================================
    /**
     * Update the install directory text on the dialog
     * 
     * @param config The ServerConfiguration to update on the dialog
     */
    protected void updateJettyInstallConfig(ServerConfiguration config)
    {
        String installText =
            (String) config.getProperty("JETTY_HOME");

        // Text.setText rejects null, so a missing JETTY_HOME is shown as an empty field.
        if (installText == null) {
            installText = ""; //$NON-NLS-1$
        }
        mInstallText.setText(installText);
    }

    //============================================================================================
    // updateJdkInstallConfig
    //============================================================================================
    /**
     * Update the JDK install directory text on the dialog
     * 
     * @param config The ServerConfiguration to update on the dialog
     */
    protected void updateJdkInstallConfig(ServerConfiguration config)
    {
        String javaHome =
            (String) config.getProperty("JAVA_HOME");

        // A missing JAVA_HOME likewise becomes an empty field.
        if (javaHome == null) {
            javaHome = ""; //$NON-NLS-1$
        }
        mJavaHomeText.setText(javaHome);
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

        // The single install directory is written to both SERVER_HOME and JETTY_HOME, but
        // initializeFrom reads it back only from JETTY_HOME. Values are stored untrimmed, while
        // validateStatus checks the trimmed text.
        config.setProperty("SERVER_HOME",
                           mInstallText.getText());
        config.setProperty("JETTY_HOME",
                           mInstallText.getText());
        config.setProperty("JAVA_HOME",
                           mJavaHomeText.getText());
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
        return Jetty5ApplicationServer.name();
    }

    //============================================================================================
    // validateStatus
    //============================================================================================
    /**
     * Check if the status is valid
     * 
     * @return the status info that was validated
     */
    @Override
    public IStatus validateStatus(ApplicationServerInstall serverInstall)
    {
        StatusInfo status = new StatusInfo();
        ServerConfiguration config = serverInstall.getServerConfiguration();
        Validator validator = config.getValidator();
        String name = mInstallText.getText().trim();

        status.setValid(validator.isValidDetails("JETTY_HOME",
                                                 name));
        // JAVA_HOME is checked only when JETTY_HOME passes, and its result replaces the first. The
        // status therefore reports one problem at a time, install directory first.
        if (status.isError()) {
            return status;
        }
        name = mJavaHomeText.getText().trim();
        status.setValid(validator.isValidDetails("JAVA_HOME",
                                                 name));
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
        return HELP_ID;
    }
}
