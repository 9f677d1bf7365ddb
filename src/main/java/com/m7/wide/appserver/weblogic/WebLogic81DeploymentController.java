/*
 * Edits the WebLogic domain's config.xml so the server runs the web app in place, and points the
 * debugger's SOURCE_PATH at the directory where WebLogic extracts it. deploy first makes a
 * one-time backup of config.xml. In auto-config mode, when not attaching to a running server, it
 * then clears old .class/.java files and .war files, strips earlier generated Application entries
 * and writes a new one. For WAR deployment it only strips the entries. redeploy and
 * reDeployAutoConfigApp instead run weblogic.Deployer as a child process against the running admin
 * URL, after copying WEB-INF to a temporary deployment folder when needed.
 */
package com.m7.wide.appserver.weblogic;

import com.m7.util.DebugUtil;
import com.m7.util.FileUtil;
import com.m7.util.UrlUtil;
import com.m7.wide.appserver.AbstractDeploymentController;
import com.m7.wide.appserver.ApplicationVerifier;
import com.m7.wide.appserver.DebugConfiguration;
import com.m7.wide.appserver.DeploymentException;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.appserver.util.ReaderThread;
import com.m7.wide.eclipse.debugger.launch.LaunchUtils;
import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.DocFragmentElem;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentException;
import com.m7.wide.mldoc.DocumentFactory;
import com.m7.wide.mldoc.ElementIterator;
import com.m7.wide.mldoc.ElementIteratorUtil;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.Range;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.project.WebProject;
import com.m7.wide.webapp.WebApp;
import com.m7.wide.webapp.WebAppFolderMapper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jst.server.core.internal.JavaServerPlugin;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;

/**
 *  Deployment Controller for BEA Weblogic 8.1 server
 */
public class WebLogic81DeploymentController extends AbstractDeploymentController
{

	/**
	 * Fixed Name given to every Application element this class generates, and one of the prefixes
	 * removed before a new entry is written.
	 */
	protected static final String AUTO_CONFIG_APP_DEPLOYMENT_NAME = "__wstudio_autoconfig_deployment__"; //$NON-NLS-1$
	/**
	 * A second Application name prefix that deploy strips from config.xml, alongside the generated
	 * one.
	 */
	protected static final String NITROX_AUTO_CONFIG_APP_DEPLOYMENT_NAME = "__nitrox_autoconfig_deployment__"; //$NON-NLS-1$
	/**
	 * Matched with startsWith, so any Application whose Name begins with this prefix is removed in
	 * auto-config mode.
	 */
	protected static final String AUTO_DEPLOYMENT_PREFIX = "_appsdir_"; //$NON-NLS-1$

	public WebLogic81DeploymentController()
	{
		super();
	}
	
