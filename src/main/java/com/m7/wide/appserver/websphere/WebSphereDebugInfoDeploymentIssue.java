/*
 * Offers a yes/no/cancel prompt for a WebSphere web app whose JSPs lack debug information, and on
 * "yes" rewrites the app's WEB-INF/ibm-web-ext.xmi so that its keepgenerated and classdebuginfo
 * jspAttributes entries are true. getChoices returns the localized labels in the order resolve
 * expects: index 0 is yes, 1 is no and 2 is cancel. resolve parses the descriptor found under the
 * web app's root URL, updates or appends the two entries, turns the DOM into text with
 * serializeDocument and writes it back to the file behind that URL. Parse, configuration and I/O
 * failures are logged at debug level and reported as false.
 */
package com.m7.wide.appserver.websphere;

import com.bea.wstudio.debugger.DebuggerResourceUtil;
import com.m7.util.FileUtil;
import com.m7.util.UrlUtil;
import com.m7.util.XmlDocumentWriter;
import com.m7.wide.LogMgr;
import com.m7.wide.appserver.DebugConfiguration;
import com.m7.wide.appserver.DeploymentIssue;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.appserver.websphere.resources.ResourceKeys;
import com.m7.wide.webapp.WebApp;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;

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

public class WebSphereDebugInfoDeploymentIssue implements DeploymentIssue
{
   ////////////////////////////////////////////////////////////////////////////
   // Class Members

   private static Log mLog = LogMgr.getLog("debugger.core");

   /**
    * Flag bit for the keepgenerated jspAttributes entry
    */
   public static final int KEEP_GENERATED = 1;

   /**
    * Flag bit for the classdebuginfo jspAttributes entry
    */
   public static final int CLASS_DEBUG_INFO = 2;

   ////////////////////////////////////////////////////////////////////////////
   // Member data

   /** The server configuration */
   private ServerConfiguration mServerConfig;

   /** The debug configuration properties */
   private DebugConfiguration mDebugConfig;

   ////////////////////////////////////////////////////////////////////////////
   // Construction

   WebSphereDebugInfoDeploymentIssue(DebugConfiguration debugConfig, ServerConfiguration serverConfig)
   {
      mDebugConfig = debugConfig;
      mServerConfig = serverConfig;
   }

   ////////////////////////////////////////////////////////////////////////////
   // Services

   public String getDisplayMessage()
   {
      // The localized message is filled in with the configured server's name.
      return DebuggerResourceUtil.getInstance().getMessage(ResourceKeys.baseName(),
                                                           ResourceKeys.NO_DEBUG_INFO_DISPLAY_MESSAGE,
                                                           mServerConfig.getServer().getName());
   }

