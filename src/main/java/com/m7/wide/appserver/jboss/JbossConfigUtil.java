package com.m7.wide.appserver.jboss;

import com.m7.util.FileUtil;
import com.m7.wide.LogMgr;
import com.m7.wide.appserver.DebugConfiguration;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.eclipse.debugger.core.WideDebugConfiguration;
import com.m7.wide.jwebapp.JavaWebApp;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;

/**
 * Utility methods for the JBoss class loading configuration
 * (jboss-service.xml, loader jars and the .#jbossclasspath file).
 */
public class JbossConfigUtil {
	  public static final String NITROX_LOADER_JAR = "0-nitrox-loader.jar";
	  public static final String WSTUDIO_LOADER_JAR = "0-wstudio-loader.jar";
	  
	  private static final String LINE_SEPARATOR = System.getProperty("line.separator", "\n"); //$NON-NLS-1$

	    private static Log mLog = LogMgr.getLog("debugger.core"); 
	    
		  /**
		   * Whitespace is allowed around each token and may span lines. Only the first match is
		   * used, and only lowercase true or false matches.
		   */
		  private static Pattern jbossLoaderPattern = Pattern.compile(
				    "<\\s*attribute\\s*name=\\s*\"UseJBossWebLoader\"\\s*>\\s*(true|false)\\s*</attribute\\s*>",
				     Pattern.DOTALL);

	 
	  /**
	     * Returns <code>true</code> if and only if the
	     * <b>{tomcat-directory}/META-INF/jboss-service.xml</b> file contains
	     * &lt;attribute name="UseJBossWebLoader"&gt;true &lt;/attribute&gt;
	     * <P>
	     * Otherwise returns <code>false</code>.
	     * This is a utility method.
	     * </p>
	     * @param serverConfig
	     * @return <code>true</code> if and only if the server supports loading
	     * classes from WAR classpath before the CLASSPATH environment variable,
	     * or <code>false</code> otherwise.
	     */
	    public static boolean useJbossLoader(ServerConfiguration serverConfig) {

	        // No default value. A missing TOMCAT_DIRECTORY, or a jboss-service.xml that cannot be
	        // read, yields false; the IOException is only logged.
	        String tomcatDir = (String) serverConfig.getProperty("TOMCAT_DIRECTORY");
	        if (tomcatDir != null) {
	        	
	        	File jbossServiceXml = new File(new File(tomcatDir, "META-INF"), "jboss-service.xml");
		        try {
		            String text = FileUtil.readTextFile(jbossServiceXml);
		            Matcher m = jbossLoaderPattern.matcher(text);
		            if (m.find() && "true".equals(m.group(1))) { //$NON-NLS-1$
		                return true;
		            }
		        }
		        catch (IOException e) {
		           mLog.debug(e);
		        }
	       
	        }
	        return false;
	    }
	    
	    /**
	     * Returns <code>true</code> if and only if the
	     * <b>{tomcat-directory}/{NITROX_LOADER_JAR} or {WSTUDIO_LOADER_JAR}</b> file
	     * already exists.
	     * <P>
	     * Otherwise returns <code>false</code>.
	     * This is a utility method.
	     * </p>
	     * @param serverConfig
	     * @return <code>true</code> if and only if one of the loader jars exists
	     */
	    public static boolean useNitroxLoader(ServerConfiguration serverConfig) {

	        // Either loader jar in the Tomcat directory is enough.
	        String tomcatDir = (String) serverConfig.getProperty("TOMCAT_DIRECTORY");
	        if (tomcatDir != null) {
		        if(new File(tomcatDir, NITROX_LOADER_JAR).isFile()) {
		        	return true;
		        }
		        else if(new File (tomcatDir, WSTUDIO_LOADER_JAR).isFile()){
		        	return true;
		        }
	        }
	        return false;
	    }
	
	    /**
	     * Creates the jboss loading file (.#jbossclasspath) 
	     * inside the web module of the debug configuration.
	     * <p>
	     * The file includes the URLs of the project classpath entries.
	     * </p>
	     * @param debugConfig
	     * @return true if and only if the file was written
	     */
	    static public boolean createNitroxLoaderFile(DebugConfiguration debugConfig) {
	        // The web app must be a JavaWebApp; only its root URL is used.
	        JavaWebApp webapp = (JavaWebApp) debugConfig.getWebApp();
		    boolean result = false;
	        Writer writer = null;
	        try {
	            Collection classpath = debugConfig.getProjectClasspath();
	            URL rootUrl = webapp.getRootUrl();
	            File jbossClasspath = new File(rootUrl.getPath(), ".#jbossclasspath"); //$NON-NLS-1$
	            
	            // The project classpath wins: one URL per line, overwriting the file. Otherwise
	            // the external reference classpath is written. If neither has entries, a stale
	            // file is deleted and false is returned.
	            if (classpath.size() > 0) {               
	                writer = new FileWriter(jbossClasspath);
	                writer = new BufferedWriter(writer);
	                for (Iterator ite = classpath.iterator(); ite.hasNext();) {
	                    File file = (File) ite.next();
	                    writer.write(file.toURL().toExternalForm());
	                    writer.write(LINE_SEPARATOR);
	                }
	                result = true;
	            }
		                else {
							// This branch requires the configuration to be a
							// WideDebugConfiguration.
							WideDebugConfiguration wdbgCfg = (WideDebugConfiguration) debugConfig;
		                	String extRefClasspath = wdbgCfg.getWTPExtRefClassPath();
		                	if (extRefClasspath.length()>0) {
		                		writer = new FileWriter(jbossClasspath);
		                		writer = new BufferedWriter(writer);
		                		writer.write(connvertToURL(extRefClasspath));
		                		result = true;
		                	}				
		                	else if (jbossClasspath.isFile()) {
		                		jbossClasspath.delete();
		                	}
		                }
	        }
	        catch (IOException e) {
	            mLog.debug(e);
	        }
	        finally {
	            // Close errors are ignored, so result may be true even if buffered output was not
	            // flushed.
	            try {
	                if (writer != null) {
	                    writer.close();
	                }
	            }
	            catch (IOException ex) {}
	        }
	        return result;
	    }

	    /**
	     * Converts any path to URL.  URL is in a file:/// format.
	     * They may be real path, or paths in a project 
	     * start with PROJECTNAME/ 
	     * @param extRefClasspath newline separated paths
	     * @return the URLs, one per line
	     */
	    static private String connvertToURL(String extRefClasspath) {
	    	// Each non-empty line becomes one URL line. An existing file path is used as is.
	    	// Otherwise the path is looked up as a workspace member such as "proj/lib/a.jar". An
	    	// unresolvable path still emits an empty line. A MalformedURLException stops
	    	// conversion and returns the lines so far.
	    	StringBuffer buf = new StringBuffer();
	    	StringTokenizer tok = new StringTokenizer(extRefClasspath, "\n");
	    	try {
				while (tok.hasMoreTokens()) {
					String path = tok.nextToken();
					File f = new File(path);
					if (f.exists()) {
						buf.append(f.toURL().toExternalForm());
					}
					else {
						IWorkspace workspace = ResourcesPlugin.getWorkspace();
						IWorkspaceRoot root = workspace.getRoot();
						IResource res = root.findMember(path);
						if (res != null) {
							IPath ipath = res.getLocation();
							if (ipath != null) {
								File f2 = ipath.toFile();
								buf.append(f2.toURL().toExternalForm());
							}
						}
					}
					buf.append(LINE_SEPARATOR);
				}
			} catch (MalformedURLException e) {
			}

	    	return buf.toString();
	    }
	}
