package com.m7.wide.appserver.resources;

import com.m7.util.ObjectUtil;

/**
 * Keys for finding localized strings in the resources bundle of this package.
 */
public class ResourceKeys {

  /**
   * Builds the bundle base name once and caches it: the package name ObjectUtil derives from this
   * class's name, plus ".resources". Concurrent first calls may both compute the same value.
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
   * Must match the bundle file's base name in this package, or no key below resolves.
   */
  private static final String RSRC_FILE_NAME = "resources";

  private static String mBaseName;

  // Keys of the localized strings
  public static final String YES = "yes";
  public static final String NO = "no";
  public static final String JDK_DOES_NOT_EXISTS = "jdkInstallDoesNotExist";
  public static final String SELECT_A_VALID_JDK_DIRECTORY = "validJdkDirectory";
  public static final String INVALID_JDK = "invalidJdk";
  public static final String ENTER_JDK_DIRECTORY = "enterJdkDirectory";
  public static final String PORT_IN_USE = "portInUse";
  public static final String WAR_CLASSPATH = "warClasspath";
  public static final String SERVLET_OUTPUT_FOLDER = "servletOutputFolder";
}
