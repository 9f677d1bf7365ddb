/*
 * Deploys a web app to a local WebSphere 5 install. It writes an exploded EAR into the cell's
 * applications folder and rewrites the node's serverindex.xml so that it lists that application.
 * deploy decides whether generation happens (auto config on and not attaching). It records the
 * source path where the server's compiled JSPs appear, then calls constructApplicationDir, which
 * builds META-INF, the WAR folder and deployment.xml from bundled templates, and then
 * constructServerIndexXml. A marker comment inside serverindex.xml tells later runs whether the
 * file was generated and can be replaced, or must be backed up first.
 */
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

public final class WebSphere5DeploymentController extends AbstractDeploymentController
{
    /**
     * Platform line separator, with "\n" when the property is absent.
     */
    private static final String LINE_END = System.getProperty("line.separator", "\n");

    @Override
    public void deploy(ServerConfiguration serverConfig, DebugConfiguration debugConfig) throws DeploymentException
    {
        WebApp webApp = debugConfig.getWebApp();
        boolean attach = debugConfig.getProperty("CONNECTOR", "UNKNOWN_CONNECTOR") == "SOCKET_ATTACH_CONNECTOR";

        Boolean autoConfig = (Boolean) serverConfig.getProperty("AUTO_CONFIG", Boolean.FALSE);
        boolean debug = ((Boolean) debugConfig.getProperty("DEBUG_MODE", Boolean.FALSE)).booleanValue();
        boolean warDeployment = ((Boolean) debugConfig.getProperty("WAR_DEPLOYMENT", Boolean.FALSE)).booleanValue();
        
        // An attach request counts only in debug or WAR-deployment mode; otherwise the code treats
        // the run as non-attach, so auto configuration can apply.
        if (!debug && !warDeployment)
        {
            attach = false;
        }

        // Files are generated only when auto config is on and the run is not attaching; otherwise
        // SOURCE_PATH falls back to DEFAULT_SOURCE_PATH.
        if (autoConfig.booleanValue() && !attach)
        {
            String wasHome = (String) serverConfig.getProperty("WAS_HOME");
            String configRoot = (String) serverConfig.getProperty("CONFIG_ROOT");
            String wasCell = (String) serverConfig.getProperty("WAS_CELL");
            String wasNode = (String) serverConfig.getProperty("WAS_NODE");
            String serverName = (String) serverConfig.getProperty("SERVER_NAME");

            File configDir = new File(configRoot);
            // Expected layout: <CONFIG_ROOT>/cells/<cell>/nodes/<node>, with applications under
            // the cell folder.
            File cellDir = new File(new File(configDir, "cells"), wasCell);
            File nodeDir = new File(new File(cellDir, "nodes"), wasNode);
            File applicationsDir = new File(cellDir, "applications");
            String root = webApp.getRootUrl().getPath();
            File siteDir = new File(root);
            String tempRelative = getAppRootName(webApp, debug);
            String appSite = new File(tempRelative, siteDir.getName()).getPath();
            File tempRoot = new File(new File(new File(wasHome, "temp"), wasNode), serverName);
            String outputDir = new File(tempRoot, appSite).getPath();
            // SOURCE_PATH holds two folders joined by File.pathSeparator. With WAS_HOME /was, node
            // n1, server server1, project folder proj and site folder site, the first is
            // /was/temp/n1/server1/proj_exploded.ear/deployments/proj_exploded/site. The second is
            // /was/temp/n1/server1/proj_dbg/site in debug mode, or .../proj/site otherwise.
            outputDir = outputDir + File.pathSeparator +
                    new File(new File(tempRoot, webApp.getProject().getProjectFolder().getName() + (debug ? "_dbg" : "")), siteDir.getName());
            debugConfig.setProperty("SOURCE_PATH", outputDir);

            try
            {
                // The application folder is built before serverindex.xml, which refers to it by
                // relative path.
                constructApplicationDir(webApp, applicationsDir, debug, wasNode, serverName);
                constructServerIndexXml(webApp, nodeDir, configDir, debug);
            }
            catch (IOException ex)
            {
                // Every checked failure reaches the caller wrapped in a DeploymentException.
                throw new DeploymentException(ex);
            }
            catch (ParserConfigurationException ex1)
            {
                throw new DeploymentException(ex1);
            }
            catch (SAXException ex2)
            {
                throw new DeploymentException(ex2);
            }
        }
        else
        {
            debugConfig.setProperty("SOURCE_PATH", serverConfig.getProperty("DEFAULT_SOURCE_PATH"));
        }
    }

