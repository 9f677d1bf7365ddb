/*
 * Supplies the base name of a resource bundle and the message keys to look up in it. baseName
 * builds the name once from this class's package plus "resources" and caches it. Each key constant
 * is the plain key string that gets passed to the message lookup.
 */
package com.m7.wide.appserver.weblogic.resources;

import com.m7.util.ObjectUtil;

public class ResourceKeys
{
    /**
     * Stays null until the first baseName call, then holds the cached bundle name.
     */
    private static String mBaseName = null;
    private static final String RSRC_FILE_NAME = "resources";
    
    /**
     * Joins the package part, as returned by ObjectUtil.getPackageName for this class's full name,
     * with ".resources". The result is computed on the first call and reused after that.
     */
    public static String baseName()
    {
        if( null == mBaseName )
        {
            mBaseName = ObjectUtil.getPackageName(ResourceKeys.class.getName())
                                         + "." + RSRC_FILE_NAME;
        }
        return mBaseName;
    }
    public static Class baseClass()
    {
        return ResourceKeys.class;
    }
    
    /**
     * Message keys that are looked up in the bundle named by baseName; the values must match the
     * keys in that properties file.
     */
    public static final String MISSING_CONFIG_DISPLAY_MESSAGE = "missingConfigDisplayMessage";
    public static final String ROOT_CONTEXT_DISPLAY_MESSAGE = "rootContextDisplayMessage";
    public static final String NO_DEBUG_INFO_DISPLAY_MESSAGE = "noDebugInfoDisplayMessage";
    public static final String YES = "yes";
    public static final String NO = "no";
    public static final String CANCEL = "cancel";
    
    public static final String SELECT_A_VALID_CONFIG = "selectValidConfiguration";
    public static final String SELECT_A_VALID_LISTEN_PORT = "selectValidListenPort";
    public static final String SELECT_A_VALID_LISTEN_ADDRESS = "selectValidListenAddress";
    public static final String SELECT_A_VALID_USER_NAME = "selectValidUserName";
    public static final String SELECT_A_VALID_SERVER_NAME = "selectValidServerName";
    public static final String SELECT_A_VALID_DOMAIN_DIRECTORY = "selectValidDomainDir";
    public static final String SELECT_A_VALID_SERVER_HOME = "selectValidServerHome";
    public static final String SELECT_A_VALID_BEA_HOME = "selectValidBeaHome";
    public static final String RECOMMENDED_JDK = "recommendedJdk";
	public static final String MAY_NOT_BE_VALID_CONFIG = "invalidConfigurationFile";
	public static final String MISSING_ROOT_ELEMENT = "missingWeblogicRoot";
}
