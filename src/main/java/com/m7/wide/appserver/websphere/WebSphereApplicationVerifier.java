/*
 * Collects deployment issues for a web application before it is run or debugged on WebSphere. The
 * debug path requires WEB-INF/ibm-web-ext.xmi and WEB-INF/ibm-web-bnd.xmi under the web app's root
 * URL, and JSP attributes keepgenerated and classdebuginfo both set to true in the ext file. The
 * run path only checks ConfigUtil.hasNitroxDebugElements. In both modes, verify then adds port and
 * classpath issues when AUTO_CONFIG is true and the connector is not socket attach. An empty
 * collection means no issue was found.
 */
package com.m7.wide.appserver.websphere;

import com.m7.util.UrlUtil;
import com.m7.wide.LogMgr;
import com.m7.wide.appserver.ApplicationVerifier;
import com.m7.wide.appserver.CleanDeploymentIssue;
import com.m7.wide.appserver.DebugConfiguration;
import com.m7.wide.appserver.DeploymentIssue;
import com.m7.wide.appserver.PortInUseIssue;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.appserver.WarClasspathIssue;
import com.m7.wide.appserver.util.ConfigUtil;
import com.m7.wide.webapp.WebApp;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.logging.Log;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class WebSphereApplicationVerifier implements ApplicationVerifier
{
    private static Log mLog = LogMgr.getLog("debugger.core");
    DebugConfiguration mDebugConfig;
    ServerConfiguration mServerConfig;

    /**
     * Package-private, so instances are created only from within this package.
     */
    WebSphereApplicationVerifier(DebugConfiguration debugConfig, ServerConfiguration serverConfig)
    {
        mDebugConfig = debugConfig;
        mServerConfig = serverConfig;
    }

    public Collection verify(boolean debug)
    {
        ArrayList issues = new ArrayList();
        
        if (debug)
        {
            issues.addAll(verifyDebug());
        }
        else
        {
            issues.addAll(verifyRun());
        }

        //Check if debugger port is in use
        boolean attach = (mDebugConfig.getProperty("CONNECTOR", "UNKNOWN_CONNECTOR") == "SOCKET_ATTACH_CONNECTOR");
        // AUTO_CONFIG defaults to false when unset, which skips the port and classpath checks
        // below.
        boolean autoConfig = ((Boolean) mServerConfig.getProperty("AUTO_CONFIG", Boolean.FALSE)).booleanValue();
        if( autoConfig && !attach ) 
        {
           // deal with port in use
           PortInUseIssue portIssue = new PortInUseIssue(mServerConfig);
           if ( portIssue.isInUse() ) 
           {
               issues.add(portIssue);
           }

           // Check classpath
           Collection classpath = mDebugConfig.getProjectClasspath();
           // Any non-empty project classpath produces a WarClasspathIssue, whatever its entries
           // are.
           if (classpath!=null && classpath.size()>0)
           {
               WarClasspathIssue cpIssue = new WarClasspathIssue();
               issues.add(cpIssue);
           }            
        }
        
        return issues;

    }

    private Collection verifyDebug()
    {
        WebApp webApp = mDebugConfig.getWebApp();

        URL ibmWebExtXmi = null;
        URL ibmWebExtBnd = null;
        try
        {
            // Resolved relative to the root URL. For example, file:/app/ gives
            // file:/app/WEB-INF/ibm-web-ext.xmi. A malformed result makes verifyDebug report no
            // issues at all.
            ibmWebExtXmi = new URL(webApp.getRootUrl(), "WEB-INF/ibm-web-ext.xmi");
        }
        catch (MalformedURLException e)
        {
            mLog.debug(e);
            return Collections.EMPTY_LIST;
        }
        try
        {
           ibmWebExtBnd = new URL(webApp.getRootUrl(), "WEB-INF/ibm-web-bnd.xmi");
        }
        catch (MalformedURLException e)
        {
           mLog.debug(e);
           return Collections.EMPTY_LIST;
        }

        ArrayList list = new ArrayList();

        // check for nitrox elements
        if (ConfigUtil.hasNitroxDebugElements(webApp))
        {
            list.add(new CleanDeploymentIssue(mDebugConfig, mServerConfig));
        }

        File webExt = UrlUtil.getUrlFile(ibmWebExtXmi);
        File webBnd = UrlUtil.getUrlFile(ibmWebExtBnd);
        if (!webExt.exists() || !webExt.isFile())
        {
            DeploymentIssue issue  = new MissingConfigDeploymentIssue(mDebugConfig, mServerConfig, "ibm-web-ext.xmi");
            list.add(issue);
        }
        if (!webBnd.exists() || !webBnd.isFile())
        {
            DeploymentIssue issue  = new MissingConfigDeploymentIssue(mDebugConfig, mServerConfig, "ibm-web-bnd.xmi");
            list.add(issue);
        }
        

        // Returns early when any issue has been found, so the JSP attribute check runs only when
        // both descriptor files exist and no CleanDeploymentIssue was added.
        if ( list.size()>0 )
        {
            return list;
        }
        
        int flags = 0;
        // check jsp attributes
        if ((flags = checkJspAttributes(ibmWebExtXmi,webApp)) != 3)
        {
            DeploymentIssue issue = new WebSphereDebugInfoDeploymentIssue(mDebugConfig, mServerConfig);
            list.add(issue);
            return list;
        }
       
        return list;
    }
    
    private Collection verifyRun()
    {
        // Run mode checks only for debug elements left in the web app and skips the descriptor
        // files and JSP attributes.
        ArrayList list = new ArrayList();
        WebApp webApp = mDebugConfig.getWebApp();
        
        if ( ConfigUtil.hasNitroxDebugElements(webApp) )
        {
            list.add(new CleanDeploymentIssue(mDebugConfig, mServerConfig));
        }
        return list;
    }
    
    /**
     * Returns bit 1 if keepgenerated and bit 2 if classdebuginfo is set to true
     * in the jspAttributes of the given ibm-web-ext.xmi.
     */
    protected static int checkJspAttributes( URL ibmWebExtXmi, WebApp webApp )
    {
        
        // Only direct children of the root element are examined, and their tag name is matched
        // case-insensitively. The attribute name and value must match exactly, so a value of
        // "TRUE" sets no bit.
        int flags = 0;
        Reader reader = null;
        try
        {
            reader = new InputStreamReader(ibmWebExtXmi.openStream());
            Document document = null;
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // do not resolve external entities
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            factory.setExpandEntityReferences(false);
            DocumentBuilder parser = factory.newDocumentBuilder();
            document = parser.parse(new InputSource(reader));
            if ( document != null )
            {
                Element element = document.getDocumentElement();
                NodeList list = element.getChildNodes();
                int length = list.getLength();
                for (int i=0;i<length;++i)
                {
                   Node node = list.item(i);
                   short type = node.getNodeType();
                   if(type == Node.ELEMENT_NODE)
                   {
                       element = (Element)node;
                       if ( element.getNodeName().equalsIgnoreCase("jspAttributes"))
                       {
                           String name = element.getAttribute("name");
                           String value = element.getAttribute("value");                          
                           if ( "keepgenerated".equals(name) && "true".equals(value) )
                           {
                               flags |= 1;
                           }
                           else if (("classdebuginfo".equals(name)) && ("true".equals(value)))
                           {
                               flags |= 2;
                           }
                       }
                   }
                }
           }
        }
        catch (IOException e)
        {
            // I/O and parse failures are only logged. The method then returns the bits found so
            // far, usually 0, which the debug check reports as an issue.
            mLog.debug(e);
        }
        catch (ParserConfigurationException e) {
            mLog.debug(e);
        }
        catch (SAXException e) {
           mLog.debug(e);
        }
        finally {
            // The reader is closed in the finally block whether parsing succeeded or not. Errors
            // while closing are ignored.
            if (reader!=null)
            {
                try {
                    reader.close();
                } catch (IOException e2) {
                }
            }
        }
        return flags;
    }
    
}
