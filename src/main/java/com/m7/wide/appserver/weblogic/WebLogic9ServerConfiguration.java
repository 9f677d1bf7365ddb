/*
 * Builds and holds the property map that describes how to launch a local WebLogic 9 server, and
 * turns that map to and from XML. Each call to init rebuilds the map in layers: hard-coded
 * defaults, then the properties file in the user's home directory, then the map passed in. It then
 * fills in derived values: the flags, SERVER_HOME, CLASSPATH, VM_PARAMETERS and NAME.
 * loadDefaults, loadFromElement and initFrom each gather a map and hand it to init, so every way
 * of configuring passes through the same layering. The resulting map is read by the controller and
 * the validator through the inherited getProperty.
 */
package com.m7.wide.appserver.weblogic;

import com.m7.util.OSUtil;
import com.m7.wide.appserver.AbstractServerConfiguration;
import com.m7.wide.appserver.ApplicationServer;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.appserver.Validator;
import com.m7.wide.appserver.util.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Server configuration parameters for WebLogic 9.
 */
public class WebLogic9ServerConfiguration extends AbstractServerConfiguration {
  /**
   * Created once in the constructor and bound to this configuration, so it sees later changes to
   * the property map.
   */
  private Validator mValidator;
  public static final String BEA_HOME = "BEA_HOME";
  public static final String JDK_HOME = "JDK_HOME";
  public static final String BEA_SERVER_HOME = "BEA_SERVER_HOME";
  public static final String DOMAIN_DIRECTORY = "DOMAIN_DIRECTORY";
  public static final String USER_NAME = "USER_NAME";
  public static final String PASSWORD = "PASSWORD";
  public static final String SERVER_NAME = "SERVER_NAME";
  public static final String LINE_NUMBERS = "LINE_NUMBERS";
  public static final String IS_WLW_ADAPTER = "IS_WLW_ADAPTER";
  /**
   * Returned by getAllPropertyNames; some keys the map uses, such as CONFIG, AUTO_CONFIG and
   * BOOTCLASSPATH, are not in this list.
   */
  private static final String[] mPropertyNames = new String[]{BEA_HOME,
      JDK_HOME, DOMAIN_DIRECTORY, USER_NAME, PASSWORD, SERVER_NAME, "LISTEN_ADDRESS",
      "LISTEN_PORT", BEA_SERVER_HOME,
      "MAIN_CLASS", "CLASSPATH", "VM_PARAMETERS", "SERVER_PARAMETERS",
      "WORKING_DIRECTORY", LINE_NUMBERS, "NAME", "MAX_WAIT_FOR_DEATH_ATTEMPTS",
      "TIME_TO_WAIT_FOR_THREAD_DEATH"};
  private static String SPACE = " ";

  /**
   * Constructs a WebLogic 9 server configuration for a specified server.
   *
   * @param appServer the server
   */
  WebLogic9ServerConfiguration(ApplicationServer appServer) {
    // init runs before mAppServer and mValidator are assigned, so nothing init reaches may depend
    // on either field.
    init((Map)null);
    mAppServer = appServer;
    mValidator = new WebLogic9Validator(this);
  }

  public Collection getAllPropertyNames() {
    // Arrays.asList gives a fixed-size list backed by the static array, so add or remove on it
    // throws UnsupportedOperationException.
    return Arrays.asList(mPropertyNames);
  }

  /**
   * The file is the name in the system property m7.weblogic9.property.file.name (default
   * m7.weblogic9.properties), resolved against user.home, or "/" if that is unset; when no such
   * file exists the map is left untouched.
   */
  private void load() {
    String home = System.getProperty("user.home", "/");
    String propertyFile = System.getProperty("m7.weblogic9.property.file.name",
        "m7.weblogic9.properties");
    File propertiesFile = new File(new File(home), propertyFile);

    if (propertiesFile.isFile()) {
      Properties properties = new Properties();

      FileInputStream input = null;

      // Read errors are swallowed, so any key the file did not supply keeps its hard-coded
      // default.
      try {
        properties.load(input = new FileInputStream(propertiesFile));
      }
      catch (IOException e) {
      }
      finally {
        if (input != null) {
          try {
            input.close();
          }
          catch (IOException e) {
          }
        }
      }

      // Every value read from the file is a String. Keys that init later casts to Boolean
      // (AUTO_CONFIG, DEFAULT_CLASSPATH, USE_DEFAULT_ARGUMENTS, IS_WLW_ADAPTER) are converted.
      mPropertyMap.putAll(properties);
      putFlags(mPropertyMap, properties, "AUTO_CONFIG", "DEFAULT_CLASSPATH", "USE_DEFAULT_ARGUMENTS", IS_WLW_ADAPTER);
    }
  }

