/*
 * Stand-in for WTP 2.0's org.eclipse.jst.j2ee.web.componentcore.util.WebArtifactEdit (not served
 * by any registry): edits the deployment descriptor (WEB-INF/web.xml) of a web component through
 * the served org.eclipse.jst.j2ee.core model (WebApp). The model holds the descriptor's servlets
 * (name and class or JSP file) and servlet mappings; saving writes the removal of servlets and
 * mappings back into web.xml, leaving the rest of the file as it was.
 */
package org.eclipse.jst.j2ee.web.componentcore.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jst.j2ee.webapplication.JSPType;
import org.eclipse.jst.j2ee.webapplication.Servlet;
import org.eclipse.jst.j2ee.webapplication.ServletMapping;
import org.eclipse.jst.j2ee.webapplication.ServletType;
import org.eclipse.jst.j2ee.webapplication.WebApp;
import org.eclipse.jst.j2ee.webapplication.WebapplicationFactory;
import org.eclipse.wst.common.componentcore.resources.IVirtualComponent;
import org.eclipse.wst.common.componentcore.resources.IVirtualFile;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * An edit of a web component's web.xml.
 */
public class WebArtifactEdit {
    private IFile mFile;
    private Document mDocument;
    private WebApp mWebApp;
    /** model object (Servlet or ServletMapping) to its element in the document */
    private Map mElements = new HashMap();

    private WebArtifactEdit(IFile file) throws Exception {
        mFile = file;
        InputStream in = file.getContents(true);
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // the DTD of a 2.2/2.3 descriptor is not fetched
            builder.setEntityResolver(new EntityResolver() {
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader("")); //$NON-NLS-1$
                }
            });
            mDocument = builder.parse(in);
        } finally {
            in.close();
        }
        readModel();
    }

    /**
     * Opens the descriptor of a web component for changing.
     *
     * @return the edit, or null when the component has no readable WEB-INF/web.xml
     */
    public static WebArtifactEdit getWebArtifactEditForWrite(IVirtualComponent component) {
        IVirtualFile virtual = component.getRootFolder().getFile("WEB-INF/web.xml"); //$NON-NLS-1$
        IFile file = virtual == null ? null : virtual.getUnderlyingFile();
        if (file == null || !file.exists())
            return null;
        try {
            return new WebArtifactEdit(file);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Only servlet and servlet-mapping elements are read into the WebApp. Filters, listeners,
     * context parameters and the rest of the descriptor stay out of the model, unlike WTP, whose
     * WebApp carries the whole descriptor.
     */
    private void readModel() {
        WebapplicationFactory factory = WebapplicationFactory.eINSTANCE;
        mWebApp = factory.createWebApp();
        Map byName = new HashMap();
        NodeList servlets = mDocument.getElementsByTagName("servlet"); //$NON-NLS-1$
        for (int i = 0; i < servlets.getLength(); i++) {
            Element el = (Element) servlets.item(i);
            Servlet servlet = factory.createServlet();
            servlet.setServletName(childText(el, "servlet-name")); //$NON-NLS-1$
            String jsp = childText(el, "jsp-file"); //$NON-NLS-1$
            if (jsp != null) {
                JSPType type = factory.createJSPType();
                type.setJspFile(jsp);
                servlet.setWebType(type);
            } else {
                ServletType type = factory.createServletType();
                type.setClassName(childText(el, "servlet-class")); //$NON-NLS-1$
                servlet.setWebType(type);
            }
            mWebApp.getServlets().add(servlet);
            mElements.put(servlet, el);
            byName.put(servlet.getServletName(), servlet);
        }
        NodeList mappings = mDocument.getElementsByTagName("servlet-mapping"); //$NON-NLS-1$
        for (int i = 0; i < mappings.getLength(); i++) {
            Element el = (Element) mappings.item(i);
            ServletMapping mapping = factory.createServletMapping();
            mapping.setUrlPattern(childText(el, "url-pattern")); //$NON-NLS-1$
            mapping.setServlet((Servlet) byName.get(childText(el, "servlet-name"))); //$NON-NLS-1$
            mWebApp.getServletMappings().add(mapping);
            mElements.put(mapping, el);
        }
    }

    private static String childText(Element el, String tag) {
        NodeList list = el.getElementsByTagName(tag);
        return list.getLength() == 0 ? null : list.item(0).getTextContent().trim();
    }

    /** @return the model of the descriptor */
    public WebApp getWebApp() {
        return mWebApp;
    }

    /**
     * Writes web.xml when servlets or mappings were removed from the model.
     */
    public void saveIfNecessary(IProgressMonitor monitor) {
        boolean changed = false;
        for (Iterator it = mElements.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            Object o = e.getKey();
            // Only objects that were read from the file are checked here. A servlet or mapping
            // added to the model, or a name, class or pattern changed in it, is never written,
            // unlike WTP's edit, which saves any change to its model.
            boolean kept = o instanceof Servlet ? mWebApp.getServlets().contains(o)
                    : mWebApp.getServletMappings().contains(o);
            if (!kept) {
                Node el = (Node) e.getValue();
                el.getParentNode().removeChild(el);
                it.remove();
                changed = true;
            }
        }
        if (!changed)
            return;
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            DocumentType doctype = mDocument.getDoctype();
            if (doctype != null && doctype.getSystemId() != null) {
                if (doctype.getPublicId() != null)
                    t.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, doctype.getPublicId());
                t.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, doctype.getSystemId());
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            t.transform(new DOMSource(mDocument), new StreamResult(out));
            mFile.setContents(new ByteArrayInputStream(out.toByteArray()), true, true, monitor);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot write " + mFile.getFullPath() + ": " + e); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * Ends the edit.
     */
    public void dispose() {
        // This only drops the edit's own document and element table. Nothing shared is released,
        // unlike WTP's edit, which gives back its hold on the shared edit model.
        mElements.clear();
        mDocument = null;
    }
}