    @Override
    public void undeploy(ServerConfiguration serverConfig, DebugConfiguration debugConfig)
    {
    }

    /**
     * Rebuilds <node>/serverindex.xml from the install's default template. An existing file
     * without the marker is renamed to a backup, and the method stops if that rename fails. An
     * existing file with the marker is simply deleted.
     */
    private void constructServerIndexXml(WebApp webApp, File nodeDir, File configDir, boolean debug) throws IOException
    {
        File serverindexXml = new File(nodeDir, "serverindex.xml");
        File templateServerindexXml = new File(new File(new File(new File(configDir, "templates"), "default"), "nodes"), "serverindex.xml");

        assert (templateServerindexXml.isFile());

        if (serverindexXml.exists() && serverindexXml.isFile())
        {
            String text = FileUtil.readTextFile(serverindexXml);
            int index = text.indexOf(GENERATED_COMMENT);

            if (index == -1)
            {
                moveFile(serverindexXml);

                if (serverindexXml.exists())
                {
                    // Throwing here keeps a file the user edited from being overwritten when the
                    // rename did not happen.
                    throw new IOException("Failed to move: " + serverindexXml);
                }
            }
            else
            {
                serverindexXml.delete();
            }
        }

        String templateString = FileUtil.readTextFile(templateServerindexXml);
        // Greedy and DOTALL, so the match runs from the first ServerIndex opening tag to the last
        // closing tag, dropping any text before it such as the XML declaration.
        Pattern serverindexPattern = Pattern.compile("<serverindex:ServerIndex.*</serverindex:ServerIndex>", Pattern.DOTALL);
        Matcher serverindexMatcher = serverindexPattern.matcher(templateString);

        if (serverindexMatcher.find())
        {
            templateString = serverindexMatcher.group();
            // Both the host placeholder and the literal default host name are replaced with the
            // node folder's name.
            templateString = templateString.replaceAll("\\$\\(node\\.host\\.name\\)", nodeDir.getName());
            templateString = templateString.replaceAll("devhost.example", nodeDir.getName());
        }
        else
        {
            assert (false);
        }

        StringBuffer buffer = new StringBuffer();
        buffer.append(XML_HEADER).append(LINE_END);

        // Reluctant, so it matches only the first <serverEntries ...> opening tag; from is set to
        // the index just past its '>'.
        Pattern serverEntriesPattern = Pattern.compile("<serverEntries.*?>", Pattern.DOTALL);
        Matcher serverEntriesMatcher = serverEntriesPattern.matcher(templateString);
        int from = 0;

        if (serverEntriesMatcher.find())
        {
            from = serverEntriesMatcher.end();
            // The template's root element is replaced by one whose hostName is the node name; the
            // serverEntries opening tag is copied unchanged.
            buffer.append("<serverindex:ServerIndex xmi:version=\"2.0\" xmlns:xmi=\"http://www.omg.org/XMI\" xmlns:serverindex=\"http://www.ibm.com/websphere/appserver/schemas/5.0/serverindex.xmi\" xmi:id=\"ServerIndex_1\" hostName=\"" + nodeDir.getName() + "\">");
            buffer.append(LINE_END);
            buffer.append(serverEntriesMatcher.group());
        }
        else
        {
            assert (false);
        }

        Pattern specialEndpointsPattern = Pattern.compile(">.*?<specialEndpoints", Pattern.DOTALL);
        Matcher specialEndpointsMatcher = specialEndpointsPattern.matcher(templateString);

        // The search starts at the '>' that closes the serverEntries tag, so the match begins
        // there. For example, from = 120 gives start = 119, and substring(120, 120) is empty. The
        // template's text between that tag and <specialEndpoints is therefore replaced by the
        // entries written below.
        if (specialEndpointsMatcher.find(from - 1))
        {
            int start = specialEndpointsMatcher.start();
            int end = specialEndpointsMatcher.end();

            buffer.append(templateString.substring(from, start + 1)).append(LINE_END);
            buffer.append("<deployedApplications>adminconsole.ear/deployments/adminconsole</deployedApplications>").append(LINE_END);
            // The marker goes between the admin console entry and the app entry, and the indexOf
            // check above looks for it on later runs.
            buffer.append("<!--").append(GENERATED_COMMENT).append(" -->").append(LINE_END);
            buffer.append("<deployedApplications>");
            buffer.append(getAppRootName(webApp, debug));
            buffer.append("</deployedApplications>").append(LINE_END);
            buffer.append("<specialEndpoints").append(templateString.substring(end));
        }
        else
        {
            assert (false);
        }

        FileUtil.writeTextFile(serverindexXml, buffer.toString());
    }

