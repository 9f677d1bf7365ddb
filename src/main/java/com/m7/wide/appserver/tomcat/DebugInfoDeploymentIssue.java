package com.m7.wide.appserver.tomcat;

import com.bea.wstudio.debugger.DebuggerResourceUtil;
import com.m7.util.FileUtil;
import com.m7.util.UrlUtil;
import com.m7.wide.LogMgr;
import com.m7.wide.appserver.DebugConfiguration;
import com.m7.wide.appserver.DeploymentIssue;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.appserver.tomcat.resources.ResourceKeys;
import com.m7.wide.appserver.util.ConfigUtil;
import com.m7.wide.doceditor.DocRetriever;
import com.m7.wide.eclipse.Util;
import com.m7.wide.jwebapp.JavaWebApp;
import com.m7.wide.mldoc.CharacterContent;
import com.m7.wide.mldoc.DocFragmentElem;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentException;
import com.m7.wide.mldoc.ElementIterator;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.Range;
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

/**
 * Add debug info to the web application's web.xml
 */

public class DebugInfoDeploymentIssue implements DeploymentIssue {
  /**
   * Bit flags combined in mFlag; for example SERVLET | SERVLET_MAPPING = 3 adds both elements in
   * one resolve.
   */
  public static final int SERVLET = 0x0001;
  public static final int SERVLET_MAPPING = 0x0002;

  private static Log mLog = LogMgr.getLog("debugger.core");

  // the type of the issue.  One issue may relate to several types
  private final int mFlag;

  /**
   * the application server configuration to check.
   */
  private ServerConfiguration mServerConfig;

  /**
   * the debugger configuration to check.
   */
  private DebugConfiguration mDebugConfig; 

  /**
   * Java Servlet name 
   */
  private String mServletName;
  /**
   * Static, so it is shared by every instance. It is set once web.xml has been written and is
   * never reset here.
   */
  public static boolean webxmlUpdate = false;

  /**
   * @param serverConfig    the application server configuration
   * @param debugConfig     the debugger configuration
   * @param servletName     the name of the JSP servlet to register
   * @param flag            the type of the issue
   */
  public DebugInfoDeploymentIssue(ServerConfiguration serverConfig,
                                  DebugConfiguration debugConfig,
                                  String servletName,
                                  int flag) {
    mFlag = flag;
    mDebugConfig = debugConfig;
    mServerConfig = serverConfig;
    mServletName = servletName;
  }


  /**
   * @see DeploymentIssue#getDisplayMessage()
   */
  @Override
  public String getDisplayMessage() {
    return DebuggerResourceUtil.getInstance().getMessage(ResourceKeys.baseName(),
                                                         "noDebugInfoDisplayMessage",
                                                         mServerConfig.getServer().getName());
  }


