/*
 * Finds an existing Java source by searching the directories in the debug configuration's
 * SOURCE_PATH property and returning the first match. The JSP name is ignored, and resetFile does
 * nothing because nothing is generated.
 */
package com.m7.wide.appserver;

import com.m7.wide.LogMgr;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;

public class DefaultSourcePathFileProducer implements FileProducer {
  
  private static Log mLog = LogMgr.getLog("debugger.core");

  /* (non-Javadoc)
   * @see com.m7.wide.appserver.FileProducer#findJavaFile(com.m7.wide.appserver.DebugConfiguration, com.m7.wide.appserver.ServerConfiguration, java.lang.String, java.lang.String)
   */
  public URL findJavaFile(DebugConfiguration debugConfig, ServerConfiguration serverConfig, String jspFile,
      String javaFile) {
    String sourcePath = (String)debugConfig.getProperty(DebugConfiguration.SOURCE_PATH, "");
    // Example: on Unix a path of /a:/b with Foo.java checks /a/Foo.java, then /b/Foo.java. The
    // empty default has no tokens, so the result is null.
    StringTokenizer tokenizer = new StringTokenizer(sourcePath, File.pathSeparator);
    while (tokenizer.hasMoreTokens()) {
      String path = tokenizer.nextToken();
      try {
        File file = new File(path, javaFile);
        if (file.isFile()) {
          return file.toURL();
        }
      } catch (MalformedURLException e) {
        mLog.debug(e);
      }
    }
    return null;
  }


  public void resetFile(DebugConfiguration debugConfig, ServerConfiguration serverConfig, String jspFile, String javaFile) {
  }

}
