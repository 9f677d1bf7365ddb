package com.m7.wide.appserver.weblogic;

import com.bea.workshop.wls.core.server.internal.util.ServerLaunchUtils;
import com.m7.util.DebugUtil;
import com.m7.util.FileUtil;
import com.m7.util.UrlUtil;
import com.m7.wide.appserver.ApplicationVerifier;
import com.m7.wide.appserver.DebugConfiguration;
import com.m7.wide.appserver.DeploymentException;
import com.m7.wide.appserver.ServerConfiguration;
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

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jst.server.core.internal.JavaServerPlugin;

/**
 * This class is used for deploying the Web application in the WebLogic server.
 * The deployment extends the simple deployment scheme of the Weblogic 8.1 server,
 * and also supports split source deployment where WebProjects folders or files 
 * present in multiple locations of the project are deployed to WebLogic server as an Exploded EAR.
 */
public class WebLogic9DeploymentController extends WebLogic81DeploymentController {
	/**
	 * Order of the top-level children of config.xml. createAppDeployment uses the names after
	 * "app-deployment" to choose where a new entry goes, so reordering or removing names moves the
	 * insert point.
	 */
	private static final String[] TOP_LEVEL_TAG_NAMES = new String[] {
			"name", 
			"notes",
			"last-modification-time",
			"active",
			"security-configuration",
			"security",
			"jta",
			"deployment-configuration",
			"wtc-server",
			"log",
			"snmp-agent",
			"root-directory",
			"console-enabled",
			"console-context-path",
			"console-extension-directory",
			"server",
			"cluster", 
			"file-t3",
			"messaging-bridge",
			"production-mode-enabled",
			"embedded-ldap",
			"administration-port-enabled",
			"administration-port",
			"archive-configuration-count",
			"config-backup-enabled",
			"configuration-version",
			"administration-m-bean-auditing-enabled",
			"configuration-audit-type",
			"cluster-constraints-enabled",
			"app-deployment",
			"library",
			"ws-reliable-delivery-policy",
			"jdbc-data-source-factory",
			"machine", 
			"xml-entity-cache",
			"xml-registry",
			"file-realm",
			"caching-realm",
			"realm",
			"password-policy",
			"custom-realm",
			"ldap-realm",
			"nt-realm",
			"rdbms-realm",
			"unix-realm",
			"jms-server",
			"virtual-host",
			"migratable-target", 
			"ejb-container",
			"web-app-container", 
			"jmx",
			"self-tuning",
			"path-service",
			"jms-bridge-destination",
			"bridge-destination",
			"shutdown-class",
			"startup-class",
			"mail-session",
			"jolt-connection-pool",
			"log-filter",
			"file-store",
			"jdbc-store",
			"jms-interop-module",
			"jms-system-resource",
			"foreign-jndi-provider",
			"admin-server-name",
			"administration-protocol",
			"wldf-system-resource",
			"jdbc-system-resource",
			"saf-agent",
			"wlec-connection-pool",
			"error-handling",
			"remote-saf-context",
			"migratable-rmi-service",
			"webservice-security",
			"jms-connection-consumer",
			"auto-deploy-for-submodules-enabled",
	};

	/**
	 * Fixed-size list view, used for indexOf and get by position.
	 */
	private static final List TOP_LEVEL_TAGS = Arrays.asList(TOP_LEVEL_TAG_NAMES);

