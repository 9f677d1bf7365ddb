/*
 * Stand-in for WTP 2.0's org.eclipse.jst.server.generic.servertype.definition.ServerRuntime, the
 * server-definition model of the generic server framework (not served by any registry). Written
 * from its callers in this project; it reads the project's own ".serverdef" XML format:
 *
 * <serverdef name="JBoss 4.0">
 *   <property id="serverRootDirectory" context="runtime" type="directory" label="..." default="..."/>
 *   <port no="${port}" name="HTTP" protocol="http"/>
 *   <classpath id="jboss"><archive path="${serverRootDirectory}/bin/run.jar"/></classpath>
 *   <start mainClass="..." workingDirectory="..." programArguments="..." vmParameters="..."
 *          classpath="jboss" debugPort="${debugPort}" external="${startScript}"/>
 *   <stop  ... same attributes as start .../>
 *   <module type="jst.web" publishDir="..." publisher="antpublisher"/>
 *   <publisher id="antpublisher"><data name="build.file" value="buildfiles/jboss.xml"/></publisher>
 * </serverdef>
 *
 * Getters return the text as written; getResolver().resolveProperties(text) replaces each
 * ${name} with the instance value of that property, or else its default.
 */
package org.eclipse.jst.server.generic.servertype.definition;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * A server definition read from a .serverdef file, bound to a set of instance property values.
 */
public class ServerRuntime {

    private String mName;
    private URL mBase;
    private List mProperties = new ArrayList();
    private List mPorts = new ArrayList();
    private Map mClasspaths = new HashMap();
    private List mModules = new ArrayList();
    private Map mPublishers = new HashMap();
    private Launch mStart;
    private Launch mStop;
    private Resolver mResolver;

