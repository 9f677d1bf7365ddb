package com.bea.wstudio.debugger;

import com.m7.util.FileUtil;
import com.m7.wide.appserver.DeploymentException;
import com.m7.wide.appserver.DeploymentIssue;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.appserver.jboss.Jboss32ServerConfiguration;
import com.m7.wide.appserver.jboss.Jboss40ApplicationServer;
import com.m7.wide.appserver.jboss.JbossConfigUtil;
import com.m7.wide.appserver.jboss.NitroxCtxLoaderIssue;
import com.m7.wide.appserver.tomcat.DebugInfoDeploymentIssue;
import com.m7.wide.eclipse.debugger.WideDebugger;
import com.m7.wide.eclipse.debugger.core.Helper;
import com.m7.wide.eclipse.debugger.launch.JspLaunchingMessages;
import com.m7.wide.eclipse.debugger.ui.preferences.ApplicationServerInstall;
import com.m7.wide.eclipse.debugger.ui.preferences.ApplicationServerType;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jst.server.generic.core.internal.GenericServerRuntime;

/**
 * GenericServerBehavior for starting the server.
 */
public class JBoss4ServerBehavior extends GenericServerBehaviourBase
{

    /**
     * GenericServerBehavior constructor comment.
     */
    public JBoss4ServerBehavior()
    {
        super();
    }

    /* (non-Javadoc)
     * @see com.bea.wstudio.debugger.GenericServerBehaviourBase#getWorkshopServerTypeName()
     */
    protected String getWorkshopServerTypeName() {
        
        return Jboss40ApplicationServer.name();
    	
    }

    /* (non-Javadoc)
     * @see com.bea.wstudio.debugger.GenericServerBehaviourBase#createWorkshopServerConfig(java.lang.String, java.util.Map)
     */
    protected void createWorkshopServerConfig(String serverCfgName, Map map) {

        //1. Get server type.
        String typeName = getWorkshopServerTypeName();
        ApplicationServerType appServerType = WideDebugger.findServerType(typeName);
        
        //2. Find an existing server install by name, or create one.
        ApplicationServerInstall serverInstall = WideDebugger.findServerByName(serverCfgName);
        if (serverInstall == null) {
        	serverInstall = appServerType.createApplicationServerInstall(serverCfgName);
        	//useful to debug with multiple servers
        	serverInstall.setName(serverCfgName);
        }
        
        //3. create and fill in the server configuration instance before adding it to the server install object.
        serverConfig = (Jboss32ServerConfiguration) appServerType.getDefaultServerConfiguration();
        
        //4. get information from Property Map.    
        String key = "serverRootDirectory";  
        String installRoot = (String)map.get(key);
        key = "serverConfig";
        String serverConfigName = (String) ((map.get(key) == null)?"default":map.get(key));
        // Kept in a field so setServerStarted can delete generated JSP servlet sources from the
        // same folder.
        sourcePath = installRoot + "/server/" + serverConfigName + "/work/jboss.web/localhost/" + contextRoot;
        File tempJspFolder = new File(sourcePath);
        // JSP work output from an earlier run is removed only for local debugging. Remote sessions
        // leave the server tree untouched.
        if (tempJspFolder.exists() && !remoteDebug) {
        	try {
        		FileUtil.deleteFolder(tempJspFolder);
        	} catch (IOException e) {
        		// A failed delete is only printed, and configuration continues.
        		e.printStackTrace();
        	}
        }
        // This is the same file cleanUpNitroxConfig removes at the end of this method. A failure
        // to delete it here is silently ignored.
        String oldDeployFileName = installRoot + "/server/" + serverConfigName + "/deploy/nitrox-application-service.xml"; 
        File deployFile =  new File(oldDeployFileName);
        if(deployFile.exists() && !remoteDebug){
        	try {
        		FileUtil.deletePath(deployFile);
        	} catch (IOException e) {
        	} 
        }
        
        GenericServerRuntime runtime = (GenericServerRuntime) getRuntimeDelegate();        
        IVMInstall jrt = runtime.getVMInstall();
        File jvmPath = jrt.getInstallLocation();
        HashMap newMap = new HashMap();
        newMap.put("JBOSS_HOME", installRoot);
        newMap.put("JAVA_HOME", jvmPath.getAbsolutePath());
        // This value is replaced by configName below when autoConfig is off.
        newMap.put("JBOSS_SERVER_NAME", serverConfigName);
        
        try 
        {
            // see if we should use default java arguments
            boolean bUseDefaultJavaArgument = wc.getAttribute("USE_DEFAULT_ARGUMENTS", true);
            // check for use of default java arguments
            if( !bUseDefaultJavaArgument && isExplodedDeployment()) 
            {
                // Custom arguments are honoured only for exploded deployment. Any other case
                // forces the defaults.
                newMap.put("USE_DEFAULT_ARGUMENTS", new Boolean(false));             

                newMap.put("SERVER_PARAMETERS",
                		wc.getAttribute(IJavaLaunchConfigurationConstants.ATTR_PROGRAM_ARGUMENTS,(String)""));
                newMap.put("VM_PARAMETERS",
                        wc.getAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS,(String)""));  

            } else {
                newMap.put("USE_DEFAULT_ARGUMENTS", new Boolean(true));  
            }
        } catch (CoreException e) {
            // On failure USE_DEFAULT_ARGUMENTS is left unset, and the method still goes on to
            // init.
            e.printStackTrace();
        }   
        
