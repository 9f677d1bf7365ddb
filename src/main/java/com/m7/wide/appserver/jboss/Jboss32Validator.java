/*
 * Checks the JBoss home, JDK home and server name a user enters, and validates a whole server
 * configuration before a request. isValidDetails starts from the base class result and, for the
 * three known keys, replaces it with a dedicated check. The server-name check reads JBOSS_HOME
 * from the configuration held by this validator, so that property should be set before a name is
 * checked. validate may first parse server.xml into a map stored back on the configuration as
 * TOMCAT_CONFIG_MAP, then appends the base class checks for the three listed properties.
 */
package com.m7.wide.appserver.jboss;

import com.bea.wstudio.debugger.DebuggerResourceUtil;
import com.m7.wide.appserver.DefaultValidInfo;
import com.m7.wide.appserver.DefaultValidator;
import com.m7.wide.appserver.DeploymentException;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.appserver.ValidInfo;
import com.m7.wide.appserver.jboss.resources.ResourceKeys;
import com.m7.wide.appserver.tomcat.TomcatConfigUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * Validates user-specified information about the server configuration.
 */
public class Jboss32Validator extends DefaultValidator
{
    /**
     * Source of JBOSS_HOME when a server name is checked.
     */
    private Jboss32ServerConfiguration mServerConfig;

    // the list of properties that this validator will ensure exist
    // and are valid.
    private static final String[] PROPERTIES = { "JBOSS_HOME", "JAVA_HOME", "JBOSS_SERVER_NAME"};

    public Jboss32Validator(Jboss32ServerConfiguration serverConfig)
    {
        super();
        mServerConfig = serverConfig;
    }

    /**
     * Any other property keeps the base class result. JBOSS_HOME and JBOSS_SERVER_NAME discard it,
     * while JAVA_HOME passes it on to validateJdkHome.
     */
    public ValidInfo isValidDetails(Object property, Object details)
    {
        ValidInfo info = super.isValidDetails(property, details);

        // first check to see if the details are valid.
        if ("JBOSS_HOME".equals(property))
        {
            info = validateJbossHome(details);
        }
       
        else if ("JAVA_HOME".equals(property)) {
         	info = validateJdkHome(details, info);
        }
        else if("JBOSS_SERVER_NAME".equals(property)) {
        	info = validateJbossServerName(details);
        }
        	
        return info;
    }
    
    /**
     * A name passes only if it is non-empty and names a directory under JBOSS_HOME/server. With
     * JBOSS_HOME unset the lookup falls back to "/", so "default" would then have to exist as
     * /server/default. The local named jbossHome holds the server name here.
     */
    private ValidInfo validateJbossServerName(Object details) {
    	String jbossHome = (String)details;
    	File server = new File((String)mServerConfig.getProperty("JBOSS_HOME", "/"), "server");
    	if(jbossHome.length() ==0 || !(new File(server, jbossHome)).isDirectory())
        {
    		String msg = DebuggerResourceUtil.getInstance().getMessage(
            		ResourceKeys.baseName(), "enterValidServerName");
            ValidInfo info = new DefaultValidInfo(2, msg);
            return info;
        }
        return VALID;
	}

	/**
	 * Three checks in order: an empty string, a path that is not an existing directory, and
	 * finally no known jbossweb sar directory. The first two give level 2 and the last gives level
	 * 4, reusing the message for an empty path.
	 */
	private ValidInfo validateJbossHome(Object details)
    {
        String jbossHome = (String)details;
        if(jbossHome.length() == 0 )
        {
        	String msg = DebuggerResourceUtil.getInstance().getMessage(
            		ResourceKeys.baseName(), "eneterValidJBossHome");
            ValidInfo info = new DefaultValidInfo(2, msg);
            return info;
        }
        if(!(new File(jbossHome)).isDirectory()) {
        	String msg = DebuggerResourceUtil.getInstance().getMessage(
            		ResourceKeys.baseName(), "jbossHomeDoesNotExist");
            ValidInfo info = new DefaultValidInfo(2, msg);
            return info;
        }
        // Only the "default" server configuration is inspected here, whatever JBOSS_SERVER_NAME
        // holds.
        File deployDir = new File(new File(new File(jbossHome,"server"), "default"), "deploy");
        File tomcat4Dir = new File(deployDir, "jbossweb-tomcat41.sar");
        File tomcat5Dir = new File(deployDir, "jbossweb-tomcat50.sar");
        File tomcat55Dir = new File(deployDir, "jbossweb-tomcat55.sar");
        
        //check whether the jboss home is correct
        if((!tomcat4Dir.isDirectory())  && (!tomcat5Dir.isDirectory()) && (!tomcat55Dir.isDirectory())) {
        	String msg = DebuggerResourceUtil.getInstance().getMessage(
            		ResourceKeys.baseName(), "eneterValidJBossHome");
            ValidInfo info = new DefaultValidInfo(4, msg);
            return info;
        }
        
        return VALID;

    }


    /**
     * Validates that the information required to start a server is available.
     *
     * @param serverConfig the server config that contains the properties to validate.
     * @param requestType the type of request all the properties must be valid for.
     * @return A collection if {@link ValidInfo} objects that represent all the
     * errors and warnings.  A valid collection will be empty.
     */
    public Collection validate(ServerConfiguration serverConfig, int requestType)
    {
        // Stays empty when every check passes.
        Collection info = new ArrayList();

        // Only request type 4 parses server.xml. The map is stored under TOMCAT_CONFIG_MAP, the
        // key JbossApplicationVerifier reads for its port list.
        if (requestType == 4) { 
        	try   {
 		        String tomcatDir = (String)serverConfig.getProperty(
    		                "TOMCAT_DIRECTORY", "/");
 		        File configFile = new File(tomcatDir, "server.xml");
 		        // A missing server.xml is skipped silently and leaves any map already stored in
 		        // place.
 		        if (configFile.isFile()) {        			
 		        	Map map = TomcatConfigUtil.parseServerConfig(configFile);
 		        	serverConfig.setProperty("TOMCAT_CONFIG_MAP", map);
 		        }     
        	} catch (IOException e) {
        		String msg = DebuggerResourceUtil.getInstance().getMessage(
        	            ResourceKeys.baseName(), "cannotParseServerXml");
        	        ValidInfo vinfo = new DefaultValidInfo(4, msg);
        	        info.add(vinfo);
        	} catch (DeploymentException e1) {
        		String msg = DebuggerResourceUtil.getInstance().getMessage(
    	            ResourceKeys.baseName(), "cannotParseServerXml");
    	        ValidInfo vinfo = new DefaultValidInfo(4, msg);
    	        info.add(vinfo);
            }
        }

	// Property errors are appended after any server.xml error.
	info.addAll(validateProperties(serverConfig, PROPERTIES, requestType));	
        return info;
    }
}
