package com.m7.wide.appserver;

import com.m7.wide.webapp.WebApp;

import java.net.URL;
import java.util.Collection;

// DebugConfiguration is meant to have many properties
// associated with it that will be application dependent
public interface DebugConfiguration extends DebuggerElement {
	
  /**
   * Property keys. COMPILER_OUTPUT_DIR is read as a String path, falling back to java.io.tmpdir.
   * SOURCE_PATH is a list of paths separated by File.pathSeparator.
   */
  public static final String DEBUG_MODE = "DEBUG_MODE";
  public static final String COMPILER_OUTPUT_DIR = "COMPILER_OUTPUT_DIR";
  public static final String STARTUP_PAGE = "STARTUP_PAGE";
  public static final String ACTIVE = "ACTIVE";
  public static final String SOURCE_PATH = "SOURCE_PATH";
  public static final String CONNECTOR = "CONNECTOR";
  public static final String DEPLOY_DONE = "DEPLOY_DONE";
  public static final String WAR_DEPLOYMENT = "WAR_DEPLOYMENT";
  
  public static final String SOCKET_ATTACH_CONNECTOR = "SOCKET_ATTACH_CONNECTOR";
  public static final String SOCKET_LAUNCH_CONNECTOR = "SOCKET_LAUNCH_CONNECTOR";
  public static final String UNKNOWN_CONNECTOR = "UNKNOWN_CONNECTOR";
  
  public static final String WTP_DEBUG_SESSION = "WTP_DEBUG_SESSION";
  public static final String WTP_REMOTE_DEBUG = "WTP_REMOTE_DEBUG";
  
  public static final String VIRTUAL_MACHINE = "VIRTUAL_MACHINE";
  
  public static final String HOT_DEPLOY_FILE_LIST = "HOT_DEPLOY_FILE_LIST";
  
  // Apply debugging to all JSPs and servlets requests
  public static final int APPLY_ALL = 1;
  // Apply debugging to servlets requests only
  public static final int APPLY_NO_JSP = 2;

  public static final String WLW_DEPLOYMENT_FOLDER = "WLW_DEPLOYMENT_FOLDER";

  public WebApp getWebApp();
  
  // The JSP file will be referenced with the page URL
  // For instance, http://localhost:8080/myApp/pageLoc/myPage.jsp
  // will be given as /pageLoc/myPage.jsp
  public URL findFile(String jspFileName, String javaFileName);
  
  // Given the JSP file name and java file name reset the java file to regenerate
  public void resetFile(String jspFileName, String javaFileName);
  
  public String getTempDir();
  
  public boolean isVisible(String className, int debugMode);
  
  public void setServerConfiguration(ServerConfiguration serverConfiguration);
  
  /**
   * ApplicationServerManager follows this to reach the server and its deployment controller.
   */
  public ServerConfiguration getServerConfiguration();
  
  public Collection getProjectClasspath();

}
