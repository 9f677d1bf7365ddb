package com.m7.wide.appserver.tomcat;

import java.text.MessageFormat;

/**
 * An interface to Tomcat 5 server parameters.
 * 
 */
public interface TomcatConstants {
	/**
	 * A system specific path separator.
	 */
	public static final String PATH_SEPARATOR = System.getProperty("path.separator");

	/**
	 * A Tomcat start up property.
	 */
	public static final String CATALINA_HOME = "CATALINA_HOME";
	
	/**
	 * A Tomcat start up property.
	 */
	public static final String CATALINA_BASE = "CATALINA_BASE";
	
	/**
	 * A Tomcat configuration property.
	 */
	public static final String JAVA_HOME = "JAVA_HOME";

	/**
	 * A Tomcat start up property.
	 */
	public static final String JAVA_ENDORSED_DIRS = "JAVA_ENDORSED_DIRS";
	
	/**
	 * A Tomcat configuration property.
	 */
	public static final String JASPER_HOME = "JASPER_HOME";
	
	/**
	 * A Tomcat configuration property.
	 */
	public static final String USE_SYSDEO_DEV_LOADER = "USE_SYSDEO_DEV_LOADER";
	
	/**
	 * A Tomcat system property.
	 */
	public static final String NITROX_DISABLE_DEVLOADER = "nitrox.disable.devloader";

	/**
	 * A Tomcat system property.
	 */
	public static final String NITROX_DEVLOADER_PATH = "nitrox.devloader.path";

	/**
	 * A Tomcat start up parameter.
	 */
	public static final String EXISTING_CONFIG = "EXISTING_CONFIG";
	
	/**
	 * A Tomcat start up parameter.
	 */
	public static final String ENGINE_DEFAULT_HOST = "Server.Service.Engine.defaultHost";
	
	/**
	 * A Tomcat start up parameter.
	 */
	public static final String ENGINE_NAME = "Server.Service.Engine.name";
	
	/**
	 * Comment marking a file that may be deleted unless the comment is removed.
	 */
	public static final String DELETE_COMMENT = "<!-- NitroX: Remove this comment if you want to keep the file -->";
	
	/**
	 * This symbolic name identifies the resource that allow to know if the plug-in has to
	 * reload the application or not.
	 */
	public static final String DO_NOT_RELOAD = "DO_NOT_RELOAD";
	
	/**
	 * Type of http protocol scheme.
	 */
	public static final String HTTP_SCHEME = "http";
	
	/**
	 * 	HTTP protocol 
	 */
	public static final String HTTP_PROTOCOL = "HTTP/1.1";
	
	/**
	 * Defines pattern of all port of coyote connector
	 */
	public static final String PORT_CONFIGURATION_PATTERN = "Server.Service.Connector.{0}.{1}.port";
	
	/**
	 * Defines the http connector rule
	 */
	public static final String HTTP_PORT_CONFIGURATION = 
		MessageFormat.format(PORT_CONFIGURATION_PATTERN, new Object[]{HTTP_SCHEME, HTTP_PROTOCOL});
	
	/**
	 * Defines key of server configuration map
	 */
	public static final String CONFIG_MAP = "TOMCAT_CONFIG_MAP";

	/**
	 * A private property to check for the used ports.
	 */
	public static final String VERIFY_PORT_LIST = "VERIFY_PORT_LIST";
	
	
	/**
	 * Property to set the debug level for the logger.
	 */
	public static final String DEBUG_LEVEL = "m7.nitrox.tomcat.debug";
}