		/**
		 * Writes one app-deployment entry with staging mode "nostage" and source-path set to the
		 * absolute location. An entry whose name equals appName exactly is replaced in place;
		 * otherwise a new one is inserted among the top-level tags.
		 */
		private void createAppDeployment(Document document, String serverName,
				String appName, File appLocation, String moduleType) {
		
			TagElem refTag = null;
			TagElem rootTag = document.getContentRootTag();
			
			TagElem appDeploymentElem = document.createTagElement(null, "app-deployment");
			ElementUtil.setTagText("name", appDeploymentElem, appName);
			ElementUtil.setTagText("target", appDeploymentElem, serverName);
			ElementUtil.setTagText("module-type", appDeploymentElem, moduleType);
			ElementUtil.setTagText("source-path", appDeploymentElem, appLocation.getAbsolutePath());
			ElementUtil.setTagText("staging-mode", appDeploymentElem, "nostage");
	
			DocFragmentElem appDeploymentFrag = new DocFragmentElem(appDeploymentElem);

			ElementIterator elemIter = ElementIteratorUtil.getTagIterator(document, "app-deployment", null);
			while (elemIter.hasNext()) {
				TagElem elem = (TagElem)elemIter.nextElement();
				String name = ElementUtil.getTagText("name", elem);
				if (name != null && name.equals(appName)) {
					// The range spans the whole element, children included, so the old entry is
					// swapped out entirely.
					Range range = new Range(elem.getModelOffset(), ElementUtil.getTotalElemLen(elem));
					document.getModifier().replace(range, appDeploymentFrag);
					// Only the first matching entry is replaced; any later entry with the same
					// name stays.
					return;
				}
			}
	
			// Insert before the first existing tag that follows "app-deployment" in config.xml order
			int index = TOP_LEVEL_TAGS.indexOf("app-deployment");
			// Always true while "app-deployment" is in the list above.
			if (index >= 0) {
				int count = TOP_LEVEL_TAGS.size();
				for (int ii = index + 1; ii < count; ++ii) {
					// The first tag found from the later-listed names becomes the reference;
					// refTag stays null when none of them is present.
					refTag = ElementIteratorUtil.getFirstTag((String)TOP_LEVEL_TAGS.get(ii), rootTag);
					if (refTag != null)
						break;
				}
			}
			rootTag.insertChildBefore(appDeploymentFrag, refTag);
		}


	/**
	 * Removes every app-deployment whose name starts with appName, so a prefix such as "_appsdir_"
	 * matches all entries that begin with it.
	 */
	private void removeAppDeployment(Document document, String serverName, 
			String appName, File appLocation) {
			
		TagElem rootTag = document.getContentRootTag();
		ElementIterator elemIter = ElementIteratorUtil.getTagIterator(document, "app-deployment", null);
		while (elemIter.hasNext()) {
			TagElem elem = (TagElem)elemIter.nextElement();
			String name = ElementUtil.getTagText("name", elem);
			if (name != null && name.startsWith(appName)) {
				rootTag.removeChild(elem);
			}
		}
	}

