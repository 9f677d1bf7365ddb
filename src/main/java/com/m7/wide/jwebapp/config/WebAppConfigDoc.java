/*
 * Reads web.xml once, at construction, into two fixed lists: one ServletElem per <servlet> and one
 * ServletMappingElem per <servlet-mapping> directly under the root. The constructor calls read,
 * which parses the whole file through a non-validating, namespace-aware DOM parser and then walks
 * the root's children, using localName and childText to match elements by local name. Any read or
 * parse failure is swallowed, so callers always get a usable, possibly empty, descriptor.
 */
package com.m7.wide.jwebapp.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The deployment descriptor of a Java web application (its WEB-INF/web.xml), read with the JDK's
 * DOM parser: the servlets and servlet mappings it declares. A missing or unreadable file gives an
 * empty descriptor. The DTD or schema the file names is never fetched.
 */
public class WebAppConfigDoc {

    /** The URL of the web.xml file. */
    private final URL mDocumentUrl;

    /** The declared servlets, in document order. */
    private final List mServlets = new ArrayList();

    /** The declared servlet mappings, in document order. */
    private final List mServletMappings = new ArrayList();

    /**
     * Reads a deployment descriptor.
     *
     * @param documentUrl the URL of the web.xml file
     * @param file the web.xml file
     */
    public WebAppConfigDoc(URL documentUrl, File file) {
        mDocumentUrl = documentUrl;
        // A missing file or a directory skips reading, which leaves both lists empty.
        if (file.isFile()) {
            try {
                // read parses the whole file before it adds anything to the lists, so a failure
                // leaves both lists empty rather than half filled.
                read(file);
            } catch (IOException e) {
                // an unreadable descriptor declares nothing
            } catch (SAXException e) {
                // a malformed descriptor declares nothing
            } catch (ParserConfigurationException e) {
                // no parser: nothing can be read
            }
        }
    }

    /**
     * Parses the file and collects the servlet and servlet-mapping children of its root element.
     *
     * @param file the web.xml file
     * @throws IOException if the file cannot be read
     * @throws SAXException if the file is not well-formed XML
     * @throws ParserConfigurationException if no DOM parser is available
     */
    private void read(File file) throws IOException, SAXException, ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness makes getLocalName drop the prefix, so an element with a declared
        // namespace prefix still matches by its local name.
        factory.setNamespaceAware(true);
        factory.setValidating(false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        // Every external entity, including the DTD named in a DOCTYPE, resolves to empty input, so
        // nothing is fetched over the network or from disk.
        builder.setEntityResolver(new EntityResolver() {
            public InputSource resolveEntity(String publicId, String systemId) {
                return new InputSource(new StringReader(""));
            }
        });
        // DefaultHandler ignores warnings and recoverable errors and rethrows fatal ones as
        // SAXException, which the constructor catches.
        builder.setErrorHandler(new DefaultHandler());
        Document document;
        InputStream in = new FileInputStream(file);
        // The stream is closed whether parsing succeeds or throws. Passing the file URI as system
        // id gives relative references a base.
        try {
            document = builder.parse(in, file.toURI().toString());
        } finally {
            in.close();
        }
        Element root = document.getDocumentElement();
        // Only direct children of the root are examined. Text, comments and other non-element
        // nodes are skipped, and elements nested deeper are not searched.
        for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            String name = localName(node);
            // Every <servlet> and <servlet-mapping> adds an entry, duplicates included, with a
            // null name when servlet-name is absent. For example, <servlet><servlet-name> a
            // </servlet-name></servlet> adds a ServletElem named "a".
            if (name.equals("servlet")) {
                mServlets.add(new ServletElem(childText((Element) node, "servlet-name")));
            } else if (name.equals("servlet-mapping")) {
                mServletMappings.add(new ServletMappingElem(childText((Element) node,
                                                                      "servlet-name")));
            }
        }
    }

    /**
     * Returns the name of an element without its namespace prefix.
     *
     * @param node the element
     * @return the local name
     */
    private static String localName(Node node) {
        String name = node.getLocalName();
        // getLocalName is null for nodes built without namespace support; the full node name is
        // used instead.
        return name != null ? name : node.getNodeName();
    }

    /**
     * Returns the trimmed text of the first child element with a name.
     *
     * @param parent the parent element
     * @param name the local name of the child
     * @return the text, or null when there is no such child
     */
    private static String childText(Element parent, String name) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            // Only the first matching child counts. getTextContent joins the text of all its
            // descendants, which is then trimmed.
            if (node.getNodeType() == Node.ELEMENT_NODE && localName(node).equals(name)) {
                return node.getTextContent().trim();
            }
        }
        return null;
    }

    /**
     * Returns the URL of the web.xml file.
     *
     * @return the document URL
     */
    public URL getDocumentUrl() {
        return mDocumentUrl;
    }

    /**
     * Returns the servlets the descriptor declares.
     *
     * @return an unmodifiable list of {@link ServletElem}, in document order
     */
    public List getServlets() {
        // The returned view cannot change the list. The list itself is filled only by read, during
        // construction.
        return Collections.unmodifiableList(mServlets);
    }

    /**
     * Returns the servlet mappings the descriptor declares.
     *
     * @return an unmodifiable list of {@link ServletMappingElem}, in document order
     */
    public List getServletMappings() {
        return Collections.unmodifiableList(mServletMappings);
    }
}
