/*
 * Builds a preference tab with two rows, each holding a text field and a browse button, one for
 * the Tomcat installation directory and one for the JDK home. initializeFrom copies the
 * CATALINA_HOME and JAVA_HOME properties of the install's ServerConfiguration into the fields.
 * performApply writes them back, storing the installation directory under both SERVER_HOME and
 * CATALINA_HOME, and validateStatus checks the trimmed field text with the configuration's
 * Validator. Each text edit calls updateServerConfigurationDialog. setDefaults instead replaces
 * the install's configuration with a fresh one from the registered Tomcat5 server. createControl
 * must run before the other methods, since they dereference the widget fields it assigns.
 */
package com.m7.wide.eclipse.debugger.ui.preferences;

import com.m7.wide.appserver.ApplicationServerManager;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.appserver.Validator;
import com.m7.wide.appserver.tomcat.Tomcat5ApplicationServer;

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
 * First Application Server configuration tab for Tomcat5. It controls how
 * Tomcat is started. The user can select a specific JDK to run the application
 * server.
 * 
 */
@SuppressWarnings("|Member|")
public class Tomcat5PropertiesTab extends AbstractServerConfigurationTab {

	// Help ID for tomcat tab
	private static final String HELP_ID = "tomcat_properties_help_id"; //$NON-NLS-1$

	// JRE (JavaHome) label and text
	private Button mJavaHomeButton;
	/**
	 * Holds the JAVA_HOME path that performApply stores and validateStatus checks.
	 */
	private Text mJavaHomeText;
	private Label mJavaHomeLabel; 

	// Tomcat Installation Root (CATALINA_HOME)
	private Button mInstallBrowseButton;
	/**
	 * Holds the single installation path that performApply writes to both SERVER_HOME and
	 * CATALINA_HOME.
	 */
	private Text mInstallText;
	private Label mInstallLabel;

