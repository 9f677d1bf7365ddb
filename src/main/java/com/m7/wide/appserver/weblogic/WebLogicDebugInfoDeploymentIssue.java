/*
 * Offers the user a choice when a WebLogic deployment lacks JSP debug information and, on the
 * first choice, edits the web application's WEB-INF/weblogic.xml so that JSPs are compiled with
 * debug data and their generated source is kept. resolve parses the descriptor and uses findWhere
 * to locate either an existing jsp-descriptor or the point where a new one should go. It then
 * either builds a new descriptor through generateJspDescriptorElement and setParam, or patches the
 * existing one through modifyJspDescriptorParameters and its helpers. The edited text is written
 * back to disk, and then the workspace resource refresh and a WebLogicApplicationVerifier run are
 * both scheduled asynchronously on the UI thread. The descriptor's shape depends on
 * WebLogicConfigUtil.isWeblogic9: nested elements for that case, jsp-param name/value pairs
 * otherwise.
 */
package com.m7.wide.appserver.weblogic;

import com.bea.wstudio.debugger.DebuggerResourceUtil;
import com.m7.util.FileUtil;
import com.m7.util.UrlUtil;
import com.m7.wide.LogMgr;
import com.m7.wide.appserver.DebugConfiguration;
import com.m7.wide.appserver.DeploymentException;
import com.m7.wide.appserver.DeploymentIssue;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.appserver.util.ConfigUtil;
import com.m7.wide.appserver.weblogic.resources.ResourceKeys;
import com.m7.wide.doceditor.DocRetriever;
import com.m7.wide.eclipse.Util;
import com.m7.wide.eclipse.debugger.core.Helper;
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
import com.m7.wide.mldoc.TagElem;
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
 * The index passed to resolve follows the order of getChoices: 0 is yes, 1 is no, 2 is cancel.
 */
public class WebLogicDebugInfoDeploymentIssue implements DeploymentIssue {

    private static Log mLog = LogMgr.getLog("debugger.core");
    private ServerConfiguration mServerConfig;
    private DebugConfiguration  mDebugConfig;

    WebLogicDebugInfoDeploymentIssue(DebugConfiguration debugConfig,
                                     ServerConfiguration serverConfig) {
        mDebugConfig = debugConfig;
        mServerConfig = serverConfig;
    }

    /**
     * The message is formatted with the server's name as its argument.
     */
    public String getDisplayMessage() {
        return DebuggerResourceUtil.getInstance().getMessage(
                ResourceKeys.baseName(),
                "noDebugInfoDisplayMessage",
                mServerConfig.getServer().getName());
    }

