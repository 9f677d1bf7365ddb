/*
 * Deploys a web app to Tomcat 4.0 for a run or debug session and checks it beforehand. When
 * AUTO_CONFIG is on and the connector is not socket-attach, deploy builds a per-project
 * CATALINA_BASE under the debug temp directory. It generates server.xml from a bundled template
 * with a Context element for the app, then records CONFIG, CATALINA_BASE and SOURCE_PATH.
 * Otherwise deploy only copies DEFAULT_SOURCE_PATH into SOURCE_PATH. The verifier reports leftover
 * debugger elements, a busy port or a classpath DevLoader can't serve in auto-config mode. In the
 * other mode, when debugging a JavaWebApp, it reports a missing debugger JSP servlet or mapping,
 * which DebugInfoDeploymentIssue can add to web.xml.
 */
package com.m7.wide.appserver.tomcat;

import com.bea.wstudio.debugger.DebuggerResourceUtil;
import com.m7.util.FileUtil;
import com.m7.util.StringUtil;
import com.m7.util.UrlUtil;
import com.m7.wide.LogMgr;
import com.m7.wide.appserver.AbstractDeploymentController;
import com.m7.wide.appserver.ApplicationVerifier;
import com.m7.wide.appserver.CleanDeploymentIssue;
import com.m7.wide.appserver.DebugConfiguration;
import com.m7.wide.appserver.DeploymentException;
import com.m7.wide.appserver.DeploymentIssue;
import com.m7.wide.appserver.PortInUseIssue;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.appserver.WarClasspathIssue;
import com.m7.wide.appserver.tomcat.resources.ResourceKeys;
import com.m7.wide.appserver.util.ConfigUtil;
import com.m7.wide.doceditor.DocRetriever;
import com.m7.wide.jwebapp.JavaWebApp;
import com.m7.wide.jwebapp.config.ServletElem;
import com.m7.wide.jwebapp.config.ServletMappingElem;
import com.m7.wide.jwebapp.config.WebAppConfigDoc;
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
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.logging.Log;

/**
 * Tomcat40DeploymentController is a Tomcat 4 implementation of the
 * DeploymentController interface.  
 *
 * @see Tomcat40ServerConfiguration
 * @see com.m7.wide.appserver.DeploymentController
 */
public final class Tomcat40DeploymentController extends AbstractDeploymentController {
    /**
     * Either servlet name counts as present when verifying, but only DEBUGGER_SERVLET is written
     * when entries are added.
     */
    private static final String NITROX_DEBUGGER_SERVLET = "nitrox-debugger-tomcat40";
    private static final String DEBUGGER_SERVLET = "wstudio-debugger-tomcat40";
    private static Log mLog = LogMgr.getLog("debugger.core");
    /**
     * MessageFormat placeholders: {0} docBase (the app root path), {1} context path, {2} JSP work
     * directory, {3} Tomcat debug level.
     */
    private static final String mApplicationTemplate =
        "<Context debug=\"{3}\" docBase=\"{0}\" path=\"{1}\" reloadable=\"true\" workDir=\"{2}\"/>";
    /**
     * Same placeholders as mApplicationTemplate, plus a nested DevLoader Loader element that uses
     * the same debug level.
     */
    private static final String mDevLoaderApplicationTemplate =
        "<Context debug=\"{3}\" docBase=\"{0}\" path=\"{1}\" reloadable=\"true\" workDir=\"{2}\"><Loader className=\"org.apache.catalina.loader.DevLoader\" reloadable=\"true\" debug=\"{3}\"/></Context>";
    /**
     * Prepended to the app Context only when CATALINA_HOME/webapps/manager.war exists; {0} is that
     * war's path.
     */
    private static final String mManagerApp =
        "<!-- Tomcat Manager Context --><Context path=\"/manager\" docBase=\"{0}\" debug=\"0\" privileged=\"true\"/>";
    /**
     * Paired by index with PARAM_VALUES, so the generated configuration gets classdebuginfo=true.
     */
    private static final String[] PARAM_NAMES = new String[] { "classdebuginfo" }; 
    private static final String[] PARAM_VALUES = new String[] { "true" };

