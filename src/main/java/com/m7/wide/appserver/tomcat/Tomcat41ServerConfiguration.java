/*
 * Builds and holds the property map that describes a Tomcat 4.1 installation, which the controller
 * and validator later read. `init` is the single entry point. It resets the map to fixed defaults,
 * overlays a properties file from the user's home directory, then overlays the caller's map. It
 * then fills any missing flags with true and, when CATALINA_HOME is an existing directory, derives
 * further paths from it. `loadDefaults`, `loadFromElement`, `initFrom` and the constructor all end
 * in `init`, so each call rebuilds the whole map. `saveAsElement` writes a fixed set of keys to
 * XML that `loadFromElement` reads back in the same order.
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
 * Configuration of a Tomcat 4.1 server.
 *
 * @see TomcatConstants
 */
public class Tomcat41ServerConfiguration extends AbstractServerConfiguration implements TomcatConstants
{

	// the validator associated with this configuration
	private Validator mValidator;

	Tomcat41ServerConfiguration( ApplicationServer appServer )
	{
		super();

		// `init` runs before `mAppServer` and `mValidator` are assigned, which works because
		// `init` and its helpers only touch `mPropertyMap`.
		init( null );

		mAppServer = appServer;

		mValidator = new Tomcat41Validator();
	}

	/**
	 * Joins CATALINA_HOME/bin/bootstrap.jar and JAVA_HOME/lib/tools.jar with `PATH_SEPARATOR`,
	 * e.g. /opt/tomcat and /usr/jdk give "/opt/tomcat/bin/bootstrap.jar" + separator +
	 * "/usr/jdk/lib/tools.jar". If JAVA_HOME is absent, the null parent makes `File` yield the
	 * relative "lib/tools.jar".
	 */
	private String buildClassPath()
	{
		StringBuffer buffer = new StringBuffer();

		File bootstrap = new File( (String)mPropertyMap.get( "CATALINA_HOME" ), "bin/bootstrap.jar" );
		buffer.append( bootstrap.getPath() ).append( PATH_SEPARATOR );

		File toolsJar = new File( (String)mPropertyMap.get( "JAVA_HOME" ), "lib/tools.jar" );
		buffer.append( toolsJar.getPath() );

		return buffer.toString();
	}
	
	/**
	 * Reads the file named by the system property m7.tomcat41.property.file.name (default
	 * m7.tomcat41.properties) inside user.home, falling back to "/" when user.home is unset. If
	 * the file does not exist, nothing is merged.
	 */
	private void load()
	{
		String userHome = System.getProperty( "user.home", "/" );
		String fileName = System.getProperty( "m7.tomcat41.property.file.name",
											  "m7.tomcat41.properties" );
		File propertiesFile = new File( new File( userHome ), fileName );

		if( propertiesFile.isFile() )
		{
			Properties properties = new Properties();
			FileInputStream input = null;
			try {
				// A read failure is swallowed and the stream is still closed in finally. The map
				// is then merged with whatever the Properties object holds.
				properties.load( input = new FileInputStream( propertiesFile ) );
			} catch (IOException e) {
			} finally {
				if( input != null )
				{
					try {
						input.close();
					} catch (IOException e) {
					}
				}
			}

			mPropertyMap.putAll( properties );
			// The raw copy above leaves string values, while `init` casts these three keys to
			// Boolean, so they are passed to `putFlags` after the copy.
			putFlags(mPropertyMap, properties, "AUTO_CONFIG", "DEFAULT_CLASSPATH", "USE_DEFAULT_ARGUMENTS");
		}
	}

