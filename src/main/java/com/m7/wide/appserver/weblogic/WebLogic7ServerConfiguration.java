/*
 * Holds the property map for a WebLogic 7.0 server and rebuilds it through init, which layers
 * built-in defaults, then a properties file from the user's home directory, then a caller's map,
 * and then derives the three flags, SERVER_HOME, CLASSPATH, VM_PARAMETERS, SERVER_PARAMETERS and
 * NAME. loadDefaults probes the local BEA installation to guess homes and a domain directory, and
 * feeds them to init. saveAsElement and loadFromElement persist a fixed set of keys to and from
 * DOM elements. loadFromElement and initFrom go through init, so every reload starts from a fresh
 * HashMap and derived values are recomputed.
 */
package com.m7.wide.appserver.weblogic;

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
 * This <code>ServerConfiguration</code> class holds the properties
 * of a WebLogic 7.0 server.
 */
public class WebLogic7ServerConfiguration extends AbstractServerConfiguration { 
    
    /**
     * Validator object.
     */
    private Validator mValidator;
    
    /**
     * String to the WebLogic home property value.
     */
    public static final String BEA_HOME = "BEA_HOME";
    
    /**
     * String to the JDK home property value.
     */
    public static final String JDK_HOME = "JDK_HOME";
    
    /**
     * String to the Server home property value.
     */
    public static final String BEA_SERVER_HOME = "BEA_SERVER_HOME";
    
    /**
     * String to the WebLogic Server Domain directory property value.
     */
    public static final String DOMAIN_DIRECTORY = "DOMAIN_DIRECTORY";
    
    /**
     * String to the User name property value.
     */
    public static final String USER_NAME = "USER_NAME";
    
    /**
     * String to the Password property value.
     */
    public static final String PASSWORD = "PASSWORD";
    
    /**
     * String to the Server name property value.
     */
    public static final String SERVER_NAME = "SERVER_NAME";
    
    /**
     * String to the support for Line Numbers property value.
     */
    public static final String LINE_NUMBERS = "LINE_NUMBERS";
        
    /**
     * Property Name array for WebLogic server configuration.
     */
    private static final String[] mPropertyNames = {
        BEA_HOME,
        JDK_HOME,
        DOMAIN_DIRECTORY,
        USER_NAME,
        PASSWORD,
        SERVER_NAME,
        
        "LISTEN_ADDRESS",
        "LISTEN_PORT",
        
        BEA_SERVER_HOME,
        "MAIN_CLASS",
        "CLASSPATH",
        "VM_PARAMETERS",
        "SERVER_PARAMETERS",
        "WORKING_DIRECTORY",
        
        LINE_NUMBERS,
        "NAME",
        "MAX_WAIT_FOR_DEATH_ATTEMPTS",
        "TIME_TO_WAIT_FOR_THREAD_DEATH"
    };
    
    
    /**
     * Space string.
     */
    private static String SPACE = " ";


    /**
     * Constructor
     *@param server the application server
     */
    WebLogic7ServerConfiguration(final ApplicationServer server) {                
        // init runs before mAppServer and mValidator are set, so the map already holds defaults
        // and file values when the validator is built around this object.
        init(null);
        mAppServer = server;
        mValidator = new WebLogic7Validator(this);
    }

    /**
     * Returns the names of all keys that describe properties of this
     * server configuration.
     * @return a list of all property keys
     */
    public Collection getAllPropertyNames() {
        // Arrays.asList gives a fixed-size list backed by the shared static array, so callers
        // cannot add or remove names.
        return Arrays.asList(mPropertyNames);
    }


