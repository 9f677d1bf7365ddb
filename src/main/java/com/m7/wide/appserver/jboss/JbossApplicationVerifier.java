/*
 * Collects the problems to show before a web app is deployed and debugged under JBoss, each as a
 * DeploymentIssue. verify looks for WEB-INF/jboss-web.xml and, when asked to on Tomcat 5, for the
 * debugger servlet and mapping in web.xml. It also checks that the jboss-web.xml context-root
 * matches the project, that the needed ports are free, and how classes will load for a non-empty
 * project classpath. The two private helpers return bit flags, which verify compares against the
 * complete expected value. The port list comes from TOMCAT_CONFIG_MAP, which
 * Jboss32Validator.validate stores after parsing server.xml.
 */
package com.m7.wide.appserver.jboss;

import com.m7.util.UrlUtil;
import com.m7.wide.LogMgr;
import com.m7.wide.appserver.ApplicationVerifier;
import com.m7.wide.appserver.CleanDeploymentIssue;
import com.m7.wide.appserver.DebugConfiguration;
import com.m7.wide.appserver.DeploymentIssue;
import com.m7.wide.appserver.PortInUseIssue;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.appserver.WarClasspathIssue;
import com.m7.wide.appserver.tomcat.DebugInfoDeploymentIssue;
import com.m7.wide.appserver.util.ConfigUtil;
import com.m7.wide.jwebapp.JavaWebApp;
import com.m7.wide.jwebapp.config.ServletElem;
import com.m7.wide.jwebapp.config.ServletMappingElem;
import com.m7.wide.jwebapp.config.WebAppConfigDoc;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentException;
import com.m7.wide.mldoc.DocumentFactory;
import com.m7.wide.mldoc.ElementIterator;
import com.m7.wide.mldoc.ElementIteratorUtil;
import com.m7.wide.webapp.WebApp;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

/**
 * Verifies that a web application and project is able to be deployed,
 * redeployed, started and debugged.
 */
public class JbossApplicationVerifier implements ApplicationVerifier
{
    private static Log mLog = LogMgr.getLog("debugger.core");
    /**
     * Flags are combined with |; a result of 3 from checkJspDescriptorParameters means both
     * COMPILER_FLAGS and KEEP_GENERATED were found.
     */
    public static final int COMPILER_FLAGS = 0x1;
    public static final int KEEP_GENERATED = 0x2;
    /**
     * checkJbossWebXml returns this value alone when it finds a match.
     */
    public static final int ROOT_CONTEXT = 0x4;

    DebugConfiguration mDebugConfig;
    ServerConfiguration mServerConfig;
    
    /**
     * A servlet or mapping with either name counts as present, but a new issue is created only
     * with DEBUGGER_SERVLET.
     */
    private static final String NITROX_DEBUGGER_SERVLET = "nitrox-debugger-jboss";
    private static final String DEBUGGER_SERVLET = "wstudio-debugger-jboss";

    /**
     * When this system property is "true", a classpath problem on Tomcat 5 gives a
     * WarClasspathIssue instead of a NitroxCtxLoaderIssue.
     */
    private static final String NITROX_DISABLE_LOADER = "nitrox.disable.jboss.loader";
    
    JbossApplicationVerifier(DebugConfiguration debugConfig,
                            ServerConfiguration serverConfig)
    {
        mDebugConfig = debugConfig;
        mServerConfig = serverConfig;
    }

