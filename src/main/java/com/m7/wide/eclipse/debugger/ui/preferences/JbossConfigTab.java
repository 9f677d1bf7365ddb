package com.m7.wide.eclipse.debugger.ui.preferences;

import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.appserver.Validator;

import java.io.File;
import java.io.FileFilter;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.Window;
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
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;

public class JbossConfigTab extends AbstractServerConfigurationTab
{
  private static final String HELP_ID = "jboss_properties_help_id"; //$NON-NLS-1$
  private Button mAutoGenerateButton;
  private Button mConfigButton;
  private Text mServerNameText;
  private Button mServerNameBrowseButton;
  private Button mEnableOutStreamButton;
  /**
   * Copied from SUPPORT_STREAMS in initializeFrom. It is read whenever auto mode is shown or
   * selected, so it must be set before those paths run; its field default is false.
   */
  private boolean mSupportStreams;

  public JbossConfigTab()
  {
  }

  @Override
  public void createControl( Composite parent )
  {
    Font font = parent.getFont();

    Composite comp = new Composite( parent, SWT.NONE );
    setControl( comp );
    GridData gd = new GridData( GridData.GRAB_HORIZONTAL | GridData.FILL_HORIZONTAL
        | GridData.VERTICAL_ALIGN_FILL | GridData.GRAB_VERTICAL );
    comp.setLayoutData( gd );
    comp.setFont( font );

    GridLayout topLayout = new GridLayout();
    comp.setLayout( topLayout );

    SwtUtil.setHelp( comp, HELP_ID );

    // Server configuration
    Group group = new Group( comp, SWT.NONE );
    group.setText( ServerConfigMessages.getString( "JBoss32ConfigTab.Server_configuration" ) ); //$NON-NLS-1$
    group.setLayout( new GridLayout() );
    group.setFont( font );
    gd = new GridData( GridData.FILL_HORIZONTAL );
    gd.horizontalSpan = 2;
    group.setLayoutData( gd );

    Composite groupComp = new Composite( group, SWT.NONE );
    GridLayout grouplLayout = new GridLayout();
    grouplLayout.numColumns = 2;
    grouplLayout.marginHeight = 0;
    grouplLayout.marginWidth = 0;
    groupComp.setLayout( grouplLayout );
    gd = new GridData( GridData.FILL_HORIZONTAL );
    groupComp.setLayoutData( gd );
    groupComp.setFont( font );

    // Each radio button sits under a one-row spacer and spans both columns of the group grid.
    createVerticalSpacer( groupComp, 1 );
    mAutoGenerateButton = new Button( groupComp, SWT.RADIO );
    mAutoGenerateButton.setText( ServerConfigMessages.getString( "JBoss32ConfigTab.&Auto_generate" ) ); //$NON-NLS-1$
    mAutoGenerateButton.setFont( font );
    gd = new GridData();
    gd.horizontalSpan = 2;
    mAutoGenerateButton.setLayoutData( gd );

    // Auto mode locks the name field and its Browse button. The checkbox is enabled only if the
    // server supports streams.
    mAutoGenerateButton.addSelectionListener( new SelectionAdapter()
    {
      @Override
      public void widgetSelected( SelectionEvent evt )
      {
        mServerNameText.setEditable( false );
        mServerNameBrowseButton.setEnabled( false );
        mEnableOutStreamButton.setEnabled( mSupportStreams );
        updateServerConfigurationDialog();
      }
    } );

    createVerticalSpacer( groupComp, 1 );
    mConfigButton = new Button( groupComp, SWT.RADIO );
    mConfigButton.setText( ServerConfigMessages.getString( "JBoss32ConfigTab.&Use_configuration" ) ); //$NON-NLS-1$
    mConfigButton.setFont( font );
    gd = new GridData();
    gd.horizontalSpan = 2;
    mConfigButton.setLayoutData( gd );
    // Manual mode unlocks the name controls and always disables the checkbox. The checkbox keeps
    // its checked state, and performApply still stores it.
    mConfigButton.addSelectionListener( new SelectionAdapter()
    {
      @Override
      public void widgetSelected( SelectionEvent evt )
      {
        mServerNameText.setEditable( true );
        mServerNameBrowseButton.setEnabled( true );
        mEnableOutStreamButton.setEnabled( false );
        updateServerConfigurationDialog();
      }
    } );

    Composite configComp = new Composite( groupComp, SWT.NONE );
    GridLayout configLayout = new GridLayout();
    configLayout.numColumns = 2;
    configLayout.marginHeight = 0;
    configLayout.marginWidth = 0;
    configComp.setLayout( configLayout );
    gd = new GridData( GridData.FILL_HORIZONTAL );
    configComp.setLayoutData( gd );
    configComp.setFont( font );

    mServerNameText = new Text( configComp, SWT.SINGLE | SWT.BORDER );
    gd = new GridData( GridData.FILL_HORIZONTAL );
    mServerNameText.setLayoutData( gd );
    mServerNameText.setFont( font );
    mServerNameText.addModifyListener( new ModifyListener()
    {
      public void modifyText( ModifyEvent evt )
      {
        updateServerConfigurationDialog();
      }
    } );

    mServerNameBrowseButton = createPushButton( configComp, ServerConfigMessages
        .getString( "JBoss32ConfigTab.Select_Configuration" ), null ); //$NON-NLS-1$
    mServerNameBrowseButton.addSelectionListener( new SelectionAdapter()
    {
      @Override
      public void widgetSelected( SelectionEvent evt )
      {
        handleConfigBrowseButtonSelected();
      }
    } );

    SwtUtil.createMultiLineLabel( ServerConfigMessages.getString( "JBoss32ConfigTab.Configuration_help" ), font, groupComp, configComp, configLayout ); //$NON-NLS-1$

    createVerticalSpacer( configComp, 2 );
    // The checkbox spans both columns of the name row's grid, so it sits on its own line below the
    // name field.
    mEnableOutStreamButton = new Button( configComp, SWT.CHECK );
    mEnableOutStreamButton.setText( ServerConfigMessages.getString( "ConfigTab.Enable_Out_&Stream" ) ); //$NON-NLS-1$
    gd = new GridData();
    gd.horizontalSpan = 2;
    mEnableOutStreamButton.setLayoutData( gd );
    mEnableOutStreamButton.setFont( font );

    createVerticalSpacer( configComp, 2 );
    createVerticalSpacer( configComp, 2 );

  }

