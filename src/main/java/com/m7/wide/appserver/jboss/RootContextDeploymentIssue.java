package com.m7.wide.appserver.jboss;

import com.bea.wstudio.debugger.DebuggerResourceUtil;
import com.m7.util.UrlUtil;
import com.m7.wide.LogMgr;
import com.m7.wide.appserver.DebugConfiguration;
import com.m7.wide.appserver.DeploymentIssue;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.appserver.jboss.resources.ResourceKeys;
import com.m7.wide.doceditor.DocRetriever;
import com.m7.wide.jwebapp.JavaWebApp;
import com.m7.wide.mldoc.DocFragmentElem;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentException;
import com.m7.wide.mldoc.DocumentUtil;
import com.m7.wide.mldoc.ElementIterator;
import com.m7.wide.mldoc.Range;
import com.m7.wide.webapp.WebApp;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.logging.Log;

/**
 * This class represents a deployment issue for JBoss web applications that are
 * deployed without a root context.
 * 
 */
public class RootContextDeploymentIssue implements DeploymentIssue {
    private static Log mLog = LogMgr.getLog("debugger.core");

    DebugConfiguration mDebugConfig;

    ServerConfiguration mServerConfig;

    /**
     * Creates a deployment issue for a missing root web application context.
     * 
     * @param debugConfig
     *            the debug configuration for the web application that is
     *            missing a required context.
     * @param serverConfig
     *            the server configuration for the web application.
     */
    public RootContextDeploymentIssue(DebugConfiguration debugConfig, ServerConfiguration serverConfig) {
        mDebugConfig = debugConfig;
        mServerConfig = serverConfig;
    }

    /**
     * The in-product message to display to the user when prompting to fix a
     * missing root context.
     * 
     * @return an in-product localized version of the deployment issue.
     */
    @Override
    public String getDisplayMessage() {
        return DebuggerResourceUtil.getInstance().getMessage(ResourceKeys.baseName(),
                "rootContextDisplayMessage");
    }

    /**
     * This method returns the choices that the user can make when presented
     * with this issue.
     *
     * @return the localized template choices to present to the user for the
     *         displayed issue.
     * 
     */
    @Override
    public String[] getChoices() {
        return new String[] {
                DebuggerResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "yes"),
                DebuggerResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "no"),
                DebuggerResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "cancel") };
    }

    /**
     * Resolves the deployment issue. The method takes in the user decision and
     * performs the particular actions that are required.
     * 
     * @param choice
     *            the action to take. Valid values are provided by the
     *            getChoices() method.
     * @return true if the issue was resolved and the code should try to rerun
     *         the application without cancelling.
     */
    @Override
    public boolean resolve(int choice) {
        assert choice >= 0 && choice < 3;

        if (choice > 1 || choice < 0) {
            return false;
        }

        if (choice == 1) {
            return true;
        }
        boolean result = false;
        WebApp webApp = mDebugConfig.getWebApp();
        // Only JavaWebApp instances are handled. Others return false and no file is touched.
        if (!(webApp instanceof JavaWebApp)) {
            return result;
        }

        URL weblogicUrl = null;
        try {
            // The path resolves against the root URL. "file:/p/web/" gives
            // "file:/p/web/WEB-INF/jboss-web.xml", but "file:/p/web" without the slash gives
            // "file:/p/WEB-INF/jboss-web.xml".
            weblogicUrl = new URL(webApp.getRootUrl(), "WEB-INF/jboss-web.xml");
        } catch (MalformedURLException e) {
            mLog.debug(e);
            return false;
        }
        DocRetriever retriever = new DocRetriever(weblogicUrl, webApp);
        try {
            Document document = retriever.getDocument();
            DocumentElement root = document.getContentRootTag();
            // A document with no root tag is left unsaved and reported as unresolved.
            if (root == null) {
                return false;
            }

            // Only the first root child other than class-loading or security-domain is examined.
            // If there is none, the new element goes at the end.
            DocumentElement element = findWhere(document);
            if (element == null) {
                DocumentElement contextRootElement = generateContextRoot(document);
                root.appendChild(new DocFragmentElem(contextRootElement));
            } else if ("<context-root>".equals(element.getText())) {
                // An existing context-root at that position keeps its place and only its text is
                // replaced.
                modifyTextParam(element, getContextRoot());
            } else {
                DocumentElement jspDescriptor = generateContextRoot(document);
                // Inserting before this element keeps the new context-root after any leading
                // class-loading and security-domain entries.
                root.insertChildBefore(new DocFragmentElem(jspDescriptor), element);
            }

            // The file is saved only after a successful edit. Document and IO errors are logged at
            // debug level and give false.
            retriever.save();
            result = true;

        } catch (DocumentException e) {
            mLog.debug(e);
        } catch (IOException e) {
            mLog.debug(e);
        }
        return result;
    }

    /**
     * Creates a context-root element holding the web application's context
     * root.
     * 
     * @param document
     *            the document in which the element is created.
     * @return the new context-root element.
     */
    private DocumentElement generateContextRoot(Document document) {
        DocumentElement contextRootElement = document.createTagElement(DocumentElement.START_TAG,
                null, "context-root");
        DocumentElement textElement = DocumentUtil.createTextElem(document,
                getContextRoot());
        contextRootElement.appendChild(textElement);
        return contextRootElement;
    }

    /**
     * Returns the context root for the web application.
     * 
     * @return the context root for the web application.
     */
    private String getContextRoot() {
        WebApp webApp = mDebugConfig.getWebApp();
        String rootContext = webApp.getProject().getRootContext(
                UrlUtil.getUrlFile(webApp.getRootUrl()));
        // "" becomes "/", "app" becomes "/app", and "/app" is kept.
        if (rootContext.length() == 0) {
            rootContext = "/";
        } else if (rootContext.length() > 0 && !rootContext.startsWith("/")) {
            rootContext = "/" + rootContext;
        }
        return rootContext;
    }

    /**
     * This method is used for modifying the text parameter of jboss docs
     * 
     * @param contextRootElement
     *            the element whose text children are replaced.
     * @param value
     *            the new text value.
     */
    private void modifyTextParam(DocumentElement contextRootElement, String value) {
        // The count is read once. Each child of type 5 is removed and a new text element is
        // appended at the end.
        int count = contextRootElement.getChildrenCount();
        for (int i = 0; i < count; i++) {
            DocumentElement textElement = contextRootElement.getChild(i);
            if (textElement.getType() == DocumentElement.TEXT) {
                DocumentElement newElement = DocumentUtil.createTextElem(
                        contextRootElement.getDocument(), value);
                contextRootElement.removeChild(textElement);
                contextRootElement.appendChild(new DocFragmentElem(newElement));
            }
        }
    }

    // Returns the first child of the root that is neither class-loading nor security-domain
    private DocumentElement findWhere(Document document) {
        String[] names = new String[] {"<class-loading>", "<security-domain>"};
        DocumentElement last = null;
        DocumentElement root = document.getContentRootTag();
        // The iterator walks the whole document, but only direct children of the root tag are
        // considered.
        ElementIterator iter = document.getElementIterator(new Range(0, document.getLength()),
                1, null);
        while (iter.hasNext()) {
            DocumentElement element = iter.nextElement();
            if (element.getParent() == root) {
                boolean found = false;
                for (int i = 0, n = names.length; i < n; ++i) {
                    if (names[i].equals(element.getText())) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    last = element;
                    return last;
                }
            }
        }

        // This is reached only with null, when the root has no children besides class-loading and
        // security-domain.
        return last;
    }

}
