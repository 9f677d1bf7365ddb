/*
 * Serialises a DOM Document by hand. write prints the XML declaration, then walks the document's
 * top-level children and puts a line end after each. The DOCTYPE comes from the DocumentType node
 * or, if an override was set with setDocTypeStr beforehand, from that string. writeNode recurses
 * through each element's subtree without adding white space, and writeEscaped escapes text and
 * attribute values. The optional DOCTYPE string is the only state, and every later write call uses
 * it.
 */
package com.m7.util;

import java.io.IOException;
import java.io.Writer;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Writes a DOM document as XML text: an XML declaration, the DOCTYPE, then the nodes as they are
 * (the document's own white space is kept, nothing is indented). Characters outside ASCII are
 * written as character references, so the text is right in any ASCII-based encoding.
 */
public class XmlDocumentWriter
{
    /**
     * The DOCTYPE declaration to write, or null to build it from the document.
     */
    private String mDocTypeStr;

    /**
     * Creates a writer.
     */
    public XmlDocumentWriter()
    {
    }

    /**
     * Sets the DOCTYPE declaration written after the XML declaration, in place of the one built
     * from the document's DocumentType node.
     *
     * @param docTypeStr the full declaration, e.g. "&lt;!DOCTYPE web-app PUBLIC "..." "..."&gt;"
     */
    public void setDocTypeStr(String docTypeStr)
    {
        mDocTypeStr = docTypeStr;
    }

    /**
     * Writes a document. The writer is flushed, not closed.
     *
     * @param doc the document
     * @param writer where to write
     * @throws IOException if writing fails
     */
    public void write(Document doc, Writer writer) throws IOException
    {
        // getXmlVersion may be null, and "1.0" is written then; the encoding label is always
        // UTF-8, whatever the writer actually encodes to.
        String version = doc.getXmlVersion() == null ? "1.0" : doc.getXmlVersion();
        writer.write("<?xml version=\"" + version + "\" encoding=\"UTF-8\"?>");
        writer.write(LINE_END);
        // The flag lets an override DOCTYPE be written at most once: in place of the document's
        // own DocumentType node or, when there is none, just before the first element.
        boolean docTypeWritten = false;
        for (Node child = doc.getFirstChild(); child != null; child = child.getNextSibling())
        {
            if (child.getNodeType() == Node.DOCUMENT_TYPE_NODE)
            {
                writeDocType((DocumentType) child, writer);
                docTypeWritten = true;
            }
            else
            {
                // Comments or processing instructions ahead of the root are written before an
                // inserted DOCTYPE, so a leading comment comes out as declaration, comment,
                // DOCTYPE, root.
                if (child.getNodeType() == Node.ELEMENT_NODE && !docTypeWritten && mDocTypeStr != null)
                {
                    writer.write(mDocTypeStr);
                    writer.write(LINE_END);
                    docTypeWritten = true;
                }
                writeNode(child, writer);
                writer.write(LINE_END);
            }
        }
        writer.flush();
    }

    /**
     * Writes the DOCTYPE: the string set with {@link #setDocTypeStr(String)}, or else one built
     * from the node's ids and internal subset.
     *
     * @param docType the document type node
     * @param writer where to write
     * @throws IOException if writing fails
     */
    private void writeDocType(DocumentType docType, Writer writer) throws IOException
    {
        if (mDocTypeStr != null)
        {
            writer.write(mDocTypeStr);
        }
        else
        {
            // Without an override, a name with no ids gives "<!DOCTYPE web-app>"; a public id
            // selects the PUBLIC form with the system id beside it, and SYSTEM is used only when
            // there is just a system id.
            writer.write("<!DOCTYPE " + docType.getName());
            if (docType.getPublicId() != null)
            {
                writer.write(" PUBLIC \"" + docType.getPublicId() + "\" \"" + docType.getSystemId() + "\"");
            }
            else if (docType.getSystemId() != null)
            {
                writer.write(" SYSTEM \"" + docType.getSystemId() + "\"");
            }
            if (docType.getInternalSubset() != null && docType.getInternalSubset().length() > 0)
            {
                // The internal subset is copied verbatim between brackets; an empty one is left
                // out.
                writer.write(" [" + docType.getInternalSubset() + "]");
            }
            writer.write(">");
        }
        writer.write(LINE_END);
    }

    /**
     * Writes a node and its children.
     *
     * @param node the node
     * @param writer where to write
     * @throws IOException if writing fails
     */
    private void writeNode(Node node, Writer writer) throws IOException
    {
        switch (node.getNodeType())
        {
            case Node.ELEMENT_NODE:
                writer.write('<');
                writer.write(node.getNodeName());
                NamedNodeMap attributes = node.getAttributes();
                for (int i = 0; i < attributes.getLength(); i++)
                {
                    Node attribute = attributes.item(i);
                    writer.write(' ');
                    writer.write(attribute.getNodeName());
                    writer.write("=\"");
                    writeEscaped(attribute.getNodeValue(), true, writer);
                    writer.write('"');
                }
                // An element with no child nodes at all becomes an empty-element tag, so "<a></a>"
                // comes back as "<a/>", while an element holding only white space keeps both tags.
                if (node.getFirstChild() == null)
                {
                    writer.write("/>");
                }
                else
                {
                    writer.write('>');
                    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
                    {
                        writeNode(child, writer);
                    }
                    writer.write("</");
                    writer.write(node.getNodeName());
                    writer.write('>');
                }
                break;
            case Node.TEXT_NODE:
                writeEscaped(node.getNodeValue(), false, writer);
                break;
            case Node.CDATA_SECTION_NODE:
                writer.write("<![CDATA[");
                // CDATA and comment content is written verbatim, since markup characters inside
                // them are not read as markup.
                writer.write(node.getNodeValue());
                writer.write("]]>");
                break;
            case Node.COMMENT_NODE:
                writer.write("<!--");
                writer.write(node.getNodeValue());
                writer.write("-->");
                break;
            case Node.PROCESSING_INSTRUCTION_NODE:
                writer.write("<?");
                writer.write(node.getNodeName());
                String data = node.getNodeValue();
                // The space between target and data is written only when there is data, so a bare
                // target gives "<?target?>".
                if (data != null && data.length() > 0)
                {
                    writer.write(' ');
                    writer.write(data);
                }
                writer.write("?>");
                break;
            case Node.ENTITY_REFERENCE_NODE:
                // An entity reference is written back as a reference; its expanded children are
                // not written.
                writer.write('&');
                writer.write(node.getNodeName());
                writer.write(';');
                break;
            default:
                // Any other node type adds only its children, e.g. a DocumentFragment; one without
                // children writes nothing.
                for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
                {
                    writeNode(child, writer);
                }
                break;
        }
    }

    /**
     * Writes character data with the markup characters escaped, and characters outside ASCII as
     * character references.
     *
     * @param text the text
     * @param attribute true for an attribute value (quotes and line ends are escaped too)
     * @param writer where to write
     * @throws IOException if writing fails
     */
    private static void writeEscaped(String text, boolean attribute, Writer writer) throws IOException
    {
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if (c == '&')
            {
                writer.write("&amp;");
            }
            else if (c == '<')
            {
                writer.write("&lt;");
            }
            else if (c == '>')
            {
                writer.write("&gt;");
            }
            else if (attribute && c == '"')
            {
                writer.write("&quot;");
            }
            else if (attribute && (c == '\n' || c == '\r' || c == '\t'))
            {
                writer.write("&#" + (int) c + ";");
            }
            else if (c > 127)
            {
                // A character beyond U+FFFF arrives as a surrogate pair: codePointAt joins the two
                // chars, e.g. U+1F600 becomes "&#128512;", and the extra step of i skips the
                // second half.
                int codePoint = text.codePointAt(i);
                writer.write("&#" + codePoint + ";");
                i += Character.charCount(codePoint) - 1;
            }
            else
            {
                writer.write(c);
            }
        }
    }

    /**
     * The line end written after the declarations and top-level nodes.
     */
    private static final String LINE_END = System.getProperty("line.separator", "\n");
}
