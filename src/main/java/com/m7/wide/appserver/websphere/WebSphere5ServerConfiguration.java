/*
 * Holds the property map that describes how to launch and debug a WebSphere 5 application server,
 * and fills in any value the caller leaves out by looking in the install directory named by
 * WAS_HOME. The constructor, loadDefaults, initFrom and loadFromElement each gather a map of
 * explicit values and pass it to init. init rebuilds mPropertyMap from built-in defaults, an
 * optional preferences file in the user's home, those explicit values, and then derived paths.
 * Cell, node and server names are found by walking the config/cells tree on disk. saveAsElement
 * and loadFromElement round-trip a subset of the keys through XML, and the rest are derived again
 * on load.
 */
package com.m7.wide.appserver.websphere;

import com.m7.util.FileUtil;
import com.m7.util.OSUtil;
import com.m7.wide.LogMgr;
import com.m7.wide.appserver.AbstractServerConfiguration;
import com.m7.wide.appserver.ApplicationServer;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.appserver.Validator;
import com.m7.wide.appserver.util.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Fills the inherited mPropertyMap and mAppServer fields; the validator is the only state this
 * class adds.
 */
public class WebSphere5ServerConfiguration extends AbstractServerConfiguration {
	
	// Path separator
	private static final String PATH_SEPARATOR = System.getProperty("path.separator");
	
	/** Logger object */
	private static Log mLog = LogMgr.getLog("debugger.core");
	
	/**
	 * Keys under which values are stored in the property map, and the names that saveAsElement and
	 * loadFromElement use for them in the saved XML.
	 */
	public static final String WAS_HOME = "WAS_HOME"; 
	public static final String JAVA_HOME = "JAVA_HOME";
	public static final String WAS_CELL = "WAS_CELL";
	public static final String WAS_NODE = "WAS_NODE";
	public static final String SERVER_NAME = "SERVER_NAME";
	public static final String ITP_LOC = "ITP_LOC";
	public static final String CONFIG_ROOT = "CONFIG_ROOT";
	public static final String CLIENTSAS = "CLIENTSAS";
	public static final String CLIENTSOAP = "CLIENTSOAP";
	public static final String WAS_EXT_DIRS = "WAS_EXT_DIRS";
	public static final String WAS_BOOTCLASSPATH = "WAS_BOOTCLASSPATH";
	public static final String WAS_CLASSPATH = "WAS_CLASSPATH";
	public static final String WAS_PATH = "WAS_PATH";
	public static final String QUALIFYNAMES= "QUALIFYNAMES";
	public static final String CLOUDSCAPE_HOME = "CLOUDSCAPE_HOME";
	public static final String USER_INSTALL_PROP = "USER_INSTALL_PROP";
	public static final String STDOUT_LOG = "STDOUT_LOG";
	public static final String STDERR_LOG = "STDERR_LOG";
	/**
	 * Separator appended after every argument in the VM and server parameter strings, so both
	 * strings end with a space.
	 */
	public static final String SPACE = " ";
    
	/**
	 * Created once in the constructor and kept for the lifetime of this configuration.
	 */
	private Validator mValidator;
    
    /**
     * Creates a new configuration.
     * @param appServer the <code>ApplicationServer</code> type
     */
    WebSphere5ServerConfiguration(ApplicationServer appServer) {
        // init runs before mAppServer is assigned, so nothing in init may rely on the server; the
        // validator is built last, when the map is already filled.
        init(null);
        mAppServer = appServer;
        mValidator = new WebSphere5Validator(this);
    }
    