	/**
	 * Builds one Application element with a single WebAppComponent child and puts it into the
	 * document. Path is the parent directory of the web app and URI is its folder name, so
	 * /work/proj/WebContent gives Path /work/proj and URI WebContent. The first existing
	 * Application whose first WebAppComponent has Name equal to deploymentName is replaced; if
	 * none matches, the new element is appended to the root tag.
	 */
	private void createAppDeployment(Document doc, String webServerMappingName,
			String deploymentName, File webAppLocation) 
	{
		String location = webAppLocation.getParent();

		TagElem root = doc.getContentRootTag();

		TagElem deployment = doc.createTagElement(null,
				"Application"); //$NON-NLS-1$
		deployment.setAttributeValue("Name", //$NON-NLS-1$
				new AttributeValue(AUTO_CONFIG_APP_DEPLOYMENT_NAME));
		deployment.setAttributeValue("Path", //$NON-NLS-1$
				new AttributeValue(location));
		deployment.setAttributeValue(
				"StagingMode", //$NON-NLS-1$
				new AttributeValue("nostage"));
		deployment.setAttributeValue(
				"TwoPhase", //$NON-NLS-1$
				new AttributeValue("true"));

		TagElem component = doc.createTagElement(null,
				"WebAppComponent"); //$NON-NLS-1$
		component
				.setAttributeValue("Name", //$NON-NLS-1$
						new AttributeValue(deploymentName));
		component.setAttributeValue(
				"Targets", new AttributeValue( //$NON-NLS-1$
						webServerMappingName));
		component.setAttributeValue("URI", //$NON-NLS-1$
				new AttributeValue(webAppLocation.getName()));

		deployment.appendChild(component);

		// Wrapping the element in a fragment lets the same node be used either for the in-place
		// replace or for the append.
		DocFragmentElem fragment = new DocFragmentElem(deployment);

		// search for existing application elements
		ElementIterator itr = ElementIteratorUtil.getTagIterator(doc,
				"Application", null); //$NON-NLS-1$
		while (itr.hasNext())
		{
			TagElem elem = (TagElem) itr.nextElement();
			TagElem comp = ElementIteratorUtil.getFirstTag(
					"WebAppComponent", elem); //$NON-NLS-1$
			// skip over <Application> without any sub <WebAppComponent>
			if (null == comp)
				continue;
			// A missing Name attribute becomes an empty string, so it never matches a non-empty
			// deploymentName.
			String compName = comp.getAttributeValue(
					"Name") == null ? "" //$NON-NLS-1$
					: comp.getAttributeValue(
							"Name").getString(); //$NON-NLS-1$
			if (compName != null && compName.equals(deploymentName))
			{
				// The range starts at the element's offset and spans its full length, so the old
				// element and all its children are replaced together.
				Range rng = new Range(elem.getModelOffset(), ElementUtil
						.getTotalElemLen(elem));
				// replace the existing deployed application element
				doc.getModifier().replace(rng, fragment);
				// Only the first matching Application is replaced; the method stops here.
				return;
			}
		}
		// no existing deployed application element, add it
		root.appendChild(fragment);
	}

	/**
	 * Removes every Application tag whose own Name attribute starts with deploymentName. For
	 * example, "_appsdir_myapp_war" is removed by a call that passes AUTO_DEPLOYMENT_PREFIX.
	 */
	private void removeAppDeployment(Document doc, String webServerMappingName,
			String deploymentName, File webAppLocation) 
	{
		TagElem root = doc.getContentRootTag();

		// search for existing application elements
		ElementIterator itr = ElementIteratorUtil.getTagIterator(doc,
				"Application", null); //$NON-NLS-1$
		while (itr.hasNext())
		{
			TagElem elem = (TagElem) itr.nextElement();
			String compName = elem.getAttributeValue(
					"Name") == null ? "" //$NON-NLS-1$
					: elem.getAttributeValue(
							"Name").getString(); //$NON-NLS-1$
			if (compName != null && compName.startsWith(deploymentName))
			{
				root.removeChild(elem);
			}
		}
	}

