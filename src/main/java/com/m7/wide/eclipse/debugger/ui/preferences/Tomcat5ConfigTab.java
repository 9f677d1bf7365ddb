package com.m7.wide.eclipse.debugger.ui.preferences;

import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.appserver.Validator;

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
 * Second Application Server configuration tab for Tomcat5. It controls how the
 * server is started. The user either specifies an existing server configuration
 * file to be used or requests a temporary one to be generated when the server
 * is started.
 *
 */
@SuppressWarnings("|Member|")
public class Tomcat5ConfigTab extends AbstractServerConfigurationTab {

	// Help ID for tomcat tab
	private static final String HELP_ID = "tomcat_properties_help_id"; //$NON-NLS-1$

	// Radio buttons
	private Button mAutoGenerateButton;
	private Button mAutoDeployButton;
	private Button mConfigButton;

	// Text and browse button for path to server config file
	private Text mConfigText;
	private Button mConfigBrowseButton;

	// Check box for reload server when changes to app occur
	private Button mReloadButton;

	// Enable Out Stream button
	private Button mEnableOutStreamButton;

	/**
	 * Builds the three mutually exclusive modes in one group, followed by the path field, browse
	 * button and two check boxes. The radio listeners read fields that are assigned further down
	 * in this method. This works because they run only on selection events, after this method has
	 * returned.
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

		// Server configuration radio buttons group
		Group group = new Group(comp, SWT.NONE);
		group.setText(ServerConfigMessages.getString("TomcatConfigTab.Configuration_file"));
		group.setLayout(new GridLayout());
		group.setFont(font);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		group.setLayoutData(gd);

		Composite groupComp = new Composite(group, SWT.NONE);
		GridLayout grouplLayout = new GridLayout();
		grouplLayout.numColumns = 2;
		grouplLayout.marginHeight = 0;
		grouplLayout.marginWidth = 0;
		groupComp.setLayout(grouplLayout);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		groupComp.setLayoutData(gd);
		groupComp.setFont(font);

		// Radio button indentation
		createVerticalSpacer(groupComp, 1);

		mAutoGenerateButton = new Button(groupComp, SWT.RADIO);
		mAutoGenerateButton.setText(ServerConfigMessages.getString("TomcatConfigTab.&Auto_generate"));
		mAutoGenerateButton.setFont(font);
		gd = new GridData();
		gd.horizontalSpan = 2;
		mAutoGenerateButton.setLayoutData(gd);
		// Auto-generate needs no file path, so the path becomes read-only and browsing is
		// disabled, while the reload and output stream options stay available.
		mAutoGenerateButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				mConfigText.setEditable(false);
				mConfigBrowseButton.setEnabled(false);
				mEnableOutStreamButton.setEnabled(true);
				mReloadButton.setEnabled(true);
				updateServerConfigurationDialog();
			}
		});

		// Radio button indentation
		createVerticalSpacer(groupComp, 1);

		mAutoDeployButton = new Button(groupComp, SWT.RADIO);
		mAutoDeployButton.setText(ServerConfigMessages.getString("TomcatConfigTab.&Auto_deploy"));
		mAutoDeployButton.setFont(font);
		gd = new GridData();
		gd.horizontalSpan = 2;
		mAutoDeployButton.setLayoutData(gd);
		// Auto-deploy uses the path and also the auto options, so every control is enabled.
		mAutoDeployButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				mConfigText.setEditable(true);
				mConfigBrowseButton.setEnabled(true);
				mEnableOutStreamButton.setEnabled(true);
				mReloadButton.setEnabled(true);
				updateServerConfigurationDialog();
			}
		});

		// Radio button indentation
		createVerticalSpacer(groupComp, 1);

		mConfigButton = new Button(groupComp, SWT.RADIO);
		mConfigButton.setText(ServerConfigMessages.getString("TomcatConfigTab.&Existing_file"));
		mConfigButton.setFont(font);
		gd = new GridData();
		gd.horizontalSpan = 2;
		mConfigButton.setLayoutData(gd);
		// An existing file is used as it is, so reload and output stream are disabled. This
		// matches updateAutoGenerate, which enables both only when AUTO_CONFIG is true.
		mConfigButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				mConfigText.setEditable(true);
				mConfigBrowseButton.setEnabled(true);
				mEnableOutStreamButton.setEnabled(false);
				mReloadButton.setEnabled(false);
				updateServerConfigurationDialog();
			}
		});

		// Help
		SwtUtil.createMultiLineLabel(ServerConfigMessages.getString("TomcatConfigTab.Configuration_help"), font, groupComp, groupComp, grouplLayout);

		// Vertical spacer
		createVerticalSpacer(groupComp, 1);

		// Path to config file Text and Browse button
		Composite configComp = new Composite(groupComp, SWT.NONE);
		GridLayout configLayout = new GridLayout();
		configLayout.numColumns = 2;
		configLayout.marginHeight = 0;
		configLayout.marginWidth = 0;
		configComp.setLayout(configLayout);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		configComp.setLayoutData(gd);
		configComp.setFont(font);

		// Vertical spacer for config text
		createVerticalSpacer(configComp, 2);

		// Config file path
		mConfigText = new Text(configComp, SWT.SINGLE | SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		mConfigText.setLayoutData(gd);
		mConfigText.setFont(font);
		// Every change, including setText from updateConfigFile and from the browse dialog,
		// notifies the dialog through updateServerConfigurationDialog.
		mConfigText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent evt) {
				updateServerConfigurationDialog();
			}
		});

		// Browse button
		mConfigBrowseButton = createPushButton(configComp, ServerConfigMessages.getString("TomcatConfigTab.ConfigFileBrowse"), null);
		mConfigBrowseButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				handleConfigBrowseButtonSelected();
			}
		});

		// Reload checkbox
		mReloadButton = new Button(configComp, SWT.CHECK);
		mReloadButton.setText(ServerConfigMessages.getString("TomcatConfigTab.Do_Not_&Reload"));
		gd = new GridData();
		gd.horizontalSpan = 2;
		mReloadButton.setLayoutData(gd);
		mReloadButton.setFont(font);

		// Enable Out Stream checkbox
		mEnableOutStreamButton = new Button(configComp, SWT.CHECK);
		mEnableOutStreamButton.setText(ServerConfigMessages.getString("ConfigTab.Enable_Out_&Stream"));
		gd = new GridData();
		gd.horizontalSpan = 2;
		mEnableOutStreamButton.setLayoutData(gd);
		mEnableOutStreamButton.setFont(font);

		// Vertical spacer
		createVerticalSpacer(configComp, 2);

		// Vertical spacer
		createVerticalSpacer(configComp, 2);
	}

	/**
	 * Prompt the user to choose a config file from the file system.
	 */
	protected void handleConfigBrowseButtonSelected() {
		// The dialog starts at the typed path only when it is non-blank and exists on disk.
		// Otherwise the platform default location is used.
		FileDialog dialog = new FileDialog(getShell(), SWT.SINGLE);
		dialog.setText(ServerConfigMessages.getString("TomcatConfigTab.Select_a_config_file"));
		dialog.setFilterExtensions(new String[] { "*.xml", "*.*" }); //$NON-NLS-1$ //$NON-NLS-2$
		String currentWorkingDir = mConfigText.getText();
		if (!currentWorkingDir.trim().equals("")) { //$NON-NLS-1$
			File path = new File(currentWorkingDir);
			if (path.exists()) {
				dialog.setFilterPath(currentWorkingDir);
			}
		}
		String selectedFile = dialog.open();
		// A cancelled dialog returns null and leaves the field as it was.
		if (selectedFile != null) {
			mConfigText.setText(selectedFile);
		}
	}

