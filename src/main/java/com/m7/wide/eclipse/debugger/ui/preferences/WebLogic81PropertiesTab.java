/*
 * Builds a preferences tab for editing the WebLogic 8.1 settings of an application server install:
 * BEA home, server home, JDK directory, domain directory, server name, user, password, listen
 * address and port. createControl lays out one text field per setting, and every text field
 * reports each edit through updateServerConfigurationDialog, so the surrounding dialog is
 * refreshed as the user types. initializeFrom copies properties of the install's
 * ServerConfiguration into the fields, performApply writes the trimmed field contents back under
 * property keys, and validateStatus asks the configuration's Validator about the fields one by
 * one. The text fields exist only after createControl has run, so initializeFrom, performApply and
 * validateStatus depend on it being called first. setDefaults swaps in a fresh default
 * configuration taken from the registered WebLogic 8.1 server.
 */
package com.m7.wide.eclipse.debugger.ui.preferences;

import com.m7.wide.appserver.ApplicationServerManager;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.appserver.Validator;
import com.m7.wide.appserver.weblogic.WebLogic81ApplicationServer;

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
 * The tab keeps no copy of the configuration: the widgets are its only state, and they are read
 * and written against whichever ApplicationServerInstall each call receives.
 */
public class WebLogic81PropertiesTab extends AbstractServerConfigurationTab
{
	/**
	 * Help context id attached to the top composite in createControl and also returned by
	 * getHelpId, so both report the same id.
	 */
	private static final String HELP_ID = "weblogic81_properties_help_id"; //$NON-NLS-1$

	// Weblogic Bea Home
    private Label mBeaHomeLabel;
    /**
     * Shows the BEA_HOME property, is read back by performApply, and is the first field checked in
     * validateStatus.
     */
    private Text mBeaHomeText;
    private Button mBeaHomeBrowseButton;

    // Weblogic Server Home
    private Label mServerHomeLabel;
    /**
     * Shows and stores the BEA_SERVER_HOME property.
     */
    private Text mServerHomeText;
    private Button mServerHomeBrowseButton;

    // JDK Install dir
    private Label mJdkInstallDirLabel;
    /**
     * Shows and stores the JDK_HOME property.
     */
    private Text mJdkInstallDirText;
    private Button mJdkInstallDirBrowseButton;

    // Domain
    private Label mDomainLabel;
    /**
     * Shows and stores the DOMAIN_DIRECTORY property.
     */
    private Text mDomainText;
    private Button mDomainBrowseButton;
    
    // User and password 
    private Label mUserLabel;
    private Label mPasswordLabel;
    private Text mUserText;
    /**
     * Created with SWT.PASSWORD so typed characters are masked; its value is trimmed on apply like
     * every other field, so leading or trailing spaces in a password are dropped when stored under
     * PASSWORD.
     */
    private Text mPasswordText;

    // Weblogic Server Name
    private Label mServerLabel;
    /**
     * Shows and stores the SERVER_NAME property; this row has no browse button.
     */
    private Text mServerText;

    // Address and Port 
    private Label mAddressLabel;
    private Label mPortLabel;
    private Text mAddressText;
    /**
     * Holds LISTEN_PORT as a plain string; nothing in this tab parses it as a number.
     */
    private Text mPortText;

    