	/* (non-Javadoc)
	 * @see com.m7.wide.appserver.ServerConfiguration#init(java.util.Map)
	 */
	public void init(Map properties) {
		
		// A fresh map is made on every call, so nothing set by an earlier init survives unless it
		// comes back through the file or the properties argument.
		mPropertyMap = new HashMap();
		
		// Main class
		mPropertyMap.put("MAIN_CLASS", "com.ibm.ws.runtime.WsServer");
		
		// Fixed defaults; the preferences file or the caller's properties, applied below, can
		// replace them.
		mPropertyMap.put("DEFAULT_URL", "http://localhost:9080");
	
		mPropertyMap.put("PAGE_CONTEXT_CLASS", "org.apache.jasper.runtime.PageContextImpl");
		
		/** Maximum number of times to attempt to kill the process (stop(), restart()) */
		mPropertyMap.put("MAX_WAIT_FOR_DEATH_ATTEMPTS", new Integer(60));
		
		// Load default properties from a preferences file if it is there
		load();
		
		// Precedence so far is built-in defaults, then the preferences file, then these explicit
		// values; derived defaults below only fill keys still missing, except where a flag forces
		// a rebuild.
		if (properties != null) {
			mPropertyMap.putAll(properties);
		}
		
		// Default is to autoconfig everything
		Boolean autoConfig = (Boolean) mPropertyMap.get("AUTO_CONFIG");
		// A missing flag defaults to TRUE, but loadFromElement turns an absent element into FALSE
		// with Boolean.valueOf, so the default only applies when the key is truly absent.
		if (autoConfig == null) {
			autoConfig = Boolean.TRUE;
			mPropertyMap.put("AUTO_CONFIG", autoConfig);
		}
		
		// Default is to use default classpath
		Boolean defaultClasspath = (Boolean) mPropertyMap.get("DEFAULT_CLASSPATH");
		if (defaultClasspath == null) {
			defaultClasspath = Boolean.TRUE;
			mPropertyMap.put("DEFAULT_CLASSPATH", defaultClasspath);
		}
		
		// Default is to use default server arguments and VM parameters
		Boolean defaultArguments = (Boolean) mPropertyMap.get("USE_DEFAULT_ARGUMENTS");
		if (defaultArguments == null) {
			defaultArguments = Boolean.TRUE;
			mPropertyMap.put("USE_DEFAULT_ARGUMENTS", defaultArguments);
		}
		
		// The host name is looked up once here and used as the fallback for both the cell and the
		// node names.
		String wasHome = (String) mPropertyMap.get(WAS_HOME);
		String hostName = getHostName();
		
		String configRoot = (String) mPropertyMap.get(CONFIG_ROOT);
		// With AUTO_CONFIG true the stored CONFIG_ROOT is replaced by WAS_HOME/config even when
		// one was given; otherwise it is derived only when it is missing and WAS_HOME is known.
		if (autoConfig || (configRoot == null && wasHome != null)) {
			configRoot = new File(wasHome, "config").getPath();
			mPropertyMap.put(CONFIG_ROOT, configRoot);
		}
		
		String wasCell = (String) mPropertyMap.get(WAS_CELL);
		// The cell becomes the first entry under config/cells that contains a nodes directory;
		// File.listFiles gives no guaranteed order, so with several such cells the pick depends on
		// the file system, and with none the host name stays.
		if (wasCell == null) {
			wasCell = hostName;
			if (configRoot != null) {
				File cellsDir = new File(configRoot, "cells");
				File[] cells = cellsDir.listFiles();
				if (cells != null) {
					int n = cells.length;
					for (int i = 0; i < n; i++) {
						File nodes = new File(cells[i], "nodes");
						if (nodes.exists() && nodes.isDirectory()) {
							wasCell = cells[i].getName();
							break;
						}
					}
				}
			}
			mPropertyMap.put(WAS_CELL, wasCell);
		}
		
		String wasNode = (String) mPropertyMap.get(WAS_NODE);
		// The node search uses the cell just chosen. For example, with
		// config/cells/c1/nodes/n1/servers present, WAS_NODE becomes n1; if nothing matches, the
		// host name is kept.
		if (wasNode == null) {
			wasNode = hostName;
			if (wasCell != null && configRoot != null) {
				File nodesDir = new File(new File(new File(configRoot, "cells"), wasCell), "nodes");
				File[] nodes = nodesDir.listFiles();
				if (nodes != null) {
					int n = nodes.length;
					for (int i = 0; i < n; i++) {
						File servers = new File(nodes[i], "servers");
						if (servers.exists() && servers.isDirectory()) {
							wasNode = nodes[i].getName();
							break;
						}
					}
				}
			}
			mPropertyMap.put(WAS_NODE, wasNode);
		}
		
		String serverName = (String) mPropertyMap.get(SERVER_NAME);
		// The first directory under the node's servers folder names the server, with "server1" as
		// the fallback when none is found or the folder cannot be listed.
		if (serverName == null) {
			serverName = "server1";
			if (wasNode != null && configRoot != null) {
				File serversDir = new File(new File(new File(new File(new File(configRoot, "cells"), wasCell), "nodes"), wasNode), "servers");
				File[] servers = serversDir.listFiles();
				if (servers != null) {
					int n = servers.length;
					for (int i = 0; i < n; i++) {
						File server = servers[i];
						if (server.exists() && server.isDirectory()) {
							serverName = server.getName();
							break;
						}
					}
				}
			}
			mPropertyMap.put(SERVER_NAME, serverName);
		}
		
		// Every path below is built from WAS_HOME, so the whole block is skipped when WAS_HOME is
		// unset or is not an existing directory.
		if (wasHome != null && new File(wasHome).isDirectory()) {
			
			mPropertyMap.put("SERVER_HOME", wasHome);
			
			// JAVA_HOME must be stored before buildCompilerClassPath runs, because that method
			// reads it back from the map and asserts it is non-null.
			String javaHome = (String) mPropertyMap.get(JAVA_HOME);
			if (javaHome == null) {
				javaHome = new File(wasHome, "java").getPath();
				mPropertyMap.put(JAVA_HOME, javaHome);
			}
			
			String compilerClasspath = (String) mPropertyMap.get("COMPILER_CLASSPATH");
			if (compilerClasspath == null) {
				compilerClasspath = buildCompilerClassPath();
				mPropertyMap.put("COMPILER_CLASSPATH", compilerClasspath);
			}
			
			// ITP_LOC is computed before WAS_EXT_DIRS because buildWasExtdDirs puts the ejbdeploy
			// runtime folder under it on the extension path.
			String itpLoc = (String) mPropertyMap.get(ITP_LOC);
			if (itpLoc == null) {
				itpLoc = new File(new File(wasHome, "deploytool"), "itp").getPath();
				mPropertyMap.put(ITP_LOC, itpLoc);
			}
			
			String clientSas = (String) mPropertyMap.get(CLIENTSAS);
			if (clientSas == null) {
				// Backslashes become forward slashes so the value is usable as a file: URL on
				// Windows, for example C:\WAS\properties\sas.client.props becomes
				// file:C:/WAS/properties/sas.client.props.
				clientSas = "-Dcom.ibm.CORBA.ConfigURL=file:" + new File(new File(wasHome, "properties"), "sas.client.props").getPath().replaceAll("\\\\", "/");
				mPropertyMap.put(CLIENTSAS, clientSas);
			}
			
			String clientSoap = (String) mPropertyMap.get(CLIENTSOAP);
			if (clientSoap == null) {
				clientSoap = "-Dcom.ibm.SOAP.ConfigURL=file:" + new File(new File(wasHome, "properties"), "soap.client.props").getPath().replaceAll("\\\\", "/");
				mPropertyMap.put(CLIENTSOAP, clientSoap);
			}
			
			String wasExtDirs = (String) mPropertyMap.get(WAS_EXT_DIRS);
			if (wasExtDirs == null) {
				wasExtDirs = buildWasExtdDirs(wasHome, javaHome, itpLoc);
				mPropertyMap.put(WAS_EXT_DIRS, wasExtDirs);
			}
			
			String wasBootclasspath = (String) mPropertyMap.get(WAS_BOOTCLASSPATH);
			if (wasBootclasspath == null) {
				wasBootclasspath = new File(new File(new File(new File(javaHome, "jre"), "lib"), "ext"), "ibmorb.jar").getPath();
				mPropertyMap.put(WAS_BOOTCLASSPATH, wasBootclasspath);
			}
			
			String defaultSourcePath = (String) mPropertyMap.get("DEFAULT_SOURCE_PATH");
			if (defaultSourcePath == null) {
				defaultSourcePath = new File(wasHome, "temp").getPath();
				mPropertyMap.put("DEFAULT_SOURCE_PATH", defaultSourcePath);
			}
			
			// Default classpath contains the server startup classes and the properties folder.
			String classpath = (String) mPropertyMap.get("CLASSPATH");
			// When DEFAULT_CLASSPATH is true a stored CLASSPATH is discarded and rebuilt, so a
			// user classpath only takes effect when that flag is false.
			if (classpath == null || defaultClasspath) {
				classpath = buildWasClassPath(wasHome);
				mPropertyMap.put("CLASSPATH", classpath);
			}
			// WAS_CLASSPATH always mirrors CLASSPATH, whether it was rebuilt or kept.
			mPropertyMap.put(WAS_CLASSPATH, classpath);
			
			String wasPath = (String) mPropertyMap.get(WAS_PATH);
			// WAS_PATH follows the same rule as CLASSPATH and is rebuilt whenever
			// DEFAULT_CLASSPATH is true.
			if (wasPath == null || defaultClasspath) {
				wasPath = buildWasPath(wasHome, javaHome);
				mPropertyMap.put(WAS_PATH, wasPath);
			}
			
			String cloudscapeHome = (String) mPropertyMap.get(CLOUDSCAPE_HOME);
			if (cloudscapeHome == null) {
				cloudscapeHome = new File(wasHome, "cloudscape").getPath();
				mPropertyMap.put(CLOUDSCAPE_HOME, cloudscapeHome);
			}
			
			String stdoutLog = (String) mPropertyMap.get(STDOUT_LOG);
			if (stdoutLog == null) {
				// Log paths use the server name resolved above, for example
				// WAS_HOME/logs/server1/SystemOut.log.
				stdoutLog = new File(new File(new File(wasHome, "logs"), serverName), "SystemOut.log").getPath();
				mPropertyMap.put(STDOUT_LOG, stdoutLog);
			}
			
			String stderrLog = (String) mPropertyMap.get(STDERR_LOG);
			if (stderrLog == null) {
				stderrLog = new File(new File(new File(wasHome, "logs"), serverName), "SystemErr.log").getPath();
				mPropertyMap.put(STDERR_LOG, stderrLog);
			}
		}
		
		// This runs after the WAS_HOME block because buildVmArguments looks up WAS_BOOTCLASSPATH,
		// WAS_EXT_DIRS and ITP_LOC, which that block stores; with USE_DEFAULT_ARGUMENTS true,
		// saved parameters are replaced.
		String vmParameters = (String) mPropertyMap.get("VM_PARAMETERS");
		if (vmParameters == null || defaultArguments) {
			vmParameters = buildVmArguments(wasHome, (String) mPropertyMap.get(JAVA_HOME));
			mPropertyMap.put("VM_PARAMETERS", vmParameters);
		}
		
		String serverParameters = (String) mPropertyMap.get("SERVER_PARAMETERS");
		if (serverParameters == null || defaultArguments) {
			// Built from the CONFIG_ROOT, WAS_CELL, WAS_NODE and SERVER_NAME stored above, so it
			// has to come after the discovery steps.
			serverParameters = buildServerParameters();
			mPropertyMap.put("SERVER_PARAMETERS", serverParameters);
		}
		
		String name = (String) mPropertyMap.get("NAME");
        if(name == null){
			mPropertyMap.put("NAME", WebSphere5ApplicationServer.name()); 
        }
	}
	
