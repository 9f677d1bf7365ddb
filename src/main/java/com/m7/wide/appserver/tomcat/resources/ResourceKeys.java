package com.m7.wide.appserver.tomcat.resources;

import com.m7.util.ObjectUtil;

/**
 * The string constants are lookup keys; baseName() and baseClass() say where they are resolved.
 */
public class ResourceKeys{

	private static String mBaseName;

	private static final String RSRC_FILE_NAME = "resources";


	public static final String NO_DEBUG_INFO = "noDebugInfoDisplayMessage";

	public static final String YES = "yes";

	public static final String NO = "no";

	public static final String CANCEL = "cancel";

	public static final String CATALINA_DOES_NOT_EXISTS = "tomcatInstallDoesNotExist";

	public static final String CONFIG_DOES_NOT_EXISTS = "configDoesNotExist";

	public static final String MAY_NOT_BE_VALID_CONFIG = "invalidConfigurationFile";

	public static final String CATALINA_MAY_NOT_BE_VALID = "invalidTomcatDirectory";

	public static final String WRONG_VERSION = "wrongVersion";

	public static final String CANNOT_FIND_DITRECTORY = "cannotFindDirectory";

	public static final String USING_DEVLOADER_WARNING = "usingDevLoaderWarning";
	
	public static final String CANNOT_FIND_RESOURCE = "cannotFindResource";
	
	public static final String NOT_A_DIRECTORY = "notDirectory";
	
	public static final String FAILED_HOT_DEPLOYMENT = "failedHotDeploymentConfig";
	
	public static final String INSTALL_DEVLOADER = "installDevLoader";
	
	public static final String CANNOT_DELETE = "cannotDelete";
	
	public static final String CANNOT_PARSE_SERVER_CONFIG = "cannotParseServerXml";
	
	public static final String DEFAULT_URL = "defaultUrl";
	
	/**
	 * Returns the base name of the resources file.
	 * @return the base name of the resources file.
	 */
	public static String baseName(){
	    // Built on first use and cached. This is not synchronized, but concurrent first calls all
	    // compute the same string.
	    if(mBaseName == null){
	        // Appends ".resources" to whatever getPackageName returns for this class's name.
	        mBaseName = ObjectUtil.getPackageName(ResourceKeys.class
	                .getName())
	                + "." + RSRC_FILE_NAME;
	    }
	    return mBaseName;
	}

	/**
	 * Returns the class used as the base for resource lookup.
	 * @return the class used as the base for resource lookup.
	 */
	public static Class baseClass(){
	    return ResourceKeys.class;
	}

}
