package com.m7.wide.appserver.jetty;

import com.m7.util.FileUtil;
import com.m7.util.StringUtil;
import com.m7.util.UrlUtil;
import com.m7.wide.LogMgr;
import com.m7.wide.appserver.AbstractDeploymentController;
import com.m7.wide.appserver.ApplicationVerifier;
import com.m7.wide.appserver.CleanDeploymentIssue;
import com.m7.wide.appserver.DebugConfiguration;
import com.m7.wide.appserver.DeploymentException;
import com.m7.wide.appserver.PortInUseIssue;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.appserver.WarClasspathIssue;
import com.m7.wide.appserver.tomcat.ReloadIssue;
import com.m7.wide.appserver.tomcat.TomcatConfigUtil;
import com.m7.wide.appserver.util.ConfigUtil;
import com.m7.wide.webapp.WebApp;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.apache.commons.logging.Log;

/**
 * DeploymentController for Jetty 6.
 * Auto-configuration is only done when not attaching to a running server.
 */
public final class Jetty6DeploymentController extends AbstractDeploymentController {
    /**
     * Name of the web defaults descriptor passed to TomcatConfigUtil.constructServerConf, read
     * from the Jetty etc directory.
     */
    private static final String WEBDEFAULT_XML = "webdefault.xml";

    // The name of the servlet (class) that can be specified in the debugger elements in a configuration module
    public static final String NITROX_DEBUGGER_SERVLET = "nitrox-debugger-jetty";

    // The name of the servlet (class) that can be specified in the debugger elements in a configuration module.
    public static final String DEBUGGER_SERVLET = "wstudio-debugger-jetty";

    private static Log mLog = LogMgr.getLog("debugger.core");
    private String mApplicationTemplate = "";
    /**
     * MessageFormat template where {0} is the web app root URL path and {1} the normalized context
     * root. With root "/home/u/web" and context "/shop" the args become "//home/u/web/" and
     * "/shop".
     */
    private static final String JETTY6_TEMPLATE =
            "<New id=\"WorkshopStudioNewContext\" class=\"org.mortbay.jetty.webapp.WebAppContext\">\n" +
            "<Arg><Ref id=\"contexts\"/></Arg>\n" +
            "<Arg>/{0}/</Arg>\n" +
            "<Arg>{1}</Arg>\n" +
            "</New>";
    /**
     * PARAM_NAMES and paramValues are parallel arrays matched by index. Entry 3 (scratchdir) is
     * replaced on every auto-config deploy.
     */
    private static final String[] PARAM_NAMES = new String[] {
            "classdebuginfo", "keepgenerated", "suppressSmap", "scratchdir"
    };
    private static final String[] paramValues = new String[] {
            "true", "true", "true", "work"
    };

