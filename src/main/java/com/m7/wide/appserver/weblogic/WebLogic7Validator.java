package com.m7.wide.appserver.weblogic;

import com.bea.wstudio.debugger.DebuggerResourceUtil;
import com.m7.util.FileUtil;
import com.m7.wide.appserver.DefaultValidInfo;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.appserver.ValidInfo;
import com.m7.wide.appserver.weblogic.resources.ResourceKeys;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * This <code>WebLogic7Validator</code> class helps in validating the data
 * entered by the user. It specifically deals with validation for Weblogic 7 server
 */
public class WebLogic7Validator extends WebLogicValidator {
    /**
     * Cross-field checks read DOMAIN_DIRECTORY and BEA_HOME from this configuration, not from the
     * one passed to validate.
     */
    private WebLogic7ServerConfiguration mServerConfig;

    /**
     * Constructs a WebLogic 7 validator with server config.
     */
    WebLogic7Validator(WebLogic7ServerConfiguration serverConfig) {
        mServerConfig = serverConfig;
    }

    /**
     * Validates the property value corresponding to the property key. This method
     * provides fail-fast validation.
     * The implementation delegates to a more specific method for the known
     * WebLogic properties and returns the inherited result otherwise.
     * 
     * @param aKey the property name or identifier
     * @param aValue the property value
     */
    @Override
    public ValidInfo isValidDetails(Object aKey, Object aValue){
        // The inherited result is kept only for keys without a branch below. Each branch replaces
        // it, except JDK_HOME, which builds on it.
        ValidInfo errMsg = super.isValidDetails(aKey, aValue);
        if ( WebLogic7ServerConfiguration.BEA_HOME.equals(aKey)){
            errMsg = validateBeaHome(aValue);
        } else if (WebLogic7ServerConfiguration.BEA_SERVER_HOME.equals(aKey)){
            errMsg = validateServerHome(aValue);   
        } else if (WebLogic7ServerConfiguration.JDK_HOME.equals(aKey)){
            errMsg = validateJdkHome(aValue, errMsg);        
        } else if (WebLogic7ServerConfiguration.DOMAIN_DIRECTORY.equals(aKey)){
            errMsg = validateDomainDirectory(aValue);        
        } else if (WebLogic7ServerConfiguration.SERVER_NAME.equals(aKey)){
            errMsg = validateServerName(aValue);        
        } else if (WebLogic7ServerConfiguration.USER_NAME.equals(aKey)){
            errMsg = validateUserName(aValue);        
        } else if ("LISTEN_ADDRESS".equals(aKey)){
            errMsg = validateListenAddress(aValue);        
        } else if ("LISTEN_PORT".equals(aKey)){
            errMsg = validateListenPort(aValue);        
        } else if ( "CONFIG".equals(aKey)){
            // CONFIG is resolved against DOMAIN_DIRECTORY, or "/" if that is unset:
            // /bea/user_projects/domains/mydomain with config.xml gives
            // /bea/user_projects/domains/mydomain/config.xml. aValue must not be null.
            String domainDir = (String)
            mServerConfig.getProperty(WebLogic7ServerConfiguration.DOMAIN_DIRECTORY, "/");
            errMsg = validateConfig(new File(domainDir, aValue.toString()).getPath());
        }  
        return errMsg;
    }
    
    /**
     * Validates the BEA Home value.
     * @param value the BEA home directory
     * @return the validation result
     **/
    @Override
    protected ValidInfo validateBeaHome(Object value) {
        ValidInfo errMsg = super.validateBeaHome(value);
        // registry.xml is examined only when the inherited check returns state 1; any other result
        // is returned unchanged.
        if (errMsg.getState() == 1) {
            /*
             * Does registry.xml exist ?
             */
            File registryFile = new File((String)value, "registry.xml");
            try {
                // This is a plain substring test, so any occurrence of level="7.0" passes. A
                // missing or unreadable file gets the same state 4 result as a registry without
                // it.
                String content = FileUtil.readTextFile(registryFile);
                /*
                 * Does this contain weblogic 7 ?
                 */
                if (content.indexOf("level=\"7.0\"") != -1) {
                    return errMsg;
                }
                else {
                    String message = DebuggerResourceUtil.getInstance().getMessage(
                        ResourceKeys.baseName(), "selectValidBeaHome");
                    return new DefaultValidInfo(4, message);
                }
            }
            catch (IOException e) {
                String message = DebuggerResourceUtil.getInstance().getMessage(
                    ResourceKeys.baseName(), "selectValidBeaHome");
                return new DefaultValidInfo(4, message);
            }
        }
        else {
            return errMsg;
        }
    }  

    /**
     * Validates the JDK Home value.
     * 
     * @param value the name of the jdk home drctory
     * @param errMsg the result of the preceding validation
     * @return the validation result
     **/
    @Override
    protected ValidInfo validateJdkHome(Object value, ValidInfo errMsg){
        errMsg = super.validateJdkHome(value, errMsg);
        
        // The JDK is checked against the BEA home stored in the configuration, not one being
        // edited alongside it. "/nosuchdir" is used when BEA_HOME is unset.
        if (errMsg.getState() == 1) {
            String beaHome = (String)mServerConfig.getProperty(WebLogic7ServerConfiguration.BEA_HOME, "/nosuchdir");
            File beaHomeDir = new File(beaHome);
            if (!FileUtil.isParentFile(beaHomeDir, new File((String)value))) {
                String message = DebuggerResourceUtil.getInstance().getMessage(
                        ResourceKeys.baseName(), "recommendedJdk");
                    return (new DefaultValidInfo(4, message));                
            }
        }
        return errMsg;
    } 
    
    /**
     * Validates all properties of the server configuration.
     * @param sc the server configuration
     * @param validationMask a validation mask for choosing which
     *        properties should be validated
     * @return a list of all validation messages
     *
     */
    public Collection validate(ServerConfiguration sc, int validationMask) {
        // CONFIG is added only when AUTO_CONFIG is false, and a missing flag counts as false here,
        // unlike in init. The list is copied into an ArrayList because Arrays.asList is fixed-size
        // and PROPERTIES is shared.
        String[] props = PROPERTIES;
        boolean autoConfig = 
            ((Boolean)sc.getProperty("AUTO_CONFIG", Boolean.FALSE)).booleanValue();
        if (!autoConfig) {
            ArrayList alist = new ArrayList(Arrays.asList(PROPERTIES));
            alist.add("CONFIG");
            props = (String[])alist.toArray(new String[alist.size()]);
        }
        return validateProperties(sc, props, validationMask);
    }
    
    /**
     * Validation order. SERVER_HOME has no branch in isValidDetails, so only the inherited check
     * applies to it. PASSWORD is not checked.
     */
    private static final String[] PROPERTIES = {
        WebLogic7ServerConfiguration.BEA_HOME, 
        "SERVER_HOME",
        WebLogic7ServerConfiguration.JDK_HOME,
        WebLogic7ServerConfiguration.DOMAIN_DIRECTORY,
        WebLogic7ServerConfiguration.SERVER_NAME,
        WebLogic7ServerConfiguration.USER_NAME,
        "LISTEN_ADDRESS",
        "LISTEN_PORT",
    };
}
// end of WebLogic7Validator.java