    /**
     * Returns the relative path <folder>_exploded.ear/deployments/<folder>_exploded, which is the
     * same in debug and normal mode. A project folder named proj gives
     * proj_exploded.ear/deployments/proj_exploded.
     */
    private String getAppRootName(WebApp webApp, boolean debug)
    {
        File projectFolder = webApp.getProject().getProjectFolder();
        File appRoot = new File(new File(new File(projectFolder.getName() + "_exploded.ear"), "deployments"), projectFolder.getName() + "_exploded");
        return appRoot.getPath();
    }

    /**
     * Picks the first free backup name in the sequence .NITROX, .NITROX_1, .NITROX_2 and so on.
     * The rename result is not returned; the caller checks whether the original still exists.
     */
    private void moveFile(File file)
    {
        File toFile = new File(file.getParentFile(), file.getName() + ".NITROX");
        int number = 1;

        while (toFile.exists() && toFile.isFile())
        {
            toFile = new File(file.getParentFile(), file.getName() + ".NITROX_" + number);
            number++;
        }

        file.renameTo(toFile);
    }

    /**
     * Deletes any earlier application folder, recreates it, and then writes META-INF, the WAR
     * folder and deployment.xml in that order. If mkdirs fails, the method throws instead of
     * writing into a missing folder.
     */
    private void constructApplicationDir(WebApp webApp, File applicationsDir,
            boolean debug, String wasNode, String serverName) throws ParserConfigurationException,
                    FactoryConfigurationError, SAXException, IOException
    {
        File appRoot = new File(applicationsDir, getAppRootName(webApp, debug));

        if (appRoot.exists())
        {
            FileUtil.deleteFolder(appRoot);
        }

        if (appRoot.mkdirs())
        {
            File earMetaInf = new File(appRoot, "META-INF");

            constructEarMetaInf(webApp, earMetaInf);
            constructWarDir(webApp, appRoot, debug);
            constructDeploymentXml(webApp, appRoot, wasNode, serverName);
        }
        else
        {
            throw new IOException("Failed to create: " + appRoot);
        }
    }

    private void constructDeploymentXml(WebApp webApp, File appRoot, String wasNode, String serverName) throws IOException
    {
        File deploymentXmlFile = new File(appRoot, "deployment.xml");
        String deploymentXml = FileUtil.readFile(getClass().getResourceAsStream("resources/deployment.xml"));
        String root = webApp.getRootUrl().getPath();
        File siteDir = new File(root);

        // Fills the template's placeholders {0} to {3} with the site's parent folder, the site
        // folder name, the node and the server. MessageFormat treats apostrophes in the template
        // as quote characters.
        deploymentXml = MessageFormat.format(deploymentXml, new String[] { siteDir.getParentFile().getPath(), siteDir.getName(), wasNode, serverName });

        FileUtil.writeTextFile(deploymentXmlFile, deploymentXml);
    }

    /**
     * Builds <appRoot>/<site>/WEB-INF and copies into it only the regular files directly under the
     * source WEB-INF; subfolders are not copied.
     */
    private void constructWarDir(WebApp webApp, File appRoot, boolean debug) throws ParserConfigurationException,
            FactoryConfigurationError, SAXException, IOException
    {
        String root = webApp.getRootUrl().getPath();
        File siteDir = new File(root);
        File appSite = new File(appRoot, siteDir.getName());

        appSite.mkdirs();

        File webInfDir = new File(appSite, "WEB-INF");

        webInfDir.mkdirs();

        //copy all files directly under webApp/WEB-INF
        File webInfSrc = new File(siteDir, "WEB-INF");

        String[] list = webInfSrc.list();

        // list returns null when the source WEB-INF is missing or unreadable, and then nothing is
        // copied.
        if (list != null)
        {
            for (int i = 0; i < list.length; i++)
            {
                File src = new File(webInfSrc, list[i]);

                if (src.isFile())
                {
                    FileUtil.copyFiles(src, new File(webInfDir, list[i]));
                }
            }
        }

        // In debug mode, web.xml must give the web-app root element an id; if it has none,
        // "WebApp_ID" is set and the file is rewritten. A file that already has an id is left
        // untouched.
        if (debug)
        {
            File webXml = new File(webInfDir, "web.xml");
            Document document = null;

            assert (webXml.isFile());

            FileReader reader = new FileReader(webXml);

            try
            {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // keep external entities out of the parsed document
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                DocumentBuilder parser = factory.newDocumentBuilder();

                document = parser.parse(new InputSource(reader));
            }
            finally
            {
                // The reader is closed whether or not parsing succeeds.
                reader.close();
            }

            if (document != null)
            {
                Element webAppElement = document.getDocumentElement();
                String id = XmlUtil.getElemAttrValue(webAppElement, "id");

                if (id == null || id.length() == 0)
                {
                    XmlUtil.setElemAttrValue(webAppElement, "id", "WebApp_ID");

                    String text = serializeDocument(document);

                    FileUtil.writeTextFile(webXml, text);
                }
            }
        }
    }