    /**
     * Reads the file named by system property m7.weblogic7.property.file.name, default
     * m7.weblogic7.properties, in user.home, falling back to "/" when that is unset; nothing
     * happens unless it is a regular file.
     */
    private void load() {
        String home = System.getProperty("user.home", "/");
        String name = System.getProperty("m7.weblogic7.property.file.name", "m7.weblogic7.properties"); 
        File file = new File(new File(home), name);
        if (file.isFile()) {
            Properties defaults = new Properties();
            FileInputStream in = null;
            try {
                // An IOException while reading or closing is swallowed, and the merge below still
                // runs with whatever the Properties object holds.
                defaults.load(in = new FileInputStream(file));
            }
            catch (IOException e) {
            }
            finally {
                if (in != null) {
                    try {
                        in.close();
                    }
                    catch (IOException e) {
                    }
                }
            }

            // Every value read from the file is a String. AUTO_CONFIG, DEFAULT_CLASSPATH and
            // USE_DEFAULT_ARGUMENTS are converted, because init casts them to Boolean.
            mPropertyMap.putAll(defaults);
            putFlags(mPropertyMap, defaults, "AUTO_CONFIG", "DEFAULT_CLASSPATH", "USE_DEFAULT_ARGUMENTS");
        }
    }


    /**
     * Initializes the attribute-value map with the given values.
     */
    public void init(final Map p) {                  
        // Replacing the map means every call starts over; values from an earlier init survive only
        // if they come back through the file or p.
        mPropertyMap = new HashMap();
        mPropertyMap.put("MAIN_CLASS", "weblogic.Server");
        mPropertyMap.put("DEFAULT_URL", "http://localhost:7001");
        mPropertyMap.put("PAGE_CONTEXT_CLASS", "weblogic.servlet.jsp.PageContextImpl");
        mPropertyMap.put("MAX_WAIT_FOR_DEATH_ATTEMPTS", new Integer(80));
        mPropertyMap.put("TIME_TO_WAIT_FOR_THREAD_DEATH", new Long(1500L));        
        
        // load sits between the built-in defaults and p so that the file overrides the defaults
        // and the caller's map overrides both, e.g. MAIN_CLASS from the file is kept unless p also
        // has MAIN_CLASS.
        load();
        
        if (p != null) {
            // With initFrom, p is another configuration's full map, so derived keys such as
            // CLASSPATH and NAME are copied too and only recomputed below when their rules say so.
            mPropertyMap.putAll(p);
        }
        
        /*
         * Calculate special attributes:
         * {AUTO_CONFIG, DEFAULT_CLASSPATH, USE_DEFAULT_ARGUMENTS}
         */
        Boolean autoConfig = (Boolean)mPropertyMap.get("AUTO_CONFIG");
        // A missing flag counts as TRUE, which makes the CLASSPATH and parameter rules below
        // regenerate their values.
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
        
        /*
         * Calculate SERVER_HOME property
         */
        String beaHome = (String)mPropertyMap.get(BEA_HOME);
        // SERVER_HOME mirrors BEA_HOME when BEA_HOME is set; otherwise any existing SERVER_HOME is
        // left untouched.
        if (beaHome != null) {
            mPropertyMap.put("SERVER_HOME", beaHome);
        }        
        
        /*
         * Calculate CLASSPATH property
         */
        String classpath = (String)mPropertyMap.get("CLASSPATH");
        // A stored CLASSPATH survives only when DEFAULT_CLASSPATH is FALSE; with the flag TRUE it
        // is rebuilt every time, discarding edits.
        if (classpath == null || defaultClasspath) {
            String beaServerHome = (String)mPropertyMap.get(WebLogic7ServerConfiguration.BEA_SERVER_HOME);
            // This fallback applies only to the classpath; buildVmArguments reads BEA_SERVER_HOME
            // itself and gets no such default.
            if (beaServerHome == null) beaServerHome = "/bea/weblogic700/server";
            
            File libDir = new File(beaServerHome, "lib");
            
            // For example, with BEA_SERVER_HOME /bea/weblogic700/server on Unix this gives
            // /bea/weblogic700/server/lib/weblogic_sp.jar:/bea/weblogic700/server/lib/weblogic.jar:/bea/weblogic700/server/lib/webservices.jar,
            // with :JDK/lib/tools.jar appended when JDK_HOME is set.
            classpath = 
                new File(libDir, "weblogic_sp.jar").getPath() + File.pathSeparator +
                new File(libDir, "weblogic.jar").getPath() + File.pathSeparator + 
                new File(libDir, "webservices.jar").getPath();
            
            // Attach the JDK tools.jar file to the classpath
            String jdkHome = (String)mPropertyMap.get(JDK_HOME);
            if (jdkHome != null) {
                classpath += File.pathSeparator + new File(new File(jdkHome, "lib"), "tools.jar").getPath();
            }
            
            mPropertyMap.put("CLASSPATH", classpath);
        }
        
        /*
         * Calculate VM_PARAMETERS property
         */
        String vmParameters = (String)mPropertyMap.get("VM_PARAMETERS");
        // VM_PARAMETERS follows the same keep-or-rebuild rule under USE_DEFAULT_ARGUMENTS;
        // buildVmArguments reads the map through getProperty, so it must run after the merges
        // above.
        if(vmParameters == null || defaultArguments) {
            vmParameters = buildVmArguments();
            mPropertyMap.put("VM_PARAMETERS", vmParameters);
        }
        
        /*
         * Calcule SERVER_PARAMETERS property
         */
        String serverParameters = (String)mPropertyMap.get("SERVER_PARAMETERS");
        // SERVER_PARAMETERS uses the same flag as VM_PARAMETERS, so both are either kept or
        // regenerated together.
        if (serverParameters == null || defaultArguments) {
            serverParameters = buildServerParameters();
            mPropertyMap.put("SERVER_PARAMETERS", serverParameters);
        }

        /*
         * Calculate NAME
         */
        String name = (String)mPropertyMap.get("NAME");
        // NAME is derived only when absent, e.g. SERVER_NAME myserver gives the server's name()
        // followed by " (myserver)".
        if (name == null) {
            String serverName = (String)mPropertyMap.get(SERVER_NAME);
            if (serverName == null) {
                mPropertyMap.put("NAME", WebLogic7ApplicationServer.name());
            }
            else {
                mPropertyMap.put("NAME", WebLogic7ApplicationServer.name() + " (" + serverName + ")");
            }
        }
    }
    
