/*
 * Base for server configurations, with helpers that write a property as an XML element holding the
 * value's string and read it back by name. A static helper turns properties-file flags into
 * Booleans. JSP services come from the owning server.
 */
package com.m7.wide.appserver;

import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public abstract class AbstractServerConfiguration
    extends AbstractDebuggerElement implements ServerConfiguration {

    protected ApplicationServer mAppServer;

    /**
     * A missing property is written as empty text, so reading it back gives "" rather than null.
     */
    protected Element propertyToElement(Document doc, String property) {
        Element element = doc.createElement(property);
        Object propertyValue = getProperty(property);
        Text elementValue = doc.createTextNode((propertyValue != null)
                                               ? propertyValue.toString() : "");
        element.appendChild(elementValue);

        return element;
    }

    /**
     * Searches only direct child elements, matching names case-insensitively;
     * <root><port>7001</port></root> with "PORT" gives "7001", and an empty matching element is
     * passed over.
     */
    protected String propertyFromElement(Element root, String property) {
        NodeList propertyNodeList = root.getChildNodes();

        for (int i = 0; i < propertyNodeList.getLength(); i++) {
            Node serverNode = propertyNodeList.item(i);
            short type = serverNode.getNodeType();

            if (type == Node.ELEMENT_NODE) {
                Element serverElement = (Element) serverNode;

                if (serverElement.getNodeName().equalsIgnoreCase(property)) {
                    Node firstChild = serverElement.getFirstChild();

                    if (firstChild != null) {
                        return firstChild.getNodeValue();
                    }
                }
            }
        }

        return null;
    }

    /**
     * Stores the flags that a properties file sets as Booleans, since every value of such a file
     * is a String while the configurations read their flags as Booleans. Flags that the file does
     * not set are left as they are.
     */
    protected static void putFlags(Map propertyMap, Properties file, String... flags) {
        for (int i = 0; i < flags.length; i++) {
            String value = file.getProperty(flags[i]);
            if (value != null) {
                // Boolean.valueOf is true only for "true" in any case, so "yes" or "1" store
                // false.
                propertyMap.put(flags[i], Boolean.valueOf(value.trim()));
            }
        }
    }

    /**
     * Passes this configuration and the debug configuration to the server from getServer.
     */
    public JspServices getJspServices(DebugConfiguration debugConfig) {
        return getServer().getJspServices(this, debugConfig);
    }
}
