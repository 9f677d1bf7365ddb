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
import com.m7.wide.appserver.tomcat.DebugInfoDeploymentIssue;
import com.m7.wide.appserver.tomcat.ReloadIssue;
import com.m7.wide.appserver.tomcat.TomcatConfigUtil;
import com.m7.wide.appserver.util.ConfigUtil;
import com.m7.wide.jwebapp.JavaWebApp;
import com.m7.wide.jwebapp.config.ServletElem;
import com.m7.wide.jwebapp.config.ServletMappingElem;
import com.m7.wide.jwebapp.config.WebAppConfigDoc;
import com.m7.wide.webapp.WebApp;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;

/**
* Deployment controller for the Jetty 5 application server.
*/
public final class Jetty5DeploymentController
    extends AbstractDeploymentController {
    //--------------------------------------------------------------------------
    // INSTANCE FUNCTIONS
    //

    /**
    * Deploys the web application. With automatic configuration a Jetty
    * configuration file is generated for the application; otherwise the
    * source path is collected from the server's work directories.
    *
    * @param serverConfig the server configuration
    * @param debugConfig the debug configuration
    * @throws DeploymentException if the deployment failed
    */
    @Override
    public void deploy(
        ServerConfiguration serverConfig,
        DebugConfiguration debugConfig
    ) throws DeploymentException {
        Boolean autoConfig = (Boolean)serverConfig.getProperty(
            "AUTO_CONFIG", Boolean.FALSE);
        boolean attach = debugConfig.getProperty("CONNECTOR", "UNKNOWN_CONNECTOR")
                     == "SOCKET_ATTACH_CONNECTOR";
        WebApp webApp = debugConfig.getWebApp();
        String root = webApp.getRootUrl().getPath();
        String rootContext = webApp.getProject().getRootContext(
            UrlUtil.getUrlFile(webApp.getRootUrl()));

        // The configuration is generated only in automatic mode with a connector that launches the
        // server. Attaching to a running server takes the other branch, which reads the server's
        // existing work directories.
        if (autoConfig && !attach) {
            // generates the Jetty configuration for the application
			boolean isJsr45 = ((Boolean)serverConfig.getProperty(
                "JSR_045", Boolean.FALSE)).booleanValue();
            try {
				boolean debug = ((Boolean)debugConfig.getProperty(
					"DEBUG_MODE", Boolean.FALSE)).booleanValue();
				String projectFolder = webApp.getProject().getProjectFolder().getName();
                // The working tree is <temp dir>/jetty5/<project folder>. Its etc directory holds
                // the configuration and its work directory holds the compiled JSPs.
                File tomcat5Dir = new File(debugConfig.getTempDir(), "jetty5");
                String workingDir = new File(tomcat5Dir, projectFolder).getPath();
                File confDir = new File(workingDir, "etc");
                String jettyHome = (String) serverConfig.getProperty(
                    "JETTY_HOME", "/");

                // The output directory name encodes the mode: "work" normally, "work_dbg" in debug
                // mode, and "work_jsp_dbg" in debug mode with JSR-045. Each mode therefore keeps
                // its own compiled files.
                String outputDir = new File(workingDir, "work" +
                    (debug ? (isJsr45 ? "_jsp_dbg" : "_dbg") : "")
                ).getPath();
				// Index 3 of both parameter arrays must be the scratch directory, because the
				// value written below is passed under that name. The assertion catches a
				// reordering of PARAM_NAMES, but only when assertions are enabled.
				assert PARAM_NAMES[3].equals("scratchdir");
                paramValues[3] = outputDir;
                // mkdirs also creates any missing parents, such as the jetty5 and project folders.
                new File(outputDir).mkdirs();

                // confDir is the target and JETTY_HOME/etc is the source. JETTY_HOME defaults to
                // "/" when unset.
                TomcatConfigUtil.constructServerConf(serverConfig, debugConfig,
                    confDir, new File(jettyHome, "etc"), WEBDEFAULT_XML, PARAM_NAMES, paramValues);
				File configFile = new File(confDir, "m7.auto.jetty.xml"); 
				// In automatic mode the debugger's source path is exactly the JSP output
				// directory.
				debugConfig.setProperty("SOURCE_PATH", outputDir);

                // The template is a classpath resource resolved relative to this class's package.
                String templateString =
					FileUtil.readFile(
						getClass().getResourceAsStream("resources/jetty5.xml")
					);

                // fix the context root
                rootContext = normalizeContextRoot(rootContext);
                String appString = MessageFormat.format(
                    mApplicationTemplate, new String[]{
                        "localhost",
                        rootContext,
                        root,
                        new File(confDir, "webdefault.xml").getPath()}
                );
                // Every occurrence of the marker in the template is replaced with the application
                // entry.
                templateString = StringUtil.strReplaceAll(templateString,
                    "#deploymentSetEntry#", appString);

                FileUtil.writeTextFile(configFile, templateString);

                // CONFIG and JETTY_BASE are set only after the file has been written. On an
                // IOException neither is set, and the failure is raised as a DeploymentException.
                serverConfig.setProperty("CONFIG", configFile.getPath());
                serverConfig.setProperty("JETTY_BASE", workingDir);
            } catch (IOException e) {
                mLog.info(e);
				throw new DeploymentException(e);
            }
        } else {
            // collect the source path from the server's work directories
            String defaultSourcePath = (String)serverConfig.getProperty(
                "DEFAULT_SOURCE_PATH");

            // When DEFAULT_SOURCE_PATH is unset, SOURCE_PATH is left unchanged.
            if (defaultSourcePath != null) {
                // This matches directory names of the form Jetty_<text>_<digits>_<text>_<context>,
                // for example "Jetty_host_8080_x_shop" for context "shop". The context here is the
                // raw value, not the normalized pattern.
                Pattern pattern = Pattern.compile("Jetty\\_\\S*\\_\\d+\\_\\S*\\_"
                    + rootContext);
                StringBuffer buffer = new StringBuffer();
                // The application's own WEB-INF/work directory always comes first, ahead of any
                // matching server directories.
                buffer.append(new File(new File(root, "WEB-INF"), "work").getPath());
                File[] files = new File(defaultSourcePath).listFiles();
                // listFiles returns null if the path is not a directory or cannot be read. In that
                // case only WEB-INF/work is used.
                if (files != null) {
                    for (int i=0; i<files.length; i++) {
                        File file = files[i];
                        if (file.isDirectory()) {
                            Matcher matcher = pattern.matcher(file.getName());
                            if (matcher.matches()) {
                                buffer.append(File.pathSeparator);
                                buffer.append(new File(defaultSourcePath, file.getName()));
                            }
                        }
                    }
                }
                debugConfig.setProperty("SOURCE_PATH", buffer.toString());
            }
        }
        // The hot deployment list is updated whenever the server is launched rather than attached,
        // in both branches.
        if (!attach) {
            updateHotDeploymentList(serverConfig, debugConfig);
        }
    }

    private String normalizeContextRoot(String rootContext) {
        // fix the context root
        if (rootContext.length() > 0 && !rootContext.startsWith("/")) {
            rootContext = "/" + rootContext;            
        }
        if (rootContext.length() == 0) {
            rootContext = "/";
        }
        if (rootContext.length() > 1) {
            // non-root contexts are given as a pattern
            if (!rootContext.endsWith("/")) {
                rootContext = rootContext + "/*";
            } else {
                rootContext = rootContext + "*";
            }
        }
        return rootContext;
    }

    /**
    * Undeploys a web application from the application server.
    *
    * @param serverConfig the server configuration
    * @param debugConfig the debug configuration
    */
    @Override
    public void undeploy(
        ServerConfiguration serverConfig,
        DebugConfiguration debugConfig
    ) {
        // nothing
    }

    /**
    * Returns a verifier that checks if the deployment is feasible on the
    * given server.
    *
    * <p> The verifier collects issues such as a port in use, leftover
    * debugger configuration, missing debugger servlet definitions and
    * hot deployment warnings.
    *
    * @param serverConfig the server configuration
    * @param debugConfig the debug configuration
    */
    @Override
    public ApplicationVerifier getApplicationVerifier(
        ServerConfiguration serverConfig,
        DebugConfiguration debugConfig
    ) {
        // The verifier keeps references to both configurations and reads them on each verify call,
        // so it sees changes made after it was created.
        ApplicationVerifier verifier = new ApplicationVerifier() {

            public Collection verify(boolean debug) {
                ArrayList issues = new ArrayList();

                WebApp webApp = debugConfig.getWebApp();
                boolean attach = debugConfig.getProperty("CONNECTOR", "UNKNOWN_CONNECTOR")
                         == "SOCKET_ATTACH_CONNECTOR";
                boolean autoConfig = ((Boolean)serverConfig.getProperty(
                    "AUTO_CONFIG", Boolean.FALSE)).booleanValue();
                // Automatic mode checks for leftover debugger elements, the server port and the
                // project classpath. Other modes check only the debugger servlet setup.
                if (autoConfig && !attach) {
                    // automated configuration

                    // identify debugger configuration mishaps
                    if (ConfigUtil.hasNitroxDebugElements(webApp)) {
                        issues.add(new CleanDeploymentIssue(debugConfig, serverConfig));
                    }

                    // verify if the server port is available
                    PortInUseIssue portIssue = new PortInUseIssue(serverConfig);
                    if (portIssue.isInUse()) {
                        issues.add(portIssue);
                    }

                    // war classpath element issues
                    Collection classpath = debugConfig.getProjectClasspath();
                    // Any non-empty project classpath produces a WarClasspathIssue.
                    if (classpath != null && classpath.size() > 0) {
                        issues.add(new WarClasspathIssue());
                    }
                } else {
                    smapDebugInfo(webApp, debug, issues);
                }

                // hot deploy warnings
                if (!Boolean.valueOf((String)serverConfig.getProperty(
                    "DISABLE_HOT_DEPLOY", "false")).booleanValue()) {
                    Collection files = (Collection)debugConfig.getProperty(
                        "HOT_DEPLOY_FILE_LIST", Collections.EMPTY_LIST);
                    issues.add(new ReloadIssue(serverConfig, debugConfig, files));
                }

                // done
                return issues;
            }

            // Checks run only in debug mode and only for a JavaWebApp. Either debugger servlet
            // name satisfies a check.
            private void smapDebugInfo(WebApp webApp, boolean debug, List issues) {
                // ensure the SMAP servlet is available
                if (debug && webApp instanceof JavaWebApp) {
                    JavaWebApp javaWebApp = (JavaWebApp)webApp;
                    WebAppConfigDoc config = javaWebApp.getAppConfig();

                    // check servlets for the debugger
                    List servlets = config.getServlets();
                    boolean found = false;
                    // Bit 1 marks a missing servlet definition and bit 2 a missing mapping; 3
                    // means both are missing. Both are reported in a single issue.
                    int flags = 0;
                    int servletCount = servlets.size();
                    for (int i=0; i<servletCount; i++) {
                        ServletElem servlet = (ServletElem)servlets.get(i);
                        if (DEBUGGER_SERVLET.equals(servlet.getServletName()) ||
                            NITROX_DEBUGGER_SERVLET.equals(servlet.getServletName())) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        flags |= 1; // servlet is not defined
                    }
                    // The flag is reset so the mapping search starts fresh.
                    found = false;

                    // check servlet mappings for the debugger
                    List mappings = config.getServletMappings();
                    int mappingCount = mappings.size();
                    for (int i=0; i<mappingCount; i++) {
                        ServletMappingElem mapping =
                            (ServletMappingElem)mappings.get(i);
                        if (DEBUGGER_SERVLET.equals(mapping.getServletName()) ||
                            NITROX_DEBUGGER_SERVLET.equals(mapping.getServletName())) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        flags |= 2; // mapping is not defined
                    }
                    if (flags != 0) {
                        // The issue always names DEBUGGER_SERVLET, whichever name is missing.
                        issues.add(new DebugInfoDeploymentIssue(
                            serverConfig,
                            debugConfig,
                            DEBUGGER_SERVLET,
                            flags
                        ));
                    }
                } // SMAP support
            }
        };
        return verifier;
    }

    /**
     * Does nothing: no hot deployment list is maintained for Jetty 5.
    */
    @Override
    public void updateHotDeploymentList(ServerConfiguration serverConfig,
        DebugConfiguration debugConfig) {
    }    

    //--------------------------------------------------------------------------
    // STATIC VARIABLES
    //

    /**
     * The name of the default web application descriptor
     */
     private static final String WEBDEFAULT_XML = "webdefault.xml";

    /**
     * The nitrox debugger servlet name.
     */
    public static final String NITROX_DEBUGGER_SERVLET = 
        "nitrox-debugger-jetty5";

    /**
     * The wstudio debugger servlet name.
     */
    public static final String DEBUGGER_SERVLET =
            "wstudio-debugger-jetty5";

    /**
     * debug object
     */
    private static Log mLog = LogMgr.getLog("debugger.core");

    /**
     * Jetty configuration template that adds the web application.
     */
     private static final String mApplicationTemplate = 
        "<Set name=\"rootWebApp\">root</Set>" +
        "<Call name=\"addWebApplication\">" + 
        "<Arg>{0}</Arg>"+
        "<Arg>{1}</Arg>"+
        "<Arg>{2}</Arg>"+
        "<Call name = \"setDefaultsDescriptor\"><Arg>{3}</Arg></Call></Call>";

    /**
     * JSP parameter names and values to be passed to the servlet.
     */
    private static final String[] PARAM_NAMES =
        {"classdebuginfo", "keepgenerated", "suppressSmap", "scratchdir"};
    /**
     * The order must match PARAM_NAMES. deploy overwrites index 3 with the scratch directory
     * before each configuration is built.
     */
    private static final String[] paramValues = {"true", "true", "true", "work"};
} // end of class
