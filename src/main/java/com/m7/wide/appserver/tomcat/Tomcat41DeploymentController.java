/*
 * Prepares Tomcat 4.1 to run a web app, and checks the setup before launch. When AUTO_CONFIG is on
 * and the session neither attaches to a running server nor is a WTP debug session, deploy builds a
 * per-project base directory and writes a server.xml from a bundled template, with a Context entry
 * for the app; it then stores the config path and CATALINA_BASE in the server configuration. In
 * all other cases it only copies DEFAULT_SOURCE_PATH into the source path. Unless attaching,
 * deploy then refreshes the hot-deployment list, which reads the CATALINA_BASE that the first step
 * may have just set. The verifier reports port, classpath and reload issues.
 */
package com.m7.wide.appserver.tomcat;

import com.bea.wstudio.debugger.DebuggerResourceUtil;
import com.m7.util.FileUtil;
import com.m7.util.StringUtil;
import com.m7.util.UrlUtil;
import com.m7.wide.LogMgr;
import com.m7.wide.appserver.AbstractDeploymentController;
import com.m7.wide.appserver.ApplicationVerifier;
import com.m7.wide.appserver.DebugConfiguration;
import com.m7.wide.appserver.DeploymentException;
import com.m7.wide.appserver.PortInUseIssue;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.appserver.WarClasspathIssue;
import com.m7.wide.appserver.tomcat.resources.ResourceKeys;
import com.m7.wide.appserver.util.ConfigUtil;
import com.m7.wide.webapp.WebApp;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.apache.commons.logging.Log;

public final class Tomcat41DeploymentController extends AbstractDeploymentController
{
	private static Log mLog = LogMgr.getLog( "debugger.core" );
	
	public Tomcat41DeploymentController()
	{
	}

	public void deploy( ServerConfiguration serverConfig, DebugConfiguration debugConfig ) throws DeploymentException
	{
		Boolean autoConfig = (Boolean)serverConfig.getProperty( "AUTO_CONFIG", Boolean.FALSE );
		boolean attach = debugConfig.getProperty( "CONNECTOR", "UNKNOWN_CONNECTOR" ) == "SOCKET_ATTACH_CONNECTOR";
		boolean debug = ( Boolean )debugConfig.getProperty( "DEBUG_MODE", Boolean.FALSE );
		/*
		 * Check whether WTP debug session
		 */
		boolean wtpDebugSession = (Boolean)serverConfig.getProperty( "WTP_DEBUG_SESSION", Boolean.FALSE );

		WebApp webApp = debugConfig.getWebApp();
		String root = webApp.getRootUrl().getPath();
		
		// The context path comes from the project, looked up by the file behind the web app's root
		// URL; it is normalized further down only in the auto-config branch.
		String rootContext = webApp.getProject().getRootContext( UrlUtil.getUrlFile( webApp.getRootUrl() ) );

		if ( autoConfig && !attach && !wtpDebugSession )
		{
			try
			{
				String projectFolder = webApp.getProject().getProjectFolder().getName();
				File tomcat41Dir = new File( debugConfig.getTempDir(), "tomcat41" );
				// Runs before anything is written under the tomcat41 directory, so any deletion it
				// performs cannot remove the files created below.
				ConfigUtil.deleteIfModified( serverConfig, tomcat41Dir );
				
				String workingDir = new File( tomcat41Dir, projectFolder ).getPath();
				File confDir = new File( workingDir, "conf" );

				String catalinaHome = (String)serverConfig.getProperty( "CATALINA_HOME", "/" );
				File defaultConfDir = new File( catalinaHome, "conf" );
				
				TomcatConfigUtil.constructServerConf( serverConfig, debugConfig, confDir, defaultConfDir, PARAM_NAMES, PARAM_VALUES );
				TomcatConfigUtil.createWebApps( workingDir );
				
				// Debug and non-debug runs get separate work directories, for example work and
				// work_dbg. The same path becomes SOURCE_PATH, so the debugger looks for generated
				// sources where Tomcat writes them.
				String outputDir = new File( workingDir, "work" + ( debug ? "_dbg" : "" ) ).getPath();
				
				// The conf directory must exist before the config file is written into it.
				confDir.mkdirs();
				File configFile = new File( confDir, "m7.auto.server.xml" );

				debugConfig.setProperty( "SOURCE_PATH", outputDir );

				String templateString = FileUtil.readFile( getClass().getResourceAsStream( "resources/tomcat41.server.xml" ) );
				// Gives a non-empty context a leading slash, so "shop" becomes "/shop"; an empty
				// context stays empty.
				if ( rootContext.length() > 0 && !rootContext.startsWith( "/" ) )
					rootContext = "/" + rootContext;

				String appTemplate = mApplicationTemplate;
				// Fills the {3} debug attribute of both Context and Loader; it defaults to "0"
				// when the system property is unset.
				String debugLevel = System.getProperty( "m7.nitrox.tomcat.debug", "0" );
				// When the dev loader is used, the Context template also nests a DevLoader Loader
				// element, and an informational message is added to the server configuration.
				if ( TomcatConfigUtil.useDevLoader( serverConfig ) )
				{
					TomcatConfigUtil.createSysDeoDevLoaderFile( debugConfig );
					appTemplate = mDevLoaderApplicationTemplate;
					String warningsProperty = (String)serverConfig.getProperty( "WARNINGS", "" );
					serverConfig.setProperty( "INFO", warningsProperty + DebuggerResourceUtil.getInstance().getMessage( ResourceKeys.baseName(), "usingDevLoaderWarning" ) );
				}
				// Placeholders: {0} is the docBase (root URL path), {1} the context path, {2} the
				// work directory and {3} the debug level. For example, ("/ws/app/web", "/shop",
				// ".../work", "0") gives docBase="/ws/app/web" path="/shop" workDir=".../work".
				String appString = MessageFormat.format( appTemplate, 
						new String[] { root, rootContext, outputDir, debugLevel } );
				// The bundled template holds the #deploymentSetEntry# marker, and the Context
				// element is written in its place.
				templateString = StringUtil.strReplaceAll( templateString, "#deploymentSetEntry#", appString );
				FileUtil.writeTextFile( configFile, templateString );
				
				// CATALINA_BASE is read again by updateHotDeploymentList, so it must be set before
				// that call at the end of deploy.
				serverConfig.setProperty( "CONFIG", configFile.getPath() );
				serverConfig.setProperty( "CATALINA_BASE", workingDir );
			}
			catch( IOException e )
			{
				mLog.debug( e );
				// The IOException is logged at debug level and rethrown wrapped, so deploy fails
				// rather than going on without a config file.
				throw new DeploymentException( e );
			}
		}
		else
		{
			// With a manual config, an attached server or a WTP session, no files are generated
			// and only the source path is set.
			debugConfig.setProperty( "SOURCE_PATH", serverConfig.getProperty( "DEFAULT_SOURCE_PATH" ) );
		}
		
		// Attached sessions skip the hot-deployment list because the server's files are not
		// managed here.
		if ( !attach )
			updateHotDeploymentList( serverConfig, debugConfig );
	}
	
