/*
 * Holds the launch settings for a JBoss application server as a map of named properties, and
 * derives the ones not given from the installation layout. init is the one place that fills the
 * map: it layers built-in defaults, then a properties file in the user's home directory, then the
 * map it is passed, and then fills each still-missing key from JBOSS_HOME and JAVA_HOME using the
 * private build helpers. The constructor, loadDefaults, loadFromElement and initFrom each end by
 * calling init, so each of them rebuilds the map from scratch. saveAsElement and loadFromElement
 * write and read the same eleven keys.
 */
package com.m7.wide.appserver.jboss;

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

public class Jboss32ServerConfiguration extends AbstractServerConfiguration {

    //	private
    private Validator mValidator;

    //	private
    private static final String PATH_SEPARATOR = System.getProperty("path.separator");

    public static final String JBOSS_HOME = "JBOSS_HOME";
    public static final String JAVA_HOME = "JAVA_HOME";
    public static final String TOMCAT_VERSION = "TOMCAT_VERSION";
    public static final String PROGNAME = "PROGNAME";
    public static final String JBOSS_SERVER_NAME = "JBOSS_SERVER_NAME";
    public static final String JBOSS_SERVER_DIRECTORY = "JBOSS_SERVER_DIRECTORY";
    public static final String TOMCAT_DIRECTORY = "TOMCAT_DIRECTORY";

    public static final String JAVA_NAMING_PROVIDER_URL = "JAVA_NAMING_PROVIDER_URL";
    public static final String JAVA_NAMING_FACTORY_INITIAL = "JAVA_NAMING_FACTORY_INITIAL";

    //    private
    private static final FilenameFilter mJarFileNameFiler = new FilenameFilter() {
        public boolean accept(File dir, String name) {
            return (name != null) && (name.endsWith(".jar"));
        }
    };

    /**
     * Creates a new instance of Jboss32ServerConfiguration.java
     */
    Jboss32ServerConfiguration(ApplicationServer appServer) {
        mAppServer = appServer;

        // The validator is created before init has filled the property map.
        mValidator = new Jboss32Validator(this);

        // Passing null means only the built-in defaults and the home-directory properties file
        // apply.
        init(null);
    }

    /**
     * Start-up class path of exactly two entries, JBoss's bin/run.jar and the JDK's lib/tools.jar;
     * e.g. JBOSS_HOME "/opt/jboss" and JAVA_HOME "/usr/java" on Unix give
     * "/opt/jboss/bin/run.jar:/usr/java/lib/tools.jar". init calls it only after checking that
     * JBOSS_HOME is a directory; JAVA_HOME is not checked.
     */
    private String buildClassPath() {
        StringBuffer buffer = new StringBuffer();

        File run = new File(new File((String) mPropertyMap.get(JBOSS_HOME), "bin"), "run.jar");
        buffer.append(run.getPath());
        buffer.append(PATH_SEPARATOR);
        File tools = new File(new File((String) mPropertyMap.get(JAVA_HOME), "lib"), "tools.jar");
        buffer.append(tools.getPath());

        return buffer.toString();
    }

    /**
     * The file sits in user.home (default "/") and is named m7.jboss32.properties unless the
     * m7.jboss32.property.file.name system property names another; nothing happens if that path is
     * not a regular file.
     */
    private void load() {
        String home = System.getProperty("user.home", "/");
        String propertyFile = System.getProperty("m7.jboss32.property.file.name", "m7.jboss32.properties");
        File propertiesFile = new File(new File(home), propertyFile);

        if (propertiesFile.isFile()) {
            Properties properties = new Properties();
            FileInputStream input = null;

            try {
                // A read error is swallowed, keeping whatever entries were parsed before it; the
                // stream is closed either way.
                properties.load(input = new FileInputStream(propertiesFile));
            } catch (IOException e) {
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                    }
                }
            }

