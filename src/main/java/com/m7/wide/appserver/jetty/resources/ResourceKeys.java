package com.m7.wide.appserver.jetty.resources;

import com.m7.util.ObjectUtil;

/**
 * Resource bundle keys for this package.
 * Avoid using this class directly.  Instead to access message, use the DebuggerResourceUtil's method:
 * <pre>
 *     String message = DebuggerResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), ...);
 * </pre>
 *
 */
public class ResourceKeys {
    // resource base name
    private static String mBaseName = null;
    // the property file name
    private static final String RSRC_FILE_NAME = "resources";
    /**
     * These are keys into the resources bundle, not display text.
     */
    public static final String YES = "yes";
    public static final String NO = "no";
    public static final String CANCEL = "cancel";
    public static final String JETTY_DOES_NOT_EXISTS = "jettyInstallDoesNotExist";
    public static final String CONFIG_DOES_NOT_EXISTS= "configDoesNotExist";
    public static final String MAY_NOT_BE_VALID_CONFIG = "invalidConfigurationFile";
    public static final String JETTY_MAY_NOT_BE_VALID = "invalidJettyDirectory";
    public static final String WRONG_VERSION = "wrongVersion";

    /**
     * This getter return the bundle base name
     * @return String the bundle base name
     */
    public static String baseName() {
        // get the base name if not already computed.
        if (mBaseName == null) {
            // Computed lazily without synchronization; concurrent first calls compute the same
            // string. The result is this class's package name followed by ".resources".
            mBaseName = ObjectUtil.getPackageName(ResourceKeys.class.getName())
                         + "." + RSRC_FILE_NAME;
        }
        return mBaseName;
    }

    /**
     * This getter return the class of which the name of its package is the package name of this class
     * when a resource bundle is accessed in DebuggerResourceUtil, it searches based on the caller
     * class.
     * @return Class
     */
    public static Class baseClass() {
        return ResourceKeys.class;
    }
}