    public boolean resolve(int choice)
            throws DeploymentException {
        // Choices outside 0 and 1 (cancel, or an out-of-range value when assertions are off) give
        // false without touching the descriptor or running verification.
        assert (choice >= 0 && choice < 3);
        if (choice > 1 || choice < 0)
            return false;

        // Choosing 'no' leaves weblogic.xml alone and reports the issue as resolved.
        if (choice == 1) // answer is 'no', continue
            return true;
        boolean result = false;

        WebApp webApp = mDebugConfig.getWebApp();
        // Only a JavaWebApp is edited; for any other web app result stays false, but verification
        // is still scheduled below.
        if (webApp instanceof JavaWebApp) {
            URL weblogicUrl = null;
            try {
                WebAppFolderMapper webAppFolderMapper = webApp.getFolderMapper();
                // A missing file or mapping returns false right away, so the verifier run at the
                // end is skipped on this path.
                weblogicUrl = webAppFolderMapper.resolveUri("WEB-INF/weblogic.xml");
            }
            catch (Exception e) {// doesn't exist, or doesn't have a mapping
                mLog.debug(e);
                return false;
            }

            DocRetriever retriever = new DocRetriever(weblogicUrl, webApp);        
            try {
                Document document = retriever.getDocument();
                DocumentElement root = document.getContentRootTag();
                // The root tag text only has to begin with <weblogic-web-app, so a root carrying
                // attributes such as a namespace declaration is accepted; otherwise a
                // DeploymentException with code 2 leaves resolve before the file is written or
                // verification is scheduled.
                if (root == null ||
                        (!root.getText().equals("<weblogic-web-app>") &&
                        !root.getText().startsWith("<weblogic-web-app")))
                {
                    String message = DebuggerResourceUtil.getInstance().
                                        getMessage( ResourceKeys.baseName(), 
                                                    "missingWeblogicRoot");
                    throw new DeploymentException(message, 2);
                }

                // findWhere returns the first root child that is not one of the elements allowed
                // before jsp-descriptor, or else the root's end tag; that result picks among
                // appending, patching and inserting below.
                DocumentElement element = findWhere(document);
                if (element == null) {
                    DocumentElement jspDescriptor = generateJspDescriptorElement(document);
                    root.appendChild(new DocFragmentElem(jspDescriptor));
                }
                else if ("<jsp-descriptor>".equals(element.getText())) {
                    // already existing jsp-descriptor, need to find the appropriate parameter values
                    // or edit or fix
                    modifyJspDescriptorParameters(element);
                }
                else {
                    DocumentElement jspDescriptor = generateJspDescriptorElement(document);
                    // When only the listed leading elements exist, the new descriptor goes at the
                    // end of the root's children; otherwise it goes just before the first other
                    // child, so it stays after the listed elements.
                    if (element.equals(ElementUtil.getEndTag(root))) {
                        root.appendChild(new DocFragmentElem(jspDescriptor));
                    }
                    else {
                        root.insertChildBefore(new DocFragmentElem(jspDescriptor), element);
                    }
                }

                // The whole edited document is serialized and written straight to the file behind
                // the URL.
                CharacterContent content = document.getText();
                String strWebXML = content.toString();
                File configFile = UrlUtil.getUrlFile(weblogicUrl);
                FileUtil.writeTextFile(configFile, strWebXML);
                IProject project = Util.UrlToProject(weblogicUrl);
                final IResource weblogicxml = Util.UrlToResource(project, weblogicUrl);
                // Because the file was changed outside the workspace API, the matching resource is
                // refreshed later on the UI thread; a refresh failure is only logged.
                Display.getDefault().asyncExec(new Runnable() {
                    public void run() {
                        try {
                            weblogicxml.refreshLocal(IResource.DEPTH_ONE, null);
                        }
                        catch (CoreException e) {
                            mLog.debug(e);
                        }
                    }
                });
                // Reached only after a successful write; a DocumentException or IOException leaves
                // result false but still falls through to verification.
                result = true;
            }
            catch (DocumentException e) {
                mLog.debug(e);
            }
            catch (IOException e) {
                mLog.debug(e);
            }
        }

        // The verifier runs asynchronously, so its outcome does not affect the value returned
        // here.
        final WebLogicApplicationVerifier appVerifier = new WebLogicApplicationVerifier(mDebugConfig, mServerConfig);
        Helper.getDisplay().asyncExec(new Runnable() {
            public void run() {
                appVerifier.verify(true);
            }
        });
        return result;
    }

    /**
     * Builds a detached <jsp-descriptor> start tag in the given document, filled through setParam;
     * the caller attaches it. For WebLogic 9 it holds keepgenerated, working-dir,
     * backward-compatible and debug as direct elements; otherwise it holds keepgenerated and
     * compileFlags ' -g' as jsp-param pairs.
     */
    private DocumentElement generateJspDescriptorElement(Document document) {
        DocumentElement jspDescriptor = document.createTagElement(
                DocumentElement.START_TAG, null, "jsp-descriptor");
        jspDescriptor.setText("<jsp-descriptor>");
        // useJspParam is the negation of the version test, so the branch below and the parameter
        // format always agree.
        boolean useJspParam = !WebLogicConfigUtil.isWeblogic9(mServerConfig);
        if (WebLogicConfigUtil.isWeblogic9(mServerConfig)) {
            String workingDir = WebLogicConfigUtil.getWorkingDir(mServerConfig, mDebugConfig);
            setParam(jspDescriptor, "keepgenerated", "true", useJspParam);
            setParam(jspDescriptor, "working-dir", workingDir, useJspParam);
            setParam(jspDescriptor, "backward-compatible", "true", useJspParam);
            setParam(jspDescriptor, "debug", "true", useJspParam);
        }
        else {
            setParam(jspDescriptor, "keepgenerated", "true", useJspParam);
            setParam(jspDescriptor, "compileFlags", " -g", useJspParam);
        }
        return jspDescriptor;
    }