  /**
   * @see DeploymentIssue#resolve(int)
   */
  @Override
  public boolean resolve(int choice) {
    // The assert only fires with assertions enabled; the check below gives the same outcome
    // without them.
    assert choice >= 0 && choice < 3;

    // Choices follow getChoices order: 0 edits web.xml, 1 leaves it unchanged but reports success,
    // anything else returns false.
    if ((choice > 1) || (choice < 0)) {
      return false;
    }
    if (choice == 1) {
      return true;
    }

    // resolve web XML configuration file
    boolean result = true;
    WebApp webApp = mDebugConfig.getWebApp();
    // A web app that is not a JavaWebApp is left untouched and the call reports true.
    if (webApp instanceof JavaWebApp) {
      JavaWebApp javaWebApp = (JavaWebApp)webApp;
      URL url = javaWebApp.getAppConfig().getDocumentUrl();
      DocRetriever retriever = new DocRetriever(url, webApp);
      try {
        // open xml file
        Document document = retriever.getDocument();
        DocumentElement root = document.getContentRootTag();
        // Without a root tag there is nothing to insert into, so nothing is written.
        if (root == null) {
          return false;
        }
        // The servlet is inserted before the mapping's insertion point is searched, so with both
        // flags the mapping search already sees the new <servlet>.
        if ((mFlag & SERVLET) != 0) {
          // clean wrong "servlet"
          ConfigUtil.cleanServlets(document);
          result &= resolveServlet(document, root); // add debug info
        }
        if ((mFlag & SERVLET_MAPPING) != 0) {
          // clean wrong "servlet-mapping"
          ConfigUtil.cleanServletMappings(document);
          result &= resolveServletMapping(document, root); // add debug info
        }
        // The whole document text overwrites the file on disk, even when neither flag is set.
        CharacterContent content = document.getText();
        String strWebXML = content.toString();
        File configFile = UrlUtil.getUrlFile(url);
        FileUtil.writeTextFile(configFile, strWebXML);
        
        // refresh the WEB-INF
        URL webINFUrl = new URL(webApp.getRootUrl(),"WEB-INF");
        IProject project = Util.UrlToProject(url);
        final IResource webInf = Util.UrlToResource(project, webINFUrl);
        
        // refresh webXML in UI Thread
        UIJob refreshJob = new UIJob("Refresh WEB-INF") {

          @Override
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
        webxmlUpdate = true;
      } catch (DocumentException e) {
        mLog.debug(e);
        return false;
      } catch (IOException e) {
        mLog.debug(e);
        return false;
      }
    }
    return result;
  }


  /*
   * Generate debug info for servlet
   */
  private boolean resolveServlet(Document document, DocumentElement root) {
    // Always returns true. If the root has no children, the servlet is appended at the end.
    DocumentElement element = findWhere(document);
    DocumentElement servlet = generateServletElement(document);
    if (element == null) {
      root.appendChild(servlet);
    } else {
      root.insertChildBefore(new DocFragmentElem(servlet), element);
    }    
    return true;
  }


  /*
   * Generate debug info for servlet-mapping
   */
  private boolean resolveServletMapping(Document document,
                                        DocumentElement root) {
    DocumentElement element = findWhere(document);
    DocumentElement servletMapping =
      generateServletMappingElement(document);
    if (element == null) {
      root.appendChild(servletMapping);
    } else {
      root.insertChildBefore(new DocFragmentElem(servletMapping), element);
    }      
    return true;
  }


  /*
   * Generate servlet-mapping element
   */
  private DocumentElement generateServletMappingElement(Document document) {
    // The text set below is the exact string findWhere compares against, so it must have no
    // attributes or whitespace.
    DocumentElement servletMapping =
      document.createTagElement(DocumentElement.START_TAG, null,
                                "servlet-mapping");
    servletMapping.setText("<servlet-mapping>");
    ConfigUtil.createElement(document, servletMapping, "servlet-name",
                             mServletName);
    ConfigUtil.createElement(document, servletMapping, "url-pattern",
                             "*.jsp");
    return servletMapping;
  }


  /*
   * Generate servlet element
   */
  private DocumentElement generateServletElement(Document document) {
    // Registers Jasper's JspServlet under mServletName, with init-param suppressSmap=true and
    // load-on-startup 3. The init-param is closed before load-on-startup so the child order is
    // kept.
    DocumentElement servlet = document.createTagElement(DocumentElement.START_TAG, null,
                                                        "servlet");        
    servlet.setText("<servlet>");
    ConfigUtil.createElement(document, servlet, "servlet-name", mServletName);
    ConfigUtil.createElement(document, servlet, "servlet-class",
                             "org.apache.jasper.servlet.JspServlet");

    DocumentElement initParam =
      document.createTagElement(DocumentElement.START_TAG, null,
                                "init-param");
    initParam.setText("<init-param>");
    ConfigUtil.createElement(document, initParam, "param-name",
                             "suppressSmap");
    ConfigUtil.createElement(document, initParam, "param-value", "true");
    ElementUtil.appendEndedTag(servlet, initParam);
    ConfigUtil.createElement(document, servlet, "load-on-startup", "3");
    return servlet;
  }


  /**
   * Find the insertion point for a new element among the children of the root tag.
   * @param document 
   * @return the first child that does not belong before the new element;
   *         <code>null</code> if there is none, so the new element is appended
   */
  private DocumentElement findWhere(Document document) {
    // Elements that may precede the new one. Matching compares the opening tag text exactly, so
    // "<servlet id='x'>" counts as not listed.
    String names[] = new String[] {"<icon>", "<display-name>",
                                   "<description>", "<distributable>",
                                   "<context-param>", "<filter>",
                                   "<filter-mapping>", "<listener>",
                                   "<servlet>"};
    DocumentElement root = document.getContentRootTag();
    ElementIterator iter =
      document.getElementIterator(new Range(0, document.getLength()),
                                  1, null);
    DocumentElement last = null;
    while (iter.hasNext()) {
      DocumentElement element = iter.nextElement();
      // Only direct children of the root are considered.
      if (element.getParent() != root) {
        continue;
      }
      boolean found = false;
      for (int i = 0, n = names.length; i < n; i++) {
        if (names[i].equals(element.getText())) {
          last = null;
          found = true;
        }
      }
      // The first unlisted child is the insertion point. For example, with children
      // <display-name>, <servlet>, <welcome-file-list>, the result is <welcome-file-list>. If
      // every child is listed, null is returned and the new element is appended.
      if (!found) {
        last = element;
        break;
      }
    }
    return last;
  }


  /**
   * @see DeploymentIssue#getChoices()
   */
  @Override
  public String[] getChoices() {
    // The order is significant: resolve treats index 0 as yes, 1 as no and 2 as cancel.
    return new String[] {
      DebuggerResourceUtil.getInstance()
      .getMessage(ResourceKeys.baseName(), "yes"),
      DebuggerResourceUtil.getInstance()
      .getMessage(ResourceKeys.baseName(), "no"),
      DebuggerResourceUtil.getInstance()
      .getMessage(ResourceKeys.baseName(), "cancel")
    };
  }

}