        newMap.put("JAVA_NAMING_PROVIDER_URL", "jnp://"+ this.getServerHostname()+":1099");
        newMap.put("CONFIG_NAME", serverCfgName);
        if (!autoConfig) {
       		newMap.put("AUTO_CONFIG", Boolean.FALSE);
       		// This overwrites the JBOSS_SERVER_NAME put earlier, so the manual configuration name
       		// wins.
       		newMap.put("JBOSS_SERVER_NAME", configName);
        }
        // init has to come before updateClasspathFromLaunchConfiguration and before the config is
        // set on the install.
        serverConfig.init(newMap);
        
        updateClasspathFromLaunchConfiguration(serverConfig, wc);
        
        // 5. Overwrite the original server configuration.
        serverInstall.setServerConfiguration(serverConfig);
        cleanUpNitroxConfig();
    }
    
    /**
     * Remove the nitrox loader configuration and a previously deployed WAR
     * from the server's deploy folder, unless debugging remotely.
     */
    protected void cleanUpNitroxConfig ()
    {
    	// Remote sessions must not touch the local deploy folder.
    	if (remoteDebug) {
    		return;
    	}
        Map map = getInstanceProperties();
        String key = "serverRootDirectory";  
        String installRoot = (String)map.get(key);
        key = "serverConfig";
        String serverConfigName = (String) ((map.get(key) == null)?"default":map.get(key));
        String deployFolder = installRoot + "/server/" + serverConfigName + "/deploy";
        File nitroxConfig = new File (deployFolder + "/nitrox-application-service.xml");
        // The boolean from delete() is ignored, so a file that cannot be removed stays in place
        // silently.
        if (nitroxConfig.exists())
        	nitroxConfig.delete();
        
        try {
        
	        //if it was deployed as war, delete it
	        String projectName = wc.getAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, "");
	        // If the project name attribute is missing, this checks for a file literally named
	        // ".war".
	        File deployedWarFile = new File (deployFolder + "/" + projectName + ".war");
	        if (deployedWarFile.exists())
	        	deployedWarFile.delete();
        
        } catch (CoreException e) {
        	// If the project name cannot be read, the nitrox file has already been handled and
        	// only the WAR check is skipped.
        	e.printStackTrace();
        }
        
        return;
    }

    /**
     * This method is called during a typical JBoss debug session to verify that the jar(s) needed
     * for exploded debugging are in the WEB-INF classpath.
     * 
     * @param cpOutsideWEBINF
     * @return true if the exploded debugging jar(s) are in the the WEB-INF classpath, 
     *         or when user chooses to ignore the warning
     *         or when the warning dialog is canceled.
     */
    protected boolean resolveClassPathIssue(String cpOutsideWEBINF) {
        // if no serverConfig object is found, do not block users
        if( serverConfig == null )
        

            return true;
        
        // Delegates with the configuration built by createWorkshopServerConfig.
        return resolveClassPathIssue(cpOutsideWEBINF, serverConfig );
    }

    /**
     * This method is called during a typical JBoss debug session to verify that a needed
     * jar is in the WEB-INF classpath.
     * 
     * @param cpOutsideWEBINF
     * @param serverConfig
     * @return true if the exploded debugging jar(s) are in the the WEB-INF classpath,
     *         or when user chooses to ignore the warning
     *         or when the warning dialog is canceled.
     * 
     */
    public boolean resolveClassPathIssue(String cpOutsideWEBINF, final ServerConfiguration serverConfig )
    {       
        // if a class path is ont the EXT path, help the user handle it
        if (cpOutsideWEBINF.length () > 0)
        {
            // The outside path is stored on the launch configuration even when no dialog ends up
            // being shown.
            wc.setAttribute( "ATTR_WTP_EXT_CLASS_PATH", cpOutsideWEBINF);
            
            // the warning is only needed when the nitrox loader is not used
            if( ! JbossConfigUtil.useNitroxLoader(serverConfig)) {
            	// A one-element array lets the anonymous Runnable pass its answer out of syncExec.
            	// It starts as true, so the launch continues when no dialog appears.
            	final boolean[]	result = new boolean[1];
            	result[0] = true;

            	// syncExec blocks until the Runnable finishes, so result[0] is final when it is
            	// read below.
            	Helper.getDisplay().syncExec(new Runnable() {
            		public void run() 
            		{
            			// show the warning dialog about the nitrox-loader class if needed
            			DeploymentIssue issue = new NitroxCtxLoaderIssue(serverConfig);

            			// The message's {2} placeholder receives the outside-WEB-INF path. {0} and
            			// {1} are filled with empty strings.
            			String message = issue.getDisplayMessage();
            			// substitute the paths in the message	
            			message = MessageFormat.format( message, new String[] {"","",cpOutsideWEBINF} );            

            			int button = -1;
            			if( message != null ) {
            				MessageDialog messageDialog = new MessageDialog( 
            						Helper.getShell(), 
            						JspLaunchingMessages.getString( "WebAppLaunchConfigurationDelegate.Resolve_Isuue_Title" ), 
            						null, 
            						message, 
            						MessageDialog.QUESTION, 
            						issue.getChoices(),0);  
            				// The chosen button index is passed unchanged to the issue, which
            				// decides whether the launch may go on.
            				button = messageDialog.open();

            				// resolve the issue
            				try {
            					result[0] = issue.resolve( button );
            				} catch( DeploymentException e ) {
            					WideDebugger.log( e );
            					// Only error-level exceptions cancel the launch. Other exceptions
            					// are logged and result[0] keeps its earlier value.
            					if( e.isError() ) {
            						result[0] = false;
            						return;
            					}
            				}
            			}
            		}
            	});
            
            	// The dialog is canceled
            	if( ! result[0] ) {          
            		// process canceling the launch
            		return result[0];
            	}
            }
        } // class path outside of WEB-INF is found

        // An empty outside path, or a configuration that uses the nitrox loader, never blocks the
        // launch.
        return true;
    }

    /* (non-Javadoc)
     * @see com.bea.wstudio.debugger.GenericServerBehaviourBase#publishFinish(org.eclipse.core.runtime.IProgressMonitor)
     */
    public void publishFinish(IProgressMonitor monitor) throws CoreException {
        // Adds nothing to the base behaviour.
        super.publishFinish( monitor );
    }

    /* (non-Javadoc)
     * @see com.bea.wstudio.debugger.GenericServerBehaviourBase#setServerStarted()
     */
    protected void setServerStarted() {
        // The flag is static and shared by all behaviours. It is cleared after cleanup, so sources
        // are deleted once per web.xml update.
        if (DebugInfoDeploymentIssue.webxmlUpdate) {
            cleanUpJSPServletSource(sourcePath);
            DebugInfoDeploymentIssue.webxmlUpdate = false;
        }
        super.setServerStarted();
    }    
    private void cleanUpJSPServletSource(String sourcePath) {
        try {
            // IOException is ignored so a cleanup failure never stops server startup.
            FileUtil.deleteFiles(new File(sourcePath));
        } catch (IOException ioe) {
        }
    }
    
    /**
     * Empty until createWorkshopServerConfig sets it.
     */
    protected String sourcePath = "";

}
