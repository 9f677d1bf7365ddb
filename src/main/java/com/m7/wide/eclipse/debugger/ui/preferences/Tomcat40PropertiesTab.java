/*
 * Builds and runs a settings tab for a Tomcat 4.0 server install: two stacked groups, each with a
 * label, a text field and a browse button, for the installation directory and the Java home.
 * initializeFrom copies CATALINA_HOME and JAVA_HOME from the install's ServerConfiguration into
 * the fields, performApply writes them back, and validateStatus checks them with that
 * configuration's Validator. setDefaults gives a new install a default configuration whose CONFIG
 * file name does not clash with an existing file. The text fields exist only after createControl,
 * so it must run before any method that reads or writes them.
 */
package com.m7.wide.eclipse.debugger.ui.preferences;

import com.m7.wide.appserver.ApplicationServerManager;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.appserver.Validator;
import com.m7.wide.appserver.tomcat.Tomcat40ApplicationServer;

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

public class Tomcat40PropertiesTab extends AbstractServerConfigurationTab {
   /** Help ID */
   private static final String HELP_ID = "tomcat_properties_help_id";
   
   /**
    * These widgets are created in createControl. The two text fields are the only state that
    * initializeFrom, performApply and validateStatus read or write.
    */
   private Button mJavaHomeButton;
   private Text mJavaHomeText;
   private Label mJavaHomeLabel;
   
   private Button mInstallBrowseButton;
   private Text mInstallText;
   private Label mInstallLabel;

////////////////////////////////////////////////////////////////////

