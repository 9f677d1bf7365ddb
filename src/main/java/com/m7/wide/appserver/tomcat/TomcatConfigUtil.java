package com.m7.wide.appserver.tomcat;

import com.bea.wstudio.debugger.DebuggerResourceUtil;
import com.m7.util.FileUtil;
import com.m7.util.UrlReader;
import com.m7.util.XmlDocumentWriter;
import com.m7.wide.LogMgr;
import com.m7.wide.appserver.ApplicationServerManager;
import com.m7.wide.appserver.DebugConfiguration;
import com.m7.wide.appserver.DeploymentException;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.appserver.tomcat.resources.ResourceKeys;
import com.m7.wide.jwebapp.JavaWebApp;
import com.m7.wide.webapp.WebApp;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.logging.Log;
import org.eclipse.wst.wsi.internal.core.xml.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class TomcatConfigUtil {
  /**
   * Name of the hot-deploy list file written under the web app root. It holds a single "files"
   * property.
   */
  private static final String NITROX_HOTDEPLOY = "nitrox.hotdeploy.conf";

  private static Log mLog = LogMgr.getLog("debugger.core");
  /**
   * "\n" is used when the line.separator property is unset.
   */
  private static final String LINE_SEPARATOR = System.getProperty("line.separator", "\n");

  /**
   * Construct a server configuration by copying reference directory to server directory.
   * 
   * @param serverConfig
   *          ServerConfiguration needed in order to determine what kind of debugger file set to construct
   * @param debugConfig
   *          DebugConfiguration needed in order to check additional parameters
   * @param tomcatConfDir
   *          the server directory. It is the current working directory of the Tomcat server.
   * @param serverConfDir
   *          the reference configuration directory. All the configuration files are kept under this directory.
   * @param paramNames
   *          the names of the parameters in the web.xml file
   * @param paramValues
   *          the values of the parameters in the web.xml file
   */
  public static void constructServerConf(ServerConfiguration serverConfig,
                                         DebugConfiguration debugConfig,
                                         File tomcatConfDir,
                                         File serverConfDir,
                                         String[] paramNames,
                                         String[] paramValues)
                                                              throws DeploymentException {
    // The web descriptor defaults to "web.xml" inside tomcatConfDir.
    constructServerConf(serverConfig, debugConfig, tomcatConfDir, serverConfDir, "web.xml", paramNames, paramValues);
  }

  /**
   * Construct a server configuration by copying reference directory to server directory.
   * 
   * @param serverConfig
   *          ServerConfiguration needed in order to determine what kind of debugger file set to construct
   * @param debugConfig
   *          DebugConfiguration needed in order to check additional parameters
   * @param tomcatConfDir
   *          the server directory. It is the current working directory of the Tomcat server.
   * @param serverConfDir
   *          the reference configuration directory. All the configuration files are kept under this directory.
   * @param webXmlName
   *          the name of the web.xml file
   * @param paramNames
   *          the names of the parameters in the web.xml file
   * @param paramValues
   *          the values of the parameters in the web.xml file
   */
  public static void constructServerConf(ServerConfiguration serverConfig,
                                         DebugConfiguration debugConfig,
                                         File tomcatConfDir,
                                         File serverConfDir,
                                         String webXmlName,
                                         String[] paramNames,
                                         String[] paramValues)
                                                              throws DeploymentException {
    // paramNames and paramValues are parallel arrays, either both null or of equal length. This is
    // checked only when assertions are enabled.
    assert paramNames == null && paramValues == null || paramNames.length == paramValues.length;

    try {
      // (0) remove the folder if exists
      if (tomcatConfDir.exists() && tomcatConfDir.isDirectory()) {
        FileUtil.deleteFolder(tomcatConfDir);
      }

      // (1) create the conf directory
      tomcatConfDir.mkdirs();

      // (2) copy the reference files to the destination
      if (!serverConfDir.isDirectory()) {
        final String message = DebuggerResourceUtil.getInstance().getMessage(ResourceKeys.baseName(),
                                                                             "cannotFindDirectory",
                                                                             serverConfDir.getPath());
        throw new DeploymentException(message);
      }
      FileUtil.copyFiles(serverConfDir, tomcatConfDir);

      // (3) remove the copied "Catalina" directory
      File catalinaDir = new File(tomcatConfDir, "Catalina");
      // The reference "Catalina" directory must not end up in the server directory, so it is
      // removed right after the copy.
      if (catalinaDir.exists() && catalinaDir.isDirectory()) {
        FileUtil.deleteFolder(catalinaDir);
      }

      // (4) fix the web.xml if needed
      if (paramNames != null && paramNames.length > 0) {
        File webXml = new File(tomcatConfDir, webXmlName);
        fixWebXml(webXml, paramNames, paramValues);
      }
    } catch (IOException e) {
      mLog.debug(e);
      // DeploymentException is the only checked exception this method throws. The cause is kept.
      throw new DeploymentException(e); // TODO: localize the message
    }
  }

  /**
   * Update the web.xml so that it will contain the given parameters.
   */
  private static void fixWebXml(File configFile, String[] paramNames, String[] paramValues) throws DeploymentException {
    // (0) save the current file
    File saveConfigFile = new File(configFile.getPath() + ".OLD");
    // The original is renamed to .OLD and parsed from there, so the rewritten document can take
    // the original name. The .OLD file is left in place. The result of renameTo is not checked.
    configFile.renameTo(saveConfigFile);

    // (1) create DOM representation
    try {
      Document doc = createDocument(saveConfigFile);
      // (2) fix the document
      Element webApp = doc.getDocumentElement();
      fixJspServletParameters(doc, webApp, paramNames, paramValues);

      // (3) save the document
      saveDocument(configFile, doc);
    } catch (IOException ioe) {
      mLog.debug(ioe);
      throw new DeploymentException(ioe); // TODO: localize the message
    }
  }

  /**
   * Write the given document to the given file.
   * 
   * @param configFile
   *          the output file
   * @param doc
   *          the document to be written to the output file
   */
  private static void saveDocument(File configFile, Document doc) throws IOException {
    BufferedWriter writer = null;
    try {
      writer = new BufferedWriter(new FileWriter(configFile));

      XmlDocumentWriter xmlWriter = new XmlDocumentWriter();
      StringBuffer doctypeBuffer = new StringBuffer();
      DocumentType dtd = doc.getDoctype();
      // The doctype is rebuilt by hand in PUBLIC form, so the rewritten file keeps its DTD
      // reference. Without a doctype, none is written.
      if (dtd != null) {
        doctypeBuffer.append("<!DOCTYPE ");
        doctypeBuffer.append(dtd.getName());
        doctypeBuffer.append(" PUBLIC \"");
        doctypeBuffer.append(dtd.getPublicId()).append("\" \"");
        doctypeBuffer.append(dtd.getSystemId()).append("\">");
        xmlWriter.setDocTypeStr(doctypeBuffer.toString());
      }
      xmlWriter.write(doc, writer);
    } finally {
      if (writer != null) {
        try {
          writer.close();
        } catch (IOException ignore) {
        }
      }
    }
  }

  /**
   * Create a DOM document for the given file.
   * 
   * @param saveConfigFile
   *          the file which is parsed
   */
  private static Document createDocument(File saveConfigFile) throws DeploymentException, IOException {
    BufferedReader reader = null;
    Document doc = null;
    try {
      reader = new BufferedReader(new FileReader(saveConfigFile));
      DocumentBuilderFactory builder = DocumentBuilderFactory.newInstance();
      // External general entities are turned off. DTD loading still goes through the resolver
      // below.
      builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
      DocumentBuilder parser = builder.newDocumentBuilder();
      // Only Servlet web-application DTDs are checked for reachability. Returning null lets the
      // parser resolve every other entity in its default way.
      parser.setEntityResolver(new EntityResolver() {
        public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
          if (publicId.startsWith("-//Sun Microsystems, Inc.//DTD Web Application")) {
            try {
              // an unreachable DTD is replaced by an empty one
              new UrlReader(new URL(systemId)).checkConnect();
            } catch (IOException ioe) {
              return new InputSource(new ByteArrayInputStream(("<?xml version='1.0' encoding='ISO-8859-1'?>").getBytes()));
            }
          }
          return null;
        }
      });
      doc = parser.parse(new InputSource(reader));
    } catch (SAXException e) {
      mLog.debug(e);
      throw new DeploymentException(e); // TODO: localize the message
    } catch (ParserConfigurationException e) {
      mLog.debug(e);
      throw new DeploymentException(e); // TODO: localize the message
    } finally {
      if (reader != null) {
        try {
          reader.close();
        } catch (IOException ignore) {
        }
      }
    }
    return doc;
  }

  /**
   * Change the parameters of the JspServlet
   *
   */
  private static void fixJspServletParameters(Document doc, Element webApp, String[] paramNames, String[] paramValues) {
    // search for the servlet element
    NodeList servletNodeList = webApp.getChildNodes();
    for (int i = 0; i < servletNodeList.getLength(); i++) {
      Node servletNode = servletNodeList.item(i);
      short type = servletNode.getNodeType();

      if (type == Node.ELEMENT_NODE) {
        Element servletElement = (Element) servletNode;
        // Only the first servlet that has both servlet-name "jsp" and the Jasper JspServlet class
        // is changed. If none matches, the document is still saved unchanged.
        if (servletElement.getNodeName().equals("servlet") && isJspServlet(servletElement)) {
          // process all parameters
          for (int j = 0; j < paramNames.length; j++) {
            String name = paramNames[j];
            String value = paramValues[j];
            fixDebugInfoParameter(doc, servletElement, name, value);
          }
          return;
        }
      }
    }
  }

  /**
   * Change the parameter to be with the given value. If no parameter with this name exists, then the parameter is added.
   * 
   * @param servletElement
   *          the servlet element in the XML document
   */
  private static void fixDebugInfoParameter(Document doc, Element servletElement, String paramName, String value) {
    // check whether exists such
    NodeList nodeList = servletElement.getChildNodes();
    for (int i = 0; i < nodeList.getLength(); i++) {
      Node node = nodeList.item(i);
      short type = node.getNodeType();

      if (type == Node.ELEMENT_NODE) {
        Element element = (Element) node;
        // A matching init-param loses all its children, including any description, and gets back
        // only a fresh param-name and param-value pair. Only the first matching init-param is
        // changed.
        if (element.getNodeName().equals("init-param") && changeExistingParameter(doc, element, paramName, value)) {
          return;
        }
      }
    }

    // no such parameter -> add new parameter
    Element initParamElement = doc.createElement("init-param");
    setParamValue(doc, initParamElement, paramName, value);

    // insert the init param in the document
    Element before = findWhere(doc, servletElement);
    if (before != null) {
      servletElement.insertBefore(initParamElement, before);
    } else {
      servletElement.appendChild(initParamElement);
    }
  }

  /**
   * Add the parameter name and value as part of the init-param element.
   * 
   * @param doc
   *          the document
   * @param initParamElement
   *          the init-param element
   * @param paramName
   *          the name of the parameter
   * @param value
   *          the value of the parameter
   */
  private static void setParamValue(Document doc, Element initParamElement, String paramName, String value) {
    // prepare the new parameter
    Element paramNameElement = doc.createElement("param-name");
    Text elementValue = doc.createTextNode(paramName);
    paramNameElement.appendChild(elementValue);
    initParamElement.appendChild(paramNameElement);

    Element paramValueElement = doc.createElement("param-value");
    elementValue = doc.createTextNode(value);
    paramValueElement.appendChild(elementValue);
    initParamElement.appendChild(paramValueElement);
  }

  /**
   * Change the value of the existing parameter.
   * 
   * @param doc
   *          the parent document
   * @param initParamElement
   *          the parameter element
   * @return whether exists a parameter in the init-param with the given name
   */
  private static boolean changeExistingParameter(Document doc, Element initParamElement, String paramName, String value) {
    boolean foundParameter = false;
    // search if the given parameter exists
    NodeList nodeList = initParamElement.getChildNodes();
    for (int i = 0; i < nodeList.getLength(); i++) {
      Node node = nodeList.item(i);
      short type = node.getNodeType();

      if (type == Node.ELEMENT_NODE) {
        Element element = (Element) node;
        if (element.getNodeName().equals("param-name")) {
          Node textNode = element.getFirstChild();
          // The name must equal the first child's text exactly. A name wrapped in whitespace does
          // not match, so a second init-param would be added.
          if (textNode != null && paramName.equals(textNode.getNodeValue())) {
            foundParameter = true;
            break;
          }
        }
      }
    }

    if (foundParameter) {
      // remove all old attributes
      nodeList = initParamElement.getChildNodes();
      int n = nodeList.getLength();
      for (int i = 0; i < n; i++) {
        // Removing item(0) n times empties the element because the child list is live and shrinks
        // after each removal. n is read once beforehand, since getLength() drops as children go.
        initParamElement.removeChild(nodeList.item(0));
      }

      // add the new parameter
      setParamValue(doc, initParamElement, paramName, value);
      return true;
    }
    return false;
  }

  /**
   * Check whether the given servlet is the JspServlet.
   * 
   * @param servletElement
   *          the servlet element
   * @return true if the servlet element is the JspServlet
   */
  private static boolean isJspServlet(Element servletElement) {
    boolean foundName = false;
    boolean foundClass = false;

    NodeList nodeList = servletElement.getChildNodes();
    for (int i = 0; i < nodeList.getLength(); i++) {
      Node node = nodeList.item(i);
      short type = node.getNodeType();

      if (type == Node.ELEMENT_NODE) {
        Element element = (Element) node;
        if (element.getNodeName().equals("servlet-name")) {
          Node textNode = element.getFirstChild();
          if ((textNode != null) && ("jsp".equals(textNode.getNodeValue()))) {
            foundName = true;
          }
        }
        if (element.getNodeName().equals("servlet-class")) {
          Node textNode = element.getFirstChild();
          if ((textNode != null) && ("org.apache.jasper.servlet.JspServlet".equals(textNode.getNodeValue()))) {
            foundClass = true;
          }
        }
        // This returns as soon as both children have been seen, in either order.
        if (foundClass && foundName) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Find where to put new elements
   * 
   * @param document
   *          the document
   * @param servletElement
   *          the servlet element
   * @return the context element before which the new element should be inserted
   */
  private static Element findWhere(Document document, Element servletElement) {
    String[] names = { "icon", "servlet-name", "display-name", "description", "servlet-class", "jsp-file" };
    // These are the servlet children that come before init-param in the web.xml servlet content
    // model. The loop does not break, so last ends as the last such child seen.
    NodeList nodeList = servletElement.getChildNodes();
    Element last = null;
    for (int i = 0; i < nodeList.getLength(); i++) {
      Node node = nodeList.item(i);
      short type = node.getNodeType();

      if (type == Node.ELEMENT_NODE) {
        Element element = (Element) node;
        boolean found = false;
        for (int j = 0, m = names.length; j < m; j++) {
          if (names[j].equals(element.getNodeName())) {
            last = element;
            found = true;
          }
        }
        // This returns the first child element whose name is not in the list. When every child is
        // in the list, it returns the last of them. It returns null only when the servlet has no
        // child elements.
        if (!found)
          return element;
      }
    }

    return last;
  }

  /**
   * Write information about the hot-deployment files. This information is needed in order to do cleanup after the debug has
   * finished. TOMCAT specific
   */
  public static void updateHotDeploymentList(WebApp webApp, File root) {
    List files = ApplicationServerManager.getInstance().getHotDeployList(webApp);

    Properties properties = new Properties();
    StringBuffer filesString = new StringBuffer();
    Iterator iter = files.iterator();
    // The entries are joined with commas and no trailing separator, so [a, b] becomes "a,b". An
    // empty list stores "files" as an empty string.
    if (iter.hasNext()) {
      filesString.append(iter.next().toString());
      while (iter.hasNext()) {
        filesString.append(',').append(iter.next().toString());
      }
    }
    properties.put("files", filesString.toString());
    try {
      // The list is written to a .temp file first, so the real file is replaced only by a fully
      // written one.
      File tempFile = new File(root, NITROX_HOTDEPLOY + ".temp");
      FileOutputStream fileOutput = new FileOutputStream(tempFile);
      properties.store(fileOutput, "NitroX hot deploy file list");
      fileOutput.close();
      File file = new File(root, NITROX_HOTDEPLOY);
      int retry = 5;
      // The old list file is deleted up to 5 times, with a 200 ms pause after each failed delete,
      // so at most about 1 s is spent. The loop stops as soon as the file is gone. The rename
      // below is attempted either way.
      while (retry-- > 0 && file.isFile()) {
        if (!file.delete()) {
          mLog.debug("Cannot delete " + file.getPath());
          try {
            Thread.sleep(200);
          } catch (InterruptedException ie) {
          }
        }
      }
      tempFile.renameTo(file);
    } catch (IOException e) {
      mLog.debug(e);
    }
  }

  /**
   * Create a file which contains the classpath of the project.
   */
  public static void createSysDeoDevLoaderFile(DebugConfiguration debugConfig) {
    JavaWebApp webApp = (JavaWebApp) debugConfig.getWebApp();
    Writer writer = null;
    try {
      Collection classpath = debugConfig.getProjectClasspath();
      URL rootUrl = webApp.getRootUrl();
      // The file goes into the web app's root directory, with one classpath entry per line using
      // the platform line separator.
      File webInf = new File(rootUrl.getPath(), ".#webclasspath");

      if (classpath.size() > 0) {
        writer = new FileWriter(webInf);
        writer = new BufferedWriter(writer);
        for (Iterator iter = classpath.iterator(); iter.hasNext();) {
          File file = (File) iter.next();
          writer.write(file.getPath());
          writer.write(LINE_SEPARATOR);
        }
      } else {// remove a stale .#webclasspath
        if (webInf.isFile()) {
          webInf.delete();
        }
      }
    } catch (IOException e) {
      mLog.debug(e);
    } finally {
      if (writer != null) {
        try {
          writer.close();
        } catch (IOException ignore) {
        }
      }
    }
  }

  /**
   * Create a file which contains the classpath of the project.
   */
  public static void createSysDeoDevLoaderFile(File webRoot, String classpathEntries) {
    Writer writer = null;
    File webInf = new File(webRoot, ".#webclasspath");

    try {
      // An empty string removes a stale file rather than writing an empty one.
      if (classpathEntries.length() > 0) {
        writer = new FileWriter(webInf);
        writer = new BufferedWriter(writer);
        // The entries are written exactly as given. Line separators are the caller's
        // responsibility.
        writer.write(classpathEntries);
      } else {// remove a stale .#webclasspath
        if (webInf.isFile()) {
          webInf.delete();
        }
      }
    } catch (IOException e) {
      mLog.debug(e);
    } finally {
      if (writer != null) {
        try {
          writer.close();
        } catch (IOException ignore) {
        }
      }
    }
  }

  /**
   * Create a context.xml file for the catalina conf directory.
   */
  public static String createContextXML(String rootContext, String projPath) {
    try {
      InputStream is = TomcatConfigUtil.class.getResourceAsStream("resources/context.xml");
      // A missing template or any failure yields "" rather than an exception.
      if (is == null)
        return "";

      String templateString = FileUtil.readFile(is);

      // The leading slash is dropped, so "/" becomes "" and "/app" becomes "app". The template's
      // {0} and {2} receive projPath and {1} receives the context.
      if (rootContext.startsWith("/")) {
        if (rootContext.length() == 1)
          rootContext = "";
        else
          rootContext = rootContext.substring(1);
      }
      // MessageFormat treats single quotes and braces in the template as syntax, so literal ones
      // in context.xml must be escaped.
      templateString = MessageFormat.format(templateString, new String[] { projPath, rootContext, projPath });
      return templateString;
    } catch (Exception e) {
      e.printStackTrace();
      mLog.debug(e);
      return "";
    }
  }

  /**
   * Decide to use the DevLoader or not. Do not use it if jar has no special class
   */
  public static boolean useDevLoader(ServerConfiguration serverConfig) {
    String devLoader = (String) serverConfig.getProperty("USE_SYSDEO_DEV_LOADER", Boolean.TRUE.toString());
    if (Boolean.valueOf(devLoader).booleanValue()) {
      String catalinaHome = (String) serverConfig.getProperty("CATALINA_HOME", "/");
      // The DevLoader is used only when its class is actually present under server/classes, for
      // example after installDevLoader. The property defaults to "true" and CATALINA_HOME defaults
      // to "/".
      if (new File(catalinaHome, "server/classes/org/apache/catalina/loader/DevLoader.class").isFile()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Create an empty webapps folder
   */
  public static void createWebApps(String catalinaBase) {
    File webApps = new File(catalinaBase, "webapps");
    if (!webApps.exists()) {
      // An existing webapps folder is left as it is, and its contents are not cleared.
      webApps.mkdirs();
    }
  }

  /**
   * Install the DevLoader classes in "&lt;CATALINA_HOME&gt;/server/classes". The archive is optionally found using the
   * "nitrox.devloader.path" property of the JVM, and it falls back to using the archive that comes packaged with WIDE.
   */
  public static void installDevLoader(File catalinaHome) throws DeploymentException {
    InputStream input = null;
    File tempFile = null;
    OutputStream tempOutput = null;
    ZipFile zipFile = null;

    try {
      // for the copy
      byte buffer[] = new byte[4096];

      // an optional path to the DevLoader archive
      String devLoaderPath = System.getProperty("nitrox.devloader.path");
      File file;
      // a nitrox property overrides the packaged archive
      if (devLoaderPath != null) {
        file = new File(devLoaderPath);
      } else {
        // The packaged archive is copied to a temp file because ZipFile needs a File. Only that
        // temp copy is deleted in the finally block. An archive named by nitrox.devloader.path is
        // never deleted.
        input = TomcatConfigUtil.class.getClassLoader()
                                      .getResourceAsStream("com/m7/wide/appserver/tomcat/resources/DevLoader.zip");
        tempFile = File.createTempFile("nitroxDevLoader", ".tmp");
        tempOutput = new FileOutputStream(tempFile);
        int i;
        while ((i = input.read(buffer)) != -1) {
          tempOutput.write(buffer, 0, i);
        }
        file = tempFile;
        tempOutput.close();
        input.close();
      }
      zipFile = new ZipFile(file);
      Enumeration files = zipFile.entries();
      String version = getTomcatVersion(catalinaHome);
      // An unknown version ("") counts as not 5.5, so only the DevLoader classes and the mbeans
      // descriptor are extracted.
      boolean isTomcat55 = version.equals("5.5");

      while (files.hasMoreElements()) {
        ZipEntry zipEntry = (ZipEntry) files.nextElement();
        String entryName = zipEntry.getName();
        if (needUnzipFile(entryName, isTomcat55)) {
          // Each entry is written under <catalinaHome>/server/classes at its path inside the
          // archive, and any existing file is overwritten. The 4096-byte buffer is shared by both
          // copy loops.
          File devLoaderClassFile = new File(new File(new File(catalinaHome, "server"), "classes"), entryName);
          File dir = devLoaderClassFile.getParentFile();
          if (!dir.exists()) {
            dir.mkdirs();
          }
          tempOutput = new FileOutputStream(devLoaderClassFile);
          input = zipFile.getInputStream(zipEntry);
          int count;

          while ((count = input.read(buffer)) != -1) {
            tempOutput.write(buffer, 0, count);
          }
          tempOutput.close();
          input.close();
        }
      }
    } catch (IOException e) {
      mLog.debug(e);
      throw new DeploymentException(e, 1);
    } finally {
      if (input != null) {
        try {
          input.close();
        } catch (IOException ignore) {
        }
      }
      if (tempOutput != null) {
        try {
          tempOutput.close();
        } catch (IOException ignore) {
        }
      }
      if (zipFile != null) {
        try {
          zipFile.close();
        } catch (IOException ignore) {
        }

      }
      if (tempFile != null) {
        tempFile.delete();
      }
    }
  }

  private static boolean needUnzipFile(String entryName, boolean isTomcat55) {
    if (entryName.startsWith("org/apache/catalina/loader/DevLoader")) {
      return true;
    }
    if (entryName.startsWith("org/apache/catalina/mbeans/mbeans-descriptors.xml")) {
      return true;
    }
    if (isTomcat55 && entryName.startsWith("org/apache/catalina/startup/CreateLoaderRule")) {
      return true;
    }
    if (isTomcat55 && entryName.startsWith("org/apache/catalina/startup/ContextRuleSet")) {
      return true;
    }
    return false;
  }

  /**
   * Get the version of the Tomcat used
   * 
   * @param catalinaHome
   *          the Tomcat home directory
   * @return "5.0", "5.5", "4.1" or "" if unknown
   */
  public static String getTomcatVersion(File catalinaHome) {
    String ret = "";
    // check the version information
    File releaseNotes = new File(catalinaHome, "RELEASE-NOTES");
    // The version text is looked for in RELEASE-NOTES, then webapps/tomcat-docs/RELEASE-NOTES.txt,
    // then README.txt in the same folder. A read failure leaves the result as "".
    if (!releaseNotes.isFile()) {
      releaseNotes = new File(new File(new File(catalinaHome, "webapps"), "tomcat-docs"), "RELEASE-NOTES.txt");
      if (!releaseNotes.exists()) {
        releaseNotes = new File(new File(new File(catalinaHome, "webapps"), "tomcat-docs"), "README.txt");
      }
    }

    try {
      String text = FileUtil.readTextFile(releaseNotes);
      // A match only counts past position 0. "5.0" is tested before "5.5", so text that mentions
      // both yields "5.0".
      if (text.indexOf("Tomcat 5.0") > 0) {
        ret = "5.0";
      } else if (text.indexOf("Tomcat 5.5") > 0) {
        ret = "5.5";

      } else if (text.indexOf("Tomcat 4.1") > 0) {
        ret = "4.1";

      }
    } catch (IOException e) {
      // unknown version
    }

    return ret;
  }

  /**
   * Read the server.xml file in order to get any values which might be important to the debugging, for example the ports, on
   * which the server listens.
   * 
   * @param configFile
   *          the server.xml file
   * @throws IOException
   * @throws DeploymentException
   * @return a map of server configuration parameters. The keys in this map are properties of the server configuration file. The
   *         values are the values from the XML file. To get the value, one must continue iterating by the property name. For
   *         example server - Service - Connector - host - shutdown etc.
   */
  public static Map parseServerConfig(File configFile) throws IOException, DeploymentException {
    Map properties = new HashMap();
    Document doc = getServerConfigDocument(configFile);

    Element server = doc.getDocumentElement();
    collectServiceProperties(server, properties);

    return properties;
  }

  /**
   * Collect the properties of all "Service" elements from their "Connector" and "Engine" elements.
   * 
   * @param server
   *          the server element
   * @param properties
   *          current list of properties. Any properties found are added to this collection.
   */
  private static void collectServiceProperties(Element server, Map properties) {
    NodeList servletNodeList = server.getChildNodes();
    for (int i = 0; i < servletNodeList.getLength(); i++) {
      Node node = servletNodeList.item(i);
      short type = node.getNodeType();

      if (type == Node.ELEMENT_NODE) {
        Element serviceElement = (Element) node;
        if (serviceElement.getNodeName().equals("Service")) {
          collectConnectorProperties(serviceElement, properties);
          collectEngineProperties(serviceElement, properties);
        }
      }
    }
  }

  /**
   * Collect the properties of the Connector inside the server.Service element.
   * 
   * @param service
   *          is the "Server.Service" element
   * @param properties
   *          the properties obtained so far
   */
  private static void collectConnectorProperties(Element service, Map properties) {
    NodeList servletNodeList = service.getChildNodes();
    ArrayList ports = new ArrayList();
    for (int i = 0; i < servletNodeList.getLength(); i++) {
      Node node = servletNodeList.item(i);
      short type = node.getNodeType();

      if (type == Node.ELEMENT_NODE) {
        Element connectorElement = (Element) node;
        if (connectorElement.getNodeName().equals("Connector")) {
          // collect the connector ports
          // TODO: collect the addresses
          String port = connectorElement.getAttribute("port");
          // A connector without a port is reported as "8080" under its key but is left out of
          // VERIFY_PORT_LIST.
          if (port.length() == 0) {
            port = "8080";
          } else {
            ports.add(port);
          }

          String protocol = connectorElement.getAttribute("protocol");
          if (protocol.length() == 0) {
            protocol = "HTTP/1.1";
          }

          String scheme = connectorElement.getAttribute("scheme");
          if (scheme.length() == 0) {
            scheme = "http";
          }

          // For example, scheme "https" and protocol "HTTP/1.1" give the key
          // "Server.Service.Connector.https.HTTP/1.1.port". A later connector with the same scheme
          // and protocol overwrites an earlier one.
          String portConfiguration = MessageFormat.format("Server.Service.Connector.{0}.{1}.port",
                                                          new String[] { scheme, protocol });
          properties.put(portConfiguration, port);
        }
      }
    }
    // Each Service replaces this list, so with several services only the last one's ports remain.
    properties.put("VERIFY_PORT_LIST", ports);
  }

  /**
   * Collect the configuration information from the "Server.Service.Engine". This method collects the values of some parameters
   * like "name" or "defaultHost".
   * 
   * @param service
   *          the Service element
   * @param properties
   *          the matching properties
   */
  private static void collectEngineProperties(Element service, Map properties) {
    NodeList servletNodeList = service.getChildNodes();
    for (int i = 0; i < servletNodeList.getLength(); i++) {
      Node node = servletNodeList.item(i);
      short type = node.getNodeType();

      if (type == Node.ELEMENT_NODE) {
        Element engineElement = (Element) node;
        if (engineElement.getNodeName().equals("Engine")) {
          // collect the name
          properties.put("Server.Service.Engine.name", engineElement.getAttribute("name"));
          properties.put("Server.Service.Engine.defaultHost", engineElement.getAttribute("defaultHost"));
        }
      }
    }
  }

  /**
   * Create a DOM Document for the given configuration file.
   * 
   * @param configFile
   *          the configuration file which is parsed
   * @throws IOException
   * @throws FileNotFoundException
   * @throws DeploymentException
   */
  private static Document getServerConfigDocument(File configFile) throws FileNotFoundException, IOException, DeploymentException {
    BufferedReader reader = null;
    Document doc = null;
    try {
      reader = new BufferedReader(new FileReader(configFile));
      DocumentBuilderFactory builder = DocumentBuilderFactory.newInstance();
      builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
      DocumentBuilder parser = builder.newDocumentBuilder();
      doc = parser.parse(new InputSource(reader));
    } catch (SAXException e) {
      mLog.debug(e);
      throw new DeploymentException(e);
    } catch (ParserConfigurationException e) {
      mLog.debug(e);
      throw new DeploymentException(e);
    } finally {
      if (reader != null) {
        try {
          reader.close();
        } catch (IOException ignore) {
        }
      }
    }
    return doc;
  }

  /**
   * Fix the port number in the URL. TODO: this should use the server.xml information.
   * 
   * @param debugConfig
   *          debug configuration
   * @param serverConfig
   *          server configuration
   * @param host
   *          the host for the URL
   * @param port
   *          the port for the URL
   */
  public static void fixUrls(DebugConfiguration debugConfig,
                             ServerConfiguration serverConfig,
                             String host,
                             String port) throws MalformedURLException {
    Boolean startRedirector = (Boolean) serverConfig.getProperty("ENABLE_OUT_STREAM", Boolean.FALSE);
    boolean debug = ((Boolean) debugConfig.getProperty("DEBUG_MODE", Boolean.FALSE)).booleanValue();
    // In debug mode with the output redirector on, URLs point at localhost and the redirect listen
    // port instead of the given host and port.
    if (debug && startRedirector.booleanValue()) {
      port = (String) serverConfig.getProperty("REDIRECT_LISTEN_PORT");
      host = "localhost";
    }
    String startupUrl = (String) debugConfig.getProperty("STARTUP_PAGE", "http://localhost:8080");
    URL url = new URL(startupUrl);
    int defaultPort = url.getPort();
    int portNumber = -1;
    try {
      // An unparsable port stays -1, and a URL built with -1 uses the protocol's default port.
      portNumber = Integer.parseInt(port);
    } catch (NumberFormatException e) {
      mLog.debug(e);
    }
    if (defaultPort != portNumber) {
      // STARTUP_PAGE keeps its path and query. DEFAULT_URL gets only protocol, host and port.
      url = new URL(url.getProtocol(), host, portNumber, url.getFile());
      debugConfig.setProperty("STARTUP_PAGE", url.toExternalForm());

      url = new URL(url.getProtocol(), host, portNumber, "");
      serverConfig.setProperty("DEFAULT_URL", url.toExternalForm());
    }
    // When the ports matched, url is still the unchanged startup page, and that is what gets
    // appended to INFO.
    if (startRedirector.booleanValue()) {
      String infoProperty = (String) serverConfig.getProperty("INFO", "");
      serverConfig.setProperty("INFO",
                               infoProperty
                               + MessageFormat.format(DebuggerResourceUtil.getInstance()
                                                                          .getMessage(ResourceKeys.baseName(), "defaultUrl"),
                                                      new String[] { url.toExternalForm() }));
    }
  }

  public static void removeContextNodeFromConfig(File configFile, Hashtable moduleNames) {
    try {
      Document doc = getServerConfigDocument(configFile);
      // getElementsByTagName returns every Context at any depth, in document order, as a live
      // list.
      NodeList nl = doc.getElementsByTagName("Context");
      for (int i = 0; i < nl.getLength(); i++) {
        Element el = (Element) nl.item(i);
        String docBase = el.getAttribute("docBase");
        String s = XMLUtils.serialize(el);
        System.out.println(s);
        // getAttribute returns "" when docBase is absent, so such a Context is looked up under "".
        if (moduleNames.get(docBase) != null) {
          el.getParentNode().removeChild(el);
          // the node list is live, so the next element moved to this index
          i--;
        }
      }
      // Parse and write failures are all swallowed. When parsing fails, the file is left
      // untouched.
      TomcatConfigUtil.saveDocument(configFile, doc);
    } catch (FileNotFoundException e) {
    } catch (IOException e) {
    } catch (DeploymentException e) {
    }
  }

  /**
   * The serialisation matches saveDocument. On an IOException, whatever was written before the
   * failure is returned.
   */
  public static String toString(Document document) {
    BufferedWriter writer = null;
    StringWriter sw = new StringWriter();
    try {
      writer = new BufferedWriter(sw);

      XmlDocumentWriter xmlWriter = new XmlDocumentWriter();
      StringBuffer doctypeBuffer = new StringBuffer();
      DocumentType dtd = document.getDoctype();
      if (dtd != null) {
        doctypeBuffer.append("<!DOCTYPE ");
        doctypeBuffer.append(dtd.getName());
        doctypeBuffer.append(" PUBLIC \"");
        doctypeBuffer.append(dtd.getPublicId()).append("\" \"");
        doctypeBuffer.append(dtd.getSystemId()).append("\">");
        xmlWriter.setDocTypeStr(doctypeBuffer.toString());
      }
      xmlWriter.write(document, writer);

    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      if (writer != null) {
        try {
          writer.close();
        } catch (IOException ignore) {
        }
      }
    }

    return sw.toString();

  }
}
