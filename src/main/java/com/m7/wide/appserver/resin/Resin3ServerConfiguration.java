/*
 * Holds the server launch settings in a property map and fills in derived values. init layers
 * defaults, then a properties file from the user's home, then caller-supplied properties, and sets
 * the three flags to true when absent. It then rebuilds the classpath, config path, VM arguments
 * and server parameters from RESIN_HOME and JAVA_HOME according to those flags. loadDefaults,
 * loadFromElement and initFrom each collect properties and pass them through init, which starts
 * from a fresh map every time. saveAsElement writes the ten persisted properties that
 * loadFromElement reads back.
 */
package com.m7.wide.appserver.resin;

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
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Resin3ServerConfiguration extends AbstractServerConfiguration {
  
	/**
	 * Taken from the system property path.separator: ":" on Unix-like systems, ";" on Windows.
	 */
	private static final String PATH_SEPARATOR = System.getProperty("path.separator");
	
	public static final String RESIN_HOME = "RESIN_HOME";
	
	public static final String JAVA_HOME = "JAVA_HOME";
	
	public static final String STOP_RESIN = "STOP_RESIN";
	
	private Validator mValidator;
	
  /**
   * Constructor - assigns reference to the server, sets default values 
   * for properties.
   */
  Resin3ServerConfiguration(ApplicationServer appServer) {  
    // init runs before mAppServer and mValidator are assigned, so init must not rely on either.
    super();
    init(null); 
    mAppServer = appServer;
    mValidator = new Resin3Validator(this);
  } 
  
  /**
   * Accepts any name ending in ".jar"; the directory argument is ignored.
   */
  private static final FilenameFilter mJarFileNameFiler = new FilenameFilter() {

		public boolean accept(File dir, String name) {
			return (name != null && name.endsWith(".jar"));
		}
	  
  };
  
  private String buildClassPath() {
      StringBuffer buffer = new StringBuffer();
  	
    
     // 1. Resin libs        
  	String resinHome = (String) mPropertyMap.get(RESIN_HOME);
  	
    File resinLibDir = new File(resinHome, "lib");
    
    // listFiles returns null when lib is missing or not a directory, leaving only the tools.jar
    // entry; the order of the jars is unspecified.
    File[] resinJars = resinLibDir.listFiles(mJarFileNameFiler);
    if (resinJars != null) {
    	for (int i = 0, n = resinJars.length; i < n; i++) {
    		buffer.append(resinJars[i].getPath()).append(PATH_SEPARATOR);
    	}
    }
    
    // 2. JDK tools.jar 
    buffer.append(PATH_SEPARATOR);
    
    // With a null JAVA_HOME, File treats the parent as absent, giving the relative
    // "lib/tools.jar".
    buffer.append(new File(new File((String) mPropertyMap.get(JAVA_HOME), "lib"), "tools.jar").getPath());
    
    return buffer.toString();
  }
  
  private void load() {
    final String home = System.getProperty("user.home", "/");
    
    // A system property can override the file name, but the file is always resolved under
    // user.home, which defaults to "/".
    final String propertyFile = System.getProperty("m7.resin3.property.file.name", "m7.resin3.properties");

    final File propertiesFile = new File(new File(home), propertyFile);
    
    if (propertiesFile.isFile()) {
		Properties properties = new Properties();
		
	    FileInputStream input = null;
		try {
		    // The stream is assigned inside the call so finally can close it if it was opened.
		    // Read errors are ignored, and whatever properties were loaded are still merged.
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
		
		// Values from the file override the defaults set in init, but properties passed to init
		// override them in turn.
		mPropertyMap.putAll(properties);
		// init casts the flags to Boolean, so their String values from the file are converted.
		putFlags(mPropertyMap, properties, "AUTO_CONFIG", "DEFAULT_CLASSPATH", "USE_DEFAULT_ARGUMENTS");
    }
  }
  
  
  
  public void init(Map properties) {
	  // Replacing the map discards every earlier value; callers that want to keep values pass them
	  // in, as initFrom does.
	  mPropertyMap = new HashMap();
	  
	  // default values
	  mPropertyMap.put("MAIN_CLASS", "com.caucho.server.resin.Resin");
	  mPropertyMap.put("DEFAULT_URL", "http://localhost:8080");
	  mPropertyMap.put("JSR_045", Boolean.TRUE);
	  mPropertyMap.put("PAGE_CONTEXT_CLASS", "com.caucho.jsp.PageContextImpl");
	  
	  // saved values
	  load();
	  
	  // properties
	  if (properties != null) {
      	mPropertyMap.putAll(properties);
      }
	  
	  // flags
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

	  // some require values
      String resinHome = (String) mPropertyMap.get(RESIN_HOME);
      // Classpath and config are derived only when RESIN_HOME names an existing directory;
      // otherwise the supplied values stay as they are, including absent ones.
      if (resinHome != null && new File(resinHome).isDirectory()) {
      	String classpath = (String) mPropertyMap.get("CLASSPATH");
		  // With DEFAULT_CLASSPATH true, a supplied classpath is replaced by the computed one;
		  // only false keeps the user's value.
		  if (classpath == null || defaultClasspath) {
			  classpath = buildClassPath();
			  mPropertyMap.put("CLASSPATH", classpath);
		  }
	      
	      String configFile = (String) mPropertyMap.get("CONFIG");
	      if (configFile == null) {
	      	  String configString = new File(new File(resinHome, "conf"), "resin.conf").getPath();
		      mPropertyMap.put("CONFIG", configString);
	      }
      }
      
	  String vmParameters = (String) mPropertyMap.get("VM_PARAMETERS");
	  // USE_DEFAULT_ARGUMENTS true regenerates the VM and server parameters even when saved ones
	  // exist. Unlike the classpath, this step runs without a valid RESIN_HOME.
	  if (vmParameters == null || defaultArguments) { 
		vmParameters = buildVmArguments(resinHome);
		mPropertyMap.put("VM_PARAMETERS", vmParameters);
	  }
      
	  String serverParameters = (String) mPropertyMap.get("SERVER_PARAMETERS");
	  if (serverParameters == null || defaultArguments) { 
	  	serverParameters = buildServerParameters();
	  	mPropertyMap.put("SERVER_PARAMETERS", serverParameters);
	  }

	  String name = (String) mPropertyMap.get("NAME");
      if (name == null) {
        mPropertyMap.put("NAME", Resin3ApplicationServer.name());
      }
	  
  }
  
  /**
   * Appends nothing, so the result is always the empty string.
   */
  private String buildServerParameters() {
	  StringBuffer parameters = new StringBuffer();
      
	  return parameters.toString();
  }
  
  
  private String buildVmArguments(String resinHome) {
	  
	  // A missing home falls back to "/resin", so the argument string still has a value for every
	  // setting.
	  if (resinHome == null) {
		  resinHome = "/resin";
	  }
	  
    StringBuffer parameters = new StringBuffer();
    // On Windows the native library path joins bin and win32 with the path separator; elsewhere it
    // is libexec. Example: home "/opt/r" on Linux gives "-Xms64m -Xmx256m -Dresin.home=/opt/r
    // -Djava.library.path=/opt/r/libexec" followed by the logging manager setting.
    String path = OSUtil.isWindows() ?
           new File(resinHome, "bin").getPath() + File.pathSeparator + 
           new File(resinHome, "win32").getPath() :
           new File(resinHome, "libexec").getPath();
  
	parameters.append("-Xms64m -Xmx256m -Dresin.home=").append(resinHome).append(" ")
	          .append("-Djava.library.path=" + path).append(" ")  
			  .append("-Djava.util.logging.manager=com.caucho.log.LogManagerImpl");    

    return parameters.toString();
  }
    
  /**
   * Return reference to server 
   */
  public ApplicationServer getServer() {
    return mAppServer;
  }
  
  
  /**
   * Loads default values into this configuration.
   */
  public void loadDefaults() {
    // The detected JDK is passed in as a property, so it overrides a JAVA_HOME from the properties
    // file; RESIN_HOME can then only come from that file.
    Map defaults = new HashMap();
    
    String jdkHome = Environment.getInstance().getJavaHome(null);
    if (jdkHome != null) {
        defaults.put(JAVA_HOME, jdkHome);
     }
    
    init(defaults);
  }

  /**
   * Saves this object content as an XML element.
   */
  public void saveAsElement(Document doc, Element root) {
	  
      Element catalinaHome = propertyToElement(doc, RESIN_HOME);
      root.appendChild(catalinaHome);
      Element javaHome = propertyToElement(doc, JAVA_HOME);
      root.appendChild(javaHome);
	  root.appendChild(propertyToElement(doc, "AUTO_CONFIG"));
	  root.appendChild(propertyToElement(doc, "USE_DEFAULT_ARGUMENTS"));
	  root.appendChild(propertyToElement(doc, "VM_PARAMETERS"));
	  root.appendChild(propertyToElement(doc, "SERVER_PARAMETERS"));
	  root.appendChild(propertyToElement(doc, "DEFAULT_CLASSPATH"));
	  root.appendChild(propertyToElement(doc, "CLASSPATH"));
	  root.appendChild(propertyToElement(doc, "BOOTCLASSPATH"));
	  root.appendChild(propertyToElement(doc, "CONFIG"));
   
  }

  /**
   * Loads values from the XML element representing the server config
   */
  public void loadFromElement(Element root) {
	  Map properties = new HashMap();
	  
      properties.put(RESIN_HOME, propertyFromElement(root, RESIN_HOME));
      properties.put(JAVA_HOME, propertyFromElement(root, JAVA_HOME));
	  // Boolean.valueOf yields true only for "true" in any letter case. A missing or other value
	  // loads as false, so init's true default never applies to these three flags.
	  properties.put("AUTO_CONFIG", Boolean.valueOf(propertyFromElement(root, "AUTO_CONFIG")));
	  properties.put("USE_DEFAULT_ARGUMENTS", Boolean.valueOf(propertyFromElement(root, "USE_DEFAULT_ARGUMENTS")));
	  properties.put("VM_PARAMETERS", propertyFromElement(root, "VM_PARAMETERS"));
	  properties.put("SERVER_PARAMETERS", propertyFromElement(root, "SERVER_PARAMETERS"));
	  properties.put("DEFAULT_CLASSPATH", Boolean.valueOf(propertyFromElement(root, "DEFAULT_CLASSPATH")));
	  properties.put("CLASSPATH", propertyFromElement(root, "CLASSPATH"));
	  properties.put("BOOTCLASSPATH", propertyFromElement(root, "BOOTCLASSPATH"));
	  properties.put("CONFIG", propertyFromElement(root, "CONFIG"));
	  
	  init(properties);
  }
  
  /**
   * Initializes this object from the given template.
   */
  public void initFrom(ServerConfiguration serverConfig) {
  	// The cast requires the argument to be this class. init copies its entries into a new map, so
  	// adding or removing keys in one configuration does not affect the other.
  	init(((Resin3ServerConfiguration) serverConfig).mPropertyMap);
  }
  
  /**
   * @return a Object that implements the <code>Validator</code> interface
   */
  public Validator getValidator() {
    return mValidator;
  }

}
