/*
 * Produces generated Java source for a JSP by running the server's JSP compiler into an output
 * directory. It caches build state per JSP file, so a JSP is recompiled only when first seen, when
 * its modification time changes, or when its generated file is gone. findJavaFile returns the
 * generated file's URL or null. resetFile deletes the output and forgets the cache entry, forcing
 * a fresh build next time. Both entry points lock on the producer, so cache updates and builds do
 * not interleave.
 */
package com.m7.wide.appserver;

import com.m7.util.UrlUtil;
import com.m7.wide.LogMgr;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;

// Compiles the JSP files and returns the resulting java file URL
public class CompileJspFileProducer implements FileProducer {
  
  private static Log mLog = LogMgr.getLog("debugger.core");
  
  private Map mJspFileCache = new HashMap();
  
  public synchronized URL findJavaFile(DebugConfiguration debugConfig, ServerConfiguration serverConfig, String jspFileName, String javaFileName) {
    
    // A null or blank name gives null, as does a name that does not resolve to an existing file
    // under the web app root.
    if ((jspFileName == null) || (jspFileName.trim().length() == 0)) {
      return null;  
    }
        
    JspServices services = serverConfig.getJspServices(debugConfig);
    JspCompiler compiler = services.getCompiler(serverConfig);
    
    File root = UrlUtil.getUrlFile(debugConfig.getWebApp().getRootUrl());
    File jspFile = new File(root, jspFileName);
    
    if (!jspFile.isFile()) {
      return null;
    }
    
    JspFileData data = (JspFileData)mJspFileCache.get(jspFile);
    
    // The output directory comes from COMPILER_OUTPUT_DIR, defaulting to the system temp
    // directory, and is created if missing.
    File tempDir = new File((String)debugConfig.getProperty(DebugConfiguration.COMPILER_OUTPUT_DIR, System.getProperty("java.io.tmpdir")));

    tempDir.mkdirs();
    
    // The services predict where the compiler will write; null means the path is unknown and is
    // recorded as a failure.
    File javaFile = services.getCompilerOutputFile(root, jspFile, tempDir);
      
    // don't recompile unless we haven't before, or unless
    // the underlying jsp file has changed
    
    if (data == null) {
      data = new JspFileData(jspFile);
      mJspFileCache.put(jspFile, data);
      data.mLastModified = jspFile.lastModified();
      if (javaFile != null) {
        data.mState = build(root, jspFile, tempDir, javaFile, compiler);
      } else {
        data.mState = JspFileData.FAILED;
      }
    } else {
      // Example: a JSP saved again since the last call has a new modification time and is rebuilt.
      // An unchanged JSP whose last build FAILED returns null with no retry until it is edited or
      // reset.
      if (data.mLastModified != jspFile.lastModified()) {
        data.mLastModified = jspFile.lastModified();
        // jsp file changed, rebuild if the output file is known
        if (javaFile != null) {
          data.mState = build(root, jspFile, tempDir, javaFile, compiler);
        } else {
          data.mState = JspFileData.FAILED;
        }
      } else if (data.mState == JspFileData.FAILED) {
        return null;
      }
      // generated file deleted, rebuild
      if ((javaFile != null) && !javaFile.exists()) {
        data.mState = build(root, jspFile, tempDir, javaFile, compiler);
      }
    }

    if (data.mState == JspFileData.FAILED) {
      return null;
    }
    
    URL result = null;
    try {
        // The URL is returned only if the predicted output path is an existing regular file.
        if ((javaFile != null) && javaFile.isFile()) {
            result = javaFile.toURL();
        }
    } catch (MalformedURLException e) {
      mLog.debug(e);
    }
    return result;
  }
    
  /**
   * Deletes the old output first so a stale file cannot pass for this build's result. Success is
   * judged on the file the compiler returns, not the predicted one.
   */
  private int build(File root, File jspFile, File tempDir, File javaFile, JspCompiler compiler) {
    // Just to be safe re-delete the java file
    javaFile.delete();
    javaFile = compiler.build(root, jspFile, tempDir);
    if ((javaFile != null) && javaFile.exists() && javaFile.isFile()) {
      return JspFileData.SUCCEEDED;
    }
    else {
      return JspFileData.FAILED;
    }
  }
  
  /**
   * Per-JSP cache entry; NEW_FILE holds only until the first build sets SUCCEEDED or FAILED.
   */
  private static class JspFileData {
    
    private final File mJspFile;
    private long mLastModified;
    private int mState;
    
    public static final int NEW_FILE = 1;
    public static final int SUCCEEDED = 2;
    public static final int FAILED = 3;
    
    JspFileData(File jspFile) {
      mJspFile = jspFile;
      mState = NEW_FILE;
    }
    
    public String toString() {
      return mJspFile.getPath() + " : last modified " + new Date(mLastModified).toString(); 
    }
    
  }

  /* (non-Javadoc)
   * @see com.m7.wide.appserver.FileProducer#resetFile(com.m7.wide.appserver.DebugConfiguration, com.m7.wide.appserver.ServerConfiguration, java.lang.String, java.lang.String)
   */
  public synchronized void resetFile(DebugConfiguration debugConfig, ServerConfiguration serverConfig, String jspFileName, String javaFileName) {
    // Unlike findJavaFile, the name is not checked for blankness; a missing JSP leaves both the
    // output and the cache untouched.
    JspServices services = serverConfig.getJspServices(debugConfig);
    File root = UrlUtil.getUrlFile(debugConfig.getWebApp().getRootUrl());
    File jspFile = new File(root, jspFileName);
    if (!jspFile.isFile()) {
      return;
    }
    
    File tempDir = new File((String)debugConfig.getProperty(DebugConfiguration.COMPILER_OUTPUT_DIR, System.getProperty("java.io.tmpdir")));

    File javaFile = services.getCompilerOutputFile(root, jspFile, tempDir);
    
    if (javaFile != null) {
      javaFile.delete();
    }
    
    mJspFileCache.remove(jspFile);
  }

}