  /**
   * Starts from a fresh map on every call, so nothing from earlier calls survives unless it is in
   * the given map, the properties file or the defaults below; the given map overrides the file,
   * which overrides the defaults.
   */
  public void init(Map properties) {
    mPropertyMap = new HashMap();
    mPropertyMap.put("MAIN_CLASS", "weblogic.Server");
    mPropertyMap.put(LINE_NUMBERS, "-linenumbers");
    mPropertyMap.put("DEFAULT_URL", "http://localhost:7001");
    mPropertyMap.put("JSR_045", Boolean.TRUE);
    mPropertyMap.put("PAGE_CONTEXT_CLASS",
        "weblogic.servlet.jsp.PageContextImpl");
    mPropertyMap.put("MAX_WAIT_FOR_DEATH_ATTEMPTS", new Integer(30));

    // This line must be located right after setting the default property
    // values to let redefine these values in above lines.
    load();

    if (properties != null) {
      mPropertyMap.putAll(properties);
    }

    // Each of the three flags defaults to TRUE when no layer supplied it, and the default is
    // written back so later reads and saves see it.
    Boolean autoConfig = (Boolean)mPropertyMap.get("AUTO_CONFIG");

    if (autoConfig == null) {
      autoConfig = Boolean.TRUE;
      mPropertyMap.put("AUTO_CONFIG", autoConfig);
    }

    Boolean defaultClasspath = (Boolean)mPropertyMap.get("DEFAULT_CLASSPATH");

    if (defaultClasspath == null) {
      defaultClasspath = Boolean.TRUE;
      mPropertyMap.put("DEFAULT_CLASSPATH", defaultClasspath);
    }

    Boolean defaultArguments = (Boolean)mPropertyMap
        .get("USE_DEFAULT_ARGUMENTS");

    if (defaultArguments == null) {
      defaultArguments = Boolean.TRUE;
      mPropertyMap.put("USE_DEFAULT_ARGUMENTS", defaultArguments);
    }

    String beaHome = (String)mPropertyMap.get(BEA_HOME);

    // SERVER_HOME always mirrors BEA_HOME when that is set; without BEA_HOME, SERVER_HOME is only
    // present if a layer supplied it.
    if (beaHome != null) {
      mPropertyMap.put("SERVER_HOME", beaHome);
    }

    String classPath = (String)mPropertyMap.get("CLASSPATH");

    // With DEFAULT_CLASSPATH true, any given CLASSPATH is replaced. For example, with no
    // BEA_SERVER_HOME on Unix the result is
    // /bea/weblogic90/server/lib/weblogic_sp.jar:/bea/weblogic90/server/lib/weblogic.jar:/bea/weblogic90/server/lib/webservices.jar.
    if ((classPath == null) || defaultClasspath) {
      String serverHome = (String)mPropertyMap.get(BEA_SERVER_HOME);

      if (serverHome == null) {
        serverHome = "/bea/weblogic90/server";
      }

      File libDir = new File(serverHome, "lib");
      classPath = new File(libDir, "weblogic_sp.jar").getPath()
          + File.pathSeparator
          + new File(libDir, "weblogic.jar").getPath()
          + File.pathSeparator
          + new File(libDir, "webservices.jar").getPath();

      // tools.jar is appended only when JDK_HOME is known, e.g. ":<jdk>/lib/tools.jar".
      String jdkHome = (String)mPropertyMap.get(JDK_HOME);

      if (jdkHome != null) {
        classPath += File.pathSeparator
            + new File(new File(jdkHome, "lib"), "tools.jar").getPath();
      }

      mPropertyMap.put("CLASSPATH", classPath);
    }

    String vmParameters = (String)mPropertyMap.get("VM_PARAMETERS");

    // Same rule as CLASSPATH: USE_DEFAULT_ARGUMENTS true discards any stored VM_PARAMETERS and
    // regenerates them from BEA_SERVER_HOME.
    if ((vmParameters == null) || defaultArguments) {
      vmParameters = buildVmArguments();
      mPropertyMap.put("VM_PARAMETERS", vmParameters);
    }

    String serverParameters = (String)mPropertyMap.get("SERVER_PARAMETERS");

    if ((serverParameters == null) || defaultArguments) {
      serverParameters = buildServerParameters();
      mPropertyMap.put("SERVER_PARAMETERS", serverParameters);
    }

    String name = (String)mPropertyMap.get("NAME");

    // An explicit NAME is kept; otherwise, with SERVER_NAME "myserver", NAME becomes the server's
    // name() followed by " (myserver)".
    if (name == null) {
      String serverName = (String)mPropertyMap.get(SERVER_NAME);

      if (serverName == null) {
        mPropertyMap.put("NAME", WebLogic9ApplicationServer.name());
      }
      else {
        mPropertyMap.put("NAME", WebLogic9ApplicationServer.name() + " ("
            + serverName + ")");
      }
    }

    Boolean isWlwAdapter = (Boolean)mPropertyMap.get(IS_WLW_ADAPTER);

    // Guarantees the flag is non-null, so callers can unbox it without a null check.
    if (isWlwAdapter == null) {
      mPropertyMap.put(IS_WLW_ADAPTER, Boolean.FALSE);
    }
  }