    /**
     * @see ApplicationVerifier#verify(boolean)
     * 1. jboss-web.xml configuration does not exist in "WEB-INF"
     * 2. JSP Compiler Options are not specified in web.xml
     * 3. Applications' Root Context does not match with corresponding jboss-web.xml
     * 4. Port 1099 and 1098 is in use by another program, confliciting with Jboss Naming service
     * 5. The web ports are in use by another program, confliciting with Jboss Web service
     * 6. If either the Jboss Default Loader or the WDBG Nitrox Loader is not used, we may have ClasspathNotFoundException.
     */
    public Collection verify(boolean enableCompilerOptions)
    {
        WebApp webapp = mDebugConfig.getWebApp();

        // If the descriptor URL cannot be formed from the webapp root, no check runs and an empty
        // list is returned.
        URL url = null;
        try
        {
            url = new URL(webapp.getRootUrl(), "WEB-INF/jboss-web.xml");
        }
        catch (MalformedURLException ex)
        {
            mLog.debug(ex);
            return Collections.EMPTY_LIST;
        }
        Collection issues = new ArrayList();

        File file = UrlUtil.getUrlFile(url);
        // Its resolve can write a default descriptor into WEB-INF.
        if (!file.exists() || !file.isFile())
        {
            DeploymentIssue issue = new MissingConfigDeploymentIssue(
                    mDebugConfig, mServerConfig);
            issues.add(issue);
        }
        
        String VERSION_5="5";
        String tomcatVersion = (String)mServerConfig.getProperty(
        "TOMCAT_VERSION", "");
		// "5.0" and "5.5" match; "4.1" and the empty default do not.
		boolean isTomcat5 = tomcatVersion.startsWith(VERSION_5);
		
        // Runs only when compiler options are wanted on Tomcat 5 and web.xml lacks the debugger
        // servlet, its mapping, or both. For example, a servlet with no mapping gives 1, which is
        // not 3.
        if (enableCompilerOptions && isTomcat5  && 
                (checkJspDescriptorParameters(webapp) != 3))
        {
        	// A CleanDeploymentIssue is queued ahead of the debug-info issue when ConfigUtil
        	// reports Nitrox debug elements in the webapp.
        	if (ConfigUtil.hasNitroxDebugElements(webapp)) {
        		CleanDeploymentIssue issue = new CleanDeploymentIssue(
        				mDebugConfig, mServerConfig);
        		issues.add(issue);
        	}     
        	DeploymentIssue issue = new DebugInfoDeploymentIssue(mServerConfig, 
 					mDebugConfig, 
 					DEBUGGER_SERVLET, // servlet name
 					JbossApplicationVerifier.COMPILER_FLAGS | JbossApplicationVerifier.KEEP_GENERATED );
        	issues.add(issue);  
        }

        // Requiring the file to exist keeps a missing descriptor from also being reported as a
        // wrong root context.
        if (file.isFile() &&                
		        (checkJbossWebXml(url, webapp) != JbossApplicationVerifier.ROOT_CONTEXT) )	
        {
            DeploymentIssue issue = new RootContextDeploymentIssue(
                mDebugConfig, mServerConfig);
            issues.add(issue);
        }
          
        // Port and classpath checks run only for an auto-configured server whose debug connector
        // is not socket attach.
        boolean needToCheckPort = (mDebugConfig.getProperty("CONNECTOR",
                            "UNKNOWN_CONNECTOR") != "SOCKET_ATTACH_CONNECTOR") //$NON-NLS-1$    
                        && ((Boolean) mServerConfig.getProperty("AUTO_CONFIG", Boolean.FALSE)).booleanValue();
           if (needToCheckPort)
        {
            // Each VERIFY_PORT_LIST entry is parsed with Integer.parseInt, so a non-numeric entry
            // throws NumberFormatException.
            Map configMap = (Map) mServerConfig.getProperty("TOMCAT_CONFIG_MAP", null);
            if (configMap != null) {
            	List portList = (List) configMap.get("VERIFY_PORT_LIST");
            	if(portList != null) {
	            	for(Iterator iter = portList.iterator(); iter.hasNext();) {
	            		String verifyPort = (String) iter.next();
	            		PortInUseIssue verifyIssue = new PortInUseIssue(Integer.parseInt(verifyPort));
                         if (verifyIssue.isInUse())
                         {
                             issues.add(verifyIssue);
                         }
	            	}	            
            	}
             }
            else { // no config map available, check the server's own port
            	// Without a parsed server.xml map, only the configuration's own port is checked.
            	PortInUseIssue issue = new PortInUseIssue(mServerConfig);
                if (issue.isInUse())
                {
                    issues.add(issue);
                }
            }   
            
            // port used by Jboss naming service
            PortInUseIssue issue = new PortInUseIssue(1099);
            if (issue.isInUse())
            {
                issues.add(issue);
            }
            // port used by Jboss naming service rmi
            issue = new PortInUseIssue(1098);
            if (issue.isInUse())
            {
                issues.add(issue);
            }
            
            Collection classpath = mDebugConfig.getProjectClasspath();
            if (classpath != null && classpath.size() > 0)
            {
                // A classpath issue is raised unless both a loader jar exists in TOMCAT_DIRECTORY
                // and jboss-service.xml sets UseJBossWebLoader to true.
                if (!JbossConfigUtil.useNitroxLoader(mServerConfig) || !JbossConfigUtil.useJbossLoader(mServerConfig)){
                    if ( !Boolean.getBoolean(NITROX_DISABLE_LOADER) && isTomcat5) {
                    	NitroxCtxLoaderIssue classpathIssue = new NitroxCtxLoaderIssue(mServerConfig);
                        issues.add(classpathIssue);
                    }
                    else {
                        WarClasspathIssue classpathIssue = 
                            new WarClasspathIssue();
                        issues.add(classpathIssue);
                    }
                }
            }
        }
        return issues;
    }