	/**
	 * @return the local host name, or "localhost" if it cannot be resolved
	 */
	private String getHostName() {
		String hostName = "localhost";
		try {
			// getLocalHost can throw UnknownHostException when the local name does not resolve;
			// the exception is logged at debug level only and "localhost" is returned.
			InetAddress address = InetAddress.getLocalHost();
			hostName = address.getHostName();
		}
		catch (UnknownHostException e) {
            mLog.debug("Cannot find host name", e);
		}
		return hostName;
	}
	
	/**
	 * Entries are WAS bin, the JDK bin and jre/bin, the current JVM's java.library.path, then /bin
	 * and /java/bin, each followed by a separator, so the result ends with one.
	 */
	private String buildWasPath(String wasHome, String javaHome) {
		StringBuffer result = new StringBuffer();
		result.append(new File(wasHome, "bin").getPath()).append(File.pathSeparator);
		result.append(new File(javaHome, "bin").getPath()).append(File.pathSeparator);
		result.append(new File(new File(javaHome, "jre"), "bin").getPath()).append(File.pathSeparator);
        result.append(System.getProperty("java.library.path")).append(File.pathSeparator);
		result.append(new File("/", "bin").getPath()).append(File.pathSeparator);
		result.append(new File(new File("/", "java"), "bin").getPath()).append(File.pathSeparator);
		return result.toString();
	}
	
