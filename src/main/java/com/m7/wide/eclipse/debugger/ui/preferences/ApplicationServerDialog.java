/*
 * Status dialog for creating or editing one application server configuration: a name field above
 * four tabs that read from and write into an ApplicationServerInstall. mSelectedServerInstall
 * holds the working state, and each tab's edits are applied to it when the user switches away from
 * that tab. On OK, a new ApplicationServerStandin is filled from the name and every tab; it is
 * then passed to the requestor as a new server or copied onto the edited one. Two status slots,
 * one for the name and one for the tabs, drive the status line and the OK button. The dialog is
 * also a selection provider whose selection is the active tab. mInitializingTabs suppresses
 * tab-switch handling and validation while the tabs are being filled.
 */
package com.m7.wide.eclipse.debugger.ui.preferences;

import java.util.ArrayList;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.StatusDialog;
import org.eclipse.jface.util.ListenerList;
import org.eclipse.jface.util.SafeRunnable;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

public class ApplicationServerDialog extends StatusDialog implements ISelectionProvider
{

    private Text mNameText;
    private Label mNameLabel;
    /**
     * Kept in the same order as the TabItems in mTabFolder; getActiveTab indexes this array with
     * the folder's selection index.
     */
    private ServerConfigurationTab[] mTabs;
    /**
     * Starts at 0, matching the first tab, and records the tab whose edits have not yet been
     * applied.
     */
    private int mCurrentTabIndex;
    private boolean mDisposingTabs;
    private boolean mInitializingTabs;
    private TabFolder mTabFolder;
    private Composite mTabComposite;
    /**
     * Null when creating a new configuration; doOkPressed and validateConfigName branch on this.
     */
    private ApplicationServerInstall mEditedAppServer;
    private ApplicationServerType mSelectedAppServerType;
    private ApplicationServerInstall mSelectedServerInstall;
    /**
     * Slot 0 holds the name status and slot 1 the combined tab status; updateStatusLine scans them
     * in that order.
     */
    private IStatus[] mStati;

    private AddAppServerRequestor mRequestor;

    private ListenerList mSelectionChangedListeners = new ListenerList( 3 );

    /**
     * When editedAppServer is null, appserverInstallTypes must have at least one element, because
     * index 0 is read.
     */
    public ApplicationServerDialog(AddAppServerRequestor requestor, Shell shell,
            ApplicationServerType[] appserverInstallTypes, ApplicationServerInstall editedAppServer)
    {
        super( shell );
        setShellStyle( getShellStyle() | SWT.RESIZE );

        mRequestor = requestor;

        mStati = new IStatus[2];
        for ( int i = 0; i < mStati.length; i++ )
        {
            mStati[i] = new StatusInfo();
        }

        mSelectedAppServerType = editedAppServer != null ? editedAppServer.getAppServerType()
                : appserverInstallTypes[0];
        mEditedAppServer = editedAppServer;
    }

    @Override
    protected Control createDialogArea( Composite parent )
    {

        Composite composite = (Composite)super.createDialogArea( parent );

        Font font = parent.getFont();

        mTabComposite = new Composite( composite, SWT.NONE );

        GridLayout outerTabCompositeLayout = new GridLayout();

        outerTabCompositeLayout.marginHeight = 0;

        outerTabCompositeLayout.marginWidth = 0;

        mTabComposite.setLayout( outerTabCompositeLayout );

        GridData gd = new GridData( GridData.FILL_BOTH );

        gd.horizontalSpan = 2;

        mTabComposite.setLayoutData( gd );

        mNameLabel = new Label( mTabComposite, SWT.NONE );

        mNameLabel.setText( ServerConfigMessages.getString( "ApplicationServerDialog.Configuration_Name" ) ); //$NON-NLS-1$

        gd = new GridData( GridData.FILL_HORIZONTAL );
        gd.horizontalSpan = 1;
        mNameLabel.setLayoutData( gd );
        mNameLabel.setFont( font );

        mNameText = new Text( mTabComposite, SWT.SINGLE | SWT.BORDER );

        gd = new GridData( GridData.FILL_HORIZONTAL );
        gd.horizontalSpan = 1;
        mNameText.setLayoutData( gd );
        mNameText.setFont( font );
        // Each keystroke revalidates the name and refreshes the status line and OK button.
        mNameText.addModifyListener( new ModifyListener() {
            public void modifyText( ModifyEvent evt )
            {
                setConfigNameStatus( validateConfigName() );
                updateStatusLine();
            }
        } );

        Label label = new Label( mTabComposite, SWT.NONE );

        gd = new GridData();

        gd.horizontalSpan = 1;

        label.setLayoutData( gd );
        TabFolder tabFolder = new TabFolder( mTabComposite, SWT.NONE );
        setTabFolder( tabFolder );
        gd = new GridData( GridData.FILL_BOTH );
        tabFolder.setLayoutData( gd );
        tabFolder.setFont( font );
        getTabFolder().addSelectionListener( new SelectionAdapter() {
            @Override
            public void widgetSelected( SelectionEvent event )
            {
                // Selection events fired while tabs are being filled are ignored so that tab
                // values are not applied half-built.
                if ( !isInitializingTabs() )
                {

                    handleTabSelected();
                }
            }
        } );

        applyDialogFont( composite );
        // Tabs must exist before initializeFrom runs. The flag set around initializeFrom makes
        // updateTabStatus skip validation until createButtonBar calls it.
        createTabs( tabFolder );
        setInitializingTabs( true );

        if ( mEditedAppServer != null )
        {
            mSelectedServerInstall = new ApplicationServerStandin( mEditedAppServer );
        }
        else
        {

            // A new configuration gets a timestamp id unused within its type and a name the
            // requestor does not already have.
            mSelectedServerInstall = new ApplicationServerStandin( mSelectedAppServerType,
                    createUniqueId( mSelectedAppServerType ) );
            mSelectedServerInstall.setName( generateUniqueName() );
        }

        initializeFrom( mSelectedServerInstall );
        setInitializingTabs( false );
        SwtUtil.setHelp( composite, mTabs[0] );
        return composite;
    }

