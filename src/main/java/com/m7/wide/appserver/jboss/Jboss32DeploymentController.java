/*
 * Prepares a web application for debugging by writing a service descriptor into the server's
 * deploy directory and recording where JSP sources live. deploy reads server and debug
 * configuration properties. Only with auto configuration and no effective socket-attach connection
 * does it fix URLs, replace descriptor files, clear cached JSP output and derive SOURCE_PATH from
 * the context root; otherwise SOURCE_PATH is the default. redeploy appends to the descriptor that
 * deploy writes, so it acts only after a deploy has created that file.
 */
package com.m7.wide.appserver.jboss;

import com.bea.wstudio.debugger.DebuggerResourceUtil;
import com.m7.util.FileUtil;
import com.m7.util.UrlUtil;
import com.m7.wide.LogMgr;
import com.m7.wide.appserver.AbstractDeploymentController;
import com.m7.wide.appserver.ApplicationVerifier;
import com.m7.wide.appserver.DebugConfiguration;
import com.m7.wide.appserver.DeploymentException;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.appserver.jboss.resources.ResourceKeys;
import com.m7.wide.appserver.tomcat.TomcatConfigUtil;
import com.m7.wide.appserver.tomcat.TomcatConstants;
import com.m7.wide.debugger.DebuggerPlugin;
import com.m7.wide.webapp.WebApp;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

/**
 * Implements application deployment.
 *
 */
public final class Jboss32DeploymentController extends AbstractDeploymentController
{
    private static Log mLog = LogMgr.getLog("debugger.core");