    public void deploy(ServerConfiguration serverConfig, DebugConfiguration debugConfig) throws DeploymentException {
        Boolean autoConfig = (Boolean) serverConfig.getProperty("AUTO_CONFIG", Boolean.FALSE);
        boolean attach = debugConfig.getProperty("CONNECTOR", "UNKNOWN_CONNECTOR")
                == "SOCKET_ATTACH_CONNECTOR";

        WebApp webApp = debugConfig.getWebApp();
        String root = webApp.getRootUrl().getPath();
        String rootContext = webApp.getProject().getRootContext(UrlUtil.getUrlFile(webApp.getRootUrl()));
        // Auto-configuration only runs when the launcher starts Tomcat itself; an attach session
        // leaves the user's own configuration alone.
        if (autoConfig && !attach ) {
            try {
                final boolean debug = ((Boolean) debugConfig.getProperty("DEBUG_MODE", Boolean.FALSE)).booleanValue();

                String projectFolder = webApp.getProject().getProjectFolder().getName();
                // The tomcat40 directory is handed to ConfigUtil.deleteIfModified before anything
                // is written under it.
                File tomcat40Dir = new File(debugConfig.getTempDir(), "tomcat40");
                ConfigUtil.deleteIfModified(serverConfig, tomcat40Dir);
                // One working directory per project folder name, for example TEMP/tomcat40/shop.
                // It becomes CATALINA_BASE below.
                String workingDir = new File(tomcat40Dir, projectFolder).getPath();
                File confDir = new File(workingDir, "conf");

                String catalinaHome = (String) serverConfig.getProperty("CATALINA_HOME", "/");
                TomcatConfigUtil.constructServerConf(serverConfig, debugConfig, confDir, new File(catalinaHome, "conf"), PARAM_NAMES, PARAM_VALUES);
                TomcatConfigUtil.createWebApps(workingDir);
                
                // Debug runs use "work_dbg" and normal runs "work", so JSP output from the two
                // modes is kept in separate directories. SOURCE_PATH points at the chosen one.
                String outputDir = new File(workingDir, "work" + (debug ? "_dbg" : "")).getPath();

                confDir.mkdirs();
                File configFile = new File(confDir, "m7.auto.server.xml");
                debugConfig.setProperty("SOURCE_PATH", outputDir);
                String templateString = FileUtil.readFile(
                        getClass().getResourceAsStream("resources/tomcat40.server.xml"));

                // Forces a leading slash, for example "shop" becomes "/shop". An empty context
                // stays empty.
                if (rootContext.length() > 0 && !rootContext.startsWith("/")) {
                    rootContext = "/" + rootContext;
                }
                String appTemplate = mApplicationTemplate;
                // Tomcat's debug attribute comes from the system property m7.nitrox.tomcat.debug
                // and defaults to "0".
                String debugLevel = System.getProperty("m7.nitrox.tomcat.debug", "0");
                if (TomcatConfigUtil.useDevLoader(serverConfig)) {
                    TomcatConfigUtil.createSysDeoDevLoaderFile(debugConfig);
                    appTemplate = mDevLoaderApplicationTemplate;

                    // INFO gets the current WARNINGS text with the DevLoader warning appended to
                    // it.
                    String warningsProperty = (String) serverConfig.getProperty("WARNINGS", "");
                    serverConfig.setProperty("INFO", warningsProperty + DebuggerResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "usingDevLoaderWarning"));
                }
                // Example: root "/ws/app/", context "/shop", work dir ".../work_dbg" and level "0"
                // give a Context element with docBase="/ws/app/", path="/shop",
                // workDir=".../work_dbg" and debug="0".
                String appString = MessageFormat.format(appTemplate, new String[] {root, rootContext, outputDir, debugLevel});
                File managerWar = new File(new File(catalinaHome, "webapps"), "manager.war");
                if (managerWar.isFile()) {
                    // The manager Context is placed before the app's Context in the text that
                    // replaces the placeholder.
                    appString = MessageFormat.format(mManagerApp, new String[] {managerWar.getPath()}) + appString;
                }
                // Every "#deploymentSetEntry#" marker in the bundled tomcat40.server.xml template
                // is replaced by the generated Context text.
                templateString = StringUtil.strReplaceAll(templateString, "#deploymentSetEntry#", appString);
                FileUtil.writeTextFile(configFile, templateString);
                serverConfig.setProperty("CONFIG", configFile.getPath());
                serverConfig.setProperty("CATALINA_BASE", workingDir);
            } catch (IOException e) {
                mLog.debug(e);
                throw new DeploymentException(e);
            }
        } else {
            debugConfig.setProperty("SOURCE_PATH", serverConfig.getProperty("DEFAULT_SOURCE_PATH"));
        }
    }


    /**
     * @see com.m7.wide.appserver.DeploymentController#undeploy()
     */
    public void undeploy(ServerConfiguration serverConfig, DebugConfiguration debugConfig) {
        // do nothing
    }

    /**
     * Tomcat 4.0 keeps no hot-deployment list, so this is a no-op.
     */
    public void updateHotDeploymentList(ServerConfiguration serverConfig, DebugConfiguration debugConfig) {
    }

    /**
     * @see com.m7.wide.appserver.DeploymentController#getApplicationVerifier()
     */
    public ApplicationVerifier getApplicationVerifier(final ServerConfiguration serverConfig, final DebugConfiguration debugConfig) {
        // The anonymous verifier captures serverConfig and debugConfig and re-reads their
        // properties on every verify call.
        ApplicationVerifier verifier = new ApplicationVerifier() {
            public Collection verify(boolean debug) {
                List issues = new ArrayList();
                WebApp webApp = debugConfig.getWebApp();
                boolean attach = debugConfig.getProperty("CONNECTOR", "UNKNOWN_CONNECTOR") == "SOCKET_ATTACH_CONNECTOR";
                // The property is cast to Boolean, so AUTO_CONFIG must hold a Boolean when it is
                // set.
                boolean autoConfig = (Boolean) serverConfig.getProperty("AUTO_CONFIG", Boolean.FALSE);
                if (autoConfig && !attach) {
                    if (ConfigUtil.hasNitroxDebugElements(webApp)) {
                        issues.add(new CleanDeploymentIssue(debugConfig, serverConfig));
                    }
                    
                    PortInUseIssue portIssue = new PortInUseIssue(serverConfig);
                    if (portIssue.isInUse()) {
                        issues.add(portIssue);
                    }

                    Collection classpath = debugConfig.getProjectClasspath();
                    // A project classpath is reported only when it is non-empty and DevLoader is
                    // not in use to serve it.
                    if (classpath != null && classpath.size() > 0 && !TomcatConfigUtil.useDevLoader(serverConfig)) {
                        issues.add(new WarClasspathIssue());
                    }
                } else {
                    // Without auto-configuration, the app's own web.xml must carry the debugger
                    // servlet for JSP debug info.
                    debugInfo(webApp, debug, issues);
                }
                
                return issues;
            }
            
            private void debugInfo(WebApp webApp, boolean debug, List issues) {
                // Checks run only in debug mode and only for a JavaWebApp. The cast goes through
                // Object to get from WebApp to JavaWebApp.
                if (debug && (Object) webApp instanceof JavaWebApp) {
                    JavaWebApp javaWebApp = (JavaWebApp) (Object) webApp;
                    WebAppConfigDoc config = javaWebApp.getAppConfig();
                    List servlets = config.getServlets();
                    boolean found = false;
                    // Bit set of what is missing: SERVLET (1) for the servlet, SERVLET_MAPPING (2)
                    // for the mapping.
                    int flag = 0;
                    ServletElem servlet;

                    for (int i = 0, n = servlets.size(); i < n; ++i) {
                        servlet = (ServletElem) servlets.get(i);
                        if (DEBUGGER_SERVLET.equals(servlet.getServletName()) || NITROX_DEBUGGER_SERVLET.equals(servlet.getServletName())) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        flag |= DebugInfoDeploymentIssue.SERVLET;
                    }
                    // Reset so the mapping search starts fresh, independent of the servlet search.
                    found = false;

                    List mappings = config.getServletMappings();
                    ServletMappingElem mapping;

                    for (int i = 0, n = mappings.size(); i < n; ++i) {
                        mapping = (ServletMappingElem) mappings.get(i);
                        if (DEBUGGER_SERVLET.equals(mapping.getServletName()) || NITROX_DEBUGGER_SERVLET.equals(mapping.getServletName())) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        flag |= DebugInfoDeploymentIssue.SERVLET_MAPPING;
                    }
                    // Example: the servlet is declared but has no mapping, so flag is 2 and the
                    // issue only offers to add the mapping.
                    if (flag != 0) {
                        issues.add(new DebugInfoDeploymentIssue(serverConfig, debugConfig, flag));
                    }
                    return;
                }
            }
        };
        return verifier;
    }

    // =======================================================================
    static class DebugInfoDeploymentIssue implements DeploymentIssue {
        private static final int SERVLET = 1;
        private static final int SERVLET_MAPPING = 2;
        private final int mFlag;
        private ServerConfiguration mServerConfig;
        private DebugConfiguration mDebugConfig;

        DebugInfoDeploymentIssue(ServerConfiguration serverConfig, DebugConfiguration debugConfig, int flag) {
            mFlag = flag;
            mDebugConfig = debugConfig;
            mServerConfig = serverConfig;
        }

        public String getDisplayMessage() {
            return DebuggerResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "noDebugInfoDisplayMessage", mServerConfig.getServer().getName());
        }

        /**
         * Choice is an index into getChoices. 0 (yes) edits web.xml, 1 (no) continues unchanged
         * with true, and 2 or any out-of-range value cancels with false.
         */
        public boolean resolve(int choice) {
            assert choice >= 0 && choice < 3;
            if (choice > 1 || choice < 0) {
                // cancel
                return false;
            } else if (choice == 1) {
                // no
                return true;
            }
            boolean result = true;
            WebApp webApp = mDebugConfig.getWebApp();
            // Non-Java web apps have no web.xml model to edit, so deployment continues unchanged.
            if (!((Object) webApp instanceof JavaWebApp)) {
                return result;
            }
            JavaWebApp javaWebApp = (JavaWebApp) (Object) webApp;
            URL url = javaWebApp.getAppConfig().getDocumentUrl();
            DocRetriever retriever = new DocRetriever(url, webApp);
            try {
                Document document = retriever.getDocument();

                DocumentElement content = document.getContentRootTag();
                // Without a root element there is nowhere to insert, so the result is false and
                // nothing is saved.
                if (content == null) {
                    return false;
                }

                if ((mFlag & SERVLET) != 0) {
                    // Existing servlet entries are cleaned by ConfigUtil before the new one is
                    // inserted.
                    ConfigUtil.cleanServlets(document);
                    result &= resolveServlet(document, content);
                }
                if ((mFlag & SERVLET_MAPPING) != 0) {
                    ConfigUtil.cleanServletMappings(document);
                    result &=resolveServletMapping(document, content);
                }
                // The document is saved once, after both possible edits.
                retriever.save();
            } catch (DocumentException e) {
                // Document and I/O errors are only logged, and result is returned as it stands at
                // that point.
                mLog.debug(e);
            } catch (IOException e) {
                mLog.debug(e);
            }
            return result;
        }

        /**
         * The servlet goes before the element chosen by findWhere, or is appended to the root when
         * findWhere finds nothing.
         */
        private boolean resolveServlet(Document document, DocumentElement content) {
            DocumentElement where = findWhere(document);
            DocumentElement servlet = generateServletElement(document);

            if (where == null) {
                content.appendChild(servlet);
            } else {
                content.insertChildBefore(new DocFragmentElem(servlet), where);
            }
            return true;
        }

        /**
         * Uses the same insertion point logic as resolveServlet, computed again after the servlet
         * may have been added.
         */
        private boolean resolveServletMapping(Document document, DocumentElement content) {
            DocumentElement where = findWhere(document);
            DocumentElement servletMapping = generateServletMappingElement(document);

            if (where == null) {
                content.appendChild(servletMapping);
            } else {
                content.insertChildBefore(new DocFragmentElem(servletMapping), where);
            }
            return true;
        }

        /**
         * Maps every *.jsp request to the debugger servlet.
         */
        private DocumentElement generateServletMappingElement(Document document) {
            DocumentElement servletMapping = document.createTagElement(DocumentElement.START_TAG, null, "servlet-mapping");
            servletMapping.setText("<servlet-mapping>");
            ConfigUtil.createElement(document, servletMapping, "servlet-name", DEBUGGER_SERVLET);
            ConfigUtil.createElement(document, servletMapping, "url-pattern", "*.jsp");
            return servletMapping;
        }

        /**
         * Declares Jasper's JspServlet under the debugger servlet name with classdebuginfo=true
         * and load-on-startup 3.
         */
        private DocumentElement generateServletElement(Document document) {
            DocumentElement servlet = document.createTagElement(DocumentElement.START_TAG, null, "servlet");
            servlet.setText("<servlet>");
            ConfigUtil.createElement(document, servlet, "servlet-name", DEBUGGER_SERVLET);
            ConfigUtil.createElement(document, servlet, "description", "Added to compile JSPs with debug info");
            ConfigUtil.createElement(document, servlet, "servlet-class", "org.apache.jasper.servlet.JspServlet");
            // init-param
            DocumentElement initParam = document.createTagElement(DocumentElement.START_TAG, null, "init-param");
            initParam.setText("<init-param>");
            ConfigUtil.createElement(document, initParam, "param-name", "classdebuginfo");
            ConfigUtil.createElement(document, initParam, "param-value", "true");
            // The init-param element is attached as a closed child of servlet, before
            // load-on-startup is added.
            ElementUtil.appendEndedTag(servlet, initParam);
            ConfigUtil.createElement(document, servlet, "load-on-startup", "3");
            return servlet;
        }

        /**
         * Walks the root's direct children in document order and returns the first one whose tag
         * text is not in names. If every child matches, it returns the last child; with no
         * children it returns null. Example: display-name, servlet, servlet-mapping returns
         * servlet-mapping.
         */
        private DocumentElement findWhere(Document document) {
            final String[] names = new String[] {"<icon>", "<display-name>",
                    "<description>", "<distributable>", "<context-param>",
                    "<servlet>"};
            final DocumentElement root = document.getContentRootTag();
            ElementIterator iter = document.getElementIterator(new Range(0, document.getLength()), 1, null);
            boolean found;
            DocumentElement last = null, element;
            while (iter.hasNext()) {
                element = iter.nextElement();
                // Nested elements are skipped; only direct children of the root are considered.
                if (element.getParent() != root) {
                    continue;
                }
                found = false;
                for (int i = 0, m = names.length; i < m; ++i) {
                    if (names[i].equals(element.getText())) {
                        last = element;
                        found = true;
                    }
                }
                if (!found) {
                    last = element;
                    break;
                }
            }
            return last;
        }

        /**
         * The order must match the indices handled in resolve: 0 yes, 1 no, 2 cancel.
         */
        public String[] getChoices() {
            return new String[] {
                    DebuggerResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "yes"),
                    DebuggerResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "no"),
                    DebuggerResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "cancel")
            };
        }

    }

}
