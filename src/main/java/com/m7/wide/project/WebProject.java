/*
 * Reads a project folder once, at construction, into lists of web applications and build-path
 * folders. The build path is read first because its source folders decide which module-file
 * mappings are dropped, and its output folders keep the folder search out of class folders. The
 * folder search runs only when the module file yields no web application with a web.xml. addWebApp
 * fills mWebApps and mContextRoots together, so an index into one is valid in the other.
 */
package com.m7.wide.project;

import com.m7.wide.jwebapp.JavaWebApp;
import com.m7.wide.webapp.WebApp;
import com.m7.wide.webapp.WebAppFolderMapper;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A project folder that holds one or more web applications, each with a web root holding
 * WEB-INF/web.xml. What the project holds is read from the files in its folder:
 * <ul>
 * <li>the WTP module file (.settings/org.eclipse.wst.common.component), when there is one, gives
 * the web application: its folders (the wb-resource elements: a source-path placed at a
 * deploy-path; Java source folders, which are compiled rather than deployed, are left out), its
 * context root (the context-root property; the project name by default);</li>
 * <li>otherwise each folder holding WEB-INF/web.xml is a web root: the project folder itself, or
 * else the folders below it (up to three levels down, hidden folders left out), in name order.
 * The first web application's context root is the project name, the others' the name of their
 * web root;</li>
 * <li>the Java build path (.classpath) gives the class folders (the output folders) and the
 * libraries (the lib entries).</li>
 * </ul>
 * It needs no workspace: {@link ProjectManager} makes one for each web project of the Eclipse
 * workspace, and a test can make one on any folder.
 */
public class WebProject {

    /** The WTP module file, relative to the project folder. */
    private static final String COMPONENT_FILE = ".settings/org.eclipse.wst.common.component";

    /** The Java build path file, relative to the project folder. */
    private static final String CLASSPATH_FILE = ".classpath";

    /** How many folder levels below the project folder are searched for web roots. */
    private static final int WEB_ROOT_DEPTH = 3;

    /** The project name. */
    private final String mProjectName;

    /** The project folder. */
    private final File mProjectFolder;

    /** The web applications, the first one being the main one. */
    private final List mWebApps = new ArrayList();

    /** The context roots of the web applications, in the order of {@link #mWebApps}. */
    private final List mContextRoots = new ArrayList();

    /** The Java source folders of the build path. */
    private final List<File> mSourceFolders = new ArrayList<File>();

    /** The output folders of the build path. */
    private final List<File> mClassFolders = new ArrayList<File>();

    /** The libraries of the build path. */
    private final List<File> mLibraries = new ArrayList<File>();

    /**
     * Reads a project folder.
     *
     * @param projectName the project name
     * @param projectFolder the project folder
     */
    public WebProject(String projectName, File projectFolder) {
        mProjectName = projectName;
        // The folder is made absolute so that ProjectManager's equals comparison and every File
        // built on it below use absolute paths.
        mProjectFolder = projectFolder.getAbsoluteFile();
        readClasspath();
        if (!readComponent()) {
            findWebRoots();
        }
    }

    /**
     * Reads the Java build path, when the project has one.
     */
    private void readClasspath() {
        Element root = parse(new File(mProjectFolder, CLASSPATH_FILE));
        if (root == null) {
            return;
        }
        NodeList entries = root.getElementsByTagName("classpathentry");
        for (int i = 0; i < entries.getLength(); i++) {
            Element entry = (Element) entries.item(i);
            String kind = entry.getAttribute("kind");
            String path = entry.getAttribute("path");
            // A src entry starting with "/" names another project, so it is not a source folder of
            // this one. A source entry's own output attribute adds a class folder besides the
            // default output entry, and addOnce keeps shared outputs single.
            if (kind.equals("src") && !path.startsWith("/")) {
                mSourceFolders.add(new File(mProjectFolder, path));
                String output = entry.getAttribute("output");
                if (output.length() > 0) {
                    addOnce(mClassFolders, resolvePath(output));
                }
            } else if (kind.equals("output")) {
                addOnce(mClassFolders, resolvePath(path));
            } else if (kind.equals("lib")) {
                addOnce(mLibraries, resolvePath(path));
            }
        }
    }