    public void deploy (ServerConfiguration cfg, DebugConfiguration dcfg) throws DeploymentException {
        WebApp webapp = dcfg.getWebApp();
        String jbossServerDirectory = (String) cfg.getProperty ("JBOSS_SERVER_DIRECTORY");
        Boolean autoConfiguration = (Boolean) cfg.getProperty ("AUTO_CONFIG", Boolean.FALSE);
        // A missing CONNECTOR property defaults to "UNKNOWN_CONNECTOR", which does not match, so
        // this starts false.
        boolean socketAttachDebugging = (dcfg.getProperty ("CONNECTOR", "UNKNOWN_CONNECTOR") == "SOCKET_ATTACH_CONNECTOR");
        boolean debugMode = ((Boolean) dcfg.getProperty ("DEBUG_MODE", Boolean.FALSE)).booleanValue();
        boolean warDeployment = ((Boolean) dcfg.getProperty ("WAR_DEPLOYMENT", Boolean.FALSE)).booleanValue();

        // outside debug and WAR mode the AttachSocket connection is ignored,
        // so automatic configuration still takes place
        if ( !(debugMode || warDeployment) ) {
            // Example: with debugMode false and warDeployment false, a socket-attach connector is
            // treated as absent, and the auto-configuration branch below still runs.
            socketAttachDebugging = false;
        }

        // AUTO_CONFIG defaults to FALSE when absent, which sends control to the else branch.
        if (autoConfiguration && !socketAttachDebugging) {
            try {
                Map cfgMap = (Map) cfg.getProperty ("TOMCAT_CONFIG_MAP");
                if (cfgMap != null) {
                    String engineName = (String) cfgMap.get("Server.Service.Engine.name");
                    String defaultHost = (String) cfgMap.get("Server.Service.Engine.defaultHost");
                    String httpPort = (String) cfgMap.get(TomcatConstants.HTTP_PORT_CONFIGURATION);
                    // URLs are fixed only when all three values are in the map; a partial map
                    // leaves the web app's URLs as they are.
                    if ((engineName != null) && (defaultHost != null) && (httpPort != null)) {
                        TomcatConfigUtil.fixUrls (dcfg, cfg, defaultHost, httpPort);
                    }
                }

                // remove any old artifacts from previous runs
                File deployJboss = new File (new File (jbossServerDirectory, "deploy"), "nitrox-application-service.xml");
                File deployJbossDebug = new File (new File (jbossServerDirectory, "deploy"), "nitrox-application-dbg-service.xml");
                // The results of delete are ignored, so a first deploy with no earlier files goes
                // on. After these four deletions deployJboss names the current descriptor that is
                // written below.
                deployJboss.delete();
                deployJbossDebug.delete();
                deployJboss = new File (new File (jbossServerDirectory, "deploy"), "wstudio-application-service.xml");
                deployJbossDebug = new File (new File (jbossServerDirectory, "deploy"), "wstudio-application-dbg-service.xml");
                deployJboss.delete();
                deployJbossDebug.delete();

                // get Debugger-provided resource file and fix it,
                // then save it into the 'deploy' directory
                String httpRootPath = webapp.getRootUrl().getPath();
                // The template is loaded from the class path relative to this class's package.
                String buf = FileUtil.readFile (getClass().getResourceAsStream ("resources/wstudio-application-service.xml"));
                // The placeholders {0}, {1} and {2} become the jar name, the debugger library path
                // and the root URL path, by index.
                buf = MessageFormat.format
                        (buf, new String [] {
                            "jb32.jar",
                            DebuggerPlugin.getDebuggerLibAbsPath(),
                            httpRootPath
                            });
                // This is the same file that redeploy later appends to.
                FileUtil.writeTextFile (deployJboss, buf);

                // figure out source path
                File sourcePath;
                String ctxPath = webapp.getProject().getRootContext (UrlUtil.getUrlFile (webapp.getRootUrl()));
                // Worked cases: "" gives DEFAULT_SOURCE_PATH/_, "/shop" gives
                // DEFAULT_SOURCE_PATH/shop, and "shop" also gives DEFAULT_SOURCE_PATH/shop.
                if (ctxPath.length() == 0) {
                    sourcePath = new File ((String) cfg.getProperty ("DEFAULT_SOURCE_PATH"), "_");
                }
                else {
                    if (ctxPath.length() > 0 && !ctxPath.startsWith("/"))
                        sourcePath = new File ((String) cfg.getProperty ("DEFAULT_SOURCE_PATH"), ctxPath);
                    else
                        sourcePath = new File ((String) cfg.getProperty ("DEFAULT_SOURCE_PATH"), ctxPath.substring (1));
                }

                // clean JSP cache in the context's source path
                if (debugMode) {
                    // Only in debug mode are generated _jsp.class and _jsp.java files under
                    // sourcePath removed. A file that cannot be deleted is left in place and the
                    // deploy continues.
                    List files = FileUtil.getFiles (sourcePath, "_jsp.class", true);
                    int n = files.size();
                    for (int i = 0; i < n; i++) {
                        File f = (File) files.get (i);
                        f.delete();  // ignore errors
                    }
                    files = FileUtil.getFiles (sourcePath, "_jsp.java", true);
                    n = files.size();
                    for (int i = 0; i < n; i++) {
                        File f = (File) files.get (i);
                        f.delete();  // ignore errors
                    }
                }

                // if nitrox loader will be used, create its loader file for the application
                if (JbossConfigUtil.useNitroxLoader (cfg)) {
                    // The INFO note is appended only when the loader file was created, and any
                    // existing INFO text is kept in front of it.
                    if (JbossConfigUtil.createNitroxLoaderFile (dcfg)) {
                        String info = (String) cfg.getProperty ("INFO", "");
                        cfg.setProperty ("INFO", info + DebuggerResourceUtil.getInstance().getMessage (ResourceKeys.baseName(), "usingNitroXLoader"));
                    }
                }
                // Reached only when every step above succeeded. After an IOException, SOURCE_PATH
                // is never set by this method and a DeploymentException is thrown.
                dcfg.setProperty ("SOURCE_PATH", sourcePath.getPath());
            }
            catch (IOException ioe) {
                mLog.debug(ioe);
                // Only the exception's string goes into the DeploymentException; the exception
                // itself is written to the log at debug level.
                throw new DeploymentException (ioe.toString());
            }
        }
        else {
            // Without auto configuration, the default path is used as is, with no context root
            // appended.
            dcfg.setProperty ("SOURCE_PATH", cfg.getProperty ("DEFAULT_SOURCE_PATH"));
        }
    }

    public void redeploy (ServerConfiguration cfg, DebugConfiguration dcfg) throws DeploymentException {
        String jbossServerDirectory = (String) cfg.getProperty ("JBOSS_SERVER_DIRECTORY");
        Boolean autoConfiguration = (Boolean) cfg.getProperty ("AUTO_CONFIG", Boolean.FALSE);
        // Same connector test as in deploy but without the debug or WAR override, so a
        // socket-attach connector always skips the touch here.
        boolean socketAttachDebugging = (dcfg.getProperty ("CONNECTOR", "UNKNOWN_CONNECTOR") == "SOCKET_ATTACH_CONNECTOR");
        if (autoConfiguration && !socketAttachDebugging) {
            // touch JBoss deploy file to trigger JBoss web application redeploy
            File deployJboss = new File (new File (jbossServerDirectory, "deploy"), "wstudio-application-service.xml");
            // canWrite is false for a missing file, so redeploy does nothing if deploy never wrote
            // the descriptor.
            if (deployJboss.canWrite())
                try {
                    // Append mode adds one newline per call, which changes the file's modification
                    // time and grows it by one character each redeploy. I/O errors are printed,
                    // not thrown.
                    FileWriter fw = new FileWriter (deployJboss, true);
                    fw.write ('\n');
                    fw.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
        }
    }  // redeploy

    public ApplicationVerifier getApplicationVerifier (ServerConfiguration cfg, DebugConfiguration dcfg) {
        return new JbossApplicationVerifier (dcfg, cfg);
    }

}
