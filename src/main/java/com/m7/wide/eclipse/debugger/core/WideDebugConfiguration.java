/*
 * Debug configuration that ties a web app and an application server to an Eclipse launch
 * configuration. It registers a source producer and a compiling JSP producer. It hides stack
 * frames through class filters it reads from the server's JSP services in setServerConfiguration.
 * Until that call both filters are null and isVisible returns true. getProjectClasspath builds the
 * project classpath from the launch's user classpath entries, leaving out anything under
 * WEB-INF/classes or WEB-INF/lib. getWTPExtRefClassPath reads an extra WTP classpath attribute.
 */
package com.m7.wide.eclipse.debugger.core;

import com.m7.util.UrlUtil;
import com.m7.wide.appserver.AbstractDebugConfiguration;
import com.m7.wide.appserver.ApplicationServer;
import com.m7.wide.appserver.ClassFilter;
import com.m7.wide.appserver.CompileJspFileProducer;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.eclipse.debugger.WideDebugger;
import com.m7.wide.license.LicenseMgr;
import com.m7.wide.webapp.WebApp;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.launching.IRuntimeClasspathEntry;
import org.eclipse.jdt.launching.JavaRuntime;

public class WideDebugConfiguration extends AbstractDebugConfiguration
{	
	public static final String ATTR_WTP_EXT_CLASS_PATH = "ATTR_WTP_EXT_CLASS_PATH";
	private ClassFilter mServerClassesFilters;
	private ClassFilter mJspPagesFilters;
	private ILaunchConfiguration mLaunchConfiguration;
	
	public WideDebugConfiguration(WebApp webApp, ApplicationServer appServer, ILaunchConfiguration configuration) 
	{
		super(webApp, appServer);
		
		// The source producer is added before the compiling producer.
		mProducers.add(Factory.newSourceFileProducer());
		mProducers.add(new CompileJspFileProducer());
		
		mLaunchConfiguration = configuration;
	}
	
	/* (non-Javadoc)
	 * @see com.m7.wide.appserver.DebugConfiguration#cleanUp()
	 */
	public void cleanUp() 
	{
	}
	
	/**
	 * Example: with frame kind 2, a class matched only by the JSP filter stays visible. With any
	 * other kind, the same class is hidden.
	 */
	public boolean isVisible(String className, int frameKind)
	{
		// frame kind 2: only the server class filter applies
		if ( frameKind==2 )
		{
			if ( (mServerClassesFilters!=null && mServerClassesFilters.accept(className)) )
				return false;
		}
		else
		{
			if ( (mServerClassesFilters!=null && mServerClassesFilters.accept(className))
				||
				(mJspPagesFilters!=null && mJspPagesFilters.accept(className)) )
			{
				return false;
			}
		}
		
		return true;
	}
	
	public void setServerConfiguration(ServerConfiguration serverConfig)
	{
		// SIMPLE is true when the license lacks the named feature, and it is set before the base
		// class receives the configuration.
		serverConfig.setProperty("SIMPLE", !LicenseMgr.hasFeature("ddd"));
		super.setServerConfiguration(serverConfig);
		

		// Read after the base call, with this configuration passed to getJspServices.
		mServerClassesFilters = (ClassFilter)serverConfig.getJspServices(this).getProperty("SERVER_CLASSES_FILTER");
		mJspPagesFilters = (ClassFilter)serverConfig.getJspServices(this).getProperty("JSP_PACKAGE_FILTER");
		
		// These checks run only when assertions are enabled.
		assert(mServerClassesFilters != null);
		assert(mJspPagesFilters != null);
	}
	
	public Collection getProjectClasspath()
	{
		try 
		{
			// A WTP debug session gets an empty classpath and computes nothing.
			if ( mLaunchConfiguration.getAttribute("WTP_DEBUG_SESSION", false) == true )
			{
				return Collections.EMPTY_LIST;
			}
			
			String defaultClasspath[] = getClasspath();
			
			URL rootUrl = mWebApp.getRootUrl();
			URL classesUrl = new URL(rootUrl, "WEB-INF/classes");
			URL libUrl = new URL(rootUrl, "WEB-INF/lib");
			
			ArrayList classpath = new ArrayList();
			// Example: root file:/ws/app/ drops /ws/app/WEB-INF/lib/a.jar, per isParentUrl, but
			// keeps /ws/lib/b.jar.
			for (int i=0; i<defaultClasspath.length; i++)
			{
				File file = new File(defaultClasspath[i]);
				URL url = file.toURL();
				if ( UrlUtil.isParentUrl(classesUrl,url) 
							||
					 UrlUtil.isParentUrl(libUrl,url) )
				{
					continue;
				}
				
				classpath.add(file);
			}
			
			return classpath;
		} 
		catch (JavaModelException e) 
		{
			WideDebugger.log(e);
		} 
		catch (CoreException e) 
		{
			WideDebugger.log(e);
		} 
		catch (MalformedURLException e) 
		{
			WideDebugger.log(e);
		}
		
		// Any of the caught failures falls back to the inherited classpath.
		return super.getProjectClasspath();
	}
	
	private String[] getClasspath() throws CoreException
	{
		// Resolves the launch's runtime classpath and keeps only USER_CLASSES entries that have a
		// location, so bootstrap and standard entries are dropped.
		IRuntimeClasspathEntry[] cpEntries = JavaRuntime.computeUnresolvedRuntimeClasspath(mLaunchConfiguration);
		cpEntries = JavaRuntime.resolveRuntimeClasspath(cpEntries, mLaunchConfiguration);
		List userEntries = new ArrayList(cpEntries.length);
		for (int i = 0; i < cpEntries.length; i++)
		{
			if (cpEntries[i].getClasspathProperty() == IRuntimeClasspathEntry.USER_CLASSES)
			{
				String location = cpEntries[i].getLocation();
				if ( location != null )
				{
					userEntries.add(location);
				}
			}
		}
		String[] defaultClasspath = (String[])(String[])userEntries.toArray(new String[userEntries.size()]);
		return defaultClasspath;
	}
	
	public String getWTPExtRefClassPath() 
	{
		try 
		{
			// Returns an empty string when the attribute is absent or cannot be read.
			return mLaunchConfiguration.getAttribute(ATTR_WTP_EXT_CLASS_PATH, "");
		} 
		catch (CoreException e) 
		{
			return "";
		}
	}
}