    /**
     * application.xml is formatted with the project name, the site folder name and the root
     * context, which becomes "/" when empty. MANIFEST.MF, ibm-application-bnd.xmi and was.policy
     * are copied verbatim.
     */
    private void constructEarMetaInf(WebApp webApp, File earMetaInf) throws IOException
    {
        earMetaInf.mkdirs();


        String applicationXml = FileUtil.readFile(getClass().getResourceAsStream("resources/META-INF/application.xml"));
        String root = webApp.getRootUrl().getPath();
        File siteDir = new File(root);
        String displayName = webApp.getProject().getProjectName();
        String rootContext = webApp.getProject().getRootContext(UrlUtil.getUrlFile(webApp.getRootUrl()));

        if (rootContext == null || rootContext.length() == 0)
        {
            rootContext = "/";
        }

        applicationXml = MessageFormat.format(applicationXml, new String[] { displayName, siteDir.getName(), rootContext });
        FileUtil.writeTextFile(new File(earMetaInf, "application.xml"), applicationXml);

        String manifestMf = FileUtil.readFile(getClass().getResourceAsStream("resources/META-INF/MANIFEST.MF"));

        FileUtil.writeTextFile(new File(earMetaInf, "MANIFEST.MF"), manifestMf);

        String ibmApplicationBndXmi = FileUtil.readFile(getClass().getResourceAsStream("resources/META-INF/ibm-application-bnd.xmi"));

        FileUtil.writeTextFile(new File(earMetaInf, "ibm-application-bnd.xmi"), ibmApplicationBndXmi);

        String wasPolicy = FileUtil.readFile(getClass().getResourceAsStream("resources/META-INF/was.policy"));

        FileUtil.writeTextFile(new File(earMetaInf, "was.policy"), wasPolicy);
    }

    @Override
    public ApplicationVerifier getApplicationVerifier(ServerConfiguration serverConfig, DebugConfiguration debugConfig)
    {
        return new WebSphereApplicationVerifier(debugConfig, serverConfig);
    }

    /**
     * When the document has a DOCTYPE, the writer is given a PUBLIC declaration built from the
     * name, public id and system id; otherwise no DOCTYPE is written.
     */
    public static String serializeDocument(Document doc) throws IOException
    {
        XmlDocumentWriter writer = new XmlDocumentWriter();
        StringWriter buffer = new StringWriter();
        StringBuffer doctypeBuffer = new StringBuffer();
        DocumentType dtd = doc.getDoctype();
        if (dtd != null)
        {
	        doctypeBuffer.append("<!DOCTYPE ");
	        doctypeBuffer.append(dtd.getName());
	        doctypeBuffer.append(" PUBLIC \"");
	        doctypeBuffer.append(dtd.getPublicId()).append("\" \"");
	        doctypeBuffer.append(dtd.getSystemId()).append("\">");
	        writer.setDocTypeStr(doctypeBuffer.toString());
        }
        writer.write(doc, buffer);
        buffer.close();
        return buffer.getBuffer().toString();
    }

    @Override
    public void updateHotDeploymentList(ServerConfiguration serverConfig, DebugConfiguration debugConfig)
    {
    }

    /**
     * Found by indexOf in an existing serverindex.xml. If this text changes, files generated
     * earlier are no longer recognized and get backed up instead of deleted.
     */
    private static final String GENERATED_COMMENT = "This comment marks this file as generated, so it may be deleted and regenerated at any time. To preserve this file, delete the comment.";
    private static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
}
