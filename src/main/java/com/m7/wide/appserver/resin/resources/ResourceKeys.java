package com.m7.wide.appserver.resin.resources;

import com.m7.util.ObjectUtil;

/**
 * Keys for finding localized strings in the resources bundle of this package.
 */
public class ResourceKeys {

  /**
   * Builds the bundle base name once and caches it: the package name ObjectUtil derives from this
   * class's name, plus ".resources". It is not synchronized, so two first calls may both compute
   * it, and both get the same value.
   */
  public static String baseName() {
    if (mBaseName == null) {
      mBaseName = ObjectUtil.getPackageName(ResourceKeys.class.getName())
                  + "." + RSRC_FILE_NAME;
    }

    return mBaseName;
  }


  /**
   * The class that used to find the resource bundle.
   * It is required when loading from within an Eclipse plug-in.
   */
  public static Class baseClass() {
    return ResourceKeys.class;
  }


  /**
   * Must match the bundle file's base name in this package; changing it breaks every key lookup.
   */
  private static final String RSRC_FILE_NAME = "resources";

  private static String mBaseName;

  // Keys of the localized strings
  public static final String YES = "yes";
  public static final String NO = "no";
  public static final String CANCEL = "cancel";
  public static final String RESIN_DOES_NOT_EXISTS = "resinInstallDoesNotExist";
  public static final String CONFIG_DOES_NOT_EXISTS = "configDoesNotExist";
  public static final String MISSING_RESIN_WEB = "resinWebDoesNotExist";
  public static final String INVALID_RESIN_WEB = "invalidResinWeb";
  public static final String MAY_NOT_BE_VALID_CONFIG = "invalidConfigurationFile";
  public static final String RESIN_MAY_NOT_BE_VALID = "invalidResinDirectory";
  public static final String WRONG_VERSION = "wrongVersion";
}
