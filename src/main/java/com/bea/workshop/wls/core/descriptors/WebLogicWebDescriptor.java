/*
 * Reads a weblogic.xml into a namespace-aware DOM, or starts an empty one when the file is
 * missing. Getters and setters then work directly on that document. Setters create missing
 * elements at their schema position by inserting them before the first sibling the schema puts
 * after them, and mark the descriptor dirty. saveIfNecessary writes the whole document once and
 * then refreshes the matching workspace file. After dispose the document is gone, and every call
 * fails.
 */
package com.bea.workshop.wls.core.descriptors;

import com.bea.workshop.wls.core.server.CorePlugin;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * A weblogic.xml on disk, read into a DOM document, changed in place and written back whole.
 */
class WebLogicWebDescriptor implements IWebLogicWebDescriptor {
    private static final String ROOT = "weblogic-web-app";
    private static final String JSP_DESCRIPTOR = "jsp-descriptor";
    private static final String CONTEXT_ROOT = "context-root";
    private static final String KEEPGENERATED = "keepgenerated";
    private static final String WORKING_DIR = "working-dir";
    private static final String DEBUG = "debug";

    /** Children of weblogic-web-app that come after jsp-descriptor, in schema order. */
    private static final List AFTER_JSP_DESCRIPTOR = Arrays.asList(new String[] { "auth-filter",
            "container-descriptor", "charset-params", "virtual-directory-mapping", "url-match-map",
            "security-permission", CONTEXT_ROOT, "wl-dispatch-policy", "servlet-descriptor", "work-manager",
            "logging", "library-ref" });

    /** Children of weblogic-web-app that come after context-root, in schema order. */
    private static final List AFTER_CONTEXT_ROOT = Arrays.asList(new String[] { "wl-dispatch-policy",
            "servlet-descriptor", "work-manager", "logging", "library-ref" });

    /** Children of jsp-descriptor in schema order. */
    private static final List JSP_CHILDREN = Arrays.asList(new String[] { KEEPGENERATED, "package-prefix",
            "super-class", "page-check-seconds", "precompile", "precompile-continue", "verbose", WORKING_DIR,
            "print-nulls", "backward-compatible", "encoding", "exact-mapping", "default-file-name",
            "rtexprvalue-jsp-param-name", DEBUG });

    /**
     * The file stays fixed for the descriptor's life; a save always writes back to it.
     */
    private File mFile;
    private Document mDocument;
    /**
     * True from creation for a new file, so its first save writes it even with no changes.
     */
    private boolean mDirty;

    private WebLogicWebDescriptor(File file, Document document, boolean dirty) {
        mFile = file;
        mDocument = document;
        mDirty = dirty;
    }