    /**
     * Build a suitable value for SERVER_PARAMETERS.
     */    
     private String buildServerParameters() {    
         String result = null;
         return result;
     }    


    /**
     * Every option is followed by a space, so the result ends with a trailing space; the heap
     * sizes are fixed and not read from the map.
     */
    private String buildVmArguments() {
        StringBuffer buf = new StringBuffer();
        buf.append("-hotspot").append(SPACE);
        buf.append("-Xms32m").append(SPACE);
        buf.append("-Xmx256m").append(SPACE);
        // If BEA_SERVER_HOME is null, new File(null, "bin") behaves like new File("bin"), so these
        // paths become relative, e.g. -Djava.library.path=bin.
        buf.append("-Djava.library.path=" + new File((String)getProperty(BEA_SERVER_HOME), "bin").getPath()).append(SPACE);
        buf.append("-Dweblogic.security.SSL.trustedCAKeyStore=" + new File((String)getProperty(BEA_SERVER_HOME), "lib/cacerts").getPath()).append(SPACE);
        buf.append("-Djava.security.policy=" + new File((String)getProperty(BEA_SERVER_HOME), "lib/weblogic.policy").getPath()).append(SPACE);
        buf.append("-Dweblogic.ProductionModeEnabled=false").append(SPACE);        
        return buf.toString();
    }
    
    /**
     * Return the Server for this configuration.
     * @return the application server
     */
    public ApplicationServer getServer() {
        return mAppServer;
    }


