/*
 * Builds the Resin 3 tab for the Resin installation directory and the JDK home, each shown as a
 * label, a text field and a directory browse button. initializeFrom fills the fields from
 * RESIN_HOME and JAVA_HOME, and performApply writes them back, storing the install directory under
 * SERVER_HOME as well. validateStatus checks both values through the configuration's Validator and
 * stops at the first error. setDefaults builds a fresh configuration for the registered Resin 3
 * server and gives it a config file name not yet taken on disk. Every text change calls
 * updateServerConfigurationDialog, and the widget fields exist only after createControl has run.
 */
package com.m7.wide.eclipse.debugger.ui.preferences;

import com.m7.wide.appserver.ApplicationServerManager;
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
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * This class implements the Resin 3 properties tab.
 */
public class Resin3PropertiesTab extends AbstractServerConfigurationTab {
    /** ID of the help context for the property pages of the eclipse plugin */
    private static final String HELP_ID = "resin3_properties_help_id";

    // SWT widgets
    private Button mJavaHomeButton;

    private Text mJavaHomeText;

    private Label mJavaHomeLabel;

    private Button mInstallBrowseButton;

    private Text mInstallText;

    private Label mInstallLabel;

    /*
     * @see IDialogPage#createControl(Composite)
     */
    public void createControl(Composite parent)
    {
        Font font = parent.getFont();

        /* ============================ *
         * Panel
         * ============================ */
        Composite comp = new Composite(parent, SWT.NONE);
        setControl(comp);

        // The top panel grabs and fills spare space in both directions so both rows can widen with
        // the dialog.
        GridData gd = new GridData(GridData.GRAB_HORIZONTAL
                | GridData.GRAB_VERTICAL 
                | GridData.HORIZONTAL_ALIGN_FILL
                | GridData.VERTICAL_ALIGN_FILL);
        comp.setLayoutData(gd);
        comp.setFont(font);

        GridLayout topLayout = new GridLayout();
        comp.setLayout(topLayout);

        SwtUtil.setHelp(comp, HELP_ID);

        /* ============================ *
         * Installation Directory
         * ============================ */   
        Composite installDirComp = new Composite(comp, SWT.NONE);
        // Each row is a two-column grid with no margins: the label spans both columns on its own
        // line, and below it the text field fills the first column and the browse button takes the
        // second.
        GridLayout installLayout = new GridLayout();
        installLayout.numColumns = 2;
        installLayout.marginHeight = 0;
        installLayout.marginWidth = 0;
        installDirComp.setLayout(installLayout);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        installDirComp.setLayoutData(gd);
        installDirComp.setFont(font);

        mInstallLabel = new Label(installDirComp, SWT.NONE);
        mInstallLabel.setText(
                Eclipse3ServerConfigMessages.getString(
                        "Resin3Tab.InstallationDirectory"));
        gd = new GridData();
        gd.horizontalSpan = 2;
        mInstallLabel.setLayoutData(gd);
        mInstallLabel.setFont(font);

        mInstallText = new Text(installDirComp, SWT.BORDER | SWT.SINGLE);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        mInstallText.setLayoutData(gd);
        mInstallText.setFont(font);
        // Runs on typing, on a browse selection and on setText from initializeFrom, so the dialog
        // is refreshed for every change to the install directory.
        mInstallText.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent evt)
            {
                updateServerConfigurationDialog();
            }
        });

        mInstallBrowseButton =
            createPushButton(installDirComp,
                    Eclipse3ServerConfigMessages.getString(
                            "Resin3Tab.InstallationBrowse"), null);
        mInstallBrowseButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent evt)
            {
                handleInstallBrowseButtonSelected();
            }
        });

        // The JDK row repeats the install row's layout in its own composite, stacked below it by
        // the one-column top layout.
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
        mJavaHomeLabel.setText(
                Eclipse3ServerConfigMessages.getString(
                        "Resin3Tab.JavaHome"));
        gd = new GridData();
        gd.horizontalSpan = 2;
        mJavaHomeLabel.setLayoutData(gd);
        mJavaHomeLabel.setFont(font);

        mJavaHomeText = new Text(javaHomeComp, SWT.BORDER | SWT.SINGLE);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        mJavaHomeText.setLayoutData(gd);
        mJavaHomeText.setFont(font);
        mJavaHomeText.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent evt)
            {
                updateServerConfigurationDialog();
            }
        });

        mJavaHomeButton =
            createPushButton(javaHomeComp,
                    Eclipse3ServerConfigMessages.getString(
                            "Resin3Tab.JdkInstallationBrowse"), null);
        mJavaHomeButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent evt)
            {
                handleJdkBrowseButtonSelected();
            }
        });
    }

    /**
     * Handle a JDK browse button selected
     */
    protected void handleJdkBrowseButtonSelected()
    {
        // Uses the same starting-folder rule as the install browse: the current JDK text is used
        // only when it is non-blank after trimming and names an existing path.
        DirectoryDialog dialog = new DirectoryDialog(getShell());
        dialog.setMessage(Eclipse3ServerConfigMessages.getString(
        "Resin3Tab.Select_a_JDK_install_directory"));

        String currentWorkingDir = mJavaHomeText.getText();
        if (!currentWorkingDir.trim().equals("")) {
            File path = new File(currentWorkingDir);
            if (path.exists())
                dialog.setFilterPath(currentWorkingDir);
        }

        // A null result means the dialog was cancelled, and the field keeps its old value.
        String selectedDirectory = dialog.open();
        if (selectedDirectory != null) {
            mJavaHomeText.setText(selectedDirectory);
        }
    }

    /**
     * Handle a Resin install root selected
     */
    protected void handleInstallBrowseButtonSelected()
    {
        // Mirrors handleJdkBrowseButtonSelected, but reads from and writes to the install
        // directory field.
        DirectoryDialog dialog = new DirectoryDialog(getShell());
        dialog.setMessage(Eclipse3ServerConfigMessages.getString(
        "Resin3Tab.Select_a_Resin_install_directory"));

        String currentWorkingDir = mInstallText.getText();
        if (!currentWorkingDir.trim().equals("")) {
            File path = new File(currentWorkingDir);
            if (path.exists())
                dialog.setFilterPath(currentWorkingDir);
        }

        String selectedDirectory = dialog.open();
        if (selectedDirectory != null) {
            mInstallText.setText(selectedDirectory);
        }
    }

    public void setDefaults(ApplicationServerInstall serverInstall)
    {
        // The server registered under the Resin 3 name is cast to Resin3ApplicationServer, so a
        // different type under that name throws ClassCastException; the assert only runs with
        // assertions enabled, and otherwise a missing server fails with NullPointerException on
        // the next call.
        String serverName = Resin3ApplicationServer.name();
        Resin3ApplicationServer server = (Resin3ApplicationServer) ApplicationServerManager
                .getInstance().getServerByName(serverName);
        assert server != null;
        ServerConfiguration serverConfig =
            server.createServerConfiguration();
        // loadDefaults must come before generateConfigFileName, which reads the default CONFIG
        // value; the generated name then overwrites CONFIG.
        serverConfig.loadDefaults();
        String configFile = generateConfigFileName(serverConfig);
        serverConfig.setProperty("CONFIG", configFile);
        serverInstall.setServerConfiguration(serverConfig);
    }

    /**
     * Returns a unique (relative to the other plugin config files) name
     * for a resin config file.
     * 
     * @param serverConfig the server configuration
     * @return a unique name for a Resin config file
     */
    private String generateConfigFileName(ServerConfiguration serverConfig)
    {
        // With no CONFIG value the result is ""; a CONFIG path that is not an existing file is
        // returned unchanged, and only an existing file triggers the numbering below.
        String configText = (String)serverConfig.getProperty("CONFIG");
        if (configText != null)
        {
            File config = new File(configText);
            if (config.isFile())
            {
                // Numbering starts at 1 after the last ".xml" is cut off; for an existing
                // /opt/resin/conf/resin.xml where resin1.xml also exists, the loop tries
                // resin1.xml, then returns the path of resin2.xml. A name without ".xml", such as
                // resin.conf, keeps its full name and yields resin.conf1.xml.
                int number = 1;
                File path = config.getParentFile();
                assert path != null;
                String name = config.getName();
                int i = name.lastIndexOf(".xml");
                if (i != -1) name = name.substring(0, i);
                config = new File(path, name + number + ".xml");
                // The loop ends at the first number whose file does not exist; it only checks
                // existence and creates nothing.
                while (config.isFile())
                {
                    ++number;
                    config = new File(path, name + number + ".xml");
                }
            }
            return config.getPath();
        }
        return "";
    }

    /**
     * The install directory is filled before the JDK home, and each setText fires that field's
     * modify listener.
     */
    public void initializeFrom(ApplicationServerInstall serverInstall)
    {
        ServerConfiguration config = serverInstall.getServerConfiguration();
        updateResinInstallConfig(config);
        updateJdkInstallConfig(config);
    }

    /**
     * Updates the Resin installation directory text field given the attribute
     * in the server config.
     * 
     * @param serverConfig a server configuration
     */
    protected void updateResinInstallConfig(ServerConfiguration serverConfig)
    {
        // The value is cast to String; a missing RESIN_HOME becomes "" because SWT's setText
        // rejects null.
        String installText = (String) serverConfig.getProperty("RESIN_HOME");
        if (installText == null) installText = "";
        mInstallText.setText(installText);
    }

    /**
     * Update the JDK text field from the server configuration
     * 
     * @param serverConfig a server configuration
     */
    protected void updateJdkInstallConfig(ServerConfiguration serverConfig)
    {
        String javaHome = (String) serverConfig.getProperty("JAVA_HOME");
        if (javaHome == null) javaHome = "";
        mJavaHomeText.setText(javaHome);
    }

    public void performApply(ApplicationServerInstall serverInstall)
    {
        ServerConfiguration config = serverInstall.getServerConfiguration();
        // The same install text is stored under both SERVER_HOME and RESIN_HOME, untrimmed, while
        // validateStatus checks a trimmed copy.
        config.setProperty("SERVER_HOME", mInstallText.getText());
        config.setProperty("RESIN_HOME", mInstallText.getText());
        config.setProperty("JAVA_HOME", mJavaHomeText.getText());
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

        ServerConfiguration config = serverInstall.getServerConfiguration();
        Validator validator = config.getValidator();

        // RESIN_HOME is checked first, and an error returns at once, so the status then reflects
        // the install directory problem.
        String name = mInstallText.getText().trim();
        status.setValid(validator.isValidDetails("RESIN_HOME", name));
        if (status.isError())
            return status;

        // Reached only when the install directory passed; the same status object is then set from
        // the JAVA_HOME check.
        name = mJavaHomeText.getText().trim();
        status.setValid(validator.isValidDetails("JAVA_HOME", name));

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