    /**
     * A blank name is an error. A duplicate name is an error unless we are editing and the name
     * still equals the edited server's name, so when editing "A", keeping "A" passes but typing
     * another existing name fails.
     */
    private IStatus validateConfigName()
    {
        StatusInfo status = new StatusInfo();
        String name = mNameText.getText();

        if ( name == null || name.trim().length() == 0 )
        {
            status.setError( ServerConfigMessages.getString( "ApplicationServerDialog.enterName" ) ); //$NON-NLS-1$
        }
        else if ( mRequestor.isDuplicateName( name ) )
        {
            if ( mEditedAppServer == null || !name.equals( mEditedAppServer.getName() ) )
            {
                status.setError( ServerConfigMessages.getString( "ApplicationServerDialog.duplicateName" ) ); //$NON-NLS-1$
            }
        }

        return status;
    }

    /**
     * Update the message line to display all the status messages by severity.
     */
    protected void updateStatusLine()
    {
        // The first ERROR in slot order wins at once. Otherwise the highest severity wins, and
        // ties keep the earlier slot, so when both slots are OK slot 0 is shown.
        IStatus max = null;
        for ( int i = 0; i < mStati.length; i++ )
        {
            IStatus curr = mStati[i];
            if ( curr.matches( IStatus.ERROR ) )
            {
                updateStatus( curr );
                return;
            }
            else if ( max == null || curr.getSeverity() > max.getSeverity() )
            {
                max = curr;
            }
        }

        updateStatus( max );
    }

    @Override
    protected void updateButtonsEnableState( IStatus status )
    {
        Button ok = getButton( IDialogConstants.OK_ID );
        if ( ok != null && !ok.isDisposed() )
        {
            // Only OK and WARNING severities enable OK; INFO, like ERROR, disables it.
            ok.setEnabled( (status.getSeverity() == IStatus.OK) || (status.getSeverity() == IStatus.WARNING) );
        }
    }

    private void setConfigNameStatus( IStatus status )
    {
        mStati[0] = status;
    }

    protected void setServerPropertiesStatus( IStatus status )
    {
        mStati[1] = status;
    }

    /**
     * @return Unique name for server configuration.
     */
    private String generateUniqueName()
    {

        String name = "New_configuration"; //$NON-NLS-1$
        String result = name;
        int number = 1;

        // Tries suffixes until the requestor reports no duplicate: if New_configuration and
        // New_configuration(1) exist, this returns New_configuration(2).
        for ( ; mRequestor.isDuplicateName( result ); )
        {
            result = name + "(" + (number++) + ")"; //$NON-NLS-1$ //$NON-NLS-2$
        }

        return result;

    }

    private void initializeFrom( ApplicationServerInstall serverInstall )
    {
        mNameText.setText( serverInstall.getName() );
        int n = mTabs.length;
        for ( int i = 0; i < n; i++ )
        {

            mTabs[i].initializeFrom( serverInstall );
        }
    }

