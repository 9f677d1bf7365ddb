/*
 * Offers to add the web application's hot-deploy paths to its WEB-INF/resin-web.xml as dependency
 * elements. getDisplayMessage and getChoices give a localized prompt naming the server, with
 * options yes, no and cancel, and resolve acts on the chosen index in that same order. For yes,
 * resolve loads the file through DocRetriever and checks that its root is a web-app tag. It then
 * appends a self-ended dependency tag for each hot-deploy path the file does not already list, and
 * saves the file.
 */
package com.m7.wide.appserver.resin;

import com.bea.wstudio.debugger.DebuggerResourceUtil;
import com.m7.wide.LogMgr;
import com.m7.wide.appserver.ApplicationServerManager;
import com.m7.wide.appserver.DebugConfiguration;
import com.m7.wide.appserver.DeploymentException;
import com.m7.wide.appserver.DeploymentIssue;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.appserver.resin.resources.ResourceKeys;
import com.m7.wide.doceditor.DocRetriever;
import com.m7.wide.jwebapp.JavaWebApp;
import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.DocFragmentElem;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentException;
import com.m7.wide.mldoc.ElementIterator;
import com.m7.wide.mldoc.ElementIteratorUtil;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.webapp.WebApp;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;

/**
 * DeploymentIssue for Resin web.xml
 * 
 */
public class Resin3WebXmlDeploymentIssue implements DeploymentIssue 
{
   private static Log mLog = LogMgr.getLog("debugger.core");
    private ServerConfiguration mServerConfig;
    private DebugConfiguration mDebugConfig;

    /**
     * Create new instance of DeploymentIssue
     * 
     * @param debugConfig   debug configuration
     * @param serverConfig  server configuration
     */
    Resin3WebXmlDeploymentIssue(DebugConfiguration debugConfig, ServerConfiguration serverConfig) {
        mDebugConfig = debugConfig;
        mServerConfig = serverConfig;
    }

    /* (non-Javadoc)
     * @see com.m7.wide.appserver.DeploymentIssue#getDisplayMessage()
     */
    public String getDisplayMessage() {
        return DebuggerResourceUtil.getInstance().getMessage(
                ResourceKeys.baseName(), "invalidResinWeb", mServerConfig.getServer().getName());
    }

    /* (non-Javadoc)
     * @see com.m7.wide.appserver.DeploymentIssue#getChoices()
     */
    public String[] getChoices() {
        return  new String[]{
           DebuggerResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "yes"), 
           DebuggerResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "no"), 
           DebuggerResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "cancel")};
        
    }

    /* (non-Javadoc)
     * @see com.m7.wide.appserver.DeploymentIssue#resolve(int)
     */
    public boolean resolve(int index) throws DeploymentException {
        // The index follows getChoices: 0 yes, 1 no, 2 cancel. With assertions off, any index
        // above 1 or below 0 is handled as cancel and returns false. No returns true and leaves
        // the file untouched.
        assert index >= 0 && index < 3;
        // Cancel
        if (index > 1 || index < 0) return false;
        // No
        if (index == 1) return true;
        
        // Yes
        boolean result = false;
        WebApp webApp = mDebugConfig.getWebApp();
        // Only JavaWebApp instances are edited; any other web app leaves result false.
        if (webApp instanceof JavaWebApp) {

            final URL resinWebXmlUrl;
            try {
                // The file location is resolved relative to the web app's root URL; a malformed
                // result is logged and reported as failure.
                resinWebXmlUrl = new URL(webApp.getRootUrl(), "WEB-INF/resin-web.xml");
            }
            catch (MalformedURLException e) {
                mLog.debug(e); 
                return false;
            }

            DocRetriever retriever = new DocRetriever(resinWebXmlUrl, webApp);
            try {
                Document document = retriever.getDocument();
                DocumentElement root = document.getContentRootTag();

                //Checking to make sure that we have the correct root element
                if(root == null || !root.getText().equals("<web-app>") && !root.getText().startsWith("<web-app")) {
                    // The root is accepted when its text begins with <web-app, either bare or with
                    // attributes. A missing root, or any other root, raises a DeploymentException
                    // with code 2 and leaves the file unedited.
                    String message = DebuggerResourceUtil.getInstance().getMessage(
                            ResourceKeys.baseName(), "invalidResinWeb");
                    throw new DeploymentException(message, 2);
                }
                // Paths already present as dependency path attributes are removed from this list,
                // so no duplicates are added. For example, with hot-deploy paths a and b and an
                // existing dependency on a, only b is appended.
                List hotDeployList = ApplicationServerManager.getInstance().getHotDeployList(webApp);
                // Checking all existing dependency elements.
                for (ElementIterator dependencyIterator = ElementIteratorUtil
                        .getTagIterator(document, "dependency", null); dependencyIterator.hasNext();) {
                    TagElem elem = (TagElem)dependencyIterator.nextElement();
                    String path = ElementUtil.getFixedAttrValue(elem, "path");
                    // Removing each existing dependency from list.
                    if (path != null) hotDeployList.remove(path);
                }
              //Inserting all missing dependecy elements.
                for (Iterator hotDeployIter = hotDeployList.iterator(); hotDeployIter.hasNext();) {
                    String hotDeployPath = (String) hotDeployIter.next();
                    //Add a new dependency element as there is no match to the path.
                    TagElem tagElem = document.createTagElement(null, "dependency");
                    // Each new element is self-ended, producing <dependency path="..."/>, and is
                    // placed after the root's existing children.
                    tagElem.setAttributeValue("path", new AttributeValue(hotDeployPath));
                    tagElem.setSelfEnded(true);
                    root.appendChild(new DocFragmentElem(tagElem));
                }
                // Saving happens once, after all insertions. A DocumentException or IOException
                // from loading, editing or saving is logged and leaves result false.
                retriever.save();
                result = true;
            } catch (DocumentException e) {
              mLog.debug(e);
            } catch (IOException e) {
              mLog.debug(e);
            }
        }
        return result;
    }
}
