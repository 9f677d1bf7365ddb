/*
 * Starts a web application server for an Eclipse launch configuration and either runs it or debugs
 * it. launch calls init, which finds the Java project, its first web app and the installed server
 * from the configuration's attributes. init then builds a per-launch working copy of the server
 * configuration plus a debug configuration and deploys once. start then branches to run or debug.
 * run starts the server process and registers it with the debug plugin. debug verifies, redirects
 * the output, deploys again, builds a source locator and connects a VM connector. The instance
 * fields carry state from init to start, so init must come first; a configuration whose
 * stop-server attribute is "true" skips init and leaves the fields as they were.
 */
package com.m7.wide.eclipse.debugger.launch;

import com.m7.wide.appserver.ApplicationServer;
import com.m7.wide.appserver.ApplicationServerManager;
import com.m7.wide.appserver.DebugConfiguration;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.appserver.ServerController;
import com.m7.wide.eclipse.debugger.WideDebugModel;
import com.m7.wide.eclipse.debugger.WideDebugger;
import com.m7.wide.eclipse.debugger.core.Factory;
import com.m7.wide.eclipse.debugger.core.ServerProcess;
import com.m7.wide.eclipse.debugger.core.WideDebugConfiguration;
import com.m7.wide.eclipse.debugger.redirect.Redirector;
import com.m7.wide.eclipse.debugger.ui.GuiHelper;
import com.m7.wide.eclipse.debugger.ui.preferences.ApplicationServerInstall;
import com.m7.wide.license.LicenseMgr;
import com.m7.wide.project.ProjectManager;
import com.m7.wide.project.WebProject;
import com.m7.wide.webapp.WebApp;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IPersistableSourceLocator;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.sourcelookup.ISourceContainer;
import org.eclipse.debug.core.sourcelookup.ISourceLookupDirector;
import org.eclipse.debug.core.sourcelookup.containers.DirectorySourceContainer;
import org.eclipse.jdt.core.IJavaModel;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.launching.AbstractJavaLaunchConfigurationDelegate;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.IVMConnector;

/**
 * This class handles running and debugging for Repla, JSP, JSF application. It works as follows:
 *<pre>
 * launch
 *    init
 *        initWorkshopServerConfig
 *        initDebugConfig
 *    start
 *        debug / run
 *            setDefaultSourceLocator
 *            LaunchUtils.verifyServerConfiguration
 *            Redirector.redirect (debug only)
 *            LaunchUtils.deploy
 *            initSourceLocator (debug only)
 *            LaunchUtils.openInBrowser
 *</pre>
 */
public class WebAppLaunchConfigurationDelegate extends AbstractJavaLaunchConfigurationDelegate
{

    // /////////////////////////////////////////////////////////////////
    //
    // Constants
    //
    // /////////////////////////////////////////////////////////////////

    /** persisted map entry for eclipse source locator */
    public static final String  SOURCE_LOCATOR        = "sourceLocator";                //$NON-NLS-1$
    /**
     * Keys under which debug puts the debug configuration and the working server configuration
     * into the connector argument map, next to SOURCE_LOCATOR. All three are removed again once
     * connect returns or throws.
     */
    public static final String  DEBUG_CONFIG          = "debugConfig";                  //$NON-NLS-1$
    public static final String  SERVER_CONFIG         = "serverConfig";                 //$NON-NLS-1$
    /**
     * Launch attribute: when its string value is "true", init returns true without initializing
     * anything.
     */
    public static final String  ATTR_STOP             = "stop-server";                  //$NON-NLS-1$

