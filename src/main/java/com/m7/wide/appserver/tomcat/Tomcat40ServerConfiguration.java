package com.m7.wide.appserver.tomcat;

import com.m7.wide.appserver.AbstractServerConfiguration;
import com.m7.wide.appserver.ApplicationServer;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.appserver.Validator;
import com.m7.wide.appserver.util.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Properties for Tomcat/4.0:
 * CATALINA_HOME (required): Location of Tomcat server installation.
 * CONFIG (required): Location of server configuration, default
 *        to '${CATALINA_HOME}/conf/server.xml'.
 * AUTO_CONFIG (optional): True if the server should use automatic
 *        configuration. Default to true.
 * USE_DEFAULT_ARGUMENTS (optional): True if default arguments are used. Default
 *        to true.
 * VM_PARAMETERS (optional): JVM arguments.
 *        Defaults to none.
 * SERVER_PARAMETERS (optional): Server main method arguments if they are not defined.
 *        Defaults to 'start'.
 * JPDA_PORT: The port used for jpda communication.
 * MAIN_CLASS: The server's main class.
 * COMMAND_LINE: The command line, stored for UI only.
 * DEFAULT_CLASSPATH (optional): True if default CLASSPATH is used. Default to true.
 * CLASSPATH (optional): Classpath used in runtime with jsp compilation and introspection.
 * BOOTCLASSPATH (optional?): Boot classpath.
 * JASPER_HOME (internal): Where server is installed for jsp compilation,
 *        usually the same as '${CATALINA_HOME}'.
 * DEFAULT_SOURCE_PATH (internal): Default source path for jsp, default to:
 *        '${CATALINA_HOME}/work/Standalone/localhost'.
 * COMPILER_CLASSPATH (internal): Classpath used in compilation with jsp compilation,
 *        default to 'tools.jar' + 'JARs in the server's lib, common/lib and
 *        jasper sub-directories' + '(build result)'.
 * NAME: The server name.
 */
