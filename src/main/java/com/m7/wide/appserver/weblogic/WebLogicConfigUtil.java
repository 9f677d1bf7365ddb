package com.m7.wide.appserver.weblogic;

import com.m7.util.DebugUtil;
import com.m7.util.FileUtil;
import com.m7.util.OSUtil;
import com.m7.util.UrlUtil;
import com.m7.wide.appserver.DebugConfiguration;
import com.m7.wide.appserver.DeploymentException;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.webapp.WebApp;
import com.m7.wide.webapp.WebAppFolderMapper;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

/**
 * Utility class for processing the WebLogic configuration settings
 */
public class WebLogicConfigUtil {

	/**
	 * Returns true if the server configuration is for weblogic 9.x
	 * 
	 * @param serverConfig The server configuration
	 * @return true if the server configuration is for weblogic 9.x otherwise
	 *         false
	 */
	public static boolean isWeblogic9(ServerConfiguration serverConfig) {
		return serverConfig instanceof WebLogic9ServerConfiguration;
	}

	/**
	 * Returns the local working directory which is used by WebLogic server.
	 * 
	 * @param serverConfig The WebLogic server Configuration.
	 * @param debugConfig The web debug configuration.
	 * @return The local working directory.
	 */
	public static String getWorkingDir(ServerConfiguration serverConfig,
			DebugConfiguration debugConfig) {
		WebApp webApp = debugConfig.getWebApp();
		String projectFolder = webApp.getProject().getProjectFolder().getName();
		// The resulting layout is <tempDir>/<server unique id>/<project folder name>/work.
		File localServerDir = new File(debugConfig.getTempDir(), serverConfig
				.getServer().getUniqueId());
		File localSiteDir = new File(localServerDir, projectFolder);
		File workDir = new File(localSiteDir, "work");
		return workDir.getAbsolutePath();
	}
	
    public static String getRootContext(ServerConfiguration serverConfig, DebugConfiguration debugConfig) {
        WebApp webApp = debugConfig.getWebApp();
        String rootContext = webApp.getProject().getRootContext(UrlUtil.getUrlFile(webApp.getRootUrl()));
		
		// An empty root context is reported as "/".
		if (rootContext.length() == 0) {
			rootContext = "/";
		}
		return rootContext;
	}
	
	/**
	 * Generates the WebLogic split source deployment map file.
	 * 
	 * The WEB-INF folder is copied manually to the server local deployment
	 * directory.
	 * 
	 * @param webAppFolderMapper The web app folder mapper object
	 * @param deploymentDir The local deployment directory
	 * @param libEntries The collection of dependent library entries
	 * @throws IOException
	 * @throws DeploymentException if the user cancels the server start
	 */
	public static void generateSplitSourceMapFile(
			WebAppFolderMapper webAppFolderMapper, File deploymentDir,
			List libEntries) throws IOException, DeploymentException {

		WebAppFolderMapper.MappingInfo[] mappingInfos = webAppFolderMapper
				.getMappings();
		String projectName = webAppFolderMapper.getProjectName();
 
		File mapFile = new File(deploymentDir, WEBLOGIC_SPLIT_SRC_MAP_FILE);
		
		File tempWebRootDir = new File(deploymentDir, projectName);
		// mkdir creates one level only, so deploymentDir must already exist. A false return for an
		// existing directory is ignored.
		tempWebRootDir.mkdir();
		File tempWebInfDir = new File(tempWebRootDir, "WEB-INF");
		tempWebInfDir.mkdir();
		File tempWebInfLibDir = new File(tempWebInfDir, "lib");
		tempWebInfLibDir.mkdir();
		
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < mappingInfos.length; i++) {
			WebAppFolderMapper.MappingInfo mapInfo = mappingInfos[i];
			String sourcePath = mapInfo.getFolder().getAbsolutePath();
			String targetPath = mapInfo.getWebAppUri();
			if (targetPath.equals("/")) { 
				buf.append(escape(sourcePath));
				buf.append(" = ");
				buf.append(projectName);
				buf.append(LINE_SEPARATOR);
			} else if (targetPath.endsWith("WEB-INF")) {
				buf.append(escape(tempWebRootDir.getAbsolutePath()));
				buf.append(" = ");
				buf.append(projectName);
				buf.append(LINE_SEPARATOR);
				
				try {
					FileUtil.copyFiles(mapInfo.getFolder(), tempWebInfDir);
				} catch (IOException ioe) {
					// TODO: log a warning here
				}
			} else if (targetPath.indexOf("WEB-INF") > 0) {
				int slashIndex = targetPath.lastIndexOf("/");
				if (slashIndex >= 0) {
					// The substring keeps the leading slash, so "/WEB-INF/classes" gives
					// "/classes", which resolves to WEB-INF/classes under the temporary web root.
					// Copy failures are ignored.
					String subFolderName = targetPath.substring(slashIndex).replace('\\', '/');
					try {
						FileUtil.copyFiles(mapInfo.getFolder(), new File(tempWebInfDir, subFolderName));
					} catch (IOException ioe) {
						// TODO: log a warning here
					}
				}
			} else {
				String message = "Weblogic split source deployment does not support mapping " +
						"local content folder to arbitrary URL:\n" +
						sourcePath + " = " + targetPath +
						"\n\nPlease make sure the target URL points to web application root. e.g.:\n" +
						sourcePath + " = / \n" + 
						"\nClick OK to continue or Cancel to cancel the server starting process.";
						boolean[] results = new boolean[] {false};
						// syncExec blocks until the user answers, and the one-element array
						// carries the answer out of the Runnable. Cancel aborts before the map
						// file is written, though the temporary folders remain.
						Display.getDefault().syncExec(new Runnable() {
							public void run() {
								results[0] = MessageDialog.openConfirm(Display.getDefault()
										.getActiveShell(), "Workshop Studio", message);
							}
						});
						if (results[0] == false) {
							throw new DeploymentException("Server start canceled");	
						}					
			}
		}

