/*
 * Abstract FileProducer whose findJavaFile and resetFile forward their arguments unchanged to a
 * DefaultSourcePathFileProducer created for each instance.
 */
package com.m7.wide.eclipse.debugger.core;

import com.m7.wide.appserver.DebugConfiguration;
import com.m7.wide.appserver.DefaultSourcePathFileProducer;
import com.m7.wide.appserver.FileProducer;
import com.m7.wide.appserver.ServerConfiguration;

import java.net.URL;

public abstract class SourceFileProducer implements FileProducer 
{
	/**
	 * Has package access, so classes in this package can read or replace the delegate.
	 */
	FileProducer mFileProducer = new DefaultSourcePathFileProducer();
	
	public SourceFileProducer()
	{
	}

	/**
	 * @see com.m7.wide.appserver.FileProducer#findJavaFile(DebugConfiguration, ServerConfiguration, String, String)
     */
	public URL findJavaFile(DebugConfiguration debugConfig, 
							ServerConfiguration serverConfig, 
							String relativeJspPath, 
							String javaPath) 
	{
		// Returns whatever the delegate finds, including null, without changing it.
		URL url = mFileProducer.findJavaFile(debugConfig,serverConfig,relativeJspPath,javaPath);
		return url;
	}

	/**
	 * @see com.m7.wide.appserver.FileProducer#resetFile(DebugConfiguration, ServerConfiguration, String, String)
     */
	public void resetFile(DebugConfiguration debugConfig, 
						 ServerConfiguration serverConfig, 
						 String relativeJspPath, 
						 String javaPath) {
		mFileProducer.resetFile(debugConfig,serverConfig,relativeJspPath,javaPath);  
	}

}