	/**
	 * Unlike the other builders, this one leaves no trailing separator; the properties folder
	 * comes first, then the four bootstrap jars.
	 */
	private String buildWasClassPath(String wasHome) {
		StringBuffer result = new StringBuffer();
		result.append(new File(wasHome, "properties").getPath()).append(File.pathSeparator);
		result.append(new File(new File(wasHome, "lib"), "bootstrap.jar").getPath()).append(File.pathSeparator);
		result.append(new File(new File(wasHome, "lib"), "j2ee.jar").getPath()).append(File.pathSeparator);
		result.append(new File(new File(wasHome, "lib"), "lmproxy.jar").getPath()).append(File.pathSeparator);
		result.append(new File(new File(wasHome, "lib"), "urlprotocols.jar").getPath());
		return result.toString();
	}
	
	/**
	 * The last entry, /java/lib, is resolved against the file-system root rather than against
	 * javaHome; every entry, including the last, is followed by a separator.
	 */
	private String buildWasExtdDirs(String wasHome, String javaHome, String itpLoc) {
		StringBuffer result = new StringBuffer();
		result.append(new File(javaHome, "lib").getPath()).append(File.pathSeparator);
		result.append(new File(wasHome, "classes").getPath()).append(File.pathSeparator);
		result.append(new File(wasHome, "lib").getPath()).append(File.pathSeparator);
		result.append(new File(new File(wasHome, "lib"), "ext").getPath()).append(File.pathSeparator);
		result.append(new File(new File(wasHome, "web"), "help").getPath()).append(File.pathSeparator);
		result.append(new File(new File(new File(itpLoc, "plugins"), "com.ibm.etools.ejbdeploy"), "runtime").getPath()).append(File.pathSeparator);
		result.append(new File(new File("/", "java"), "lib").getPath()).append(File.pathSeparator);
		return result.toString();
	}
	