            // File values override the defaults set earlier in init and are in turn overridden by
            // the map passed to init.
            mPropertyMap.putAll(properties);
            putFlags(mPropertyMap, properties, "AUTO_CONFIG", "DEFAULT_CLASSPATH", "USE_DEFAULT_ARGUMENTS");
        }
    }

    /**
     * Compiler class path in a fixed order: tools.jar, the jars directly in the Tomcat deploy
     * folder, serverDir/lib, jbossHome/client, then jbossHome/lib, each entry followed by the
     * separator, the last one included. listFiles returns null for a missing directory, so an
     * absent folder, such as a Tomcat folder that was not found, adds nothing.
     */
    private String buildCompilerClassPath(File jbossHome, File tomcatDir, File serverDir) {
        String javaHome = (String) mPropertyMap.get(JAVA_HOME);

        // These asserts run only with assertions enabled (-ea); otherwise a null JAVA_HOME makes
        // the first entry the relative path "lib/tools.jar", since File with a null parent uses
        // the child alone.
        assert javaHome != null;
        assert jbossHome.isDirectory();

        StringBuffer buffer = new StringBuffer();

        File toolsJar = new File(new File(javaHome, "lib"), "tools.jar");

        buffer.append(toolsJar.getPath()).append(PATH_SEPARATOR);

        File[] tomcatJars = tomcatDir.listFiles(mJarFileNameFiler);

        if (tomcatJars != null) {
            for (int i = 0, n = tomcatJars.length; i < n; i++) {
                buffer.append(tomcatJars[i].getPath()).append(PATH_SEPARATOR);
            }
        }

        File serverLib = new File(serverDir, "lib");
        File[] serverJars = serverLib.listFiles(mJarFileNameFiler);

        if (serverJars != null) {
            for (int i = 0, n = serverJars.length; i < n; i++) {
                buffer.append(serverJars[i].getPath()).append(PATH_SEPARATOR);
            }
        }

        File clientLib = new File(jbossHome, "client");
        File[] clientJars = clientLib.listFiles(mJarFileNameFiler);

        if (clientJars != null) {
            for (int i = 0, n = clientJars.length; i < n; i++) {
                buffer.append(clientJars[i].getPath()).append(PATH_SEPARATOR);
            }
        }

        File sharedLib = new File(jbossHome, "lib");
        File[] sharedJars = sharedLib.listFiles(mJarFileNameFiler);

        if (sharedJars != null) {
            for (int i = 0, n = sharedJars.length; i < n; i++) {
                buffer.append(sharedJars[i].getPath()).append(PATH_SEPARATOR);
            }
        }


        return buffer.toString();
    }

    /**
     * Starts from a fresh map, so earlier values are dropped and survive only if they come back
     * from the properties file or from the properties argument; null means no caller overrides.
     */
    public void init(Map properties) {
        mPropertyMap = new HashMap<String, Object>();

        mPropertyMap.put("MAIN_CLASS", "org.jboss.Main");
        mPropertyMap.put(JAVA_NAMING_FACTORY_INITIAL, "org.jnp.interfaces.NamingContextFactory");
        mPropertyMap.put(JAVA_NAMING_PROVIDER_URL, "jnp://localhost:1099");
        mPropertyMap.put("WAIT_FOR_RETRY", new Integer(2500));
        mPropertyMap.put("PAGE_CONTEXT_CLASS", "org.apache.jasper.runtime.PageContextImpl");

        if (System.getProperty("os.name", "").startsWith("Windows")) {
            mPropertyMap.put(PROGNAME, "run.bat");
        } else {
            mPropertyMap.put(PROGNAME, "run.sh");
        }

        mPropertyMap.put("DEFAULT_URL", "http://localhost:8080");
        mPropertyMap.put("MAX_WAIT_FOR_DEATH_ATTEMPTS", new Integer(15));
        mPropertyMap.put("TIME_TO_WAIT_FOR_THREAD_DEATH", new Long(1500));

        // Runs after the defaults and before the caller's map is merged, giving the precedence
        // defaults, then file, then caller.
        load();

        if (properties != null) {
            mPropertyMap.putAll(properties);
        }

        // Requires a Boolean or null under this key. Values read from the properties file are
        // converted to Boolean by load().
        Boolean autoConfig = (Boolean) mPropertyMap.get("AUTO_CONFIG");

        // The three flags default to TRUE only when absent; an explicit FALSE is kept.
        if (autoConfig == null) {
            autoConfig = Boolean.TRUE;
            mPropertyMap.put("AUTO_CONFIG", autoConfig);
        }

        Boolean defaultClasspath = (Boolean) mPropertyMap.get("DEFAULT_CLASSPATH");

        if (defaultClasspath == null) {
            defaultClasspath = Boolean.TRUE;
            mPropertyMap.put("DEFAULT_CLASSPATH", defaultClasspath);
        }

        Boolean defaultArguments = (Boolean) mPropertyMap.get("USE_DEFAULT_ARGUMENTS");

        if (defaultArguments == null) {
            defaultArguments = Boolean.TRUE;
            mPropertyMap.put("USE_DEFAULT_ARGUMENTS", defaultArguments);
        }

        String jbossServerName = (String) mPropertyMap.get(JBOSS_SERVER_NAME);

        // With no name the "default" server configuration is used, which also yields "-c default"
        // as SERVER_PARAMETERS.
        if (jbossServerName == null) {
            jbossServerName = "default";
            mPropertyMap.put(JBOSS_SERVER_NAME, jbossServerName);
        }

        String jbossHome = (String) mPropertyMap.get(JBOSS_HOME);

        // Every derived path below needs an existing JBOSS_HOME directory; otherwise SERVER_HOME,
        // the Tomcat keys, CONFIG, COMPILER_CLASSPATH, DEFAULT_SOURCE_PATH and CLASSPATH keep
        // whatever values were supplied, possibly none.
        if (jbossHome != null && (new File(jbossHome).isDirectory())) {
            mPropertyMap.put("SERVER_HOME", jbossHome);

            //	jboss server directory
            String serverDirectory = (String) mPropertyMap.get(JBOSS_SERVER_DIRECTORY);

            if (serverDirectory == null) {
                // e.g. JBOSS_HOME "/opt/jboss" with server name "default" gives
                // "/opt/jboss/server/default".
                serverDirectory = new File(new File(jbossHome, "server"), jbossServerName).getPath();
                mPropertyMap.put(JBOSS_SERVER_DIRECTORY, serverDirectory);
            }

            boolean tomcat5 = false;
            // Tries the 4.1, 5.0 and 5.5 Tomcat folder names under deploy in that order and keeps
            // the first that is a directory; the 5.x matches also enable VALIDATE_DEBUG_TARGET and
            // SUPPORT_STREAMS and set tomcat5. If none exists, TOMCAT_VERSION and TOMCAT_DIRECTORY
            // stay unset and tomcatDir is left at the absent 5.5 path.
            File tomcatDir = new File(new File(serverDirectory, "deploy"), "jbossweb-tomcat41.sar");

            if (tomcatDir.exists() && tomcatDir.isDirectory()) {
                mPropertyMap.put(TOMCAT_VERSION, "4.1");
                mPropertyMap.put(TOMCAT_DIRECTORY, tomcatDir.getPath());
            } else {
                tomcatDir = new File(new File(serverDirectory, "deploy"), "jbossweb-tomcat50.sar");

                if (tomcatDir.exists() && tomcatDir.isDirectory()) {
                    mPropertyMap.put(TOMCAT_VERSION, "5.0");
                    mPropertyMap.put(TOMCAT_DIRECTORY, tomcatDir.getPath());

                    tomcat5 = true;

                    mPropertyMap.put("VALIDATE_DEBUG_TARGET", Boolean.TRUE);
                    mPropertyMap.put("SUPPORT_STREAMS", Boolean.TRUE);
                }  else {
                    tomcatDir = new File(new File(serverDirectory, "deploy"), "jbossweb-tomcat55.sar");

                    if (tomcatDir.exists() && tomcatDir.isDirectory()) {
                        mPropertyMap.put(TOMCAT_VERSION, "5.5");
                        mPropertyMap.put(TOMCAT_DIRECTORY, tomcatDir.getPath());

                        tomcat5 = true;

                        mPropertyMap.put("VALIDATE_DEBUG_TARGET", Boolean.TRUE);
                        mPropertyMap.put("SUPPORT_STREAMS", Boolean.TRUE);
                    }
                }
            }

            String config = (String) mPropertyMap.get("CONFIG");

            if (config == null) {
                // Derived from JBOSS_HOME and the server name, not from JBOSS_SERVER_DIRECTORY, so
                // a custom server directory does not move it.
                config = new File(new File(new File(jbossHome, "server"), jbossServerName), "conf").getPath();
                mPropertyMap.put("CONFIG", config);
            }

            // Compiler Classpath
            String compilerClasspath = (String) mPropertyMap.get("COMPILER_CLASSPATH");

            if (compilerClasspath == null) {
                // Built only when not supplied; a given value is kept unchanged.
                compilerClasspath = buildCompilerClassPath(new File(jbossHome), tomcatDir, new File(serverDirectory));
                mPropertyMap.put("COMPILER_CLASSPATH", compilerClasspath);
            }

            // Default Source
            String defaultSourcePath = (String) mPropertyMap.get("DEFAULT_SOURCE_PATH");

            if (defaultSourcePath == null) {
                // With a 5.x Tomcat the path ends in work/jboss.web/localhost, otherwise in
                // work/MainEngine/localhost; e.g.
                // "/opt/jboss/server/default/work/jboss.web/localhost".
                if (tomcat5) {
                    defaultSourcePath = new File(new File(new File(serverDirectory, "work"), "jboss.web"), "localhost").getPath();
                } else {
                    defaultSourcePath = new File(new File(new File(serverDirectory, "work"), "MainEngine"), "localhost").getPath();
                }

                mPropertyMap.put("DEFAULT_SOURCE_PATH", defaultSourcePath);
            }

            String classpath = (String) mPropertyMap.get("CLASSPATH");

            // When DEFAULT_CLASSPATH is true, a supplied CLASSPATH is replaced by the two-entry
            // default; the flag cannot be null here because of the defaulting above.
            if ((classpath == null) || defaultClasspath) {
                classpath = buildClassPath();
                mPropertyMap.put("CLASSPATH", classpath);
            }
        }

        String vmParameters = (String) mPropertyMap.get("VM_PARAMETERS");

        // The same rule applies to both argument strings, driven by USE_DEFAULT_ARGUMENTS, and
        // runs even without a valid JBOSS_HOME; the Unix defaults are "-Dprogram.name=run.sh
        // -Xms64m -Xmx256m" and "-c default".
        if ((vmParameters == null) || defaultArguments) {
            vmParameters = buildVmArguments();
            mPropertyMap.put("VM_PARAMETERS", vmParameters);
        }

        String serverParameters = (String) mPropertyMap.get("SERVER_PARAMETERS");

        if ((serverParameters == null) || defaultArguments) {
            serverParameters = buildServerParameters();
            mPropertyMap.put("SERVER_PARAMETERS", serverParameters);
        }

        //	server name
        String name = (String) mPropertyMap.get("NAME");

        if (name == null) {
            // Falls back to the application server's own name.
            mPropertyMap.put("NAME", mAppServer.getName());
        }
    }

    private String buildServerParameters() {
        String serverName = (String) mPropertyMap.get(JBOSS_SERVER_NAME);

        StringBuffer parameters = new StringBuffer();
        parameters.append("-c ").append(serverName);

        return parameters.toString();
    }

    private String buildVmArguments() {
        String progName = (String) mPropertyMap.get(PROGNAME);

        StringBuffer parameters = new StringBuffer();
        parameters.append("-Dprogram.name=").append(progName).append(" -Xms64m -Xmx256m");

        return parameters.toString();
    }

    public ApplicationServer getServer() {
        return mAppServer;
    }

    /**
     * Seeds init with the JDK home that Environment reports; when it reports null, JAVA_HOME comes
     * only from the properties file, if at all.
     */
    public void loadDefaults() {
        Map defaults = new HashMap<String, String>();

        // Java home.
        String jdkHome = Environment.getInstance().getJavaHome(null);

        if (jdkHome != null) {
            defaults.put(JAVA_HOME, jdkHome);
        }
        init(defaults);
    }

    /**
     * Stores eleven properties in the order loadFromElement reads them back; derived values such
     * as CONFIG, COMPILER_CLASSPATH or TOMCAT_DIRECTORY are not stored, and init rebuilds them on
     * load.
     */
    public void saveAsElement(Document doc, Element root) {
        //		Jboss32 Home.
        Element catalinaHome = propertyToElement(doc, JBOSS_HOME);
        root.appendChild(catalinaHome);

        //		Java home.
        Element javaHome = propertyToElement(doc, JAVA_HOME);
        root.appendChild(javaHome);

//		Jboss32 Server Name
        root.appendChild(propertyToElement(doc, JBOSS_SERVER_NAME));

//		auto config
        root.appendChild(propertyToElement(doc, "AUTO_CONFIG"));

        //	default arguments
        root.appendChild(propertyToElement(doc, "USE_DEFAULT_ARGUMENTS"));

        //	vm arguments
        root.appendChild(propertyToElement(doc, "VM_PARAMETERS"));
        //	server parameters
        root.appendChild(propertyToElement(doc, "SERVER_PARAMETERS"));
        //	default classpath
        root.appendChild(propertyToElement(doc, "DEFAULT_CLASSPATH"));
        //	class path
        root.appendChild(propertyToElement(doc, "CLASSPATH"));
        //	boot classpath
        root.appendChild(propertyToElement(doc, "BOOTCLASSPATH"));
        //	enable stream output
        root.appendChild(propertyToElement(doc, "ENABLE_OUT_STREAM"));
    }

    /**
     * Boolean.valueOf returns false for anything but "true" in any letter case, null included, so
     * a missing flag element loads as FALSE instead of taking init's TRUE default.
     */
    public void loadFromElement(Element root) {
        Map properties = new HashMap<String, Object>();

        //	Jboss32 home
        properties.put(JBOSS_HOME, propertyFromElement(root, JBOSS_HOME));
        //	java home
        properties.put(JAVA_HOME, propertyFromElement(root, JAVA_HOME));
        //	jboss server name
        properties.put(JBOSS_SERVER_NAME, propertyFromElement(root, JBOSS_SERVER_NAME));
        //	auto config
        properties.put("AUTO_CONFIG", Boolean.valueOf(propertyFromElement(root, "AUTO_CONFIG")));
        //	default arguments
        properties.put("USE_DEFAULT_ARGUMENTS", Boolean.valueOf(propertyFromElement(root, "USE_DEFAULT_ARGUMENTS")));
        //	vm arguments
        properties.put("VM_PARAMETERS", propertyFromElement(root, "VM_PARAMETERS"));
        //	server parameters
        properties.put("SERVER_PARAMETERS", propertyFromElement(root, "SERVER_PARAMETERS"));
        //	default classpath
        properties.put("DEFAULT_CLASSPATH", Boolean.valueOf(propertyFromElement(root, "DEFAULT_CLASSPATH")));
        //	classpath
        properties.put("CLASSPATH", propertyFromElement(root, "CLASSPATH"));
        //	bootclasspath
        properties.put("BOOTCLASSPATH", propertyFromElement(root, "BOOTCLASSPATH"));
        // enable out stream
        properties.put("ENABLE_OUT_STREAM", Boolean.valueOf(propertyFromElement(root, "ENABLE_OUT_STREAM")));

        init(properties);
    }

    /**
     * Copies another configuration's values through init; the cast throws ClassCastException for
     * any other ServerConfiguration type, and because init builds a new map, the source map itself
     * is not shared.
     */
    public void initFrom(ServerConfiguration serverConfig) {
        init(((Jboss32ServerConfiguration) serverConfig).mPropertyMap);
    }

    public Validator getValidator() {
        return mValidator;
    }
}