	/**
	 * Builds the JSP compiler classpath in a fixed order: tools.jar, then the jars in
	 * JASPER_HOME/common/endorsed, common/lib and shared/lib, then the shared/classes directory.
	 * Every entry is followed by `PATH_SEPARATOR`, so the result ends with one. The asserts only
	 * fire when assertions are enabled.
	 */
	private String buildCompilerClassPath()
	{
		String jasperHome = (String) mPropertyMap.get( "JASPER_HOME" );
		String jdkHome = (String) mPropertyMap.get( "JAVA_HOME" );

		assert( jasperHome != null );
		assert( jdkHome != null );

		File home = new File( jasperHome);
		assert( home.isDirectory() );

		StringBuffer buffer = new StringBuffer();

		File toolsJar = new File( new File( jdkHome, "lib" ), "tools.jar" );
		buffer.append( toolsJar.getPath() ).append( PATH_SEPARATOR );

		File endorsedLib = new File( new File( home, "common" ), "endorsed" );
		// `listFiles` returns null for a missing directory, so that directory is skipped. Within a
		// directory, jars appear in whatever order `listFiles` returns.
		File arr[] = endorsedLib.listFiles( mJarFileNameFiler );
		if( arr != null )
		{
			int length = arr.length;
			for( int i = 0; i < length; i++ )
			{
				buffer.append( arr[i].getPath() ).append( PATH_SEPARATOR );
			}
		}

		File commonLib = new File( new File( home, "common" ), "lib" );
		arr = commonLib.listFiles( mJarFileNameFiler );
		if( arr != null )
		{
			int length = arr.length;
			for( int i = 0; i < length; i++ )
			{
				buffer.append( arr[i].getPath() ).append( PATH_SEPARATOR );
			}
		}

		File sharedLib = new File( new File( home, "shared" ), "lib" );
		arr = sharedLib.listFiles( mJarFileNameFiler );
		if( arr != null )
		{
			int length = arr.length;
			for( int i = 0; i < length; i++ )
			{
				buffer.append( arr[i].getPath() ).append( PATH_SEPARATOR );
			}
		}

		File file = new File( new File( home, "shared" ), "classes" );
		buffer.append( file.getPath() ).append( PATH_SEPARATOR );

		return buffer.toString();
	}

	/**
	 * Returns CATALINA_HOME/common/endorsed without checking that the directory exists.
	 */
	private String buildEndorsedDirs()
	{
		String catalinaHome = (String)mPropertyMap.get( "CATALINA_HOME" );

		assert( catalinaHome != null );

		File endorsed = new File( new File( catalinaHome, "common" ), "endorsed" );
		return endorsed.toString();
	}