	/**
	 * Do nothing for this tab page
	 *
	 */
	public void setDefaults(ApplicationServerInstall serverInstall) {
	}

	/**
	 * Display the configuration file path specified.
	 */
	protected void updateConfigFile(ServerConfiguration serverConfig) {
		// A missing CONFIG shows as an empty field instead of failing on null.
		String configPath = (String) serverConfig.getProperty("CONFIG"); //$NON-NLS-1$
		if (configPath == null) {
			configPath = ""; //$NON-NLS-1$
		}
		mConfigText.setText(configPath);
	}

	/**
	 * Set state of auto generate control.
	 */
	protected void updateAutoGenerate(ServerConfiguration serverConfig) {
		// Two stored flags encode three radio choices. AUTO_CONFIG true with EXISTING_CONFIG false
		// is auto-generate, and both true is auto-deploy. AUTO_CONFIG false is an existing file,
		// whatever EXISTING_CONFIG holds. With neither property set, the defaults select
		// auto-generate.
		boolean autoConfig = ((Boolean) serverConfig.getProperty("AUTO_CONFIG", Boolean.TRUE)).booleanValue(); //$NON-NLS-1$
		boolean excistingConfig = ((Boolean) serverConfig.getProperty("EXISTING_CONFIG", Boolean.FALSE)).booleanValue(); //$NON-NLS-1$
		boolean doNotReload = ((Boolean) serverConfig.getProperty("DO_NOT_RELOAD", Boolean.FALSE)).booleanValue(); //$NON-NLS-1$
		boolean enableOutStream = ((Boolean) serverConfig.getProperty("ENABLE_OUT_STREAM", Boolean.FALSE)).booleanValue(); //$NON-NLS-1$
		mAutoGenerateButton.setSelection(autoConfig && !excistingConfig);
		mAutoDeployButton.setSelection(autoConfig && excistingConfig);
		mConfigButton.setSelection(!autoConfig);
		// The path is editable for auto-deploy and for an existing file, the same states the radio
		// listeners produce.
		mConfigText.setEditable(excistingConfig || !autoConfig);
		mConfigBrowseButton.setEnabled(excistingConfig || !autoConfig);
		mReloadButton.setEnabled(autoConfig);
		// Check states are restored even when the boxes are disabled, so switching back to an auto
		// mode shows the stored values.
		mReloadButton.setSelection(doNotReload);
		mEnableOutStreamButton.setEnabled(autoConfig);
		mEnableOutStreamButton.setSelection(enableOutStream);
	}

