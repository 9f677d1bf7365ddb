package com.m7.wide.appserver.websphere.resources;

import com.m7.util.ObjectUtil;

/**
 * The keys of the "resources" bundle located in this package.
 */
public class ResourceKeys
{
   ////////////////////////////////////////////////////////////////////////////
   // Constants
 
   /** 
    * The base name of the resource bundle. At run time it is combined with the package name of this class.
    */
   private static final String RSRC_FILE_NAME = "resources";

   ////////////////////////////////////////////////////////////////////////////
   // Class Members

   /**
    * Cached full resource lookup name, built from the package name of this class and {@link #RSRC_FILE_NAME}.
    */
   private static String mBaseName;

   /**
    * Returns baseName in a format useful for resource lookups. 
    * For instance, if this class is named com.m7.wide.appserver.ResourceKeys,
    * it returns com.m7.wide.appserver.resources.
    * 
    * @return baseName of the <code>ResourceKeys</code>
    */
   public static String baseName()
   {
      // Concurrent first calls may each build the string, and they all build the same value.
      if (mBaseName == null)
      {
         mBaseName = ObjectUtil.getPackageName(ResourceKeys.class.getName()) + "." + RSRC_FILE_NAME;
      }
      return mBaseName;
   }

   /**
    * Returns the class used to locate the resource bundles.
    * 
    * @return class
    */
   public static Class baseClass()
   {
      return ResourceKeys.class;
   }
   
   ////////////////////////////////////////////////////////////////////////////
   // Resource Keys' names
   
   public static final String MISSING_CONFIG_DISPLAY_MESSAGE = "missingConfigDisplayMessage"; 

   /**
    * These string values must match the keys in the bundle, not the constant names.
    */
   public static final String NO_DEBUG_INFO_DISPLAY_MESSAGE = "noDebugInfoDisplayMessage";

   /**
    * Labels for the three choices, in the order YES, NO, CANCEL, used by the debug info prompt.
    */
   public static final String YES                       = "yes";
   public static final String NO                        = "no";
   public static final String CANCEL                    = "cancel";

   public static final String ENTER_VALID_SERVER_NAME = "enterValidServerName";
   public static final String ENTER_VALID_NODE_NAME = "enterValidNodeName";
   public static final String ENTER_VALID_CELL_NAME = "enterValidCellName";

   /**
    * These constant names differ from their key strings, for example validServerName. Lookups use
    * the string.
    */
   public static final String SERVER_NAME_MAY_NOT_BE_VALID = "validServerName";
   public static final String NODE_NAME_MAY_NOT_BE_VALID = "validNodeName";
   public static final String CELL_NAME_MAY_NOT_BE_VALID = "validCellName";

   public static final String WAS_HOME_DOES_NOT_EXIST = "wasHomeDoesNotExist";

   public static final String ENTER_VALID_WAS_HOME      = "enterValidWebsphereHome";
   public static final String ENTER_VALID_CONFIGURATION = "enterValidConfiguration";

   public static final String RECOMMENDED_JDK            = "recommendedJdk";
   
}