	/**
	 * This method is where we deploy the Web application to the WebLogic server
	 * using autoconfiguration in the server's config.xml. Single root web applications
	 * are deployed as a war module, split source web applications as an Exploded EAR.
	 * @param serverConfig the server configuration to deploy to.
	 * @param debugConfig the debug configuration to use with the deployment.
	 * @throws DeploymentException if the deployment fails for any reason.
	 */
	@Override
	public void deploy(ServerConfiguration serverConfig, DebugConfiguration debugConfig) throws DeploymentException
	{
		// Under the WLW adapter, only the default source path is passed on; config.xml and the
		// deploy folders are left untouched.
		Boolean isWLWAdapter = (Boolean)serverConfig.getProperty("IS_WLW_ADAPTER", Boolean.FALSE);
		if(isWLWAdapter)
		{
			String sourcePath = (String)serverConfig.getProperty("DEFAULT_SOURCE_PATH", "");
			debugConfig.setProperty("SOURCE_PATH", sourcePath);
			return;
		}
		
		Boolean autoConfig   = (Boolean)serverConfig.getProperty("AUTO_CONFIG", Boolean.FALSE);
		Object  oConnector   = debugConfig.getProperty("CONNECTOR", "UNKNOWN_CONNECTOR");
		boolean attach       = oConnector == "SOCKET_ATTACH_CONNECTOR";
		boolean debug        = (Boolean)debugConfig.getProperty("DEBUG_MODE", Boolean.FALSE);
		boolean warDeployment = (Boolean)debugConfig.getProperty("WAR_DEPLOYMENT", Boolean.FALSE);
		// Attaching counts only in debug mode or for war deployment; otherwise the autoconfig
		// branch below runs even with an attach connector.
		if ( !debug && ! warDeployment ) 
		{
			attach = false;
		}
			
		WebApp webApp      = debugConfig.getWebApp();
		WebProject webProject = webApp.getProject();
		WebAppFolderMapper webAppFolderMapper = webProject.getFolderMapper();

		// Use a different deployment strategy when the web app is not mapped to a single root.
		if(!webAppFolderMapper.isSingleRootMapping())
		{
			// Split source is not handled for war deployment
			if(!warDeployment) {
				// Split-source projects return here in every case, so the single-root steps below
				// never run for them.
				deploySplitSourceWebApp(serverConfig, debugConfig, webApp);
			}
			return;
		}

		String root        = webApp.getRootUrl().getPath();
		File siteDir       = new File(root);
		String domain	   = (String)serverConfig.getProperty("DOMAIN_DIRECTORY");

		// The config path is resolved under the domain directory.
		File configFile = new File(domain, "config/config.xml");

		String serverName  = (String)serverConfig.getProperty("SERVER_NAME", "myserver");
		
		// Only when autoconfig is on and not attaching is the app written into config.xml.
		if(autoConfig && !attach)
		{
			String sourcePath = getSourcePath(webApp, serverConfig, debugConfig, debug); 
			debugConfig.setProperty("SOURCE_PATH", sourcePath);

			File sourceFilesDir = new File(sourcePath);
			// Clean source path in case of development debug
			if(debug && sourceFilesDir.isDirectory())
			{
				// In debug mode, every .class and .java file under the extract folder is deleted,
				// recursively, before deploying.
				List classFiles = FileUtil.getFiles(sourceFilesDir, ".class", true);
				for ( int ii = 0, count = classFiles.size(); ii < count; ++ii ) 
				{
					File file = (File)classFiles.get(ii);
					file.delete();
				}
				
				List classFiles2 = FileUtil.getFiles(sourceFilesDir, ".java", true);
				for ( int ii = 0, count = classFiles2.size(); ii < count; ++ii ) 
				{
					File file = (File)classFiles2.get(ii);
					file.delete();
				}
			}
			// Delete old wars from the autodeploy directory
			File autoDeployDir = new File(domain, "autodeploy");
			// Every .war under autodeploy is deleted, recursively, not just earlier copies of this
			// app.
			List warFiles = FileUtil.getFiles(autoDeployDir, ".war", true);
			for ( int ii = 0, count = warFiles.size(); ii < count; ++ii ) 
			{
				File file = (File)warFiles.get(ii);
				file.delete();
			}
			
			Document document = null;

			try {
				document = DocumentFactory.createDocument(configFile.toURL(), webApp);
				// Old entries are removed before the new one is added. The second call removes
				// every name starting with "_appsdir_".
				removeAppDeployment(document, serverName, "__nitrox_autoconfig_deployment__", siteDir);
				removeAppDeployment(document, serverName, "_appsdir_", siteDir);

				String moduleType = "war";

				// undeploy removes entries by this same name, so both places must use it.
				createAppDeployment(document, serverName, "__wstudio_autoconfig_deployment__", siteDir, moduleType);

				String configText = document.getText().toString();
				FileUtil.writeTextFile(configFile, configText);
			} catch (IOException ioe) {
				throw new DeploymentException(ioe);
			} catch (DocumentException e) {
				throw new DeploymentException(e);
			}
		}
		else
		{
			try {
				Document document = DocumentFactory.createDocument(configFile.toURL(), webApp);
				// Without autoconfig, or when attaching, the generated entries are removed so the
				// server does not keep deploying them.
				removeAppDeployment(document, serverName, "__nitrox_autoconfig_deployment__", siteDir);
				removeAppDeployment(document, serverName, "__wstudio_autoconfig_deployment__", siteDir);

				String configText = document.getText().toString();
				FileUtil.writeTextFile(configFile, configText);
			} catch ( Exception ioe ) {
				ioe.printStackTrace();
			}

			// Computed with debug false; an existing SOURCE_PATH is kept as is.
			debugConfig.setProperty("SOURCE_PATH", getSourcePath(webApp, serverConfig, debugConfig, false));
		}
	}