	/**
	 * Deploy based on application location
	 */
	@Override
	public void deploy(ServerConfiguration config, DebugConfiguration debugConfig) throws DeploymentException
	{
		Boolean autoConfig = (Boolean) config.getProperty("AUTO_CONFIG", Boolean.FALSE); //$NON-NLS-1$
		boolean connectExisting = debugConfig.getProperty("CONNECTOR", "UNKNOWN_CONNECTOR") == "SOCKET_ATTACH_CONNECTOR"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		boolean debugMode = ((Boolean) debugConfig.getProperty("DEBUG_MODE", Boolean.FALSE)).booleanValue(); //$NON-NLS-1$
		boolean warDeployment = ((Boolean) debugConfig.getProperty("WAR_DEPLOYMENT", Boolean.FALSE)).booleanValue(); //$NON-NLS-1$
		// Attaching to an already running server counts only in debug or WAR mode. Otherwise the
		// flag is cleared so the auto-config path can still run.
		if (!(debugMode || warDeployment) && connectExisting)
			connectExisting = false;

		WebApp webApp = debugConfig.getWebApp();
		// The path of the web app's root URL is used directly as a file system path.
		String location = webApp.getRootUrl().getPath();
		File webAppLocation = new File(location);
		String domainDir = (String) config.getProperty("DOMAIN_DIRECTORY"); //$NON-NLS-1$
		File configXmlFile = new File(domainDir, "config.xml"); //$NON-NLS-1$
		File configXmlFileBackup = new File(domainDir, "config.xml.backup"); //$NON-NLS-1$

		String serverName = (String) config.getProperty("SERVER_NAME", "myserver"); //$NON-NLS-1$ //$NON-NLS-2$

		// make backup copy of config.xml firstly
		try {
			// The backup is written only when none exists, so it keeps the first config.xml seen
			// and later runs never overwrite it.
			if (!configXmlFileBackup.exists()) 
			{
				FileUtil.copyFiles(configXmlFile, configXmlFileBackup);
			}
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		
		if (autoConfig && !connectExisting) {
			String sourcePath = getDefaultSourcePath(webApp, config, debugMode);
			debugConfig.setProperty("SOURCE_PATH", sourcePath); //$NON-NLS-1$
			File dbgSourcePath = new File(sourcePath);
			// In debug mode, when the source path is an existing directory, every .class and .java
			// file found recursively under it is deleted.
			if (debugMode && dbgSourcePath.isDirectory())
			{
				List files = FileUtil.getFiles(dbgSourcePath, ".class", true); //$NON-NLS-1$
				int ci, size = files.size();
				for (ci=0; ci<size; ci++)
				{
					File file = (File) files.get(ci);
					file.delete();
				}
				
				files = FileUtil.getFiles(dbgSourcePath, ".java", true); //$NON-NLS-1$
				for (ci=0,size=files.size(); ci<size; ci++)
				{
					File file = (File) files.get(ci);
					file.delete();
				}
			}
			

			// The component name is the root folder name, with "_dbg" added in debug mode. For
			// example, WebContent becomes WebContent_dbg.
			String webAppName = UrlUtil.getUrlFile(webApp.getRootUrl()).getName() + (debugMode ? "_dbg"   : ""); //$NON-NLS-1$ //$NON-NLS-2$
			
			BufferedReader reader = null;
			BufferedWriter writer = null;
			try {
				// The reader is opened on the backup and closed in finally, but the document below
				// is parsed from config.xml itself.
				reader = new BufferedReader(new FileReader(configXmlFileBackup));

				File appsDir = new File(domainDir, "applications"); //$NON-NLS-1$
				// Every .war file found recursively under <domain>/applications is deleted before
				// config.xml is rewritten.
				List warFiles = FileUtil.getFiles(appsDir, ".war", true); //$NON-NLS-1$
				for (int wi=0,warSize=warFiles.size(); wi<warSize; wi++) {
					File warFile = (File) warFiles.get(wi);
					warFile.delete();
				}
				try {
					Document doc = DocumentFactory.createDocument(configXmlFile.toURL(), webApp);

					// Entries left by earlier runs under both generated names and the _appsdir_
					// prefix are stripped before the new entry is added.
					removeAppDeployment(doc, serverName, NITROX_AUTO_CONFIG_APP_DEPLOYMENT_NAME, webAppLocation);
					removeAppDeployment(doc, serverName, AUTO_CONFIG_APP_DEPLOYMENT_NAME, webAppLocation);
					removeAppDeployment(doc, serverName, AUTO_DEPLOYMENT_PREFIX, webAppLocation);
					
					createAppDeployment(doc, serverName, webAppName, webAppLocation);

					String configString = doc.getText().toString();
					// The whole edited document text overwrites config.xml.
					FileUtil.writeTextFile(configXmlFile, configString);
				} catch (IOException ioe) {
					ioe.printStackTrace();
				} catch (DocumentException e) {
					e.printStackTrace();
				}
			} catch (IOException ioe) {
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} 
					catch (IOException ioe) {
					}
				}
				if (writer != null) {
					try { writer.close(); } catch (IOException ioe) {}
				}
			}
		}
		else {
			try {
				// For WAR deployment, only the two generated names are stripped; _appsdir_ entries
				// are left in place and no new entry is added.
				if (warDeployment) {
					Document doc = DocumentFactory.createDocument(configXmlFile.toURL(), webApp);

					removeAppDeployment(doc, serverName, NITROX_AUTO_CONFIG_APP_DEPLOYMENT_NAME, webAppLocation);
					removeAppDeployment(doc, serverName, AUTO_CONFIG_APP_DEPLOYMENT_NAME, webAppLocation);
					
					String configString = doc.getText().toString();
					FileUtil.writeTextFile(configXmlFile, configString);				
				}
			} catch (Exception ioe) {
				ioe.printStackTrace();
			}
									
			// Outside the auto-config path, the source path is always computed as for a non-debug
			// deployment.
			debugConfig.setProperty("SOURCE_PATH", getDefaultSourcePath(webApp, config, false)); //$NON-NLS-1$
		}
	}
	
	@Override
	public void undeploy(ServerConfiguration config, DebugConfiguration debugConfig)
	{
		// nothing to do
	}
	
	@Override
	public void redeploy(ServerConfiguration config, DebugConfiguration debugConfig) throws DeploymentException
	{
		// WAR_DEPLOYMENT is read here from the server configuration, while deploy reads it from
		// the debug configuration.
		Boolean isWar = (Boolean) config.getProperty("WAR_DEPLOYMENT"); //$NON-NLS-1$
		if ( isWar != null && isWar.booleanValue()) {
			reDeployAutoConfigApp(config, debugConfig);
		}
	}

	@Override
	public ApplicationVerifier getApplicationVerifier(ServerConfiguration config, DebugConfiguration debugConfig) {
		return new WebLogicApplicationVerifier(debugConfig, config);
	}
	
	/**
	 * The WORKING_DIRECTORY property, when set, is returned unchanged. Otherwise the path is built
	 * from the domain, server, project and web app names, and is "" when the root URL has no file
	 * or no domain directory is set. For example, domain /d, server myserver, project proj, web
	 * app WebContent and debug mode give
	 * /d/myserver/.wlnotdelete/extract/myserver_proj_dbg_WebContent_dbg.
	 */
	public String getDefaultSourcePath(WebApp webApp, ServerConfiguration config, boolean debugMode) {
		String path = (String) config.getProperty( "WORKING_DIRECTORY" );	//$NON-NLS-1$
		if ( path != null )		return path;
			
		File webAppLocation = UrlUtil.getUrlFile(webApp.getRootUrl());
		if ( webAppLocation == null )	return ""; //$NON-NLS-1$

		File projectFolder = webApp.getProject().getProjectFolder();
		String webAppSubPath = webAppLocation.getName() + (debugMode ? "_dbg" : "");  //$NON-NLS-1$ //$NON-NLS-2$
		String applicationSubPath = projectFolder.getName() + (debugMode ? "_dbg" : "");  //$NON-NLS-1$ //$NON-NLS-2$
		
		path = "";
		String domainDir = (String) config.getProperty("DOMAIN_DIRECTORY");	//$NON-NLS-1$
		String serverName = (String) config.getProperty( "SERVER_NAME", "myserver" );	//$NON-NLS-1$ //$NON-NLS-2$
		if ( domainDir != null ) {
			File domainDirFile = new File(domainDir);
			File serverDir = new File(domainDirFile, serverName);
			File extractionDir = new File(new File(serverDir, ".wlnotdelete"), "extract"); //$NON-NLS-1$ //$NON-NLS-2$
			extractionDir = new File(extractionDir, serverName + "_" + applicationSubPath + "_" + webAppSubPath); //$NON-NLS-1$ //$NON-NLS-2$
			path = extractionDir.getPath();
		}
		return path;
	}

	@Override
	public void updateHotDeploymentList(ServerConfiguration config, DebugConfiguration debugConfig)
	{
		// nothing to do
	}
	
	/**
	 * Copies WEB-INF only when the project is not a single-root mapping and /WEB-INF resolves to a
	 * path not ending in WEB-INF. The copy goes into <plugin
	 * state>/workshop-auto-deployment/<project>/WEB-INF, and only if the workshop-auto-deployment
	 * folder already exists. It then redeploys the generated application by name.
	 */
	public static void reDeployAutoConfigApp(ServerConfiguration config, DebugConfiguration debugConfig) {
		
		StringBuffer result = new StringBuffer();
		
		WebApp webApp = debugConfig.getWebApp(); 
		WebProject webProject = webApp.getProject();

		WebAppFolderMapper mapper = webProject.getFolderMapper();
		URL webInfUrl = mapper.resolveUri("/WEB-INF"); //$NON-NLS-1$
		
		// check if WEB-INF dir and subfolders need to synchronized to external location where it is deployed
		if ( !mapper.isSingleRootMapping() && !webInfUrl.getPath().endsWith("WEB-INF")) //$NON-NLS-1$
		{
			File webInfLocation = new File(webInfUrl.getPath());
			File wlsTempDir = JavaServerPlugin.getInstance().getStateLocation().toFile();
			File wlsTempDepDir = new File(wlsTempDir, "workshop-auto-deployment"); //$NON-NLS-1$
			if ( wlsTempDepDir.exists() ) {
				File wlsTempDeployDir = new File(wlsTempDepDir, webProject.getProjectName());
				File wlsTempDeployDirWebInf = new File(wlsTempDeployDir, "WEB-INF"); //$NON-NLS-1$
				try {
					FileUtil.copyFiles( webInfLocation, wlsTempDeployDirWebInf );
				} catch ( IOException e ) {
					e.printStackTrace();
				}				
			}
		}
		
		redeploy(config, AUTO_CONFIG_APP_DEPLOYMENT_NAME, "", result); //$NON-NLS-1$
		if ( DebugUtil.isDebugBuild() )
			System.out.println(result.toString());
	}

	protected static void redeploy(ServerConfiguration config, String appName, String archiveLoc, StringBuffer result) {

		MessageConsole wasTrace = LaunchUtils.findConsole("BEA Workshop Console"); //$NON-NLS-1$
		MessageConsoleStream output = wasTrace.newMessageStream();
		
		String userName = (String) config.getProperty("USER_NAME", ""); //$NON-NLS-1$ //$NON-NLS-2$
		
		List l = new ArrayList();
		File jexec = new File(new File((String) config.getProperty("JDK_HOME"), "bin"), "java"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		l.add(jexec.getPath());
		l.add("-classpath"); //$NON-NLS-1$
		l.add((String) config.getProperty("CLASSPATH")); //$NON-NLS-1$
		l.add("weblogic.Deployer"); //$NON-NLS-1$
		l.add("-adminurl"); //$NON-NLS-1$
		l.add("t3://" + (String) config.getProperty("LISTEN_ADDRESS") + ":" + (String) config.getProperty("LISTEN_PORT")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		if (userName.length() > 0) {
			l.add("-username"); //$NON-NLS-1$
			l.add((String) config.getProperty("USER_NAME")); //$NON-NLS-1$
			l.add("-password"); //$NON-NLS-1$
			l.add((String) config.getProperty("PASSWORD")); //$NON-NLS-1$
		}
		l.add("-redeploy"); //$NON-NLS-1$
		l.add("-name"); //$NON-NLS-1$
		l.add(appName);

		String[] deployCmd = (String[]) l.toArray(new String[l.size()]);

		// printable command line; the password value is masked
		StringBuffer cmdLineBfr = new StringBuffer();
		for (int i=0,cmdLen=deployCmd.length; i<cmdLen; i++) {
			// The argument after -password is printed as "****" so the echoed command never shows
			// the password.
			String arg = (i > 0 && "-password".equals(deployCmd[i - 1])) ? "****" : deployCmd[i]; //$NON-NLS-1$ //$NON-NLS-2$
			cmdLineBfr.append(arg).append(" "); //$NON-NLS-1$
		}
		
		System.out.println(cmdLineBfr);
		output.println(cmdLineBfr.toString());
		
		// start the launch process and wire up to the console window
		try {
			// The process runs with the domain directory as its working directory.
			Process proc = java.lang.Runtime.getRuntime().exec(deployCmd, null, new File((String) config.getProperty("DOMAIN_DIRECTORY"))); //$NON-NLS-1$
			
			// Standard output is read by a thread that is given the process and told whether a
			// result is wanted; standard error is drained by a separate thread.
			ReaderThread out = new ReaderThread(proc.getInputStream(), proc, result != null);
			out.start();
			ReaderThread err = new ReaderThread(proc.getErrorStream());
			err.start();
			
			if ( result != null ) {
				result.append(out.getResult());
				output.println( result.toString());
			}
			
		}		
		catch (IOException e)
		{
			// An IOException from starting the process is printed only in debug builds; otherwise
			// the redeploy fails without any message.
			if ( DebugUtil.isDebugBuild())
				e.printStackTrace();
		}

	}

}
