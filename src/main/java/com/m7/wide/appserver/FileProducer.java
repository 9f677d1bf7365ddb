/*
 * Contract that finds the generated Java file for a JSP path as a URL, with a reset call taking
 * the same configuration and path arguments.
 */
package com.m7.wide.appserver;

import java.net.URL;

public interface FileProducer {
    public URL findJavaFile(DebugConfiguration debugConfig, ServerConfiguration serverConfig, String jspFilePath, String pathJavaFile);
    public void resetFile(DebugConfiguration debugConfig, ServerConfiguration serverConfig, String jspFilePath, String pathJavaFile);        
}
