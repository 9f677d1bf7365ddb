/*
 * Deployment issue with no message and no choices. resolve strips servlet and servlet-mapping
 * entries from a Java web app's configuration document. If anything changed, it writes the text
 * back to disk and schedules a UI-thread refresh of WEB-INF so the workspace sees the new file.
 * Only a document without a content root reports failure; other web app types and parse or I/O
 * errors count as resolved.
 */
package com.m7.wide.appserver;

import com.m7.util.FileUtil;
import com.m7.util.UrlUtil;
import com.m7.wide.LogMgr;
import com.m7.wide.appserver.util.ConfigUtil;
import com.m7.wide.doceditor.DocRetriever;
import com.m7.wide.eclipse.Util;
import com.m7.wide.jwebapp.JavaWebApp;
import com.m7.wide.mldoc.CharacterContent;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentException;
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

public class CleanDeploymentIssue implements DeploymentIssue {
  
  private static Log mLog = LogMgr.getLog("debugger.core");
  
  private ServerConfiguration mServerConfig;
  private DebugConfiguration mDebugConfig;
  
  public CleanDeploymentIssue(DebugConfiguration debugConfig, ServerConfiguration serverConfig) {
    mDebugConfig = debugConfig;
    mServerConfig = serverConfig;
  }

  /* (non-Javadoc)
   * @see com.m7.wide.appserver.DeploymentIssue#getDisplayMessage()
   */
  public String getDisplayMessage() {
    return null;
  }

  /* (non-Javadoc)
   * @see com.m7.wide.appserver.DeploymentIssue#getChoices()
   */
  public String[] getChoices() {
    return new String[0];
  }

  /* (non-Javadoc)
   * @see com.m7.wide.appserver.DeploymentIssue#resolve(int)
   */
  public boolean resolve(int choice) {
    // The choice argument is not used; the same cleanup runs for any value.
    WebApp webApp = mDebugConfig.getWebApp();
    if (webApp instanceof JavaWebApp) {
      JavaWebApp javaWebApp = (JavaWebApp)webApp;
      URL url = javaWebApp.getAppConfig().getDocumentUrl();
      DocRetriever retriever = new DocRetriever(url, webApp);
      try {
        Document doc = retriever.getDocument();
        // root might not exist if there are parse errors.
        DocumentElement root = doc.getContentRootTag();
        if (root == null) {
          return false; // operation failed
        }
        
        boolean modified = false;
        // The mapping cleanup uses |= rather than a short-circuit operator, so it always runs, and
        // the file is rewritten if either step changed the document.
        modified = ConfigUtil.cleanServlets(doc);
	      modified |= ConfigUtil.cleanServletMappings(doc);
        if (modified) {
          CharacterContent content = doc.getText();
          String strWebXML = content.toString();
          File configFile = UrlUtil.getUrlFile(url);
          FileUtil.writeTextFile(configFile, strWebXML);
          // Resolved relative to the root URL, so a root of file:/ws/app/ gives
          // file:/ws/app/WEB-INF; without the trailing slash the last root segment would be
          // replaced instead.
          URL webINFUrl = new URL(webApp.getRootUrl(), "WEB-INF");
          // Refresh the project
          IProject project = Util.UrlToProject(url);
          final IResource webInf = Util.UrlToResource(project, webINFUrl);
          // Workspace resources are refreshed on the UI thread, one level deep, so only WEB-INF
          // and its direct children are rescanned.
          UIJob refreshJob = new UIJob("Refresh WEB-INF") {
            public IStatus runInUIThread(IProgressMonitor monitor) {
              try {
                webInf.refreshLocal(IResource.DEPTH_ONE, null);
              } catch (CoreException e) {
                e.printStackTrace();
              }
              return Status.OK_STATUS;
            }
          };
          refreshJob.schedule();
        }
      } catch (DocumentException e) {
        mLog.debug(e);
        // no need to inform the user
        return true;
      } catch (IOException e) {
        mLog.debug(e);
        // no need to inform the user
        return true;
      }
    }
    return true;
  }

}