	/**
	 * Initialize dialog from server config.
	 */
	public void initializeFrom(ApplicationServerInstall serverInstall) {
		ServerConfiguration config = serverInstall.getServerConfiguration();
		// Radio and check states are set before the path text, so the modify event fired by
		// setText runs with the controls already restored.
		updateAutoGenerate(config);
		updateConfigFile(config);
	}

	/**
	 * Store any information in the serverConfig.
	 */
	public void performApply(ApplicationServerInstall serverInstall) {
		ServerConfiguration config = serverInstall.getServerConfiguration();
		// The path is stored untrimmed, and also in auto-generate mode, where validateStatus
		// ignores it.
		config.setProperty("CONFIG", mConfigText.getText()); //$NON-NLS-1$
		// This is the inverse of updateAutoGenerate. An existing file stores AUTO_CONFIG false and
		// EXISTING_CONFIG false, so saving and reloading keeps each of the three choices.
		config.setProperty("AUTO_CONFIG", mAutoGenerateButton.getSelection() || mAutoDeployButton.getSelection()); //$NON-NLS-1$
		config.setProperty("EXISTING_CONFIG", mAutoDeployButton.getSelection()); //$NON-NLS-1$
		config.setProperty("DO_NOT_RELOAD", mReloadButton.getSelection()); //$NON-NLS-1$
		config.setProperty("ENABLE_OUT_STREAM", mEnableOutStreamButton.getSelection()); //$NON-NLS-1$
	}

	/**
	 * Get the sorting name for this tab.
	 */
	public String getName() {
		return ""; //$NON-NLS-1$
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
		StatusInfo status = new StatusInfo();
		// Only auto-generate skips the path check; auto-deploy and an existing file both need a
		// CONFIG value the validator accepts. Otherwise the fresh StatusInfo is returned
		// unchanged.
		if (!mAutoGenerateButton.getSelection()) {
			ServerConfiguration config = serverInstall.getServerConfiguration();
			Validator validator = config.getValidator();
			// Validate the config file
			String name = mConfigText.getText().trim();
			status.setValid(validator.isValidDetails("CONFIG", name)); //$NON-NLS-1$
		}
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
		return HELP_ID;
	}

}