	/**
	 * Builds an exploded EAR in "workshop-auto-deployment" under the plugin state location and
	 * points config.xml at it. Nothing happens unless autoconfig is on and not attaching.
	 */
	private void deploySplitSourceWebApp(ServerConfiguration serverConfig, DebugConfiguration debugConfig, WebApp webApp) throws DeploymentException 
	{
		Boolean autoConfig   = (Boolean)serverConfig.getProperty("AUTO_CONFIG", Boolean.FALSE);
		Object  oConnector   = debugConfig.getProperty("CONNECTOR", "UNKNOWN_CONNECTOR");
		boolean attach       = oConnector == "SOCKET_ATTACH_CONNECTOR";
		boolean debug        = (Boolean)debugConfig.getProperty("DEBUG_MODE", Boolean.FALSE);

		String domain	     = (String)serverConfig.getProperty("DOMAIN_DIRECTORY");
		File configFile = new File(domain, "config/config.xml");
		String serverName  = (String)serverConfig.getProperty("SERVER_NAME", "myserver");
		String projectName = webApp.getProject().getProjectName();
		
		File tempDir = JavaServerPlugin.getInstance().getStateLocation().toFile();
		File deploymentDir = new File(tempDir, "workshop-auto-deployment");

		if(autoConfig && !attach)
		{
			// delete all inner deployment folders
			if(deploymentDir.exists())
			{
				try {
					// The folder is rebuilt from scratch each time; a failed delete is ignored,
					// and the new files are then written over what is left.
					FileUtil.deleteFolder(deploymentDir);
				} catch (IOException e) {
					// ignore
				}
			}
				
			deploymentDir.mkdir();
			// create mapping file
			WebAppFolderMapper webAppFolderMapper = webApp.getProject().getFolderMapper();		
			try {
				// get actual jar dependencies
				List webAppLibEntries = checkWebAppLlibEntries(projectName);	
				// generate split-source file
				WebLogicConfigUtil.generateSplitSourceMapFile(webAppFolderMapper, deploymentDir, webAppLibEntries);
			} catch (IOException e1) {
				// If the map file cannot be written, deployment still continues.
				e1.printStackTrace();
			}
			
			// Add META-INF/application.xml file
			createApplicationXml(deploymentDir, webApp);
			
			// getSourcePath returns SOURCE_PATH unchanged when it is already set.
			String sourcePath = getSourcePath(webApp, serverConfig, debugConfig, debug); 
			debugConfig.setProperty("SOURCE_PATH", sourcePath);

			File sourceFilesDir = new File(sourcePath);
			// Clean source path in case of development debug
			if(debug && sourceFilesDir.isDirectory())
			{
				List classFiles = FileUtil.getFiles(sourceFilesDir, ".class", true);
				for ( int ii = 0, count = classFiles.size(); ii < count; ++ii ) 
				{
					File file = (File)classFiles.get(ii);
					file.delete();
				}
				
				List classFiles2 = FileUtil.getFiles(sourceFilesDir, ".java", true);
				for ( int ii = 0, count = classFiles2.size(); ii < count; ++ii ) 
				{
					File file = (File)classFiles2.get(ii);
					file.delete();
				}
			}
			// Delete old wars from the autodeploy directory
			File autoDeployDir = new File(domain, "autodeploy");
			List warFiles = FileUtil.getFiles(autoDeployDir, ".war", true);
			for ( int ii = 0, count = warFiles.size(); ii < count; ++ii ) 
			{
				File file = (File)warFiles.get(ii);
				file.delete();
			}
			
			Document document = null;

			try {
				document = DocumentFactory.createDocument(configFile.toURL(), webApp);
				removeAppDeployment(document, serverName, "__nitrox_autoconfig_deployment__", deploymentDir);
				removeAppDeployment(document, serverName, "_appsdir_", deploymentDir);

				String moduleType = "ear";

				// Same entry name as single-root deployment, but module type "ear" and a source
				// path pointing at the generated folder.
				createAppDeployment(document, serverName, "__wstudio_autoconfig_deployment__", deploymentDir, moduleType);

				String configText = document.getText().toString();
				FileUtil.writeTextFile(configFile, configText);
			} catch (IOException ioe) {
				throw new DeploymentException(ioe);
			} catch (DocumentException e) {
				throw new DeploymentException(e);
			}
		}
	}

