/*
 * Prepares a debug session for a server web application, taking one of three paths in deploy
 * chosen by the server and debug configuration flags. With automatic configuration and no socket
 * attach, it writes a private config file into the debug temp directory from a bundled template
 * and sets the server's CONFIG property to that file. For a debug WAR deployment it edits the
 * server's own conf/resin.conf so the internal javac gets -g. Otherwise it only records where
 * compiled page sources live, and every path ends by setting SOURCE_PATH on the debug
 * configuration.
 */
package com.m7.wide.appserver.resin;

import com.m7.util.FileUtil;
import com.m7.util.StringUtil;
import com.m7.util.UrlUtil;
import com.m7.util.XmlDocumentWriter;
import com.m7.util.XmlUtil;
import com.m7.wide.LogMgr;
import com.m7.wide.appserver.AbstractDeploymentController;
import com.m7.wide.appserver.ApplicationVerifier;
import com.m7.wide.appserver.DebugConfiguration;
import com.m7.wide.appserver.DeploymentException;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.appserver.util.ConfigUtil;
import com.m7.wide.webapp.WebApp;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.MessageFormat;

import org.apache.commons.logging.Log;
import org.w3c.dom.Element;

public final class Resin3DeploymentController extends AbstractDeploymentController {
	private static Log mLog = LogMgr.getLog("debugger.core");
	
	/**
	 * In this MessageFormat pattern a doubled apostrophe yields one literal quote. The host id
	 * therefore comes out as an empty quoted string, and the web-app id as '{0}' with the value
	 * filled in. {1} is the document directory, {2} extra markup placed right after it, and {3}
	 * and {4} are the work and temp directories.
	 */
	private static final String mApplicationTemplate = 
"<host id=''''>" +
  "<web-app id=''{0}''>" +
    "<document-directory>{1}</document-directory>{2}" +

    "<!-- adds xsl to the search path -->" +
    "<class-loader><simple-loader path=\"$host-root/xsl\"/></class-loader>" +

    "<servlet-mapping url-pattern=\"/servlet/*\" servlet-name=\"invoker\"/>" +

    "<work-dir>{3}</work-dir>" +
    "<temp-dir>{4}</temp-dir>" +
  "</web-app>" +
"</host>";
	
	/**
	 * Substituted for #compilerOptions#; only the debug variant passes -g, so only debug runs
	 * compile pages with debug information.
	 */
	private static final String mDebugCompilerTemplate =
			"<javac compiler=\"internal\" args=\"-g\"/>";
		
	private static final String mCompilerTemplate =
			"<javac compiler=\"internal\" args=\"\"/>";
	