    /**
     * Loads the default configuration.
     */
    public void loadDefaults() {
        Map defProps = new HashMap();
        
        Environment env = Environment.getInstance();
        // The list is split on ";" and the first entry that contains a weblogic700 directory wins,
        // e.g. "C:\bea;D:\bea" checks C:\bea\weblogic700 before D:\bea\weblogic700.
        String beaHomeList = env.getBeaHomeList(null);
        String beaHome = null;
        if (beaHomeList != null) {
            StringTokenizer st = new StringTokenizer(beaHomeList, ";");
            while (st.hasMoreTokens()) {
                String path = st.nextToken();
                File file = new File(path, "weblogic700");
                if (file.isDirectory()) {
                    beaHome = path;
                    break;
                }
            }
        }
        
        if (beaHome != null) {
            defProps.put(BEA_HOME, beaHome);
        }
        
        // These fixed defaults only take effect if the BEA home check below passes, because init
        // is called only inside that branch.
        defProps.put(SERVER_NAME, "myserver");
        defProps.put(USER_NAME, "system");
        defProps.put("LISTEN_ADDRESS", "localhost");
        defProps.put("LISTEN_PORT", "7001");
        defProps.put("CONFIG", "config.xml");
        
        // Derive the remaining defaults from the BEA home directory
        if (beaHome != null && new File(beaHome).isDirectory()) {
            mPropertyMap.put("SERVER_HOME", beaHome);
            
            // The filter matches any entry whose name starts with "jdk", files as well as
            // directories; listFiles returns null if beaHome cannot be listed.
            File[] kits = new File(beaHome).listFiles(new FilenameFilter() {
                public boolean accept(final File dir, final String name) {
                    return name.startsWith("jdk");
                }
            });
            
            if (kits != null && kits.length > 0) {
                ArrayList alist = new ArrayList(Arrays.asList(kits));
                // File.compareTo orders by pathname, so the last element is the lexically highest
                // name, e.g. jdk141_02 beats jdk131_03; case sensitivity follows the platform's
                // File ordering.
                Collections.sort(alist);
                defProps.put(JDK_HOME, ((File)alist.get(alist.size() - 1)).getPath());                
            }
            
            // BEA_SERVER_HOME is always set here as beaHome/weblogic700/server, which init then
            // uses for CLASSPATH and VM_PARAMETERS.
            defProps.put(BEA_SERVER_HOME, new File(new File(beaHome, "weblogic700"), "server").getPath());
            
            File userProjects = new File(beaHome, "user_projects");
            File domains = new File(userProjects, "domains");
            File myDomain = new File(domains, "mydomain");
            
            // The search order is mydomain, then the first subdirectory of domains, then the first
            // subdirectory of user_projects; "first" follows listFiles order, which is not sorted.
            if (myDomain.isDirectory()) {
                // This case the most frequent.
                defProps.put(DOMAIN_DIRECTORY, myDomain.getPath());
            }
            else if (domains.isDirectory()) {
                // Then the 'domains' directory.
                File[] dirs = domains.listFiles();
                
                if (dirs != null && dirs.length > 0) {
                    int n = dirs.length;
                    
                    for (int i = 0; i < n; i++) {
                        if (dirs[i].isDirectory()) {
                            defProps.put(DOMAIN_DIRECTORY, dirs[i].getPath());
                            break;
                        }
                    }
                }
            }
            else if (userProjects.isDirectory()) {
                // Finally the 'user_projects' directory.
                File[] dirs = userProjects.listFiles();
                
                if (dirs != null && dirs.length > 0) {
                    int n = dirs.length;
                    
                    for (int i = 0; i < n; i++) {
                        if (dirs[i].isDirectory()) {
                            defProps.put(DOMAIN_DIRECTORY, dirs[i].getPath());
                            break;
                        }
                    }
                }
            }
            
            // If no candidate directory exists, mydomain's path is used anyway, so
            // DOMAIN_DIRECTORY is always set in this branch even when that directory is absent.
            if (!defProps.containsKey(DOMAIN_DIRECTORY)) {
                defProps.put(DOMAIN_DIRECTORY, myDomain.getPath());
            }
            
            // When no BEA home is found or it is not a directory, init is not called and the
            // current map stays unchanged.
            init(defProps);
        }        
    } 
    
    /**
     * Saves the properties represented by this ServerConfiguration 
     * as child elements of the given element.
     * @param element the element to which the config should be saved
     */
    public void saveAsElement(Document doc, Element element) {        
        
        // Only this fixed list of keys is written; NAME, SERVER_HOME, MAIN_CLASS and the other
        // built-in values are not saved and come back from init on load.
        Element beaHome = propertyToElement(doc, BEA_HOME);
        element.appendChild(beaHome);
       
        Element javaHome = propertyToElement(doc, JDK_HOME);
        element.appendChild(javaHome);
       
        element.appendChild(propertyToElement(doc, BEA_SERVER_HOME));
        element.appendChild(propertyToElement(doc, DOMAIN_DIRECTORY));
        
        element.appendChild(propertyToElement(doc, SERVER_NAME));
        element.appendChild(propertyToElement(doc, "LISTEN_ADDRESS"));
        element.appendChild(propertyToElement(doc, "LISTEN_PORT"));
        element.appendChild(propertyToElement(doc, USER_NAME));
        element.appendChild(propertyToElement(doc, PASSWORD));
        element.appendChild(propertyToElement(doc, "CONFIG"));
        
        element.appendChild(propertyToElement(doc, "AUTO_CONFIG"));
        element.appendChild(propertyToElement(doc, "USE_DEFAULT_ARGUMENTS"));
        element.appendChild(propertyToElement(doc, "VM_PARAMETERS"));
        element.appendChild(propertyToElement(doc, "SERVER_PARAMETERS"));
        element.appendChild(propertyToElement(doc, "DEFAULT_CLASSPATH"));
        element.appendChild(propertyToElement(doc, "CLASSPATH"));        
        element.appendChild(propertyToElement(doc, "BOOTCLASSPATH"));
    }