	/**
	 * Nothing is removed on undeploy; the generated tree is left for the next deploy.
	 */
	public void undeploy( ServerConfiguration serverConfig, DebugConfiguration debugConfig )
	{
	}
	
	@Override
	public ApplicationVerifier getApplicationVerifier( final ServerConfiguration serverConfig, final DebugConfiguration debugConfig )
	{
		// Each call to verify builds a fresh list, so the issues reflect the configuration at
		// verification time.
		return new ApplicationVerifier()
		{
			public Collection verify( boolean guiMode )
			{
				ArrayList issues = new ArrayList();

				boolean attach = debugConfig.getProperty( "CONNECTOR", "UNKNOWN_CONNECTOR" ) == "SOCKET_ATTACH_CONNECTOR";
				/*
				 * Port in use
				 */
				Boolean autoConfig = (Boolean)serverConfig.getProperty( "AUTO_CONFIG", Boolean.FALSE );
				if ( autoConfig && !attach ) //if we are attaching to existing server there should be no port in use verification
				{
					PortInUseIssue portIssue = new PortInUseIssue( serverConfig );
					if ( portIssue.isInUse() )
					{
						issues.add( portIssue );
					}
					
					Collection classpath = debugConfig.getProjectClasspath();
					// Extra project classpath entries without the dev loader cause an issue. It is
					// WarClasspathIssue when the nitrox.disable.devloader system property is true,
					// and otherwise InstallDevLoaderIssue, which is given the CATALINA_HOME
					// directory.
					if ( classpath != null && classpath.size() > 0 && !TomcatConfigUtil.useDevLoader( serverConfig ) )
					{
						if ( Boolean.getBoolean( "nitrox.disable.devloader" ) )
							issues.add( new WarClasspathIssue() );
						else
						{
							String catalinaHome = (String)( serverConfig.getProperty( "CATALINA_HOME", "" ) );
							issues.add( new InstallDevLoaderIssue( catalinaHome ) );
						}
					}
				}
				/*
				 * Reload Application Issue
				 */
				if ( !Boolean.valueOf( (String)serverConfig.getProperty( "DISABLE_HOT_DEPLOY", "false" ) ).booleanValue() )
				{
					// A ReloadIssue is added whenever hot deploy is enabled. DISABLE_HOT_DEPLOY is
					// read as a string, so any value other than "true" in any case counts as
					// enabled.
					Collection files = (Collection)debugConfig.getProperty( "HOT_DEPLOY_FILE_LIST", Collections.EMPTY_LIST );
					issues.add( new ReloadIssue( serverConfig, debugConfig, files ) );
				}
				
				return issues;
			}
		};
	}

	public void updateHotDeploymentList( ServerConfiguration serverConfig, DebugConfiguration debugConfig )
	{
		WebApp webApp = debugConfig.getWebApp();
		// Prefers the generated CATALINA_BASE and falls back to CATALINA_HOME when deploy did not
		// set a base.
		String catalinaHome = (String)serverConfig.getProperty( "CATALINA_BASE", serverConfig.getProperty( "CATALINA_HOME" ) );
		File confDir = new File( catalinaHome, "conf" );
		
		TomcatConfigUtil.updateHotDeploymentList( webApp, confDir );
	}

	private static final String mApplicationTemplate =
		"<Context debug=\"{3}\" docBase=\"{0}\" path=\"{1}\" reloadable=\"true\" workDir=\"{2}\"/>";
	
	private static final String mDevLoaderApplicationTemplate =
		"<Context debug=\"{3}\" docBase=\"{0}\" path=\"{1}\" reloadable=\"true\" workDir=\"{2}\"><Loader className=\"org.apache.catalina.loader.DevLoader\" reloadable=\"true\" debug=\"{3}\"/></Context>";

	/**
	 * These empty arrays are passed to constructServerConf, so no extra name/value parameters are
	 * supplied for Tomcat 4.1.
	 */
	private static final String[] PARAM_NAMES = { };

	private static final String[] PARAM_VALUES = { };
}
