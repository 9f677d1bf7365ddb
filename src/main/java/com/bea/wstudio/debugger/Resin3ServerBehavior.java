/*
 * Configures and controls a debug launch of a server whose install root is the
 * "serverRootDirectory" instance property. setupLaunchClasspath extends the launch classpath with
 * the install's lib entries and the JVM's tools.jar, then stores it back as mementos.
 * createWorkshopServerConfig builds a Resin3ServerConfiguration from the install root, the JVM and
 * the launch arguments, and registers it with the named install. For non-exploded deployments it
 * also rewrites the browser URL and restarts the static stop thread that stop() later signals.
 * stop() ends the server through the base class or through that thread, then deactivates the
 * configuration on both paths.
 */
package com.bea.wstudio.debugger;

import com.m7.wide.appserver.ApplicationServer;
import com.m7.wide.appserver.ApplicationServerManager;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.appserver.resin.Resin3ApplicationServer;
import com.m7.wide.appserver.resin.Resin3ServerConfiguration;
import com.m7.wide.appserver.resin.Resin3ServerController;
import com.m7.wide.eclipse.debugger.WideDebugger;
import com.m7.wide.eclipse.debugger.ui.preferences.ApplicationServerInstall;
import com.m7.wide.eclipse.debugger.ui.preferences.ApplicationServerType;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.IRuntimeClasspathEntry;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jst.server.generic.core.internal.GenericServer;
import org.eclipse.jst.server.generic.core.internal.GenericServerRuntime;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.ServerPort;
import org.eclipse.wst.server.core.model.ServerDelegate;

public class Resin3ServerBehavior extends GenericServerBehaviourBase
{
    /**
     * Port passed to each StopResinThread created in createWorkshopServerConfig. The thread field
     * below is static, so all instances share one thread: a new configuration stops the previous
     * thread before starting its own, and stop() signals whichever thread is current.
     */
    private final static int PARENT_SERVER_SOCKET_PORT = 3141;
    // thread that stops resin
    private static Resin3ServerController.StopResinThread stopResinThread = null;

	@Override
    protected String getWorkshopServerTypeName() {
		return Resin3ApplicationServer.name();
	}

    /**
     * Return the mementos from the classpath that contain the runtime classpath
     * entries.
     * 
     * @return List of Strings.
     */
    private List convertCPEntryToMemento( List cpEntryList )
    {
        // Entries whose getMemento throws CoreException are skipped, so the result can hold fewer
        // strings than cpEntryList; the others keep their order.
        List list = new ArrayList( cpEntryList.size() );
        Iterator iterator = cpEntryList.iterator();
        while ( iterator.hasNext() )
        {
            IRuntimeClasspathEntry entry = (IRuntimeClasspathEntry) iterator
                    .next();
            try
            {
                list.add( entry.getMemento() );
            }
            catch ( CoreException e )
            {
            }
        }
        return list;
    }

    /**
     * Adds the jars of RESIN_HOME/lib and the JVM's tools.jar to the launch classpath.
     */
    @Override
    protected void setupLaunchClasspath( ILaunchConfigurationWorkingCopy wc,
            IVMInstall vmInstall, List cp )
    {
        // The base class fills cp first; the steps below only append to it.
        super.setupLaunchClasspath( wc, vmInstall, cp );

        // check of already added to classpath
        StringBuffer cpBuf = new StringBuffer();
        // All entry locations are joined into one string so each lib name can be tested with a
        // substring search. A name counts as present if it appears anywhere in any location, e.g.
        // "x.jar" inside ".../lib/x.jar".
        for ( int i = 0; i < cp.size(); i++ )
        {
            IRuntimeClasspathEntry cpe = (IRuntimeClasspathEntry) cp.get( i );
            cpBuf.append( cpe.getLocation() );
        }
        String strCp = cpBuf.toString();

        // look in RESIN_HOME/lib and add classes to CP
        Map map = getInstanceProperties();
        String key = "serverRootDirectory";
        String installRoot = (String) map.get( key );
        File libDir = new File( installRoot + "/lib" );
        // list() gives the bare name of every entry in the lib folder, whatever its kind, and each
        // one not found in strCp is appended below.
        String[] jarFiles = libDir.list();

        // add everything we find to the CP
        for ( int i = 0; i < jarFiles.length; i++ )
        {
            if ( strCp.indexOf( jarFiles[i] ) < 0 )
            {
                // not in the CP
                String jarPath = installRoot + "/lib/" + jarFiles[i];
                IRuntimeClasspathEntry jarEntry = JavaRuntime
                        .newArchiveRuntimeClasspathEntry( new Path( jarPath ) );
                cp.add( jarEntry );
            }
        }

        // add tools.jar to the classpath
        String cpath = vmInstall.getInstallLocation().getAbsolutePath()
                + "/lib/tools.jar";
        // Unlike the lib entries, tools.jar is appended without checking strCp.
        IRuntimeClasspathEntry toolsJarEntry = JavaRuntime
                .newArchiveRuntimeClasspathEntry( new Path( cpath ) );
        // cp now holds the base entries, then the new lib entries, then tools.jar, and that order
        // is what gets stored in the launch configuration.
        cp.add( toolsJarEntry );

        // reset classpath
        wc.setAttribute( IJavaLaunchConfigurationConstants.ATTR_CLASSPATH, convertCPEntryToMemento( cp ) );
    }