	/**
	 * Turns the newline-separated workspace paths from checkProjectBuildPath into filesystem
	 * paths. An empty or null result gives an empty list.
	 */
	private List checkWebAppLlibEntries(String projectName) {
		ArrayList ret = new ArrayList();
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
		if(project != null)
		{
			String cpOutsideWEBINF = ServerLaunchUtils.checkProjectBuildPath(project);
			if(cpOutsideWEBINF != null && cpOutsideWEBINF.length() > 0)
			{
				StringTokenizer tokenizer = new StringTokenizer(cpOutsideWEBINF, "\n");
				while (tokenizer.hasMoreTokens()) {
					String strWsPath = tokenizer.nextToken();
					Path wsPath = new Path(strWsPath);
				  // JDT return abstract path (absolute/relative) : convert to absolute.
					if(wsPath.segmentCount() == 1)
					{
						ret.add(ResourcesPlugin.getWorkspace().getRoot().getProject(wsPath.lastSegment()).getLocation().toString());
					}
					else
					{
						IPath location = ResourcesPlugin.getWorkspace().getRoot().getFile(wsPath).getLocation();
						if(location != null)
						{
							ret.add(location.toString());
						} 
						else
						{
							// No local location: fall back to the URI path, then to the workspace
							// path as given.
							URI uri = ResourcesPlugin.getWorkspace().getRoot().getFile(wsPath).getLocationURI();
							if ( uri != null ) {
								ret.add(uri.getPath());
							} else {
								ret.add(wsPath.toPortableString());
							}
						}
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Writes META-INF/application.xml, which declares one web module: web-uri is the project name
	 * and context-root is the project context root.
	 */
	private void createApplicationXml(File deploymentDir, WebApp webApp) {
		File metaInfDir = new File(deploymentDir, "META-INF");
		metaInfDir.mkdir();
		// mkdir returns false when the folder already exists, so existence is checked instead.
		if(metaInfDir.exists())
		{
			File appXmlFile = new File(metaInfDir, "application.xml");
			String xmlTemplate = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
				"<application id=\"Application_ID\" version=\"1.4\" xmlns=\"http://java.sun.com/xml/ns/j2ee\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://java.sun.com/xml/ns/j2ee http://java.sun.com/xml/ns/j2ee/application_1_4.xsd\">\n" +
				"  <display-name>__wstudio_autoconfig_deployment__</display-name>\n" +
				"  <module id=\"WebModule__wstudio_autoconfig_deployment__\">\n" +
				"    <web>\n" +
				"\t  <web-uri>{0}</web-uri>\n" +
				"        <context-root>{1}</context-root>\n" +
				"    </web>\n" +
				"  </module>\n" +
				"</application>\n";
			MessageFormat formatter = new MessageFormat(xmlTemplate);
			String webAppName = webApp.getProject().getProjectName();
			String contextRoot = webApp.getProject().getContextRoot();
			Object args[] = new Object[] { webAppName, contextRoot};
			// The arguments are strings, so they are inserted without number or date formatting.
			String appXml = formatter.format(args);
			try {
				// write application.xml file
				FileUtil.writeTextFile(appXmlFile, appXml);
			} catch (IOException e) {
				// A failed write is only printed; the EAR is then missing its descriptor.
				e.printStackTrace();
			}
		}
	}

	
	/**
	 * This method is used for single root sources for source path
	 * Used for both autoconfig and non autoconfig deployment for deciding the source path of the web application
	 * If we are deploying as "Autoconfig" we need to have the source path properly associated with the source line map
	 * If we are not in Autoconfig then source path needs to be appropriately associated with the web application source. 
	 * @param app the application for which source path is required.
	 * @param serverConfig the server configuration where deployment is being done.
	 * @param debugConfig the configuration for debug.
	 * @param debug <CODE>true</CODE> if in debug mode.
	 * @return the source path for the web application
	 */
	public String getSourcePath(WebApp app, ServerConfiguration serverConfig, DebugConfiguration debugConfig, boolean debug)
	{		
		// A SOURCE_PATH already set on the debug configuration always wins.
		String sourcePath = (String)debugConfig.getProperty("SOURCE_PATH");
		if ( sourcePath != null )
		  return sourcePath;

		File root = UrlUtil.getUrlFile(app.getRootUrl());
		// Empty string when the root URL does not map to a file.
		if(root == null)
			return "";
		
		File projectFolder = app.getProject().getProjectFolder();
		
		// Example: root "site", project folder "proj", server "myserver", debug on gives
		// <domain>/myserver/.wlnotdelete/extract/myserver_proj_dbg_nitrox_site_dbg_nitrox.
		String webAppName = root.getName() + (debug ? "_dbg_nitrox" : "_nitrox");
		String applicationName = projectFolder.getName() + (debug ? "_dbg_nitrox" : "_nitrox");	
		String domainDirectory = (String)serverConfig.getProperty("DOMAIN_DIRECTORY");
		String serverName = (String)serverConfig.getProperty("SERVER_NAME", "myserver");
		if(domainDirectory != null)
		{			
			File domainServer = new File(new File(domainDirectory), serverName);
			File appDir = new File(new File(new File(domainServer,".wlnotdelete"), "extract"), 
				serverName + "_" + applicationName + "_" + webAppName);
			return appDir.getPath();
		}

		return "";
	}


	// SOURCE_PATH is not assigned in autoconfig mode. 
	/**
	 * This method is used to undeploy web application from the config.xml
	 * It is also used for finding out the source path where the autoconfig is not done.
	 * @param serverConfig the server configuration to undeploy from.
	 * @param debugConfig the debug configuration for the application.
	 */
	@Override
	public void undeploy(ServerConfiguration serverConfig, DebugConfiguration debugConfig)
	{
		Boolean autoConfig   = (Boolean)serverConfig.getProperty("AUTO_CONFIG", Boolean.FALSE);
		Object  oConnector   = debugConfig.getProperty("CONNECTOR", "UNKNOWN_CONNECTOR");
		boolean attach       = oConnector == "SOCKET_ATTACH_CONNECTOR";
		
		WebApp webApp      = debugConfig.getWebApp();

		String root        = webApp.getRootUrl().getPath();
		File siteDir       = new File(root);

		String domain         = (String)serverConfig.getProperty("DOMAIN_DIRECTORY");
		File configFile = new File(domain, "config/config.xml");

		// Mirrors deploy: entries are removed from config.xml only when autoconfig is on and not
		// attaching.
		if(autoConfig && !attach)
		{
			String serverName  = (String)serverConfig.getProperty("SERVER_NAME", "myserver");

			try {
				Document document = DocumentFactory.createDocument(configFile.toURL(), webApp);
				removeAppDeployment(document, serverName, "__nitrox_autoconfig_deployment__", siteDir);
				removeAppDeployment(document, serverName, "__wstudio_autoconfig_deployment__", siteDir);
				String configText = document.getText().toString();
				FileUtil.writeTextFile(configFile, configText);
			} catch (IOException ioe) {
				ioe.printStackTrace();
			} catch (DocumentException e) {
				e.printStackTrace();
			}
		}
		else
		{
			debugConfig.setProperty("SOURCE_PATH", getSourcePath(webApp, serverConfig, debugConfig, false));
		}
	}

	
	/**
	 * This method is used to redeploy the Web application
	 * to the WebLogic Server
	 * @param serverConfig the server to which deployment is being done
	 * @param debugConfig the debug configuration for the application.
	 * @throws DeploymentException if the redeployment could not be done.
	 */
	@Override
	public void redeploy(ServerConfiguration serverConfig, DebugConfiguration debugConfig) throws DeploymentException
	{
		// Reads WAR_DEPLOYMENT from the server configuration; a null or false value makes redeploy
		// do nothing.
		Boolean explodedDeployment = 
			(Boolean)serverConfig.getProperty("WAR_DEPLOYMENT");
		if ( explodedDeployment != null && explodedDeployment ) {
			reDeployAutoGeneratedEarApp(serverConfig, debugConfig);
		}
	}


	/**
	 * This method redeploys the web application as an Autoconfig generated Ear file
	 * @param serverConfig the server configuration for the deployment.
	 * @param debugConfig the debug configuration for the application.
	 */
	private static void reDeployAutoGeneratedEarApp(ServerConfiguration serverConfig,
		DebugConfiguration debugConfig) {
			
		StringBuffer buf = new StringBuffer();
		WebApp webApp = debugConfig.getWebApp();
		WebProject webProject = webApp.getProject();
		WebAppFolderMapper webAppFolderMapper = webProject.getFolderMapper();
		URL url = webAppFolderMapper.resolveUri("/WEB-INF");	
		// Copies WEB-INF only for split-source projects whose WEB-INF resolves to a folder not
		// named WEB-INF.
		if(!webAppFolderMapper.isSingleRootMapping() && !url.getPath().endsWith("WEB-INF"))
		{
			// Copy the WEB-INF source files into the "inner" deployment folder.
			File srcFolder = new File(url.getPath());
			String deploymentFolder = (String)debugConfig.getProperty("WLW_DEPLOYMENT_FOLDER", "");
			File deploymentDir = new File(deploymentFolder);
			// The copy is skipped when WLW_DEPLOYMENT_FOLDER does not name an existing folder.
			if(deploymentDir.exists())
			{
				File webAppFolder = new File(deploymentDir, webProject.getProjectName());
				File webInfFolder = new File(webAppFolder, "WEB-INF");
				
				try {
					FileUtil.copyFiles(srcFolder, webInfFolder);
				} catch (IOException e) {
					e.printStackTrace();
				}				
			}
		}
		
		// Inherited redeploy under a fixed application name; output collected in buf is printed
		// only in debug builds.
		redeploy(serverConfig, "_workshop_auto_generated_ear_", "", buf);

		if(DebugUtil.isDebugBuild())
			System.out.println(buf.toString());
	}
	
	@Override
	public ApplicationVerifier getApplicationVerifier(ServerConfiguration serverConfig, DebugConfiguration debugConfig)  {
		return new WebLogicApplicationVerifier(debugConfig, serverConfig);
	}

}