	/**
	 * Produces the launch arguments in a fixed order, for example "\"/opt/was/config\" cell1 node1
	 * server1 ", with only the config root quoted so that a path containing spaces stays one
	 * argument.
	 */
	private String buildServerParameters() {
		StringBuffer parameters = new StringBuffer();
		parameters.append("\"").append(getProperty(CONFIG_ROOT)).append("\"").append(SPACE);
		parameters.append(getProperty(WAS_CELL)).append(SPACE);
		parameters.append(getProperty(WAS_NODE)).append(SPACE);
		parameters.append(getProperty(SERVER_NAME)).append(SPACE);
		return parameters.toString();
	}
	
	private String buildVmArguments(String wasHome, String javaHome) {
		StringBuffer parameters = new StringBuffer();
		// The heap limit is fixed here and cannot be set apart from VM_PARAMETERS.
		parameters.append("-Xmx256M").append(SPACE);
		if (OSUtil.isLinux()) {
            // On Linux a missing JAVA_HOME falls back to /usr/java; the library path is written
            // with '/' and ':' literally rather than with File separators.
            if (javaHome == null) {
                javaHome = "/usr/java";
            }
            parameters.append("\"-Djava.library.path=")
                .append(javaHome).append("/../jre/bin:")
                .append(javaHome).append("/jre/bin/classic:")
                .append(javaHome).append("/jre/bin:")
                .append(wasHome).append("/bin:/opt/mqm/java/lib:/opt/wemps/lib:/usr/lib\"").append(SPACE);
		}
		// Each option is wrapped in quotes and followed by a space, so paths containing spaces
		// stay one argument when the string is split.
		parameters.append("\"-Xbootclasspath/p:").append(getProperty(WAS_BOOTCLASSPATH)).append("\"").append(SPACE);
		parameters.append("\"-Dws.ext.dirs=" +getProperty(WAS_EXT_DIRS)).append("\"").append(SPACE);
		parameters.append("\"-Dserver.root=" + getProperty(WAS_HOME)).append("\"").append(SPACE);
		parameters.append("\"-Ddb2j.system.home=" + new File((String) getProperty(WAS_HOME), "properties").getPath()).append("\"").append(SPACE);
		parameters.append("\"-Duser.install.root=" + getProperty(WAS_HOME)).append("\"").append(SPACE);
		parameters.append("\"-Dcom.ibm.itp.location=" + getProperty(ITP_LOC)).append("\"").append(SPACE);
		parameters.append("\"-Dwas.install.root=" + getProperty(WAS_HOME)).append("\"").append(SPACE);
		parameters.append("\"-Djava.security.auth.login.config=" + new File(new File((String) getProperty(WAS_HOME), "properties"), "wsjaas.conf").getPath()).append("\"").append(SPACE);
		parameters.append("\"-Djava.security.policy=" + new File(new File((String) getProperty(WAS_HOME), "properties"), "server.policy").getPath()).append("\"").append(SPACE);
		return parameters.toString();
	}
	