    /** private data members */
    private WideDebugConfiguration  debugConfig         = null;
    /**
     * First web app of the project, set by initWorkshopServerConfig; while it is null,
     * initDebugConfig returns false and the launch is cancelled.
     */
    private WebApp               webApp              = null;
    /**
     * The installed server's own configuration. Here it is changed only by the WTP_DEBUG_SESSION
     * flag; the per-launch properties go to workingConfig.
     */
    private ServerConfiguration  serverConfig         = null;
    /**
     * Built in initDebugConfig with initFrom(serverConfig) and attached to debugConfig; debug
     * writes JPDA_PORT into it.
     */
    private ServerConfiguration  workingConfig        = null;                           // copy of serverConfig used for this launch
    /**
     * Cleared at every start and set only by run; getIProcess falls back to the copy that run
     * stores in debugConfig.
     */
    private IProcess             process              = null;
    /**
     * Looked up by project name in initWorkshopServerConfig and passed on to initSourceLocator.
     */
    private IJavaProject         javaProject          = null;
    /**
     * Taken from serverConfig.getServer(); it supplies the server controller and
     * createServerConfiguration.
     */
    private ApplicationServer       appServer            = null;

    // /////////////////////////////////////////////////////////////////
    //
    // AbstractJavaLaunchConfigurationDelegate overrides
    //
    // /////////////////////////////////////////////////////////////////

    /**
     * Initializes the launch and then starts it in the requested mode.
     */
    public void
    launch( ILaunchConfiguration configuration_, String mode_, ILaunch launch_, IProgressMonitor monitor_ )
            throws CoreException
    {
        // always run init(). This is to ensure that debugConfig is valid
        if ( !this.init( configuration_, launch_, monitor_ ) )
        {
            // cancel the launching
            throw new CoreException( Status.CANCEL_STATUS );
        }

        // Reached when init returns true: after a full setup, or right away for a stop-server
        // configuration. A false return means no web app or server was found or the first deploy
        // failed, and it becomes a cancel-status exception instead.
        this.start( configuration_, mode_, launch_, monitor_ );

    }

    /**
     * Clears the cached process, then sends the exact mode string "debug" to debug and every other
     * mode to run.
     */
    public void
    start( ILaunchConfiguration configuration_, String mode_, ILaunch launch_, IProgressMonitor monitor_ )
            throws CoreException
    {
        this.process = null;

        if ( mode_.equals( "debug" ) )
        {
            // Without this licence feature a message is shown and start returns with no exception,
            // so the launch ends with no process and no debug target.
            if ( ! LicenseMgr.hasFeature( "ddd" ))   // make sure the user has the version that supports debugging
            {
                LaunchUtils.message();
                return;
            }

            GuiHelper.showJspDebuggerViews();
            this.debug( configuration_, launch_, monitor_ );
        }
        else
        {
            this.run( configuration_, launch_, monitor_ );
        }
    }