public class Tomcat40ServerConfiguration extends AbstractServerConfiguration
                                         implements TomcatConstants {

   private Validator mValidator;

   /**
    * Accepts only names ending in ".jar", case-sensitively, so "x.JAR" is left out. A null name is
    * rejected rather than throwing.
    */
   private static final FilenameFilter mJarFileNameFiler = new FilenameFilter() {
         public boolean accept(File dir, String name) {
            return name != null && name.endsWith(".jar");
         }
      };

   /**
    * init(null) runs before mAppServer is set. The result holds only the built-in defaults and
    * whatever the user property file supplies.
    */
   Tomcat40ServerConfiguration(ApplicationServer appServer) {
      init(null);
      mAppServer = appServer;
      mValidator = new Tomcat40Validator();
   }

   /**
    * Setup classpath
    */
   private String buildClassPath() {
      // Result is "<CATALINA_HOME>/bin/bootstrap.jar" + separator + "<JAVA_HOME>/lib/tools.jar",
      // with no trailing separator. If JAVA_HOME is unset, java.io.File drops the null parent and
      // the tools.jar entry becomes the relative path "lib/tools.jar".
      StringBuffer buffer = new StringBuffer();
      File boot = new File((String)mPropertyMap.get("CATALINA_HOME"),
                           "bin/bootstrap.jar");
      buffer.append(boot.getPath());
      buffer.append(PATH_SEPARATOR);
      File toolsJar = new File((String)mPropertyMap.get("JAVA_HOME"),
                               "lib/tools.jar");
      buffer.append(toolsJar.getPath());
      return buffer.toString();
   }

   /**
    * Loads defaults from the property file (by default m7.tomcat40.properties)
    * in the user's home directory.
    */
   private void load() {
      // A missing file is skipped silently. Read errors are ignored, and whatever was parsed
      // before the error is still merged.
      String userHome = System.getProperty("user.home", "/");
      String propertyFileName = System.getProperty("m7.tomcat40.property.file.name",
                                      "m7.tomcat40.properties");

      File propertyFile = new File(new File(userHome), propertyFileName);
      if (propertyFile.isFile()) {
         Properties properties = new Properties();
         FileInputStream stream = null;
         try {
            stream = new FileInputStream(propertyFile);
            properties.load(stream);
         } catch (IOException e) {
            // ignore
         } finally {
            if (stream != null) {
               try {
                  stream.close();
               } catch (IOException e) {}
            }
         }
         // File values override the built-in defaults above, and the map passed to init then
         // overrides them.
         mPropertyMap.putAll(properties);
         putFlags(mPropertyMap, properties, "AUTO_CONFIG", "DEFAULT_CLASSPATH", "USE_DEFAULT_ARGUMENTS");
      }
   }

   /**
    * Returns the endorsed directory.
    *
    * @return The endorsed dirs
    */
   private String buildEndorsedDirs() {
      // Example: CATALINA_HOME "/opt/tc" gives "/opt/tc/common/endorsed". The assert only fires
      // when assertions are enabled.
      String catalinaHomeProp = (String)mPropertyMap.get("CATALINA_HOME");
      assert catalinaHomeProp != null;
      File commonLib = new File(new File(catalinaHomeProp, "common"), "endorsed");
      return commonLib.toString();
   }

   /**
    * Returns the compiler classpath, including the build path (classes)
    * and all JARs in the server's lib sub-directory.
    *
    * @return The compiler classpath
    */
   private String buildCompilerClassPath() {
      // Order: tools.jar, then JARs from lib, common/lib and jasper, then the classes directory.
      // Every entry, the last included, is followed by PATH_SEPARATOR. A missing directory makes
      // listFiles return null, and it is then skipped.
      String jasperHome = (String)mPropertyMap.get("JASPER_HOME");
      String jdkHome = (String)mPropertyMap.get("JAVA_HOME");
      assert jasperHome != null;
      assert jdkHome != null;
      File jasperDir = new File(jasperHome);
      assert jasperDir.isDirectory();

      StringBuffer buffer = new StringBuffer();

      File toolsJar = new File(new File(jdkHome, "lib"), "tools.jar");
      buffer.append(toolsJar.getPath()).append(PATH_SEPARATOR);

      File libDir = new File(jasperDir, "lib");
      File[] jars = libDir.listFiles(mJarFileNameFiler);
      if (jars != null) {
         for (int i = 0, n = jars.length; i < n; i++) {
            buffer.append(jars[i].getPath()).append(PATH_SEPARATOR);
         }
      }

      File commonLib = new File(new File(jasperDir, "common"), "lib");
      jars = commonLib.listFiles(mJarFileNameFiler);
      if (jars != null) {
         for (int i = 0, n = jars.length; i < n; i++) {
            buffer.append(jars[i].getPath()).append(PATH_SEPARATOR);
         }
      }

      File lib4Jasper = new File(jasperDir, "jasper");
      jars = lib4Jasper.listFiles(mJarFileNameFiler);
      if (jars != null) {
         for (int i = 0, n = jars.length; i < n; i++) {
            buffer.append(jars[i].getPath()).append(PATH_SEPARATOR);
         }
      }
      
      File buildDir = new File(jasperDir, "classes");
      buffer.append(buildDir.getPath()).append(PATH_SEPARATOR);
      return buffer.toString();
   }

   /**
    * Initializes this configuration with the specified properties.
    *
    * @param properties The properties
    */
   public void init(Map properties) {
      // Setup defaults
      mPropertyMap = new HashMap();
      // Precedence, lowest to highest: these built-ins, then the user property file, then the
      // passed properties. Keys still missing after that are filled in below.
      mPropertyMap.put("MAIN_CLASS", "org.apache.catalina.startup.Bootstrap");
      mPropertyMap.put("DEFAULT_URL", "http://localhost:8080");
      mPropertyMap.put("PAGE_CONTEXT_CLASS",
         "org.apache.jasper.runtime.PageContextImpl");
      load();

      if (properties != null) {
         mPropertyMap.putAll(properties);
      }
      // The three Boolean switches default to TRUE when absent. They must be Boolean objects,
      // because the casts fail on any other type.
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
      Boolean defaultArguments = (Boolean)mPropertyMap.get("USE_DEFAULT_ARGUMENTS");
      if (defaultArguments == null) {
         defaultArguments = Boolean.TRUE;
         mPropertyMap.put("USE_DEFAULT_ARGUMENTS", defaultArguments);
      }

      // Derived paths are set only when CATALINA_HOME names an existing directory. Otherwise
      // JASPER_HOME, CONFIG and the other derived keys stay unset. JASPER_HOME and SERVER_HOME are
      // always overwritten with CATALINA_HOME.
      String catalinaHome = (String)mPropertyMap.get("CATALINA_HOME");
      if (catalinaHome != null &&
          new File(catalinaHome).isDirectory()) {
         mPropertyMap.put("JASPER_HOME", catalinaHome);
         mPropertyMap.put("SERVER_HOME", catalinaHome);
         String catalinaBase = (String)mPropertyMap.get("CATALINA_BASE");
         if (catalinaBase == null) {
            catalinaBase = catalinaHome;
            mPropertyMap.put("CATALINA_BASE", catalinaBase);
         }
         // An existing value is kept, for example one carried over by initFrom. Only a missing one
         // is rebuilt.
         String compilerClassPath = (String)mPropertyMap.get("COMPILER_CLASSPATH");
         if (compilerClassPath == null) {
            compilerClassPath = buildCompilerClassPath();
            mPropertyMap.put("COMPILER_CLASSPATH", compilerClassPath);
         }
         String endorsedDirs = (String)mPropertyMap.get("JAVA_ENDORSED_DIRS");
         if (endorsedDirs == null) {
            endorsedDirs = buildEndorsedDirs();
            mPropertyMap.put("JAVA_ENDORSED_DIRS", endorsedDirs);
         }
         String sourcePath = (String)mPropertyMap.get("DEFAULT_SOURCE_PATH");
         if (sourcePath == null) {
            sourcePath = new File(new File(new File(catalinaHome, "work"), "Standalone"),
                                  "localhost").getPath();
            mPropertyMap.put("DEFAULT_SOURCE_PATH", sourcePath);
         }

         String classpath = (String)mPropertyMap.get("CLASSPATH");
         // With DEFAULT_CLASSPATH true, a supplied CLASSPATH is replaced by the built one.
         if (classpath == null || defaultClasspath) {
            classpath = buildClassPath();
            mPropertyMap.put("CLASSPATH", classpath);
         }
         String config = (String)mPropertyMap.get("CONFIG");
         // Example: CATALINA_HOME "/opt/tc" gives "/opt/tc/conf/server.xml".
         if (config == null) {
            config = new File(new File(catalinaHome, "conf"), "server.xml").getPath();
            mPropertyMap.put("CONFIG", config);
         }
      }

      String args = (String)mPropertyMap.get("VM_PARAMETERS");
      // With USE_DEFAULT_ARGUMENTS true, supplied VM and server parameters are replaced. The
      // defaults are "" and "start".
      if (args == null || defaultArguments) {
         args = buildVmArguments();
         mPropertyMap.put("VM_PARAMETERS", args);
      }
      args = (String)mPropertyMap.get("SERVER_PARAMETERS");
      if (args == null || defaultArguments) {
         args = buildServerParameters();
         mPropertyMap.put("SERVER_PARAMETERS", args);
      }
      String name = (String)mPropertyMap.get("NAME");
      if (name == null) {
         mPropertyMap.put("NAME", Tomcat40ApplicationServer.name());
      }
   }

   /**
    * Returns default parameters for Tomcat 4.0 server main method.
    *
    * @return The server parameters
    */
   private String buildServerParameters() {
       StringBuffer parameters = new StringBuffer();
       parameters.append("start");
       return parameters.toString();
   }

   /**
    * Returns default parameters for Tomcat 4.0 server JVM.
    *
    * @return The server VM parameters
    */
   private String buildVmArguments() {
       StringBuffer parameters = new StringBuffer();

       return parameters.toString();
   }

   // ServerConfiguration Implementation................................

   private static String SPACE = " ";

   public ApplicationServer getServer() {
      return mAppServer;
   }

   /**
    * Values come from the environment lookups. Ones that are not found are left out, so init may
    * skip every derived path.
    */
   public void loadDefaults() {
      Map defaults = new HashMap();

      String catalinaHome = Environment.getInstance().getTomcatHome("4.0");
      if (catalinaHome != null) {
         defaults.put("CATALINA_HOME", catalinaHome);
      }
      String jdkHome = Environment.getInstance().getJavaHome(null);
      if (jdkHome != null) {
         defaults.put("JAVA_HOME", jdkHome);
      }
      init(defaults);
   }

   /**
    * Only these ten keys are persisted. Derived keys such as COMPILER_CLASSPATH are rebuilt by
    * init when loading.
    */
   public void saveAsElement(Document doc, Element root) {
      Element main = propertyToElement(doc, "CATALINA_HOME");
      root.appendChild(main);
      Element heap = propertyToElement(doc, "JAVA_HOME");
      root.appendChild(heap);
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
    * Boolean.valueOf gives FALSE for a missing element or any text other than "true", ignoring
    * case. So absent switches load as FALSE, not as the TRUE default. Absent string keys are
    * stored as null, which makes init fill in defaults.
    */
   public void loadFromElement(Element root) {
      Map properties = new HashMap();
      properties.put("CATALINA_HOME", propertyFromElement(root, "CATALINA_HOME"));
      properties.put("JAVA_HOME", propertyFromElement(root, "JAVA_HOME"));
      properties.put("CONFIG", propertyFromElement(root, "CONFIG"));
      properties.put("AUTO_CONFIG", Boolean.valueOf(propertyFromElement(root, "AUTO_CONFIG")));
      properties.put("USE_DEFAULT_ARGUMENTS", Boolean.valueOf(propertyFromElement(root, "USE_DEFAULT_ARGUMENTS")));
      properties.put("VM_PARAMETERS", propertyFromElement(root, "VM_PARAMETERS"));
      properties.put("SERVER_PARAMETERS", propertyFromElement(root, "SERVER_PARAMETERS"));
      properties.put("DEFAULT_CLASSPATH", Boolean.valueOf(propertyFromElement(root, "DEFAULT_CLASSPATH")));
      properties.put("CLASSPATH", propertyFromElement(root, "CLASSPATH"));
      properties.put("BOOTCLASSPATH", propertyFromElement(root, "BOOTCLASSPATH"));

      init(properties);
   }

   /**
    * Throws ClassCastException for any other configuration type. The whole map is passed, so
    * derived keys carry over unless init always rebuilds them.
    */
   public void initFrom(ServerConfiguration serverConfig) {
      init(((Tomcat40ServerConfiguration)serverConfig).mPropertyMap);
   }

   public Validator getValidator() {
      return mValidator;
   }
}