  /**
   * A null result from chooseConfiguration (cancel) leaves the field untouched. A chosen name
   * fires the field's modify listener.
   */
  protected void handleConfigBrowseButtonSelected()
  {
    String selectedFile = chooseConfiguration();
    if ( selectedFile != null )
    {
      mServerNameText.setText( selectedFile );
    }
  }

  @Override
  public void setDefaults( ApplicationServerInstall serverInstall )
  {
  }

  @Override
  public void initializeFrom( ApplicationServerInstall serverInstall )
  {
    ServerConfiguration config = serverInstall.getServerConfiguration();
    // This must run before updateAutoGenerateConfig, which reads mSupportStreams to enable the
    // checkbox.
    mSupportStreams = (Boolean)config.getProperty( "SUPPORT_STREAMS", Boolean.FALSE ); //$NON-NLS-1$
    updateJbossServerName( config );
    updateAutoGenerateConfig( config );
  }

  protected void updateJbossServerName( ServerConfiguration config )
  {
    String installText = (String)config.getProperty( "JBOSS_SERVER_NAME" ); //$NON-NLS-1$

    if ( installText == null )
      installText = ""; //$NON-NLS-1$
    mServerNameText.setText( installText );
  }

  protected void updateAutoGenerateConfig( ServerConfiguration config )
  {
    // AUTO_CONFIG defaults to true and ENABLE_OUT_STREAM to false, so a configuration with neither
    // key opens in auto mode with the box unchecked.
    boolean autoConfig = (Boolean)config.getProperty( "AUTO_CONFIG", Boolean.TRUE ); //$NON-NLS-1$
    boolean enableOutStream = (Boolean)config.getProperty( "ENABLE_OUT_STREAM", Boolean.FALSE ); //$NON-NLS-1$

    mAutoGenerateButton.setSelection( autoConfig );
    mConfigButton.setSelection( !autoConfig );
    mServerNameText.setEditable( !autoConfig );
    mServerNameBrowseButton.setEnabled( !autoConfig );
    // Example: with AUTO_CONFIG true and SUPPORT_STREAMS false, the checkbox is disabled. Its
    // checked state is still restored from ENABLE_OUT_STREAM on the next line.
    mEnableOutStreamButton.setEnabled( autoConfig && mSupportStreams );
    mEnableOutStreamButton.setSelection( enableOutStream );
  }

