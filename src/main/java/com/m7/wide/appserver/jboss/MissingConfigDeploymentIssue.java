/*
 * Offers to create the missing WEB-INF/jboss-web.xml for the debug configuration's web app.
 * resolve treats choice 0 as writing a default descriptor, 1 as leaving things as they are, and
 * any other index as unhandled. The default descriptor comes from the bundled
 * resources/jboss-web.xml template with the project's root context filled in. After writing, the
 * WEB-INF folder is refreshed in the workspace.
 */
package com.m7.wide.appserver.jboss;

import com.bea.wstudio.debugger.DebuggerResourceUtil;
import com.m7.util.FileUtil;
import com.m7.util.UrlUtil;
import com.m7.wide.LogMgr;
import com.m7.wide.appserver.DebugConfiguration;
import com.m7.wide.appserver.DeploymentIssue;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.appserver.jboss.resources.ResourceKeys;
import com.m7.wide.eclipse.Util;
import com.m7.wide.webapp.WebApp;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;

import org.apache.commons.logging.Log;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

/**
 * An issue that reports that the web application is missing
 * an jboss-web.xml descriptor.  It provides the ability to
 * have a default one created.
 */
public final class MissingConfigDeploymentIssue implements DeploymentIssue
{
    private static Log mLog = LogMgr.getLog("debugger.core"); 

    private ServerConfiguration mServerConfig;
    private DebugConfiguration mDebugConfig;

    public MissingConfigDeploymentIssue(DebugConfiguration debugConfig,
                                        ServerConfiguration serverConfig)
    {
        mDebugConfig = debugConfig;
        mServerConfig = serverConfig;
    }

    
    /**
     * {@inheritDoc}
     */
    public String getDisplayMessage()
    {
        // The message is filled in with the server's display name.
        return DebuggerResourceUtil.getInstance().getMessage(
            ResourceKeys.baseName(), "missingConfigDisplayMessage", //$NON-NLS-1$
            mServerConfig.getServer().getName());
    }
    
    /**
     * {@inheritDoc}
     */
    public String[] getChoices()
    {
        return new String[] { "Yes", "No", "Cancel"};
    }

    /**
     * {@inheritDoc}
     */
    public boolean resolve(int choice)
    {
        // The assertion only fires with assertions enabled; the check below still returns false
        // for "Cancel" (2) or any out-of-range index.
        assert choice >= 0 && choice < 3;
        if (choice > 1 || choice < 0)
        {
            return false;
        }
        // do nothing then say we handled it
        if (choice == 1)
        {
            // "No" counts as handled, with nothing written.
            return true;
        }
        boolean result = false;

        try
        {
            String text = FileUtil.readTextFile(getClass()
                    .getResourceAsStream("resources/jboss-web.xml")); //$NON-NLS-1$
            WebApp webapp = mDebugConfig.getWebApp();
            String rootCtx = webapp.getProject().getRootContext(
                            UrlUtil.getUrlFile(webapp.getRootUrl()));
            // Uses the same normalisation as JbossApplicationVerifier.checkJbossWebXml, so the
            // written file passes that check: "" becomes "/" and "app" becomes "/app".
            if (rootCtx.length() == 0)
                rootCtx = "/";
            else if (rootCtx.length() > 0 && !rootCtx.startsWith("/"))
                rootCtx = "/" + rootCtx;
            // The root context is substituted for the {0} argument in the template text.
            text = MessageFormat.format(text, new String[] { rootCtx });
            URL url = null;            
                url = new URL(webapp.getRootUrl(), "WEB-INF/jboss-web.xml");            
            File file = UrlUtil.getUrlFile(url);
            FileUtil.writeTextFile(file, text);
            IProject project = Util.UrlToProject(url);
            URL webInfUrl = new URL(webapp.getRootUrl(), "WEB-INF"); //$NON-NLS-1$
            IResource webInf = Util.UrlToResource(project, webInfUrl);
            // A refresh one level deep lets the workspace see the new file in WEB-INF.
            webInf.refreshLocal(IResource.DEPTH_ONE, null);
            result = true;
        }
        catch (IOException ex)
        {
            mLog.debug(ex);
        }
        catch (CoreException ex)
        {
            mLog.debug(ex);
        }
        // False when reading, writing or the refresh failed; the error is only logged, and the
        // file may already have been written if just the refresh failed.
        return result;
    }
}
