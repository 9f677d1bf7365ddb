/*
 * Stand-in for WTP 2.0's org.eclipse.jst.server.tomcat.core.internal.TomcatConfiguration (not
 * served by any registry): the configuration files (server.xml and the rest of Tomcat's conf
 * folder) of a Tomcat server, kept in the server's configuration folder in the workspace.
 */
package org.eclipse.jst.server.tomcat.core.internal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jst.server.generic.core.internal.CorePlugin;
import org.eclipse.wst.server.core.ServerPort;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Tomcat configuration: server.xml as a DOM plus the other conf files as bytes.
 */
public class TomcatConfiguration {
    private static final String SERVER_XML = "server.xml"; //$NON-NLS-1$

    private Document mServerXml;
    /** file name to contents of the other conf files */
    private Map mOtherFiles = new LinkedHashMap();

    /**
     * Reads the configuration from a workspace folder.
     */
    public void load(IFolder folder, IProgressMonitor monitor) throws CoreException {
        try {
            folder.refreshLocal(IResource.DEPTH_ONE, monitor);
            IResource[] members = folder.members();
            mOtherFiles.clear();
            mServerXml = null;
            for (int i = 0; i < members.length; i++) {
                if (!(members[i] instanceof IFile))
                    continue;
                IFile file = (IFile) members[i];
                InputStream in = file.getContents(true);
                try {
                    if (SERVER_XML.equals(file.getName()))
                        mServerXml = parse(in);
                    else
                        mOtherFiles.put(file.getName(), readAll(in));
                } finally {
                    in.close();
                }
            }
        } catch (IOException e) {
            throw error("Cannot read the Tomcat configuration in " + folder.getFullPath(), e); //$NON-NLS-1$
        }
        if (mServerXml == null)
            throw error("No server.xml in " + folder.getFullPath(), null); //$NON-NLS-1$
    }

    /**
     * Reads the configuration from a folder of the file system, such as Tomcat's conf folder.
     */
    public void importFromPath(IPath path, IProgressMonitor monitor) throws CoreException {
        File[] files = path.toFile().listFiles();
        if (files == null)
            throw error("No Tomcat configuration folder at " + path, null); //$NON-NLS-1$
        mOtherFiles.clear();
        mServerXml = null;
        try {
            for (int i = 0; i < files.length; i++) {
                if (!files[i].isFile())
                    continue;
                InputStream in = new FileInputStream(files[i]);
                try {
                    if (SERVER_XML.equals(files[i].getName()))
                        mServerXml = parse(in);
                    else
                        mOtherFiles.put(files[i].getName(), readAll(in));
                } finally {
                    in.close();
                }
            }
        } catch (IOException e) {
            throw error("Cannot read the Tomcat configuration in " + path, e); //$NON-NLS-1$
        }
        if (mServerXml == null)
            throw error("No server.xml in " + path, null); //$NON-NLS-1$
    }

    /**
     * Writes the configuration into a workspace folder.
     */
    public void save(IFolder folder, IProgressMonitor monitor) throws CoreException {
        if (!folder.exists())
            folder.create(true, true, monitor);
        write(folder.getFile(SERVER_XML), serialize(mServerXml), monitor);
        for (Iterator it = mOtherFiles.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            write(folder.getFile((String) e.getKey()), (byte[]) e.getValue(), monitor);
        }
    }

    /**
     * Writes the configuration into a folder of the file system, with the document bases of the
     * workspace modules (relative ones) taken from the given folder.
     */
    public void writeTo(File confDir, File moduleDir) throws CoreException {
        confDir.mkdirs();
        try {
            Document doc = (Document) mServerXml.cloneNode(true);
            NodeList contexts = doc.getElementsByTagName("Context"); //$NON-NLS-1$
            for (int i = 0; i < contexts.getLength(); i++) {
                Element context = (Element) contexts.item(i);
                String docBase = context.getAttribute("docBase"); //$NON-NLS-1$
                if (context.hasAttribute("source") && !new File(docBase).isAbsolute()) //$NON-NLS-1$
                    context.setAttribute("docBase", new File(moduleDir, docBase).getAbsolutePath()); //$NON-NLS-1$
            }
            writeFile(new File(confDir, SERVER_XML), serialize(doc));
            for (Iterator it = mOtherFiles.entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                writeFile(new File(confDir, (String) e.getKey()), (byte[]) e.getValue());
            }
        } catch (IOException e) {
            throw error("Cannot write the Tomcat configuration to " + confDir, e); //$NON-NLS-1$
        }
    }

    /** @return the port of the first HTTP connector, or null */
    public ServerPort getMainPort() {
        for (Iterator it = getServerPorts().iterator(); it.hasNext();) {
            ServerPort port = (ServerPort) it.next();
            if ("HTTP".equals(port.getProtocol())) //$NON-NLS-1$
                return port;
        }
        return null;
    }