    /**
     * This only get called when run is called
     * 
     * @throws CoreException
     */
    @SuppressWarnings({"static-access","unchecked"})
    private void
    run( ILaunchConfiguration configuration_, ILaunch launch_, IProgressMonitor monitor_ )
            throws CoreException
    {
        // A null monitor is replaced so that the later cancel checks and progress calls need no
        // null tests.
        if ( monitor_ == null )
            monitor_ = new NullProgressMonitor();

        // Three units of work: one for verifying, one for the source locator and one for starting
        // the server.
        monitor_.beginTask( MessageFormat.format( JspLaunchingMessages.getString( "JspRemoteApplicationLaunchConfigurationDelegate.Attaching_to_{0}..._1" ), //$NON-NLS-1$
                new String[] {configuration_.getName()} ), 3 );

        // Check for user Cancel
        if ( monitor_.isCanceled() )
            return;

        // Check configuration
        monitor_.subTask( JspLaunchingMessages.getString( "JspRemoteApplicationLaunchConfigurationDelegate.Verifying_launch_attributes..._1" ) ); //$NON-NLS-1$
        if ( monitor_.isCanceled() )
            return;
        monitor_.worked( 1 );

        monitor_.subTask( JspLaunchingMessages.getString( "JspRemoteApplicationLaunchConfigurationDelegate.Creating_source_locator..._2" ) ); //$NON-NLS-1$
        // Inherited from the Java launch delegate; it sets up the default source locator on the
        // launch.
        this.setDefaultSourceLocator( launch_, configuration_ );
        monitor_.worked( 1 );

        // Indicate not in debug mode
        this.debugConfig.setProperty( "DEBUG_MODE", Boolean.FALSE );

        // activate the server
        Process p = null;
        try
        {
            // Because of the short-circuit ||, deploy runs only when verification passes. A
            // failure in either one marks the monitor cancelled, and the check just below turns
            // that into a plain return.
            if ( !LaunchUtils.verifyServerConfiguration( this.debugConfig, // debugConfiguration
                    this.workingConfig, // ServerConfiguration
                    true )
                    || !LaunchUtils.deploy( this.debugConfig, workingConfig, false ) )
                monitor_.setCanceled( true );

            if ( monitor_.isCanceled() )
                return;

            ServerController serverController = this.appServer.getServerController();

            try
            {
                p = serverController.start( workingConfig, false );
            }
            catch ( IOException e )
            {
                // abort throws a CoreException with code 116, so the code below runs only after
                // start returned normally.
                this.abort( e.getMessage(), e, 116 );
            }

            // start may return null; the launch then ends with no registered process, and the
            // finally block still calls done.
            if ( p == null )
            {
                return;
            }

            if ( monitor_.isCanceled() )
            {
                // A cancel that arrives after the server started destroys the process, so no
                // server is left running that the launch does not track.
                p.destroy();
                return;
            }

            // The label is built from the shared serverConfig, not the working copy, and serves as
            // both the process name and its command-line attribute.
            String label = LaunchUtils.processLabel( this.serverConfig, configuration_ );
            ServerProcess serverProcess = new ServerProcess( p, this.workingConfig, this.debugConfig );

            Map map = this.getDefaultProcessMap();
            // The server process id is stored among the process attributes next to the "java"
            // process type.
            map.put( WideDebugger.SERVER_PROCESS_ID, serverProcess.processId() );

            // Wraps the ServerProcess as an IProcess attached to the launch; the process is cached
            // below for getIProcess.
            this.process = DebugPlugin.newProcess( launch_, serverProcess, label, map );
            this.process.setAttribute( IProcess.ATTR_CMDLINE, label );
            monitor_.worked( 1 );

            // Cache the runtime process
            this.debugConfig.setProperty( WideDebugger.SERVER_PROCESS, this.process );

            // In run mode the browser is always opened, unlike debug, which checks
            // LAUNCH_BROWSER_AFTER_START.
            LaunchUtils.openInBrowser( configuration_, this.debugConfig, this.workingConfig, serverController );
        }
        finally
        {
            // Runs on every path out of the try, including a return after a cancel and the
            // exception thrown by abort.
            monitor_.done();
        }
    }

    /**
     * Returns a new raw map on each call, holding only the "java" process type, so callers can add
     * their own entries.
     */
    protected Map getDefaultProcessMap()
    {
        Map map = new HashMap();
        map.put( IProcess.ATTR_PROCESS_TYPE, "java" );
        
        return map;
    }

