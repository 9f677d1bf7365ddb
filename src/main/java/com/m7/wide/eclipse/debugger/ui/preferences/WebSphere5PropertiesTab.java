/*
 * Builds a tab of five text fields, for the WebSphere home, JDK home, cell, node and server name,
 * with browse buttons for the two directories. It copies these fields to and from the WAS_HOME,
 * JAVA_HOME, WAS_CELL, WAS_NODE and SERVER_NAME properties of a ServerConfiguration. createControl
 * must run before the other methods, which read the widget fields it creates. setDefaults builds a
 * fresh configuration from the registered server, loads its defaults and derives a CONFIG path
 * from CONFIG_ROOT. validateStatus checks the fields in a fixed order and stops at the first
 * error. Once both home directories pass, it recomputes CONFIG_ROOT and applies the second dialog
 * tab to the install before checking the names.
 */
package com.m7.wide.eclipse.debugger.ui.preferences;

import com.m7.wide.appserver.ApplicationServerManager;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.appserver.Validator;
import com.m7.wide.appserver.websphere.WebSphere5ApplicationServer;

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
 * A properties tab for a WebSphere 5 server.
 */
public class WebSphere5PropertiesTab extends AbstractServerConfigurationTab {
  // context help id
  private static final String HELP_ID = "websphere5_properties_help_id"; //$NON-NLS-1$