	/**
	 * Compiler class path is built from the jars and zips of the WebSphere java home, 
	 * ecutils.jar, j2ee.jar, naming.jar, namingclient.jar, webcontainer.jar and the 
	 * properties folder.
	 * 
	 * @return the compiler class path
	 */
	private String buildCompilerClassPath() {
		// Both values must already be in the map; the asserts check this only when the JVM runs
		// with assertions enabled.
		String home = (String) mPropertyMap.get(WAS_HOME);
		String javaHome = (String) mPropertyMap.get(JAVA_HOME);
		
		assert home != null;
		assert javaHome != null;
		
		File wasHome = new File(home);
		assert wasHome.isDirectory();
		File serverLib = new File(wasHome, "lib");
		
		StringBuffer buffer = new StringBuffer();
		
			// The list returned by FileUtil.getFiles must be modifiable, since the later addAll
			// and add calls append to it.
			List libList = FileUtil.getFiles(new File(new File(javaHome, "jre"), "lib"), "*.jar", true);
			libList.addAll(FileUtil.getFiles(new File(new File(javaHome, "jre"), "lib"), "*.zip", true));
			libList.addAll(FileUtil.getFiles(new File(javaHome, "lib"), "*.jar", true));
			libList.addAll(FileUtil.getFiles(new File(javaHome, "lib"), "*.zip", true));
			// The five server jars and the properties folder are added without checking that they
			// exist, and they come after every JDK archive in the result.
			libList.add(new File(serverLib, "ecutils.jar"));
			libList.add(new File(serverLib, "j2ee.jar"));
			libList.add(new File(serverLib, "naming.jar"));
			libList.add(new File(serverLib, "namingclient.jar"));
			libList.add(new File(serverLib, "webcontainer.jar"));
			libList.add(new File(wasHome, "properties"));
			
			int n = libList.size();
			for (int i = 0; i < n; i++) {
				// Every entry is followed by the platform path separator, so the result ends with
				// one, for example "a.jar:b.jar:".
				buffer.append(((File) libList.get(i)).getPath()).append(PATH_SEPARATOR);
			}
		
		return buffer.toString();
	}
	