    /**
     * Reads the WTP module file, when the project has one with a web root holding
     * WEB-INF/web.xml.
     *
     * @return true when the file gave the web application
     */
    private boolean readComponent() {
        Element root = parse(new File(mProjectFolder, COMPONENT_FILE));
        if (root == null) {
            return false;
        }
        NodeList modules = root.getElementsByTagName("wb-module");
        for (int i = 0; i < modules.getLength(); i++) {
            Element module = (Element) modules.item(i);
            List mappings = new ArrayList();
            // Each module starts with the project name as its context root; a context-root
            // property overrides it, and when there are several the last one wins.
            String contextRoot = mProjectName;
            for (Node node = module.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                Element element = (Element) node;
                if (element.getNodeName().equals("wb-resource")) {
                    File folder = resolvePath(element.getAttribute("source-path"));
                    // contains relies on File.equals, which compares path strings. A source path
                    // written "/src" resolves to the same File as the build path's "src" entry, so
                    // that Java source mapping is dropped.
                    if (!mSourceFolders.contains(folder)) {
                        mappings.add(new WebAppFolderMapper.MappingInfo(
                            element.getAttribute("deploy-path"), folder));
                    }
                } else if (element.getNodeName().equals("property")
                           && element.getAttribute("name").equals("context-root")) {
                    contextRoot = trimSlashes(element.getAttribute("value"));
                }
            }
            WebAppFolderMapper mapper = new WebAppFolderMapper(mProjectName,
                (WebAppFolderMapper.MappingInfo[]) mappings.toArray(
                    new WebAppFolderMapper.MappingInfo[mappings.size()]));
            // A module with no mapping at "/" or no WEB-INF/web.xml is skipped, so a non-web
            // module adds nothing.
            if (hasDescriptor(mapper)) {
                addWebApp(mapper, contextRoot);
            }
        }
        // False when no module had a web.xml, which makes the constructor fall back to searching
        // the folders.
        return !mWebApps.isEmpty();
    }

    /**
     * Makes a web application of each folder holding WEB-INF/web.xml.
     */
    private void findWebRoots() {
        List found = new ArrayList();
        LinkedList level = new LinkedList();
        level.add(mProjectFolder);
        // The search goes level by level: depth 0 is the project folder and depths 1 to 3 are its
        // sub-folders. With WEB_ROOT_DEPTH 3, a web root at a/b/c is found but one at a/b/c/d is
        // not, because folders queued at the last level are never examined.
        for (int depth = 0; depth <= WEB_ROOT_DEPTH && !level.isEmpty(); depth++) {
            LinkedList next = new LinkedList();
            for (int i = 0; i < level.size(); i++) {
                File folder = (File) level.get(i);
                if (new File(folder, "WEB-INF/web.xml").isFile()) {
                    found.add(folder);
                    // A web root is not searched further, so a web root nested inside another one
                    // is never found; a project folder that is itself a web root gives only that
                    // one.
                    continue;
                }
                File[] children = folder.listFiles();
                if (children == null) {
                    continue;
                }
                // Sorting makes the order of found roots repeatable: shallower levels first, then
                // by name within each folder. That order decides which root becomes the main
                // application.
                Arrays.sort(children);
                for (int j = 0; j < children.length; j++) {
                    // Hidden folders such as .settings and the build-path output folders are not
                    // entered; an output folder matches only when its path string equals the
                    // child's.
                    if (children[j].isDirectory() && !children[j].getName().startsWith(".")
                        && !mClassFolders.contains(children[j])) {
                        next.add(children[j]);
                    }
                }
            }
            level = next;
        }
        for (int i = 0; i < found.size(); i++) {
            File webRoot = (File) found.get(i);
            WebAppFolderMapper mapper = new WebAppFolderMapper(mProjectName,
                new WebAppFolderMapper.MappingInfo[] {
                    new WebAppFolderMapper.MappingInfo("/", webRoot) });
            // The first root found takes the project name as its context root and the others take
            // their folder name. For example, with WebContent and admin/web, the contexts are the
            // project name and "web".
            addWebApp(mapper, i == 0 ? mProjectName : webRoot.getName());
        }
    }