    /**
     * This only gets called when debug is called
     * 
     * @throws CoreException
     */
    @SuppressWarnings("unchecked")
    protected void
    debug( ILaunchConfiguration configuration_, ILaunch launch_, IProgressMonitor monitor_ )
            throws CoreException
    {
        if ( monitor_ == null )
            monitor_ = new NullProgressMonitor();

        monitor_.beginTask( MessageFormat.format(
                JspLaunchingMessages.getString( "JspRemoteApplicationLaunchConfigurationDelegate.Attaching_to_{0}..._1" ), new String[] {configuration_.getName()} ), 3 ); //$NON-NLS-1$

        if ( monitor_.isCanceled() )
            return;
        monitor_.subTask( JspLaunchingMessages.getString( "JspRemoteApplicationLaunchConfigurationDelegate.Verifying_launch_attributes..._1" ) ); //$NON-NLS-1$
        // getVMConnectorId comes from the base class; WideDebugModel maps the id to the connector
        // that connect is later called on.
        String connectorId = this.getVMConnectorId( configuration_ );
        assert (connectorId != null);
        IVMConnector connector = WideDebugModel.getVmConnector( connectorId );
        // The connector arguments stored in the configuration; when none are stored, debug returns
        // without error and without starting anything.
        Map argMap = configuration_.getAttribute( IJavaLaunchConfigurationConstants.ATTR_CONNECT_MAP, (Map) null );
        if ( argMap == null )
            return;

        if ( monitor_.isCanceled() )
            return;
        monitor_.worked( 1 );

        monitor_.subTask( JspLaunchingMessages.getString( "JspRemoteApplicationLaunchConfigurationDelegate.Creating_source_locator..._2" ) ); //$NON-NLS-1$
        this.setDefaultSourceLocator( launch_, configuration_ );
        monitor_.worked( 1 );

        // Update the debug port to the one specified in the run configuration
        String portNumberString = (String) argMap.get( "port" ); //$NON-NLS-1$
        // The "port" entry of the connect map becomes JPDA_PORT on the working copy only, so the
        // installed configuration keeps its own port.
        this.workingConfig.setProperty( "JPDA_PORT", portNumberString );

        // Indicate that we are in debug mode
        this.debugConfig.setProperty( "DEBUG_MODE", Boolean.TRUE );
        // Replaces any CONNECTOR value set by initDebugConfig with the value found from the
        // connector's class, e.g. "SOCKET_ATTACH_CONNECTOR" for a WideSocketAttachConnector.
        this.debugConfig.setProperty( "CONNECTOR", this.getConnectorType( connector ) );

        // Every failure below marks the monitor cancelled instead of returning, so the map
        // clean-up after this block runs on every path except the rethrow.
        if ( LaunchUtils.verifyServerConfiguration( this.debugConfig, this.workingConfig, true ) )
        {

            //
            // Redirect the output of the server
            //
            Redirector.redirect( this.workingConfig );
            // init has deployed already: deploy again so the moved ports reach the server's configuration
            if ( this.workingConfig.getProperty( "REDIRECT_LISTEN_PORT" ) != null )
                this.debugConfig.setProperty( "DEPLOY_DONE", "FALSE" );

            //
            // activate the server
            //
            if ( LaunchUtils.deploy( this.debugConfig, this.workingConfig, true ) )
            {
                // Built only after a successful deploy; it wraps the launch's current locator,
                // which setDefaultSourceLocator set above.
                IPersistableSourceLocator wideLocator = this.initSourceLocator( this.debugConfig, this.workingConfig,
                        configuration_, launch_, this.javaProject );

                try
                {
                    // connect receives only the argument map, so the configurations and the
                    // locator reach the connector through these extra entries.
                    argMap.put( DEBUG_CONFIG, this.debugConfig );
                    argMap.put( SERVER_CONFIG, this.workingConfig );
                    argMap.put( SOURCE_LOCATOR, wideLocator );
                    connector.connect( argMap, monitor_, launch_ );
                }
                catch ( CoreException ce )
                {
                    // The same removal as on the normal path, done before the exception is
                    // rethrown so the extra entries do not stay in the map.
                    argMap.remove( DEBUG_CONFIG );
                    argMap.remove( SERVER_CONFIG );
                    argMap.remove( SOURCE_LOCATOR );
                    throw ce;
                }
            }
            else
            {
                monitor_.setCanceled( true );
            }
        }
        else
        {
            monitor_.setCanceled( true );
        }
        // Runs after a successful connect and after a cancel alike.
        argMap.remove( DEBUG_CONFIG );
        argMap.remove( SERVER_CONFIG );
        argMap.remove( SOURCE_LOCATOR );

        // A cancel skips the browser and returns before monitor_.done().
        if ( monitor_.isCanceled() )
        {
            return;
        }

        // Defaults to true when the configuration has no such attribute.
        Boolean launchBrowser = configuration_.getAttribute( "LAUNCH_BROWSER_AFTER_START", true );

        if ( launchBrowser )
        {
            // Passes the shared serverConfig here, whereas run passes the working copy.
            LaunchUtils.openInBrowser( configuration_, this.debugConfig, this.serverConfig, appServer
                    .getServerController() );
        }

        monitor_.done();
    }

