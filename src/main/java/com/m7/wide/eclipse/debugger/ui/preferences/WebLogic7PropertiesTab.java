/*
 * Builds an SWT form for editing WebLogic 7 server settings: BEA home, server home, JDK and domain
 * directories, user and password, server name, and listen address and port. initializeFrom copies
 * string properties from the install's ServerConfiguration into the text fields, performApply
 * writes the trimmed field text back under property keys, and validateStatus checks the current
 * field text key by key with the configuration's Validator. Each text field's modify listener
 * calls updateServerConfigurationDialog, so typing, browsing and loading all pass through that
 * hook. createControl must run before the other instance methods that touch widgets, because it
 * assigns every widget field they use.
 */
package com.m7.wide.eclipse.debugger.ui.preferences;

import com.m7.wide.appserver.ApplicationServerManager;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.appserver.Validator;
import com.m7.wide.appserver.weblogic.WebLogic7ApplicationServer;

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

public class WebLogic7PropertiesTab extends AbstractServerConfigurationTab {

	/**
	 * Help context id attached to the top composite in createControl and also returned by
	 * getHelpId, so both refer to the same help entry.
	 */
	private static final String HELP_ID = "weblogic7_properties_help_id"; //$NON-NLS-1$

	private Label mBeaHomeLabel;

	private Text mBeaHomeText;

	private Button mBeaHomeBrowseButton;

	private Label mServerHomeLabel;

	private Text mServerHomeText;

	private Button mServerHomeBrowseButton;

	private Label mJdkInstallDirLabel;

	private Text mJdkInstallDirText;

	private Button mJdkInstallDirBrowseButton;

	private Label mDomainLabel;

	private Text mDomainText;

	private Button mDomainBrowseButton;

	private Label mUserLabel;

	private Text mUserText;

	private Label mPasswordLabel;

	/**
	 * Created with SWT.PASSWORD in createControl, so its contents are masked on screen; its text
	 * is still read and written as a plain string.
	 */
	private Text mPasswordText;

	private Label mServerLabel;

	private Text mServerText;

	private Label mAddressLabel;

	private Text mAddressText;

	private Label mPortLabel;

	private Text mPortText;

	public WebLogic7PropertiesTab() {
		super();
	}