    /**
     * Initializes a new configuration from the specified one.
     * @param serverConfig the server configuration to initialize from
     */
    public void initFrom(ServerConfiguration serverConfig) {
    	// The argument must be a WebSphere5ServerConfiguration or the cast throws
    	// ClassCastException; its whole map is passed as explicit values, so it overrides this
    	// user's preferences file, and derived entries it holds are kept unless a flag forces a
    	// rebuild.
    	init(((WebSphere5ServerConfiguration) serverConfig).mPropertyMap);
    }
    
    /**
     * Initializes the configuration with default values, using the WebSphere 5 home 
     * found in the environment.
     */
    public void loadDefaults() {
    	Map defaults = new HashMap();
		// When no WebSphere 5 home is found, WAS_HOME stays absent unless the preferences file
		// supplies one, and the path-derived entries in init are then skipped.
		String wasHome = Environment.getInstance().getWasHome("5");
		if (wasHome != null) {
			defaults.put(WAS_HOME, wasHome);
		}
    	init(defaults);
    }
    
	public ApplicationServer getServer() {
		return mAppServer;
	}
	
    /**
     * Save the configuration as an XML element.
     * @param doc the document being saved
     * @param root the XML element representing the server configuration tag
     */
    public void saveAsElement(Document doc, org.w3c.dom.Element root) {
        // Only these keys are written; MAIN_CLASS, DEFAULT_URL, COMPILER_CLASSPATH,
        // DEFAULT_SOURCE_PATH, SERVER_HOME and NAME are left out and are rebuilt by init on load.
        org.w3c.dom.Element wasHome = propertyToElement(doc, WAS_HOME);
        root.appendChild(wasHome);
        org.w3c.dom.Element javaHome = propertyToElement(doc, JAVA_HOME);
        root.appendChild(javaHome);
        root.appendChild(propertyToElement(doc, WAS_CELL));
        root.appendChild(propertyToElement(doc, WAS_NODE));
        root.appendChild(propertyToElement(doc, SERVER_NAME));
        root.appendChild(propertyToElement(doc, ITP_LOC));
        root.appendChild(propertyToElement(doc, CONFIG_ROOT));
        root.appendChild(propertyToElement(doc, CLIENTSAS));
        root.appendChild(propertyToElement(doc, CLIENTSOAP));
        root.appendChild(propertyToElement(doc, WAS_EXT_DIRS));
		// The three flags are written through the same helper as the strings and are read back
		// with Boolean.valueOf in loadFromElement.
		root.appendChild(propertyToElement(doc, "AUTO_CONFIG"));
		root.appendChild(propertyToElement(doc, "USE_DEFAULT_ARGUMENTS"));
		root.appendChild(propertyToElement(doc, "VM_PARAMETERS"));
		root.appendChild(propertyToElement(doc, "SERVER_PARAMETERS"));
		root.appendChild(propertyToElement(doc, "DEFAULT_CLASSPATH"));
		root.appendChild(propertyToElement(doc, "CLASSPATH"));
		root.appendChild(propertyToElement(doc, "BOOTCLASSPATH"));
		root.appendChild(propertyToElement(doc, WAS_PATH));
		root.appendChild(propertyToElement(doc, WAS_BOOTCLASSPATH));
		root.appendChild(propertyToElement(doc, QUALIFYNAMES));
		root.appendChild(propertyToElement(doc, CLOUDSCAPE_HOME));
		root.appendChild(propertyToElement(doc, USER_INSTALL_PROP));
		root.appendChild(propertyToElement(doc, STDOUT_LOG));
		root.appendChild(propertyToElement(doc, STDERR_LOG));
    }
    
