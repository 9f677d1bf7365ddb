/*
 * Reports that WEB-INF/resin-web.xml is missing from the web application and offers yes, no and
 * cancel. resolve writes the file only for the first choice. It fills a bundled template with the
 * root context and the dependencies from ResinConfigUtil, then writes the result under the web
 * app's root.
 */
package com.m7.wide.appserver.resin;

import com.bea.wstudio.debugger.DebuggerResourceUtil;
import com.m7.util.FileUtil;
import com.m7.util.UrlUtil;
import com.m7.wide.LogMgr;
import com.m7.wide.appserver.DebugConfiguration;
import com.m7.wide.appserver.DeploymentIssue;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.appserver.resin.resources.ResourceKeys;
import com.m7.wide.webapp.WebApp;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;

import org.apache.commons.logging.Log;

/**
 * DeploymentIssue that reports a missing 'resin-web.xml' file in the web
 * application's WEB-INF folder.
 */
public final class MissingResinWebXmlDeploymentIssue implements DeploymentIssue {
    private static Log mLog = LogMgr.getLog("debugger.core");

    private ServerConfiguration mServerConfig;
    private DebugConfiguration mDebugConfig;

    public MissingResinWebXmlDeploymentIssue(DebugConfiguration debugConfig, ServerConfiguration serverConfig) {
        mDebugConfig = debugConfig;
        mServerConfig = serverConfig;
    }


    /**
     * returns display message for Dialog box.
     * @return the message to display
     */
    public String getDisplayMessage() {
        // The message is formatted with the server's display name.
        return DebuggerResourceUtil.getInstance().getMessage(ResourceKeys.baseName(),
                        "resinWebDoesNotExist", mServerConfig.getServer().getName());
    }

    /**
     * The order fixes the indexes that resolve gets: 0 is yes, 1 is no, 2 is cancel.
     */
    public String[] getChoices() {
        return new String[]{DebuggerResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "yes"),
                            DebuggerResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "no"),
                            DebuggerResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "cancel")};
    }

    public boolean resolve(int choice) {
        assert choice >= 0 && choice < 3;

        // With assertions off, out-of-range values such as -1 or 3 land here and return false, the
        // same as cancel.
        if (choice > 1 || choice < 0) {
            return false;
        } else if (choice == 1) {
            // For no, nothing is written, but the issue is still reported as resolved.
            return true;
        } else {
            boolean result = false;

            try {

                String configText = FileUtil.readTextFile(getClass().getResourceAsStream(
                        "resources/resin-web.xml"));

                WebApp webApp = mDebugConfig.getWebApp();

                String rootContext = ResinConfigUtil.getRootContext(mServerConfig, mDebugConfig);
                String dependencies = ResinConfigUtil.getDependencies(mServerConfig, mDebugConfig);

                // The template's {0} receives the root context and its {1} receives the
                // dependencies.
                configText = MessageFormat.format(configText, new String[] {rootContext, dependencies});

                URL resinWebXmlUrl = null;

                    // The path is resolved against the web app's root URL: a root of
                    // file:/proj/web/ gives file:/proj/web/WEB-INF/resin-web.xml.
                    resinWebXmlUrl = new URL(webApp.getRootUrl(), "WEB-INF/resin-web.xml");
                    File configFile = UrlUtil.getUrlFile(resinWebXmlUrl);

                    FileUtil.writeTextFile(configFile, configText);
                // This is reached only after reading, formatting and writing succeed. An
                // IOException is logged at debug level and leaves the result false.
                result = true;

            } catch (IOException e) {
                mLog.debug(e);
            }

            return result;
        }
    }
}