	/**
	 * Lays out seven stacked composites inside one top composite: four directory rows,
	 * user/password, server name, and address/port. Every text field gets the same modify
	 * listener, so any edit reaches updateServerConfigurationDialog.
	 */
	public void createControl(Composite parent) {
		Font font = parent.getFont();
		Composite control = new Composite(parent, SWT.NONE);
		// Registers the new composite as this tab's control, so the rest of the dialog can host
		// it; child widgets below are all created under it.
		setControl(control);
		// FILL_BOTH with both grabs lets the tab take all space its parent offers instead of
		// shrinking to its preferred size.
		GridData gd = new GridData(GridData.FILL_BOTH | GridData.GRAB_HORIZONTAL
				| GridData.GRAB_VERTICAL | GridData.VERTICAL_ALIGN_FILL);
		control.setLayoutData(gd);
		control.setFont(font);
		GridLayout topLayout = new GridLayout();
		control.setLayout(topLayout);
		SwtUtil.setHelp(control, HELP_ID);

		//install Dir
		Composite installDirComp = new Composite(control, SWT.NONE);
		GridLayout installLayout = new GridLayout();
		// Two columns hold a text field and its browse button side by side; zero margins keep the
		// rows flush with the top composite.
		installLayout.numColumns = 2;
		installLayout.marginHeight = 0;
		installLayout.marginWidth = 0;
		installDirComp.setLayout(installLayout);
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		installDirComp.setLayoutData(gridData);
		installDirComp.setFont(font);

		mBeaHomeLabel = new Label(installDirComp, SWT.NONE);
		mBeaHomeLabel.setText(ServerConfigMessages
				.getString("WebLogic7Tab.BeaHome")); //$NON-NLS-1$
		gridData = new GridData();
		// Spanning both columns puts the label on its own row, so the text field and button start
		// together on the next row.
		gridData.horizontalSpan = 2;
		mBeaHomeLabel.setLayoutData(gridData);
		mBeaHomeLabel.setFont(font);

		//install Dir text field
		mBeaHomeText = new Text(installDirComp, SWT.SINGLE | SWT.BORDER);
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		mBeaHomeText.setLayoutData(gridData);
		mBeaHomeText.setFont(font);
		mBeaHomeText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent evt) {
				updateServerConfigurationDialog();
			}
		});

		mBeaHomeBrowseButton = createPushButton(installDirComp,
				ServerConfigMessages.getString("WebLogic7Tab.BeaHomeBrowse"), null); //$NON-NLS-1$

		//add listeners for buttons
		mBeaHomeBrowseButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				handleBeaHomeBrowseButtonSelected();
			}
		});

		//server home Dir
		Composite serverHomeDirComp = new Composite(control, SWT.NONE);
		GridLayout serverHomeLayout = new GridLayout();
		serverHomeLayout.numColumns = 2;
		serverHomeLayout.marginHeight = 0;
		serverHomeLayout.marginWidth = 0;
		serverHomeDirComp.setLayout(serverHomeLayout);
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		serverHomeDirComp.setLayoutData(gridData);
		serverHomeDirComp.setFont(font);

		mServerHomeLabel = new Label(serverHomeDirComp, SWT.NONE);
		mServerHomeLabel.setText(ServerConfigMessages
				.getString("WebLogic7Tab.ServerHome")); //$NON-NLS-1$
		gridData = new GridData();
		gridData.horizontalSpan = 2;
		mServerHomeLabel.setLayoutData(gridData);
		mServerHomeLabel.setFont(font);

		//server home Dir text field
		mServerHomeText = new Text(serverHomeDirComp, SWT.SINGLE | SWT.BORDER);
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		mServerHomeText.setLayoutData(gridData);
		mServerHomeText.setFont(font);
		mServerHomeText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent evt) {
				updateServerConfigurationDialog();
			}
		});

		mServerHomeBrowseButton = createPushButton(serverHomeDirComp,
				ServerConfigMessages.getString("WebLogic7Tab.ServerHomeBrowse"), null); //$NON-NLS-1$

		//add listeners for buttons
		mServerHomeBrowseButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				handleServerHomeBrowseButtonSelected();
			}
		});

		//JDK Install Dir

		Composite jdkInstallDirComp = new Composite(control, SWT.NONE);
		GridLayout jdkInstallLayout = new GridLayout();
		jdkInstallLayout.numColumns = 2;
		jdkInstallLayout.marginHeight = 0;
		jdkInstallLayout.marginWidth = 0;
		jdkInstallDirComp.setLayout(jdkInstallLayout);
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		jdkInstallDirComp.setLayoutData(gridData);
		jdkInstallDirComp.setFont(font);

		mJdkInstallDirLabel = new Label(jdkInstallDirComp, SWT.NONE);
		mJdkInstallDirLabel.setText(ServerConfigMessages
				.getString("WebLogic7Tab.JdkHome")); //$NON-NLS-1$
		gridData = new GridData();
		gridData.horizontalSpan = 2;
		mJdkInstallDirLabel.setLayoutData(gridData);
		mJdkInstallDirLabel.setFont(font);

		//JDK install Dir text field
		mJdkInstallDirText = new Text(jdkInstallDirComp, SWT.SINGLE | SWT.BORDER);
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		mJdkInstallDirText.setLayoutData(gridData);
		mJdkInstallDirText.setFont(font);
		mJdkInstallDirText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent evt) {
				updateServerConfigurationDialog();
			}
		});

		mJdkInstallDirBrowseButton = createPushButton(jdkInstallDirComp,
				ServerConfigMessages.getString("WebLogic7Tab.JdkInstallDirBrowse"), //$NON-NLS-1$
				null);

		//add listeners for buttons
		mJdkInstallDirBrowseButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				handleJdkInstallDirBrowseButtonSelected();
			}
		});

		//Domain properties
		Composite domain = new Composite(control, SWT.NONE);
		GridLayout domainLayout = new GridLayout();
		domainLayout.numColumns = 2;
		domainLayout.marginHeight = 0;
		domainLayout.marginWidth = 0;
		domain.setLayout(domainLayout);
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		domain.setLayoutData(gridData);
		domain.setFont(font);

		//domain label
		mDomainLabel = new Label(domain, SWT.NONE);
		mDomainLabel.setText(ServerConfigMessages
				.getString("WebLogic7Tab.Domain")); //$NON-NLS-1$
		gridData = new GridData();
		gridData.horizontalSpan = 2;
		mDomainLabel.setLayoutData(gridData);
		mDomainLabel.setFont(font);

		//domain text field
		mDomainText = new Text(domain, SWT.SINGLE | SWT.BORDER);
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		mDomainText.setLayoutData(gridData);
		mDomainText.setFont(font);
		mDomainText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent evt) {
				updateServerConfigurationDialog();
			}
		});
		//domain button
		mDomainBrowseButton = createPushButton(domain,
				ServerConfigMessages.getString("WebLogic7Tab.DomainBrowse"), null); //$NON-NLS-1$

		//add listeners
		mDomainBrowseButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				handleDomainBrowseButtonSelected();
			}
		});

		//User/Password properties
		Composite user = new Composite(control, SWT.NONE);
		GridLayout userLayout = new GridLayout();
		userLayout.numColumns = 2;
		userLayout.marginHeight = 0;
		userLayout.marginWidth = 0;
		user.setLayout(userLayout);
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		user.setLayoutData(gridData);
		user.setFont(font);

		//user label
		mUserLabel = new Label(user, SWT.NONE);
		mUserLabel.setText(ServerConfigMessages
				.getString("WebLogic7Tab.User")); //$NON-NLS-1$
		// In this two-column block the labels fill the first row and the fields the second, so the
		// user label sits above the user field and the password label above the password field.
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.horizontalSpan = 1;
		mUserLabel.setLayoutData(gridData);
		mUserLabel.setFont(font);

		//password label
		mPasswordLabel = new Label(user, SWT.NONE);
		mPasswordLabel.setText(ServerConfigMessages
				.getString("WebLogic7Tab.Password")); //$NON-NLS-1$
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.horizontalSpan = 1;
		mPasswordLabel.setLayoutData(gridData);
		mPasswordLabel.setFont(font);

		//user text field
		mUserText = new Text(user, SWT.SINGLE | SWT.BORDER);
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.horizontalSpan = 1;
		mUserText.setLayoutData(gridData);
		mUserText.setFont(font);
		mUserText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent evt) {
				updateServerConfigurationDialog();
			}
		});

		//password text field
		mPasswordText = new Text(user, SWT.SINGLE | SWT.BORDER | SWT.PASSWORD);
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.horizontalSpan = 1;
		mPasswordText.setLayoutData(gridData);
		mPasswordText.setFont(font);
		mPasswordText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent evt) {
				updateServerConfigurationDialog();
			}
		});

		//server properties

		Composite server = new Composite(control, SWT.NONE);
		GridLayout serverLayout = new GridLayout();
		// One column stacks the server name label above its field, since this row has no browse
		// button.
		serverLayout.numColumns = 1;
		serverLayout.marginHeight = 0;
		serverLayout.marginWidth = 0;
		server.setLayout(serverLayout);
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		server.setLayoutData(gridData);
		server.setFont(font);

		//server label
		mServerLabel = new Label(server, SWT.NONE);
		mServerLabel.setText(ServerConfigMessages
				.getString("WebLogic7Tab.Server")); //$NON-NLS-1$
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		mServerLabel.setLayoutData(gridData);
		mServerLabel.setFont(font);

		//server text field
		mServerText = new Text(server, SWT.SINGLE | SWT.BORDER);
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.horizontalSpan = 1;
		mServerText.setLayoutData(gridData);
		mServerText.setFont(font);
		mServerText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent evt) {
				updateServerConfigurationDialog();
			}
		});

		//server address/port properties

		Composite address = new Composite(control, SWT.NONE);
		GridLayout addressLayout = new GridLayout();
		// Same two-row arrangement as the user block: address and port labels above, then the
		// address and port fields beneath them.
		addressLayout.numColumns = 2;
		addressLayout.marginHeight = 0;
		addressLayout.marginWidth = 0;
		address.setLayout(addressLayout);
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		address.setLayoutData(gridData);
		address.setFont(font);

		//address label
		mAddressLabel = new Label(address, SWT.NONE);
		mAddressLabel.setText(ServerConfigMessages
				.getString("WebLogic7Tab.Address")); //$NON-NLS-1$
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.horizontalSpan = 1;
		mAddressLabel.setLayoutData(gridData);
		mAddressLabel.setFont(font);

		//port label
		mPortLabel = new Label(address, SWT.NONE);
		mPortLabel.setText(ServerConfigMessages.getString("WebLogic7Tab.Port")); //$NON-NLS-1$
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.horizontalSpan = 1;
		mPortLabel.setLayoutData(gridData);
		mPortLabel.setFont(font);

		//address text field
		mAddressText = new Text(address, SWT.SINGLE | SWT.BORDER);
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.horizontalSpan = 1;
		mAddressText.setLayoutData(gridData);
		mAddressText.setFont(font);
		mAddressText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent evt) {
				updateServerConfigurationDialog();
			}
		});

		//port text field
		mPortText = new Text(address, SWT.SINGLE | SWT.BORDER);
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.horizontalSpan = 1;
		mPortText.setLayoutData(gridData);
		mPortText.setFont(font);
		mPortText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent evt) {
				updateServerConfigurationDialog();
			}
		});

		//vertical spacer
		createVerticalSpacer(control, 1);
	}

	/**
	 * Opens a directory chooser seeded with the current domain text and copies the chosen path
	 * back into the field, which fires its modify listener.
	 */
	protected void handleDomainBrowseButtonSelected() {
		DirectoryDialog dialog = new DirectoryDialog(getShell());
		dialog
				.setMessage(ServerConfigMessages
						.getString("WebLogic7Tab.Domain.Select_a_Domain_directory")); //$NON-NLS-1$ 		
		// set the filter path to the current domain location (if any)
		String currentWorkingDir = mDomainText.getText();
		// Blank or whitespace-only text skips seeding, so the dialog opens at its platform default
		// location.
		if (!currentWorkingDir.trim().equals("")) { //$NON-NLS-1$
			// check we're not about to pass in an invalid filepath
			File path = new File(currentWorkingDir);
			// A typed path that does not exist on disk is not passed as the filter path; the
			// dialog then opens at its default location as if the field were blank.
			if (path.exists()) {
				dialog.setFilterPath(currentWorkingDir);
			}
		}
		// open returns null when the user cancels, in which case the field keeps its old text and
		// no modify event fires.
		String selectedDirectory = dialog.open();
		if (selectedDirectory != null) {
			mDomainText.setText(selectedDirectory);
		}
	}

	/**
	 * Same seeding and copy-back steps as the domain handler, applied to the JDK install field.
	 */
	protected void handleJdkInstallDirBrowseButtonSelected() {
		DirectoryDialog dialog = new DirectoryDialog(getShell());
		dialog
				.setMessage(ServerConfigMessages
						.getString("WebLogic7Tab.JdkInstall.Select_a_JDK_install_directory")); //$NON-NLS-1$ 		
		// set the filter path to the current JDK location (if any)
		String currentWorkingDir = mJdkInstallDirText.getText();
		if (!currentWorkingDir.trim().equals("")) { //$NON-NLS-1$
			// check we're not about to pass in an invalid filepath
			File path = new File(currentWorkingDir);
			if (path.exists()) {
				dialog.setFilterPath(currentWorkingDir);
			}
		}
		String selectedDirectory = dialog.open();
		if (selectedDirectory != null) {
			mJdkInstallDirText.setText(selectedDirectory);
		}
	}

	/**
	 * Same seeding and copy-back steps as the domain handler, applied to the BEA home field.
	 */
	protected void handleBeaHomeBrowseButtonSelected() {
		DirectoryDialog dialog = new DirectoryDialog(getShell());
		dialog
				.setMessage(ServerConfigMessages
						.getString("WebLogic7Tab.BeaHome.Select_a_&BeaHome_install_directory")); //$NON-NLS-1$ 		
		// set the filter path to the current BEA home location (if any)
		String currentWorkingDir = mBeaHomeText.getText();
		if (!currentWorkingDir.trim().equals("")) { //$NON-NLS-1$
			// check we're not about to pass in an invalid filepath
			File path = new File(currentWorkingDir);
			if (path.exists()) {
				dialog.setFilterPath(currentWorkingDir);
			}
		}
		String selectedDirectory = dialog.open();
		if (selectedDirectory != null) {
			mBeaHomeText.setText(selectedDirectory);
		}
	}

	/**
	 * Same seeding and copy-back steps as the domain handler, applied to the server home field.
	 */
	protected void handleServerHomeBrowseButtonSelected() {
		DirectoryDialog dialog = new DirectoryDialog(getShell());
		dialog
				.setMessage(ServerConfigMessages
						.getString("WebLogic7Tab.ServerHome.Select_a_ServerHome_directory")); //$NON-NLS-1$ 		
		// set the filter path to the current server home location (if any)
		String currentWorkingDir = mServerHomeText.getText();
		if (!currentWorkingDir.trim().equals("")) { //$NON-NLS-1$
			// check we're not about to pass in an invalid filepath
			File path = new File(currentWorkingDir);
			if (path.exists()) {
				dialog.setFilterPath(currentWorkingDir);
			}
		}
		String selectedDirectory = dialog.open();
		if (selectedDirectory != null) {
			mServerHomeText.setText(selectedDirectory);
		}
	}

	/**
	 * Replaces the install's configuration with a fresh one filled by loadDefaults from the
	 * WebLogic 7 server registered under the name getName also returns. It does not touch the
	 * widgets; the fields show the new values only once initializeFrom is called.
	 */
	public void setDefaults(ApplicationServerInstall serverInstall) {

		String serverName = WebLogic7ApplicationServer.name();
		WebLogic7ApplicationServer server = (WebLogic7ApplicationServer)ApplicationServerManager
				.getInstance().getServerByName(serverName);
		// The assert is checked only when assertions are enabled; otherwise a missing server
		// reaches createServerConfiguration as null and throws NullPointerException there. A
		// registered server of another class fails earlier, at the cast.
		assert server != null;
		ServerConfiguration serverConfig = server.createServerConfiguration();
		serverConfig.loadDefaults();
		serverInstall.setServerConfiguration(serverConfig);
	}

	/**
	 * Fills every field from the install's current configuration. Each setText fires that field's
	 * modify listener, so updateServerConfigurationDialog runs once per field, nine times in a
	 * row.
	 */
	public void initializeFrom(ApplicationServerInstall serverInstall) {
		ServerConfiguration config = serverInstall.getServerConfiguration();

		updateBeaHomeConfig(config);
		updateServerHomeConfig(config);
		updateJdkInstallConfig(config);
		updateDomainConfig(config);
		updateAddressConfig(config);
		updatePortConfig(config);
		updateServerConfig(config);
		updateUserConfig(config);
		updatePasswordConfig(config);
	}

	//configuration update methods
	protected void updateBeaHomeConfig(ServerConfiguration serverConfig) {
		// The cast expects every property to be stored as a String, which performApply keeps by
		// always writing strings; a non-String value would throw ClassCastException here.
		String beaHome = (String) serverConfig
				.getProperty("BEA_HOME"); //$NON-NLS-1$
		// A missing property becomes empty text, because SWT Text.setText rejects null with
		// IllegalArgumentException. For example, a new configuration without BEA_HOME shows an
		// empty BEA home field.
		if (beaHome == null) {
			beaHome = ""; //$NON-NLS-1$
		}
		mBeaHomeText.setText(beaHome);
	}

	protected void updateServerHomeConfig(ServerConfiguration serverConfig) {
		String serverHome = (String) serverConfig
				.getProperty("BEA_SERVER_HOME"); //$NON-NLS-1$
		if (serverHome == null) {
			serverHome = ""; //$NON-NLS-1$
		}
		mServerHomeText.setText(serverHome);
	}

	protected void updateJdkInstallConfig(ServerConfiguration serverConfig) {
		String jdkInstallDir = (String) serverConfig
				.getProperty("JDK_HOME"); //$NON-NLS-1$
		if (jdkInstallDir == null) {
			jdkInstallDir = ""; //$NON-NLS-1$
		}
		mJdkInstallDirText.setText(jdkInstallDir);
	}

	protected void updateDomainConfig(ServerConfiguration serverConfig) {
		String domain = (String) serverConfig
				.getProperty("DOMAIN_DIRECTORY"); //$NON-NLS-1$
		if (domain == null) {
			domain = ""; //$NON-NLS-1$
		}
		mDomainText.setText(domain);
	}

	protected void updateAddressConfig(ServerConfiguration serverConfig) {
		String address = (String) serverConfig
				.getProperty("LISTEN_ADDRESS"); //$NON-NLS-1$
		if (address == null) {
			address = ""; //$NON-NLS-1$
		}
		mAddressText.setText(address);
	}

	protected void updatePortConfig(ServerConfiguration serverConfig) {
		String port = (String) serverConfig
				.getProperty("LISTEN_PORT"); //$NON-NLS-1$
		if (port == null) {
			port = ""; //$NON-NLS-1$
		}
		mPortText.setText(port);
	}

	protected void updateServerConfig(ServerConfiguration serverConfig) {
		String serverName = (String) serverConfig
				.getProperty("SERVER_NAME"); //$NON-NLS-1$
		if (serverName == null) {
			serverName = ""; //$NON-NLS-1$
		}
		mServerText.setText(serverName);
	}
	
	protected void updateUserConfig(
			ServerConfiguration serverConfig) {
		String user = (String) serverConfig
				.getProperty("USER_NAME"); //$NON-NLS-1$
		if (user == null) {
			user = ""; //$NON-NLS-1$
		}
		mUserText.setText(user);
	}

	protected void updatePasswordConfig(
			ServerConfiguration serverConfig) {
		String password = (String) serverConfig
				.getProperty("PASSWORD"); //$NON-NLS-1$
		if (password == null) {
			password = ""; //$NON-NLS-1$
		}
		mPasswordText.setText(password);
	}

	/**
	 * Copies each field into the configuration after trimming, so a field holding " /opt/bea " is
	 * stored as "/opt/bea". The port is stored as text and is never parsed to a number here.
	 */
	public void performApply(ApplicationServerInstall serverInstall) {
		ServerConfiguration config = serverInstall.getServerConfiguration();

		config.setProperty("SERVER_HOME", mBeaHomeText.getText() //$NON-NLS-1$
				.trim());
		config.setProperty("BEA_HOME", mBeaHomeText.getText() //$NON-NLS-1$
				.trim());

		// The server home field is stored under BEA_SERVER_HOME, the key updateServerHomeConfig
		// reads back.
		config.setProperty("BEA_SERVER_HOME", //$NON-NLS-1$
				mServerHomeText.getText().trim());
		config.setProperty("JDK_HOME", mJdkInstallDirText.getText() //$NON-NLS-1$
				.trim());
		config.setProperty("DOMAIN_DIRECTORY", //$NON-NLS-1$
				mDomainText.getText().trim());
		config.setProperty("LISTEN_ADDRESS", //$NON-NLS-1$
				mAddressText.getText().trim());
		config.setProperty("LISTEN_PORT", mPortText.getText().trim()); //$NON-NLS-1$
		config.setProperty("SERVER_NAME", mServerText.getText().trim()); //$NON-NLS-1$
		
		config.setProperty("USER_NAME", mUserText.getText() //$NON-NLS-1$
				.trim());
		// The password is trimmed like the other fields, so leading or trailing spaces typed into
		// it are not stored.
		config.setProperty("PASSWORD", mPasswordText.getText() //$NON-NLS-1$
				.trim());
		
	}

	public String getName() {
		return WebLogic7ApplicationServer.name();
	}

	/**
	 * Reads the widgets instead of the stored configuration, so it judges edits that have not yet
	 * been applied. Keys are checked in a fixed order: BEA home, server home, JDK, domain, server
	 * name, user, address, then port; the first failing check ends the method. The password field
	 * is not passed to the validator.
	 */
	@Override
	public IStatus validateStatus(ApplicationServerInstall serverInstall) {

		StatusInfo status = new StatusInfo();
		ServerConfiguration config = serverInstall.getServerConfiguration();
		// The validator comes from the configuration itself, so the rules for each key follow
		// whatever configuration the install currently holds, including one just replaced by
		// setDefaults.
		Validator validator = config.getValidator();

		String beaHome = mBeaHomeText.getText().trim();
		// Each check overwrites the status with the validator's answer for one key; only the last
		// answer set before returning is reported.
		status.setValid(validator.isValidDetails("BEA_HOME", //$NON-NLS-1$
				beaHome));
		// Returning at the first error means a later bad field is reported only after the earlier
		// ones pass; for example, an invalid port is shown only once BEA home through address are
		// all accepted.
		if (status.isError())
			return status;

		String serverHome = mServerHomeText.getText().trim();
		// The server home text is checked under the key SERVER_HOME, while performApply stores
		// that text under BEA_SERVER_HOME.
		status.setValid(validator.isValidDetails("SERVER_HOME", //$NON-NLS-1$
				serverHome));
		if (status.isError())
			return status;

		String jdkHome = mJdkInstallDirText.getText().trim();
		status
				.setValid(validator.isValidDetails("JDK_HOME", //$NON-NLS-1$
						jdkHome));
		if (status.isError())
			return status;
		
		String domain = mDomainText.getText().trim();
		status.setValid(validator.isValidDetails("DOMAIN_DIRECTORY", domain)); //$NON-NLS-1$
		if (status.isError()) 
			return status;
		
		String serverName = mServerText.getText().trim();
		status.setValid(validator.isValidDetails("SERVER_NAME", serverName)); //$NON-NLS-1$
		if (status.isError()) 
			return status;
		
		String userName = mUserText.getText().trim();
		status.setValid(validator.isValidDetails("USER_NAME", userName)); //$NON-NLS-1$
		if (status.isError()) 
			return status;
		
		String address = mAddressText.getText().trim();
		status.setValid(validator.isValidDetails("LISTEN_ADDRESS", address)); //$NON-NLS-1$
		if (status.isError()) 
			return status;
		
		String port = mPortText.getText().trim();
		status.setValid(validator.isValidDetails("LISTEN_PORT", port)); //$NON-NLS-1$
		if (status.isError()) 
			return status;
		
		// Reached only when every checked key passed, so this status carries the port check's
		// result.
		return status;
	}

	public String getHelpId() {
		return HELP_ID;
	}

}