	/**
	 * Initializes properties based on those passed as a parameter.
	 *
	 * @param properties Initialization properties.
	 *
	 */
	public void init( Map properties )
	{
		// A new map on every call discards all earlier values, so precedence is: built-in
		// defaults, then the user properties file, then the caller's map.
		mPropertyMap = new HashMap();

		// defaults properties
		mPropertyMap.put( "MAIN_CLASS", "org.apache.catalina.startup.Bootstrap" );

		mPropertyMap.put( "DEFAULT_URL", "http://localhost:8080" );

		mPropertyMap.put( "PAGE_CONTEXT_CLASS", "org.apache.jasper.runtime.PageContextImpl" );
		
		// load properties defined in the user home directory
		load();

		// properties passed by the caller. Overwrite properties
		// previously defined.
		if( properties != null )
		{
			mPropertyMap.putAll( properties );
		}

		// check if we have to automatically configure the server. default to true
		Boolean autoConfig = (Boolean)mPropertyMap.get( "AUTO_CONFIG" );
		// An absent flag defaults to true, but a flag that is present and false is kept as is.
		if( autoConfig == null )
		{
			autoConfig = Boolean.TRUE;
			mPropertyMap.put( "AUTO_CONFIG", autoConfig );
		}

		// flag to indicate if we have to use the default classpath. default to true.
		Boolean defaultClasspath = (Boolean)mPropertyMap.get( "DEFAULT_CLASSPATH" );
		if( defaultClasspath == null )
		{
			defaultClasspath = Boolean.TRUE;
			mPropertyMap.put( "DEFAULT_CLASSPATH", defaultClasspath );
		}

		// flag to indicate if we have to use the default param (vm and server). default to true.
		Boolean defaultArguments = (Boolean)mPropertyMap.get( "USE_DEFAULT_ARGUMENTS" );
		if( defaultArguments == null )
		{
			defaultArguments = Boolean.TRUE;
			mPropertyMap.put( "USE_DEFAULT_ARGUMENTS", defaultArguments );
		}

		// initialize most of useful properties
		String catalinaHome = (String)mPropertyMap.get( "CATALINA_HOME" );
		// Derived paths are filled in only when CATALINA_HOME names an existing directory;
		// otherwise they stay absent.
		if( catalinaHome != null && (new File( catalinaHome ).isDirectory()) )
		{
			// JASPER_HOME and SERVER_HOME are always overwritten with CATALINA_HOME, even when
			// supplied by the caller. `buildCompilerClassPath` below reads JASPER_HOME from here.
			mPropertyMap.put( "JASPER_HOME", catalinaHome );
			mPropertyMap.put( "SERVER_HOME", catalinaHome );
			
			String str = (String)mPropertyMap.get( "CATALINA_BASE" );
			if( str == null )
			{
				str = catalinaHome;
				mPropertyMap.put( "CATALINA_BASE", str );
			}

			str = (String)mPropertyMap.get( "COMPILER_CLASSPATH" );
			if( str == null )
			{
				str = buildCompilerClassPath();
				mPropertyMap.put( "COMPILER_CLASSPATH", str );
			}

			str = (String)mPropertyMap.get( "JAVA_ENDORSED_DIRS" );
			if( str == null )
			{
				str = buildEndorsedDirs();
				mPropertyMap.put( "JAVA_ENDORSED_DIRS", str );
			}
			
			str = (String)mPropertyMap.get( "DEFAULT_SOURCE_PATH" );
			if( str == null )
			{
				// For example, CATALINA_HOME /opt/tomcat gives
				// /opt/tomcat/work/Standalone/localhost.
				str = (new File( (new File( new File( catalinaHome, "work" ), "Standalone" ) ), "localhost" )).getPath();
				mPropertyMap.put( "DEFAULT_SOURCE_PATH", str );
			}

			str = (String)mPropertyMap.get( "CLASSPATH" );
			// When DEFAULT_CLASSPATH is true, a supplied CLASSPATH is replaced. A caller value
			// survives only with the flag set to false.
			if( (str == null) || defaultClasspath.booleanValue() )
			{
				str = buildClassPath();
				mPropertyMap.put( "CLASSPATH", str );
			}

			str = (String)mPropertyMap.get( "CONFIG" );
			if( str == null )
			{
				str = (new File( new File( catalinaHome, "conf" ), "server.xml" )).getPath();
				mPropertyMap.put( "CONFIG", str );
			}
		}

		String vm = (String)mPropertyMap.get( "VM_PARAMETERS" );
		// The VM and server parameters are set even without a valid CATALINA_HOME. With
		// USE_DEFAULT_ARGUMENTS true, any supplied values are replaced by the defaults: an empty
		// string and "start".
		if( (vm == null) || defaultArguments.booleanValue() )
		{
			vm = buildVmArguments();
			mPropertyMap.put( "VM_PARAMETERS", vm );
		}

		String server = (String)mPropertyMap.get( "SERVER_PARAMETERS" );
		if( (server == null) || defaultArguments.booleanValue() )
		{
			server = buildServerParameters();
			mPropertyMap.put( "SERVER_PARAMETERS", server );
		}

		String name = (String)mPropertyMap.get( "NAME" );
		if( name == null )
		{
			mPropertyMap.put( "NAME", Tomcat41ApplicationServer.name() );
		}
	}

	/**
	 * Always yields "start", the command passed to the Bootstrap main class.
	 */
	private String buildServerParameters()
	{
		StringBuffer parameters = new StringBuffer();

		parameters.append( "start" );

		return parameters.toString();
	}

	/**
	 * Always yields an empty string.
	 */
	private String buildVmArguments()
	{
		StringBuffer parameters = new StringBuffer();

		return parameters.toString();
	}

	static private String SPACE = " ";

    /**
     * Accepts names ending in ".jar" (case-sensitive, so ".JAR" is excluded), including
     * directories with such names.
     */
    private static final FilenameFilter mJarFileNameFiler = new FilenameFilter() {
        public boolean accept( File dir, String name )
        {
            return (name != null) && name.endsWith( ".jar" );
        }
    };

	public ApplicationServer getServer()
	{
		return mAppServer;
	}

