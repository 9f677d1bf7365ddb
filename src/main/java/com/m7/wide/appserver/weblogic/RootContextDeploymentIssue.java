/*
 * Offers a yes/no/cancel prompt and, on yes, writes the configured root context into the web app's
 * WEB-INF/weblogic.xml. resolve parses that descriptor into an editable document and asks
 * findWhere where the context root belongs. It then rewrites the text of an existing
 * <context-root>, inserts a new one before the returned child, or appends one when only the root's
 * end tag came back. The whole edited text is written back to disk, and the workspace resource is
 * refreshed later on the SWT UI thread.
 */
package com.m7.wide.appserver.weblogic;

import com.bea.wstudio.debugger.DebuggerResourceUtil;
import com.m7.util.FileUtil;
import com.m7.util.UrlUtil;
import com.m7.wide.LogMgr;
import com.m7.wide.appserver.DebugConfiguration;
import com.m7.wide.appserver.DeploymentIssue;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.appserver.weblogic.resources.ResourceKeys;
import com.m7.wide.doceditor.DocRetriever;
import com.m7.wide.eclipse.Util;
import com.m7.wide.jwebapp.JavaWebApp;
import com.m7.wide.mldoc.CharacterContent;
import com.m7.wide.mldoc.DocFragmentElem;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentException;
import com.m7.wide.mldoc.DocumentUtil;
import com.m7.wide.mldoc.ElementIterator;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.Range;
import com.m7.wide.webapp.WebApp;
import com.m7.wide.webapp.WebAppFolderMapper;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.apache.commons.logging.Log;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.widgets.Display;

/**
 * Issue to handle a generic deployment issue regarding a possibly improper
 * root-context value.
 */
public class RootContextDeploymentIssue implements DeploymentIssue {
    private static Log mLog = LogMgr.getLog("debugger.core");

    DebugConfiguration mDebugConfig;

    ServerConfiguration mServerConfig;

    public RootContextDeploymentIssue(DebugConfiguration debugConfig,
            ServerConfiguration serverConfig) {
        mDebugConfig = debugConfig;
        mServerConfig = serverConfig;
    }

   /**
     * Method getDisplayMessage
     * 
     * @return - display message for deployment issue
     * 
     */
    public String getDisplayMessage() {
        return DebuggerResourceUtil.getInstance()
                .getMessage(ResourceKeys.baseName(),
                        "rootContextDisplayMessage");
    }

    /**
     * Method getChoices returns table of choices
     * 
     */
    public String[] getChoices() {
        return new String[] {
                DebuggerResourceUtil.getInstance().getMessage(
                        ResourceKeys.baseName(), "yes"),
                DebuggerResourceUtil.getInstance().getMessage(
                        ResourceKeys.baseName(), "no"),
                DebuggerResourceUtil.getInstance().getMessage(
                        ResourceKeys.baseName(), "cancel") };
    }

    /**
     * Method resolve returns true if the user selected NO or the
     * descriptor was updated after the user selected YES
     * 
     * @param choice -
     *                  index of an element in choices array
     * @return boolean
     * 
     */
    public boolean resolve(int choice) {
        // Choices index the getChoices array: 0 is yes, 1 is no, 2 is cancel; the range check
        // below still handles out-of-range values when assertions are disabled.
        assert choice >= 0 && choice < 3;

        if (choice > 1 || choice < 0)
            return false; // the user canceled

        if (choice == 1) // the user choose NO in prompt to skip allowing user
            // to modify deployment descriptor
            return true;

        boolean result = false;
        // Only a JavaWebApp is edited; any other web app type leaves the descriptor untouched and
        // makes resolve return false.
        WebApp webApp = mDebugConfig.getWebApp();

        if (webApp instanceof JavaWebApp) {
	        URL weblogicUrl = null;
	        try {
	        	
	        	WebAppFolderMapper webAppFolderMapper = webApp.getFolderMapper();
	        	weblogicUrl = webAppFolderMapper.resolveUri("WEB-INF/weblogic.xml");
			} catch (Exception e) {
				// A descriptor location that cannot be resolved counts as a failed resolution, not
				// a skip.
				mLog.debug(e);
				return false;
			}
	        
	        // A parse or read failure below is logged at debug level and leaves the result false.
	        DocRetriever retriever = new DocRetriever(weblogicUrl, webApp);
	        Document document;
			try {
				document = retriever.getDocument();
		        final DocumentElement root = document.getContentRootTag();
		        if (root != null) //it is valid as a Content Handler
		        {
			        // Worked case: with children <description>, <context-root>, <jsp-descriptor>,
			        // findWhere passes the listed <description> and returns <context-root>, so
			        // only its text is replaced.
			        DocumentElement element = findWhere(document);
			        if (element == null) {
			            // append the root context to the root element
			            DocumentElement contextRootElement = generateContextRoot(document);
			            root.appendChild(new DocFragmentElem(contextRootElement));
			        } else {
			            // if the current elem is <context-root>
			            if ("<context-root>".equals(element.getText())) {
			                modifyTextParam(element, getContextRoot());
			            } else {
			                //add the context-root before the first element that must not precede it
			                DocumentElement jspDescriptor = generateContextRoot(document);
			                // findWhere returns the root's end tag when every direct child is a
			                // listed tag, so the new element is appended as the last child
			                // instead.
			                if (element.equals(ElementUtil.getEndTag(root))) {
			                    root.appendChild(new DocFragmentElem(jspDescriptor));
			                } else {
			                    // With children <description>, <jsp-descriptor>, <mime-mapping>,
			                    // the unlisted <mime-mapping> is returned and the new
			                    // <context-root> lands just before it.
			                    root.insertChildBefore(new DocFragmentElem(jspDescriptor), element);
			                }
			            }
			        }
			        // The entire edited document, not just the changed element, replaces the file
			        // contents.
			        CharacterContent content = document.getText();
			        String strWebXML = content.toString();
			
			        File configFile = UrlUtil.getUrlFile(weblogicUrl);
			        //Write default config to file then call it as a resource so that we have set content
			        FileUtil.writeTextFile(configFile,strWebXML);
			        
			        //Refresh the Project so that the file shows up in-IDE
			        IProject project = Util.UrlToProject(weblogicUrl);
			        final IResource weblogicxml = Util.UrlToResource(project, weblogicUrl);
			        
			        // The refresh is queued on the SWT UI thread, so resolve returns true before
			        // the workspace sees the new contents; a refresh failure is only logged.
			        Display.getDefault().asyncExec(new Runnable() {
			            public void run() {
			                try {
			                    weblogicxml.refreshLocal(IResource.DEPTH_ONE, null);
			                } catch (CoreException e) {
			                    mLog.debug(e);
			                }
			            }
			        });
			
			        result = true;
		        }
			} catch (DocumentException e) {
				mLog.debug(e);
			} catch (IOException e) {
				mLog.debug(e);
			}
        }
        
        return result;
    }

