package com.m7.wide.appserver.websphere;

import com.m7.util.FileUtil;
import com.m7.util.UrlUtil;
import com.m7.util.XmlDocumentWriter;
import com.m7.util.XmlUtil;
import com.m7.wide.appserver.AbstractDeploymentController;
import com.m7.wide.appserver.ApplicationVerifier;
import com.m7.wide.appserver.DebugConfiguration;
import com.m7.wide.appserver.DeploymentException;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.webapp.WebApp;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Deploys a web application to a WebSphere 6 server by writing an exploded ear
 * into the server configuration.
 *
 */
public final class WebSphere6DeploymentController extends AbstractDeploymentController
  {
  protected static final String LINE_END = System.getProperty("line.separator", "\n");
  protected static final String GENERATED_COMMENT = "This comment marks this file as generated, so it may be deleted and regenerated at any time. To preserve this file, delete the comment.";
  protected static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
  protected static final String STR_ZOS_SERVER_ENTRIES = "<serverEntries xmi:id=\"ServerEntry_2\" serverDisplayName=\"defaultZOS\"";
  protected static final String STR_XML_END_TAG = "\n</serverindex:ServerIndex>";

  /**
   * Automatically configures server deployment by the following process:
   * <ol>
   *   <li>Read the following properties from the passed in <code>ServerConfiguration</code>:<br>
   *     <table border="1" cellpadding="1" cellspacing="0">
   *       <tr valign="top"> <th>Name</th>                 <th>Type</th>      <th>Description</th></tr>
   *       <tr valign="top"> <td>WAS_HOME</td>             <td>String</td>    <td>Home directory of WebSphere Application Server</td></tr>
   *       <tr valign="top"> <td>CONFIG_ROOT</td>          <td>String</td>    <td>Path to configuration information for application server instance</td></tr>
   *       <tr valign="top"> <td>WAS_CELL</td>             <td>String</td>    <td>WebSphere cell to associate with this application</td></tr>
   *       <tr valign="top"> <td>WAS_NODE</td>             <td>String</td>    <td>WebSphere node to associate with this application</td></tr>
   *       <tr valign="top"> <td>SERVER_NAME</td>          <td>String</td>    <td>Server that runs this application</td></tr>
   *     </table>
   *   </li>
   *
   *   <li>Construct the deployment directory structure. There are two levels to the construction of the
   *     deployment directory structure. The first is under {@link #constructApplicationDir}. This method
   *     writes an ear file structure containing the following files:
   *     <table border="1" cellpadding="1" cellspacing="0">
   *       <tr valign="top"> <th>Name</th>                 <th>Description</th></tr>
   *       <tr valign="top"> <td>META-INF/MANIFEST.MF</td> <td>Simple manifest file</td></tr>
   *       <tr valign="top"> <td>META-INF/application.xml</td><td>Configuration for the ear file containing
   *                           the project name, the web module and its root context.
   *       </td></tr>
   *       <tr valign="top"> <td>META-INF/ibm-application-bnd.xmi</td><td>Application bindings for
   *                            WebSphere</td></tr>
   *       <tr valign="top"> <td>META-INF/was.policy</td> <td>Permission information for accessing
   *                           certain files.</td></tr>
   *       <tr valign="top"> <td>deployment.xml</td> <td>Sets per-application descriptor information,
   *                          mostly WebSphere specific information.</td></tr>
   *     </table>
   *   Note that after the META-INF information is written,
   *   {@link #constructWarDir} is called to copy the files of the WEB-INF folder of the HTML base
   *   directory into the web module folder under the ear folder.
   *
   *   <li>Render the serverindex.xml template of the server configuration, listing the application
   *     as deployed, and write it out to the node directory.
   * </ol>
   * Without automatic configuration, or when attaching to a running server, only the default
   * source path is set.
   *
   */
  public void deploy(ServerConfiguration serverConfig, DebugConfiguration debugConfig)
    throws DeploymentException
    {
//  Get the web application associated with this debug process.
    WebApp webApp = debugConfig.getWebApp();
    boolean attach = debugConfig.getProperty("CONNECTOR", "UNKNOWN_CONNECTOR") == "SOCKET_ATTACH_CONNECTOR";
    Boolean autoConfig = (Boolean)serverConfig.getProperty( "AUTO_CONFIG", Boolean.FALSE );
//
// The following code block sets up the applications directory under CONFIG_ROOT/cells/<cellname>.
// Under this directory, files for the application are created in a directory
// named <ProjectName>_exploded.ear/deployments/<ProjectName>_exploded.  It contains:
//   1. The web application, which is the HTML root directory of the Nitrox project
//   2. META-INF directory, containing
//       a. MANIFEST.MF file
//       b. application.xml
//       c. ibm-application-bnd.xmi
//       d. was.policy
//   3. deployment.xml
//
    boolean debug = (Boolean) debugConfig.getProperty("DEBUG_MODE", Boolean.FALSE);
    boolean warded = (Boolean) debugConfig.getProperty("WAR_DEPLOYMENT", Boolean.FALSE);
    // Attaching only takes effect in debug mode or for a war deployment; otherwise the full
    // deployment below runs even with an attach connector.
    if ( !debug && !warded )
      attach = false;
    if ( !autoConfig || attach )
      {
      //  Without automatic configuration, or when attaching, the source path comes from the server configuration.
      debugConfig.setProperty("SOURCE_PATH", serverConfig.getProperty( "DEFAULT_SOURCE_PATH" ) );
      // No files are written on this path; only SOURCE_PATH changes.
      return;
      }
    String WAS_HOME = (String)serverConfig.getProperty( "WAS_HOME" );
    String CONFIG_ROOT = (String)serverConfig.getProperty("CONFIG_ROOT");
    String cell = (String)serverConfig.getProperty("WAS_CELL");
    String node = (String)serverConfig.getProperty("WAS_NODE");
    String server = (String)serverConfig.getProperty("SERVER_NAME");
   // CONFIG_ROOT, cell and node become path segments, giving
   // CONFIG_ROOT/cells/<cell>/nodes/<node>, so all three must be set.
   File configDir = new File(CONFIG_ROOT);
   File cellDir = new File(new File(configDir, "cells"), cell);
   File nodeDir = new File(new File(cellDir, "nodes"), node);
   File applications = new File(cellDir,  "applications");

   String root = webApp.getRootUrl().getPath();
   File siteDir = new File(root);

   // For project folder "shop" and site dir "html", tmp is
   // "shop_exploded.ear/deployments/shop_exploded" and srcSite is
   // WAS_HOME/temp/<node>/<server>/shop_exploded.ear/deployments/shop_exploded/html.
   String tmp = getAppRootName(webApp, debug);
   File rootDir = new File(tmp, siteDir.getName());
   String base = rootDir.getPath();
   File temp = new File(new File(new File(WAS_HOME, "temp"), node), server);
   File srcSite= new File(temp, base);
    String outputPath = srcSite.getPath();
    // Add the given project folder to the output path.
    outputPath += File.pathSeparator
                  + new File(new File(temp, webApp.getProject().getProjectFolder().getName()), siteDir.getName());
    // SOURCE_PATH is set before any file is written, so it stays set even if deployment below
    // throws.
    debugConfig.setProperty("SOURCE_PATH", outputPath);

      try
        {
        // The application directory is built before serverindex.xml is touched; an exception there
        // leaves serverindex.xml as it was.
        constructApplicationDir(webApp, applications, debug, node, server );
// The following block updates the serverindex.xml file located in CONFIG_ROOT/cells/<cellname>/nodes/<nodename>
// to add an entry to make our debugging project deployed.
        constructServerIndexXml(webApp, nodeDir, configDir, debug );  // updates serverIndex with our deployment
        }
      catch (IOException ex)
        {
        // Checked exceptions are wrapped; FactoryConfigurationError is an Error and passes through
        // unwrapped.
        throw new DeploymentException(ex);
        }
      catch (ParserConfigurationException ex)
        {
        throw new DeploymentException(ex);
        }
      catch ( SAXException ex )
        {
        throw new DeploymentException(ex);
        }
    }

  /**
   * Falls back to "localhost" when the local host name cannot be resolved.
   */
  protected String getHostName()
    {
    String host = "localhost";
    try
      {
      InetAddress addr = InetAddress.getLocalHost();
      host = addr.getHostName();
      }
    catch ( UnknownHostException ex )
      {
      }
    return host;
    }
  
  /**
   * Writes nodeDir/serverindex.xml from the APPLICATION_SERVER template, listing this application
   * as the deployed one.
   */
  protected void constructServerIndexXml(WebApp webApp, File nodeDir, File configDir, boolean debug ) throws IOException
    {
    File serverindexXml = new File(nodeDir, "serverindex.xml");
    File templateServerindexXml = new File(new File(new File(new File(configDir, "templates"), "servertypes"), "APPLICATION_SERVER"), "serverindex.xml");
    // Assertions are off unless enabled, so this check alone does not stop a run with a missing
    // template.
    assert (templateServerindexXml.isFile());
    // A file without the marker comment was not generated here and is kept by renaming it aside; a
    // marked file is deleted and regenerated.
    if ( serverindexXml.exists() && serverindexXml.isFile() )
      {
      String text = FileUtil.readTextFile(serverindexXml);
      int index = text.indexOf(GENERATED_COMMENT);
      if (index == -1)
        {
        moveFile( serverindexXml );
        if (serverindexXml.exists())
          throw new IOException("Failed to rename: " + serverindexXml);
        }
      else
        serverindexXml.delete();   // remove so we re-write it if below we write at this file location
      }
    String templateString = FileUtil.readTextFile(templateServerindexXml);
    // Greedy DOTALL match keeps everything from the first ServerIndex start tag to the last
    // closing tag, dropping the template's XML header.
    Pattern serverindexPattern = Pattern.compile("<serverindex:ServerIndex.*</serverindex:ServerIndex>", Pattern.DOTALL);
    Matcher matcher = serverindexPattern.matcher(templateString);
    if (matcher.find())
      {
      templateString = matcher.group();
      templateString = templateString.replaceAll("\\$\\(node\\.host\\.name\\)", getHostName() );
      templateString = templateString.replaceAll("serverName=\"default\"", "serverName=\"server1\"");  //  Nitrox specific     
      }
    else
      assert(false);
    
    StringBuffer buffer = new StringBuffer();
    buffer.append(XML_HEADER).append(LINE_END);
    
    // Reluctant match takes only the first serverEntries start tag.
    Pattern serverEntriesPattern=Pattern.compile("<serverEntries.*?>", Pattern.DOTALL);
    Matcher serverEntriesMatcher=serverEntriesPattern.matcher(templateString);
    int serverEntriesEnd=0;
    if (serverEntriesMatcher.find())
      {
      serverEntriesEnd = serverEntriesMatcher.end();
      // The template's own ServerIndex start tag is not copied; this fixed one carries the local
      // host name instead.
      buffer.append("<serverindex:ServerIndex xmi:version=\"2.0\" xmlns:xmi=\"http://www.omg.org/XMI\" xmlns:serverindex=\"http://www.ibm.com/websphere/appserver/schemas/5.0/serverindex.xmi\" xmi:id=\"ServerIndex_1\" hostName=\"");
      buffer.append(getHostName());
      buffer.append("\">");
      buffer.append(LINE_END);
      buffer.append(serverEntriesMatcher.group()); 
      }
    else
      assert (false);
    
    Pattern specialEndpointsPattern = Pattern.compile(">.*?<specialEndpoints",Pattern.DOTALL);
    Matcher specialEndpointsMatcher = specialEndpointsPattern.matcher(templateString);
    // The search starts at the '>' that closes the serverEntries tag, so specialEndpointsStart+1
    // equals serverEntriesEnd, and the substring appended below is empty; the template text up to
    // the first specialEndpoints is replaced by the marker comment and deployedApplications.
    if(specialEndpointsMatcher.find(serverEntriesEnd-1))
      {
      int specialEndpointsStart = specialEndpointsMatcher.start();
      int specialEndpointsEnd = specialEndpointsMatcher.end();
      buffer.append(templateString.substring(serverEntriesEnd, specialEndpointsStart+1)).append(LINE_END);
      // The marker lets the next run recognise this file as generated and delete it instead of
      // renaming it aside.
      buffer.append("<!--");
      buffer.append(GENERATED_COMMENT);
      buffer.append(" -->");
      buffer.append(LINE_END);
      buffer.append("<deployedApplications>");
      // For project folder "shop" this writes shop_exploded.ear/deployments/shop_exploded, always
      // with forward slashes.
      buffer.append(getAppRootName(webApp, debug));
      buffer.append("</deployedApplications>").append(LINE_END);
      // Everything after the first '<specialEndpoints' is copied verbatim, including later
      // serverEntries, until cut below.
      buffer.append("<specialEndpoints").append(templateString.substring(specialEndpointsEnd));
      }
    else
      assert(false);    
    
    // Drop the z/OS server entry and everything after it, then close the document.
    int index = buffer.indexOf(STR_ZOS_SERVER_ENTRIES);
    // Cuts from the defaultZOS serverEntries start tag onward and closes the document; without
    // exactly that attribute text the content is kept whole, already closed by the template.
    String strServerIndexContent = index == -1 ? buffer.toString()
        : buffer.toString().substring(0, index) + STR_XML_END_TAG;
    FileUtil.writeTextFile(serverindexXml, strServerIndexContent);
    }
  
  /**
   * Path relative to the applications directory, with forward slashes on every platform.
   */
  protected String getAppRootName(WebApp webApp, boolean debug)
    {
    File projectFolder = webApp.getProject().getProjectFolder();
    File earFile=new File(projectFolder.getName()+"_exploded.ear");
    File appRoot = new File(new File(earFile,"deployments"),projectFolder.getName()+"_exploded");
    return appRoot.getPath().replace('\\', '/');
    }
  
  /**
   * Renames the file with the fixed suffix; if that name is taken, tries the suffix plus _1, _2
   * and so on until a free name is found.
   */
  private void moveFile(File file)
    {
    File toFile = new File(file.getParentFile(), file.getName() + ".NITROX");
    int number = 1;
    while (toFile.exists() && toFile.isFile())
      {
      toFile = new File(file.getParentFile(), file.getName() + ".NITROX_" + number);
      ++number;
      }
    file.renameTo(toFile);
    }
  
  private void constructApplicationDir(WebApp webApp, File applications,  boolean debug, String nodeName, String serverName)
      throws ParserConfigurationException, FactoryConfigurationError, SAXException, IOException
  {
  File appRoot = new File(applications, getAppRootName(webApp, debug));

//  Delete our old deployment if it existed
  if ( appRoot.exists() )
    FileUtil.deleteFolder(appRoot);

  // mkdirs returns false for an existing directory, so the delete above must have succeeded for
  // deployment to go on.
  if (appRoot.mkdirs())
    {
    File earMetaInf = new File(appRoot, "META-INF");
    // META-INF is written first, then the web module, then deployment.xml.
    constructEarMetaInf(webApp, earMetaInf);
    constructWarDir(webApp, appRoot, debug);
    constructDeploymentXml(webApp, appRoot, nodeName, serverName );
    }
  else
    throw new IOException("Failed to create: " + appRoot);
  }
  
  private void constructDeploymentXml(WebApp webApp, File appRoot, String nodeName, String serverName ) throws IOException
    {
    File deploymentXmlFile = new File(appRoot, "deployment.xml");
    String deploymentXml = FileUtil.readFile(getClass().getResourceAsStream("resources/deployment.xml"));

    String root = webApp.getRootUrl().getPath();
    File siteDir = new File(root);
    // Fills {0} site parent path, {1} site dir name, {2} node and {3} server; MessageFormat treats
    // single quotes in the resource as quoting.
    deploymentXml = MessageFormat.format(deploymentXml, new String[] { siteDir.getParentFile().getPath(), siteDir.getName(), nodeName, serverName } );
    FileUtil.writeTextFile(deploymentXmlFile, deploymentXml);
    }
  
  private void constructWarDir(WebApp webApp, File appRoot, boolean debug) throws ParserConfigurationException,
      FactoryConfigurationError, SAXException, IOException
  {
  String root = webApp.getRootUrl().getPath();
  File siteDir = new File(root);
  File appSite = new File(appRoot, siteDir.getName());
  appSite.mkdirs(); /* the web module folder is named after the site directory */
  File webInfDir = new File(appSite, "WEB-INF" );
  webInfDir.mkdirs();
  File webInfSrc = new File( siteDir, "WEB-INF" );   // source WEB-INF folder
  // list returns null when the source WEB-INF is missing or not a directory; nothing is copied
  // then.
  String files[] = webInfSrc.list();  
  if ( files != null )
    for ( int ix=0; ix<files.length; ++ix )
      {
      File src = new File( webInfSrc, files[ix] );
      // Only plain files are copied; subfolders of WEB-INF are skipped.
      if ( src.isFile() )
        FileUtil.copyFiles(src, new File(webInfDir, files[ix]) );
      }

// In debug mode web.xml must be among the copied files; the copy, not the source, is parsed and
// rewritten.
if (debug)
  {
  File webXml = new File(webInfDir, "web.xml");
  assert (webXml.isFile());
  FileReader reader = new FileReader(webXml);
  Document document = null;

try
  {
  DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
  // External entities and the external DTD are not loaded, so parsing never has to fetch a DOCTYPE
  // system id.
  factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
  factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
  factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
  DocumentBuilder parser = factory.newDocumentBuilder();
  document = parser.parse(new InputSource(reader));
  }
finally
  {
  reader.close();
  }

if (document != null)
  {
  Element webAppElement = document.getDocumentElement();
//  <web-app ...
  String id = XmlUtil.getElemAttrValue(webAppElement, "id");
  // The copied web.xml is rewritten only when the id attribute is absent or empty; otherwise it
  // stays byte for byte as copied.
  if (id == null || id.length() == 0)
    {
    XmlUtil.setElemAttrValue(webAppElement, "id", "WebApp_ID");
    String xmlText = serializeDocument(document);
    FileUtil.writeTextFile(webXml, xmlText);    
    }
  }
}
  }
private void constructEarMetaInf(WebApp webApp, File earMetaInf) throws IOException
  {
  earMetaInf.mkdirs();
  String applicationXml = FileUtil.readFile(getClass().getResourceAsStream("resources/META-INF/application.xml"));

  String root = webApp.getRootUrl().getPath();
  File siteDir = new File(root);
  String displayName = webApp.getProject().getProjectName();
  String rootContext = webApp.getProject().getRootContext(UrlUtil.getUrlFile(webApp.getRootUrl()));
  // An empty or missing root context is written as "/".
  if(rootContext==null || rootContext.length()==0)
    rootContext="/";
  // Fills {0} project name, {1} web module folder name and {2} root context.
  applicationXml = MessageFormat.format(applicationXml, new String[]{displayName, siteDir.getName(), rootContext});
  FileUtil.writeTextFile(new File(earMetaInf, "application.xml"), applicationXml);

String manifestMf = FileUtil.readFile(getClass().getResourceAsStream("resources/META-INF/MANIFEST.MF"));
FileUtil.writeTextFile(new File(earMetaInf, "MANIFEST.MF"), manifestMf);

String ibmApplicationBndXmi = FileUtil.readFile(getClass()
  .getResourceAsStream("resources/META-INF/ibm-application-bnd.xmi"));
FileUtil.writeTextFile(new File(earMetaInf, "ibm-application-bnd.xmi"), ibmApplicationBndXmi);

String wasPolicy = FileUtil.readFile(getClass().getResourceAsStream("resources/META-INF/was.policy"));
FileUtil.writeTextFile(new File(earMetaInf, "was.policy"), wasPolicy);
  }  
  
  public void undeploy(ServerConfiguration serverConfig, DebugConfiguration debugConfig)
    {
    }
  
  /**
   * Returns a custom application verifier for WebSphere.
   *
   * @param serverConfig The configuration object for this process.
   * @param debugConfig The configuration object for this application launch.
   * @return Returns the custom application verifier for WebSphere.
   */
  public ApplicationVerifier getApplicationVerifier(ServerConfiguration serverConfig, DebugConfiguration debugConfig)
    {
    return new WebSphereApplicationVerifier(debugConfig, serverConfig);
    }
  
  /**
   * Serializes to a string; a DOCTYPE present in the DOM is written back in PUBLIC form from its
   * public and system ids.
   */
  public static String serializeDocument(Document doc) throws IOException { 
  
    XmlDocumentWriter ds=new XmlDocumentWriter(); 
  
    StringWriter xmlToReturn=new StringWriter(); 
  
    StringBuffer doctypestr=new StringBuffer();
    
    DocumentType doctype=doc.getDoctype();
    if(doctype!=null){
        doctypestr.append("<!DOCTYPE ");
        doctypestr.append(doctype.getName());
        doctypestr.append(" PUBLIC ");
        doctypestr.append("\"").append(doctype.getPublicId()).append("\" ");
        doctypestr.append("\"").append(doctype.getSystemId()).append("\">");
        ds.setDocTypeStr(doctypestr.toString());
    }

    ds.write(doc, xmlToReturn); 
  
    xmlToReturn.close(); 
  
    return xmlToReturn.getBuffer().toString(); 
  
  } 

public void updateHotDeploymentList( ServerConfiguration serverConfig, DebugConfiguration debugConfig )
  {
    // nothing to do
  }
}
