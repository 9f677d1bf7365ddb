/*
 * Holds the settings for launching Tomcat 5 in the inherited mPropertyMap. init rebuilds that map
 * in layers, each overriding the last: built-in defaults, a properties file in the user's home
 * directory, the passed map, and finally values derived from CATALINA_HOME. loadDefaults,
 * loadFromElement and initFrom all funnel into init, so each one replaces the whole map.
 * saveAsElement and loadFromElement write and read the same thirteen keys. Derived keys such as
 * CATALINA_BASE and COMPILER_CLASSPATH are not saved; init rebuilds them on load.
 */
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
 * <p>Tomcat 5 server configuration.
 */
public class Tomcat5ServerConfiguration
                extends AbstractServerConfiguration implements TomcatConstants
{
    private Validator mValidator;

    /**
     * Case-sensitive, so files ending in ".JAR" are left out.
     */
    private static final FilenameFilter mJarFileNameFiler = 
        new FilenameFilter() {
            public boolean accept(File aDir, String aFileName) 
            {
                return aFileName != null && aFileName.endsWith(".jar");
            }
        }; 
    
    /** Creates a new Tomcat 5 server configuration. */
    Tomcat5ServerConfiguration(ApplicationServer server)
    {
        // init runs before mAppServer and mValidator are assigned, so nothing init calls may rely
        // on them.
        init(null);
        mAppServer = server;
        mValidator = new Tomcat5Validator(this);
    }

    private String buildClassPath()
    {
        StringBuffer buf = new StringBuffer();
        // Gives CATALINA_HOME/bin/bootstrap.jar, then the separator, then JAVA_HOME/lib/tools.jar.
        // If JAVA_HOME is unset, File treats the null parent as absent and yields the relative
        // "lib/tools.jar".
        buf.append(new File((String)mPropertyMap.get("CATALINA_HOME"),"bin/bootstrap.jar").getPath());
        buf.append(PATH_SEPARATOR);
        buf.append(new File((String)mPropertyMap.get("JAVA_HOME"),"lib/tools.jar").getPath());
        return buf.toString();

    }

    /**
     * Load saved data from property file. It usually is "m7.tomcat5.properties"
     * in the user's home directory. Can be overriden by the value of system 
     * property <code>"m7.tomcat5.property.file.name"</code>.
     */
    private void load()
    {
        // Falls back to "/" when user.home is unset; the file name can be overridden by a system
        // property.
        String homePath = System.getProperty("user.home","/");
        String propertyFileName =
             System.getProperty("m7.tomcat5.property.file.name", 
                 "m7.tomcat5.properties");

		File propertiesFile = new File(new File(homePath), propertyFileName);
		// A missing file leaves the map untouched. A read error is ignored, and whatever was
		// loaded before it is still merged.
		if (propertiesFile.isFile()) {
            Properties properties = new Properties();
			FileInputStream input = null;
			try {
	            properties.load(input = new FileInputStream(propertiesFile));
	        } catch (java.io.IOException exception) {
	        } finally {
		        if (input != null) {
		            try {
		                input.close();
		            } catch (java.io.IOException exception) {
		            }
		        }
	        }
            // Every value from the file is a String, so the flag keys, which init and others cast
            // to Boolean, are converted.
            mPropertyMap.putAll(properties);
            putFlags(mPropertyMap, properties, "AUTO_CONFIG", "DEFAULT_CLASSPATH", "USE_DEFAULT_ARGUMENTS",
                "EXISTING_CONFIG", "DO_NOT_RELOAD", "ENABLE_OUT_STREAM",
                "VALIDATE_DEBUG_TARGET", "SUPPORT_STREAMS");
        }
    }


    /**
     * Builds the JSP compiler classpath from the JDK's tools.jar, the JARs 
     * in Tomcat's "bin", "common/endorsed", "common/lib" and "shared/lib" 
     * directories, and the "shared/classes" directory.
     */    
    private String buildCompilerClassPath()
    {
        // JASPER_HOME is copied from CATALINA_HOME by init just before this runs. The asserts act
        // only when assertions are enabled.
        String tomcatPath = (String)mPropertyMap.get("JASPER_HOME");
        String javaHome = (String)mPropertyMap.get("JAVA_HOME");                
        assert tomcatPath != null;
        assert javaHome != null;
        File tomcatDir = new File(tomcatPath);
        assert tomcatDir.isDirectory();

        StringBuffer buf = new StringBuffer();
        File libDir = new File(javaHome, "lib");

        File file = new File(libDir, "tools.jar");
        buf.append(file.getPath()).append(PATH_SEPARATOR);
        
        File binDir = new File(tomcatDir, "bin");
        // listFiles returns null for a missing directory, which is skipped. The order of jars
        // within a directory is whatever the filesystem listing returns.
        File[] jars = binDir.listFiles(mJarFileNameFiler);
        
        if (jars != null) {
            for (int N = jars.length, i = 0; i < N; i++) {
                buf.append(jars[i].getPath()).append(PATH_SEPARATOR);
            }            
        }
        File commonDir = new File(tomcatDir, "common");

        File subDir = new File(commonDir, "endorsed");        
        jars = subDir.listFiles(mJarFileNameFiler);
        
        if (jars != null) {
            for (int N = jars.length, i = 0; i < N; i++) {
                buf.append(jars[i].getPath()).append(PATH_SEPARATOR);
            }            
        }
        
        subDir = new File(commonDir, "lib");
        jars = subDir.listFiles(mJarFileNameFiler);
        
        if (jars != null) {
            for (int N = jars.length, i = 0; i < N; i++) {
                buf.append(jars[i].getPath()).append(PATH_SEPARATOR);
            }            
        }

        File sharedDir = new File(tomcatDir, "shared");
        subDir = new File (sharedDir, "lib");
        jars = subDir.listFiles(mJarFileNameFiler);
        
        if (jars != null) {
            for (int N = jars.length, i = 0; i < N; i++) {
                buf.append(jars[i].getPath()).append(PATH_SEPARATOR);
            }
        }

        // Every entry, including this last one, is followed by a separator, so the result ends
        // with one.
        buf.append(new File(sharedDir, "classes").getPath()).append(PATH_SEPARATOR);
                    
        return buf.toString();
    }

    /**
     * Returns the single directory CATALINA_HOME/common/endorsed.
     */
    private String buildEndorsedDirs()
    {
        String path = (String)mPropertyMap.get("CATALINA_HOME");
        assert path != null;
        File dir = new File(path);
        dir = new File(dir, "common");
        dir = new File(dir, "endorsed");
        return dir.toString();
    }

    public void init(Map properties)
    {
        // create the properties map
        mPropertyMap = new HashMap();

        // set a few initial defaults
        mPropertyMap.put("MAIN_CLASS", "org.apache.catalina.startup.Bootstrap");
        mPropertyMap.put("PAGE_CONTEXT_CLASS", "org.apache.jasper.runtime.PageContextImpl");
        mPropertyMap.put("VALIDATE_DEBUG_TARGET", Boolean.TRUE);
        mPropertyMap.put("LISTEN_PORT", "8080");
        mPropertyMap.put("SUPPORT_STREAMS", Boolean.TRUE);

        // load saved defaults
        load();

        // set passed values last
        if (properties != null) {
            // Passed values override both the file and the built-in defaults.
            mPropertyMap.putAll(properties);
        }

        // default flags, if not set
        Boolean val = (Boolean) mPropertyMap.get("AUTO_CONFIG");
        if (val == null) {
            val = Boolean.TRUE;
            mPropertyMap.put("AUTO_CONFIG", val);
        }
        val = (Boolean) mPropertyMap.get("DEFAULT_CLASSPATH");
        if (val == null) {
            val = Boolean.TRUE;
            mPropertyMap.put("DEFAULT_CLASSPATH", val);
        }
        val = (Boolean) mPropertyMap.get("USE_DEFAULT_ARGUMENTS");
        if (val == null) {
            val = Boolean.TRUE;
            mPropertyMap.put("USE_DEFAULT_ARGUMENTS", val);
        }

        // default URL, if not set
        String str = (String) mPropertyMap.get("DEFAULT_URL");
        if (str == null) {
            str = "http://localhost:8080";
            mPropertyMap.put("DEFAULT_URL", str);
        }

        // set the default values that need to depend on CATALINA_HOME
        str = (String) mPropertyMap.get("CATALINA_HOME");
        // Derived defaults are filled in only when CATALINA_HOME names an existing directory;
        // otherwise the keys below stay unset.
        if (str != null && new File(str).isDirectory()) {
            // Tomcat home dir
            File defDir = null;
            // Unlike the keys below, JASPER_HOME and SERVER_HOME are always overwritten with
            // CATALINA_HOME.
            mPropertyMap.put("JASPER_HOME", str);
            mPropertyMap.put("SERVER_HOME", str);
            // Tomcat config base
            str = (String) mPropertyMap.get("CATALINA_BASE");
            if (str == null) {
                str = (String) mPropertyMap.get("CATALINA_HOME");
                mPropertyMap.put("CATALINA_BASE", str);
            }
            // Jasper compiler's classpath
            str = (String) mPropertyMap.get("COMPILER_CLASSPATH");
            if (str == null) {
                str = buildCompilerClassPath();
                mPropertyMap.put("COMPILER_CLASSPATH", str);
            }
            // endorsed dirs
            str = (String) mPropertyMap.get("JAVA_ENDORSED_DIRS");
            if (str == null) {
                str = buildEndorsedDirs();
                mPropertyMap.put("JAVA_ENDORSED_DIRS", str);
            }
            // work directory
            str = (String) mPropertyMap.get("DEFAULT_SOURCE_PATH");
            if (str == null) {
                str = (String) mPropertyMap.get("CATALINA_HOME");
                // For a home of "/opt/tomcat" this gives "/opt/tomcat/work/Standalone/localhost".
                defDir = new File(str, "work");
                defDir = new File(defDir, "Standalone");
                defDir = new File(defDir, "localhost");
                str = defDir.getPath();
                mPropertyMap.put("DEFAULT_SOURCE_PATH", str);
            }
            // classpath
            str = (String) mPropertyMap.get("CLASSPATH");
            // While DEFAULT_CLASSPATH is true, which is its default, CLASSPATH is rebuilt even if
            // a value was given. A custom classpath survives only when the flag is false. The cast
            // is safe because the flag was defaulted above.
            if (str == null || (((Boolean) mPropertyMap.get("DEFAULT_CLASSPATH")).booleanValue())) {
                str = buildClassPath();
                mPropertyMap.put("CLASSPATH", str);
            }
            // config file
            str = (String) mPropertyMap.get("CONFIG");
            if (str == null) {
                str = (String) mPropertyMap.get("CATALINA_HOME");
                defDir = new File(str, "conf");
                defDir = new File(defDir, "server.xml");
                str = defDir.getPath();
                mPropertyMap.put("CONFIG", str);
            }
        }

        // set defaults for VM parameters
        str = (String) mPropertyMap.get("VM_PARAMETERS");
        // Same rule as CLASSPATH: with USE_DEFAULT_ARGUMENTS true, VM parameters become the empty
        // string and server parameters become "start", whatever was set.
        if (str == null || ((Boolean) mPropertyMap.get("USE_DEFAULT_ARGUMENTS")).booleanValue()) {
            str = buildVmArguments();
            mPropertyMap.put("VM_PARAMETERS", str);
        }

        // set defaults for server parameters
        str = (String) mPropertyMap.get("SERVER_PARAMETERS");
        if (str == null || ((Boolean) mPropertyMap.get("USE_DEFAULT_ARGUMENTS")).booleanValue()) {
            str = buildServerParameters();
            mPropertyMap.put("SERVER_PARAMETERS", str);
        }

        // set defaults for the name if needed
        str = (String) mPropertyMap.get("NAME");
        if (str == null) {
            str = Tomcat5ApplicationServer.name();
            mPropertyMap.put("NAME", str);
        }
    }
    
    /** Construct server parameters string */
    private String buildServerParameters()
    {
        StringBuffer buf = new StringBuffer();
        buf.append("start");

        return buf.toString();
    }

    private String buildVmArguments()
    {
        StringBuffer buf = new StringBuffer();
        return buf.toString();
    }

    private static String SPACE = " ";

	public ApplicationServer getServer()
	{
		return mAppServer;
	}        

    public void loadDefaults()
    {
        Map defaults = new HashMap();

        // A home that the environment cannot find is simply left out, so the file and built-in
        // values still apply inside init.
        String home = Environment.getInstance().getTomcatHome("5.0");
        if (home != null) {
            defaults.put("CATALINA_HOME", home);
        }
        home = Environment.getInstance().getJavaHome(null);

        if (home != null) {
            // Use the default JDK
            defaults.put("JAVA_HOME", home);
        }
        init(defaults);
    }

    /**
     * Writes the thirteen keys that loadFromElement reads back. Derived keys are left out because
     * init recomputes them.
     */
    public void saveAsElement(Document aDocument, Element aParent)
    {
        Element e;

        // Add the server installation paths
        e = propertyToElement(aDocument, "CATALINA_HOME");
        aParent.appendChild(e);
        e = propertyToElement(aDocument, "JAVA_HOME");
        aParent.appendChild(e);
        e = propertyToElement(aDocument, "CONFIG");
        aParent.appendChild(e);

        // Add other config properties
        e = propertyToElement(aDocument, "AUTO_CONFIG");
        aParent.appendChild(e);
        e = propertyToElement(aDocument, "USE_DEFAULT_ARGUMENTS");
        aParent.appendChild(e);
        e = propertyToElement(aDocument, "VM_PARAMETERS");
        aParent.appendChild(e);
        e = propertyToElement(aDocument, "SERVER_PARAMETERS");
        aParent.appendChild(e);
        e = propertyToElement(aDocument, "DEFAULT_CLASSPATH");
        aParent.appendChild(e);
        e = propertyToElement(aDocument, "CLASSPATH");
        aParent.appendChild(e);
        e = propertyToElement(aDocument, "BOOTCLASSPATH");
        aParent.appendChild(e);
        e = propertyToElement(aDocument, "EXISTING_CONFIG");
        aParent.appendChild(e);
        e = propertyToElement(aDocument, "DO_NOT_RELOAD");
        aParent.appendChild(e);
        e = propertyToElement(aDocument, "ENABLE_OUT_STREAM");
        aParent.appendChild(e);
    }

    public void loadFromElement(Element aParent)
    {
        Map properties = new HashMap();

        properties.put("CATALINA_HOME", propertyFromElement(aParent, "CATALINA_HOME"));
        properties.put("JAVA_HOME", propertyFromElement(aParent, "JAVA_HOME"));
        properties.put("CONFIG", propertyFromElement(aParent, "CONFIG"));

        // Boolean.valueOf yields TRUE only for the text "true" in any case. An absent or other
        // value therefore loads as FALSE, not as init's default of true.
        properties.put("AUTO_CONFIG", Boolean.valueOf(propertyFromElement(aParent, "AUTO_CONFIG")));
        properties.put("USE_DEFAULT_ARGUMENTS", Boolean.valueOf(propertyFromElement(aParent, "USE_DEFAULT_ARGUMENTS")));
        properties.put("VM_PARAMETERS", propertyFromElement(aParent,"VM_PARAMETERS"));
        properties.put("SERVER_PARAMETERS", propertyFromElement(aParent,"SERVER_PARAMETERS"));
        properties.put("DEFAULT_CLASSPATH", Boolean.valueOf(propertyFromElement(aParent,"DEFAULT_CLASSPATH")));
        properties.put("CLASSPATH", propertyFromElement(aParent, "CLASSPATH"));
        properties.put("BOOTCLASSPATH", propertyFromElement(aParent, "BOOTCLASSPATH"));
        properties.put("EXISTING_CONFIG", Boolean.valueOf(propertyFromElement(aParent, "EXISTING_CONFIG")));
        properties.put("DO_NOT_RELOAD", Boolean.valueOf(propertyFromElement(aParent, "DO_NOT_RELOAD")));
        properties.put("ENABLE_OUT_STREAM", Boolean.valueOf(propertyFromElement(aParent, "ENABLE_OUT_STREAM")));
        // Every flag is now non-null, so init's null defaults do not apply, and these values
        // override the properties file.
        init(properties);
    }
    
    public void initFrom(ServerConfiguration config)
    {        
        // The cast requires another Tomcat5ServerConfiguration. init copies the other map's
        // entries into a fresh map, so the two configurations do not share the map object.
        init(((Tomcat5ServerConfiguration)config).mPropertyMap);
    }
    
    public Validator getValidator()
    {
        // Returns the one validator created in the constructor.
        return mValidator;
    }    
}