    /**
     * Maps the connector's class to a string: a WideSocketLaunchConnector is checked first, then a
     * WideSocketAttachConnector; any other connector, null included, gives "UNKNOWN_CONNECTOR".
     */
    private Object getConnectorType( IVMConnector connector_ )
    {
        Object type = "UNKNOWN_CONNECTOR";

        if( connector_ instanceof WideSocketLaunchConnector ) 
            type = "SOCKET_LAUNCH_CONNECTOR";
        else if( connector_ instanceof WideSocketAttachConnector )
            type = "SOCKET_ATTACH_CONNECTOR";
        
        return type;
    }

    /**
     * Wraps the launch's source locator in a JSP source locator, adds a directory container
     * for the server's default source path when one is set, and sets the result on the launch.
     * 
     * @return the new source locator
     */
    private IPersistableSourceLocator
    initSourceLocator( DebugConfiguration debugConfiguration_, ServerConfiguration serverConfig_,
            ILaunchConfiguration configuration_, ILaunch launch_, IJavaProject project_ )
    {
        // The cast assumes that the launch's current locator is persistable, as the one set by
        // setDefaultSourceLocator is.
        IPersistableSourceLocator sourceLocator = Factory.newJspSourceLocator( (IPersistableSourceLocator) launch_.getSourceLocator() );

        String strJspSrcPath = (String) serverConfig_.getProperty( "DEFAULT_SOURCE_PATH" );

        if ( strJspSrcPath != null )
        {
            // The true flag makes the container also search the subfolders of the default source
            // path.
            DirectorySourceContainer dsc = new DirectorySourceContainer( new File( strJspSrcPath ), true );
            // If the factory result is not a lookup director, the default source path is ignored.
            if ( sourceLocator instanceof ISourceLookupDirector )
            {
                ISourceLookupDirector ld = (ISourceLookupDirector) sourceLocator;
                ISourceContainer[] cs = ld.getSourceContainers();
                // Copies the existing containers and appends the new one last; for example, with 2
                // containers the directory goes to index 2 of a 3-slot array.
                ISourceContainer[] newCs = new ISourceContainer[cs.length + 1];
                System.arraycopy( cs, 0, newCs, 0, cs.length );
                newCs[newCs.length - 1] = dsc;

                ld.setSourceContainers( newCs );
            }
        }

        launch_.setSourceLocator( sourceLocator );
        return sourceLocator;
    }

    protected IJavaModel
    getJavaModel()
    {
        // The Java model of the workspace root, in which initWorkshopServerConfig looks up the
        // project by name.
        return JavaCore.create( this.getWorkspaceRoot() );
    }

    protected IWorkspaceRoot
    getWorkspaceRoot()
    {
        return ResourcesPlugin.getWorkspace().getRoot();
    }

    protected WebApp
    getWebProject( IProject project_ )
    {
        // The project's location on disk is the key ProjectManager uses. A folder it does not know
        // gives null, and init then fails.
        File projectFolder = project_.getLocation().toFile();
        WebProject webProject = ProjectManager.getProjectManager().getProject( projectFolder );
        if ( webProject == null )
        {
            return null;
        }

        // Only the first web app is used, even if the project holds more than one.
        WebApp webApp = webProject.getWebApp( 0 ); // TODO handle the case where a project has more than one application

        assert (webApp != null);

        return webApp;
    }