	@Override
	public void deploy(ServerConfiguration serverConfig, DebugConfiguration debugConfig) throws DeploymentException {
		Boolean autoConfig = (Boolean) serverConfig.getProperty("AUTO_CONFIG", Boolean.FALSE);
		boolean attach = debugConfig.getProperty("CONNECTOR", "UNKNOWN_CONNECTOR")
										== "SOCKET_ATTACH_CONNECTOR";

		WebApp webApp = debugConfig.getWebApp();
			
		String root = webApp.getRootUrl().getPath();
		String rootContext = webApp.getProject().getRootContext(UrlUtil.getUrlFile(webApp.getRootUrl()));
		boolean debug = (Boolean) debugConfig.getProperty("DEBUG_MODE", Boolean.FALSE);
		boolean warDeployment = (Boolean) debugConfig.getProperty("WAR_DEPLOYMENT", Boolean.FALSE);
		// Attaching to a running server is honoured only for debug or WAR runs; otherwise attach
		// is cleared so automatic configuration still applies.
		if (!debug && !warDeployment) {
			attach = false;	
		}
		
		try {
			// Generate a private config only when auto-config is on and the debugger is not
			// attaching to a server that is already running.
			if (autoConfig && !attach) {
				String resinHome = (String) serverConfig.getProperty("RESIN_HOME");
				// remove the previously deployed nitrox-webapps folder
				if (resinHome != null) {
					try {
						// The earlier deployment folder under the server home is removed; a failed
						// delete is only logged, so generation continues.
						File nitroxWebapps = new File(resinHome, "nitrox-webapps");
						if (nitroxWebapps.exists()) {
							FileUtil.deleteFolder(nitroxWebapps);
						}
					}
					catch (IOException e) {
						mLog.debug(e);
					}
				}
				
				String projectFolder = webApp.getProject().getProjectFolder().getName();
				File resin3Dir = new File(debugConfig.getTempDir(), "resin3"); 
				// Called before the per-project working directory is built under temp/resin3.
				ConfigUtil.deleteIfModified(serverConfig, resin3Dir);
				String workingDir = new File(resin3Dir, projectFolder).getPath();

		    	File confDir = new File(workingDir, "conf");
		    	confDir.mkdirs();
			    File configFile = new File(confDir, "m7.resin3.conf");
			    String templateString = FileUtil.readFile(getClass().getResourceAsStream("resources/m7.resin3.conf"));
			    
			    // Example: context "shop" becomes "/shop" and is used as the web-app id; an empty
			    // context stays empty and the id falls back to "/".
			    if (rootContext.length() > 0 && !rootContext.startsWith("/")) {
			    	rootContext = "/" + rootContext;
			    }
			    final String id = (rootContext.length() > 0) ? rootContext : "/";
			    
			    // Debug and normal runs use separate work_dbg/tmp_dbg and work/tmp directories, so
			    // classes compiled with and without -g are kept apart.
			    final String work = new File(workingDir, debug ? "work_dbg" : "work").getPath();
				final String temp = new File(workingDir, debug ? "tmp_dbg" : "tmp").getPath();

			    final String hostEntry = MessageFormat.format(mApplicationTemplate, new String[] {
			    		id,
			    		root,
			    		"",
			    		work,
			    		temp
			    });
			    
			    templateString = StringUtil.strReplaceAll(templateString, "#hostEntry#", hostEntry);
			    
			    templateString = StringUtil.strReplaceAll(templateString, "#compilerOptions#", debug ?
																				mDebugCompilerTemplate :
																				mCompilerTemplate);
				
				// write out config file
		    	
				FileUtil.writeTextFile(configFile, templateString);
				// CONFIG now names the generated file instead of the default conf/resin.conf, and
				// SOURCE_PATH points at the work directory holding compiled page sources.
				serverConfig.setProperty("CONFIG", configFile.getPath());
				debugConfig.setProperty("SOURCE_PATH", work);
			}
			else if (debug && warDeployment) {
				String resinHome = (String) serverConfig.getProperty("RESIN_HOME");
		    	File confDir = new File(resinHome, "conf");
			    File configFile = new File(confDir, "resin.conf");
			    // The server's own config is rewritten only when it lacks a javac element or its
			    // args lack -g, so a file that already has them is left untouched.
			    Element rootElem = XmlUtil.parse(configFile.toURL());
			    Element javacElm = XmlUtil.getFirstNamedElement(rootElem, "javac");
			    if (javacElm == null) {
			       	// A missing javac element is appended as the last child of the root element.
			       	javacElm = (Element) rootElem.appendChild(rootElem.getOwnerDocument().createElement("javac"));
			       	javacElm.setAttribute("compiler", "internal");
			       	javacElm.setAttribute("args", "-g");
					XmlDocumentWriter writer  = new XmlDocumentWriter();
					FileWriter fw = new FileWriter(configFile);
					writer.write(rootElem.getOwnerDocument(), fw);
				    fw.close();
			    }
			    else {
			    	String args = javacElm.getAttribute("args");
			    	if (args == null || args.indexOf("-g") < 0) {
			    		javacElm.setAttribute("args", args + " -g");
						XmlDocumentWriter writer  = new XmlDocumentWriter();
						FileWriter fw = new FileWriter(configFile);
						writer.write(rootElem.getOwnerDocument(), fw);
					    fw.close();
			    	}
			    }
			    
				String projectFolder = webApp.getProject().getProjectFolder().getName();
				String appRoot = resinHome + "/webapps/" + projectFolder;
				// For WAR deployments, generated page sources are under
				// RESIN_HOME/webapps/<project folder>/WEB-INF/work.
				debugConfig.setProperty("SOURCE_PATH", new File(new File(appRoot, "WEB-INF"), "work").getPath());
			}
			else {
				// Otherwise the web app root is used in place, e.g. root "/home/u/app" gives
				// "/home/u/app/WEB-INF/work".
				debugConfig.setProperty("SOURCE_PATH", new File(new File(root, "WEB-INF"), "work").getPath());
			}
		}
		catch (IOException e) {
			// An IOException from any branch is logged at debug level and not rethrown, so deploy
			// returns normally and SOURCE_PATH may be left unset.
			mLog.debug(e);
		}
	}
	

	
	@Override
	public ApplicationVerifier getApplicationVerifier(ServerConfiguration serverConfig, DebugConfiguration debugConfig) {
		return new Resin3ApplicationVerifier(debugConfig, serverConfig);
		
	}

	@Override
	public void updateHotDeploymentList(ServerConfiguration serverConfig, DebugConfiguration debugConfig) {
	  
	}

	@Override
	public void undeploy(ServerConfiguration serverConfig, DebugConfiguration debugConfig) throws DeploymentException {
	}


}