    /**
     * Creation order fixes each tab's index, and createControl must run before setControl, which
     * needs the tab's control.
     */
    private void createTabs( TabFolder tabFolder )
    {
        ArrayList tabs = new ArrayList();

        ServerConfigurationTab tab = new AppServerTab( this );
        TabItem item = new TabItem( tabFolder, SWT.NONE );
        tab.createControl( tabFolder );
        item.setText( tab.getName() );
        item.setImage( tab.getImage() );
        item.setControl( tab.getControl() );
        tabs.add( tab );

        tab = new ConfigServerTab( this );
        item = new TabItem( tabFolder, SWT.NONE );
        tab.createControl( tabFolder );
        item.setText( tab.getName() );
        item.setImage( tab.getImage() );
        item.setControl( tab.getControl() );
        tabs.add( tab );

        tab = new ServerClasspathTab( this );
        item = new TabItem( tabFolder, SWT.NONE );
        tab.createControl( tabFolder );
        item.setText( tab.getName() );
        item.setImage( tab.getImage() );
        item.setControl( tab.getControl() );
        tabs.add( tab );

        tab = new JavaArgumentsTab( this );
        item = new TabItem( tabFolder, SWT.NONE );
        tab.createControl( tabFolder );
        item.setText( tab.getName() );
        item.setImage( tab.getImage() );
        item.setControl( tab.getControl() );
        tabs.add( tab );

        mTabs = (ServerConfigurationTab[])tabs.toArray( new ServerConfigurationTab[tabs.size()] );
    }

    private void setTabFolder( TabFolder tabFolder )
    {

        mTabFolder = tabFolder;
    }

    protected TabFolder getTabFolder()
    {

        return mTabFolder;
    }

    private void setDisposingTabs( boolean disposing )
    {

        mDisposingTabs = disposing;
    }

    private boolean isDisposingTabs()
    {

        return mDisposingTabs;
    }

    private void setInitializingTabs( boolean initializing )
    {

        mInitializingTabs = initializing;
    }

    public boolean isInitializingTabs()
    {

        return mInitializingTabs;
    }

    /**
     * On a real switch, the old tab's values are applied into mSelectedServerInstall, and the new
     * tab is refilled from an ApplicationServerStandin built from it so it shows edits made on
     * other tabs. The flag stops validation during that refill. Then the new index is stored and
     * listeners are notified.
     */
    protected void handleTabSelected()
    {

        if ( isDisposingTabs() )
        {
            return;
        }

        ServerConfigurationTab[] tabs = getTabs();

        // Acts only when the selection actually moved and the stored index is within the tabs
        // array.
        if ( mCurrentTabIndex != getTabFolder().getSelectionIndex() && tabs != null && tabs.length != 0
                && mCurrentTabIndex <= tabs.length - 1 )
        {

            if ( mCurrentTabIndex != -1 )
            {

                ServerConfigurationTab tab = tabs[mCurrentTabIndex];

                setInitializingTabs( true );

                tab.performApply( mSelectedServerInstall );

                ApplicationServerInstall server = new ApplicationServerStandin( mSelectedServerInstall );
                getActiveTab().initializeFrom( server ); // Initialize the new
                // selected tab

                setInitializingTabs( false );
            }

            mCurrentTabIndex = getTabFolder().getSelectionIndex();

            SelectionChangedEvent event = new SelectionChangedEvent( this, getSelection() );

            fireSelectionChanged( event );
        }
    }

    /**
     * SafeRunnable reports a listener's exception, and the listener is then removed so it is not
     * called again.
     */
    protected void fireSelectionChanged( final SelectionChangedEvent event )
    {

        Object[] listeners = mSelectionChangedListeners.getListeners();

        for ( int i = 0; i < listeners.length; i++ )
        {

            final ISelectionChangedListener l = (ISelectionChangedListener)listeners[i];

            Platform.run( new SafeRunnable() {

                public void run()
                {
                    l.selectionChanged( event );
                }

                @Override
                public void handleException( Throwable e )
                {
                    super.handleException( e );
                    removeSelectionChangedListener( l );
                }
            } );
        }
    }

    public void removeSelectionChangedListener( ISelectionChangedListener listener )
    {

        mSelectionChangedListeners.remove( listener );
    }

    public void addSelectionChangedListener( ISelectionChangedListener listener )
    {

        mSelectionChangedListeners.add( listener );
    }

    public ServerConfigurationTab getActiveTab()
    {

        TabFolder folder = getTabFolder();

        ServerConfigurationTab[] tabs = getTabs();

        if ( folder != null && tabs != null )
        {

            int pageIndex = folder.getSelectionIndex();

            if ( pageIndex >= 0 )
            {

                return tabs[pageIndex];
            }
            else
            {

                return null;
            }
        }
        else
        {

            return null;
        }
    }

    ServerConfigurationTab[] getTabs()
    {

        return mTabs;
    }

    public ISelection getSelection()
    {

        if ( getActiveTab() == null )
        {
            return new StructuredSelection();
        }

        return new StructuredSelection( getActiveTab() );
    }