  private String buildServerParameters() {
    return null;
  }

  /**
   * Reads BEA_SERVER_HOME through getProperty; if it is null, new File(null, "bin") yields just
   * "bin", giving -Djava.library.path=bin. The result ends with a trailing space.
   */
  private String buildVmArguments() {
    StringBuffer parameters = new StringBuffer();
    parameters.append("-Djava.library.path="
        + new File((String)getProperty(BEA_SERVER_HOME), "bin").getPath());

    // On Linux a second library directory, <server home>/lib/linux/i686, is joined to the library
    // path with the platform path separator.
    if (OSUtil.isLinux()) {
      parameters
          .append(File.pathSeparatorChar)
          .append(
              new File(new File(new File(
                  (String)getProperty(BEA_SERVER_HOME), "lib"), "linux"),
                  "i686").getPath());
    }

    parameters.append(SPACE);
    parameters.append("-Djava.security.policy="
        + new File((String)getProperty(BEA_SERVER_HOME),
            "lib/weblogic.policy").getPath()).append(SPACE);
    parameters.append("-Dweblogic.management.discover=false").append(SPACE);
    parameters.append("-Dweblogic.ProductionModeEnabled=false").append(SPACE);

    return parameters.toString();
  }

  public ApplicationServer getServer() {
    return mAppServer;
  }

  //------------------------------------------------------------------------
  // get defaults
  //------------------------------------------------------------------------
  public void loadDefaults() {
    // Works out defaults by probing the file system, and applies them through init only when a BEA
    // home is found; otherwise the current configuration is left as it is.
    Map defaults = new HashMap();
    String beaHomeList = Environment.getInstance().getBeaHomeList(null);

    String beaHome = null;

    if (beaHomeList != null) {
      // The BEA home list is split on ";", and the first entry that contains a weblogic90
      // directory wins.
      StringTokenizer tokenizer = new StringTokenizer(beaHomeList, ";");

      while (tokenizer.hasMoreTokens()) {
        String home = tokenizer.nextToken();
        File file = new File(home, "weblogic90");

        if (file.isDirectory()) {
          beaHome = home;
          defaults.put(BEA_HOME, beaHome);

          break;
        }
      }
    }

    defaults.put(SERVER_NAME, "myserver");
    defaults.put(USER_NAME, "system");
    defaults.put("LISTEN_ADDRESS", "localhost");
    defaults.put("LISTEN_PORT", "7001");
    defaults.put("CONFIG", "config/config.xml");

    // Everything below depends on the chosen BEA home, so a missing home skips JDK, server-home
    // and domain discovery, and skips init as well.
    if ((beaHome != null) && new File(beaHome).isDirectory()) {
      mPropertyMap.put("SERVER_HOME", beaHome);
      File[] list = new File(beaHome).listFiles(new FilenameFilter() {
        public boolean accept(File dir, String name) {
          return name.startsWith("jdk");
        }
      });

      // Sorting uses File's lexicographic path order and takes the last entry, so of jdk150_04 and
      // jdk150_10 the JDK home becomes jdk150_10.
      if ((list != null) && (list.length > 0)) {
        ArrayList sorted = new ArrayList(Arrays.asList(list));
        Collections.sort(sorted);
        defaults.put(JDK_HOME, ((File)sorted.get(sorted.size() - 1)).getPath());
      }

      defaults.put(BEA_SERVER_HOME, (new File(new File(beaHome, "weblogic90"),
          "server")).getPath());

      File userProjects = new File(beaHome, "user_projects");
      File domains = new File(userProjects, "domains");
      File mydomain = new File(domains, "mydomain");

      // Domain choice in order: user_projects/domains/mydomain, then the first subdirectory of
      // domains, then the first subdirectory of user_projects. "First" follows listFiles order,
      // which the file system decides.
      if (mydomain.isDirectory()) {
        defaults.put(DOMAIN_DIRECTORY, mydomain.getPath());
      }
      else if (domains.isDirectory()) {
        File[] domainList = domains.listFiles();

        if ((domainList != null) && (domainList.length > 0)) {
          for (int i = 0, n = domainList.length; i < n; i++) {
            if (domainList[i].isDirectory()) {
              defaults.put(DOMAIN_DIRECTORY, domainList[i].getPath());

              break;
            }
          }
        }
      }
      else if (userProjects.isDirectory()) {
        File[] domainList = userProjects.listFiles();

        if ((domainList != null) && (domainList.length > 0)) {
          for (int i = 0, n = domainList.length; i < n; i++) {
            if (domainList[i].isDirectory()) {
              defaults.put(DOMAIN_DIRECTORY, domainList[i].getPath());

              break;
            }
          }
        }
      }

      // Falls back to the mydomain path even when that directory does not exist, so
      // DOMAIN_DIRECTORY is always set once a BEA home was found.
      if (!defaults.containsKey(DOMAIN_DIRECTORY)) {
        defaults.put(DOMAIN_DIRECTORY, mydomain.getPath());
      }

      // The defaults go in as init's top layer, so they override matching keys from the user's
      // properties file.
      init(defaults);
    }
  }