	@Override
	public void createControl(Composite parent) 
	{
		Font font = parent.getFont();

		// setControl hands the new composite to the base class as this tab's control before any
		// child rows are added to it.
		Composite control = new Composite(parent, SWT.NONE);
		setControl(control);
		
		// FILL_BOTH lets the tab grow with its parent in both directions, while each row composite
		// below fills only horizontally.
		GridData gd = new GridData(GridData.FILL_BOTH);
		control.setLayoutData(gd);
		control.setFont(font);
		
		// The default GridLayout has one column, so each row composite created below stacks
		// vertically in creation order.
		GridLayout topLayout = new GridLayout();
		control.setLayout(topLayout);
		SwtUtil.setHelp(control, HELP_ID);

		// =======================================================================
        // Bea home and browse
        // +==================================================================+
		// | Bea Home: [ (Text field) ] [ Browse... ]						  |
        // +==================================================================+
        Composite installDirComp = new Composite(control, SWT.NONE);
        GridLayout installLayout = new GridLayout();
        // Two columns: the label spans both columns on its own line, then the text field and the
        // Browse button share the next line.
        installLayout.numColumns = 2;
        // Zero margins on the inner layout keep each row's edges lined up with the outer layout
        // instead of adding a second inset.
        installLayout.marginHeight = 0;
        installLayout.marginWidth = 0;
        installDirComp.setLayout(installLayout);
        GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
        installDirComp.setLayoutData(gridData);
        installDirComp.setFont(font);

        mBeaHomeLabel = new Label(installDirComp, SWT.NONE);
        mBeaHomeLabel.setText(ServerConfigMessages.getString("WebLogic81Tab.BeaHome")); //$NON-NLS-1$
        gridData = new GridData();
        gridData.horizontalSpan = 2;
        mBeaHomeLabel.setLayoutData(gridData);
        mBeaHomeLabel.setFont(font);

        mBeaHomeText = new Text(installDirComp, SWT.SINGLE | SWT.BORDER);
        gridData = new GridData(GridData.FILL_HORIZONTAL);
        mBeaHomeText.setLayoutData(gridData);
        mBeaHomeText.setFont(font);
        // The listener fires on every change, including programmatic setText from initializeFrom
        // or a browse handler, so the dialog is refreshed after each one.
        mBeaHomeText.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent evt)
            {
                updateServerConfigurationDialog();
            }
        });
        mBeaHomeBrowseButton = createPushButton(installDirComp, ServerConfigMessages.getString("WebLogic81Tab.BeaHomeBrowse"), null); //$NON-NLS-1$
        mBeaHomeBrowseButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent evt)
            {
                handleBeaHomeBrowseButtonSelected();
            }
        });


        // =======================================================================
        // Server Home and browse
        // +==================================================================+
		// | Server Home: [ (Text field) ] [ Browse... ]					  |
        // +===================================================================
        Composite serverHomeDirComp = new Composite(control, SWT.NONE);
        // Same label, field and Browse button arrangement as the BEA home row.
        GridLayout serverHomeLayout = new GridLayout();
        serverHomeLayout.numColumns = 2;
        serverHomeLayout.marginHeight = 0;
        serverHomeLayout.marginWidth = 0;
        serverHomeDirComp.setLayout(serverHomeLayout);
        gridData = new GridData(GridData.FILL_HORIZONTAL);
        serverHomeDirComp.setLayoutData(gridData);
        serverHomeDirComp.setFont(font);

        mServerHomeLabel = new Label(serverHomeDirComp, SWT.NONE);
        mServerHomeLabel.setText(ServerConfigMessages.getString("WebLogic81Tab.ServerHome")); //$NON-NLS-1$
        gridData = new GridData();
        gridData.horizontalSpan = 2;
        mServerHomeLabel.setLayoutData(gridData);
        mServerHomeLabel.setFont(font);

        mServerHomeText = new Text(serverHomeDirComp, SWT.SINGLE | SWT.BORDER);
        gridData = new GridData(GridData.FILL_HORIZONTAL);
        mServerHomeText.setLayoutData(gridData);
        mServerHomeText.setFont(font);
        mServerHomeText.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent evt)
            {
                updateServerConfigurationDialog();
            }
        });
        mServerHomeBrowseButton = createPushButton(serverHomeDirComp, ServerConfigMessages.getString("WebLogic81Tab.ServerHomeBrowse"), null); //$NON-NLS-1$
        mServerHomeBrowseButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent evt)
            {
                handleServerHomeBrowseButtonSelected();
            }
        });
        
        // =======================================================================
        // Jdk dir install and browse
        // +==================================================================+
		// | JDK install dir: [ (Text field) ] [ Browse... ]				  |
        // +===================================================================
        Composite jdkInstallDirComp = new Composite(control, SWT.NONE);
        // Same label, field and Browse button arrangement as the BEA home row.
        GridLayout jdkInstallLayout = new GridLayout();
        jdkInstallLayout.numColumns = 2;
        jdkInstallLayout.marginHeight = 0;
        jdkInstallLayout.marginWidth = 0;
        jdkInstallDirComp.setLayout(jdkInstallLayout);
        gridData = new GridData(GridData.FILL_HORIZONTAL);
        jdkInstallDirComp.setLayoutData(gridData);
        jdkInstallDirComp.setFont(font);

        mJdkInstallDirLabel = new Label(jdkInstallDirComp, SWT.NONE);
        mJdkInstallDirLabel.setText(ServerConfigMessages.getString("WebLogic81Tab.JdkHome")); //$NON-NLS-1$
        gridData = new GridData();
        gridData.horizontalSpan = 2;
        mJdkInstallDirLabel.setLayoutData(gridData);
        mJdkInstallDirLabel.setFont(font);

        mJdkInstallDirText = new Text(jdkInstallDirComp, SWT.SINGLE | SWT.BORDER);
        gridData = new GridData(GridData.FILL_HORIZONTAL);
        mJdkInstallDirText.setLayoutData(gridData);
        mJdkInstallDirText.setFont(font);
        mJdkInstallDirText.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent evt)
            {
                updateServerConfigurationDialog();
            }
        });
        mJdkInstallDirBrowseButton = createPushButton(jdkInstallDirComp, ServerConfigMessages.getString("WebLogic81Tab.JdkInstallDirBrowse"), null); //$NON-NLS-1$
        mJdkInstallDirBrowseButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent evt)
            {
                handleJdkInstallDirBrowseButtonSelected();
            }
        });

        
        // =======================================================================
        // Domain name and browse
        // +==================================================================+
		// | Domain: [ (Text field) ] [ Browse... ]						       |
        // +==================================================================+
        Composite domain = new Composite(control, SWT.NONE);
        // Same label, field and Browse button arrangement as the BEA home row.
        GridLayout domainLayout = new GridLayout();
        domainLayout.numColumns = 2;
        domainLayout.marginHeight = 0;
        domainLayout.marginWidth = 0;
        domain.setLayout(domainLayout);
        gridData = new GridData(GridData.FILL_HORIZONTAL);
        domain.setLayoutData(gridData);
        domain.setFont(font);

        mDomainLabel = new Label(domain, SWT.NONE);
        mDomainLabel.setText(ServerConfigMessages.getString("WebLogic81Tab.Domain")); //$NON-NLS-1$
        gridData = new GridData();
        gridData.horizontalSpan = 2;
        mDomainLabel.setLayoutData(gridData);
        mDomainLabel.setFont(font);

        mDomainText = new Text(domain, SWT.SINGLE | SWT.BORDER);
        gridData = new GridData(GridData.FILL_HORIZONTAL);
        mDomainText.setLayoutData(gridData);
        mDomainText.setFont(font);
        mDomainText.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent evt)
            {
                updateServerConfigurationDialog();
            }
        });
        
        mDomainBrowseButton = createPushButton(domain, ServerConfigMessages.getString("WebLogic81Tab.DomainBrowse"), null); //$NON-NLS-1$
        mDomainBrowseButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent evt)
            {
                handleDomainBrowseButtonSelected();
            }
        });
        
        // =======================================================================
        // User / Password 
        // +==================================================================+
		// | User:  [       (Text field)       ]  Password: [ (Text field) ]  |
        // +==================================================================+
        Composite user = new Composite(control, SWT.NONE);
        GridLayout userLayout = new GridLayout();
        // With two columns the grid fills row by row in creation order: the user and password
        // labels take the first line and the two text fields the second, so each label sits above
        // its own field.
        userLayout.numColumns = 2;
        userLayout.marginHeight = 0;
        userLayout.marginWidth = 0;
        user.setLayout(userLayout);
        gridData = new GridData(GridData.FILL_HORIZONTAL);
        user.setLayoutData(gridData);
        user.setFont(font);
        
        mUserLabel = new Label(user, SWT.NONE);
        mUserLabel.setText(ServerConfigMessages.getString("WebLogic81Tab.User")); //$NON-NLS-1$
        gridData = new GridData(GridData.FILL_HORIZONTAL);
        gridData.horizontalSpan = 1;
        mUserLabel.setLayoutData(gridData);
        mUserLabel.setFont(font);
        
        mPasswordLabel = new Label(user, SWT.NONE);
        mPasswordLabel.setText(ServerConfigMessages.getString("WebLogic81Tab.Password")); //$NON-NLS-1$
        gridData = new GridData(GridData.FILL_HORIZONTAL);
        gridData.horizontalSpan = 1;
        mPasswordLabel.setLayoutData(gridData);
        mPasswordLabel.setFont(font);
        
        mUserText = new Text(user, SWT.SINGLE | SWT.BORDER);
        gridData = new GridData(GridData.FILL_HORIZONTAL);
        gridData.horizontalSpan = 1;
        mUserText.setLayoutData(gridData);
        mUserText.setFont(font);
        mUserText.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent evt)
            {
                updateServerConfigurationDialog();
            }
        });
        
        // SWT.PASSWORD masks the input on screen; the text returned by getText is still the actual
        // characters typed.
        mPasswordText = new Text(user, SWT.SINGLE | SWT.BORDER | SWT.PASSWORD);
        gridData = new GridData(GridData.FILL_HORIZONTAL);
        gridData.horizontalSpan = 1;
        mPasswordText.setLayoutData(gridData);
        mPasswordText.setFont(font);
        mPasswordText.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent evt)
            {
                updateServerConfigurationDialog();
            }
        });
        
        
     // =======================================================================
        // Server
        // +==================================================================+
		// | Server:  [       (Text field)       ]                          |
        // +==================================================================+
        Composite server = new Composite(control, SWT.NONE);
        GridLayout serverLayout = new GridLayout();
        // One column, so the label sits above the field instead of beside it.
        serverLayout.numColumns = 1;
        serverLayout.marginHeight = 0;
        serverLayout.marginWidth = 0;
        server.setLayout(serverLayout);
        gridData = new GridData(GridData.FILL_HORIZONTAL);
        server.setLayoutData(gridData);
        server.setFont(font);
        
        mServerLabel = new Label(server, SWT.NONE);
        mServerLabel.setText(ServerConfigMessages.getString("WebLogic81Tab.Server")); //$NON-NLS-1$
        gridData = new GridData(GridData.FILL_HORIZONTAL);
        mServerLabel.setLayoutData(gridData);
        mServerLabel.setFont(font);

        mServerText = new Text(server, SWT.SINGLE | SWT.BORDER);
        gridData = new GridData(GridData.FILL_HORIZONTAL);
        gridData.horizontalSpan = 1;
        mServerText.setLayoutData(gridData);
        mServerText.setFont(font);
        mServerText.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent evt)
            {
                updateServerConfigurationDialog();
            }
        });
        


        // =======================================================================
        // Address and Port
        // +==================================================================+
		// | Address:  [       (Text field)       ]  Port: [ (Text field) ]         |
        // +==================================================================+
        Composite address = new Composite(control, SWT.NONE);
        GridLayout addressLayout = new GridLayout();
        // Same two-column fill as the user row: both labels on the first line, address and port
        // fields on the second.
        addressLayout.numColumns = 2;
        addressLayout.marginHeight = 0;
        addressLayout.marginWidth = 0;
        address.setLayout(addressLayout);
        gridData = new GridData(GridData.FILL_HORIZONTAL);
        address.setLayoutData(gridData);
        address.setFont(font);
        
        mAddressLabel = new Label(address, SWT.NONE);
        mAddressLabel.setText(ServerConfigMessages.getString("WebLogic81Tab.Address")); //$NON-NLS-1$
        gridData = new GridData(GridData.FILL_HORIZONTAL);
        gridData.horizontalSpan = 1;
        mAddressLabel.setLayoutData(gridData);
        mAddressLabel.setFont(font);
        
        mPortLabel = new Label(address, SWT.NONE);
        mPortLabel.setText(ServerConfigMessages.getString("WebLogic81Tab.Port")); //$NON-NLS-1$
        gridData = new GridData(GridData.FILL_HORIZONTAL);
        gridData.horizontalSpan = 1;
        mPortLabel.setLayoutData(gridData);
        mPortLabel.setFont(font);
        
        mAddressText = new Text(address, SWT.SINGLE | SWT.BORDER);
        gridData = new GridData(GridData.FILL_HORIZONTAL);
        gridData.horizontalSpan = 1;
        mAddressText.setLayoutData(gridData);
        mAddressText.setFont(font);
        mAddressText.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent evt)
            {
                updateServerConfigurationDialog();
            }
        });
        
        mPortText = new Text(address, SWT.SINGLE | SWT.BORDER);
        gridData = new GridData(GridData.FILL_HORIZONTAL);
        gridData.horizontalSpan = 1;
        mPortText.setLayoutData(gridData);
        mPortText.setFont(font);
        mPortText.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent evt)
            {
                updateServerConfigurationDialog();
            }
        });

        createVerticalSpacer(control, 1);

	}

	/**
	 * Opens a native directory chooser, seeded with the current domain text when that names an
	 * existing path, and writes the chosen directory back into the domain field.
	 */
	protected void handleDomainBrowseButtonSelected()
	{
		DirectoryDialog dialog = new DirectoryDialog(getShell());
		dialog.setMessage(ServerConfigMessages.getString("WebLogic81Tab.Domain.Select_a_Domain_directory")); //$NON-NLS-1$
		
		// Set the initial filter path according to anything they've selected or typed in
        String currentWorkingDir = mDomainText.getText();
        
        // Blank or whitespace-only text leaves the filter path unset, so the dialog opens at its
        // platform default location.
        if (currentWorkingDir.trim().equals("")) //$NON-NLS-1$
        {
            // Use default
        }
        else 
        {
        	// File.exists is true for files as well as directories, so a typed path to a file also
        	// seeds the dialog; a path that does not exist, such as a half-typed name, is ignored.
        	File path = new File(currentWorkingDir);
        	if (path.exists())
        	{
        		dialog.setFilterPath(currentWorkingDir);
        	}
        }
        
        // open blocks until the user chooses or cancels; cancelling returns null and the field
        // keeps its old text.
        String selectedDirectory = dialog.open();

        if (selectedDirectory != null)
        {
            // setText fires the field's modify listener, so picking a directory refreshes the
            // dialog just as typing would.
            mDomainText.setText(selectedDirectory);
        }
		
	}

	/**
	 * Same seeding and cancel rules as handleDomainBrowseButtonSelected, applied to the JDK
	 * directory field.
	 */
	protected void handleJdkInstallDirBrowseButtonSelected() 
	{
		DirectoryDialog dialog = new DirectoryDialog(getShell());
		dialog.setMessage(ServerConfigMessages.getString("WebLogic81Tab.JdkInstall.Select_a_JDK_install_directory")); //$NON-NLS-1$
		
		// Set the initial filter path according to anything they've selected or typed in
        String currentWorkingDir = mJdkInstallDirText.getText();
        
        if (currentWorkingDir.trim().equals("")) //$NON-NLS-1$
        {
            // Use default
        }
        else 
        {
        	File path = new File(currentWorkingDir);
        	if (path.exists())
        	{
        		dialog.setFilterPath(currentWorkingDir);
        	}
        }
        
        String selectedDirectory = dialog.open();

        if (selectedDirectory != null)
        {
            mJdkInstallDirText.setText(selectedDirectory);
        }
		
	}

	/**
	 * Same seeding and cancel rules as handleDomainBrowseButtonSelected, applied to the BEA home
	 * field.
	 */
	protected void handleBeaHomeBrowseButtonSelected()
	{
		DirectoryDialog dialog = new DirectoryDialog(getShell());
		dialog.setMessage(ServerConfigMessages.getString("WebLogic81Tab.BeaHome.Select_a_BeaHome_install_directory")); //$NON-NLS-1$
		
		// Set the initial filter path according to anything they've selected or typed in
        String currentWorkingDir = mBeaHomeText.getText();
        
        if (currentWorkingDir.trim().equals("")) //$NON-NLS-1$
        {
            // Use default
        }
        else 
        {
        	File path = new File(currentWorkingDir);
        	if (path.exists())
        	{
        		dialog.setFilterPath(currentWorkingDir);
        	}
        }
        
        String selectedDirectory = dialog.open();

        if (selectedDirectory != null)
        {
            mBeaHomeText.setText(selectedDirectory);
        }
		
	}

	/**
	 * Same seeding and cancel rules as handleDomainBrowseButtonSelected, applied to the server
	 * home field.
	 */
	protected void handleServerHomeBrowseButtonSelected()
	{
		DirectoryDialog dialog = new DirectoryDialog(getShell());
		dialog.setMessage(ServerConfigMessages.getString("WebLogic81Tab.ServerHome.Select_a_ServerHome_directory")); //$NON-NLS-1$
		
		// Set the initial filter path according to anything they've selected or typed in
        String currentWorkingDir = mServerHomeText.getText();
        
        if (currentWorkingDir.trim().equals("")) //$NON-NLS-1$
        {
            // Use default
        }
        else 
        {
        	File path = new File(currentWorkingDir);
        	if (path.exists())
        	{
        		dialog.setFilterPath(currentWorkingDir);
        	}
        }
        
        String selectedDirectory = dialog.open();

        if (selectedDirectory != null)
        {
            mServerHomeText.setText(selectedDirectory);
        }
	}

	/**
	 * Looks up the registered WebLogic 8.1 server by the same name getName returns, asks it for a
	 * new ServerConfiguration, loads defaults into it and attaches it to the install, replacing
	 * the install's previous configuration. No widget is touched here; the defaults reach the
	 * fields only when initializeFrom reads them.
	 */
	public void setDefaults(ApplicationServerInstall serverInstall)
	{
		String serverName = WebLogic81ApplicationServer.name();
		// The cast assumes the server registered under this name is a WebLogic81ApplicationServer;
		// any other class there would raise ClassCastException.
		WebLogic81ApplicationServer server = 
			(WebLogic81ApplicationServer)ApplicationServerManager.getInstance().getServerByName(serverName);
		
		// The assert runs only when Java assertions are enabled; otherwise a missing server shows
		// up as a NullPointerException on the next line.
		assert (server != null);
		
		ServerConfiguration serverConfig = server.createServerConfiguration();
		// Defaults are loaded before the configuration is attached, so the install never holds an
		// unfilled configuration from this method.
		serverConfig.loadDefaults();
		
		serverInstall.setServerConfiguration(serverConfig);
	}

	
	/**
	 * The supplied server object is used to populate the detail fields displayed by this
	 * tab.
	 */
	public void initializeFrom(ApplicationServerInstall serverInstall)
	{
		ServerConfiguration config = serverInstall.getServerConfiguration();
		
		// Each update method reads one property and fills one field; since every setText fires a
		// modify listener, the dialog is refreshed once per field, nine times in all.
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
	
	protected void updateBeaHomeConfig(ServerConfiguration serverConfig)
	{
		// The cast assumes the property is stored as a String; a null, meaning the property is
		// unset, becomes an empty string because SWT's Text.setText rejects null with an
		// IllegalArgumentException.
		String beaHome = (String)serverConfig.getProperty("BEA_HOME"); //$NON-NLS-1$
		if (beaHome == null)
		    beaHome = ""; //$NON-NLS-1$

		mBeaHomeText.setText(beaHome);
	}
	
	protected void updateServerHomeConfig(ServerConfiguration serverConfig)
	{
		// Same null-to-empty rule as updateBeaHomeConfig, for BEA_SERVER_HOME.
		String serverHome = (String)serverConfig.getProperty("BEA_SERVER_HOME"); //$NON-NLS-1$
		if (serverHome == null)
			serverHome = ""; //$NON-NLS-1$

		mServerHomeText.setText(serverHome);
	}
	
	protected void updateJdkInstallConfig(ServerConfiguration serverConfig)
	{
		// Same null-to-empty rule, for JDK_HOME.
		String jdkInstallDir = (String)serverConfig.getProperty("JDK_HOME"); //$NON-NLS-1$
		if (jdkInstallDir == null)
		    jdkInstallDir = ""; //$NON-NLS-1$

		mJdkInstallDirText.setText(jdkInstallDir);
	}
	
	protected void updateDomainConfig(ServerConfiguration serverConfig)
	{
		// Same null-to-empty rule, for DOMAIN_DIRECTORY.
		String domain = (String)serverConfig.getProperty("DOMAIN_DIRECTORY"); //$NON-NLS-1$
		if (domain == null)
		    domain = ""; //$NON-NLS-1$

		mDomainText.setText(domain);
	}
	
	protected void updateAddressConfig(ServerConfiguration serverConfig)
	{
		// Same null-to-empty rule, for LISTEN_ADDRESS.
		String address = (String)serverConfig.getProperty("LISTEN_ADDRESS"); //$NON-NLS-1$
		if (address == null)
		    address = ""; //$NON-NLS-1$

		mAddressText.setText(address);
	}
	
	protected void updatePortConfig(ServerConfiguration serverConfig)
	{
		// An unset port shows as an empty field rather than as any number.
		String port = (String)serverConfig.getProperty("LISTEN_PORT"); //$NON-NLS-1$
		if (port == null)
		    port = ""; //$NON-NLS-1$

		mPortText.setText(port);
	}
	
	protected void updateServerConfig(ServerConfiguration serverConfig)
	{
		// Same null-to-empty rule, for SERVER_NAME.
		String serverName = (String)serverConfig.getProperty("SERVER_NAME"); //$NON-NLS-1$
		if (serverName == null)
		    serverName = ""; //$NON-NLS-1$

		mServerText.setText(serverName);
	}
	
	protected void updateUserConfig(ServerConfiguration serverConfig)
	{
		// Same null-to-empty rule, for USER_NAME.
		String user = (String)serverConfig.getProperty("USER_NAME"); //$NON-NLS-1$
		if (user == null)
		    user = ""; //$NON-NLS-1$

		mUserText.setText(user);
	}
	
	protected void updatePasswordConfig(ServerConfiguration serverConfig)
	{
		// Same null-to-empty rule, for PASSWORD; the stored value appears masked because the field
		// was created with SWT.PASSWORD.
		String password = (String)serverConfig.getProperty("PASSWORD"); //$NON-NLS-1$
		if (password == null)
		    password = ""; //$NON-NLS-1$

		mPasswordText.setText(password);
	}

	
	/**
	 * Writes every field, trimmed, into the install's existing configuration object; it runs no
	 * validation of its own, so whatever the fields hold is stored. For example a port field
	 * holding " 7001 " is stored under LISTEN_PORT as "7001".
	 */
	public void performApply(ApplicationServerInstall serverInstall)
	{
		ServerConfiguration config = serverInstall.getServerConfiguration();
		
		config.setProperty("SERVER_HOME", mBeaHomeText.getText().trim()); //$NON-NLS-1$
		config.setProperty("BEA_HOME", mBeaHomeText.getText().trim()); //$NON-NLS-1$
		config.setProperty("BEA_SERVER_HOME", mServerHomeText.getText().trim()); //$NON-NLS-1$
		config.setProperty("JDK_HOME", mJdkInstallDirText.getText().trim()); //$NON-NLS-1$
		config.setProperty("DOMAIN_DIRECTORY", mDomainText.getText().trim()); //$NON-NLS-1$
		
		// Address and port are stored as the trimmed strings typed, with no conversion.
		config.setProperty("LISTEN_ADDRESS", mAddressText.getText().trim()); //$NON-NLS-1$
		config.setProperty("LISTEN_PORT", mPortText.getText().trim()); //$NON-NLS-1$
		
		config.setProperty("SERVER_NAME", mServerText.getText().trim()); //$NON-NLS-1$
		
		config.setProperty("USER_NAME", mUserText.getText().trim()); //$NON-NLS-1$
		config.setProperty("PASSWORD", mPasswordText.getText().trim()); //$NON-NLS-1$
	}

	public String getName()
	{
		// Same name setDefaults uses for the server registry lookup.
		return WebLogic81ApplicationServer.name();
	}

	/**
	 * Checks the fields in a fixed order (BEA home, server home, JDK, domain, server name, user,
	 * address, port) and returns at the first one whose check reports an error, so the status
	 * reflects only the earliest failing field. For example, if the JDK directory fails, the
	 * domain and every later field are not checked at all. The text comes straight from the
	 * widgets, so unapplied edits are what get validated, and the password field is never passed
	 * to the validator.
	 */
	@Override
	public IStatus validateStatus(ApplicationServerInstall serverInstall)
	{
		// A new StatusInfo each call, so no result carries over from an earlier validation.
		StatusInfo status = new StatusInfo();

		ServerConfiguration config = serverInstall.getServerConfiguration();
		// The Validator is taken from the install's current configuration, so the rules applied
		// depend on that configuration object.
		Validator validator = config.getValidator();
		
		// First, check if the beahome value is a valid one
		String beaHome = mBeaHomeText.getText().trim();
		// Each check feeds one field's result into the same status object, and the isError test
		// right after decides whether to stop there.
		status.setValid(validator.isValidDetails(
				"BEA_HOME", beaHome)); //$NON-NLS-1$

		if (status.isError())
		    return status;
		
		// Then, check if the serverhome is valid
		String serverHome = mServerHomeText.getText().trim();
		status.setValid(validator.isValidDetails(
				"BEA_SERVER_HOME", serverHome)); //$NON-NLS-1$
		
		if (status.isError())
		    return status;
		
		// Then, check if the jdk home is valid
		String jdkHome = mJdkInstallDirText.getText().trim();
		status.setValid(validator.isValidDetails(
				"JDK_HOME", jdkHome)); //$NON-NLS-1$
		
		if (status.isError())
		    return status;

		// Then, check if the domain is valid
		String domain = mDomainText.getText().trim();
		status.setValid(validator.isValidDetails(
				"DOMAIN_DIRECTORY", domain)); //$NON-NLS-1$

		if (status.isError())
		    return status;

		String serverName = mServerText.getText().trim();
		status.setValid(validator.isValidDetails(
				"SERVER_NAME", serverName)); //$NON-NLS-1$

		if (status.isError())
		    return status;
		
		String userName = mUserText.getText().trim();
		status.setValid(validator.isValidDetails(
				"USER_NAME", userName)); //$NON-NLS-1$

		if (status.isError())
		    return status;
		
		String address = mAddressText.getText().trim();
		status.setValid(validator.isValidDetails(
				"LISTEN_ADDRESS", address)); //$NON-NLS-1$

		if (status.isError())
		    return status;

		String port = mPortText.getText().trim();
        status.setValid(
        		validator.isValidDetails(
        		"LISTEN_PORT", port)); //$NON-NLS-1$

        // This early return and the final return hand back the same object, both holding the
        // result of the port check.
        if (status.isError())
            return status;

		
		return status;
	}
	
    public String getHelpId()
    {
        // Same id that createControl attached to the tab's top composite.
        return HELP_ID;
    }
}