    /**
     * Walks the elements and looks only at direct children of the root, skipping those whose tag
     * is in the list. Example: for children description, session-descriptor, container-descriptor
     * it returns container-descriptor, so a new descriptor lands between session-descriptor and
     * container-descriptor. A jsp-descriptor that is the first unlisted child is returned itself
     * for patching. If every child is listed, the root's end tag is returned.
     */
    private DocumentElement findWhere(Document document) {
        String names[] =
        {
            "<description>", "<weblogic-version>", "<security-role-assignment>", 
            "<run-as-role-assignment>", "<reference-descriptor>",
            "<session-descriptor>"
        };
        DocumentElement root = document.getContentRootTag();
        ElementIterator iter = document.getElementIterator(
                new Range(0, document.getLength()), 1, null);
        DocumentElement last = ElementUtil.getEndTag(root);
        while ( iter.hasNext() ) {
            DocumentElement element = iter.nextElement();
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

    public String[] getChoices() {
        return new String[]{
            DebuggerResourceUtil.getInstance().getMessage(
            ResourceKeys.baseName(), "yes"),
            DebuggerResourceUtil.getInstance().getMessage(
            ResourceKeys.baseName(), "no"),
            DebuggerResourceUtil.getInstance().getMessage(
            ResourceKeys.baseName(), "cancel")
        };
    }

    /**
     * Appends one setting to the descriptor. With useJspParam it adds a <jsp-param> holding
     * <param-name> and <param-value>; without it, it adds an element named after the setting whose
     * text is the value, e.g. <debug>true</debug>.
     */
    private void setParam(DocumentElement jspDescriptorElem,
                          String paramName,
                          String paramValue,
                          boolean useJspParam) {
        if (useJspParam) {
            Document document = jspDescriptorElem.getDocument();
            DocumentElement jspParam = 
                    document.createTagElement(
                            DocumentElement.START_TAG, 
                            null, "jsp-param");
            jspParam.setText("<jsp-param>");
            ConfigUtil.createElement(document, jspParam, "param-name", paramName);
            ConfigUtil.createElement(document, jspParam, "param-value", paramValue);
            jspDescriptorElem.appendChild(new DocFragmentElem(jspParam));
        }
        else {
            Document document = jspDescriptorElem.getDocument();
            DocumentElement jspParam = 
                    document.createTagElement(
                            DocumentElement.START_TAG, 
                            null, paramName);
            ElementUtil.setTagText((TagElem) jspParam, paramValue);
            jspDescriptorElem.appendChild(new DocFragmentElem(jspParam));
        }
    }

    /**
     * Patches an existing jsp-descriptor in two passes. The loop updates the settings it
     * recognizes among the direct children and records which ones were seen, then the missing ones
     * for this server version are appended with setParam. Direct-element settings are updated
     * whatever the version, and either a <keepgenerated> element or a keepgenerated jsp-param
     * counts as present.
     */
    private void modifyJspDescriptorParameters(DocumentElement element) {
        int count = element.getChildrenCount();
        boolean foundFlags = false;
        boolean foundDebug = false;
        boolean foundGenerated = false;
        boolean foundBackwardCompatible = false;
        boolean foundWorkingDir = false;

        String workingDir = WebLogicConfigUtil.getWorkingDir(mServerConfig, mDebugConfig);
        boolean isWeblogic9 = WebLogicConfigUtil.isWeblogic9(mServerConfig);

        for (int i = 0; i < count; i++) {
            DocumentElement jspParam = element.getChild(i);
            if (jspParam.getText().equals("<jsp-param>")) {
                // Each jsp-param is tried for compileFlags and then keepgenerated until one of
                // each has been found. For compileFlags, ' -g' is appended to the existing flags;
                // for keepgenerated, the value is replaced with true.
                if (!foundFlags)
                    foundFlags |= modifyJspParam(jspParam, "compileFlags", " -g", false);
                if (!foundGenerated)
                    foundGenerated |= modifyJspParam(jspParam, "keepgenerated", "true", true);
            }
            else if (jspParam.getText().equals("<keepgenerated>")) {
                foundGenerated |= modifyJspParamElem(jspParam, "true");
            }
            else if (jspParam.getText().equals("<working-dir>")) {
                foundWorkingDir |= modifyJspParamElem(jspParam, workingDir);
            }
            else if (jspParam.getText().equals("<backward-compatible>")) {
                foundBackwardCompatible |= modifyJspParamElem(jspParam, "true");
            }
            else if (jspParam.getText().equals("<debug>")) {
                foundDebug |= modifyJspParamElem(jspParam, "true");
            }
        }
        // Pre-9 servers get missing settings as jsp-param pairs and WebLogic 9 gets direct
        // elements, matching generateJspDescriptorElement.
        if (!isWeblogic9) {
            if (!foundFlags)
                setParam(element, "compileFlags", "-g", true);
            if (!foundGenerated)
                setParam(element, "keepgenerated", "true", true);
        }
        else {
            if (!foundGenerated)
                setParam(element, "keepgenerated", "true", false);
            if (!foundWorkingDir)
                setParam(element, "working-dir", workingDir, false);
            if (!foundBackwardCompatible)
                setParam(element, "backward-compatible", "true", false);
            if (!foundDebug)
                setParam(element, "debug", "true", false);
        }
    }

    /**
     * Overwrites the element's text and reports the setting as found.
     */
    private boolean modifyJspParamElem(DocumentElement jspParam, String value) {
        ElementUtil.setTagText((TagElem) jspParam, value);
        return true;
    }

    /**
     * Finds the first <param-name> child whose text contains name, then the next <param-value>
     * after it, and applies modifyTextParam to that element. The inner loop advances the shared
     * index, so the search ends after the first matching name. False means no matching name/value
     * pair was found.
     */
    private boolean modifyJspParam(DocumentElement jspParam, String name, String value, boolean replace) {
        int count = jspParam.getChildrenCount();
        for (int i = 0; i < count; i++) {
            DocumentElement paramName = jspParam.getChild(i);
            if (paramName.getText().equals("<param-name>")) {
                if (findTextParam(paramName, name)) {
                    for(i++; i < count; i++) {
                        DocumentElement paramValue = jspParam.getChild(i);
                        if (paramValue.getText().equals("<param-value>")) {
                            return modifyTextParam(paramValue, value, replace);
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Matches by substring over text children, so whitespace around the name in param-name is
     * tolerated.
     */
    private boolean findTextParam(DocumentElement paramName, String value) {
        int count = paramName.getChildrenCount();
        for (int i = 0; i < count; i++) {
            DocumentElement textElement = paramName.getChild(i);
            if (textElement.getType() == DocumentElement.TEXT &&
                    textElement.getText().indexOf(value) != -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Edits the text children of a param-value element, and a text that already contains the
     * trimmed value is left as it is. Otherwise replace substitutes the trimmed value, while
     * appending joins the old text and the value and then trims: '-O' with ' -g' becomes '-O -g',
     * and 'false' replaced with 'true' becomes 'true'.
     */
    private boolean modifyTextParam(DocumentElement paramName, String value, boolean replace) {
        int count = paramName.getChildrenCount();
        
        for (int i = 0; i < count; i++) {
            DocumentElement textElement = paramName.getChild(i);
            if (textElement.getType() == DocumentElement.TEXT) {
                if (textElement.getText().indexOf(value.trim()) != -1) {
                    return true;
                }
                String text = replace ? value.trim() : (textElement.getText() + value).trim();
                DocumentElement newElement = DocumentUtil.createTextElem(
                        paramName.getDocument(), text);
                // The old text node is removed and a new one holding the computed text is appended
                // to the element.
                paramName.removeChild(textElement);
                paramName.appendChild(new DocFragmentElem(newElement));
            }
        }
        return true;
    }
}
