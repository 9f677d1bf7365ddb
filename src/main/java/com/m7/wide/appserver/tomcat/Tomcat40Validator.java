/*
 * Adds Tomcat 4.0 checks to the general Tomcat validator. The CATALINA_HOME, JAVA_HOME and CONFIG
 * detail checks run after the superclass check, and the CATALINA_HOME check also requires the
 * install's README.txt to name Tomcat 4.0. Whole-configuration validation includes CONFIG only
 * when automatic configuration is off.
 */
package com.m7.wide.appserver.tomcat;

import com.bea.wstudio.debugger.DebuggerResourceUtil;
import com.m7.util.FileUtil;
import com.m7.wide.appserver.DefaultValidInfo;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.appserver.ValidInfo;
import com.m7.wide.appserver.tomcat.resources.ResourceKeys;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * Validator for Tomcat40
 */
public class Tomcat40Validator extends TomcatValidator {

   /**
    * Validates Details such as CATALINA_HOME, JDK home, config file, etc.
    *
    * @param name
    * @param value
    *
    * @return ValidInfo
    */
   public ValidInfo isValidDetails(Object name, Object value) {
      // The superclass result is passed on to each specific check, which can replace it. Names
      // that match no branch return it unchanged.
      ValidInfo validInfo = super.isValidDetails(name, value);
      
      if ("CATALINA_HOME".equals(name)) {
         validInfo = validateCatalinaHome(value, validInfo);
      }
      else if ("JAVA_HOME".equals(name)) {
         validInfo = validateJdkHome(value, validInfo);
      }
      else if ("CONFIG".equals(name)) {
         validInfo = validateConfigFile(value, validInfo);
      }
     
      return validInfo;
      
   }

   /**
    * Check that CATALINA_HOME is valid
    *
    * @param value Catalina home
    * @param validInfo The ValidInfo from super
    * @return ValidInfo
    */
   protected ValidInfo validateCatalinaHome(Object value, ValidInfo validInfo) {
      validInfo = super.validateCatalinaHome(value, validInfo);
      // A home that fails the superclass check is returned as is, so the version is read only from
      // a directory that passed.
      if (validInfo.getState() != 1) {
         return validInfo;
      }
      // The directory is valid, so we need to validate the version number
      File readme = new File(new File((String)value), "README.txt");
      try {
         String readmeText = FileUtil.readTextFile(readme);
         // A readable README that lacks the text "Tomcat 4.0" and a README that cannot be read
         // both give state 4 with the wrongVersion message.
         if (readmeText.indexOf("Tomcat 4.0") == -1) {
            String errorMessage = DebuggerResourceUtil.getInstance()
                  .getMessage(ResourceKeys.baseName(), "wrongVersion");
            validInfo = new DefaultValidInfo(4, errorMessage);
         }
      } catch (IOException e) {
         String errorMessage = DebuggerResourceUtil.getInstance()
               .getMessage(ResourceKeys.baseName(), "wrongVersion");
         validInfo = new DefaultValidInfo(4, errorMessage);
      }
      
      return validInfo;
   }

   public Collection validate(ServerConfiguration serverConfig, int mask) {
      String[] properties = PROPERTIES;
      // A missing AUTO_CONFIG counts as false, so CONFIG is then validated as well.
      boolean autoConfig = ((Boolean)serverConfig.getProperty("AUTO_CONFIG",
                                                         Boolean.FALSE)).booleanValue();
      if (!autoConfig) {
         // The list is copied into an ArrayList because the fixed-size list from Arrays.asList
         // rejects add.
         ArrayList list = new ArrayList(Arrays.asList(PROPERTIES));
         list.add("CONFIG");
         properties = (String[])list.toArray(new String[list.size()]);
      }
      return validateProperties(serverConfig, properties, mask);
   }

   ////////////////////////////////////////////////////////////////////////////
   // CONSTANTS

   /** Tomcat4.0 properties. */
   private static final String[] PROPERTIES = {
                                               "CATALINA_HOME",
                                               "JAVA_HOME",
   };
}