    /**
     * @see DescriptorFactory#getExternalWebDescriptor(File, DescriptorFactory.Version)
     */
    static WebLogicWebDescriptor open(File file, DescriptorFactory.Version version) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace awareness gives elements a local name, so lookups match whatever prefix
            // the file uses.
            factory.setNamespaceAware(true);
            factory.setExpandEntityReferences(false);
            // This feature belongs to Xerces-style parsers. A parser that does not know it throws
            // ParserConfigurationException, which ends in the logged null return.
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            if (!file.exists()) {
                Document document = builder.newDocument();
                // A new document has only the root element, in the version's namespace and without
                // a prefix.
                document.appendChild(document.createElementNS(version.getNamespace(), ROOT));
                return new WebLogicWebDescriptor(file, document, true);
            }
            Document document = builder.parse(file);
            // A readable XML file with a different root element is treated as not a weblogic.xml,
            // and nothing is logged.
            if (!ROOT.equals(localName(document.getDocumentElement())))
                return null;
            return new WebLogicWebDescriptor(file, document, false);
        } catch (ParserConfigurationException e) {
            CorePlugin.getLevelLog().log(CorePlugin.createErrorStatus("Cannot read " + file, e));
        } catch (SAXException e) {
            CorePlugin.getLevelLog().log(CorePlugin.createErrorStatus("Cannot read " + file, e));
        } catch (IOException e) {
            CorePlugin.getLevelLog().log(CorePlugin.createErrorStatus("Cannot read " + file, e));
        }
        // Reached only after a logged read failure.
        return null;
    }

    public JspDescriptorElement getJspDescriptor() {
        Element jsp = getChild(mDocument.getDocumentElement(), JSP_DESCRIPTOR);
        if (jsp == null)
            return null;
        JspDescriptorElement descriptor = new JspDescriptorElement();
        // "true".equalsIgnoreCase(null) is false, so a missing debug element reads as false. Text
        // such as " TRUE " is trimmed and matches.
        descriptor.setDebug("true".equalsIgnoreCase(getChildText(jsp, DEBUG)));
        descriptor.setKeepGenerated("true".equalsIgnoreCase(getChildText(jsp, KEEPGENERATED)));
        descriptor.setWorkingDir(getChildText(jsp, WORKING_DIR));
        return descriptor;
    }

    public void setJspDescriptor(JspDescriptorElement descriptor) {
        Element root = mDocument.getDocumentElement();
        Element jsp = getChild(root, JSP_DESCRIPTOR);
        // A new jsp-descriptor goes before the first root child the schema lists after it, such as
        // context-root, or at the end.
        if (jsp == null)
            jsp = addChild(root, JSP_DESCRIPTOR, AFTER_JSP_DESCRIPTOR);
        // Every later jsp-descriptor child is a follower, so a new keepgenerated lands before any
        // of them.
        setChildText(jsp, KEEPGENERATED, String.valueOf(descriptor.isKeepGenerated()),
                JSP_CHILDREN.subList(1, JSP_CHILDREN.size()));
        if (descriptor.getWorkingDir() != null)
            setChildText(jsp, WORKING_DIR, descriptor.getWorkingDir(),
                    JSP_CHILDREN.subList(JSP_CHILDREN.indexOf(WORKING_DIR) + 1, JSP_CHILDREN.size()));
        // debug is last in the schema, so an empty follower list appends it at the end.
        setChildText(jsp, DEBUG, String.valueOf(descriptor.isDebug()), AFTER_NOTHING);
        // Set even when no value changed, so the next save always writes.
        mDirty = true;
    }

    /**
     * Although declared after setJspDescriptor, it is initialized when the class loads, before any
     * instance exists.
     */
    private static final List AFTER_NOTHING = Arrays.asList(new String[0]);

    public String getContextRoot() {
        return getChildText(mDocument.getDocumentElement(), CONTEXT_ROOT);
    }

    public void setContextRoot(String contextRoot) {
        // For example, with root children jsp-descriptor and servlet-descriptor, a new
        // context-root is inserted between them.
        setChildText(mDocument.getDocumentElement(), CONTEXT_ROOT, contextRoot, AFTER_CONTEXT_ROOT);
        mDirty = true;
    }

    /**
     * Writes the whole document in its own encoding (UTF-8 when it names none), creating the
     * file's folder if needed, and refreshes the workspace file when there is one.
     */
    public void saveIfNecessary(IProgressMonitor monitor) throws CoreException {
        // A clean descriptor makes no write and no refresh.
        if (!mDirty)
            return;
        try {
            // The absolute form is needed because a bare relative name has no parent File. The
            // mkdirs result is not checked; a failure shows up in the transform.
            mFile.getAbsoluteFile().getParentFile().mkdirs();
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // The XML declaration's encoding of a parsed file. It is null for a new document,
            // which is then written as UTF-8.
            String encoding = mDocument.getXmlEncoding();
            transformer.setOutputProperty(OutputKeys.ENCODING, encoding != null ? encoding : "UTF-8");
            transformer.transform(new DOMSource(mDocument), new StreamResult(mFile));
        } catch (TransformerException e) {
            // mDirty stays true, so a later call tries the write again.
            throw new CoreException(CorePlugin.createErrorStatus("Cannot write " + mFile, e));
        }
        mDirty = false;
        IFile file = getWorkspaceFile();
        if (file != null)
            file.refreshLocal(IResource.DEPTH_ZERO, monitor);
    }

    public IFile getWorkspaceFile() {
        // Outside a running platform there is no workspace to look in.
        if (!Platform.isRunning())
            return null;
        // Null when the path lies outside every workspace project.
        return ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(new Path(mFile.getAbsolutePath()));
    }

    public void dispose() {
        mDocument = null;
    }

    private static String localName(Node node) {
        // Falls back to the node name for nodes made without namespace support, which have no
        // local name.
        return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
    }

    /**
     * @return the first child element of parent with the local name, or null
     */
    private static Element getChild(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            // Matching by local name ignores the prefix, so "wls:debug" and "debug" both match
            // "debug".
            if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(localName(n)))
                return (Element) n;
        }
        return null;
    }

    /**
     * @return the trimmed text of the named child, or null when there is no such child
     */
    private static String getChildText(Element parent, String name) {
        Element child = getChild(parent, name);
        // The text includes that of any nested elements, with surrounding whitespace removed.
        return child == null ? null : child.getTextContent().trim();
    }

    /**
     * Sets the text of the named child, adding the child first when there is none.
     */
    private void setChildText(Element parent, String name, String text, List followers) {
        Element child = getChild(parent, name);
        // An existing child keeps its position; only a new one is placed by the follower list.
        if (child == null)
            child = addChild(parent, name, followers);
        // Replaces all of the child's content with a single text node.
        child.setTextContent(text);
    }

    /**
     * Adds a child element in the parent's namespace and prefix, before the first child whose
     * name is one of followers (the elements the schema puts after it), else at the end.
     */
    private Element addChild(Element parent, String name, List followers) {
        // Reuses the parent's prefix, so a root written as "wls:weblogic-web-app" gets
        // "wls:context-root".
        String qname = parent.getPrefix() != null ? parent.getPrefix() + ":" + name : name;
        Element child = mDocument.createElementNS(parent.getNamespaceURI(), qname);
        Node before = null;
        // The loop stops at the first follower, so the child goes directly before the earliest
        // sibling that must come after it.
        for (Node n = parent.getFirstChild(); n != null && before == null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && followers.contains(localName(n)))
                before = n;
        }
        // A null before makes insertBefore append at the end, which happens when no follower is
        // present.
        parent.insertBefore(child, before);
        return child;
    }
}