    /**
     * @return the shutdown port ("TCPIP") and a ServerPort for each Connector: protocol "SSL" for
     *         secure connectors, "AJP" for AJP connectors, else "HTTP"
     */
    public List getServerPorts() {
        List ports = new ArrayList();
        Element server = mServerXml.getDocumentElement();
        if (server.hasAttribute("port")) //$NON-NLS-1$
            ports.add(new ServerPort("server", "Tomcat admin port", toInt(server.getAttribute("port")), "TCPIP")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        NodeList connectors = mServerXml.getElementsByTagName("Connector"); //$NON-NLS-1$
        for (int i = 0; i < connectors.getLength(); i++) {
            Element c = (Element) connectors.item(i);
            String protocol = c.getAttribute("protocol"); //$NON-NLS-1$
            String kind;
            if (protocol.startsWith("AJP")) //$NON-NLS-1$
                kind = "AJP"; //$NON-NLS-1$
            else if ("true".equals(c.getAttribute("secure")) || "true".equals(c.getAttribute("SSLEnabled"))) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                kind = "SSL"; //$NON-NLS-1$
            else
                kind = "HTTP"; //$NON-NLS-1$
            ports.add(new ServerPort("connector" + i, kind + " connector", toInt(c.getAttribute("port")), kind)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
        return ports;
    }

    /** @return the WebModule list of the Contexts of the first Host, in file order */
    public List getWebModules() {
        List modules = new ArrayList();
        NodeList contexts = getHost().getElementsByTagName("Context"); //$NON-NLS-1$
        for (int i = 0; i < contexts.getLength(); i++) {
            Element c = (Element) contexts.item(i);
            modules.add(new WebModule(c.getAttribute("path"), c.getAttribute("docBase"), //$NON-NLS-1$ //$NON-NLS-2$
                    c.hasAttribute("source") ? c.getAttribute("source") : null, //$NON-NLS-1$ //$NON-NLS-2$
                    "true".equals(c.getAttribute("reloadable")))); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return modules;
    }

    /**
     * Adds a Context at the given position among the Host's contexts, or at the end for -1.
     */
    public void addWebModule(int index, WebModule module) {
        Element host = getHost();
        Element context = mServerXml.createElement("Context"); //$NON-NLS-1$
        setContext(context, module.getDocumentBase(), module.getPath(), module.isReloadable());
        if (module.getMemento() != null)
            context.setAttribute("source", module.getMemento()); //$NON-NLS-1$
        NodeList contexts = host.getElementsByTagName("Context"); //$NON-NLS-1$
        if (index >= 0 && index < contexts.getLength())
            host.insertBefore(context, contexts.item(index));
        else
            host.appendChild(context);
    }

    /** Changes the Context at the given index. */
    public void modifyWebModule(int index, String docBase, String path, boolean reloadable) {
        Element context = (Element) getHost().getElementsByTagName("Context").item(index); //$NON-NLS-1$
        setContext(context, docBase, path, reloadable);
    }

    /** Removes the Context at the given index. */
    public void removeWebModule(int index) {
        Element context = (Element) getHost().getElementsByTagName("Context").item(index); //$NON-NLS-1$
        context.getParentNode().removeChild(context);
    }

    private static void setContext(Element context, String docBase, String path, boolean reloadable) {
        context.setAttribute("docBase", docBase); //$NON-NLS-1$
        context.setAttribute("path", path); //$NON-NLS-1$
        context.setAttribute("reloadable", String.valueOf(reloadable)); //$NON-NLS-1$
    }

    private Element getHost() {
        return (Element) mServerXml.getElementsByTagName("Host").item(0); //$NON-NLS-1$
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static Document parse(InputStream in) throws IOException {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        } catch (Exception e) {
            throw new IOException("server.xml: " + e.getMessage()); //$NON-NLS-1$
        }
    }

    private static byte[] serialize(Document doc) throws CoreException {
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.INDENT, "yes"); //$NON-NLS-1$
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            t.transform(new DOMSource(doc), new StreamResult(out));
            return out.toByteArray();
        } catch (Exception e) {
            throw error("Cannot write server.xml", e); //$NON-NLS-1$
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;)
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void write(IFile file, byte[] content, IProgressMonitor monitor) throws CoreException {
        if (file.exists())
            file.setContents(new ByteArrayInputStream(content), true, true, monitor);
        else
            file.create(new ByteArrayInputStream(content), true, monitor);
    }

    private static void writeFile(File file, byte[] content) throws IOException {
        java.io.FileOutputStream out = new java.io.FileOutputStream(file);
        try {
            out.write(content);
        } finally {
            out.close();
        }
    }

    private static CoreException error(String message, Throwable t) {
        return new CoreException(new Status(IStatus.ERROR, CorePlugin.getPluginId(), 0, message, t));
    }
}