		// and for the library entries (if any)
		for (int i = 0; i < libEntries.size(); i++) {
			String libEntry = (String) libEntries.get(i);
			// Separators are normalised first, so on Windows the "/" lookup fails and the
			// backslash lookup finds the file name. An entry with no separator is skipped. For
			// example, C:\lib\a.jar yields "/a.jar", mapped to <project>/WEB-INF/lib/a.jar.
			if (OSUtil.isWindows()) {
				libEntry = libEntry.replace('/', '\\');
			}
			
			if (libEntry.endsWith(".jar")) {
				int slashIndex = libEntry.lastIndexOf("/");
				if (slashIndex < 0) {
					slashIndex = libEntry.lastIndexOf("\\");
					if (slashIndex < 0) {
						continue;
					}
				}
				String jarName = libEntry.substring(slashIndex).replace('\\', '/');
				File targetJarPath = new File(tempWebInfLibDir, jarName);
				// A jar already present in WEB-INF/lib is not copied again, but its map line is
				// still written.
				if (!targetJarPath.exists()) {
					FileUtil.copyFiles(new File(libEntry), targetJarPath);
				}
				buf.append(escape(libEntry));
				buf.append(" = ");
				buf.append(escape(projectName + "/WEB-INF/lib" + jarName));
				buf.append(LINE_SEPARATOR);
				
			} else {
				// Add the folder after the target URL for WEB-INF. This folder
				// points to the
				// content folder for .class files.
				buf.append(escape(libEntry));
				buf.append(" = ");
				buf.append(
						escape(projectName + "/WEB-INF/classes"));
				buf.append(LINE_SEPARATOR);
			}
		}
		
		if (DebugUtil.isDebugBuild()) {
			System.out.println(buf.toString());
		}

		FileUtil.writeTextFile(mapFile, buf.toString());
	}

	/**
	 * Escapes the split source map file.
	 * 
	 * @param text The text value to escape.
	 * @return The escaped text value.
	 */
	public static String escape(String text) {
		StringBuffer buf = new StringBuffer();
		int length = text.length();
		for (int i = 0; i < length; i++) {
			char ch = text.charAt(i);
			// Characters from '>' to '~' need no escaping except backslash, which is doubled.
			if (ch > '=' && ch < 0x7f) {
				if (ch == '\\') {
					buf.append('\\');
				}
				buf.append(ch);
			} else {
				switch (ch) {
				case ' ':
				case '=':
				case ':':
				case '#':
				case '!':
					buf.append('\\');
					buf.append(ch);
					break;
				case '\t':
					buf.append("\\t");
					break;
				case '\n':
					buf.append("\\n");
					break;
				case '\f':
					buf.append("\\f");
					break;
				case '\r':
					buf.append("\\r");
					break;
				default:
					if ((ch >= 32) && (ch <= 126)) {
						buf.append(ch);
					} else {
						buf.append('\\');
						buf.append('u');
						buf.append(HEX_DIGITS[(ch >> 12) & 0xf]);
						buf.append(HEX_DIGITS[(ch >> 8) & 0xf]);
						buf.append(HEX_DIGITS[(ch >> 4) & 0xf]);
						buf.append(HEX_DIGITS[ch & 0xf]);
					}
					break;
				}
			}
		}
		return buf.toString();
	}

	/** WebLogic split source map file. */
	private static final String WEBLOGIC_SPLIT_SRC_MAP_FILE = ".beabuild.txt";
	/**
	 * This is the platform line separator, so the map file uses CRLF line endings on Windows.
	 */
	private final static String LINE_SEPARATOR = System
			.getProperty("line.separator");
	private final static char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
}
