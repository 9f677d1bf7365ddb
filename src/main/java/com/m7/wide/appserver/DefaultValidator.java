/*
 * Validates a JDK home directory given as a String, and collects per-key validation results for
 * server configuration properties. Results are ValidInfo objects. State 1 means valid, 2 marks the
 * directory failures and 4 marks a missing tools.jar; isValid accepts only state 1. Subclasses
 * supply real checks by overriding isValidDetails, which validateProperties calls for each
 * requested key.
 */
package com.m7.wide.appserver;

import com.bea.wstudio.debugger.DebuggerResourceUtil;
import com.m7.wide.appserver.resources.ResourceKeys;

import java.io.File;
import java.util.ArrayList;

public abstract class DefaultValidator implements Validator {     
    public boolean isValid(Object key,Object value) {
        return isValidDetails(key,value).getState() == 1;
    }  
    
    /**
     * Accepts every key and value; isValid and validateProperties both go through this method, so
     * overriding it changes what they report.
     */
    public ValidInfo isValidDetails(Object key,Object value) {
        return new DefaultValidInfo(1);
    }
    
    /**
     * The tools.jar check runs only when the existence check leaves state 1. validateJdkHomeExists
     * returns the incoming validInfo unchanged on success, so a caller that passes in a non-1
     * state also skips the tools.jar check.
     */
    protected ValidInfo validateJdkHome(Object value, ValidInfo validInfo) {
        validInfo = validateJdkHomeExists(value, validInfo);
        
        if(validInfo.getState() == 1) {
            validInfo = validateToolsJar(value, validInfo);
        }
        
        return(validInfo);
    }
    
    protected ValidInfo validateJdkHomeExists(Object value, ValidInfo validInfo) {
        
        File jdkHomeDir;
        // value must be a String; a null value fails with a NullPointerException at the length
        // check below.
        String jdkHome = (String)value;
        
        // is it non empty??
        if(jdkHome.length() == 0) {
            String resMessage = DebuggerResourceUtil.getInstance().getMessage(ResourceKeys.baseName(),"enterJdkDirectory");
            validInfo = new DefaultValidInfo(2,resMessage);
        } else {
            // does this directory exist??
            jdkHomeDir = new File(jdkHome);
            if(!jdkHomeDir.isDirectory()) {
                String resMessage = DebuggerResourceUtil.getInstance().getMessage(ResourceKeys.baseName(),"jdkInstallDoesNotExist");
                validInfo = new DefaultValidInfo(2,resMessage);
            } else {
                // is there a java.exe or java launcher in the bin directory of this jdk home
                File bin_java_exe_file = new File(new File(jdkHomeDir,"bin"), "java.exe");
                // A launcher with or without the .exe suffix is accepted, so one check covers both
                // naming styles.
                File bin_java_file = new File(new File(jdkHomeDir,"bin"), "java");
                
                if(!bin_java_exe_file.isFile() && !bin_java_file.isFile()) {
                    
                    String resMessage = DebuggerResourceUtil.getInstance().getMessage(ResourceKeys.baseName(),"invalidJdk");
                    validInfo = new DefaultValidInfo(2,resMessage);                 
                }              
            }
        }
        
        return(validInfo);
    }
    
    protected ValidInfo validateToolsJar(Object value, ValidInfo validInfo) {
        String jdkHome = (String)value;
        File jdkHomeDir = new File(jdkHome);
        
        // is there a lib directory and tools.jar in this lib directory
        File libDir = new File(jdkHomeDir,"lib");
        File toolsJar = new File(libDir,"tools.jar");                
        if(!toolsJar.isFile()) {
            String resMessage = DebuggerResourceUtil.getInstance().getMessage(ResourceKeys.baseName(),"validJdkDirectory");
            // Using state 4 rather than 2 lets validateProperties include or exclude this case
            // through its bitmask.
            validInfo = new DefaultValidInfo(4,resMessage);
        }
        
        return(validInfo);
    }
    
    /**
     * Shared result with state 1.
     */
    protected static final ValidInfo VALID = new DefaultValidInfo(1);
    
    /**
     * combinedState is a bitmask of states to collect. With 6 (2 | 4), both failure results are
     * kept, while state 1 results are dropped because 1 & 6 is 0.
     */
    protected ArrayList validateProperties(ServerConfiguration config, String[] keys, int combinedState) {
        ArrayList invalidInfos = new ArrayList();
        for(int i = 0; i < keys.length; i++) {
            String key  = keys[i];
            Object value = config.getProperty(key);
            
            ValidInfo validInfo = isValidDetails(key, value);
            if((validInfo.getState() & combinedState) != 0) {
                invalidInfos.add(validInfo);
            }
        }
        
        return invalidInfos;
    }
}