	@Override
    protected void createWorkshopServerConfig(String serverCfgName, Map map)
    {
        // Finds the server type and any install already registered under serverCfgName. A missing
        // install is created and named here, so the configuration attached at the end always has a
        // target.
        String typeName = getWorkshopServerTypeName();
        ApplicationServerType appServerType = WideDebugger .findServerType(typeName);
        ApplicationServerInstall serverInstall = WideDebugger.findServerByName(serverCfgName);

        if (serverInstall == null)
        {
            serverInstall = appServerType.createApplicationServerInstall(serverCfgName);
            serverInstall.setName(serverCfgName);
        }

        // sets up the basic configuration properties
        serverConfig = (Resin3ServerConfiguration) appServerType.getDefaultServerConfiguration();

        // get the Resin install root
        String key = "serverRootDirectory";
        // installRoot comes from the map argument, not from getInstanceProperties as in the other
        // methods.
        String installRoot = (String) map.get(key);

        // get JavaLaunch config path
        GenericServerRuntime runtime = getRuntimeDelegate();
        // JAVA_HOME below comes from the VM install chosen for the server runtime.
        IVMInstall jrt = runtime.getVMInstall();
        File jvmPath = jrt.getInstallLocation();

        // set other parameters
        HashMap newMap = new HashMap();
        newMap.put( "RESIN_HOME", installRoot );
        newMap.put( "JAVA_HOME", jvmPath.getAbsolutePath() );
        newMap.put( "CONFIG_NAME", serverCfgName );

        // AUTO_CONFIG and CONFIG are put into the map only when autoConfig is false; otherwise
        // both keys stay absent.
        if (!autoConfig)
        {
            newMap.put("AUTO_CONFIG", Boolean.FALSE);
            newMap.put("CONFIG", configName);
        }

        // if we have "Use Default Java Arguments" unchecked and an exploded
        // deployment then we should set "USE_DEFAULT_ARGUMENTS" in ServerConfiguration
        // to false and take values from Program Arguments and VM Arguments
        try {
            // The attribute defaults to true when unset. Custom program and VM arguments are used
            // only when the box is unchecked and the deployment is exploded; every other
            // combination puts USE_DEFAULT_ARGUMENTS true. On CoreException the stack trace is
            // printed, and newMap keeps whatever keys were already put.
            boolean bUseDefaultJavaArgument = wc.getAttribute(
                                                    "USE_DEFAULT_ARGUMENTS",
                                                    true );

            if ( !bUseDefaultJavaArgument && isExplodedDeployment())
            {
                newMap.put("USE_DEFAULT_ARGUMENTS", new Boolean(false));
                newMap.put("SERVER_PARAMETERS", wc.getAttribute(IJavaLaunchConfigurationConstants.ATTR_PROGRAM_ARGUMENTS, ""));
                newMap.put("VM_PARAMETERS", wc.getAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, ""));
            } else
                newMap.put("USE_DEFAULT_ARGUMENTS", new Boolean(true));
        } catch (CoreException ce)
        {
            ce.printStackTrace();
        }

        // DEFAULT_URL is copied from the caller's map as is, or null when the map has no entry for
        // it.
        newMap.put("DEFAULT_URL", map.get("DEFAULT_URL"));
        // The configuration is initialised first, then its classpath is updated from wc, and only
        // then is it attached to the install.
        serverConfig.init(newMap);

        updateClasspathFromLaunchConfiguration(serverConfig, wc);

        serverInstall.setServerConfiguration( serverConfig );

