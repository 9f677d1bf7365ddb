/*
 * Checks WebSphere 6 configuration values one property at a time and returns a ValidInfo holding a
 * state code and a localized message. The cell, node and server checks follow the directory layout
 * CONFIG_ROOT/cells/<cell>/nodes/<node>/servers/<server>. They take the other path parts from the
 * stored configuration rather than from the value being checked, so each result depends on the
 * properties already set there. State 2 is used for an empty value or a missing base directory,
 * and state 4 when a later structural check fails. validate runs all six WebSphere properties
 * through the base class's validateProperties.
 */
package com.m7.wide.appserver.websphere;

import com.bea.wstudio.debugger.DebuggerResourceUtil;
import com.m7.util.FileUtil;
import com.m7.wide.appserver.DefaultValidInfo;
import com.m7.wide.appserver.DefaultValidator;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.appserver.ValidInfo;
import com.m7.wide.appserver.websphere.resources.ResourceKeys;

import java.io.File;
import java.util.Collection;

public class WebSphere6Validator extends DefaultValidator
{
    
    /**
     * Supplies CONFIG_ROOT, WAS_CELL, WAS_NODE and WAS_HOME to the checks, independently of the
     * single value passed to isValidDetails.
     */
    private WebSphere6ServerConfiguration mServerConfig;

    public WebSphere6Validator(WebSphere6ServerConfiguration serverConfig)
    {
        this.mServerConfig = serverConfig;
    }

    /*
     * (non-Javadoc)
     * @see com.m7.wide.appserver.Validator#isValidDetails(java.lang.Object, java.lang.Object)
     */
    public ValidInfo isValidDetails(Object name, Object value)
    {
        // check most stuff using base class
        ValidInfo validInfo = super.isValidDetails(name, value);
        // For WAS_HOME, WAS_CELL, WAS_NODE, SERVER_NAME and CONFIG_ROOT the base class result is
        // discarded and replaced. Only JAVA_HOME builds on the base result, and any other name
        // keeps the base result as it is.
        if ("WAS_HOME".equals(name))
        {
            validInfo = validateWasHome(value);
        }
        else if ("JAVA_HOME".equals(name))
        {
            validInfo = validateJdkHome(value, validInfo);
        }
        else if ("WAS_CELL".equals(name))
        {
            validInfo = validateCell(value);
        }
        else if ("WAS_NODE".equals(name))
        {
            validInfo = validateNode(value);
        }
        else if ("SERVER_NAME".equals(name))
        {
            validInfo = validateServerName(value);
        }
        else if ("CONFIG_ROOT".equals(name))
        {
            validInfo = validateConfig(value);
        }
        return validInfo;
    }

    private ValidInfo validateConfig(Object value)
    {
        // The value must be a non-null String, because the cast and the length call would fail
        // otherwise.
        String name = (String) value;
        // Both failures use the same message key but different states: 2 when the path is empty or
        // not a directory, 4 when the directory exists but has no cells subdirectory.
        if (name.length() == 0 || !new File(name).isDirectory())
        {
            String message = DebuggerResourceUtil.getInstance().getMessage(ResourceKeys.baseName(),
                            "enterValidConfiguration");
            return new DefaultValidInfo(2, message);
        }
        else
        {
            File cells = new File(name, "cells");
            if (!cells.isDirectory())
            {
                String message = DebuggerResourceUtil.getInstance().getMessage(ResourceKeys.baseName(),
                                "enterValidConfiguration");
                return new DefaultValidInfo(4, message);
            }
            else
                return VALID;
        }
    }

    private ValidInfo validateServerName(Object value)
    {

        String name = (String) value;
        if( name.length()==0) 
        {
            String message = DebuggerResourceUtil.getInstance().getMessage(ResourceKeys.baseName(),
            "enterValidServerName");
            return new DefaultValidInfo(2,message);
        }
        // Unset properties fall back to "/" and "-". For example, CONFIG_ROOT /was/config, cell
        // c1, node n1 and name server1 require /was/config/cells/c1/nodes/n1/servers/server1 to be
        // a directory.
        String config = (String) mServerConfig.getProperty("CONFIG_ROOT", "/");
        String wasCell = (String) mServerConfig.getProperty("WAS_CELL", "-");
        String wasNode = (String) mServerConfig.getProperty("WAS_NODE", "-");
        File cellDir = new File(new File(config,"cells"),wasCell);
        File nodeDir = new File(new File(cellDir,"nodes"),wasNode);
        File serverDir = new File(new File(nodeDir,"servers"),name);
        
        if (!serverDir.isDirectory())
        {
            String message = DebuggerResourceUtil.getInstance().getMessage(ResourceKeys.baseName(),
                            "validServerName");
            return new DefaultValidInfo(4, message);
        }
        else
            return VALID;      
    }

