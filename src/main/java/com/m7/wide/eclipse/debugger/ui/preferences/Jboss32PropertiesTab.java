/*
 * Edits the installation settings for one named JBoss 3.2 server through two text fields, the
 * server install directory and the JDK home, each with a Browse button that opens a directory
 * chooser. initializeFrom copies the JBOSS_HOME and JAVA_HOME properties of the install's
 * configuration into the fields, and performApply writes them back. validateStatus checks the
 * current field text with the configuration's validator. setDefaults replaces the install's
 * configuration with a fresh default one from the server registered under the constructor's name.
 * createControl must run before the other methods, because they read the widget fields it creates.
 */
package com.m7.wide.eclipse.debugger.ui.preferences;

import com.m7.wide.appserver.ApplicationServerManager;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.appserver.Validator;
import com.m7.wide.appserver.jboss.Jboss32ApplicationServer;

import java.io.File;
import java.text.MessageFormat;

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

public class Jboss32PropertiesTab extends AbstractServerConfigurationTab
{
  /**
   * Returned by getHelpId and attached to the top composite in createControl; JbossConfigTab uses
   * the same string.
   */
  private static final String HELP_ID = "jboss_properties_help_id"; //$NON-NLS-1$

  private Button mJavaHomeButton;
  private Text mJavaHomeText;
  private Label mJavaHomeLabel;
  private Button mInstallBrowseButton;
  private Text mInstallText;
  private Label mInstallLabel;
  /**
   * Set once by the constructor; it is the lookup key in setDefaults, the argument of the
   * install-directory dialog message and the value getName returns.
   */
  private final String mServerName;

  public Jboss32PropertiesTab( String serverName )
  {
    mServerName = serverName;
  }

  @Override
  public void createControl( Composite parent )
  {
    Font font = parent.getFont();

    Composite comp = new Composite( parent, SWT.NONE );
    setControl( comp );
    // The outer composite grabs and fills in both directions, so the two field rows stretch to the
    // width the parent gives it.
    GridData gd = new GridData( GridData.GRAB_HORIZONTAL | GridData.FILL_HORIZONTAL
        | GridData.VERTICAL_ALIGN_FILL | GridData.GRAB_VERTICAL );
    comp.setLayoutData( gd );
    comp.setFont( font );

    GridLayout topLayout = new GridLayout();
    comp.setLayout( topLayout );

    SwtUtil.setHelp( comp, HELP_ID );

    // Server installation directory
    Composite installDirComp = new Composite( comp, SWT.NONE );
    // Two columns: the label spans both, so it sits on its own row, and the text field and Browse
    // button share the row beneath it. Zero margins line the nested rows up with the outer
    // composite.
    GridLayout installLayout = new GridLayout();
    installLayout.numColumns = 2;
    installLayout.marginHeight = 0;
    installLayout.marginWidth = 0;
    installDirComp.setLayout( installLayout );
    gd = new GridData( GridData.FILL_HORIZONTAL );
    installDirComp.setLayoutData( gd );
    installDirComp.setFont( font );

    mInstallLabel = new Label( installDirComp, SWT.NONE );
    mInstallLabel.setText( ServerConfigMessages.getString( "JBoss32Tab.InstallationDirectory" ) ); //$NON-NLS-1$
    gd = new GridData();
    gd.horizontalSpan = 2;
    mInstallLabel.setLayoutData( gd );
    mInstallLabel.setFont( font );

    mInstallText = new Text( installDirComp, SWT.SINGLE | SWT.BORDER );
    gd = new GridData( GridData.FILL_HORIZONTAL );
    mInstallText.setLayoutData( gd );
    mInstallText.setFont( font );
    // Every change to the text, typed or set by a browse handler, calls
    // updateServerConfigurationDialog.
    mInstallText.addModifyListener( new ModifyListener()
    {
      public void modifyText( ModifyEvent evt )
      {
        updateServerConfigurationDialog();
      }
    } );

    mInstallBrowseButton = createPushButton( installDirComp, ServerConfigMessages
        .getString( "JBoss32Tab.InstallationBrowse" ), null ); //$NON-NLS-1$
    mInstallBrowseButton.addSelectionListener( new SelectionAdapter()
    {
      @Override
      public void widgetSelected( SelectionEvent evt )
      {
        handleInstallBrowseButtonSelected();
      }
    } );

    // JAVA_HOME directory
    Composite javaHomeComp = new Composite( comp, SWT.NONE );
    GridLayout javaHomeLayout = new GridLayout();
    javaHomeLayout.numColumns = 2;
    javaHomeLayout.marginHeight = 0;
    javaHomeLayout.marginWidth = 0;
    javaHomeComp.setLayout( javaHomeLayout );
    gd = new GridData( GridData.FILL_HORIZONTAL );
    javaHomeComp.setLayoutData( gd );
    javaHomeComp.setFont( font );

    mJavaHomeLabel = new Label( javaHomeComp, SWT.NONE );
    mJavaHomeLabel.setText( ServerConfigMessages.getString( "JBoss32Tab.JavaHome" ) ); //$NON-NLS-1$
    gd = new GridData();
    gd.horizontalSpan = 2;
    mJavaHomeLabel.setLayoutData( gd );
    mJavaHomeLabel.setFont( font );

    mJavaHomeText = new Text( javaHomeComp, SWT.SINGLE | SWT.BORDER );
    gd = new GridData( GridData.FILL_HORIZONTAL );
    mJavaHomeText.setLayoutData( gd );
    mJavaHomeText.setFont( font );
    mJavaHomeText.addModifyListener( new ModifyListener()
    {
      public void modifyText( ModifyEvent evt )
      {
        updateServerConfigurationDialog();
      }
    } );

    mJavaHomeButton = createPushButton( javaHomeComp, ServerConfigMessages
        .getString( "JBoss32Tab.JdkInstallationBrowse" ), null ); //$NON-NLS-1$
    mJavaHomeButton.addSelectionListener( new SelectionAdapter()
    {
      @Override
      public void widgetSelected( SelectionEvent evt )
      {
        handleJdkBrowseButtonSelected();
      }
    } );
  }