    /**
     * Loads the properties represented by this ServerConfiguration 
     * from the given element.
     * @param element the element from which the config should be loaded
     */
    public void loadFromElement(Element element) {
        // Each key read here lands in the map even if its value is null, and then overrides
        // defaults and file values in init's merge order.
        Map props = new HashMap();
        props.put(BEA_HOME, propertyFromElement(element, BEA_HOME));
        props.put(JDK_HOME, propertyFromElement(element, JDK_HOME));
        
        props.put(BEA_SERVER_HOME, propertyFromElement(element, BEA_SERVER_HOME));
        props.put(DOMAIN_DIRECTORY, propertyFromElement(element, DOMAIN_DIRECTORY));
        props.put(SERVER_NAME, propertyFromElement(element, SERVER_NAME));
        
        props.put("LISTEN_ADDRESS", propertyFromElement(element, "LISTEN_ADDRESS"));
        props.put("LISTEN_PORT", propertyFromElement(element, "LISTEN_PORT"));
        props.put(USER_NAME, propertyFromElement(element, USER_NAME));
        props.put(PASSWORD, propertyFromElement(element, PASSWORD));
        props.put("CONFIG", propertyFromElement(element, "CONFIG"));

        // Boolean.valueOf of a String is TRUE only for "true" in any letter case, so a missing or
        // other value gives FALSE, overriding init's TRUE default for these flags.
        props.put("USE_DEFAULT_ARGUMENTS", Boolean.valueOf(propertyFromElement(element, "USE_DEFAULT_ARGUMENTS")));
        props.put("AUTO_CONFIG", Boolean.valueOf(propertyFromElement(element, "AUTO_CONFIG")));                
        props.put("VM_PARAMETERS", propertyFromElement(element, "VM_PARAMETERS"));
        props.put("SERVER_PARAMETERS", propertyFromElement(element, "SERVER_PARAMETERS"));        
        props.put("DEFAULT_CLASSPATH", Boolean.valueOf(propertyFromElement(element, "DEFAULT_CLASSPATH")));
        props.put("CLASSPATH", propertyFromElement(element, "CLASSPATH"));        
        props.put("BOOTCLASSPATH", propertyFromElement(element, "BOOTCLASSPATH"));
        
        // Passing the loaded values through init recomputes CLASSPATH, VM_PARAMETERS and NAME
        // exactly as for a fresh configuration.
        init(props);
    }
    
    /**
     * Initializes the properties represented by this ServerConfiguration 
     * from the given server configuration.
     * @param configuration the configuration from which the properties should be
     * loaded
     */
    public void initFrom(ServerConfiguration configuration) {
        // The cast requires another WebLogic7ServerConfiguration; any other ServerConfiguration
        // fails with ClassCastException.
        WebLogic7ServerConfiguration conf = (WebLogic7ServerConfiguration)configuration;
        // init copies the entries into a new HashMap, so later puts on either configuration do not
        // affect the other's map, though the value objects themselves are shared.
        init(conf.mPropertyMap);
    }

    /**
     * Returns the validator used by this server configuration to
     * validate attribute values.
     * @return the validator
     */
    public Validator getValidator() {
        // The validator is built once in the constructor and holds this configuration, so it sees
        // later changes to the map.
        return mValidator;
    }    
}

// end of WebLogic7ServerConfiguration.java
