/*
 * Assembles the launch settings for a WebSphere 6 server process in the inherited property map,
 * and writes them to and reads them from XML elements. The constructor, loadDefaults, initFrom and
 * loadFromElement all go through init. init rebuilds the map from built-in defaults, then the
 * user's properties file (via load), then the supplied map, each overriding the one before. It
 * then fills in what is missing: the flags, the config root, the cell, node and server names found
 * by scanning the config directory tree, paths under an existing WAS_HOME, and finally the VM and
 * server argument strings. The argument builders read earlier results back from the map, so the
 * order of steps in init matters.
 */
package com.m7.wide.appserver.websphere;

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
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Server configuration for WebSphere 6.
 */
public class WebSphere6ServerConfiguration
  extends AbstractServerConfiguration
{
  /**
   *  Field mValidator
   */
  protected Validator mValidator;

  /**
   * Field PATH_SEPARATOR
   */
  static protected final String PATH_SEPARATOR =
    java.lang.System.getProperty("path.separator");

  /**
   * Field mLog
   */
  static protected Log mLog = LogMgr.getLog("debugger.core");

  /** Field WAS_HOME */
  static public final String WAS_HOME = "WAS_HOME";

  /** Field JAVA_HOME */
  static public final String JAVA_HOME = "JAVA_HOME";

  /** Field WAS_CELL */
  static public final String WAS_CELL = "WAS_CELL";

  /** Field WAS_NODE */
  static public final String WAS_NODE = "WAS_NODE";

  /** Field SERVER_NAME */
  static public final String SERVER_NAME = "SERVER_NAME";

  /** Field ITP_LOC */
  static public final String ITP_LOC = "ITP_LOC";

  /** Field CONFIG_ROOT */
  static public final String CONFIG_ROOT = "CONFIG_ROOT";

  /** Field CLIENTSAS */
  static public final String CLIENTSAS = "CLIENTSAS";

  /** Field CLIENTSOAP */
  static public final String CLIENTSOAP = "CLIENTSOAP";

  /** Field WAS_EXT_DIRS */
  static public final String WAS_EXT_DIRS = "WAS_EXT_DIRS";

  /**
   * Field WAS_BOOTCLASSPATH
   */
  static public final String WAS_BOOTCLASSPATH = "WAS_BOOTCLASSPATH";

  /**
   * Field WAS_CLASSPATH
   */
  static public final String WAS_CLASSPATH = "WAS_CLASSPATH";

  /**
   * Field WAS_PATH
   */
  static public final String WAS_PATH = "WAS_PATH";

  /** Field QUALIFYNAMES */
  static public final String QUALIFYNAMES = "QUALIFYNAMES";

  /** Field CLOUDSCAPE_HOME */
  static public final String CLOUDSCAPE_HOME = "CLOUDSCAPE_HOME";

  /** Field USER_INSTALL_PROP */
  static public final String USER_INSTALL_PROP = "USER_INSTALL_PROP";

  /** Field STDOUT_LOG */
  static public final String STDOUT_LOG = "STDOUT_LOG";

  /** Field STDERR_LOG */
  static public final String STDERR_LOG = "STDERR_LOG";

  /** Field SPACE */
  static public final String SPACE = " ";

  /**
   * Constructor
   *
   * @param appServer ApplicationServer associated with the configuration
   */
  WebSphere6ServerConfiguration(ApplicationServer appServer)
  {
    // init runs before mAppServer and mValidator are assigned, so nothing reached from init may
    // rely on either; with null properties the map holds only built-in defaults, the
    // home-directory file and values derived from them.
    init(null);

    mAppServer    = appServer;
    // The validator receives this configuration, and getValidator hands out this same instance.
    mValidator    = new WebSphere6Validator(this);
  }

  /**
   * Load the setting and combine them with the supplied properties
   */
  public void init(java.util.Map properties)
  {
    // A fresh map on every call discards prior state, so a value survives a re-init only if it is
    // in the supplied map or the properties file.
    mPropertyMap = new java.util.HashMap();

    // Initial defaults
    mPropertyMap.put("MAIN_CLASS", "com.ibm.ws.runtime.WsServer");
    mPropertyMap.put("DEFAULT_URL", "http://localhost:9080");
    mPropertyMap.put("PAGE_CONTEXT_CLASS", "org.apache.jasper.runtime.PageContextImpl");
    mPropertyMap.put("MAX_WAIT_FOR_DEATH_ATTEMPTS", new Integer(60));
    mPropertyMap.put("JSR_045", Boolean.TRUE);

    // Merge order sets precedence: the properties file overrides the hard-coded defaults above,
    // and the supplied properties below override the file.
    load();

    // Apply the supplied properties
    if (properties != null)
      mPropertyMap.putAll(properties);

    // Each of the three flags defaults to TRUE when neither the file nor the supplied map sets it;
    // the casts require Boolean values under these keys.
    Boolean autoConfig = (Boolean) mPropertyMap.get("AUTO_CONFIG");
    if (autoConfig == null)
    {
      autoConfig = Boolean.TRUE;
      mPropertyMap.put("AUTO_CONFIG", autoConfig);
    }

    Boolean defaultClasspath = (Boolean) mPropertyMap.get("DEFAULT_CLASSPATH");
    if (defaultClasspath == null)
    {
      defaultClasspath = Boolean.TRUE;
      mPropertyMap.put("DEFAULT_CLASSPATH", defaultClasspath);
    }

    Boolean defaultArguments = (Boolean) mPropertyMap.get("USE_DEFAULT_ARGUMENTS");
    if (defaultArguments == null)
    {
      defaultArguments = Boolean.TRUE;
      mPropertyMap.put("USE_DEFAULT_ARGUMENTS", defaultArguments);
    }

    // Build some other defaults context sensitive
    String wasHome        = (String) mPropertyMap.get("WAS_HOME");
    // The host name feeds only the fallback cell and node names; on a host called dev1 they become
    // dev1Node01Cell and dev1Node01.
    String hostName       = getHostName();

    String configRoot     = (String) mPropertyMap.get("CONFIG_ROOT");
    // With AUTO_CONFIG true, CONFIG_ROOT is always recomputed as WAS_HOME/profiles/default/config,
    // replacing any supplied value; with it false, the root is derived only when it is missing and
    // WAS_HOME is known.
    if ((autoConfig) || ((configRoot == null) && (wasHome != null)))
    {
      configRoot = new File(wasHome, "profiles/default/config").getPath();
      mPropertyMap.put("CONFIG_ROOT", configRoot);
    }

    /*
     * Cell Name determination. Falls back to a host based name unless a cell directory containing
     * a nodes directory is found in the configuration root.
     */
    String wasCell        = (String) mPropertyMap.get("WAS_CELL");
    if (wasCell == null) {
      wasCell = hostName + "Node01Cell";
      if (configRoot != null) {
        File cellsDir = new File(configRoot, "cells");
        // listFiles returns null when the cells directory is missing or unreadable, which keeps
        // the host-based name. Otherwise the first entry in listing order that has a nodes
        // subdirectory wins, and that order is not guaranteed to be sorted.
        File[] cells = cellsDir.listFiles();
        if (cells != null) {
          for (int i=0, n=cells.length ; i<n ; i++) {
            File nodes = new File(cells[i], "nodes");
            if (nodes.exists() && nodes.isDirectory()) {
              wasCell = cells[i].getName();
              break;
            }
          }
        }
      }
      mPropertyMap.put("WAS_CELL", wasCell);
    }

    /*
     * Node Name determination. Falls back to a host based name unless a node directory containing
     * a servers directory is found in the cell.
     */
    String wasNode        = (String) mPropertyMap.get("WAS_NODE");
    if (wasNode == null) {
      wasNode = hostName + "Node01";
      if (wasCell != null && configRoot != null) {
        // The path is configRoot/cells/<cell>/nodes; the cell is never null here because the block
        // above always assigns one, whether found, supplied or host based.
        File nodesDir = new File(new File(new File(configRoot, "cells"), wasCell), "nodes");
        File[] nodes = nodesDir.listFiles();
        if (nodes != null) {
          for (int i=0, n=nodes.length ; i<n ; i++) {
            File servers = new File(nodes[i], "servers");
            if (servers.exists() && servers.isDirectory()) {
              wasNode = nodes[i].getName();
              break;
            }
          }
        }
      }
      mPropertyMap.put("WAS_NODE", wasNode);
    }

    /*
     * Server name determination. Falls back to "server1" unless a server directory is found in
     * the node.
     */
    String serverName     = (String) mPropertyMap.get("SERVER_NAME");
    if (serverName == null) {
      serverName = "server1";
      if (wasNode != null && configRoot != null) {
        // The path is configRoot/cells/<cell>/nodes/<node>/servers; any entry that is a directory
        // qualifies, so the first subdirectory in listing order becomes the server name, e.g.
        // server1 if it is the only one.
        File serversDir = new File(new File(new File(new File(new File(configRoot, "cells"), wasCell), "nodes"), wasNode), "servers");
        File[] servers = serversDir.listFiles();
        if (servers != null) {
          for (int i=0, n=servers.length ; i<n ; i++) {
            File server = servers[i];
            if (server.exists() && server.isDirectory()) {
              serverName = server.getName();
              break;
            }
          }
        }
      }
      mPropertyMap.put("SERVER_NAME", serverName);
    }

    // If the was install exists then add the default locations for various properties
    if (wasHome != null && new File(wasHome).isDirectory())
    {
      // SERVER_HOME is always overwritten with WAS_HOME here, even if it was supplied.
      mPropertyMap.put("SERVER_HOME", wasHome);

      String javaHome = (String) mPropertyMap.get("JAVA_HOME");
      if (javaHome == null)
      {
        // JAVA_HOME defaults to the JDK under WAS_HOME/java, and the later bootclasspath, path and
        // ext-dirs values are built from whichever JAVA_HOME is settled here.
        javaHome            = new File(wasHome, "java").getPath();
        mPropertyMap.put("JAVA_HOME", javaHome);
      }

      String itpLoc         = (String) mPropertyMap.get("ITP_LOC");
      if (itpLoc == null)
      {
        itpLoc              = new File(new File(wasHome, "deploytool"), "itp").getPath();
        mPropertyMap.put("ITP_LOC", itpLoc);
      }

      String clientSas     = (String) mPropertyMap.get("CLIENTSAS");
      if (clientSas == null)
      {
        // The regex swaps every backslash for a forward slash so the file URL looks the same on
        // Windows; e.g. C:\WAS\properties\sas.client.props gives
        // -Dcom.ibm.CORBA.ConfigURL=file:C:/WAS/properties/sas.client.props.
        clientSas             = "-Dcom.ibm.CORBA.ConfigURL=file:" +
                                new File(new File(wasHome, "properties"), "sas.client.props").getPath().replaceAll("\\\\", "/");
        mPropertyMap.put("CLIENTSAS", clientSas);
      }

      String clientSoap     = (String) mPropertyMap.get("CLIENTSOAP");
      if (clientSoap == null)
      {
        clientSoap            = "-Dcom.ibm.SOAP.ConfigURL=file:" +
                                new File(new File(wasHome, "properties"), "soap.client.props").getPath().replaceAll("\\\\", "/");
        mPropertyMap.put("CLIENTSOAP", clientSoap);
      }

      String wasExtDirs     = (String) mPropertyMap.get("WAS_EXT_DIRS");
      if (wasExtDirs == null)
      {
        // Built from the JAVA_HOME and ITP_LOC resolved just above, so those two must be settled
        // first.
        wasExtDirs            = buildWasExtdDirs(wasHome, javaHome, itpLoc);
        mPropertyMap.put("WAS_EXT_DIRS", wasExtDirs);
      }
      else
      {
        // A supplied value is kept unchanged and only echoed to standard output.
        System.out.println(wasExtDirs);
      }

      String wasBootclasspath     = (String) mPropertyMap.get("WAS_BOOTCLASSPATH");
      if (wasBootclasspath == null)
      {
        // Derived from the resolved JAVA_HOME as javaHome/jre/lib/ext/ibmorb.jar.
        wasBootclasspath     = new File(new File(new File(new File(javaHome, "jre"), "lib"), "ext"), "ibmorb.jar").getPath();
        mPropertyMap.put("WAS_BOOTCLASSPATH", wasBootclasspath);
      }

      String defaultSourcePath = (String) mPropertyMap.get("DEFAULT_SOURCE_PATH");
      if (defaultSourcePath == null)
      {
        defaultSourcePath = new File(wasHome, "temp").getPath();
        mPropertyMap.put("DEFAULT_SOURCE_PATH", defaultSourcePath);
      }

      String classpath = (String) mPropertyMap.get("CLASSPATH");
      // DEFAULT_CLASSPATH true replaces any supplied CLASSPATH with the built one; false keeps a
      // supplied value and builds one only when it is absent.
      if ((classpath == null) || (defaultClasspath))
      {
        classpath = buildWasClassPath(wasHome);
        mPropertyMap.put("CLASSPATH", classpath);
      }

      // WAS_CLASSPATH always mirrors the final CLASSPATH, whether built or supplied.
      mPropertyMap.put(WebSphere6ServerConfiguration.WAS_CLASSPATH, classpath);

      String wasPath = (String) mPropertyMap.get("WAS_PATH");
      // WAS_PATH follows the same DEFAULT_CLASSPATH rule as CLASSPATH rather than a flag of its
      // own.
      if ((wasPath == null) || (defaultClasspath))
      {
        wasPath = buildWasPath(wasHome, javaHome);
        mPropertyMap.put("WAS_PATH", wasPath);
      }

      String cloudscapeHome = (String) mPropertyMap.get("CLOUDSCAPE_HOME");
      if (cloudscapeHome == null)
      {
        cloudscapeHome        = new File(wasHome, "cloudscape").getPath();
        mPropertyMap.put("CLOUDSCAPE_HOME", cloudscapeHome);
      }

      String stdoutLog = (String) mPropertyMap.get("STDOUT_LOG");
      if (stdoutLog == null)
      {
        // The log paths use the resolved server name, e.g.
        // WAS_HOME/profiles/default/logs/server1/SystemOut.log.
        stdoutLog = new File(new File(new File(wasHome, "profiles/default/logs"), serverName), "SystemOut.log").getPath();
        mPropertyMap.put("STDOUT_LOG", stdoutLog);
      }

      String stderrLog = (String) mPropertyMap.get("STDERR_LOG");
      if (stderrLog == null)
      {
        stderrLog = new File(new File(new File(wasHome, "profiles/default/logs"), serverName), "SystemErr.log").getPath();
        mPropertyMap.put("STDERR_LOG", stderrLog);
      }
    }

    // VM Arguments
    String vmParameters = (String) mPropertyMap.get("VM_PARAMETERS");
    // USE_DEFAULT_ARGUMENTS true regenerates the VM arguments on every init and discards a
    // supplied VM_PARAMETERS; JAVA_HOME is read from the map and may still be null if no install
    // directory was found.
    if ((vmParameters == null) || (defaultArguments))
    {
      vmParameters = buildVmArguments(wasHome, (String) mPropertyMap.get("JAVA_HOME"));
      mPropertyMap.put("VM_PARAMETERS", vmParameters);
    }

    // Application Arguments
    String serverParameters = (String) mPropertyMap.get("SERVER_PARAMETERS");
    if ((serverParameters == null) || (defaultArguments))
    {
      // This must run after CONFIG_ROOT, WAS_CELL, WAS_NODE and SERVER_NAME are stored, because
      // buildServerParameters reads them back through getProperty.
      serverParameters = buildServerParameters();
      mPropertyMap.put("SERVER_PARAMETERS", serverParameters);
    }
    String name = (String)mPropertyMap.get("NAME");
    if(name==null){
      // NAME is only defaulted here, never overwritten.
      mPropertyMap.put("NAME", WebSphere6ApplicationServer.name());
    }
  }

  /**
   * @return &quot;localhost&quot; if {@link InetAddress#getLocalHost()} throws an
   * exception otherwise returns &quot;getLocalHost().getHostName()&quot;.
   */
  protected String getHostName() {
    // This is the value returned when the local host cannot be resolved; the failure is logged at
    // debug level, not thrown.
    String hostName = "localhost";
    try {
      InetAddress address = InetAddress.getLocalHost();
      hostName = address.getHostName();
    } catch (UnknownHostException e) {
      mLog.debug("Cannot find host name", e);
    }
    return hostName;
  }

  /**
   * Build the native path for the server process.
   *
   * @param wasHome WebSphere install directory
   * @param javaHome Java install directory
   */
  protected String buildWasPath(String wasHome, String javaHome)
  {
    // Entries in order: WAS bin, JDK bin, JRE bin, the running JVM's java.library.path, then /bin
    // and /java/bin, each followed by the separator, the last included. With /opt/WAS and
    // /opt/WAS/java on Unix this gives
    // /opt/WAS/bin:/opt/WAS/java/bin:/opt/WAS/java/jre/bin:<library path>:/bin:/java/bin:
    StringBuffer result = new StringBuffer();

    result.append(new File(wasHome, "bin").getPath()).append(java.io.File.pathSeparator);
    result.append(new File(javaHome, "bin").getPath()).append(java.io.File.pathSeparator);
    result.append(new File(new File(javaHome, "jre"), "bin").getPath()).append(java.io.File.pathSeparator);
    result.append(java.lang.System.getProperty("java.library.path")).append(java.io.File.pathSeparator);

    result.append(new File("/", "bin").getPath()).append(java.io.File.pathSeparator);
    result.append(new File(new File("/", "java"), "bin").getPath()).append(java.io.File.pathSeparator);

    return result.toString();
  }

  /**
   * Build the default class path for the server process.
   *
   * @param wasHome WebSphere install directory
   */
  protected String buildWasClassPath(String wasHome)
  {
    // The profile's properties directory comes before the install's, so resources in the profile
    // are found first; unlike the other builders, the last entry has no trailing separator.
    StringBuffer result = new StringBuffer();

    result.append(new File(wasHome + "/profiles/default", "properties").getPath()).append(java.io.File.pathSeparator);
    result.append(new File(wasHome, "properties").getPath()).append(java.io.File.pathSeparator);
    result.append(new File(new File(wasHome, "lib"), "bootstrap.jar").getPath()).append(java.io.File.pathSeparator);
    result.append(new File(new File(wasHome, "lib"), "j2ee.jar").getPath()).append(java.io.File.pathSeparator);
    result.append(new File(new File(wasHome, "lib"), "lmproxy.jar").getPath()).append(java.io.File.pathSeparator);
    result.append(new File(new File(wasHome, "lib"), "urlprotocols.jar").getPath());

    return result.toString();
  }

  /**
   * Build the ws.ext.dirs value for the server process.
   *
   * @param wasHome WebSphere install directory
   * @param javaHome Java install directory
   * @param itpLoc ITP location
   */
  protected String buildWasExtdDirs(
    String wasHome, String javaHome, String itpLoc)
  {
    // Order: JDK lib, WAS classes, lib, installedChannels, lib/ext, web/help, the ejbdeploy
    // runtime under ITP_LOC/plugins, then /java/lib, each ending with the separator;
    // buildVmArguments turns the stored result into -Dws.ext.dirs.
    StringBuffer result = new StringBuffer();

    result.append(new File(javaHome, "lib").getPath()).append(java.io.File.pathSeparator);
    result.append(new File(wasHome, "classes").getPath()).append(java.io.File.pathSeparator);
    result.append(new File(wasHome, "lib").getPath()).append(java.io.File.pathSeparator);
    result.append(new File(wasHome, "installedChannels").getPath()).append(java.io.File.pathSeparator);
    result.append(new File(new File(wasHome, "lib"), "ext").getPath()).append(java.io.File.pathSeparator);
    result.append(new File(new File(wasHome, "web"), "help").getPath()).append(java.io.File.pathSeparator);
    result.append(new File(new File(new File(itpLoc, "plugins"), "com.ibm.etools.ejbdeploy"), "runtime").getPath()).append(java.io.File.pathSeparator);
    result.append(new File(new File("/", "java"), "lib").getPath()).append(java.io.File.pathSeparator);

    return result.toString();
  }

  /**
   * Build the server arguments: config root, cell, node and server name.
   */
  protected String buildServerParameters()
  {
    StringBuffer parameters = new StringBuffer();

    // The config root is quoted so a path with spaces stays one argument; the cell, node and
    // server names are not quoted, and a space follows the last one. Example:
    // "/opt/WAS/profiles/default/config" dev1Node01Cell dev1Node01 server1 with a final space.
    parameters.append("\"").append(getProperty("CONFIG_ROOT")).append("\"").append(" ");
    parameters.append(getProperty("WAS_CELL")).append(" ");
    parameters.append(getProperty("WAS_NODE")).append(" ");
    parameters.append(getProperty("SERVER_NAME")).append(" ");

    return parameters.toString();
  }

  /**
   * Method buildVmArguments
   *
   * @param wasHome WebSphere install directory
   * @param javaHome Java install directory
   */
  protected String buildVmArguments(String wasHome, String javaHome)
  {
    StringBuffer parameters = new StringBuffer();

    // Every argument is followed by SPACE, and those carrying paths are wrapped in double quotes
    // so a path with spaces stays one argument.
    parameters.append("-Xmx256M").append(SPACE);

    // Only on Linux is an explicit library path added; the javaHome fallback to /usr/java applies
    // only there and only inside this string.
    if (OSUtil.isLinux()) 
    {
      if (javaHome == null)
        javaHome = "/usr/java";
      
      parameters.append("\"-Djava.library.path=")
        .append(javaHome).append("/../jre/bin:")
        .append(javaHome).append("/jre/bin/classic:")
        .append(javaHome).append("/jre/bin:")
        .append(wasHome).append("/bin:")
        .append("/opt/mqm/java/lib:")
        .append("/opt/wemps/lib:")
        .append("/usr/lib\"")
        .append(SPACE);
    }

    // Unlike javaHome, these values are read back from the map through getProperty, so init must
    // have stored WAS_BOOTCLASSPATH, WAS_EXT_DIRS, ITP_LOC and WAS_HOME before this runs; /p
    // prepends the bootclasspath entry.
    parameters.append("\"-Xbootclasspath/p:")
      .append(getProperty(WAS_BOOTCLASSPATH)).append("\"")
      .append(SPACE);

    parameters.append("\"-Dws.ext.dirs=" + getProperty(WAS_EXT_DIRS))
      .append("\"").append(SPACE);
      
    parameters.append("\"-Ddb2j.system.home=")
      .append(new File((String) getProperty(WAS_HOME), "properties").getPath())
      .append("\"").append(SPACE);

    // server.root and user.install.root both point at the default profile under WAS_HOME.
    parameters.append("\"-Dserver.root=").append(getProperty(WAS_HOME))
      .append("/profiles/default\"").append(SPACE);
    
    parameters.append("\"-Duser.install.root=").append(getProperty(WAS_HOME))
      .append("/profiles/default\"").append(SPACE);

    parameters.append("\"-Dcom.ibm.itp.location=" + getProperty(ITP_LOC))
      .append("\"").append(SPACE);

    parameters.append("\"-Dwas.install.root=" + getProperty(WAS_HOME))
      .append("\"").append(SPACE);

    // The JAAS config and the security policy come from the default profile's properties
    // directory, not from the install's.
    parameters.append("\"-Djava.security.auth.login.config=" + new File(new File((String) getProperty(WAS_HOME), "profiles/default/properties"), "wsjaas.conf").getPath())
      .append("\"").append(SPACE);

    parameters.append("\"-Djava.security.policy=" + new File(new File((String) getProperty(WAS_HOME), "profiles/default/properties"), "server.policy").getPath())
      .append("\"").append(SPACE);

    return parameters.toString();
  }

  /**
   * Intialize the configuration from the supplied configuration
   *
   * @param serverConfig Configuration to initialize from
   */
  public void initFrom(ServerConfiguration serverConfig)
  {
    // The argument must be a WebSphere6ServerConfiguration or the cast throws ClassCastException;
    // init copies its map's entries into this configuration's fresh map.
    init(((WebSphere6ServerConfiguration)serverConfig).mPropertyMap);
  }

  /**
   * Load the default settings
   */
  public void loadDefaults()
  {
    java.util.Map defaults = new java.util.HashMap();

    // For the defaults set the WAS_HOME as a useful start point
    String wasHome = Environment.getInstance().getWasHome("6");
    if (wasHome != null)
      defaults.put(WAS_HOME, wasHome);

    init(defaults);
  }

  /**
   * Return the server associated with the configuration
   *
   * @return Server whose configuration is being manipulated
   */
  public ApplicationServer getServer()
  {
    return mAppServer;
  }

  /**
   * Save the configuration into the Element
   *
   * @param doc Document instance to use in building Element(s)
   * @param root Server Element to save into
   */
  public void saveAsElement(Document doc, Element root)
  {
    // Elements are written in this fixed order, and loadFromElement reads the same keys by name,
    // so a key added to one method must be added to the other to round-trip.
    Element         wasHome = propertyToElement(doc, WAS_HOME);
    root.appendChild(wasHome);

    Element         javaHome = propertyToElement(doc, JAVA_HOME);
    root.appendChild(javaHome);

    Element         wasCell = propertyToElement(doc, WAS_CELL);
    root.appendChild(wasCell);

    Element         wasNode = propertyToElement(doc, WAS_NODE);
    root.appendChild(wasNode);

    Element         serverName = propertyToElement(doc, SERVER_NAME);
    root.appendChild(serverName);

    Element         itpLoc = propertyToElement(doc, ITP_LOC);
    root.appendChild(itpLoc);

    Element         configRoot = propertyToElement(doc, CONFIG_ROOT);
    root.appendChild(configRoot);

    Element         clientsas = propertyToElement(doc, CLIENTSAS);
    root.appendChild(clientsas);

    Element         clientsoap = propertyToElement(doc, CLIENTSOAP);
    root.appendChild(clientsoap);

    Element         wasExtDirs = propertyToElement(doc, WAS_EXT_DIRS);
    root.appendChild(wasExtDirs);

    Element         autoConfig = propertyToElement(doc, "AUTO_CONFIG");
    root.appendChild(autoConfig);

    Element         defaultArguments = propertyToElement(doc, "USE_DEFAULT_ARGUMENTS");
    root.appendChild(defaultArguments);

    Element         jvmParams = propertyToElement(doc, "VM_PARAMETERS");
    root.appendChild(jvmParams);

    Element         appParams = propertyToElement(doc, "SERVER_PARAMETERS");
    root.appendChild(appParams);

    Element         defaultClasspath = propertyToElement(doc, "DEFAULT_CLASSPATH");
    root.appendChild(defaultClasspath);

    Element         classpath = propertyToElement(doc, "CLASSPATH");
    root.appendChild(classpath);

    Element         bootclasspath = propertyToElement(doc, "BOOTCLASSPATH");
    root.appendChild(bootclasspath);

    Element         wasPath = propertyToElement(doc, WAS_PATH);
    root.appendChild(wasPath);

    Element         wasBootclasspath = propertyToElement(doc, WAS_BOOTCLASSPATH);
    root.appendChild(wasBootclasspath);


    Element         qualifyNames = propertyToElement(doc, QUALIFYNAMES);
    root.appendChild(qualifyNames);

    Element         cloudscapeHome = propertyToElement(doc, CLOUDSCAPE_HOME);
    root.appendChild(cloudscapeHome);

    Element         userInstallProp = propertyToElement(doc, USER_INSTALL_PROP);
    root.appendChild(userInstallProp);

    Element         stdoutlog = propertyToElement(doc, STDOUT_LOG);
    root.appendChild(stdoutlog);

    Element         stderrlog = propertyToElement(doc, STDERR_LOG);
    root.appendChild(stderrlog);
  }

  /**
   * Set the configuration using the supplied Element
   *
   * @param rootElement Root of document tree to read configuration from
   */
  public void loadFromElement(Element rootElement)
  {
    // Every key is put even if its element yields null; init's get then returns null just as for a
    // missing key, so that key gets its derived default.
    java.util.Map properties = new java.util.HashMap();

    properties.put(WAS_HOME, propertyFromElement(rootElement, WAS_HOME));

    properties.put(JAVA_HOME, propertyFromElement(rootElement, JAVA_HOME));
    properties.put(WAS_CELL, propertyFromElement(rootElement, WAS_CELL));
    properties.put(WAS_NODE, propertyFromElement(rootElement, WAS_NODE));

    properties.put(SERVER_NAME, propertyFromElement(rootElement, SERVER_NAME));
    properties.put(ITP_LOC, propertyFromElement(rootElement, ITP_LOC));
    properties.put(CONFIG_ROOT, propertyFromElement(rootElement, CONFIG_ROOT));

    properties.put(CLIENTSAS, propertyFromElement(rootElement, CLIENTSAS));
    properties.put(CLIENTSOAP, propertyFromElement(rootElement, CLIENTSOAP));
    properties.put(WAS_EXT_DIRS, propertyFromElement(rootElement, WAS_EXT_DIRS));

    // The three flags are stored as Boolean because init casts these keys to Boolean.
    properties.put("AUTO_CONFIG", Boolean.valueOf(propertyFromElement(rootElement,
      "AUTO_CONFIG")));

    properties.put("USE_DEFAULT_ARGUMENTS",
      Boolean.valueOf(propertyFromElement(rootElement, "USE_DEFAULT_ARGUMENTS")));

    properties.put("VM_PARAMETERS", propertyFromElement(rootElement, "VM_PARAMETERS"));
    properties.put("SERVER_PARAMETERS", propertyFromElement(rootElement,
      "SERVER_PARAMETERS"));

    properties.put("DEFAULT_CLASSPATH",
      Boolean.valueOf(propertyFromElement(rootElement, "DEFAULT_CLASSPATH")));

    properties.put("CLASSPATH", propertyFromElement(rootElement, "CLASSPATH"));
    properties.put("BOOTCLASSPATH", propertyFromElement(rootElement, "BOOTCLASSPATH"));


    properties.put(WAS_PATH, propertyFromElement(rootElement, WAS_PATH));

    properties.put(WAS_BOOTCLASSPATH, propertyFromElement(rootElement, WAS_BOOTCLASSPATH));

    properties.put(QUALIFYNAMES, propertyFromElement(rootElement, QUALIFYNAMES));

    properties.put(CLOUDSCAPE_HOME, propertyFromElement(rootElement, CLOUDSCAPE_HOME));

    properties.put(USER_INSTALL_PROP, propertyFromElement(rootElement, USER_INSTALL_PROP));

    properties.put(STDOUT_LOG, propertyFromElement(rootElement, STDOUT_LOG));

    properties.put(STDERR_LOG, propertyFromElement(rootElement, STDERR_LOG));

    // Values read here override the properties file and the defaults, but init still regenerates
    // CLASSPATH, WAS_PATH and the argument strings when their flags are true.
    init(properties);
  }

  /**
   * Merge the properties file from the user's home directory, if present, into the property map.
   */
  protected void load()
  {
    // The file is looked up in user.home, or / if that is unset, under the name held in system
    // property m7.websphere6.property.file.name, with m7.websphere6.properties as the default.
    String home = java.lang.System.getProperty("user.home", "/");
    String propertyFile = java.lang.System.getProperty("m7.websphere6.property.file.name", "m7.websphere6.properties");

    File propertiesFile = new File(new File(home), propertyFile);
    if (propertiesFile.isFile() == true)
    {
      Properties properties = new Properties();

      FileInputStream input = null;
      try
      {
        // Read errors are swallowed and whatever Properties managed to load is still merged below;
        // finally closes the stream whether or not loading failed.
        properties.load(input = new FileInputStream(propertiesFile));
      }
      catch (IOException ignored) {}
      finally
      {
        if(input!=null){
          try
          {
            input.close();
          }
          catch (IOException ignored) {}
        }
      }

      // File entries overwrite the built-in defaults; the three flag keys are then passed to
      // putFlags with the raw file properties, because init later casts these keys to Boolean
      // while Properties values are strings.
      mPropertyMap.putAll(properties);
      putFlags(mPropertyMap, properties, "AUTO_CONFIG", "DEFAULT_CLASSPATH", "USE_DEFAULT_ARGUMENTS");
    }
  }

  /**
   * Returns the validator made in the constructor; it is not rebuilt when init runs again.
   */
  public Validator getValidator() {
    return mValidator;
  }

}
