package com.m7.wide.appserver.jboss.resources;

import com.m7.util.ObjectUtil;

/**
* This class contains the localized keys to be included in the Jboss localized
* properties file.
*/
public class ResourceKeys {
    //--------------------------------------------------------------------------
    // STATIC VARIABLES
    //

    /**
    * The property file name
    */
    private static final String RSRC_FILE_NAME = "resources";

    //--------------------------------------------------------------------------
    // STATIC FUNCTIONS
    //

    /**
    * Returns the name of the localized properties file
    *
    * @return the name of the localized properties file
    */
    public static String baseName() {
        // The name is built on the first call and cached, so later calls return the same string:
        // the result of ObjectUtil.getPackageName for this class name, followed by ".resources".
        if (mBaseName == null) {
            mBaseName = ObjectUtil.getPackageName(ResourceKeys.class.getName()) +
                "." + RSRC_FILE_NAME;
        }
        return mBaseName;
    }

    /**
    * Returns the class for which resource files are defined
    *
    * @return the class for which resource files are defined
    */
    public static Class baseClass() {
        // Callers use this class as the anchor for loading the properties file named by baseName.
        return ResourceKeys.class;
    }

    //--------------------------------------------------------------------------
    // CLASS VARIABLES
    //

    /**
    * The name of the localized properties file associated with this class.
    */
    private static String mBaseName;

    //--------------------------------------------------------------------------
    // PROPERTY KEYS
    //

    public static final String MISSING_CONFIG_DISPLAY_MESSAGE =
        "missingConfigDisplayMessage";
    /**
     * Each constant's value is the key looked up in the properties file. Constant names and key
     * strings differ in places, so renaming a constant must not change its value, or the lookup
     * stops matching the file.
     */
    public static final String INSTALL_NITROX_LOADER =
        "installNitroxLoader";
    public static final String ROOT_CONTEXT_DISPLAY_MESSAGE =
        "rootContextDisplayMessage";
    public static final String YES =
        "yes";
    public static final String NO =
        "no";
    public static final String CANCEL =
        "cancel";
    public static final String ENTER_SERVER_NAME =
        "enterValidServerName";
    public static final String JBOSS_HOME_DOES_NOT_EXIST =
        "jbossHomeDoesNotExist";
    public static final String ENTER_JBOSS_HOME =
        "eneterValidJBossHome";
    public static final String USING_NITROX_LOADER_WARNING =
        "usingNitroXLoader";
    public static final String USE_JBOSS_LOADER =
        "useJBossLoader";
    public static final String CANNOT_PARSE_SERVER_CONFIG =
        "cannotParseServerXml";
}
