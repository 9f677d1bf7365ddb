/*
 * Builds a preference tab of SWT widgets for WebLogic 9 server settings (install directories,
 * domain, credentials, server name, listen address and port), loads them from a
 * ServerConfiguration, writes them back and validates them. createControl must run before
 * initializeFrom, performApply or validateStatus, because those methods read and write the text
 * widgets it creates. Each text field's modify listener calls updateServerConfigurationDialog, so
 * edits made by the user, by the browse handlers or by initializeFrom all trigger a dialog update.
 * The property keys are string literals repeated across the load, apply and validate paths, so a
 * key must be changed in every place for values to round-trip.
 */
package com.m7.wide.eclipse.debugger.ui.preferences;

import com.m7.wide.appserver.ApplicationServerManager;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.appserver.Validator;
import com.m7.wide.appserver.weblogic.WebLogic9ApplicationServer;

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

public class WebLogic9PropertiesTab extends AbstractServerConfigurationTab {

	/**
	 * Registered on the top composite in createControl and returned by getHelpId, so both places
	 * always report the same help context.
	 */
	private static final String HELP_ID = "weblogic9_properties_help_id"; //$NON-NLS-1$

	/*
	 *	UI contols presented on the main control.
	 */
	
	private Label 	mBeaHomeLabel;  
	/**
	 * Each directory setting is a label, a single-line text and a browse button; the text holds
	 * the value and the button's handler only writes into that text.
	 */
	private Text 	mBeaHomeText;
	private Button 	mBeaHomeBrowseButton;
	
	private Label 	mServerHomeLabel;  
	private Text 	mServerHomeText;
	private Button 	mServerHomeBrowseButton;
	
	private Label 	mJdkInstallDirLabel;  
	private Text 	mJdkInstallDirText;
	private Button 	mJdkInstallDirBrowseButton;
	
	private Label	mDomainLabel;
	private Text	mDomainText;
	private Button	mDomainBrowseButton;
	
	/**
	 * User and password have no browse buttons; the password text is created with SWT.PASSWORD so
	 * its characters are masked.
	 */
	private Label 	mUserLabel;
	private Text	mUserText;
	private Label 	mPasswordLabel;
	private Text	mPasswordText;
	
	private Label 	mServerLabel;
	private Text	mServerText;
	
	/**
	 * Address and port are plain text; the port is kept and stored as a string and is not parsed
	 * here.
	 */
	private Label 	mAddressLabel;
	private Text	mAddressText;
	private Label 	mPortLabel;
	private Text	mPortText;
	