   public void createControl(Composite parent) {
      GridData gd;

      Font font = parent.getFont();
      
      // Main composite
      Composite comp= new Composite(parent, SWT.NONE);
      // The outer composite goes to setControl before its children are created, and it carries the
      // help listener for the whole tab.
      setControl(comp);
      gd= new GridData(GridData.FILL_BOTH);
      comp.setLayoutData(gd);
      comp.setFont(font);
      
      // A default GridLayout has one column, so the install group and the Java home group stack
      // vertically.
      GridLayout topLayout = new GridLayout();
      comp.setLayout(topLayout);
      
      SwtUtil.setHelp(comp, HELP_ID);
      
      // Install group
      Composite installDirComp = new Composite(comp, SWT.NONE);
      // Two columns with zero margins: the label spans both on the first row, and the text field
      // and browse button share the second row.
      GridLayout installLayout = new GridLayout();
      installLayout.numColumns = 2;
      installLayout.marginHeight = 0;
      installLayout.marginWidth = 0;
      installDirComp.setLayout(installLayout);
      gd = new GridData(GridData.FILL_HORIZONTAL);
      installDirComp.setLayoutData(gd);
      installDirComp.setFont(font);

      mInstallLabel = new Label(installDirComp, SWT.NONE);
      mInstallLabel.setText(ServerConfigMessages.getString("Tomcat40Tab.InstallationDirectory"));
      gd = new GridData();
      gd.horizontalSpan = 2;
      mInstallLabel.setLayoutData(gd);
      mInstallLabel.setFont(font);
      
      mInstallText = new Text(installDirComp, SWT.SINGLE | SWT.BORDER);
      gd = new GridData(GridData.FILL_HORIZONTAL);
      mInstallText.setLayoutData(gd);
      mInstallText.setFont(font);
      // Modify fires on every change to the field, including setText from initializeFrom or from a
      // browse choice. So updateServerConfigurationDialog runs after typing and after programmatic
      // updates alike.
      mInstallText.addModifyListener(new ModifyListener() {
         public void modifyText(ModifyEvent evt) {
            updateServerConfigurationDialog();
         }
      });

      mInstallBrowseButton = createPushButton(installDirComp, 
                                              ServerConfigMessages.getString("Tomcat40Tab.InstallationBrowse"),
                                              null);
      mInstallBrowseButton.addSelectionListener(new SelectionAdapter() {
         public void widgetSelected(SelectionEvent evt) {
            handleInstallBrowseButtonSelected();
         }
      });

      // Java home group
      Composite javaHomeComp = new Composite(comp, SWT.NONE);
      // Same two-column, zero-margin arrangement as the install group, holding the Java home
      // label, field and browse button.
      GridLayout mainLayout = new GridLayout();
      mainLayout.numColumns = 2;
      mainLayout.marginHeight = 0;
      mainLayout.marginWidth = 0;
      javaHomeComp.setLayout(mainLayout);
      gd = new GridData(GridData.FILL_HORIZONTAL);
      javaHomeComp.setLayoutData(gd);
      javaHomeComp.setFont(font);

      mJavaHomeLabel = new Label(javaHomeComp, SWT.NONE);
      mJavaHomeLabel.setText(ServerConfigMessages.getString("Tomcat40Tab.JavaHome"));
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
                                         ServerConfigMessages.getString("Tomcat40Tab.JdkInstallationBrowse"), 
                                         null);
      mJavaHomeButton.addSelectionListener(new SelectionAdapter() {
         public void widgetSelected(SelectionEvent evt) {
            handleJdkBrowseButtonSelected();
         }
      });
   }
   
   protected void handleJdkBrowseButtonSelected() {
      // The dialog starts at the typed path only when that path is non-blank and exists on disk;
      // otherwise no filter path is set.
      DirectoryDialog dialog = new DirectoryDialog(getShell());
      dialog.setMessage(ServerConfigMessages.getString("Tomcat40Tab.Select_a_JDK_install_directory"));

      String currentWorkingDir = mJavaHomeText.getText();
      if (!currentWorkingDir.trim().equals("")) {
         File path = new File(currentWorkingDir);
         if (path.exists()) {
            dialog.setFilterPath(currentWorkingDir);
         }
      }         
      
      // open returns null when the user cancels, which leaves the field as it was.
      String selectedDirectory = dialog.open();
      if (selectedDirectory != null) {
         mJavaHomeText.setText(selectedDirectory);
      }  
   }
   
   protected void handleInstallBrowseButtonSelected() {
      // Same flow as the JDK browse handler, but it fills the Tomcat installation field.
      DirectoryDialog dialog = new DirectoryDialog(getShell());
      dialog.setMessage(ServerConfigMessages.getString("Tomcat40Tab.Select_a_Tomcat_install_directory"));

      String currentWorkingDir = mInstallText.getText();
      if (!currentWorkingDir.trim().equals("")) {
         File path = new File(currentWorkingDir);
         if (path.exists()) {
            dialog.setFilterPath(currentWorkingDir);
         }
      }         
      
      String selectedDirectory = dialog.open();
      if (selectedDirectory != null) {
         mInstallText.setText(selectedDirectory);
      }  
   }
   

   /**
    * Gives the server install a default configuration with an unused config file name
    */
   public void setDefaults(ApplicationServerInstall serverInstall) {
      String serverName = Tomcat40ApplicationServer.name();
      // The server is looked up under the same name that getName returns.
      Tomcat40ApplicationServer server = (Tomcat40ApplicationServer)ApplicationServerManager.getInstance().getServerByName(serverName);
      assert(server != null);
      
      ServerConfiguration serverConfig = server.createServerConfiguration();
      // Defaults are loaded first so that CONFIG holds the default config path, which
      // generateConfigFileName then numbers.
      serverConfig.loadDefaults();

      String configFile = generateConfigFileName(serverConfig);
      
      // Replaces the default CONFIG with the unused name, or with an empty string when the
      // defaults had no CONFIG.
      serverConfig.setProperty("CONFIG", configFile);
      
      serverInstall.setServerConfiguration(serverConfig);
      
      return;
   }
   
   /**
    * Returns an empty string when CONFIG is null, the CONFIG path unchanged when no file exists
    * there, and otherwise the first free numbered file beside it. Example: if dir/server.xml and
    * dir/server1.xml both exist, the name is cut to server, server1.xml is tried and found, and
    * dir/server2.xml is returned.
    */
   private String generateConfigFileName(ServerConfiguration serverConfig) {
      String configText = (String)serverConfig.getProperty("CONFIG");
      
      if (configText != null) {
         File config = new File(configText);
         if (config.isFile()) {
            // number starts at 1, and the pre-increment in the loop's update step moves it to 2, 3
            // and so on until a free name is found.
            int number = 1;
            File path = config.getParentFile();
            assert(path != null);
            
            String name = config.getName();
            
            // Everything from the last .xml onward is dropped. A name without .xml keeps its full
            // text, and a number plus .xml is appended to it, so config.txt becomes
            // config.txt1.xml.
            int i = name.lastIndexOf(".xml");
            if (i != -1) {
               name = name.substring(0,  i);
            }
            
            // Count up until a file name that does not exist yet is found
            for (config = new File(path, name + number + ".xml"); config.isFile(); 
                  config = new File(path, name + ++number + ".xml")) {
            }
         }
         
         // When CONFIG named no existing file, config is still the File built from it, so the
         // original path comes back.
         return config.getPath();
      }
      else {
         return "";
      }
   }


   /**
    * Loads both fields from the install's configuration. It must follow createControl because it
    * writes into the text widgets.
    */
   public void initializeFrom(ApplicationServerInstall serverInstall) {
      ServerConfiguration config =serverInstall.getServerConfiguration();
      
      updateTomcatInstallConfig(config);
      updateJdkInstallConfig(config);
   }
   
   protected void updateTomcatInstallConfig(ServerConfiguration config) {
      // A missing property is shown as an empty field rather than passing null to setText.
      String installText = (String)config.getProperty("CATALINA_HOME");
      if (installText == null) {
         installText = "";
      }
      
      mInstallText.setText(installText);
   }
   
   protected void updateJdkInstallConfig(ServerConfiguration config) {
      String javaHome = (String)config.getProperty("JAVA_HOME");
      if (javaHome == null) {
         javaHome = "";
      }
      
      mJavaHomeText.setText(javaHome);
   }

   public void performApply(ApplicationServerInstall serverInstall) {
      ServerConfiguration config = serverInstall.getServerConfiguration();
      
      // The same install directory is stored under both SERVER_HOME and CATALINA_HOME. Values are
      // saved as typed, without the trimming that validateStatus applies.
      config.setProperty("SERVER_HOME", mInstallText.getText());
      config.setProperty("CATALINA_HOME", mInstallText.getText());
      config.setProperty("JAVA_HOME", mJavaHomeText.getText());
   }

   public String getName() {
      // The same name is the key setDefaults uses to find the server in ApplicationServerManager.
      return Tomcat40ApplicationServer.name();
   }
   

   /**
    * Validates the installation directory and Java home entered in the tab
    * @param serverInstall the server install being configured
    */
   @Override
   public IStatus validateStatus(ApplicationServerInstall serverInstall) {
      StatusInfo status = new StatusInfo();
      ServerConfiguration config = serverInstall.getServerConfiguration();
      // Checks use the Validator of the install's own configuration, applied to trimmed field
      // text.
      Validator validator = config.getValidator();
      
      String name = mInstallText.getText().trim();
      status.setValid(validator.isValidDetails("CATALINA_HOME", name));
      
      // Returns at the first failure, so the Java home check runs only once the installation
      // directory passes.
      if (status.isError()) {
         return status;
      }
      
      name = mJavaHomeText.getText().trim();
      
      status.setValid(validator.isValidDetails("JAVA_HOME", name));
     
      return status;
   }

   public String getHelpId() {
      // This is the same id that createControl registers on the main composite through
      // SwtUtil.setHelp.
      return HELP_ID;
   }

}
