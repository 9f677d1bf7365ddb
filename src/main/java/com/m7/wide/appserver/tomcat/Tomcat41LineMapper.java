/*
 * Builds line maps between a JSP and its generated Java file for the debugger. Each buildMap call
 * creates a new Tomcat41MapBuilder and passes this mapper to it, and the mapper's web-app and
 * file-lookup methods delegate to the debug configuration. Whether map building throws on errors
 * is read once, at construction.
 */
package com.m7.wide.appserver.tomcat;

import com.m7.wide.appserver.DebugConfiguration;
import com.m7.wide.appserver.LineMap;
import com.m7.wide.appserver.LineMapper;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.webapp.WebApp;

import java.net.URL;

public class Tomcat41LineMapper implements LineMapper
{
   /**
    * Whether the map builder throws on errors; read from the debug configuration.
    */
   private final boolean mThrowException;
   
   public Tomcat41LineMapper( ServerConfiguration serverConfig, DebugConfiguration debugConfig )
   {
      mDebugConfig = debugConfig;
      mServerConfig = serverConfig;
      // MAP_BUILDER_THROW defaults to false, so unless it is set, map-building errors are not
      // thrown.
      mThrowException = ( ( Boolean ) mDebugConfig.getProperty( "MAP_BUILDER_THROW",
         Boolean.FALSE ) ).booleanValue();
   }
   
   public LineMap buildMap( String jspFilePath, String javaFilePath )
   {
      // A new builder is made on every call, so no map state is kept between calls.
      Tomcat41MapBuilder mapBuilder = new Tomcat41MapBuilder( this, jspFilePath, javaFilePath );
      LineMap lineMap = mapBuilder.buildMap( mThrowException );
      return lineMap;
   }

   public WebApp getWebApp()
   {
      return mDebugConfig.getWebApp();
   }

   public URL findFile( String filePath, String usePath )
   {
      return mDebugConfig.findFile( filePath, usePath );
   }

   private DebugConfiguration mDebugConfig;
   private ServerConfiguration mServerConfig;
}