	/**
	 * Looks up a Tomcat 4.1 home and a Java home from `Environment`. Keys that cannot be found are
	 * left out, so `init` derives no paths without a Tomcat home.
	 */
	public void loadDefaults()
	{
		Map defaults = new HashMap();

		String generatedPath = Environment.getInstance().getTomcatHome( "4.1" );
		if (generatedPath != null) {
			defaults.put( "CATALINA_HOME", generatedPath );
		}

		generatedPath = Environment.getInstance().getJavaHome( null );
		if (generatedPath != null) {
			defaults.put( "JAVA_HOME", generatedPath );
		}
		
		init( defaults );
	}

	/**
	 * Writes only the user-editable keys. Keys such as CATALINA_BASE and COMPILER_CLASSPATH are
	 * not saved and are re-derived by `init` on reload.
	 */
	public void saveAsElement( Document doc, Element root )
	{
		Element subElement = propertyToElement( doc, "CATALINA_HOME" );
		root.appendChild( subElement );

		subElement = propertyToElement( doc, "JAVA_HOME" );
		root.appendChild( subElement );
		
		subElement = propertyToElement( doc, "CONFIG" );
		root.appendChild( subElement );
		
		subElement = propertyToElement( doc, "AUTO_CONFIG" );
		root.appendChild( subElement );
		
		subElement = propertyToElement( doc, "USE_DEFAULT_ARGUMENTS" );
		root.appendChild( subElement );

		subElement = propertyToElement( doc, "VM_PARAMETERS" );
		root.appendChild( subElement );

		subElement = propertyToElement( doc, "SERVER_PARAMETERS" );
		root.appendChild( subElement );
		
		subElement = propertyToElement( doc, "DEFAULT_CLASSPATH" );
		root.appendChild( subElement );

		subElement = propertyToElement( doc, "CLASSPATH" );
		root.appendChild( subElement );
		
		subElement = propertyToElement( doc, "BOOTCLASSPATH" );
		root.appendChild( subElement );
	}

	public void loadFromElement( Element root )
	{
		Map properties = new HashMap();

		String str = propertyFromElement( root, "CATALINA_HOME" );
		properties.put( "CATALINA_HOME", str );

		str = propertyFromElement( root, "JAVA_HOME" );
		properties.put( "JAVA_HOME", str );
		
		str = propertyFromElement( root, "CONFIG" );
		properties.put( "CONFIG", str );
		
		str = propertyFromElement( root, "AUTO_CONFIG" );
		// `Boolean.valueOf` yields false for null or anything but "true" (ignoring case). A flag
		// missing from the XML therefore becomes false, not the true default `init` would apply.
		properties.put( "AUTO_CONFIG", Boolean.valueOf( str ) );
		
		str = propertyFromElement( root, "USE_DEFAULT_ARGUMENTS" );
		properties.put( "USE_DEFAULT_ARGUMENTS", Boolean.valueOf( str ) );

		str = propertyFromElement( root, "VM_PARAMETERS" );
		properties.put( "VM_PARAMETERS", str );

		str = propertyFromElement( root, "SERVER_PARAMETERS" );
		properties.put( "SERVER_PARAMETERS", str );

		str = propertyFromElement( root, "DEFAULT_CLASSPATH" );
		properties.put( "DEFAULT_CLASSPATH", Boolean.valueOf( str ) );
		
		str = propertyFromElement( root, "CLASSPATH" );
		properties.put( "CLASSPATH", str );
		
		str = propertyFromElement( root, "BOOTCLASSPATH" );
		properties.put( "BOOTCLASSPATH", str );
		
		// The XML values act as caller overrides, so the user properties file is still read first.
		init( properties );
	}

	public void initFrom( ServerConfiguration serverConfig )
	{
		// The cast means only another Tomcat41ServerConfiguration is accepted. Its derived values
		// pass through as overrides unless the default flags force a rebuild, and `putAll` in
		// `init` copies entries so the two maps stay separate.
		init( ((Tomcat41ServerConfiguration)serverConfig).mPropertyMap );
	}

	public Validator getValidator()
	{
		return mValidator;
	}
}