	/**
	 * Stacks two row composites in a one-column top layout, installation directory first and JDK
	 * home second, each in its own two-column grid.
	 */
	public void createControl(Composite parent) {
		// Font and color
		Font font = parent.getFont();

		// Top level composite
		Composite comp = new Composite(parent, SWT.NONE);
		setControl(comp);
		GridData gd = new GridData(GridData.FILL_BOTH);
		comp.setLayoutData(gd);
		comp.setFont(font);
		GridLayout topLayout = new GridLayout();
		comp.setLayout(topLayout);

		// Set the help
		SwtUtil.setHelp(comp, HELP_ID);

		// Zero margins keep this row's edges aligned with the JDK row built the same way below.
		Composite installDirComp = new Composite(comp, SWT.NONE);
		GridLayout installLayout = new GridLayout();
		installLayout.numColumns = 2;
		installLayout.marginHeight = 0;
		installLayout.marginWidth = 0;
		installDirComp.setLayout(installLayout);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		installDirComp.setLayoutData(gd);
		installDirComp.setFont(font);

		// Tomcat Installation directory label and Text + browse button
		mInstallLabel = new Label(installDirComp, SWT.NONE);
		// The label spans both columns, so the text field and browse button share the next grid
		// row.
		mInstallLabel.setText(ServerConfigMessages
				.getString("Tomcat5Tab.InstallationDirectory")); //$NON-NLS-1$
		gd = new GridData();
		gd.horizontalSpan = 2;
		mInstallLabel.setLayoutData(gd);
		mInstallLabel.setFont(font);
		mInstallText = new Text(installDirComp, SWT.SINGLE | SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		mInstallText.setLayoutData(gd);
		mInstallText.setFont(font);
		// Each edit notifies the dialog, and this includes edits made by the browse handler,
		// because SWT's Text.setText also fires a modify event.
		mInstallText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent evt) {
				updateServerConfigurationDialog();
			}
		});
		mInstallBrowseButton = createPushButton(installDirComp,
				ServerConfigMessages.getString("Tomcat5Tab.InstallationBrowse"), null); //$NON-NLS-1$
		mInstallBrowseButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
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

		// JRE (JavaHome) label and text
		mJavaHomeLabel = new Label(javaHomeComp, SWT.NONE);
		mJavaHomeLabel.setText(ServerConfigMessages.getString("Tomcat5Tab.JavaHome")); //$NON-NLS-1$
		gd = new GridData();
		gd.horizontalSpan = 2;
		mJavaHomeLabel.setLayoutData(gd);
		mJavaHomeLabel.setFont(font);
		mJavaHomeText = new Text(javaHomeComp, SWT.SINGLE | SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		mJavaHomeText.setLayoutData(gd);
		mJavaHomeText.setFont(font);
		mJavaHomeText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent evt) {
				updateServerConfigurationDialog();
			}
		});
		mJavaHomeButton = createPushButton(javaHomeComp,
				ServerConfigMessages.getString("Tomcat5Tab.JdkInstallationBrowse"), null); //$NON-NLS-1$
		mJavaHomeButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				handleJdkBrowseButtonSelected();
			}
		});
	}

	/**
	 * Prompt the user to choose a JDK install directory.
	 */
	protected void handleJdkBrowseButtonSelected() {
		// Opens a directory chooser and copies the chosen path into the JDK field; a cancelled
		// dialog returns null and leaves the field unchanged.
		DirectoryDialog dialog = new DirectoryDialog(getShell());
		dialog.setMessage(ServerConfigMessages.getString("Tomcat5Tab.Select_a_JDK_install_directory")); //$NON-NLS-1$
		String currentWorkingDir = mJavaHomeText.getText();
		// A blank or nonexistent path is not used as the start directory, so the dialog opens at
		// its own default location.
		if (!currentWorkingDir.trim().equals("")) { //$NON-NLS-1$
			File path = new File(currentWorkingDir);
			if (path.exists())
				dialog.setFilterPath(currentWorkingDir);
		}
		String selectedDirectory = dialog.open();
		if (selectedDirectory != null) {
			mJavaHomeText.setText(selectedDirectory);
		}
	}

	/**
	 * Prompt the user to choose an Installation directory for Tomcat.
	 */
	protected void handleInstallBrowseButtonSelected() {
		// Works like the JDK chooser above, but reads and writes the installation field.
		DirectoryDialog dialog = new DirectoryDialog(getShell());
		dialog.setMessage(ServerConfigMessages.getString("Tomcat5Tab.Select_a_Tomcat_install_directory")); //$NON-NLS-1$
		String currentWorkingDir = mInstallText.getText();
		if (!currentWorkingDir.trim().equals("")) { //$NON-NLS-1$
			File path = new File(currentWorkingDir);
			if (path.exists())
				dialog.setFilterPath(currentWorkingDir);
		}
		String selectedDirectory = dialog.open();
		if (selectedDirectory != null) {
			mInstallText.setText(selectedDirectory);
		}
	}

	/**
	 * Load defaults from Tomcat5ApplicationServer bean.
	 */
	public void setDefaults(ApplicationServerInstall serverInstall) {		
        // Finds the registered Tomcat5 server by the same name getName returns; the assert is only
        // checked when assertions are enabled, otherwise a missing server fails at
        // createServerConfiguration.
        String serverName = Tomcat5ApplicationServer.name();
        Tomcat5ApplicationServer server = (Tomcat5ApplicationServer) ApplicationServerManager.getInstance().getServerByName(serverName);
        assert server != null;

        // Create a server configuration bean and load any defaults
        ServerConfiguration serverConfig = server.createServerConfiguration();
        // loadDefaults may set CONFIG, which generateConfigFileName reads next.
        serverConfig.loadDefaults();

        // Overwrites CONFIG with a path that does not name an existing file.
        String configFile = generateConfigFileName(serverConfig); // never return null
        serverConfig.setProperty("CONFIG", configFile);	        
        
        // Hand the new server configuration to the server install
    	serverInstall.setServerConfiguration(serverConfig);
	}

	/**
	 * Returns "" when CONFIG is unset, and returns CONFIG unchanged when it is not an existing
	 * file. Otherwise it strips the text from the last ".xml" onward and appends a counter.
	 * Example: if /srv/server.xml and /srv/server1.xml exist, the result is /srv/server2.xml. A
	 * name without ".xml", such as server.conf, becomes server.conf1.xml.
	 */
	private String generateConfigFileName(ServerConfiguration serverConfig) // with extension .xml
	{	
		int number;
		
		String configText = (String) serverConfig.getProperty("CONFIG"); //$NON-NLS-1$
		if (configText != null)
		{
			File config = new File(configText);
			if (config.isFile())
			{
				number = 1;
				File path = config.getParentFile();
				assert path != null;
				String name = config.getName();
				int i = name.lastIndexOf(".xml");
				if (i != -1)
					name = name.substring(0, i);
				
				config = new File(path, name + number +".xml");				
				
				// The pre-increment raises the counter before each new name is built, and the loop
				// stops at the first number with no file present.
				while (config.isFile())
					config = new File(path, name + ++number +".xml");										
			}
			
			return config.getPath();
		}
		else
			return "";
	}
	
	/**
	 * Initialize fields.
	 */
	public void initializeFrom(ApplicationServerInstall serverInstall) {
		// Fills the installation field first, then the JDK field.
		ServerConfiguration config = serverInstall.getServerConfiguration();
		updateTomcatInstallConfig(config);
		updateJdkInstallConfig(config);
	}

	/**
	 * Display the Tomcat installation directory specified.
	 */
	protected void updateTomcatInstallConfig(ServerConfiguration config) {
		// A missing property is shown as an empty field instead of passing null to setText.
		String installText = (String) config.getProperty("CATALINA_HOME"); //$NON-NLS-1$
		if (installText == null) {
			installText = ""; //$NON-NLS-1$
		}
		mInstallText.setText(installText);
	}

	/**
	 * Display the JDK (java_home) directory specified.
	 */
	protected void updateJdkInstallConfig(ServerConfiguration config) {
		String javaHome = (String) config.getProperty("JAVA_HOME"); //$NON-NLS-1$
		if (javaHome == null) {
			javaHome = ""; //$NON-NLS-1$
		}
		mJavaHomeText.setText(javaHome);
	}

	/**
	 * Store any information in the serverConfig.
	 */
	public void performApply(ApplicationServerInstall serverInstall) {
		ServerConfiguration config = serverInstall.getServerConfiguration();
		// Stores the untrimmed text, while validateStatus checks the trimmed text.
		config.setProperty("SERVER_HOME", mInstallText.getText()); //$NON-NLS-1$
		config.setProperty("CATALINA_HOME", mInstallText.getText()); //$NON-NLS-1$
		config.setProperty("JAVA_HOME", mJavaHomeText.getText()); //$NON-NLS-1$
	}

	/**
	 * Get the sorting name for this tab.
	 */
	public String getName() {
		return Tomcat5ApplicationServer.name();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.m7.wide.eclipse.debugger.ui.preferences.
	 * AbstractServerConfigurationTab#validateStatus()
	 */
	@Override
	@SuppressWarnings("|Member|")
	public IStatus validateStatus(ApplicationServerInstall serverInstall) {
		// Checks CATALINA_HOME first and returns at once if it fails, so a passing JAVA_HOME check
		// cannot overwrite that failure. When the first check passes, the JAVA_HOME result becomes
		// the status.
		StatusInfo status = new StatusInfo();
		ServerConfiguration config = serverInstall.getServerConfiguration();
		Validator validator = config.getValidator();

		// Validate the home directory
		String name = mInstallText.getText().trim();
		status.setValid(validator.isValidDetails("CATALINA_HOME", name)); //$NON-NLS-1$
		if (status.isError())
			return status;

		// Validate the Java directory
		name = mJavaHomeText.getText().trim();
		status.setValid(validator.isValidDetails("JAVA_HOME", name)); //$NON-NLS-1$
		return status;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.m7.wide.eclipse.debugger.ui.preferences.AbstractServerConfigurationTab
	 * #getHelpId()
	 */
	public String getHelpId() {
		// Uses the same help ID string as Tomcat5ConfigTab.
		return HELP_ID;
	}

}
