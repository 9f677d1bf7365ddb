/*
 * Maps lines between JSP sources and their generated Java for Tomcat 5 by building a new
 * Tomcat5MapBuilder for each buildMap call. The mapper passes itself to the builder, and getWebApp
 * and findFile forward to the debug configuration.
 */
package com.m7.wide.appserver.tomcat;

import com.m7.wide.appserver.DebugConfiguration;
import com.m7.wide.appserver.LineMap;
import com.m7.wide.appserver.LineMapper;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.webapp.WebApp;

import java.net.URL;

/**
 * <p>Tomcat-specific line mapper.
 */
public class Tomcat5LineMapper implements LineMapper
{
    private DebugConfiguration mDebugConfig;
    private ServerConfiguration mServerConfig;
    private final boolean mThrowException;

    public Tomcat5LineMapper(final ServerConfiguration serverConfig, 
                          final DebugConfiguration  debugConfig)
    {
        mDebugConfig = debugConfig;
        mServerConfig = serverConfig;
        // MAP_BUILDER_THROW is read once here, defaulting to false, and passed to every builder;
        // it must be a Boolean or the cast fails.
        mThrowException = (Boolean)mDebugConfig.getProperty("MAP_BUILDER_THROW", 
                    Boolean.FALSE);
    }

    public LineMap buildMap(String jspSourcePath, String javaSourcePath)
    {
        Tomcat5MapBuilder builder = new Tomcat5MapBuilder(this, jspSourcePath, javaSourcePath);            
        LineMap map = builder.buildMap(mThrowException);
        return map;
   }

    public WebApp getWebApp()
    {
        return mDebugConfig.getWebApp();
    }
    
    public URL findFile(String jspFilePath, String javaFilePath)
    {
        return mDebugConfig.findFile(jspFilePath, javaFilePath);
    }    
}
