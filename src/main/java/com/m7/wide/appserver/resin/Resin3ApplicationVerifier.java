package com.m7.wide.appserver.resin;

import com.m7.util.UrlUtil;
import com.m7.wide.LogMgr;
import com.m7.wide.appserver.ApplicationServerManager;
import com.m7.wide.appserver.ApplicationVerifier;
import com.m7.wide.appserver.CleanDeploymentIssue;
import com.m7.wide.appserver.DebugConfiguration;
import com.m7.wide.appserver.DeploymentIssue;
import com.m7.wide.appserver.PortInUseIssue;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.appserver.WarClasspathIssue;
import com.m7.wide.appserver.util.ConfigUtil;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentException;
import com.m7.wide.mldoc.DocumentFactory;
import com.m7.wide.mldoc.ElementIterator;
import com.m7.wide.mldoc.ElementIteratorUtil;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.webapp.WebApp;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;

public class Resin3ApplicationVerifier implements ApplicationVerifier {
    private static Log mLog = LogMgr.getLog("debugger.core");

    /**
     * Bit flag combined with |= in checkResinWebXml.
     */
    public static final int DEPENDENCY = 1;

    DebugConfiguration mDebugConfig;
    ServerConfiguration mServerConfig;

    /**
     * Use ApplicationServer.getApplicationVerifier creation method in ApplicationServer interface
     */
    Resin3ApplicationVerifier(DebugConfiguration debugConfig, ServerConfiguration serverConfig) {
        mDebugConfig = debugConfig;
        mServerConfig = serverConfig;
    }

    /**
     * A Nitrox clean issue comes first. A missing resin-web.xml returns right after with only the
     * issues so far. A malformed URL returns an empty list, discarding the clean issue. Port and
     * classpath checks run only for an auto-configured, non-attach launch.
     */
    public Collection verify(boolean debug) {
        String message = null;

        WebApp webApp = mDebugConfig.getWebApp();
        ArrayList list = new ArrayList();

        // need to check for Nitrox elements. if any of these are detected, we need to warn user
        // that project needs to be cleaned before deployment.
        if (ConfigUtil.hasNitroxDebugElements(webApp)) {
            list.add(new CleanDeploymentIssue(mDebugConfig, mServerConfig));
        }

        URL resinWebXmlUrl = null;
        try {
            resinWebXmlUrl = new URL(webApp.getRootUrl(), "WEB-INF/resin-web.xml");
            File resinWebXmlFile = UrlUtil.getUrlFile(resinWebXmlUrl);
            if (resinWebXmlFile.exists() && resinWebXmlFile.isFile()) {

                int requiredWebXmlElements = DEPENDENCY;
                // An existing resin-web.xml is checked only when debug is true. Any result other
                // than DEPENDENCY reports a Resin3WebXmlDeploymentIssue.
                if (debug && checkResinWebXml(resinWebXmlUrl, webApp) != requiredWebXmlElements) {
                    DeploymentIssue issue = new Resin3WebXmlDeploymentIssue(mDebugConfig, mServerConfig);
                    list.add(issue);
                }
            } else {
                DeploymentIssue issue = new MissingResinWebXmlDeploymentIssue(mDebugConfig, mServerConfig);
                list.add(issue);
                return list;
            }
        } catch (MalformedURLException e) {
            mLog.debug(e);
            // Collections.EMPTY_LIST is immutable, so callers must not add to this result.
            return Collections.EMPTY_LIST;
        }

        boolean attach = (mDebugConfig.getProperty("CONNECTOR", "UNKNOWN_CONNECTOR") ==
                "SOCKET_ATTACH_CONNECTOR");
        // if the user has set the auto-config flag, and we are not attaching to this server,
        // we can do the automatic reconfiguration. Otherwise, auto-reconfiguration does not happen.
        Boolean autoConfig = (Boolean) mServerConfig.getProperty("AUTO_CONFIG", Boolean.FALSE);
        if (autoConfig && !attach) {
            PortInUseIssue portIssue = new PortInUseIssue(mServerConfig);
            if (portIssue.isInUse()) {
                list.add(portIssue);
            }

            Collection classpath = mDebugConfig.getProjectClasspath();
            if (classpath != null && classpath.size() > 0) {
                list.add(new WarClasspathIssue());
            }
        }

        return list;
    }


    /**
     * Checks the provided webapp for hot deployed jars and modification to resin-web.xml
     *
     * @param resinWebXmlUrl location of the resin-web.xml file
     * @param webApp the web application
     * @return DEPENDENCY if every hot deployed path is declared as a dependency, 0 otherwise
     */
    private int checkResinWebXml(URL resinWebXmlUrl, WebApp webApp) {
        try {
            int result = 0;

            // remove each dependency path from the hot deploy list;
            // anything left over means resin-web.xml needs updating
            Document document = DocumentFactory.createDocument(resinWebXmlUrl, webApp);
            List hotDeployList = ApplicationServerManager.getInstance().getHotDeployList(webApp);
            ElementIterator dependencyIterator =
                ElementIteratorUtil.getTagIterator(document, "dependency", null);
            while (dependencyIterator.hasNext()) {
                TagElem elem = (TagElem) dependencyIterator.nextElement();
                // Paths are matched with equals against hot deploy entries, so they must be
                // spelled exactly alike.
                String path = ElementUtil.getFixedAttrValue(elem, "path");

                if (path != null) {
                    // Removes the first matching entry only; a path listed twice in the hot deploy
                    // list needs two dependency elements.
                    hotDeployList.remove(path);
                }
            }
            // An empty hot deploy list counts as fully declared.
            if (hotDeployList.isEmpty()) {
                result |= DEPENDENCY;
            }

            return result;
        } catch (DocumentException e) {
            mLog.debug(e);
            return 0;
        }

    }
}
