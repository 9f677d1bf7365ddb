/*
 * Builds an SWT tab where the user picks either an automatically generated server configuration or
 * an existing configuration directory. It moves that choice between its widgets and the
 * AUTO_CONFIG and CONFIG_ROOT properties of a ServerConfiguration. createControl must run first,
 * because it creates the four widget fields that every other method reads. initializeFrom loads
 * the properties into the widgets, and performApply writes them back. validateStatus checks the
 * typed directory only when the existing-directory radio is selected. Every radio change or path
 * edit calls the inherited updateServerConfigurationDialog.
 */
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
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;

/**
 * A configuration tab for a WebSphere 5 server.
 */
public class WebSphere5ConfigTab extends AbstractServerConfigurationTab {
  // context help id
  private static final String HELP_ID = "webshere5_properties_help_id"; //$NON-NLS-1$

  /**
   * Create the contents of this tab.
   * 
   * @param parent
   *        parent
   */
  public void createControl(Composite parent) {
    // The parent's font is set on every composite and control created below, so the tab matches
    // its container.
    Font font = parent.getFont();

    Composite comp = new Composite(parent, SWT.NONE);
    setControl(comp);
    // The outer composite fills and grabs space in both directions, so the tab takes all the room
    // its parent gives it.
    GridData gd = new GridData(GridData.VERTICAL_ALIGN_FILL | GridData.HORIZONTAL_ALIGN_FILL
        | GridData.GRAB_VERTICAL | GridData.GRAB_HORIZONTAL);
    comp.setLayoutData(gd);
    comp.setFont(font);
    GridLayout topLayout = new GridLayout();
    comp.setLayout(topLayout);

    SwtUtil.setHelp(comp, HELP_ID);

    Group group = new Group(comp, SWT.NONE);
    group.setText(ServerConfigMessages.getString("WebSphere5Tab.Configuration_directory")); //$NON-NLS-1$
    group.setLayout(new GridLayout());
    group.setFont(font);
    gd = new GridData(GridData.FILL_HORIZONTAL);
    gd.horizontalSpan = 2;
    group.setLayoutData(gd);

    Composite groupComp = new Composite(group, SWT.NONE);
    GridLayout grouplLayout = new GridLayout();
    // Two columns, with both radio buttons below spanning both of them, so each radio sits on a
    // row of its own.
    grouplLayout.numColumns = 2;
    grouplLayout.marginHeight = 0;
    grouplLayout.marginWidth = 0;
    groupComp.setLayout(grouplLayout);
    gd = new GridData(GridData.FILL_HORIZONTAL);
    groupComp.setLayoutData(gd);
    groupComp.setFont(font);

    createVerticalSpacer(groupComp, 1);

    // Choosing auto-generate keeps whatever path text is shown, but makes it read-only and
    // disables the browse button.
    mAutoGenerateButton = new Button(groupComp, SWT.RADIO);
    mAutoGenerateButton.setText(ServerConfigMessages.getString("WebSphere5Tab.&Auto_generate"));
    mAutoGenerateButton.setFont(font);
    gd = new GridData();
    gd.horizontalSpan = 2;
    mAutoGenerateButton.setLayoutData(gd);
    mAutoGenerateButton.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent evt) {
        mConfigText.setEditable(false);
        mConfigBrowseButton.setEnabled(false);
        updateServerConfigurationDialog();
      }
    });
    createVerticalSpacer(groupComp, 1);

    // Both radios have groupComp as their parent, so SWT treats them as one group and selecting
    // one clears the other.
    mConfigButton = new Button(groupComp, SWT.RADIO);
    mConfigButton.setText(ServerConfigMessages.getString("WebSphere5Tab.&Existing_directory"));
    mConfigButton.setFont(font);
    gd = new GridData();
    gd.horizontalSpan = 2;
    mConfigButton.setLayoutData(gd);
    mConfigButton.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent evt) {
        mConfigText.setEditable(true);
        mConfigBrowseButton.setEnabled(true);
        updateServerConfigurationDialog();
      }
    });

    // A nested two-column composite places the path field and its browse button side by side.
    Composite configComp = new Composite(groupComp, SWT.NONE);
    GridLayout configLayout = new GridLayout();
    configLayout.numColumns = 2;
    configLayout.marginHeight = 0;
    configLayout.marginWidth = 0;
    configComp.setLayout(configLayout);
    gd = new GridData(GridData.FILL_HORIZONTAL);
    configComp.setLayoutData(gd);
    configComp.setFont(font);

    mConfigText = new Text(configComp, SWT.SINGLE | SWT.BORDER);
    gd = new GridData(GridData.FILL_HORIZONTAL);
    mConfigText.setLayoutData(gd);
    mConfigText.setFont(font);
    // SWT fires this listener for programmatic setText too, so paths set by the browse dialog or
    // updateConfigFile also reach updateServerConfigurationDialog.
    mConfigText.addModifyListener(new ModifyListener() {
      public void modifyText(ModifyEvent evt) {
        updateServerConfigurationDialog();
      }
    });

    mConfigBrowseButton = createPushButton(configComp, ServerConfigMessages.getString("WebSphere5Tab.ConfigFileBrowse"), null); //$NON-NLS-1$
    mConfigBrowseButton.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent evt) {
        handleConfigBrowseButtonSelected();
      }
    });

    SwtUtil.createMultiLineLabel(ServerConfigMessages.getString("WebSphere5Tab.Configuration_help"), font, groupComp, //$NON-NLS-1$
        configComp, configLayout);

    createVerticalSpacer(configComp, 2);

    createVerticalSpacer(configComp, 2);
  }

  /**
   * Handle selection of the configuration browse button.
   */
  protected void handleConfigBrowseButtonSelected() {
    DirectoryDialog dialog = new DirectoryDialog(getShell(), 4);
    dialog.setText(ServerConfigMessages.getString("WebSphere5Tab.Select_a_config_directory")); //$NON-NLS-1$

    // The current text becomes the dialog's starting folder only when it is non-blank and names an
    // existing path; otherwise the dialog picks its own start.
    String currentWorkingDir = mConfigText.getText();
    if (!currentWorkingDir.trim().equals("")) {
      File path = new File(currentWorkingDir);
      if (path.exists()) {
        dialog.setFilterPath(currentWorkingDir);
      }
    }

    // open returns null on cancel, which leaves the field untouched; a chosen directory goes
    // through setText and so fires the modify listener.
    String selectedFile = dialog.open();
    if (selectedFile != null) {
      mConfigText.setText(selectedFile);
    }
  }

  /**
   * Set default properties.
   * 
   * @param serverInstall
   *        server install
   */
  public void setDefaults(ApplicationServerInstall serverInstall) {
  }

  /**
   * Sync the UI with the given configuration. Update the config file name.
   * 
   * @param serverConfig
   *        server config
   */
  protected void updateConfigFile(ServerConfiguration serverConfig) {
    // A missing CONFIG_ROOT is shown as an empty field, since SWT's Text.setText rejects null.
    String configPath = (String) serverConfig.getProperty("CONFIG_ROOT"); //$NON-NLS-1$
    if (configPath == null) {
      configPath = "";
    }

    mConfigText.setText(configPath);
  }

  /**
   * Update the automatically generate setting.
   * 
   * @param serverConfig
   *        server config
   */
  protected void updateAutoGenerate(ServerConfiguration serverConfig) {
    // AUTO_CONFIG defaults to TRUE when it is absent, so a fresh configuration starts in auto
    // mode; a stored value must be a Boolean or the cast fails.
    boolean useDefaults = ((Boolean) serverConfig.getProperty("AUTO_CONFIG", Boolean.TRUE)).booleanValue(); //$NON-NLS-1$

    // Setting the selection from code fires no SelectionEvent, so both radios and the field and
    // button states are set here by hand, instead of through the listeners.
    mAutoGenerateButton.setSelection(useDefaults);
    mConfigButton.setSelection(!useDefaults);
    mConfigText.setEditable(!useDefaults);
    mConfigBrowseButton.setEnabled(!useDefaults);
  }

  /**
   * Sync the UI with the specified server install.
   * 
   * @param serverInstall
   *        server install
   */
  public void initializeFrom(ApplicationServerInstall serverInstall) {
    // The radio state is set before the path text, so the modify event fired by setText already
    // sees the final selection.
    ServerConfiguration config = serverInstall.getServerConfiguration();
    updateAutoGenerate(config);
    updateConfigFile(config);
  }

  /**
   * Apply changes to the specified server install.
   * 
   * @param serverInstall
   *        server install
   */
  public void performApply(ApplicationServerInstall serverInstall) {
    ServerConfiguration config = serverInstall.getServerConfiguration();

    // The auto flag is stored as a Boolean, which matches the cast in updateAutoGenerate when it
    // is read back.
    Boolean auto = Boolean.valueOf(mAutoGenerateButton.getSelection());
    config.setProperty("AUTO_CONFIG", auto); //$NON-NLS-1$

    // CONFIG_ROOT is written only in existing-directory mode, so in auto mode the previously
    // stored root stays as it was. The text is stored untrimmed, for example " /opt/cfg " with its
    // spaces, even though validateStatus checks the trimmed "/opt/cfg".
    if (!auto.booleanValue()) {
      config.setProperty("CONFIG_ROOT", mConfigText.getText()); //$NON-NLS-1$
    }
  }

  /**
   * Get the name for this tab.
   * 
   * @return a string
   */
  public String getName() {
    return ""; //$NON-NLS-1$
  }

  /**
   * Validate modified values.
   * 
   * @param install
   *        server install
   * 
   * @return a status object
   */
  @Override
  public IStatus validateStatus(ApplicationServerInstall install) {
    StatusInfo status = new StatusInfo();
    // In auto mode the validator is not consulted, and the freshly created StatusInfo is returned
    // as is.
    if (!mAutoGenerateButton.getSelection()) {
      ServerConfiguration config = install.getServerConfiguration();
      Validator validator = config.getValidator();
      // Surrounding blanks are trimmed, so "  " is checked as the empty string.
      String name = mConfigText.getText().trim();
      status.setValid(validator.isValidDetails("CONFIG_ROOT", name)); //$NON-NLS-1$
    }

    return status;
  }

  /**
   * Get the help id for this tab.
   * 
   * @return a string
   */
  public String getHelpId() {
    return HELP_ID;
  }

  /**
   * Radio that selects automatic generation; its selection is what performApply stores as
   * AUTO_CONFIG.
   */
  private Button mAutoGenerateButton;

  private Button mConfigButton;

  /**
   * Holds the configuration directory path, which is editable only while the existing-directory
   * radio is selected.
   */
  private Text mConfigText;

  private Button mConfigBrowseButton;
}