  /**
   * Writes one child element per key in a fixed order; loadFromElement reads the same keys back,
   * so a key added here must also be added there.
   */
  public void saveAsElement(Document doc, Element root) {
    Element beaHome = propertyToElement(doc, BEA_HOME);
    root.appendChild(beaHome);

    Element javaHome = propertyToElement(doc, JDK_HOME);
    root.appendChild(javaHome);
    root.appendChild(propertyToElement(doc, BEA_SERVER_HOME));
    root.appendChild(propertyToElement(doc, DOMAIN_DIRECTORY));
    root.appendChild(propertyToElement(doc, SERVER_NAME));
    root.appendChild(propertyToElement(doc, "LISTEN_ADDRESS"));
    root.appendChild(propertyToElement(doc, "LISTEN_PORT"));
    root.appendChild(propertyToElement(doc, USER_NAME));
    root.appendChild(propertyToElement(doc, PASSWORD));
    root.appendChild(propertyToElement(doc, "CONFIG"));
    root.appendChild(propertyToElement(doc, "AUTO_CONFIG"));
    root.appendChild(propertyToElement(doc, "USE_DEFAULT_ARGUMENTS"));
    root.appendChild(propertyToElement(doc, "VM_PARAMETERS"));
    root.appendChild(propertyToElement(doc, "SERVER_PARAMETERS"));
    root.appendChild(propertyToElement(doc, "DEFAULT_CLASSPATH"));
    root.appendChild(propertyToElement(doc, "CLASSPATH"));
    root.appendChild(propertyToElement(doc, "BOOTCLASSPATH"));
  }

  /**
   * The three flags go through Boolean.valueOf, so any text other than "true" (any case),
   * including null, becomes FALSE; init's TRUE defaults therefore never apply to a loaded
   * configuration.
   */
  public void loadFromElement(Element root) {
    Map properties = new HashMap();
    properties.put(BEA_HOME, propertyFromElement(root, BEA_HOME));
    properties.put(JDK_HOME, propertyFromElement(root, JDK_HOME));
    properties.put(BEA_SERVER_HOME, propertyFromElement(root, BEA_SERVER_HOME));
    properties.put(DOMAIN_DIRECTORY,
        propertyFromElement(root, DOMAIN_DIRECTORY));
    properties.put(SERVER_NAME, propertyFromElement(root, SERVER_NAME));
    properties.put("LISTEN_ADDRESS", propertyFromElement(root, "LISTEN_ADDRESS"));
    properties.put("LISTEN_PORT", propertyFromElement(root, "LISTEN_PORT"));
    properties.put(USER_NAME, propertyFromElement(root, USER_NAME));
    properties.put(PASSWORD, propertyFromElement(root, PASSWORD));
    properties.put("CONFIG", propertyFromElement(root, "CONFIG"));
    properties.put("USE_DEFAULT_ARGUMENTS",
        Boolean.valueOf(propertyFromElement(root, "USE_DEFAULT_ARGUMENTS")));
    properties.put("AUTO_CONFIG",
        Boolean.valueOf(propertyFromElement(root, "AUTO_CONFIG")));
    properties.put("VM_PARAMETERS", propertyFromElement(root, "VM_PARAMETERS"));
    properties.put("SERVER_PARAMETERS",
        propertyFromElement(root, "SERVER_PARAMETERS"));
    properties.put("DEFAULT_CLASSPATH",
        Boolean.valueOf(propertyFromElement(root, "DEFAULT_CLASSPATH")));
    properties.put("CLASSPATH", propertyFromElement(root, "CLASSPATH"));
    properties.put("BOOTCLASSPATH", propertyFromElement(root, "BOOTCLASSPATH"));
    // Derived values are rebuilt here, so with the flags true a stored CLASSPATH or VM_PARAMETERS
    // is replaced rather than restored.
    init(properties);
  }

  public void initFrom(ServerConfiguration serverConfig) {
    // The argument must be a WebLogic9ServerConfiguration, or the cast throws ClassCastException;
    // its map entries are copied into this object's new map by init.
    init(((WebLogic9ServerConfiguration)serverConfig).mPropertyMap);
  }

  public Validator getValidator() {
    return mValidator;
  }
}