    /**
     * Reads a definition.
     *
     * @param url where the .serverdef file is; relative file names in it are taken from here
     * @param instanceProperties the instance values that override the property defaults
     */
    public static ServerRuntime load(URL url, Map instanceProperties) throws IOException {
        InputStream in = url.openStream();
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document doc = builder.parse(in);
            ServerRuntime def = new ServerRuntime();
            def.mBase = url;
            def.read(doc.getDocumentElement());
            def.mResolver = new Resolver(def, instanceProperties);
            return def;
        } catch (ParserConfigurationException e) {
            throw new IOException(e.toString());
        } catch (SAXException e) {
            throw new IOException(url + ": " + e.getMessage());
        } finally {
            in.close();
        }
    }

    private void read(Element root) {
        mName = root.getAttribute("name");
        NodeList children = root.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node node = children.item(i);
            if (!(node instanceof Element))
                continue;
            Element el = (Element) node;
            String tag = el.getTagName();
            if ("property".equals(tag)) {
                mProperties.add(new Property(el.getAttribute("id"), el.getAttribute("label"),
                        el.getAttribute("type"), el.getAttribute("context"), el.getAttribute("default")));
            } else if ("port".equals(tag)) {
                mPorts.add(new Port(el.getAttribute("no"), el.getAttribute("name"), el.getAttribute("protocol")));
            } else if ("classpath".equals(tag)) {
                List archives = new ArrayList();
                NodeList list = el.getElementsByTagName("archive");
                for (int j = 0; j < list.getLength(); j++)
                    archives.add(((Element) list.item(j)).getAttribute("path"));
                mClasspaths.put(el.getAttribute("id"), archives);
            } else if ("start".equals(tag)) {
                mStart = new Launch(el);
            } else if ("stop".equals(tag)) {
                mStop = new Launch(el);
            } else if ("module".equals(tag)) {
                mModules.add(new Module(el.getAttribute("type"), el.getAttribute("publishDir"),
                        el.getAttribute("publisher")));
            } else if ("publisher".equals(tag)) {
                Map data = new HashMap();
                NodeList list = el.getElementsByTagName("data");
                for (int j = 0; j < list.getLength(); j++) {
                    Element d = (Element) list.item(j);
                    data.put(d.getAttribute("name"), d.getAttribute("value"));
                }
                mPublishers.put(el.getAttribute("id"), data);
            }
        }
    }

    /** @return the display name of the server definition */
    public String getName() {
        return mName;
    }

    /** @return the location of the .serverdef file, the base of relative file names in it */
    public URL getBase() {
        return mBase;
    }

    /** @return the {@link Property} list in file order */
    public List getProperties() {
        return mProperties;
    }

    /** @return the {@link Port} list in file order */
    public List getPorts() {
        return mPorts;
    }

    /** @return the archive paths of the class path with the given id, empty if none */
    public List getClasspath(String id) {
        List cp = (List) mClasspaths.get(id);
        return cp == null ? new ArrayList() : cp;
    }

    /** @return the start element, or null */
    public Launch getStart() {
        return mStart;
    }

    /** @return the stop element, or null */
    public Launch getStop() {
        return mStop;
    }

    /** @return the module element for a module type id such as "jst.web", or null */
    public Module getModule(String type) {
        for (Iterator it = mModules.iterator(); it.hasNext();) {
            Module m = (Module) it.next();
            if (m.getType().equals(type))
                return m;
        }
        return null;
    }

    /** @return the name/value data of the publisher with this id, empty if none */
    public Map getPublisherData(String id) {
        Map data = (Map) mPublishers.get(id);
        return data == null ? new HashMap() : data;
    }

    /** @return the resolver bound to this definition's properties and the instance values */
    public Resolver getResolver() {
        return mResolver;
    }

    /**
     * A property of the definition.
     */
    public static class Property {
        private String mId, mLabel, mType, mContext, mDefault;

        Property(String id, String label, String type, String context, String def) {
            mId = id;
            mLabel = label;
            mType = type;
            mContext = context;
            mDefault = def;
        }

        /** @return the property id, the key in the instance property maps */
        public String getId() {
            return mId;
        }

        /** @return the label shown beside the field */
        public String getLabel() {
            return mLabel.length() > 0 ? mLabel : mId;
        }

        /** @return "string", "directory", "file" or "boolean" */
        public String getType() {
            return mType;
        }

        /** @return "runtime" or "server": whose instance map holds the value */
        public String getContext() {
            return mContext;
        }

        /** @return the default value */
        public String getDefault() {
            return mDefault;
        }
    }

    /**
     * A port the server listens on.
     */
    public static class Port {
        private String mNo, mName, mProtocol;

        Port(String no, String name, String protocol) {
            mNo = no;
            mName = name;
            mProtocol = protocol;
        }

        /** @return the port number text, e.g. "${port}" */
        public String getNo() {
            return mNo;
        }

        /** @return the port name */
        public String getName() {
            return mName;
        }

        /** @return the protocol, e.g. "http" */
        public String getProtocol() {
            return mProtocol;
        }
    }

    /**
     * How to start or stop the server.
     */
    public static class Launch {
        private String mMainClass, mWorkingDirectory, mProgramArguments, mVmParameters, mClasspath,
                mDebugPort, mExternal;

        Launch(Element el) {
            mMainClass = el.getAttribute("mainClass");
            mWorkingDirectory = el.getAttribute("workingDirectory");
            mProgramArguments = el.getAttribute("programArguments");
            mVmParameters = el.getAttribute("vmParameters");
            mClasspath = el.getAttribute("classpath");
            mDebugPort = el.getAttribute("debugPort");
            mExternal = el.getAttribute("external");
        }

        /** @return the main class of the Java process */
        public String getMainClass() {
            return mMainClass;
        }

        /** @return the working directory */
        public String getWorkingDirectory() {
            return mWorkingDirectory;
        }

        /** @return the program arguments */
        public String getProgramArguments() {
            return mProgramArguments;
        }

        /** @return the VM arguments */
        public String getVmParameters() {
            return mVmParameters;
        }

        /** @return the id of the class path element to run with */
        public String getClasspathReference() {
            return mClasspath;
        }

        /** @return the JDWP port the server listens on when it runs in debug mode */
        public String getDebugPort() {
            return mDebugPort;
        }

        /** @return the command line of an external script (external servers), or "" */
        public String getExternal() {
            return mExternal;
        }
    }

    /**
     * Where modules of one type are published, and by which publisher.
     */
    public static class Module {
        private String mType, mPublishDir, mPublisher;

        Module(String type, String publishDir, String publisher) {
            mType = type;
            mPublishDir = publishDir;
            mPublisher = publisher;
        }

        /** @return the module type id */
        public String getType() {
            return mType;
        }

        /** @return the publish folder */
        public String getPublishDir() {
            return mPublishDir;
        }

        /** @return the publisher id */
        public String getPublisherReference() {
            return mPublisher;
        }
    }

    /**
     * Replaces ${name} references with property values.
     */
    public static class Resolver {
        private Map mValues = new HashMap();

        Resolver(ServerRuntime def, Map instanceProperties) {
            for (Iterator it = def.mProperties.iterator(); it.hasNext();) {
                Property p = (Property) it.next();
                mValues.put(p.getId(), p.getDefault());
            }
            if (instanceProperties != null) {
                for (Iterator it = instanceProperties.entrySet().iterator(); it.hasNext();) {
                    Map.Entry e = (Map.Entry) it.next();
                    if (e.getKey() instanceof String && e.getValue() instanceof String)
                        mValues.put(e.getKey(), e.getValue());
                }
            }
        }

        /** @return every property value the resolver knows, defaults overridden by instance values */
        public Map getValues() {
            return mValues;
        }

        /**
         * Replaces each ${name} whose name is a known property, again in the replaced text, so a
         * value may refer to other properties. Unknown references are kept. Null gives null.
         */
        public String resolveProperties(String text) {
            if (text == null)
                return null;
            String result = text;
            // a bound on the passes stops self-referring values
            for (int pass = 0; pass < 16; pass++) {
                String next = resolveOnce(result);
                if (next.equals(result))
                    break;
                result = next;
            }
            return result;
        }

        private String resolveOnce(String text) {
            StringBuffer buf = new StringBuffer();
            int pos = 0;
            while (true) {
                int start = text.indexOf("${", pos);
                int end = start < 0 ? -1 : text.indexOf('}', start);
                if (end < 0) {
                    buf.append(text.substring(pos));
                    return buf.toString();
                }
                String name = text.substring(start + 2, end);
                buf.append(text.substring(pos, start));
                Object value = mValues.get(name);
                buf.append(value != null ? value.toString() : text.substring(start, end + 1));
                pos = end + 1;
            }
        }
    }
}