    /**
     * Auto-configures only when AUTO_CONFIG is true and the connector is not socket attach. It
     * then writes m7.auto.jetty.xml under <temp>/<server id>/<project folder>/etc and sets CONFIG
     * and JETTY_BASE. SOURCE_PATH is set to Jetty's JSP scratch directory on both paths.
     */
    @Override
    public void deploy(ServerConfiguration serverConfig, DebugConfiguration debugConfig) throws DeploymentException {

        // The server unique id names both the temp subdirectory and the template resource
        // resources/<id>.xml.
        String jettyVersion = serverConfig.getServer().getUniqueId();
        // if the user has set the auto-config flag, and we are not attaching to this server,
        // we can do the automatic reconfiguration. Otherwise, auto-reconfiguration does not happen.
        Boolean autoConfig = (Boolean) serverConfig.getProperty("AUTO_CONFIG", Boolean.FALSE);
        boolean attach = (debugConfig.getProperty("CONNECTOR", "UNKNOWN_CONNECTOR") ==
                "SOCKET_ATTACH_CONNECTOR");

        WebApp webApp = debugConfig.getWebApp();
        String root = webApp.getRootUrl().getPath();
        String rootContext = webApp.getProject().getRootContext(UrlUtil.getUrlFile(webApp.getRootUrl())); // the stuff after localhost:8080/
        String jettyHome = (String) serverConfig.getProperty("JETTY_HOME", "/");
        String projectFolder = webApp.getProject().getProjectFolder().getName();

        if (autoConfig && !attach) {
            boolean jsr45 = ((Boolean) serverConfig.getProperty("JSR_045", Boolean.FALSE)).booleanValue();

            try {
                boolean debuggingEnabled = ((Boolean) debugConfig.getProperty("DEBUG_MODE", Boolean.FALSE)).booleanValue();
                File tomcat5Dir = new File(debugConfig.getTempDir(), jettyVersion);
                String workingDir = new File(tomcat5Dir, projectFolder).getPath();
                File confDir = new File(workingDir, "etc");

                // Must run before the war path and scratch folder are built, since both expect the
                // leading-slash form.
                rootContext = normalizeJetty6ContextRoot(rootContext);

                // Remove any war file previously deployed for this context
                File jettyWARFile = new File(jettyHome + "/webapps/" + rootContext + ".war");
                // The result of delete is ignored, so having no earlier war is not an error.
                jettyWARFile.delete();

                // Jetty's naming of the JSP scratch directory for this context
                String tempJspFolder = "work/Jetty_0_0_0_0_8080__" +
                            ((rootContext.startsWith("/")) ? rootContext.substring(1) : rootContext) +
                            "_/jsp";

                // Context "/shop" gives <jettyHome>/work/Jetty_0_0_0_0_8080__shop_/jsp. Context
                // "/" gives work/Jetty_0_0_0_0_8080___/jsp.
                String outputDir = new File(jettyHome, tempJspFolder).getPath();
                // Keeps the index coupling between the two arrays honest, but only when assertions
                // are enabled.
                assert PARAM_NAMES[3].equals("scratchdir");
                paramValues[3] = outputDir;

                debugConfig.setProperty("SOURCE_PATH", outputDir);


                // The JSP init parameters passed here carry scratchdir pointing at outputDir.
                TomcatConfigUtil.constructServerConf(serverConfig, debugConfig,
                            confDir, new File(jettyHome, "etc"),
                            WEBDEFAULT_XML, PARAM_NAMES, paramValues);

                debugConfig.setProperty("SOURCE_PATH", outputDir);

                File configFile = new File(confDir, "m7.auto.jetty.xml");
                // Resource is resolved relative to this class's package. It must contain the
                // #deploymentSetEntry# marker where the web app context is inserted.
                String templateString = FileUtil.readFile(
                        getClass().getResourceAsStream("resources/" + jettyVersion + ".xml"));

                mApplicationTemplate = JETTY6_TEMPLATE;

                // Any apostrophe in the template would be taken as MessageFormat quoting.
                String appString = MessageFormat.format(mApplicationTemplate,
                                new String[]{root, rootContext});
                templateString = StringUtil.strReplaceAll(templateString,
                                "#deploymentSetEntry#", appString);

                FileUtil.writeTextFile(configFile, templateString);
                // CONFIG and JETTY_BASE are set only after the file is written. SOURCE_PATH may
                // already be set when an IOException occurs.
                serverConfig.setProperty("CONFIG", configFile.getPath());
                serverConfig.setProperty("JETTY_BASE", workingDir);

            } catch (IOException e) {
                mLog.info(e);
                // Logged at info and rethrown, so the caller sees the failure as a
                // DeploymentException.
                throw new DeploymentException(e);
            }
        } else { // not auto-config
            // without auto-config we still need to know where Jetty puts the generated JSP sources
            String outputDir = "";
            // Without auto-config the folder is named after the project folder, not the context
            // root. Project "shop" gives work/Jetty_0_0_0_0_8080__shop__/jsp. An empty or "/"
            // context gives work/Jetty_0_0_0_0_8080__shop_.
            String jspServletFolder = "_/jsp";
            if (rootContext.equals("") || rootContext.equals("/")) {
                 jspServletFolder = "";
            }
            String tempJspFolder = "work/Jetty_0_0_0_0_8080__" + projectFolder + "_" + jspServletFolder;
            outputDir += new File(jettyHome, tempJspFolder).getPath();
            debugConfig.setProperty("SOURCE_PATH", outputDir);
        }

        // When attaching to a running server the hot deployment list is left alone.
        if (!attach) {
            updateHotDeploymentList(serverConfig, debugConfig);
        }

    }