    private ValidInfo validateNode(Object value)
    {
        String name = (String) value;
        if( name.length()==0) 
        {
            String message = DebuggerResourceUtil.getInstance().getMessage(ResourceKeys.baseName(),
            "enterValidNodeName");
            return new DefaultValidInfo(2,message);
        }
        // Checks that CONFIG_ROOT/cells/<WAS_CELL>/nodes/<name> is a directory, using the same
        // fallbacks as the server check.
        String config = (String) mServerConfig.getProperty("CONFIG_ROOT", "/");
        String wasCell = (String) mServerConfig.getProperty("WAS_CELL", "-");
        File cellDir = new File(new File(config,"cells"),wasCell);
        File nodeDir = new File(new File(cellDir,"nodes"), name);        
        if (!nodeDir.isDirectory())
        {
            String message = DebuggerResourceUtil.getInstance().getMessage(ResourceKeys.baseName(),
                            "validNodeName");
            return new DefaultValidInfo(4, message);
        }
        else
            return VALID;        
    }

    private ValidInfo validateCell(Object value)
    {
        String name = (String) value;
        if( name.length()==0) 
        {
            String message = DebuggerResourceUtil.getInstance().getMessage(ResourceKeys.baseName(),
            "enterValidCellName");
            return new DefaultValidInfo(2,message);
        }
        // Checks that CONFIG_ROOT/cells/<name> is a directory.
        String config = (String) mServerConfig.getProperty("CONFIG_ROOT", "/");
        File cellDir = new File(new File(config, "cells"), name);        
        if (!cellDir.isDirectory())
        {
            String message = DebuggerResourceUtil.getInstance().getMessage(ResourceKeys.baseName(),
                            "validCellName");
            return new DefaultValidInfo(4, message);
        }
        else
            return VALID;        

    }

    private ValidInfo validateWasHome(Object value)
    {
        String name = (String) value;
        // Check for empty value
        if( name.length()==0) 
        {
            String message = DebuggerResourceUtil.getInstance().getMessage(ResourceKeys.baseName(),"enterValidWebsphereHome");
            return new DefaultValidInfo(2,message);
        }
        // Is it a directory
        if( !new File(name).isDirectory() )
        {
            String message = DebuggerResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "wasHomeDoesNotExist");
            return new DefaultValidInfo(2, message);

        }        
        
        // Does it contain at least one start server file
        File startServerBat = new File(new File(name, "bin"), "startServer.bat"); 
        File startServerSh = new File(new File(name, "bin"), "startServer.sh"); 
        
        if( !startServerBat.isFile() && !startServerSh.isFile() )
        {
            String message = DebuggerResourceUtil.getInstance().getMessage(ResourceKeys.baseName(),"enterValidWebsphereHome");
            return new DefaultValidInfo(4,message);        
        }                    
        
        // All passed
        return VALID;
    }

    /**
     * Additional requirement that JDK is under WAS directory.
     */
    protected ValidInfo validateJdkHome(Object value, ValidInfo validInfo)
    {
        // The base check runs first. The WAS_HOME containment rule is applied only when the base
        // result has state 1, so any earlier failure is returned unchanged.
        validInfo = super.validateJdkHome(value, validInfo);
        if (validInfo.getState() == 1)
        {
            String wasHome = (String) mServerConfig.getProperty("WAS_HOME", "/nosuchdir");
            File wasHomeDir = new File(wasHome);
            // When WAS_HOME is unset, the placeholder path /nosuchdir is used as the parent. A JDK
            // outside the WAS directory gets state 4 with the recommendedJdk message.
            if (!FileUtil.isParentFile(wasHomeDir, new File((String) value)))
            {
                String message = DebuggerResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "recommendedJdk");
                validInfo = new DefaultValidInfo(4, message);
            }
        }
        
        return validInfo;
    }

    /*
     * (non-Javadoc)
     * @see com.m7.wide.appserver.Validator#validate(com.m7.wide.appserver.ServerConfiguration,
     *      int)
     */
    public Collection validate(ServerConfiguration serverConfig, int mask)
    {
        // Names the properties checked; each one is dispatched through isValidDetails above.
        String properties[] = new String[] { "WAS_HOME", "JAVA_HOME", "WAS_CELL", "WAS_NODE", "SERVER_NAME", "CONFIG_ROOT" };
        return validateProperties(serverConfig, properties, mask);
    }   
   
}