    /**
     * Builds an unattached <context-root> start-tag element whose one child is a text element
     * holding the current root context; callers wrap it in a DocFragmentElem before adding it to
     * the root.
     */
    private DocumentElement generateContextRoot(Document document) {
        DocumentElement contextRootElement = document.createTagElement(
                DocumentElement.START_TAG, null, "context-root");//$NON-NLS-1$
        DocumentElement textElement = DocumentUtil.createTextElem(document, getContextRoot());
        contextRootElement.appendChild(textElement);
        return contextRootElement;
    }

    /**
     * Recomputed from the server and debug configurations on every call, not cached.
     */
    private String getContextRoot() {
        String rootContext = WebLogicConfigUtil.getRootContext(mServerConfig, mDebugConfig);
        return rootContext;
    }

    /**
     * Replaces each TEXT child of the given element with a new text element carrying value,
     * appended after the remaining children; other children are left in place.
     */
    private void modifyTextParam(DocumentElement contextRootElement,
            String value) {
        int count = contextRootElement.getChildrenCount();
        for (int i = 0; i < count; i++) {
            DocumentElement textElement = contextRootElement.getChild(i);
            // 5 is the text element type
            if (textElement.getType() == DocumentElement.TEXT) {
                DocumentElement newElement = DocumentUtil
                        .createTextElem(contextRootElement.getDocument(), value);
                contextRootElement.removeChild(textElement);
                contextRootElement.appendChild(new DocFragmentElem(newElement));
            }
        }
    }

    /**
     * Returns the first direct child of the root, in document order, whose text is not a listed
     * tag, or the root's end tag when there is none. An existing <context-root> is unlisted, so it
     * is returned when only listed tags come before it.
     */
    private DocumentElement findWhere(Document document) {
        String[] names = { "<description>", "<weblogic-version>",//$NON-NLS-1$//$NON-NLS-2$
                "<security-role-assignment>", "<run-as-role-assignment>",//$NON-NLS-1$//$NON-NLS-2$
                "<reference-descriptor>", "<session-descriptor>",//$NON-NLS-1$//$NON-NLS-2$
                "<jsp-descriptor>", "<auth-filter>",//$NON-NLS-1$//$NON-NLS-2$
                "<container-descriptor>", "<charset-params>",//$NON-NLS-1$//$NON-NLS-2$
                "<virtual-directory-mapping>", "<url-match-map>",//$NON-NLS-1$//$NON-NLS-2$
                "<preprocessor>", "<preprocessor-mapping>",//$NON-NLS-1$//$NON-NLS-2$
                "<security-permission>" };//$NON-NLS-1$

        DocumentElement root = document.getContentRootTag();
        ElementIterator iter = document.getElementIterator(new Range(0,
                document.getLength()), 1, null);
        DocumentElement last = ElementUtil.getEndTag(root);
        while (iter.hasNext()) {
            DocumentElement element = iter.nextElement();
            // Nested elements are ignored, so only top-level children of the root decide the
            // position.
            if (element.getParent() == root) {
                boolean found = false;
                for (int i = 0, m = names.length; i < m; i++) {
                    if (names[i].equals(element.getText())) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    last = element;
                    break;
                }
            }
        }
        return last;
    }
}