    /**
     * Makes the context root start with "/"; an empty context root becomes "/".
     *
     * @param rootContext Jetty Context Root
     * @return the normalized context root
     */
    private String normalizeJetty6ContextRoot(String rootContext) {
        // "shop" becomes "/shop", "" becomes "/", and "/shop" is returned unchanged.
        if (rootContext.length() > 0 && !rootContext.startsWith("/")) {
            rootContext =  "/" + rootContext;
        }
        if (rootContext.length() == 0) {
            rootContext = "/";
        }
        return rootContext;
    }

    /**
     * Does nothing; deploy itself deletes a previously deployed war for the context.
     */
    @Override
    public void undeploy(ServerConfiguration serverConfig, DebugConfiguration debugConfig) {
    }

    @Override
    public ApplicationVerifier getApplicationVerifier(final ServerConfiguration serverConfig, final DebugConfiguration debugConfig) {
            // Settings are read when verify runs, not when the verifier is created, so later
            // changes are picked up.
            ApplicationVerifier verifier =
                    new ApplicationVerifier() {
                        public Collection verify(boolean debug) {
                            ArrayList issues =  new ArrayList();
                            WebApp webApp = debugConfig.getWebApp();

                            boolean attach = (debugConfig.getProperty("CONNECTOR", "UNKNOWN_CONNECTOR") ==
                                    "SOCKET_ATTACH_CONNECTOR");
                            // if the user has set the auto-config flag, and we are not attaching to this server,
                            // we can do the automatic reconfiguration. Otherwise, auto-reconfiguration does not happen.
                            Boolean autoConfig = (Boolean) serverConfig.getProperty("AUTO_CONFIG", Boolean.FALSE);
                            // Clean, port and classpath checks apply only to an auto-configured
                            // launch.
                            if (autoConfig && !attach) {
                                // need to check for Nitrox elements. if any of these are detected, we need to warn user
                                // that project needs to be cleaned before deployment.
                                if (ConfigUtil.hasNitroxDebugElements(webApp)) {
                                    issues.add(new CleanDeploymentIssue(debugConfig, serverConfig));
                                }

                                PortInUseIssue portIssue = new PortInUseIssue(serverConfig);
                                if (portIssue.isInUse()) {
                                    issues.add(portIssue);
                                }

                                Collection classpath = debugConfig.getProjectClasspath();
                                if (classpath != null && classpath.size() > 0) {
                                    issues.add(new WarClasspathIssue());
                                }
                            }

                            // DISABLE_HOT_DEPLOY is read as a String. Any value other than "true"
                            // (any case) keeps hot deploy on. A ReloadIssue is then added even
                            // when the file list is empty.
                            if (!Boolean.valueOf((String) serverConfig.getProperty("DISABLE_HOT_DEPLOY",
                                    "false")).booleanValue()) {
                                Collection files = (Collection) debugConfig.getProperty("HOT_DEPLOY_FILE_LIST", Collections.EMPTY_LIST);
                                issues.add(new ReloadIssue(serverConfig, debugConfig, files));
                            }
                            return issues;
                        }
                    };
            return verifier;
    }

    /**
     * Empty for Jetty 6, so the call at the end of deploy has no effect.
     */
    @Override
    public void updateHotDeploymentList(ServerConfiguration serverConfig, DebugConfiguration debugConfig) {
    }

}