    /**
     * Tells whether a mapping has a web root holding WEB-INF/web.xml.
     *
     * @param mapper the folder mapping
     * @return true when web.xml exists
     */
    private static boolean hasDescriptor(WebAppFolderMapper mapper) {
        // resolveUri("/") is non-null only when a mapping sits at "/", and that mapping contains
        // every URI, so the second resolveUri always gives a URL for toFile.
        return mapper.resolveUri("/") != null
            && WebAppFolderMapper.toFile(mapper.resolveUri("/WEB-INF/web.xml")).isFile();
    }

    /**
     * Adds a web application.
     *
     * @param mapper its folder mapping
     * @param contextRoot its context root
     */
    private void addWebApp(WebAppFolderMapper mapper, String contextRoot) {
        mWebApps.add(new JavaWebApp(this, mapper));
        mContextRoots.add(contextRoot);
    }

    /**
     * Resolves a path of the project's metadata: relative to the project folder, or, when it
     * starts with "/", relative to the project folder if it names this project (as the build path
     * writes it, "/name/...") or the folder itself (as the WTP module file writes it) and absolute
     * otherwise.
     *
     * @param path the path
     * @return the file
     */
    private File resolvePath(String path) {
        // For project shop in /ws/shop, "/shop/bin" gives /ws/shop/bin and "bin" gives
        // /ws/shop/bin. An existing absolute /opt/lib/x.jar, with no such path under the project,
        // stays as it is.
        String prefix = "/" + mProjectName + "/";
        if (path.startsWith(prefix)) {
            return new File(mProjectFolder, path.substring(prefix.length()));
        }
        File file = new File(path);
        // A leading-slash path is taken as project-relative when the project has it or nothing
        // exists at that absolute path. For example, "/WebContent" gives /ws/shop/WebContent
        // unless /WebContent exists and /ws/shop/WebContent does not.
        if (path.startsWith("/")
            && (!file.exists() || new File(mProjectFolder, path.substring(1)).exists())) {
            return new File(mProjectFolder, path.substring(1));
        }
        return file.isAbsolute() ? file : new File(mProjectFolder, path);
    }

    /**
     * Adds a file to a list unless it is there already.
     *
     * @param files the list
     * @param file the file
     */
    private static void addOnce(List<File> files, File file) {
        if (!files.contains(file)) {
            files.add(file);
        }
    }