    /**
     * Returns ROOT_CONTEXT only if the first text child of a context-root element equals the
     * project's root context with a leading "/". For example, root context "shop" matches "/shop",
     * and an empty one matches "/". Text is compared exactly, and context-root elements without a
     * text child are passed over. A parse error is logged and gives 0.
     */
    private int checkJbossWebXml(URL url, WebApp webapp)
    {
        try
        {
            Document doc = DocumentFactory.createDocument(url, webapp);
            // Verify root context is correct
            ElementIterator iter = ElementIteratorUtil
                    .getTagIterator(doc, "context-root",//$NON-NLS-1$
                            null);
            while (iter.hasNext())
            {
                DocumentElement contextElement = iter.nextElement();
                int count = contextElement.getChildrenCount();
                for (int i = 0; i < count; i++)
                {
                    // get the text of the element's context and compare
                    // to the actual root context of the project
                    DocumentElement child = contextElement.getChild(i);
                    // type 5 is a text element
                    if (child.getType() == DocumentElement.TEXT)
                    {
                        String rootCtx = webapp.getProject().getRootContext(
                                UrlUtil.getUrlFile(webapp.getRootUrl()));
                        // make sure root context starts with a '/'
                        // for rootless projects the rootCtx should equals "/"
                        if (rootCtx.length() == 0)
                            rootCtx = "/";
                        else if (rootCtx.length() > 0 && !rootCtx.startsWith("/"))
                            rootCtx = "/" + rootCtx;
                        if (rootCtx.equals(child.getText()))
                        {
                            return JbossApplicationVerifier.ROOT_CONTEXT;
                        }
                        return 0;
                    }
                }
            }
        }
        catch (DocumentException ex)
        {
            mLog.debug(ex);
        }
        return 0;
    }

    /**
     * Returns 0 for a webapp that is not a JavaWebApp. Otherwise bit 1 is set if a debugger-named
     * servlet is declared and bit 2 if a mapping names one. The two searches are independent, so a
     * mapping to either name counts even if the servlet has the other name.
     */
    private int checkJspDescriptorParameters(WebApp webapp)
    {
        int result = 0;
        if (webapp instanceof JavaWebApp)
        {
            final JavaWebApp jwebapp = (JavaWebApp) webapp;
            jwebapp.fileChanged(webapp.getRootUrl(), 3);
            WebAppConfigDoc doc = jwebapp.getAppConfig();
            List children = doc.getServlets();
            int size = children.size();
            for (int i = 0; i < size; i++)
            {
                ServletElem elem = (ServletElem) children.get(i);
                if (DEBUGGER_SERVLET.equals(elem.getServletName()) || NITROX_DEBUGGER_SERVLET.equals(elem.getServletName()))
                {
                    result |= COMPILER_FLAGS;
                    // The first match is enough to set the flag.
                    break;
                }
            }
            // now find servlet mapping to assert keep-generated setting
            List mappList = doc.getServletMappings();
            int mappSize = mappList.size();
            for (int j = 0; j < mappSize; j++)
            {
                ServletMappingElem mappELem = (ServletMappingElem) mappList
                        .get(j);
                if (DEBUGGER_SERVLET.equals(mappELem.getServletName()) || NITROX_DEBUGGER_SERVLET.equals(mappELem.getServletName()))
                {
                    result |= KEEP_GENERATED;
                    break;
                }
            }
        }
        return result;
    }
}