  /**
   * Create the contents of this tab.
   * 
   * @param parent
   *        parent
   */
  public void createControl(Composite parent) {
    // The parent's font is set on every composite and control below, so all rows render alike.
    Font font = parent.getFont();

    Composite comp = new Composite(parent, SWT.NONE);
    setControl(comp);
    // The outer composite fills and grabs space both ways, and it uses a default single-column
    // GridLayout, so the rows created below stack vertically.
    GridData gd = new GridData(GridData.VERTICAL_ALIGN_FILL | GridData.HORIZONTAL_ALIGN_FILL
        | GridData.GRAB_VERTICAL | GridData.GRAB_HORIZONTAL);
    comp.setLayoutData(gd);
    comp.setFont(font);
    GridLayout topLayout = new GridLayout();
    comp.setLayout(topLayout);

    SwtUtil.setHelp(comp, HELP_ID);

    // Each field gets its own zero-margin composite. The two directory rows use two columns, for
    // the text plus its browse button; the three name rows use one column.
    Composite installDirComp = new Composite(comp, SWT.NONE);
    GridLayout installLayout = new GridLayout();
    installLayout.numColumns = 2;
    installLayout.marginHeight = 0;
    installLayout.marginWidth = 0;
    installDirComp.setLayout(installLayout);
    gd = new GridData(GridData.FILL_HORIZONTAL);
    installDirComp.setLayoutData(gd);
    installDirComp.setFont(font);

    // The label spans both columns, which pushes the text field and browse button onto the next
    // row.
    mWasHomeLabel = new Label(installDirComp, SWT.NONE);
    mWasHomeLabel.setText(ServerConfigMessages.getString("WebSphere5Tab.Home")); //$NON-NLS-1$
    gd = new GridData();
    gd.horizontalSpan = 2;
    mWasHomeLabel.setLayoutData(gd);
    mWasHomeLabel.setFont(font);

    mWasHomeText = new Text(installDirComp, SWT.SINGLE | SWT.BORDER);
    gd = new GridData(GridData.FILL_HORIZONTAL);
    mWasHomeText.setLayoutData(gd);
    mWasHomeText.setFont(font);
    // SWT also fires this on programmatic setText, so initializeFrom and the browse handlers
    // trigger updateServerConfigurationDialog as well.
    mWasHomeText.addModifyListener(new ModifyListener() {
      public void modifyText(ModifyEvent evt) {
        updateServerConfigurationDialog();
      }
    });

    // The browse button fills the second column beside the WebSphere home field.
    mWasHomeBrowseButton = createPushButton(installDirComp, ServerConfigMessages.getString("WebSphere5Tab.HomeBrowse"), null); //$NON-NLS-1$
    mWasHomeBrowseButton.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent evt) {
        handleWasHomeBrowseButtonSelected();
      }
    });

    // Same two-column arrangement as the install row, this time for the JDK home field and its
    // browse button.
    Composite javaHomeComp = new Composite(comp, SWT.NONE);
    GridLayout mainLayout = new GridLayout();
    mainLayout.numColumns = 2;
    mainLayout.marginHeight = 0;
    mainLayout.marginWidth = 0;
    javaHomeComp.setLayout(mainLayout);
    gd = new GridData(GridData.FILL_HORIZONTAL);
    javaHomeComp.setLayoutData(gd);
    javaHomeComp.setFont(font);

    mJavaHomeLabel = new Label(javaHomeComp, SWT.NONE);
    mJavaHomeLabel.setText(ServerConfigMessages.getString("WebSphere5Tab.JavaHome")); //$NON-NLS-1$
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

    mJavaHomeButton = createPushButton(javaHomeComp, ServerConfigMessages.getString("WebSphere5Tab.JdkInstallationBrowse"), null); //$NON-NLS-1$
    mJavaHomeButton.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent evt) {
        handleJdkBrowseButtonSelected();
      }
    });

    // Single-column composite, so the cell label sits directly above its text field.
    Composite cell = new Composite(comp, SWT.NONE);
    GridLayout cellLayout = new GridLayout();
    cellLayout.numColumns = 1;
    cellLayout.marginHeight = 0;
    cellLayout.marginWidth = 0;
    cell.setLayout(cellLayout);
    gd = new GridData(GridData.FILL_HORIZONTAL);
    cell.setLayoutData(gd);
    cell.setFont(font);

    mCellLabel = new Label(cell, SWT.NONE);
    mCellLabel.setText(ServerConfigMessages.getString("WebSphere5Tab.Cell_Name")); //$NON-NLS-1$
    gd = new GridData(GridData.FILL_HORIZONTAL);
    mCellLabel.setLayoutData(gd);
    mCellLabel.setFont(font);

    mCellText = new Text(cell, SWT.SINGLE | SWT.BORDER);
    gd = new GridData(GridData.FILL_HORIZONTAL);
    gd.horizontalSpan = 1;
    mCellText.setLayoutData(gd);
    mCellText.setFont(font);
    mCellText.addModifyListener(new ModifyListener() {
      public void modifyText(ModifyEvent evt) {
        updateServerConfigurationDialog();
      }
    });

    // Same label-over-text layout as the cell row, for the node name.
    Composite node = new Composite(comp, SWT.NONE);
    GridLayout nodeLayout = new GridLayout();
    nodeLayout.numColumns = 1;
    nodeLayout.marginHeight = 0;
    nodeLayout.marginWidth = 0;
    node.setLayout(nodeLayout);
    gd = new GridData(GridData.FILL_HORIZONTAL);
    node.setLayoutData(gd);
    node.setFont(font);

    mNodeLabel = new Label(node, SWT.NONE);
    mNodeLabel.setText(ServerConfigMessages.getString("WebSphere5Tab.Node_Name")); //$NON-NLS-1$
    gd = new GridData(GridData.FILL_HORIZONTAL);
    mNodeLabel.setLayoutData(gd);
    mNodeLabel.setFont(font);

    mNodeText = new Text(node, SWT.SINGLE | SWT.BORDER);
    gd = new GridData(GridData.FILL_HORIZONTAL);
    gd.horizontalSpan = 1;
    mNodeText.setLayoutData(gd);
    mNodeText.setFont(font);
    mNodeText.addModifyListener(new ModifyListener() {
      public void modifyText(ModifyEvent evt) {
        updateServerConfigurationDialog();
      }
    });

    // Same label-over-text layout again, for the server name.
    Composite server = new Composite(comp, SWT.NONE);
    GridLayout serverLayout = new GridLayout();
    serverLayout.numColumns = 1;
    serverLayout.marginHeight = 0;
    serverLayout.marginWidth = 0;
    server.setLayout(serverLayout);
    gd = new GridData(GridData.FILL_HORIZONTAL);
    server.setLayoutData(gd);
    server.setFont(font);

    mServerNameLabel = new Label(server, SWT.NONE);
    mServerNameLabel.setText(ServerConfigMessages.getString("WebSphere5Tab.Server_Name")); //$NON-NLS-1$
    gd = new GridData(GridData.FILL_HORIZONTAL);
    mServerNameLabel.setLayoutData(gd);
    mServerNameLabel.setFont(font);

    mServerNameText = new Text(server, SWT.SINGLE | SWT.BORDER);
    gd = new GridData(GridData.FILL_HORIZONTAL);
    gd.horizontalSpan = 1;
    mServerNameText.setLayoutData(gd);
    mServerNameText.setFont(font);
    mServerNameText.addModifyListener(new ModifyListener() {
      public void modifyText(ModifyEvent evt) {
        updateServerConfigurationDialog();
      }
    });
  }

  /**
   * Handle selection of the JDK browse button.
   */
  protected void handleJdkBrowseButtonSelected() {
    // The chosen directory becomes the JAVA_HOME text, which performApply later stores.
    DirectoryDialog dialog = new DirectoryDialog(getShell());
    dialog.setMessage(ServerConfigMessages.getString("WebSphere5Tab.Select_a_JDK_install_directory")); //$NON-NLS-1$

    // The typed path seeds the dialog only when it is non-blank and exists; otherwise the dialog
    // chooses its own starting folder.
    String currentWorkingDir = mJavaHomeText.getText();
    if (!currentWorkingDir.trim().equals("")) {
      File path = new File(currentWorkingDir);
      if (path.exists()) {
        dialog.setFilterPath(currentWorkingDir);
      }
    }

    // A null result means the user cancelled, and the field keeps its current text.
    String selectedDirectory = dialog.open();
    if (selectedDirectory != null) {
      mJavaHomeText.setText(selectedDirectory);
    }
  }

  /**
   * Handle selection of the WebSphere home browse button.
   */
  protected void handleWasHomeBrowseButtonSelected() {
    DirectoryDialog dialog = new DirectoryDialog(getShell());
    dialog.setMessage(ServerConfigMessages.getString("WebSphere5Tab.Select_a_WebSphere_install_directory")); //$NON-NLS-1$

    // Same seeding rule as the JDK dialog: a blank or missing path is not passed to the dialog.
    String currentWorkingDir = mWasHomeText.getText();
    if (!currentWorkingDir.trim().equals("")) {
      File path = new File(currentWorkingDir);
      if (path.exists()) {
        dialog.setFilterPath(currentWorkingDir);
      }
    }

    // A chosen directory replaces the WAS_HOME text and fires the modify listener.
    String selectedDirectory = dialog.open();
    if (selectedDirectory != null) {
      mWasHomeText.setText(selectedDirectory);
    }
  }

  /**
   * Set default properties.
   * 
   * @param serverInstall
   *        server install
   */
  public void setDefaults(ApplicationServerInstall serverInstall) {
    // The server is looked up by name, and the result is cast, so whatever is registered under
    // that name must be a WebSphere5ApplicationServer.
    String serverName = WebSphere5ApplicationServer.name();
    WebSphere5ApplicationServer server = (WebSphere5ApplicationServer) ApplicationServerManager.getInstance().getServerByName(
        serverName);
    assert (server != null);

    // A new configuration replaces whatever the install held before, so earlier edits are not
    // carried over.
    ServerConfiguration serverConfig = server.createServerConfiguration();
    serverConfig.loadDefaults();

    // generateConfigFileName reads CONFIG_ROOT, so it must run after loadDefaults; if CONFIG_ROOT
    // is still unset, CONFIG becomes the empty string.
    String configFile = generateConfigFileName(serverConfig);
    serverConfig.setProperty("CONFIG", configFile); //$NON-NLS-1$

    serverInstall.setServerConfiguration(serverConfig);
  }

  /**
   * Derive a configuration file name from the config root. If the root is an
   * existing file, a numbered name next to it that does not exist yet is used.
   * 
   * @param serverConfig
   *        server config
   * 
   * @return a string
   */
  protected String generateConfigFileName(ServerConfiguration serverConfig) {
    // A null root yields "". A root that is a directory, or that does not exist, is returned
    // unchanged as a path.
    String configText = (String) serverConfig.getProperty("CONFIG_ROOT"); //$NON-NLS-1$

    File config;
    if (configText != null) {
      config = new File(configText);
    } else {
      return ""; //$NON-NLS-1$
    }

    if (config.isFile()) {
      int number = 1;
      File path = config.getParentFile();
      assert (path != null);
      String name = config.getName();
      // The cut is at the last ".xml" anywhere in the name, so "a.xml.bak" becomes "a" and the
      // first candidate is "a1.xml". A name without ".xml" keeps its full text before the number.
      int i = name.lastIndexOf(".xml"); //$NON-NLS-1$
      if (i != -1) {
        name = name.substring(0, i);
      }

      config = new File(path, name + number + ".xml"); //$NON-NLS-1$
      // The pre-increment tries 2, 3 and so on until no regular file has that name. The numbering
      // always starts at 1, even when the original name already ends in a digit.
      while (config.isFile()) {
        config = new File(path, name + ++number + ".xml"); //$NON-NLS-1$
      }
    }

    // getPath returns the path as it was built, so a relative root gives a relative result.
    return config.getPath();
  }

  /**
   * Sync the UI with the specified server install.
   * 
   * @param serverInstall
   *        server install
   */
  public void initializeFrom(ApplicationServerInstall serverInstall) {
    // Each update calls setText, so each one fires a modify event and calls
    // updateServerConfigurationDialog.
    ServerConfiguration config = serverInstall.getServerConfiguration();
    updateWasHome(config);
    updateJdkInstallConfig(config);
    updateCell(config);
    updateNode(config);
    updateServerName(config);
  }

  /**
   * Update the WebSphere install directory.
   * 
   * @param config
   *        server config
   */
  protected void updateWasHome(ServerConfiguration config) {
    // An absent property is shown as an empty field, because SWT's Text.setText rejects null. The
    // four update methods that follow use the same rule.
    String wasHome = (String) config.getProperty("WAS_HOME"); //$NON-NLS-1$
    if (wasHome == null) {
      wasHome = ""; //$NON-NLS-1$
    }

    mWasHomeText.setText(wasHome);
  }

  /**
   * Update the JDK the server config uses.
   * 
   * @param config
   *        server config
   */
  protected void updateJdkInstallConfig(ServerConfiguration config) {
    // JAVA_HOME is read as a String; any other stored type would fail the cast.
    String javaHome = (String) config.getProperty("JAVA_HOME"); //$NON-NLS-1$
    if (javaHome == null) {
      javaHome = ""; //$NON-NLS-1$
    }

    mJavaHomeText.setText(javaHome);
  }

  /**
   * Update the cell name.
   * 
   * @param config
   *        server config
   */
  protected void updateCell(ServerConfiguration config) {
    // An empty cell field after initializeFrom means either an absent or an empty WAS_CELL.
    String cell = (String) config.getProperty("WAS_CELL"); //$NON-NLS-1$
    if (cell == null) {
      cell = ""; //$NON-NLS-1$
    }

    mCellText.setText(cell);
  }

  /**
   * Update the node.
   * 
   * @param config
   *        server config
   */
  protected void updateNode(ServerConfiguration config) {
    // The node name is handled the same way as the cell name.
    String node = (String) config.getProperty("WAS_NODE"); //$NON-NLS-1$
    if (node == null) {
      node = ""; //$NON-NLS-1$
    }

    mNodeText.setText(node);
  }

  /**
   * Update the server's name.
   * 
   * @param config
   *        server config
   */
  protected void updateServerName(ServerConfiguration config) {
    // The server name is handled the same way as the cell and node names.
    String serverName = (String) config.getProperty("SERVER_NAME"); //$NON-NLS-1$
    if (serverName == null) {
      serverName = ""; //$NON-NLS-1$
    }

    mServerNameText.setText(serverName);
  }

  /**
   * Apply changes to the specified server install.
   * 
   * @param serverInstall
   *        server install
   */
  public void performApply(ApplicationServerInstall serverInstall) {
    // The values are stored untrimmed, while validateStatus checks the trimmed text. CONFIG_ROOT
    // and CONFIG are not touched here.
    ServerConfiguration config = serverInstall.getServerConfiguration();
    config.setProperty("WAS_HOME", mWasHomeText.getText()); //$NON-NLS-1$
    config.setProperty("JAVA_HOME", mJavaHomeText.getText()); //$NON-NLS-1$
    config.setProperty("WAS_CELL", mCellText.getText()); //$NON-NLS-1$
    config.setProperty("WAS_NODE", mNodeText.getText()); //$NON-NLS-1$
    config.setProperty("SERVER_NAME", mServerNameText.getText()); //$NON-NLS-1$
  }

  /**
   * Get the name for this tab.
   * 
   * @return a string
   */
  public String getName() {
    return WebSphere5ApplicationServer.name();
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
    ServerConfiguration config = install.getServerConfiguration();

    StatusInfo status = new StatusInfo();
    Validator validator = config.getValidator();

    // Each check overwrites the status through setValid and returns at the first error, so only
    // the first failing field, in the order home, JDK, cell, node, server, reaches the caller.
    String name = mWasHomeText.getText().trim();
    status.setValid(validator.isValidDetails("WAS_HOME", name)); //$NON-NLS-1$
    if (status.isError()) {
      return status;
    }

    name = mJavaHomeText.getText().trim();
    status.setValid(validator.isValidDetails("JAVA_HOME", name)); //$NON-NLS-1$
    if (status.isError()) {
      return status;
    }

    // This runs only after WAS_HOME and JAVA_HOME pass, and before the name checks. Validation
    // therefore changes the configuration and, through the second tab, the install.
    resetConfigRoot(install, config);

    name = mCellText.getText().trim();
    status.setValid(validator.isValidDetails("WAS_CELL", name)); //$NON-NLS-1$
    if (status.isError()) {
      return status;
    }

    name = mNodeText.getText().trim();
    status.setValid(validator.isValidDetails("WAS_NODE", name)); //$NON-NLS-1$
    if (status.isError()) {
      return status;
    }

    name = mServerNameText.getText().trim();
    status.setValid(validator.isValidDetails("SERVER_NAME", name)); //$NON-NLS-1$
    if (status.isError()) {
      return status;
    }

    // Reached only when every check passed; the status is the one set by the SERVER_NAME check.
    return status;
  }

  /**
   * Reset the configuration root.
   * 
   * @param install
   *        server install
   * @param config
   *        config
   */
  private void resetConfigRoot(ApplicationServerInstall install, ServerConfiguration config) {
    // A scratch configuration from the same server is used to work out a new CONFIG_ROOT.
    ServerConfiguration temp = config.getServer().createServerConfiguration();

    // CONFIG_ROOT is cleared before temp is initialised from config, so the old root is not among
    // the values temp is built from. The root written back is whatever temp holds after initFrom.
    config.setProperty("CONFIG_ROOT", null); //$NON-NLS-1$
    temp.initFrom(config);
    config.setProperty("CONFIG_ROOT", temp.getProperty("CONFIG_ROOT")); //$NON-NLS-1$ //$NON-NLS-2$

    // let the configuration tab apply its settings on top of the new root
    ServerConfigurationTab[] tabs = getConfigurationDialog().getTabs();
    // With no tabs, or only this one, the new root is stored and no other tab is applied.
    if (tabs == null || tabs.length <= 1) {
      return;
    }

    // Only index 1 is consulted. Its performApply runs after the new root is stored, so the
    // settings it writes land on top of that root.
    if (tabs[1] instanceof ConfigServerTab) {
      tabs[1].performApply(install);
    } else {
      assert (false);
    }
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
   * Browse button beside mJavaHomeText; the JDK dialog it opens writes into that field.
   */
  private Button mJavaHomeButton;

  private Text mJavaHomeText;

  private Label mJavaHomeLabel;

  private Button mWasHomeBrowseButton;

  /**
   * Holds the WebSphere install directory, which is checked first in validateStatus and stored as
   * WAS_HOME.
   */
  private Text mWasHomeText;

  private Label mWasHomeLabel;

  /**
   * Cell name, stored as WAS_CELL and validated only after resetConfigRoot has run.
   */
  private Text mCellText;

  private Label mCellLabel;

  private Text mNodeText;

  private Label mNodeLabel;

  private Text mServerNameText;

  private Label mServerNameLabel;
}