    /**
     * Loads the configuration from an XML element.
     * @param root the XML element representing the configuration
     */
    public void loadFromElement(org.w3c.dom.Element root) {
        // Reads back the same keys that saveAsElement writes; because init applies this map after
        // load(), every entry here replaces the matching value from the preferences file.
        Map properties = new HashMap();
        properties.put(WAS_HOME, propertyFromElement(root, WAS_HOME));
        properties.put(JAVA_HOME, propertyFromElement(root, JAVA_HOME));
        properties.put(WAS_CELL, propertyFromElement(root, WAS_CELL));
        properties.put(WAS_NODE, propertyFromElement(root, WAS_NODE));
        properties.put(SERVER_NAME, propertyFromElement(root, SERVER_NAME));
        properties.put(ITP_LOC, propertyFromElement(root, ITP_LOC));
        properties.put(CONFIG_ROOT, propertyFromElement(root, CONFIG_ROOT));
        properties.put(CLIENTSAS, propertyFromElement(root, CLIENTSAS));
        properties.put(CLIENTSOAP, propertyFromElement(root, CLIENTSOAP));
        properties.put(WAS_EXT_DIRS, propertyFromElement(root, WAS_EXT_DIRS));
		// Boolean.valueOf gives FALSE for a missing value or for any text other than "true" in any
		// case, so an absent flag loads as false, not as the default true.
		properties.put("AUTO_CONFIG", Boolean.valueOf(propertyFromElement(root, "AUTO_CONFIG")));
		properties.put("USE_DEFAULT_ARGUMENTS", Boolean.valueOf(propertyFromElement(root,
				"USE_DEFAULT_ARGUMENTS")));
		properties.put("VM_PARAMETERS", propertyFromElement(root, "VM_PARAMETERS"));
		properties.put("SERVER_PARAMETERS", propertyFromElement(root, "SERVER_PARAMETERS"));
		properties.put("DEFAULT_CLASSPATH", Boolean.valueOf(propertyFromElement(root, "DEFAULT_CLASSPATH")));
		properties.put("CLASSPATH", propertyFromElement(root, "CLASSPATH"));
		properties.put("BOOTCLASSPATH", propertyFromElement(root, "BOOTCLASSPATH"));
		properties.put(WAS_PATH, propertyFromElement(root, WAS_PATH));
		properties.put(WAS_BOOTCLASSPATH, propertyFromElement(root, WAS_BOOTCLASSPATH));
        properties.put(QUALIFYNAMES, propertyFromElement(root, QUALIFYNAMES));
        properties.put(CLOUDSCAPE_HOME, propertyFromElement(root, CLOUDSCAPE_HOME));
        properties.put(USER_INSTALL_PROP, propertyFromElement(root, USER_INSTALL_PROP));
        properties.put(STDOUT_LOG, propertyFromElement(root, STDOUT_LOG));
        properties.put(STDERR_LOG, propertyFromElement(root, STDERR_LOG));
        init(properties);
    }
    
    private void load() {
        // The file name can be changed with the m7.websphere5.property.file.name system property;
        // it is looked up in user.home, or in "/" if that property is unset.
        String home = System.getProperty("user.home", "/");
		String propertyFile = System.getProperty("m7.websphere5.property.file.name", "m7.websphere5.properties");
        File propertiesFile = new File(new File(home), propertyFile);
        // A missing file, or a directory of that name, is skipped quietly and leaves the built-in
        // defaults in place.
        if (propertiesFile.isFile()) {
            Properties properties = new Properties();
            FileInputStream input = null;
            try {
                // A read error is ignored, so whatever entries were parsed before the failure are
                // still applied below; the stream is closed in finally either way.
                properties.load(input = new FileInputStream(propertiesFile));
            }
            catch (IOException e) {} 
            finally {
                if (input != null) {
                    try {input.close();} catch (IOException e1) {}
                }
            }
			// Properties values are Strings, so path keys such as WAS_HOME come in ready to use.
			mPropertyMap.putAll(properties);
			// The flags are read as Booleans by init, so their String values are converted here.
			putFlags(mPropertyMap, properties, "AUTO_CONFIG", "DEFAULT_CLASSPATH", "USE_DEFAULT_ARGUMENTS");
        }
    }

	/**
	 * Returns the validator made in the constructor, which was handed this configuration.
	 */
	public Validator getValidator() {
		return mValidator;
	}
}