    /**
     * Matches the tab by equals and stores its index directly. SWT does not send widgetSelected
     * for a programmatic setSelection, so handleTabSelected does not run and the previous tab's
     * values are not applied here.
     */
    public void setSelection( ISelection selection, boolean reveal )
    {

        if ( selection instanceof IStructuredSelection )
        {

            IStructuredSelection structuredSelection = (IStructuredSelection)selection;

            Object object = structuredSelection.getFirstElement();

            if ( object instanceof ServerConfigurationTab )
            {

                ServerConfigurationTab tabs[] = getTabs();

                for ( int i = 0; i < tabs.length; i++ )
                {

                    ServerConfigurationTab tab = tabs[i];

                    if ( tab.equals( object ) )
                    {

                        mCurrentTabIndex = i;
                        getTabFolder().setSelection( i );
                        return;
                    }
                }
            }
        }
    }

    public void setSelection( ISelection selection )
    {

        setSelection( selection, false );
    }

    @Override
    protected void okPressed()
    {

        doOkPressed();
        super.okPressed();
    }

    /**
     * Builds the result from the selected type and working id, then lets the name field and every
     * tab fill it. For an edit, type, name and configuration are set on the existing object, so
     * code holding that reference sees the changes.
     */
    private void doOkPressed()
    {

        ApplicationServerInstall server = new ApplicationServerStandin( mSelectedAppServerType,
                mSelectedServerInstall.getId() );

        setFieldValues( server );

        if ( mEditedAppServer == null )
        {
            mRequestor.serverAdded( server );
        }
        else
        {

            // Change the configuration in place
            mEditedAppServer.setAppServerType( server.getAppServerType() );
            mEditedAppServer.setName( server.getName() );
            mEditedAppServer.setServerConfiguration( server.getServerConfiguration() );
        }
    }

    /**
     * Switching type keeps the working id and the typed name but starts from a new install of the
     * new type, and every tab is refilled from it.
     */
    protected void setServerType( ApplicationServerType serverType )
    {
        String keepTheName = mNameText.getText();
        mSelectedAppServerType = serverType;
        mSelectedServerInstall = new ApplicationServerStandin( mSelectedAppServerType, mSelectedServerInstall.getId() );
        mSelectedServerInstall.setName( keepTheName );
        initializeFrom( mSelectedServerInstall );
    }

    protected ApplicationServerType getServerType()
    {
        return mSelectedAppServerType;
    }

    /**
     * Loops until the current millisecond string is not an existing install id for this type,
     * spinning until the clock moves on if it is taken.
     */
    private String createUniqueId( ApplicationServerType serverType )
    {
        String id = null;

        do
        {
            id = String.valueOf( System.currentTimeMillis() );
        }
        while (serverType.findAppServerInstall( id ) != null);

        return id;
    }

    protected void setFieldValues( ApplicationServerInstall serverInstall )
    {
        serverInstall.setName( mNameText.getText() );
        int n = mTabs.length;

        for ( int i = 0; i < n; i++ )
        {
            mTabs[i].performApply( serverInstall );
        }
    }

    /**
     * Every tab applies into a new ApplicationServerStandin built from mSelectedServerInstall and
     * then validates it. The first ERROR stops the loop. Otherwise the first WARNING or INFO is
     * kept and later ones are ignored, so tabs giving OK, WARNING, INFO produce WARNING.
     */
    public void updateTabStatus()
    {

        if ( !isInitializingTabs() )
        {

            IStatus tabStatus = new StatusInfo();

            // Update server install with server configuration
            ApplicationServerInstall server = new ApplicationServerStandin( mSelectedServerInstall );

            int n = mTabs.length;

            for ( int i = 0; i < n; i++ )
            {

                mTabs[i].performApply( server );

                IStatus status = mTabs[i].validateStatus( server );

                // Handle messages

                if ( status.getSeverity() == IStatus.ERROR )
                {

                    tabStatus = status;
                    break;
                }
                else if ( tabStatus.getSeverity() == IStatus.OK
                        && (status.getSeverity() == IStatus.WARNING || status.getSeverity() == IStatus.INFO) )
                {

                    tabStatus = status;
                }
            }

            setServerPropertiesStatus( tabStatus );
            updateStatusLine();
        }
    }

    @Override
    protected Control createButtonBar( Composite parent )
    {

        // Runs after super has created the OK button, so the status update can enable or disable
        // it.
        Control bar = super.createButtonBar( parent );
        updateTabStatus();
        return bar;
    }

    @Override
    protected void initializeBounds()
    {

        super.initializeBounds();

        Rectangle bounds = getShell().getDisplay().getBounds();

        // Sets a 500 by 620 size, shrunk to fit a smaller display.
        getShell().setSize( Math.min( 500, bounds.width ), Math.min( 620, bounds.height ) );
    }

    protected ApplicationServerInstall getSelectedServerInstall()
    {
        return mSelectedServerInstall;
    }

}