    /**
     * Removes the leading and trailing slashes of a context root.
     *
     * @param contextRoot the context root, for example "/shop/"
     * @return the context root without them, for example "shop"
     */
    private static String trimSlashes(String contextRoot) {
        // Whitespace is trimmed first, then every leading and trailing slash, so " / " gives the
        // empty string for the server root.
        String result = contextRoot.trim();
        while (result.startsWith("/")) {
            result = result.substring(1);
        }
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * Parses a metadata file of the project, without fetching any DTD or schema.
     *
     * @param file the file
     * @return its root element, or null when the file is missing or not well-formed
     */
    private static Element parse(File file) {
        if (!file.isFile()) {
            return null;
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            // Every external entity, such as a DTD named in a DOCTYPE, resolves to empty input, so
            // parsing reads no other file and goes to no network.
            builder.setEntityResolver(new EntityResolver() {
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            // DefaultHandler ignores warnings and errors and throws on fatal errors, so a
            // malformed file ends in the catch below rather than being reported on the console.
            builder.setErrorHandler(new DefaultHandler());
            Document document = builder.parse(file);
            return document.getDocumentElement();
        } catch (Exception e) {
            // an unreadable or malformed file gives nothing
            return null;
        }
    }

    /**
     * Returns the project name.
     *
     * @return the name of the workspace project
     */
    public String getProjectName() {
        return mProjectName;
    }

    /**
     * Returns the project folder.
     *
     * @return the absolute project folder
     */
    public File getProjectFolder() {
        return mProjectFolder;
    }

    /**
     * Returns a web application of the project.
     *
     * @param index the index of the web application, 0 for the main one
     * @return the web application, or null when the project has no such one
     */
    public WebApp getWebApp(int index) {
        if (index < 0 || index >= mWebApps.size()) {
            return null;
        }
        return (WebApp) mWebApps.get(index);
    }

    /**
     * Tells whether the project holds a web application.
     *
     * @return true when there is at least one web root holding WEB-INF/web.xml
     */
    public boolean hasWebApps() {
        return !mWebApps.isEmpty();
    }

    /**
     * Returns the folder mapping of the main web application.
     *
     * @return the folder mapper, or null when the project holds no web application
     */
    public WebAppFolderMapper getFolderMapper() {
        WebApp webApp = getWebApp(0);
        return webApp == null ? null : webApp.getFolderMapper();
    }

    /**
     * Returns the context root of the main web application.
     *
     * @return the context root without slashes, for example "shop"; empty for the server root;
     *         the project name when the project holds no web application
     */
    public String getContextRoot() {
        // With no web application, the fallback is the same project name a module file uses by
        // default.
        return mContextRoots.isEmpty() ? mProjectName : (String) mContextRoots.get(0);
    }

    /**
     * Returns the context root of the web application whose web root is a folder.
     *
     * @param webRoot the web root folder
     * @return the context root without slashes, for example "shop"; empty for the server root;
     *         for a folder that is no web root of the project, the folder name
     */
    public String getRootContext(File webRoot) {
        File folder = webRoot.getAbsoluteFile();
        for (int i = 0; i < mWebApps.size(); i++) {
            WebApp webApp = (WebApp) mWebApps.get(i);
            // Each application's root URL is turned back into an absolute folder and compared, so
            // the argument may be relative. The matching index picks the context root from the
            // parallel list.
            if (WebAppFolderMapper.toFile(webApp.getRootUrl()).equals(folder)) {
                return (String) mContextRoots.get(i);
            }
        }
        return folder.getName();
    }

    /**
     * Returns the folder where the tools keep working files for a web application of the project
     * (outside the project): &lt;temp dir&gt;/wide-scratch/&lt;project name&gt;_&lt;hash of the
     * project folder&gt;, and a sub-folder named after the web root for every web application but
     * the main one.
     *
     * @param webApp the web application
     * @return the scratch folder (not created)
     */
    public File getScratchFolder(WebApp webApp) {
        // The hex hash of the project folder path keeps two projects of one name in different
        // folders apart. A hashCode of 255 gives the suffix ff, and a negative one such as -100
        // gives ffffff9c.
        File folder = new File(new File(System.getProperty("java.io.tmpdir"), "wide-scratch"),
                               mProjectName + "_"
                               + Integer.toHexString(mProjectFolder.getPath().hashCode()));
        // indexOf compares with equals. The main application at index 0, and an application not in
        // this project (index -1), both use the project's folder; every other application gets a
        // sub-folder named after its web root.
        int index = mWebApps.indexOf(webApp);
        if (index > 0) {
            folder = new File(folder, WebAppFolderMapper.toFile(webApp.getRootUrl()).getName());
        }
        return folder;
    }

    /**
     * Returns the class folders of the project: the output folders of its Java build path.
     *
     * @return the folders, possibly not built yet
     */
    public List<File> getClassFolders() {
        // These are read-only views of the live lists, which are filled only in the constructor,
        // so callers see fixed contents.
        return Collections.unmodifiableList(mClassFolders);
    }

    /**
     * Returns the libraries of the project's Java build path.
     *
     * @return the jar and zip files and class folders the build path names
     */
    public List<File> getLibraries() {
        return Collections.unmodifiableList(mLibraries);
    }
}