        // if deployment is not "Exploded" we will start and stop resin but
        // we should override URLs
        if (!explodedDeployment)
        {
        	// Any previous stop thread is told to stop before a new one replaces it on
        	// PARENT_SERVER_SOCKET_PORT; the static field then refers to the new thread.
        	fixOpenBrowserURL();
            if (stopResinThread != null)
            	stopResinThread.stopResin();
            stopResinThread = new Resin3ServerController.StopResinThread(PARENT_SERVER_SOCKET_PORT);
            stopResinThread.start();
        }
    }
    
    private void fixOpenBrowserURL()
    {
    	// builds the URL of the web app context root, e.g.
    	// http://localhost:8080/ProjectName
    	IServer server = getServer();
    	GenericServer gs = (GenericServer) server.loadAdapter(ServerDelegate.class, null);
    	ServerPort[] ports = gs.getServerPorts();
    	ServerPort serverPort = ports[0];
        String projectName = "";
        try {
        	projectName = wc.getAttribute( IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, "");
        } catch (CoreException e)
        {
        	e.printStackTrace();
        	return;
        }

        String hostname = getServerHostname();
        String port = "" + serverPort.getPort();

        // open default WebApp
        String openURL = "http://" + hostname + ":" + port + "/" + projectName;
        wc.setAttribute("ATTR_URL", openURL);
    }

    /**
     * Non-exploded deployments are stopped through the static thread and, with force, by also
     * terminating the debug target; a DebugException there is printed and stop continues.
     * deactivate runs on both branches with the current serverConfig.
     */
    @Override
    public void stop (boolean force)
    {
    	// exploded deployment uses super.stop
        if ( explodedDeployment )
        {
        	super.stop( force );
        } else
        {
            // exploded is false
        	if ( stopResinThread != null)
        		stopResinThread.stopResin();
	        if ( force )
	        {
	            try
	            {
	                debugTarget.terminate();
	            }
	            catch ( DebugException e )
	            {
	                e.printStackTrace();
	            }
	        }
        }
        ApplicationServerManager.getInstance().deactivate(serverConfig);
    }

    @Override
    public void publishFinish(IProgressMonitor monitor) throws CoreException
    {
        super.publishFinish( monitor );
    }

    @Override
    protected void setupDefaultArguments(ILaunchConfigurationWorkingCopy workingCopy)
    {
        // Computes default program and VM arguments and copies them into workingCopy. Two fresh
        // configurations come from the default configuration's server. tempConfig copies the
        // default, receives this instance's RESIN_HOME and has both parameter properties cleared,
        // and serverConfig is then initialised from it. This local serverConfig hides the field,
        // so the field is not changed.
        String typeName = getWorkshopServerTypeName();
        ApplicationServerType appServerType = WideDebugger.findServerType(typeName);
        ServerConfiguration currentConfiguration = appServerType.getDefaultServerConfiguration();
        
        ApplicationServer server = currentConfiguration.getServer();
        ServerConfiguration serverConfig = server.createServerConfiguration();
        ServerConfiguration tempConfig = server.createServerConfiguration();
        tempConfig.initFrom(currentConfiguration);

        // set the Resin install root and clear the arguments
        Map map = getInstanceProperties();
        String key = "serverRootDirectory";
        String installRoot = (String) map.get(key);
        tempConfig.setProperty("RESIN_HOME", installRoot);
        tempConfig.setProperty("SERVER_PARAMETERS" , null);
        tempConfig.setProperty("VM_PARAMETERS" , null);
        
        // re-initialize server
        serverConfig.initFrom(tempConfig);

        // These values are read back from the fresh configuration, with "" when a property is
        // absent.
        String programArguments = (String) serverConfig.getProperty("SERVER_PARAMETERS", "");
        String vmArguments = (String) serverConfig.getProperty("VM_PARAMETERS", "");

        try
        {
            boolean bUseDefaultJavaArgument = workingCopy
                    .getAttribute(
                            "USE_DEFAULT_ARGUMENTS",
                            true );
            
            // Arguments are written only when USE_DEFAULT_ARGUMENTS is true or unset, so arguments
            // the user entered stay when the box is unchecked. An exception is printed and can
            // leave workingCopy partly updated.
            if (bUseDefaultJavaArgument)
            {
                workingCopy
                    .setAttribute(
                      IJavaLaunchConfigurationConstants.ATTR_PROGRAM_ARGUMENTS,
                      programArguments);
                
                workingCopy
                    .setAttribute(
                      IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS,
                      vmArguments);
            }
        } catch (Exception ce)
        {
            ce.printStackTrace();
        }
    }
}
