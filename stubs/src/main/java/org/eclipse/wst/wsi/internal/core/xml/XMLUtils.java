/*
 * Stand-in for WTP 2.0's org.eclipse.wst.wsi.internal.core.xml.XMLUtils (not served by any
 * registry): XML helpers; the project uses the serialisation of a DOM element.
 */
package org.eclipse.wst.wsi.internal.core.xml;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

/**
 * XML helpers.
 */
public class XMLUtils {

    private XMLUtils() {
    }

    /**
     * @return the element and its content as XML text, without an XML declaration
     */
    public static String serialize(Element element) {
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes"); //$NON-NLS-1$
            StringWriter out = new StringWriter();
            t.transform(new DOMSource(element), new StreamResult(out));
            return out.toString();
        } catch (TransformerException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }
}