    /**
     * Fills javaProject, webApp, serverConfig and appServer from the configuration's attributes.
     * When the project name is missing or the project is not a web project, it returns early
     * without setting them; a missing project or server throws instead.
     */
    private void
    initWorkshopServerConfig( ILaunchConfiguration configuration_, ILaunch launch_, IProgressMonitor monitor_ )
            throws CoreException
    {
        // May be null; it is passed unchanged to findServerByName.
        String serverName = configuration_.getAttribute( "ATTR_SERVER_CONFIGURATION_NAME", (String) null );
        String projectName = configuration_.getAttribute( IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME,
                (String) null );
        if ( projectName == null )
            return;

        this.javaProject = this.getJavaModel().getJavaProject( projectName );
        // abort throws a CoreException with code 100, so the lines below run only when a project
        // was found.
        if ( this.javaProject == null )
            this.abort( MessageFormat.format( JspLaunchingMessages
                    .getString( "JspRemoteApplicationLaunchConfigurationDelegate.Project_{0}_not_found" ), //$NON-NLS-1$
                    new String[] {projectName} ), null, 100 );

        this.webApp = this.getWebProject( javaProject.getProject() );
        if ( this.webApp == null )
            return;

        // we have a project, now check the context root
        File rootPath = new File( this.webApp.getRootUrl().getPath() );
        // The context root is checked only by an assert, which runs only when assertions are
        // enabled; the default "/" skips the check.
        String contextRoot = configuration_.getAttribute( "ATTR_CONTXT_ROOT", "/" );
        if ( !contextRoot.equals( "/" ) )
        {
            String oldContextRoot = this.webApp.getProject().getRootContext( rootPath );
            // make sure the context root matches what is stored in the webapp file
            assert (oldContextRoot.equals( contextRoot ));
        }

        // look up the installed server with the configured name
        ApplicationServerInstall serverInstall = WideDebugger.findServerByName( serverName );

        // abort throws with code 122, so serverInstall is non-null below.
        if ( serverInstall == null )
        {
            this.abort( MessageFormat.format(
                    JspLaunchingMessages.getString( "JspRemoteApplicationLaunchConfigurationDelegate.Serever_config_{0}_not_found" ), //$NON-NLS-1$
                    new String[] {serverName} ), null, 122 );
        }

        // The WTP flag below is set on this shared configuration before initDebugConfig copies it
        // into the working copy.
        this.serverConfig = serverInstall.getServerConfiguration();
        this.appServer = this.serverConfig.getServer();

        if ( configuration_.getAttribute( "WTP_DEBUG_SESSION", false ) ) //$NON-NLS-1$
        {
            this.serverConfig.setProperty( "WTP_DEBUG_SESSION", Boolean.TRUE ); //$NON-NLS-1$
        }
    }

    /**
     * If the configuration only stops the server, skip initialization and return true
     */
    public boolean
    init( ILaunchConfiguration configuration_, ILaunch launch_, IProgressMonitor monitor_ )
            throws CoreException
    {
        // Compares the attribute as a string; any value other than "true" means a full
        // initialization.
        if ("true".equals(configuration_.getAttribute(ATTR_STOP,"false")))
            return true;
        boolean ret = false;
        // The order matters: initWorkshopServerConfig fills the fields that initDebugConfig checks
        // and uses.
        initWorkshopServerConfig( configuration_, launch_, monitor_ );
        ret = initDebugConfig( configuration_, launch_, monitor_ );

        // activate the server for WTP debug sessions
        if ( ret && configuration_.getAttribute( "WTP_DEBUG_SESSION", false ) ) //$NON-NLS-1$
        {
            // WTP debug sessions activate the server with the shared configuration, but only after
            // initDebugConfig succeeded.
            ApplicationServerManager.getInstance().activate( serverConfig, debugConfig );
        }

        return ret;
    }

