/*
 * Builds and holds the launch settings for a Jetty server as a map of named properties. Each init
 * call rebuilds that map in a fixed order: built-in values, then a properties file in the user's
 * home directory, then the caller's map, then derived defaults for anything still missing. The
 * constructor, loadDefaults, loadFromElement and initFrom all go through init, which starts from a
 * fresh map, so each call discards earlier values. Paths derived from JETTY_HOME are filled only
 * when it names an existing directory. saveAsElement and loadFromElement write and read the same
 * ten keys to and from a DOM element.
 */
package com.m7.wide.appserver.jetty;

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

public class Jetty5ServerConfiguration extends AbstractServerConfiguration {

    //~ Methods --------------------------------------------------------------------------------------------

    /**
     * The Jetty5ServerConfiguration constructor.
     * @param appServer the server this configuration belongs to
     */
    Jetty5ServerConfiguration(final ApplicationServer appServer) {
        // init runs here while mValidator is still null and before mAppServer is set; init as
        // shown reads neither, and any change that makes it do so would see them unset.
        init(null);
        mAppServer = appServer;
        mValidator = new Jetty5Validator();
    }

    private String buildClassPath() {
        final StringBuffer buffer = new StringBuffer();
        return buffer.toString();
    }

    private void load() {
        // The file is looked up as the user.home folder joined with a file name, and a system
        // property can override either part; for example, with user.home /home/u and no override,
        // it reads /home/u/m7.jetty5.properties.
        final String home = System.getProperty("user.home", "/");
        final String propertyFile = System.getProperty("m7.jetty5.property.file.name", "m7.jetty5.properties");
        final File propertiesFile = new File(new File(home), propertyFile);
        // A missing file is not an error; the map then keeps only the values init has already put
        // in.
        if (propertiesFile.isFile()) {
            final Properties properties = new Properties();
            FileInputStream input = null;
            try {
                // input is assigned inside the call so that the finally block closes the stream
                // only if it was opened; if load throws, the entries read before the failure are
                // still merged below.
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
            // File entries arrive as strings and overwrite any built-in value with the same key.
            mPropertyMap.putAll(properties);
            // init later casts AUTO_CONFIG, DEFAULT_CLASSPATH and USE_DEFAULT_ARGUMENTS to
            // Boolean, so after putFlags these keys must hold Boolean values, or init fails with a
            // ClassCastException.
            putFlags(mPropertyMap, properties, "AUTO_CONFIG", "DEFAULT_CLASSPATH", "USE_DEFAULT_ARGUMENTS");
        }
    }

    /**
     * Joins tools.jar from JAVA_HOME/lib, then each .jar in JETTY_HOME/ext, then each .jar in
     * JETTY_HOME/lib, with the platform path separator after every entry, the last one included.
     * For example, with JAVA_HOME /jdk, JETTY_HOME /jh and ext holding a.jar on Unix, the result
     * starts "/jdk/lib/tools.jar:/jh/ext/a.jar:". init calls this only after checking that
     * JETTY_HOME is a directory.
     */
    private String buildCompilerClassPath() {
        final String home = (String) mPropertyMap.get(JETTY_HOME);
        final String javaHome = (String) mPropertyMap.get(JAVA_HOME);
        assert home != null;
        assert javaHome != null;

        final File jettyHome = new File(home);
        assert jettyHome.isDirectory();

        final StringBuffer buffer = new StringBuffer();

        // tools.jar is appended whether or not the file exists.
        final File toolsJar = new File(new File(javaHome, "lib"), "tools.jar");
        buffer.append(toolsJar.getPath()).append(PATH_SEPARATOR);

        final File extLib = new File(jettyHome, "ext");
        // listFiles returns null when the folder is absent or unreadable, which the check below
        // skips; jars within a folder appear in listFiles order and are not sorted.
        final File[] extJars = extLib.listFiles(mJarFileNameFiler);
        if (extJars != null) {
            for (int i = 0, n = extJars.length; i < n; i++) {
                buffer.append(extJars[i].getPath()).append(PATH_SEPARATOR);
            }
        }
        final File commonLib = new File(jettyHome, "lib");
        final File[] commonJars = commonLib.listFiles(mJarFileNameFiler);
        if (commonJars != null) {
            for (int i = 0, n = commonJars.length; i < n; i++) {
                buffer.append(commonJars[i].getPath()).append(PATH_SEPARATOR);
            }
        }
        return buffer.toString();
    }

    /*
    * (non-Javadoc)
    * @see com.m7.wide.appserver.ServerConfiguration#init(java.util.Map)
    */
    public void init(final Map properties) {
        // Because the map is new on every call, values from an earlier init survive only if the
        // caller passes them back in, as initFrom does.
        mPropertyMap = new HashMap();

        mPropertyMap.put("MAIN_CLASS", "org.mortbay.jetty.Server");
        mPropertyMap.put("JSR_045", Boolean.FALSE);
        mPropertyMap.put("PAGE_CONTEXT_CLASS", "org.apache.jasper.runtime.PageContextImpl");
        mPropertyMap.put("VALIDATE_DEBUG_TARGET", Boolean.TRUE);

        // Properties-file values overwrite the four built-ins above and are in turn overwritten by
        // the caller's map, which is merged next.
        load();

        if (properties != null) {
            mPropertyMap.putAll(properties);
        }

        // A flag set by neither the file nor the caller defaults to TRUE; a key present with a
        // null value counts as unset.
        Boolean autoConfig = (Boolean) mPropertyMap.get("AUTO_CONFIG");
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
        String defaultUrl = (String) mPropertyMap.get("DEFAULT_URL");
        if (defaultUrl == null) {
            defaultUrl = "http://localhost:8080";
            mPropertyMap.put("DEFAULT_URL", defaultUrl);
        }

        String jettyHome = (String) mPropertyMap.get(JETTY_HOME);
        // The derived values below are computed only when JETTY_HOME is an existing directory;
        // otherwise JETTY_BASE, COMPILER_CLASSPATH, DEFAULT_SOURCE_PATH, CLASSPATH and CONFIG stay
        // as given, possibly absent.
        if (jettyHome != null && new File(jettyHome).isDirectory()) {

            String jettyBase = (String) mPropertyMap.get(JETTY_BASE);
            if (jettyBase == null) {
                jettyBase = jettyHome;
                mPropertyMap.put(JETTY_BASE, jettyBase);
            }

            String compilerClasspath = (String) mPropertyMap.get("COMPILER_CLASSPATH");
            if (compilerClasspath == null) {
                compilerClasspath = buildCompilerClassPath();
                mPropertyMap.put("COMPILER_CLASSPATH", compilerClasspath);
            }

            String defaultSourcePath = (String) mPropertyMap.get("DEFAULT_SOURCE_PATH");
            if (defaultSourcePath == null) {
                // For example, a JETTY_HOME of /jh gives /jh/work.
                defaultSourcePath = new File(jettyHome, "work").getPath();
                mPropertyMap.put("DEFAULT_SOURCE_PATH", defaultSourcePath);
            }

            String classpath = (String) mPropertyMap.get("CLASSPATH");
            // With DEFAULT_CLASSPATH true, any stored CLASSPATH, including one read back by
            // loadFromElement, is replaced on every init; a stored value is kept only when the
            // flag is false.
            if ((classpath == null) || defaultClasspath) {
                classpath = buildClassPath();
                mPropertyMap.put("CLASSPATH", classpath);
            }

            String configFile = (String) mPropertyMap.get("CONFIG");
            if (configFile == null) {
                // A JETTY_HOME of /jh gives /jh/etc/jetty.xml; Jetty5Validator checks this file,
                // and the controller passes it to start.jar.
                final String configString = new File(new File(jettyHome, "etc"), "jetty.xml").getPath();
                mPropertyMap.put("CONFIG", configString);
            }
        }

        String vmParameters = (String) mPropertyMap.get("VM_PARAMETERS");
        // As with CLASSPATH, a true USE_DEFAULT_ARGUMENTS rebuilds both parameter strings on every
        // init and discards stored ones; unlike the block above, this runs even when JETTY_HOME is
        // invalid.
        if ((vmParameters == null) || defaultArguments) {
            vmParameters = buildVmArguments();
            mPropertyMap.put("VM_PARAMETERS", vmParameters);
        }
        String serverParameters = (String) mPropertyMap.get("SERVER_PARAMETERS");
        if ((serverParameters == null) || defaultArguments) {
            serverParameters = buildServerParameters();
            mPropertyMap.put("SERVER_PARAMETERS", serverParameters);
        }

        String name = (String) mPropertyMap.get("NAME");
        if (name == null) {
            // The name comes from the static Jetty5ApplicationServer.name(), not from mAppServer.
            mPropertyMap.put("NAME", Jetty5ApplicationServer.name());
        }

    }

    private String buildServerParameters() {
        final StringBuffer parameters = new StringBuffer();
        return parameters.toString();
    }

    private String buildVmArguments() {
        final StringBuffer parameters = new StringBuffer();
        return parameters.toString();
    }

    private static String SPACE = " ";

    public ApplicationServer getServer() {
        return mAppServer;
    }

    /**
     * @see com.m7.wide.appserver.ServerConfiguration#loadDefaults()
     */
    public void loadDefaults() {
        final Map defaults = new HashMap();
        // Homes that Environment cannot find are left out of the map, so init derives nothing from
        // a missing JETTY_HOME.
        final String jettyHome = Environment.getInstance().getJettyHome("5.0");
        if (jettyHome != null) {
            defaults.put(JETTY_HOME, jettyHome);
        }
        final String jdkHome = Environment.getInstance().getJavaHome(null);
        if (jdkHome != null) {
            defaults.put(JAVA_HOME, jdkHome);
        }
        init(defaults);
    }

    /**
     * @see com.m7.wide.appserver.ServerConfiguration#saveAsElement(org.w3c.dom.Document, org.w3c.dom.Element)
     */
    public void saveAsElement(final Document doc, final Element root) {
        // Writes the same ten keys that loadFromElement reads back; DEFAULT_URL, JETTY_BASE,
        // COMPILER_CLASSPATH and DEFAULT_SOURCE_PATH are not saved, so on load they come from the
        // properties file or from init's defaults.
        final Element catalinaHome = propertyToElement(doc, JETTY_HOME);
        root.appendChild(catalinaHome);

        final Element javaHome = propertyToElement(doc, JAVA_HOME);
        root.appendChild(javaHome);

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
     * @see com.m7.wide.appserver.ServerConfiguration#loadFromElement(org.w3c.dom.Element)
     */
    public void loadFromElement(final Element root) {
        final Map properties = new HashMap();
        properties.put(JETTY_HOME, propertyFromElement(root, JETTY_HOME));
        properties.put(JAVA_HOME, propertyFromElement(root, JAVA_HOME));
        properties.put("CONFIG", propertyFromElement(root, "CONFIG"));
        // Boolean.valueOf(String) yields TRUE only for "true" in any letter case, so a missing or
        // different value becomes FALSE rather than init's TRUE default; a saved document without
        // DEFAULT_CLASSPATH therefore keeps its saved CLASSPATH.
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
     * @see com.m7.wide.appserver.ServerConfiguration#initFrom(com.m7.wide.appserver.ServerConfiguration)
     */
    public void initFrom(final ServerConfiguration serverConfig) {
        // init copies the other configuration's entries into a new map, so the two do not share a
        // map afterwards; a configuration of another class fails here with a ClassCastException.
        init(((Jetty5ServerConfiguration) serverConfig).mPropertyMap);
    }

    public Validator getValidator() {
        return mValidator;
    }

    //~ Instance Variables ---------------------------------------------------------------------------------

    private static final String PATH_SEPARATOR = System.getProperty("path.separator");

    /** the JETTY_HOME property name. */
    public static final String JETTY_HOME = "JETTY_HOME";

    /** the JETTY_BASE property name. */
    public static final String JETTY_BASE = "JETTY_BASE";

    /** the JAVA_HOME property name. */
    public static final String JAVA_HOME = "JAVA_HOME";

    /**
     * Created once in the constructor and returned by getValidator; init does not replace it.
     */
    private Validator mValidator;

    /**
     * The suffix match is case-sensitive, so a file named X.JAR is skipped; dir is not inspected,
     * so a subfolder whose name ends in .jar would also match.
     */
    private static final FilenameFilter mJarFileNameFiler = new FilenameFilter() {
        public boolean accept(File dir, String name) {
            return name != null && name.endsWith(".jar");
        }
    };

}