  @Override
  public void performApply( ApplicationServerInstall serverInstall )
  {
    ServerConfiguration config = serverInstall.getServerConfiguration();
    config.setProperty( "JBOSS_SERVER_NAME", mServerNameText.getText() ); //$NON-NLS-1$
    // All three values are written in either mode, so a name typed in manual mode is kept after
    // switching to auto.
    config.setProperty( "AUTO_CONFIG", mAutoGenerateButton.getSelection() ); //$NON-NLS-1$
    config.setProperty( "ENABLE_OUT_STREAM", mEnableOutStreamButton.getSelection() ); //$NON-NLS-1$
  }

  @Override
  public String getName()
  {
    return ""; //$NON-NLS-1$
  }

  @Override
  public IStatus validateStatus( ApplicationServerInstall serverInstall )
  {
    StatusInfo status = new StatusInfo();
    // In auto mode the name is not checked and the status stays in its initial state.
    if ( !mAutoGenerateButton.getSelection() )
    {
      // The validator comes from the dialog's currently selected install, not from the
      // serverInstall argument.
      ServerConfiguration config = getConfigurationDialog().getSelectedServerInstall().getServerConfiguration();
      String name = mServerNameText.getText().trim();

      Validator validator = config.getValidator();
      status.setValid( validator.isValidDetails( "JBOSS_SERVER_NAME", name ) ); //$NON-NLS-1$
    }
    return status;
  }

  protected String chooseConfiguration()
  {

    // The empty default lets the dialog open with an empty list when there is no server directory.
    File[] files = new File[0];
    ServerConfiguration config = getConfigurationDialog().getSelectedServerInstall().getServerConfiguration();

    // Example: JBOSS_HOME "/opt/jb" gives "/opt/jb/server". Without the property the base is "/",
    // giving "/server".
    File serverDir = new File( (String)config.getProperty( "JBOSS_HOME", "/" ), //$NON-NLS-1$ //$NON-NLS-2$
        "server" ); //$NON-NLS-1$
    if ( serverDir.isDirectory() )
    {
      files = serverDir.listFiles( new FileFilter()
      {
        public boolean accept( File pathname )
        {
          // Only subdirectories are offered, and one named exactly "minimal" is left out. With
          // default, all and minimal present, the list shows default and all.
          return pathname.isDirectory() && !pathname.getName().equals( "minimal" ); //$NON-NLS-1$
        }
      } );

      // File.listFiles returns null on an I/O error, so this is treated as an empty listing.
      if ( files == null )
        files = new File[0];
    }

    ILabelProvider labelProvider = new LabelProvider();
    ElementListSelectionDialog dialog = new ElementListSelectionDialog( getShell(), labelProvider );
    dialog.setTitle( ServerConfigMessages.getString( "JBoss32ConfigTab.Config_selection" ) ); //$NON-NLS-1$
    dialog.setMessage( ServerConfigMessages.getString( "JBoss32ConfigTab.Choose_a_configuration" ) ); //$NON-NLS-1$
    // The dialog lists plain directory names, not full paths, and that name is what lands in the
    // name field.
    String[] selection = new String[files.length];
    for ( int i = 0, n = files.length; i < n; i++ )
    {
      selection[i] = files[i].getName();
    }
    dialog.setElements( selection );

    // The dialog opens with "default" preselected when that name is in the list.
    String defaultConfig = "default"; //$NON-NLS-1$
    dialog.setInitialSelections( new Object[]
    { defaultConfig } );

    // Returns the chosen name on OK; Cancel or closing the dialog returns null.
    if ( dialog.open() == Window.OK )
      return (String)dialog.getFirstResult();
    return null;
  }

  @Override
  public String getHelpId()
  {
    return HELP_ID;
  }
}