    private boolean
    initDebugConfig( ILaunchConfiguration configuration_, ILaunch launch_, IProgressMonitor monitor_ )
            throws CoreException
    {
        boolean ret = false;
        // Without a web app or a server there is nothing to deploy; false makes launch throw the
        // cancel status.
        if ( this.webApp == null || this.appServer == null )
        {
            return ret;
        }

        String serverName = configuration_.getAttribute( "ATTR_SERVER_CONFIGURATION_NAME", (String) null );

        this.debugConfig = new WideDebugConfiguration( this.webApp, this.appServer, configuration_ );
        // Stores the browser URL derived from the launch configuration in debugConfig, for
        // openInBrowser later.
        LaunchUtils.setOpenInBrowserUrl( configuration_, this.debugConfig );
        //
        // create working config
        //
        this.workingConfig = this.appServer.createServerConfiguration();
        // The working copy is a new configuration from the server, filled from the shared one,
        // attached to debugConfig and named after the launch's server name.
        this.workingConfig.initFrom( this.serverConfig );
        this.debugConfig.setServerConfiguration( this.workingConfig );
        this.workingConfig.setProperty( "CONFIG_NAME", serverName );
        //
        // deactivate the server if it is already active
        //
        if ( ApplicationServerManager.getInstance().isActivateType( workingConfig ) )
            ApplicationServerManager.getInstance().deactivate( workingConfig );

        //
        // debug mode
        //
        String vmConnectorId = configuration_.getAttribute( IJavaLaunchConfigurationConstants.ATTR_VM_CONNECTOR, "" ); //$NON-NLS-1$
        // The attach connector id is known here before deploying; debug later sets CONNECTOR again
        // from the actual connector.
        if ( vmConnectorId.equals( ID_WIDE_SOCKET_ATTACH_VM_CONNECTOR ) )
        {
            // set to attach mode
            this.debugConfig.setProperty( "CONNECTOR", "SOCKET_ATTACH_CONNECTOR" ); //$NON-NLS-1$
        }

        // The attribute defaults to false, so the property is set only when it is true.
        boolean isWarDeployment = configuration_.getAttribute( "WAR_DEPLOYMENT", false );
        if ( isWarDeployment )
        {
            this.debugConfig.setProperty( "WAR_DEPLOYMENT", Boolean.TRUE );
        }
        // DEBUG_MODE is set to true here only in debug mode; run writes FALSE itself later.
        boolean isDebug = launch_.getLaunchMode().equals( "debug" );

        if ( isDebug )
        {
            this.debugConfig.setProperty( "DEBUG_MODE", Boolean.TRUE );
        }

        // Stored as the string "TRUE", not as a Boolean, unlike DEBUG_MODE.
        boolean remoteDebug = configuration_.getAttribute( "attachDebug", false );

        if ( remoteDebug )
            this.debugConfig.setProperty( "WTP_REMOTE_DEBUG", "TRUE" ); //$NON-NLS-1$

        // The first deploy happens here, before start. A failure cancels the monitor and returns
        // false, so launch throws the cancel status.
        if ( !LaunchUtils.deploy( this.debugConfig, this.workingConfig, isDebug ) )
        {
            monitor_.setCanceled( true );
            return (ret);
        }

        // Copied even when it is null, which replaces any earlier value with the launch
        // configuration's value.
        String deploymentFolder = configuration_.getAttribute( "WLW_DEPLOYMENT_FOLDER", (String) null );
        this.debugConfig.setProperty( "WLW_DEPLOYMENT_FOLDER", deploymentFolder );// always set the folder
                                                                                   // to the value in the
                                                                                   // launch config
        this.debugConfig.setProperty( "DEPLOY_DONE", "TRUE" ); //$NON-NLS-1$

        // true only after a successful deploy and after DEPLOY_DONE is set; debug sets DEPLOY_DONE
        // back to "FALSE" when a redirect listen port exists, so that its deploy runs again.
        return (true);
    }

    // @@===============================================================
    //
    // Implementation Methods
    //
    // //////////////////////////////////////////////////////////////////

    public IProcess
    getIProcess()
    {
        // Returns the cached process when there is one; otherwise it reads the SERVER_PROCESS
        // property that run stored and caches the result, which may be null.
        if ( this.process != null )
            return this.process;

        if ( this.debugConfig != null )
        {
            this.process = (IProcess) this.debugConfig.getProperty( WideDebugger.SERVER_PROCESS );
            if ( this.process == null )
            {
            }

            return this.process;
        }
        // With no debug configuration (for example, before init) there is nothing to look up.
        return null;
    }

    public IDebugTarget
    getDebugTarget()
    {
        IDebugTarget wideDebugTarget = null;
        if ( this.debugConfig != null )
        {
            // Reads the ECLIPSE_DEBUG_TARGET property; the result is null when debugConfig is
            // unset or the property is missing.
            wideDebugTarget = (IDebugTarget) this.debugConfig.getProperty( "ECLIPSE_DEBUG_TARGET" );
        }

        return wideDebugTarget;
    }

    // //////////////////////////////////////////
    //
    // constants
    //
    // //////////////////////////////////////////

    public static final String  ID_WIDE_SOCKET_ATTACH_VM_CONNECTOR = "wideSocketAttachConnector";

}