  /**
   * Opens a directory chooser for the JDK and puts the chosen path into the JAVA_HOME field, which
   * fires that field's modify listener.
   */
  protected void handleJdkBrowseButtonSelected()
  {
    DirectoryDialog dialog = new DirectoryDialog( getShell() );
    dialog.setMessage( ServerConfigMessages.getString( "JBoss32Tab.Select_a_JDK_install_directory" ) ); //$NON-NLS-1$
    String currentWorkingDir = mJavaHomeText.getText();
    // The chooser starts in the current field value only when that value is non-blank and exists
    // on disk; otherwise it opens at its own default location.
    if ( !currentWorkingDir.trim().equals( "" ) ) //$NON-NLS-1$
    {
      File path = new File( currentWorkingDir );
      if ( path.exists() )
        dialog.setFilterPath( currentWorkingDir );
    }
    String selectedDirectory = dialog.open();
    // DirectoryDialog.open returns null on cancel, so a cancelled dialog leaves the field
    // unchanged.
    if ( selectedDirectory != null )
    {
      mJavaHomeText.setText( selectedDirectory );
    }
  }

  protected void handleInstallBrowseButtonSelected()
  {
    DirectoryDialog dialog = new DirectoryDialog( getShell() );
    // MessageFormat puts mServerName in as argument 0 of the localized pattern.
    dialog.setMessage( MessageFormat.format( ServerConfigMessages.getString( "JBoss32Tab.Select_a_JBoss_install_directory" ), //$NON-NLS-1$
        new String[]
        { mServerName } ) );
    String currentWorkingDir = mInstallText.getText();
    if ( !currentWorkingDir.trim().equals( "" ) ) //$NON-NLS-1$
    {
      File path = new File( currentWorkingDir );
      if ( path.exists() )
        dialog.setFilterPath( currentWorkingDir );
    }
    String selectedDirectory = dialog.open();
    if ( selectedDirectory != null )
    {
      mInstallText.setText( selectedDirectory );
    }
  }

  @Override
  public void setDefaults( ApplicationServerInstall serverInstall )
  {
    String serverName = mServerName;
    // The constructor's name must belong to a Jboss32ApplicationServer registered with the
    // manager, or the cast throws. The assert below catches a null only when assertions are
    // enabled.
    Jboss32ApplicationServer server = (Jboss32ApplicationServer)ApplicationServerManager.getInstance().getServerByName( serverName );

    assert server != null;
    ServerConfiguration serverConfig = server.createServerConfiguration();
    // Defaults are loaded before the configuration is attached, so the install never holds a
    // configuration that is still empty.
    serverConfig.loadDefaults();
    serverInstall.setServerConfiguration( serverConfig );
  }

  @Override
  public void initializeFrom( ApplicationServerInstall serverInstall )
  {
    ServerConfiguration config = serverInstall.getServerConfiguration();

    updateJBossInstallConfig( config );
    updateJdkInstallConfig( config );
  }

  protected void updateJBossInstallConfig( ServerConfiguration config )
  {
    String installText = (String)config.getProperty( "JBOSS_HOME" ); //$NON-NLS-1$

    // SWT's Text.setText rejects null, so a missing property shows as an empty field.
    if ( installText == null )
      installText = ""; //$NON-NLS-1$
    mInstallText.setText( installText );
  }

  protected void updateJdkInstallConfig( ServerConfiguration config )
  {
    String javaHome = (String)config.getProperty( "JAVA_HOME" ); //$NON-NLS-1$

    if ( javaHome == null )
      javaHome = ""; //$NON-NLS-1$
    mJavaHomeText.setText( javaHome );
  }

  @Override
  public void performApply( ApplicationServerInstall serverInstall )
  {
    ServerConfiguration config = serverInstall.getServerConfiguration();

    // The install directory is stored under both SERVER_HOME and JBOSS_HOME. The raw field text is
    // stored untrimmed, while validateStatus checks the trimmed text.
    config.setProperty( "SERVER_HOME", mInstallText.getText() ); //$NON-NLS-1$
    config.setProperty( "JBOSS_HOME", mInstallText.getText() ); //$NON-NLS-1$
    config.setProperty( "JAVA_HOME", mJavaHomeText.getText() ); //$NON-NLS-1$
  }

  @Override
  public String getName()
  {
    return mServerName;
  }

  @Override
  public IStatus validateStatus( ApplicationServerInstall serverInstall )
  {
    // The install directory is checked first. If that leaves the status in error, it is returned
    // at once, so the JAVA_HOME check cannot replace that result.
    StatusInfo status = new StatusInfo();

    ServerConfiguration config = serverInstall.getServerConfiguration();

    Validator validator = config.getValidator();
    String name = mInstallText.getText().trim();
    status.setValid( validator.isValidDetails( "JBOSS_HOME", name ) ); //$NON-NLS-1$

    if ( status.isError() )
      return status;

    name = mJavaHomeText.getText().trim();
    status.setValid( validator.isValidDetails( "JAVA_HOME", name ) ); //$NON-NLS-1$
    return status;
  }

  @Override
  public String getHelpId()
  {
    return HELP_ID;
  }

}
