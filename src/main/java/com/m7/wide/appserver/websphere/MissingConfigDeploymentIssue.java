/*
 * Reports that a configuration file is missing from a web app's WEB-INF folder and, if the user
 * agrees, writes a bundled copy of it there. getDisplayMessage and getChoices fetch localized text
 * from the WebSphere resource bundle. resolve receives the index of the chosen entry in the
 * getChoices array. Choice 0 copies the template from the class resources into the site's WEB-INF
 * and schedules a UI job that refreshes that folder in the workspace. Choice 1 is accepted with no
 * change, and any other value returns false.
 */
package com.m7.wide.appserver.websphere;

import com.bea.wstudio.debugger.DebuggerResourceUtil;
import com.m7.util.FileUtil;
import com.m7.util.UrlUtil;
import com.m7.wide.LogMgr;
import com.m7.wide.appserver.DebugConfiguration;
import com.m7.wide.appserver.DeploymentIssue;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.appserver.websphere.resources.ResourceKeys;
import com.m7.wide.eclipse.Util;
import com.m7.wide.webapp.WebApp;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.apache.commons.logging.Log;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.progress.UIJob;

public class MissingConfigDeploymentIssue implements DeploymentIssue
{
    /**
     * Shared by all instances and set once by the static initializer below.
     */
    private static Log mLog;
    private ServerConfiguration mServerConfig;
    private DebugConfiguration mDebugConfig;
    /**
     * Name of the file relative to WEB-INF; it locates both the bundled template and the target
     * file.
     */
    private String mFileName;
    
    static
    {
        mLog = LogMgr.getLog("debugger.core");
    }
    public MissingConfigDeploymentIssue
                            (DebugConfiguration debugConfig, ServerConfiguration serverConfig,
                             String fileName)
    {
        mDebugConfig = debugConfig;
        mServerConfig = serverConfig;
        mFileName = fileName;
    }
    /**
     * The message is formatted with two arguments: the server's name and the missing file's name.
     */
    public String getDisplayMessage()
    {
        return 
            DebuggerResourceUtil.getInstance().getMessage(ResourceKeys.baseName(),
                "missingConfigDisplayMessage", 
                    mServerConfig.getServer().getName(), mFileName);
    }
    /**
     * The order here is the contract with resolve: index 0 is yes, 1 is no, 2 is cancel.
     */
    public String[] getChoices()
    {
        return new String[]{
            DebuggerResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "yes"),
            DebuggerResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "no"),
            DebuggerResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "cancel")
        };
    }
    public boolean resolve(int choice)
    {
        // The assert fires only when assertions are enabled; the if below rejects out-of-range
        // values either way.
        assert (choice >= 0 && choice < 3);
        if (choice > 1 || choice < 0)
        {
            return false;
        }
        else if (choice == 1)
        {
            return true;
        }
        else
        {
            boolean result = false;
            try
            {
                // The template is loaded relative to this class's package, from
                // resources/site/WEB-INF/<fileName>.
                String configText = FileUtil.readTextFile(getClass().getResourceAsStream(
                    "resources/site/WEB-INF/" + mFileName));
                
                WebApp webApp = mDebugConfig.getWebApp();
                URL ibmWebExt = null;
                // Resolved against the web app's root URL. If the root is file:/ws/site/ (ending
                // in a slash) and the file is ibm-web-ext.xmi, the result is
                // file:/ws/site/WEB-INF/ibm-web-ext.xmi.
                ibmWebExt = new URL(webApp.getRootUrl(), "WEB-INF/" + mFileName);
                File configFile = UrlUtil.getUrlFile(ibmWebExt);
                FileUtil.writeTextFile(configFile, configText);
                //Refresh WEB-INF directory.
                final IProject project = Util.UrlToProject(ibmWebExt);
                URL webINFUrl = new URL(webApp.getRootUrl(), "WEB-INF");
                final IResource webINF = Util.UrlToResource(project, webINFUrl);
                // Workspace refreshes run on the UI thread through a scheduled job, so resolve
                // returns before the refresh has happened.
                UIJob refreshJob = new UIJob("Refresh WEB-INF") {
                    public IStatus runInUIThread(IProgressMonitor monitor)
                    {
                        try
                        {
                            //The depth parameter is 1 so it will refresh only the first level of
                            //children instead of recursively navigating the whole tree.
                            webINF.refreshLocal(IResource.DEPTH_ONE, null);
                        }
                        catch( CoreException e)
                        {
                            e.printStackTrace();
                        }
                        // OK is returned even when the refresh threw, because the file on disk has
                        // already been written.
                        return Status.OK_STATUS;
                    }
                };
                refreshJob.schedule();
                // Success means only that the file was written; the outcome of the refresh is not
                // awaited.
                result = true;
            } 
            catch (IOException ioe)
            {
                // An IOException, including a malformed URL, is logged at debug level, and resolve
                // then returns false.
                mLog.debug(ioe);
            }
            return result;
        }
    }
}
