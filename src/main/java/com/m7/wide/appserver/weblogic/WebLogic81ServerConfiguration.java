/*
 * Holds the WebLogic 8.1 launch settings as a property map and derives the values the launcher
 * needs from a few inputs. Every path through it ends in init, which rebuilds the map from fixed
 * defaults, then overrides from a file under the user's home, then the caller's map. It then fills
 * in the boolean flags, classpath, VM arguments, server arguments and display name. loadDefaults
 * probes a BEA home on disk for inputs, loadFromElement reads back the XML written by
 * saveAsElement, and initFrom copies another configuration's map; each hands its map to init. The
 * validator created in the constructor checks values against this same object.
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

public class WebLogic81ServerConfiguration extends AbstractServerConfiguration {

	/**
	 * Built in the constructor with this object, so its cross-property checks see this
	 * configuration.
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
	
    /**
     * Names returned by getAllPropertyNames; it leaves out some keys that init and saveAsElement
     * use, such as CONFIG, AUTO_CONFIG, DEFAULT_CLASSPATH and BOOTCLASSPATH.
     */
    private static final String[] mPropertyNames = { BEA_HOME,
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
												   "TIME_TO_WAIT_FOR_THREAD_DEATH"};

    /**
     * init(null) builds the defaults, including any home-file overrides, before the server and
     * validator are attached, so the validator is created over a filled map.
     */
    WebLogic81ServerConfiguration(ApplicationServer appServer) {
        init(null);
        mAppServer = appServer;
        mValidator = new WebLogic81Validator(this);
    }

    public Collection getAllPropertyNames() {
        // Arrays.asList gives a fixed-size view backed by the static array, so callers cannot add
        // or remove names.
        return Arrays.asList(mPropertyNames);
    }
    
    /**
     * Merges optional overrides from a properties file in the user's home directory.
     */
    private void load() {
        // The file name can be changed with a system property; when no such file exists, nothing
        // is merged.
        String home = System.getProperty("user.home", "/");
        String propertyFile = System.getProperty("m7.weblogic81.property.file.name",
                                    "m7.weblogic81.properties");
        File propertiesFile = new File(new File(home), propertyFile);
        if (propertiesFile.isFile()) {
            Properties properties = new Properties();
            FileInputStream input = null;
            try {
                // A read error is ignored, and the merge below still runs with whatever the
                // Properties object holds; the stream is closed in finally either way.
                properties.load(input = new FileInputStream(propertiesFile));
            } catch (IOException e) {
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e1) {
                    }
                }
            }
            // Every value loaded from this file is a String. AUTO_CONFIG, DEFAULT_CLASSPATH and
            // USE_DEFAULT_ARGUMENTS are cast to Boolean in init, so they are converted here.
            mPropertyMap.putAll(properties);
            putFlags(mPropertyMap, properties, "AUTO_CONFIG", "DEFAULT_CLASSPATH", "USE_DEFAULT_ARGUMENTS");
        }
    }

    public void init(Map properties) {
        // A fresh map on each call makes init a full reset: nothing from an earlier configuration
        // survives except what load or the argument supplies.
        mPropertyMap = new HashMap();
        
        mPropertyMap.put("MAIN_CLASS", "weblogic.Server");
        mPropertyMap.put(LINE_NUMBERS, "-linenumbers");
        mPropertyMap.put("DEFAULT_URL", "http://localhost:7001");
        mPropertyMap.put("PAGE_CONTEXT_CLASS", "weblogic.servlet.jsp.PageContextImpl");
        // Stored as an Integer, while values merged from the home file are Strings, so a file
        // entry for this key replaces it with a String.
        mPropertyMap.put("MAX_WAIT_FOR_DEATH_ATTEMPTS", new Integer(30));

        // Precedence is fixed defaults, then the home file, then the argument map; later puts win.
        load();
        if (properties != null) {
            mPropertyMap.putAll(properties);
        }
        // Each of the three flags defaults to TRUE only when absent; a String value here, for
        // instance from a caller's map, would fail the cast.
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
        // SERVER_HOME mirrors BEA_HOME whenever BEA_HOME is set.
        String beaHome = (String) mPropertyMap.get(BEA_HOME);
        if (beaHome != null) {
            mPropertyMap.put("SERVER_HOME", beaHome);
        }
        String classPath = (String) mPropertyMap.get("CLASSPATH");
        // With DEFAULT_CLASSPATH TRUE, any supplied CLASSPATH is replaced. Example on Unix with
        // BEA_SERVER_HOME /bea/weblogic81/server and JDK_HOME /opt/jdk:
        // /bea/weblogic81/server/lib/weblogic_sp.jar:/bea/weblogic81/server/lib/weblogic.jar:/bea/weblogic81/server/lib/webservices.jar:/opt/jdk/lib/tools.jar.
        if ((classPath == null) || defaultClasspath.booleanValue()) {
        	String serverHome = (String) mPropertyMap.get(BEA_SERVER_HOME);
        	if (serverHome == null) {
				serverHome = "/bea/weblogic81/server";
        	}
            File libDir = new File(serverHome, "lib");
            classPath = new File(libDir, "weblogic_sp.jar").getPath() 
                        + File.pathSeparator + new File(libDir, "weblogic.jar").getPath() 
                        + File.pathSeparator + new File(libDir, "webservices.jar").getPath();
            String jdkHome = (String) mPropertyMap.get(JDK_HOME);
            if (jdkHome != null) {
                classPath += File.pathSeparator 
                				+ new File(new File(jdkHome, "lib"), "tools.jar").getPath();
            }
            mPropertyMap.put("CLASSPATH", classPath);
        }
        String vmParameters = (String) mPropertyMap.get("VM_PARAMETERS");
        // USE_DEFAULT_ARGUMENTS governs both VM and server parameters; when it is TRUE, any stored
        // values are regenerated.
        if ((vmParameters == null) || defaultArguments.booleanValue()) {
            vmParameters = buildVmArguments();
            mPropertyMap.put("VM_PARAMETERS", vmParameters);
        }
        String serverParameters = (String) mPropertyMap.get("SERVER_PARAMETERS");
        if ((serverParameters == null) || defaultArguments.booleanValue()) {
            // buildServerParameters returns null, so this stores null under SERVER_PARAMETERS.
            serverParameters = buildServerParameters();
            mPropertyMap.put("SERVER_PARAMETERS", serverParameters);
        }
        // NAME is derived only when absent; for example, SERVER_NAME myserver yields the server's
        // name() followed by " (myserver)".
        String name = (String) mPropertyMap.get("NAME");
        if (name == null) {
            String serverName = (String) mPropertyMap.get(SERVER_NAME);
            if (serverName == null) {
                mPropertyMap.put("NAME", WebLogic81ApplicationServer.name());
            } else {
                mPropertyMap.put("NAME", WebLogic81ApplicationServer.name() + " (" 
                                        + serverName + ")");
            }
        }
    }
    
    /**
     * No server arguments are generated; init receives null.
     */
    private String buildServerParameters() {
        return null;
	}

    private static String SPACE = " ";
    /**
     * Reads BEA_SERVER_HOME through getProperty, and init calls it after all merges. Example on
     * Linux with /bea/weblogic81/server:
     * -Djava.library.path=/bea/weblogic81/server/bin:/bea/weblogic81/server/lib/linux/i686
     * -Djava.security.policy=/bea/weblogic81/server/lib/weblogic.policy
     * -Dweblogic.management.discover=false -Dweblogic.ProductionModeEnabled=false, with a trailing
     * space.
     */
    private String buildVmArguments() {
	    StringBuffer parameters = new StringBuffer();
	    parameters.append("-Djava.library.path=" 
	                + new File((String) getProperty(BEA_SERVER_HOME), "bin").getPath());
	    if (OSUtil.isLinux()) {
            // The Linux native library directory is joined to the bin path with the platform path
            // separator, inside the same -D value.
            parameters.append(File.pathSeparatorChar).append(new File(new File(new File((String) getProperty(BEA_SERVER_HOME), "lib"), "linux"), "i686").getPath());
        }
	    parameters.append(SPACE);
	    parameters.append("-Djava.security.policy=" 
	                + new File((String) getProperty(BEA_SERVER_HOME), "lib/weblogic.policy").getPath()).append(SPACE);
	    parameters.append("-Dweblogic.management.discover=false").append(SPACE);
	    parameters.append("-Dweblogic.ProductionModeEnabled=false").append(SPACE);
	    return parameters.toString();
	}
    
    public ApplicationServer getServer() {
        return mAppServer;
    }
    
    public void loadDefaults() {
        Map defaults = new HashMap();
        // Candidate homes come as a ;-separated list, and the first one containing a weblogic81
        // directory wins; for example, C:\bea1;C:\bea2 picks C:\bea2 only if C:\bea1 has no
        // weblogic81.
        String beaHomeList = Environment.getInstance().getBeaHomeList(null);
        String beaHome = null;
        if (beaHomeList != null) {
            // pick the first BEA home that contains a WebLogic 8.1 installation
            StringTokenizer tokenizer = new StringTokenizer(beaHomeList, ";");
            while (tokenizer.hasMoreTokens()) {
                String home = tokenizer.nextToken();
                File file = new File(home, "weblogic81");
                if (file.isDirectory()) {
                    beaHome = home;
                    defaults.put(BEA_HOME, beaHome);
                    break;
                }
            }
        }
        // These fixed values reach the map only through the init call at the end, which runs only
        // when a BEA home directory was found; otherwise the map is left unchanged.
        defaults.put(SERVER_NAME, "myserver");
        defaults.put(USER_NAME, "system");
        defaults.put("LISTEN_ADDRESS", "localhost");
        defaults.put("LISTEN_PORT", "7001");
        defaults.put("CONFIG", "config.xml");
        if ((beaHome != null) && new File(beaHome).isDirectory()) {
            // init replaces mPropertyMap but sets SERVER_HOME again from BEA_HOME, so the value
            // survives.
            mPropertyMap.put("SERVER_HOME", beaHome);
            FilenameFilter filter = new FilenameFilter() {public boolean accept(File dir, String name){return name.startsWith("jdk");}};
            File[] list = new File(beaHome).listFiles(filter);
            if ((list != null) && (list.length > 0)) {
                ArrayList sorted = new ArrayList(Arrays.asList(list));
                // Files sort by path name and the last one is taken; for example, jdk141_05 and
                // jdk142_04 give jdk142_04.
                Collections.sort(sorted);
                defaults.put(JDK_HOME, ((File) sorted.get(sorted.size() - 1)).getPath());
            }
            defaults.put(BEA_SERVER_HOME, new File(new File(beaHome, "weblogic81"), "server").getPath());
            File userProjects = new File(beaHome, "user_projects");
            File domains = new File(userProjects, "domains");
            File mydomain = new File(domains, "mydomain");
            // The domain search tries mydomain, then the first subdirectory of domains, then the
            // first subdirectory of user_projects, each in the unsorted order listFiles returns.
            // If all fail, mydomain's path is used even though it is not a directory.
            if (mydomain.isDirectory()) {
                defaults.put(DOMAIN_DIRECTORY, mydomain.getPath());
            } else if (domains.isDirectory()) {
                File[] domainList = domains.listFiles();
                if ((domainList != null) && (domainList.length > 0)) {
                    for (int i = 0, n = domainList.length; i < n; i++) {
                        if (domainList[i].isDirectory()) {
                            defaults.put(DOMAIN_DIRECTORY, domainList[i].getPath());
                            break;
                        }
                    }
                }
            } else if (userProjects.isDirectory()) {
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
            if (!defaults.containsKey(DOMAIN_DIRECTORY)) {
                defaults.put(DOMAIN_DIRECTORY, mydomain.getPath());
            }
            // init layers the home file and these defaults over its fixed values, then derives the
            // classpath, arguments and name.
            init(defaults);
        }
    }

	/**
	 * Writes one element per key through propertyToElement; NAME, LINE_NUMBERS and MAIN_CLASS are
	 * not written, and init rebuilds or re-seeds them on load.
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
	 * Reads back the keys saveAsElement writes and passes them to init. Boolean.valueOf turns
	 * anything other than a case-insensitive true, null included, into FALSE, so an absent flag
	 * element yields FALSE rather than init's TRUE default.
	 */
	public void loadFromElement(Element root) {
        Map properties = new HashMap();

        properties.put(BEA_HOME, propertyFromElement(root, BEA_HOME));
        properties.put(JDK_HOME, propertyFromElement(root, JDK_HOME));
        properties.put(BEA_SERVER_HOME, propertyFromElement(root, BEA_SERVER_HOME));
        properties.put(DOMAIN_DIRECTORY, propertyFromElement(root, DOMAIN_DIRECTORY));
        properties.put(SERVER_NAME, propertyFromElement(root, SERVER_NAME));
        properties.put("LISTEN_ADDRESS", propertyFromElement(root, "LISTEN_ADDRESS"));
        properties.put("LISTEN_PORT", propertyFromElement(root, "LISTEN_PORT"));
        properties.put(USER_NAME, propertyFromElement(root, USER_NAME));
        properties.put(PASSWORD, propertyFromElement(root, PASSWORD));
        properties.put("CONFIG", propertyFromElement(root, "CONFIG"));
        properties.put("USE_DEFAULT_ARGUMENTS", Boolean.valueOf(propertyFromElement(root, "USE_DEFAULT_ARGUMENTS")));
        properties.put("AUTO_CONFIG", Boolean.valueOf(propertyFromElement(root, "AUTO_CONFIG")));
        properties.put("VM_PARAMETERS", propertyFromElement(root, "VM_PARAMETERS"));
        properties.put("SERVER_PARAMETERS", propertyFromElement(root, "SERVER_PARAMETERS"));
        properties.put("DEFAULT_CLASSPATH", Boolean.valueOf(propertyFromElement(root, "DEFAULT_CLASSPATH")));
        properties.put("CLASSPATH", propertyFromElement(root, "CLASSPATH"));
        properties.put("BOOTCLASSPATH", propertyFromElement(root, "BOOTCLASSPATH"));

        init(properties);
    }
	
	public void initFrom(ServerConfiguration serverConfig) {
        // Throws ClassCastException for any other configuration type; init copies the other map's
        // entries into a new map, so the two maps are not shared.
        init(((WebLogic81ServerConfiguration)serverConfig).mPropertyMap);
	}

	public Validator getValidator() {
		return mValidator;
	}

}
