/*
 * Parses an XML document from a URL into DOM and offers small lookups on the result: the first
 * direct child element with a tag name, and reading or setting an attribute. parse turns every
 * parser failure into an IOException, so callers deal with one exception type.
 */
package com.m7.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * DOM helpers.
 */
public final class XmlUtil
{
    /**
     * No instances; all members are static.
     */
    private XmlUtil()
    {
    }

    /**
     * Parses an XML document (not validating, without namespaces) and returns its root element.
     *
     * @param url the document's URL
     * @return the document element
     * @throws IOException if the URL cannot be read or the content is not well-formed XML
     */
    public static Element parse(URL url) throws IOException
    {
        // The stream is opened before the try, so the finally block only ever closes a stream that
        // exists; if openStream fails, its IOException passes straight through.
        InputStream in = url.openStream();
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setValidating(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            InputSource source = new InputSource(in);
            // The system id lets relative references in the document, such as a DTD path, resolve
            // against the document's URL.
            source.setSystemId(url.toExternalForm());
            return builder.parse(source).getDocumentElement();
        }
        catch (ParserConfigurationException e)
        {
            IOException ioe = new IOException(e.getMessage());
            ioe.initCause(e);
            throw ioe;
        }
        catch (SAXException e)
        {
            // The URL is put in front of the parser's message to name the failing document, and
            // the original exception stays as the cause.
            IOException ioe = new IOException(url + ": " + e.getMessage());
            ioe.initCause(e);
            throw ioe;
        }
        finally
        {
            in.close();
        }
    }

    /**
     * Returns the first child element with a tag name.
     *
     * @param parent the element whose children are searched
     * @param name the tag name
     * @return the first child element named <code>name</code>, or null if there is none
     */
    public static Element getFirstNamedElement(Element parent, String name)
    {
        // Only direct children are searched, text and comment nodes are skipped, and the name must
        // match exactly, including any prefix, since the parse is not namespace aware.
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling())
        {
            if (child.getNodeType() == Node.ELEMENT_NODE && name.equals(child.getNodeName()))
            {
                return (Element) child;
            }
        }
        return null;
    }

    /**
     * Returns the value of an element's attribute.
     *
     * @param element the element
     * @param name the attribute name
     * @return the value, or null if the element has no such attribute
     */
    public static String getElemAttrValue(Element element, String name)
    {
        // Element.getAttribute returns an empty string both for a missing attribute and an empty
        // one, so the attribute node is fetched instead and a missing one gives null.
        Attr attr = element.getAttributeNode(name);
        return attr == null ? null : attr.getValue();
    }

    /**
     * Sets an element's attribute, adding it if it is missing.
     *
     * @param element the element
     * @param name the attribute name
     * @param value the new value
     */
    public static void setElemAttrValue(Element element, String name, String value)
    {
        element.setAttribute(name, value);
    }
}