	/**
	 * Create the control layout for the tab.
	 * 
	 * @param parent the parent of the composite
	 */
	public void createControl(Composite parent) {
		
		// The parent's font is reused for every composite, label and text created below so the tab
		// matches its container.
		Font font = parent.getFont();
		Composite control = new Composite(parent, SWT.NONE);
		// The top composite is registered as this tab's control before any children are built, so
		// getControl already returns it while the layout is assembled.
		setControl(control);
		GridData gd = new GridData(GridData.FILL_BOTH);

		control.setLayoutData(gd);
		control.setFont(font);
		
		GridLayout topLayout = new GridLayout();
		control.setLayout(topLayout);
		
		SwtUtil.setHelp(control, HELP_ID);
		
		/*
		 *	BEA Home Directory
		 */
		Composite installDirComp = new Composite(control, SWT.NONE);
		// Two columns with zero margins: the label spans both columns on the first row, and the
		// text and browse button share the second row, with the text taking the spare width.
		GridLayout installLayout = new GridLayout();
		installLayout.numColumns = 2;
		installLayout.marginHeight = 0;
		installLayout.marginWidth = 0;
		installDirComp.setLayout(installLayout);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		installDirComp.setLayoutData(gd);
		installDirComp.setFont(font);
		
		mBeaHomeLabel = new Label(installDirComp, SWT.NONE);
		mBeaHomeLabel.setText(ServerConfigMessages.getString("WebLogic9Tab.BeaHome")); //$NON-NLS-1$
		gd = new GridData();
		// Spanning two columns puts the label on its own row above the text field and button.
		gd.horizontalSpan = 2;
		mBeaHomeLabel.setLayoutData(gd);
		mBeaHomeLabel.setFont(font);
		
		mBeaHomeText = new Text(installDirComp, SWT.SINGLE | SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		mBeaHomeText.setLayoutData(gd);
		mBeaHomeText.setFont(font);
		// Any change to the text, including setText from initializeFrom or a browse handler,
		// refreshes the enclosing dialog.
		mBeaHomeText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent evt) {
				updateServerConfigurationDialog();
			}
		});
		
		// The button is placed in the second column of the row after the text, because GridLayout
		// fills cells in creation order.
		mBeaHomeBrowseButton = createPushButton(installDirComp, ServerConfigMessages.getString("WebLogic9Tab.BeaHomeBrowse"), null); //$NON-NLS-1$
		mBeaHomeBrowseButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				handleBeaHomeBrowseButtonSelected();
			}
		});
		
		/*
		 *	Server Home Directory
		 */
		Composite serverHomeDirComp = new Composite(control, SWT.NONE);
		GridLayout serverHomeLayout = new GridLayout();
		serverHomeLayout.numColumns = 2;
		serverHomeLayout.marginHeight = 0;
		serverHomeLayout.marginWidth = 0;
		serverHomeDirComp.setLayout(serverHomeLayout);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		serverHomeDirComp.setLayoutData(gd);
		serverHomeDirComp.setFont(font);
		
		mServerHomeLabel = new Label(serverHomeDirComp, SWT.NONE);
		mServerHomeLabel.setText(ServerConfigMessages.getString("WebLogic9Tab.ServerHome")); //$NON-NLS-1$
		gd = new GridData();
		gd.horizontalSpan = 2;
		mServerHomeLabel.setLayoutData(gd);
		mServerHomeLabel.setFont(font);
		
		mServerHomeText = new Text(serverHomeDirComp, SWT.SINGLE | SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		mServerHomeText.setLayoutData(gd);
		mServerHomeText.setFont(font);
		mServerHomeText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent evt) {
				updateServerConfigurationDialog();
			}
		});
		
		mServerHomeBrowseButton = createPushButton(serverHomeDirComp, ServerConfigMessages.getString("WebLogic9Tab.ServerHomeBrowse"), null); //$NON-NLS-1$
		mServerHomeBrowseButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				handleServerHomeBrowseButtonSelected();
			}
		});
		
		/*
		 *	JDK Install Directory
		 */
		Composite jdkInstallDirComp = new Composite(control, SWT.NONE);
		GridLayout jdkInstallLayout = new GridLayout();
		jdkInstallLayout.numColumns = 2;
		jdkInstallLayout.marginHeight = 0;
		jdkInstallLayout.marginWidth = 0;
		jdkInstallDirComp.setLayout(jdkInstallLayout);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		jdkInstallDirComp.setLayoutData(gd);
		jdkInstallDirComp.setFont(font);
		
		mJdkInstallDirLabel = new Label(jdkInstallDirComp, SWT.NONE);
		mJdkInstallDirLabel.setText(ServerConfigMessages.getString("WebLogic9Tab.JdkHome")); //$NON-NLS-1$
		gd = new GridData();
		gd.horizontalSpan = 2;
		mJdkInstallDirLabel.setLayoutData(gd);
		mJdkInstallDirLabel.setFont(font);

		mJdkInstallDirText = new Text(jdkInstallDirComp, SWT.SINGLE | SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		mJdkInstallDirText.setLayoutData(gd);
		mJdkInstallDirText.setFont(font);
		mJdkInstallDirText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent evt) {
				updateServerConfigurationDialog();
			}
		});
		
		mJdkInstallDirBrowseButton = createPushButton(jdkInstallDirComp, ServerConfigMessages.getString("WebLogic9Tab.JdkInstallDirBrowse"), null); //$NON-NLS-1$
		mJdkInstallDirBrowseButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				handleJdkInstallDirBrowseButtonSelected();
			}
		});		
				
		/*
		 * Domain
		 */
		Composite domain = new Composite(control, SWT.NONE);
		GridLayout domainLayout = new GridLayout();
		domainLayout.numColumns = 2;
		domainLayout.marginHeight = 0;
		domainLayout.marginWidth = 0;
		domain.setLayout(domainLayout);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		domain.setLayoutData(gd);
		domain.setFont(font);
		
		mDomainLabel = new Label(domain, SWT.NONE);
		mDomainLabel.setText(ServerConfigMessages.getString("WebLogic9Tab.Domain")); //$NON-NLS-1$
		gd = new GridData();
		gd.horizontalSpan = 2;
		mDomainLabel.setLayoutData(gd);
		mDomainLabel.setFont(font);

		mDomainText = new Text(domain, SWT.SINGLE | SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		mDomainText.setLayoutData(gd);
		mDomainText.setFont(font);
		mDomainText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent evt) {
				updateServerConfigurationDialog();
			}
		});
		
		mDomainBrowseButton = createPushButton(domain, ServerConfigMessages.getString("WebLogic9Tab.DomainBrowse"), null); //$NON-NLS-1$
		mDomainBrowseButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				handleDomainBrowseButtonSelected();
			}
		});		
		
		/*
		 * User/Pass
		 */
		Composite user = new Composite(control, SWT.NONE);
		// Two labels are created first and then two texts, so GridLayout puts the labels on row
		// one and each text directly under its label; reordering these creations would misalign
		// them.
		GridLayout userLayout = new GridLayout();
		userLayout.numColumns = 2;
		userLayout.marginHeight = 0;
		userLayout.marginWidth = 0;
		user.setLayout(userLayout);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		user.setLayoutData(gd);
		user.setFont(font);
		
		mUserLabel = new Label(user, SWT.NONE);
		mUserLabel.setText(ServerConfigMessages.getString("WebLogic9Tab.User")); //$NON-NLS-1$
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 1;
		mUserLabel.setLayoutData(gd);
		mUserLabel.setFont(font);
		
		mPasswordLabel = new Label(user, SWT.NONE);
		mPasswordLabel.setText(ServerConfigMessages.getString("WebLogic9Tab.Password")); //$NON-NLS-1$
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 1;
		mPasswordLabel.setLayoutData(gd);
		mPasswordLabel.setFont(font);

		mUserText = new Text(user, SWT.SINGLE | SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 1;
		mUserText.setLayoutData(gd);
		mUserText.setFont(font);
		mUserText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent evt) {
				updateServerConfigurationDialog();
			}
		});

		// SWT.PASSWORD masks the typed characters but the plain value is still returned by getText
		// and saved by performApply.
		mPasswordText = new Text(user, SWT.SINGLE | SWT.BORDER | SWT.PASSWORD);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 1;
		mPasswordText.setLayoutData(gd);
		mPasswordText.setFont(font);
		mPasswordText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent evt) {
				updateServerConfigurationDialog();
			}
		});
		
		/*
		 * Server
		 */
		Composite server = new Composite(control, SWT.NONE);
		GridLayout serverLayout = new GridLayout();
		// A single column stacks the server label above its text field.
		serverLayout.numColumns = 1;
		serverLayout.marginHeight = 0;
		serverLayout.marginWidth = 0;
		server.setLayout(serverLayout);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		server.setLayoutData(gd);
		server.setFont(font);
		
		mServerLabel = new Label(server, SWT.NONE);
		mServerLabel.setText(ServerConfigMessages.getString("WebLogic9Tab.Server")); //$NON-NLS-1$
		gd = new GridData(GridData.FILL_HORIZONTAL);
		mServerLabel.setLayoutData(gd);
		mServerLabel.setFont(font);

		mServerText = new Text(server, SWT.SINGLE | SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 1;
		mServerText.setLayoutData(gd);
		mServerText.setFont(font);
		mServerText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent evt) {
				updateServerConfigurationDialog();
			}
		});
		
		/*
		 * Address/Port
		 */
		Composite address = new Composite(control, SWT.NONE);
		// Same arrangement as the user and password row: both labels, then both texts, giving
		// address on the left and port on the right.
		GridLayout addressLayout = new GridLayout();
		addressLayout.numColumns = 2;
		addressLayout.marginHeight = 0;
		addressLayout.marginWidth = 0;
		address.setLayout(addressLayout);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		address.setLayoutData(gd);
		address.setFont(font);
		
		mAddressLabel = new Label(address, SWT.NONE);
		mAddressLabel.setText(ServerConfigMessages.getString("WebLogic9Tab.Address")); //$NON-NLS-1$
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 1;
		mAddressLabel.setLayoutData(gd);
		mAddressLabel.setFont(font);
		
		mPortLabel = new Label(address, SWT.NONE);
		mPortLabel.setText(ServerConfigMessages.getString("WebLogic9Tab.Port")); //$NON-NLS-1$
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 1;
		mPortLabel.setLayoutData(gd);
		mPortLabel.setFont(font);

		mAddressText = new Text(address, SWT.SINGLE | SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 1;
		mAddressText.setLayoutData(gd);
		mAddressText.setFont(font);
		mAddressText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent evt) {
				updateServerConfigurationDialog();
			}
		});

		mPortText = new Text(address, SWT.SINGLE | SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 1;
		mPortText.setLayoutData(gd);
		mPortText.setFont(font);
		mPortText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent evt) {
				updateServerConfigurationDialog();
			}
		});	
		
		/*
		 *	Add trailing spacer
		 */
		this.createVerticalSpacer(control, 1);
	
	}
		
	/**
	 * Prompts the user to select a folder and updates the domain field
	 * with the selection.
	 */
	protected void handleDomainBrowseButtonSelected() {
		
		// The dialog is parented to the tab's shell so it opens modal over the preference dialog.
		DirectoryDialog dialog = new DirectoryDialog(getShell());
		dialog.setMessage(ServerConfigMessages.getString("WebLogic9Tab.Domain.Select_a_Domain_directory")); //$NON-NLS-1$
		String currentWorkingDir = mDomainText.getText();
		// The start folder is preset only when the field is non-blank and names an existing path;
		// otherwise the dialog keeps its default start location. The untrimmed text is used for
		// the File check.
		if (!currentWorkingDir.trim().equals("")) { //$NON-NLS-1$
			File path = new File(currentWorkingDir);
			if (path.exists())
				dialog.setFilterPath(currentWorkingDir);
		}
		// open returns null when the user cancels, in which case the field keeps its current
		// value.
		String selectedDirectory = dialog.open();
		if (selectedDirectory != null) {          			
			// setText fires the field's modify listener, so the dialog is updated after a
			// selection.
			mDomainText.setText(selectedDirectory);
		}	
	}
	
	/**
	 * Prompts the user to select a folder and updates the jdk install directory
	 * with the selection.
	 */
	protected void handleJdkInstallDirBrowseButtonSelected() {
		
		// Same flow as the domain handler, applied to the JDK install directory field.
		DirectoryDialog dialog = new DirectoryDialog(getShell());
		dialog.setMessage(ServerConfigMessages.getString("WebLogic9Tab.JdkInstall.Select_a_JDK_install_directory")); //$NON-NLS-1$
		String currentWorkingDir = mJdkInstallDirText.getText();
		if (!currentWorkingDir.trim().equals("")) { //$NON-NLS-1$
			File path = new File(currentWorkingDir);
			if (path.exists())
				dialog.setFilterPath(currentWorkingDir);
		}
		String selectedDirectory = dialog.open();
		if (selectedDirectory != null) {          			
			mJdkInstallDirText.setText(selectedDirectory);
		}	
	}

	/**
	 * Prompts the user to select a folder and updates the BEA Home directory
	 * with the selection.
	 */
	protected void handleBeaHomeBrowseButtonSelected() {
		
		// Same flow as the domain handler, applied to the BEA home field.
		DirectoryDialog dialog = new DirectoryDialog(getShell());
		dialog.setMessage(ServerConfigMessages.getString("WebLogic9Tab.BeaHome.Select_a_BeaHome_install_directory")); //$NON-NLS-1$
		String currentWorkingDir = mBeaHomeText.getText();
		if (!currentWorkingDir.trim().equals("")) { //$NON-NLS-1$
			File path = new File(currentWorkingDir);
			if (path.exists())
				dialog.setFilterPath(currentWorkingDir);
		}
		String selectedDirectory = dialog.open();
		if (selectedDirectory != null) {          			
			mBeaHomeText.setText(selectedDirectory);
		}	
	}
	
	/**
	 * Prompts the user to select a folder and updates the server home directory
	 * with the selection.
	 */
	protected void handleServerHomeBrowseButtonSelected() {
		
		// Same flow as the domain handler, applied to the server home field.
		DirectoryDialog dialog = new DirectoryDialog(getShell());
		dialog.setMessage(ServerConfigMessages.getString("WebLogic9Tab.ServerHome.Select_a_ServerHome_directory")); //$NON-NLS-1$
		String currentWorkingDir = mServerHomeText.getText();
		if (!currentWorkingDir.trim().equals("")) { //$NON-NLS-1$
			File path = new File(currentWorkingDir);
			if (path.exists())
				dialog.setFilterPath(currentWorkingDir);
		}
		String selectedDirectory = dialog.open();
		if (selectedDirectory != null) {          			
			mServerHomeText.setText(selectedDirectory);
		}	
	}
	
	/**
	 * @see AbstractServerConfigurationTab#setDefaults(ApplicationServerInstall)
	 */
	public void setDefaults(ApplicationServerInstall serverInstall) {
		
	    	// Looks up the registered server by the same name that getName returns.
	    	String serverName = WebLogic9ApplicationServer.name();
	    	WebLogic9ApplicationServer server = (WebLogic9ApplicationServer)
	    		ApplicationServerManager.getInstance().getServerByName(serverName);
	    	// The assert is checked only when assertions are enabled; without them a missing
	    	// server surfaces as a NullPointerException on the next line.
	    	assert(server != null);
	    	
	    	// A fresh configuration is created and filled with defaults, then replaces the
	    	// install's configuration, so a later initializeFrom shows those defaults.
	    	ServerConfiguration serverConfig = server.createServerConfiguration();
	    	serverConfig.loadDefaults();
	    	serverInstall.setServerConfiguration(serverConfig);
	}

	/**
	 * @see AbstractServerConfigurationTab#initializeFrom(ApplicationServerInstall)
	 */
	public void initializeFrom(ApplicationServerInstall serverInstall) {
		
		// Each helper below reads one property key and copies it into its text field; the order
		// does not matter because the fields are independent.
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

	protected void updateBeaHomeConfig(ServerConfiguration serverConfig) {
		// The property is cast to String, so a non-String value throws ClassCastException; a null
		// becomes an empty string because SWT Text.setText rejects null.
		String beaHome = (String) serverConfig.getProperty("BEA_HOME"); //$NON-NLS-1$
		if(beaHome == null)
			beaHome = ""; //$NON-NLS-1$
		mBeaHomeText.setText(beaHome);
	}

	protected void updateServerHomeConfig(ServerConfiguration serverConfig) {
		// Reads BEA_SERVER_HOME, the same key performApply writes from the server home field.
		String serverHome = (String) serverConfig.getProperty("BEA_SERVER_HOME"); //$NON-NLS-1$
		if(serverHome == null)
			serverHome = ""; //$NON-NLS-1$
		mServerHomeText.setText(serverHome);
	}

	protected void updateJdkInstallConfig(ServerConfiguration serverConfig) {
		// Reads JDK_HOME; a missing value leaves the field blank.
		String jdkInstallDir = (String) serverConfig.getProperty("JDK_HOME"); //$NON-NLS-1$
		if(jdkInstallDir == null)
			jdkInstallDir = ""; //$NON-NLS-1$
		mJdkInstallDirText.setText(jdkInstallDir);
	}

	protected void updateDomainConfig(ServerConfiguration serverConfig) {
		// Reads DOMAIN_DIRECTORY; a missing value leaves the field blank.
		String domain = (String) serverConfig.getProperty("DOMAIN_DIRECTORY"); //$NON-NLS-1$
		if(domain == null)
			domain = ""; //$NON-NLS-1$
		mDomainText.setText(domain);
	}

	protected void updateAddressConfig(ServerConfiguration serverConfig) {
		String address = (String) serverConfig.getProperty("LISTEN_ADDRESS"); //$NON-NLS-1$
		if(address == null)
			address = ""; //$NON-NLS-1$
		mAddressText.setText(address);
	}
	
	protected void updatePortConfig(ServerConfiguration serverConfig) {
		// The port is read back as a String, matching how performApply stores it, for example
		// "7001".
		String port = (String) serverConfig.getProperty("LISTEN_PORT"); //$NON-NLS-1$
		if(port == null)
			port = ""; //$NON-NLS-1$
		mPortText.setText(port);
	}
	
	protected void updateServerConfig(ServerConfiguration serverConfig) {
		String serverName = (String) serverConfig.getProperty("SERVER_NAME"); //$NON-NLS-1$
		if(serverName == null)
			serverName = ""; //$NON-NLS-1$
		mServerText.setText(serverName);
	}
		
	protected void updateUserConfig(ServerConfiguration serverConfig) {
		String user = (String) serverConfig.getProperty("USER_NAME"); //$NON-NLS-1$
		if(user == null)
			user = ""; //$NON-NLS-1$
		mUserText.setText(user);
	}

	protected void updatePasswordConfig(ServerConfiguration serverConfig) {
		// The stored password is copied into the masked field as plain text.
		String password = (String) serverConfig.getProperty("PASSWORD"); //$NON-NLS-1$
		if(password == null)
			password = ""; //$NON-NLS-1$
		mPasswordText.setText(password);
	}

	/**
	 * @see AbstractServerConfigurationTab#performApply(ApplicationServerInstall)
	 */
	public void performApply(ApplicationServerInstall serverInstall) {
		
		// Writes into the install's existing configuration object in place; every value is trimmed
		// first, so " 7001 " is stored as "7001" and a blank field is stored as an empty string.
		ServerConfiguration config = serverInstall.getServerConfiguration();
		// The BEA home text is stored under both SERVER_HOME and BEA_HOME; initializeFrom reads
		// only BEA_HOME back into the field.
		config.setProperty("SERVER_HOME", mBeaHomeText.getText().trim()); //$NON-NLS-1$
		config.setProperty("BEA_HOME", mBeaHomeText.getText().trim()); //$NON-NLS-1$
		config.setProperty("BEA_SERVER_HOME", mServerHomeText.getText().trim()); //$NON-NLS-1$
		config.setProperty("JDK_HOME", mJdkInstallDirText.getText().trim()); //$NON-NLS-1$
		config.setProperty("DOMAIN_DIRECTORY", mDomainText.getText().trim()); //$NON-NLS-1$
		config.setProperty("LISTEN_ADDRESS", mAddressText.getText().trim()); //$NON-NLS-1$
		config.setProperty("LISTEN_PORT", mPortText.getText().trim()); //$NON-NLS-1$
		config.setProperty("SERVER_NAME", mServerText.getText().trim()); //$NON-NLS-1$
		config.setProperty("USER_NAME", mUserText.getText().trim()); //$NON-NLS-1$
		// The password is trimmed like the other fields before it is stored.
		config.setProperty("PASSWORD", mPasswordText.getText().trim()); //$NON-NLS-1$
	}

	/**
	 * @see AbstractServerConfigurationTab#getName()
	 */
	public String getName() {
		// Returns the same name setDefaults uses to look up the server in
		// ApplicationServerManager.
		return WebLogic9ApplicationServer.name();
	}
	
	/**
	 * 
	 * @param serverInstall
	 * @return the result of validation
	 */
	@Override
	public IStatus validateStatus(ApplicationServerInstall serverInstall) {
		
		// Validates the current widget contents rather than the saved configuration, so unsaved
		// edits are checked using the configuration's validator.
		StatusInfo status = new StatusInfo();
		ServerConfiguration config = serverInstall.getServerConfiguration();
		Validator validator = config.getValidator();
		
		String beaHome = mBeaHomeText.getText().trim();
		// The result of isValidDetails is passed to setValid for the key and trimmed text; if that
		// marks an error, validation stops here.
		status.setValid(validator.isValidDetails("BEA_HOME", beaHome)); //$NON-NLS-1$
		if(status.isError())
			return status;
		
		String serverHome = mServerHomeText.getText().trim();
		// Fields are checked in a fixed order (BEA home, server home, JDK, domain, server name,
		// user, address, port) and the first error is returned, so only the earliest failing field
		// is reported.
		status.setValid(validator.isValidDetails("BEA_SERVER_HOME", serverHome)); //$NON-NLS-1$
		if(status.isError())
			return status;

		String jdkHome = mJdkInstallDirText.getText().trim();
		status.setValid(validator.isValidDetails("JDK_HOME", jdkHome)); //$NON-NLS-1$
		if(status.isError())
			return status;
		
		String domain = mDomainText.getText().trim();
		status.setValid(validator.isValidDetails("DOMAIN_DIRECTORY", domain)); //$NON-NLS-1$
		if(status.isError())
			return status;
		
		String serverName = mServerText.getText().trim();
		status.setValid(validator.isValidDetails("SERVER_NAME", serverName)); //$NON-NLS-1$
		if(status.isError())
			return status;
		
		String userName = mUserText.getText().trim();
		// The password field is not passed to the validator; the user name check is followed
		// directly by the address check.
		status.setValid(validator.isValidDetails("USER_NAME", userName)); //$NON-NLS-1$
		if(status.isError())
			return status;
		
		String address = mAddressText.getText().trim();
		status.setValid(validator.isValidDetails("LISTEN_ADDRESS", address)); //$NON-NLS-1$
		if(status.isError())
			return status;

		String port = mPortText.getText().trim();
		// The port is validated as its trimmed text under LISTEN_PORT, the same key performApply
		// writes.
		status.setValid(validator.isValidDetails("LISTEN_PORT", port)); //$NON-NLS-1$
		if(status.isError())
			return status;

		// Reached only when no check reported an error; the status holds the result of the last
		// setValid call, for the port.
		return status;
	}
	
	/**
	 * Returns the context ID that createControl registered on the tab's control.
	 */
	public String getHelpId() {
		return HELP_ID;
	}
}