   /**
    * Returns true when the issue counts as handled. choice is an index into getChoices: 0 rewrites
    * the descriptor and returns true only if the write finishes, 1 (equal to KEEP_GENERATED)
    * returns true without touching any file, and 2 or any negative value returns false.
    */
   public boolean resolve(int choice)
   {
      boolean result = false;

      // Checked only when assertions are enabled; otherwise an index of 3 or more, or below 0,
      // falls into the false branches below.
      assert choice >= 0 && choice < 3;

      // CANCEL
      if (choice > KEEP_GENERATED)
      {
         return false;
      }
      else if (choice < 0)
      {
         return false;
      }

      // NO
      else if (choice == KEEP_GENERATED)
      {
         result = true;
      }

      // YES: update the deployment descriptor
      else
      {
         WebApp webApp = mDebugConfig.getWebApp();
         Document document = null;
         // Bit mask of the entries found in the file, built from the flag constants; for example,
         // a file with only a classdebuginfo entry leaves it at 2, so only keepgenerated is
         // appended below.
         int keepGenerated = 0;
         URL url = null;

         try
         {
            // Resolved relative to the root URL, so a root ending in a slash gains
            // WEB-INF/ibm-web-ext.xmi, while a root without one has its last path segment
            // replaced.
            url = new URL(webApp.getRootUrl(), "WEB-INF/ibm-web-ext.xmi");
         }
         catch (MalformedURLException e)
         {
            mLog.debug(e);
            return false;
         }

         Reader reader = null;
         try
         {
            reader = new InputStreamReader(url.openStream());
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder parser = factory.newDocumentBuilder();
            document = parser.parse(new InputSource(reader));

            // update or add the jspAttributes entries
            if (document != null)
            {
               Element webappextElement = document.getDocumentElement();
               NodeList list = webappextElement.getChildNodes();
               int length = list.getLength();
               // Only the direct children of the root element are scanned. The element name is
               // matched ignoring case, but the name attribute must match exactly.
               for (int i = 0; i < length; i++)
               {
                  Node node = list.item(i);
                  short type = node.getNodeType();

                  if (type == Node.ELEMENT_NODE)
                  {
                     Element jspAttributesElement = (Element)node;
                     if (jspAttributesElement.getNodeName().equalsIgnoreCase("jspAttributes"))
                     {
                        String name = jspAttributesElement.getAttribute("name");

                        // <jspAttributes name="keepgenerated" value="true" xmi:id="JSPAttribute_keepgenerated_1"/>
                        if ("keepgenerated".equals(name))
                        {
                           // Every matching entry, including duplicates, is forced to true
                           // whatever its earlier value.
                           keepGenerated |= KEEP_GENERATED;
                           jspAttributesElement.setAttribute("value", "true");
                        }

                        // <jspAttributes name="classdebuginfo" value="true" xmi:id="JSPAttribute_classdebuginfo_1"/>
                        else if ("classdebuginfo".equals(name))
                        {
                           keepGenerated |= CLASS_DEBUG_INFO;
                           jspAttributesElement.setAttribute("value", "true");
                        }
                     }
                  }
               }

               // no keepgenerated entry was found
               if ((keepGenerated & KEEP_GENERATED) == 0)
               {
                  Element element = document.createElement("jspAttributes");
                  element.setAttribute("name", "keepgenerated");
                  element.setAttribute("value", "true");
                  // Entries added here always carry these same fixed ids, and the prefixed name is
                  // set as a plain attribute name rather than through a namespace-aware call.
                  element.setAttribute("xmi:id", "JSPAttribute_keepgenerated_1");
                  webappextElement.appendChild(element);
               }

               // no classdebuginfo entry was found
               if ((keepGenerated & CLASS_DEBUG_INFO) == 0)
               {
                  Element element = document.createElement("jspAttributes");
                  element.setAttribute("name", "classdebuginfo");
                  element.setAttribute("value", "true");
                  element.setAttribute("xmi:id", "JSPAttribute_classdebuginfo_1");
                  webappextElement.appendChild(element);
               }

               // close the input
               reader.close();
               // Closed before the same file is rewritten, and nulled so that the finally block
               // does not close it a second time.
               reader = null;

               // write the file to disk
               String text = serializeDocument(document);
               // Runs only after the whole document has been updated, so a parse failure leaves
               // the file on disk unchanged.
               FileUtil.writeTextFile(UrlUtil.getUrlFile(url), text);

               // done
               result = true;
            }
         }
         catch (IOException e)
         {
            // result stays false here, so the caller sees the YES choice as failed.
            mLog.debug(e);
         }
         catch (ParserConfigurationException e)
         {
            mLog.debug(e);
         }
         catch (SAXException e)
         {
            mLog.debug(e);
         }
         finally
         {
            if (reader != null)
            {
               try
               {
                  reader.close();
               }
               catch (IOException e)
               {
               }
            }
         }
      }

      // Reached only on the YES or NO paths, since the cancel and bad-URL paths return early.
      return result;
   }

   public String[] getChoices()
   {
      return new String[]{
         DebuggerResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), ResourceKeys.YES),
         DebuggerResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), ResourceKeys.NO),
         DebuggerResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), ResourceKeys.CANCEL) };
   }

   /**
    * Writes the DOM into an in-memory buffer through XmlDocumentWriter and returns the text.
    * Closing the StringWriter does not discard its contents, so the buffer can still be read
    * afterwards.
    */
   public static String serializeDocument(Document doc) throws IOException
   {
      XmlDocumentWriter writer = new XmlDocumentWriter();
      StringWriter buffer = new StringWriter();
      writer.write(doc, buffer);
      buffer.close();

      return (buffer.getBuffer().toString());
   }
}
