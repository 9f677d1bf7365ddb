/*
 * Static helpers for the launch and debug code. findAllWebProject walks a server's modules, going
 * one level into enterprise applications, to collect web projects, and getFirstWebModuleInServer
 * picks the first. checkProjectBuildPath reports raw build path entries outside WEB-INF, and
 * confirmRemoteServerRunning probes a remote server's HTTP port. getFolderMapping asks contributed
 * helpers where project folders appear in the web application, and isSingleRootMapping and
 * resolveUri interpret that mapping. Nothing is kept between calls.
 */
package com.bea.workshop.wls.core.server.internal.util;

import com.bea.workshop.wls.core.server.CorePlugin;
import com.bea.workshop.wls.core.server.internal.IWebFolderMappingHelper;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jdt.core.IClasspathContainer;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.wst.common.componentcore.ComponentCore;
import org.eclipse.wst.common.componentcore.resources.IVirtualComponent;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.ServerPort;
import org.eclipse.wst.server.core.ServerUtil;

/**
 * What launching a server asks of the workspace: the web projects on a server, the class path
 * entries a web project reaches outside its WEB-INF, where its folders appear in the web
 * application, and whether a remote server answers.
 */
public final class ServerLaunchUtils {
    /**
     * These are the module type ids, the same strings that WeblogicServer accepts.
     */
    private static final String WEB_MODULE = "jst.web";
    private static final String EAR_MODULE = "jst.ear";
    private static final String WEB_INF = "WEB-INF";

    private ServerLaunchUtils() {
    }

    /**
     * @param server a server
     * @return the projects of the web modules on the server, root modules and the web modules of
     *         enterprise applications, each once, in the server's order
     */
    public static List findAllWebProject(IServer server) {
        List projects = new ArrayList();
        IModule[] modules = server.getModules();
        for (int i = 0; i < modules.length; i++) {
            String type = modules[i].getModuleType().getId();
            if (WEB_MODULE.equals(type)) {
                addProject(projects, modules[i].getProject());
            } else if (EAR_MODULE.equals(type)) {
                // The server is asked for the children of the one-element path [ear]. Only their
                // web modules are kept, and nested applications are not descended into.
                IModule[] children = server.getChildModules(new IModule[] { modules[i] }, null);
                for (int j = 0; children != null && j < children.length; j++) {
                    if (WEB_MODULE.equals(children[j].getModuleType().getId()))
                        addProject(projects, children[j].getProject());
                }
            }
        }
        return projects;
    }

    private static void addProject(List projects, IProject project) {
        // The list lookup keeps first-seen order and drops null projects. It also drops a project
        // that appears through two modules, e.g. a web project deployed alone and inside an EAR.
        if (project != null && !projects.contains(project))
            projects.add(project);
    }

    /**
     * @param server a server
     * @return the project of the first web module on the server, or null when it has none
     */
    public static IProject getFirstWebModuleInServer(IServer server) {
        List projects = findAllWebProject(server);
        return projects.isEmpty() ? null : (IProject) projects.get(0);
    }

    /**
     * Same as {@link #checkProjectBuildPath(IProject, boolean)} without the output folders.
     */
    public static String checkProjectBuildPath(IProject project) {
        return checkProjectBuildPath(project, false);
    }

    /**
     * Lists the build path entries of a web project that lie outside its WEB-INF folder: libraries
     * (workspace paths such as "/Proj/lib/a.jar", or absolute paths for files outside the
     * workspace), required projects ("/Other") and, when asked, output folders. The JRE is not
     * listed.
     *
     * @param project a web project
     * @param includeOutputFolders true to list the output folders outside WEB-INF too
     * @return the entries, one a line; empty when there is none, or the project is no Java web
     *         project
     */
    public static String checkProjectBuildPath(IProject project, boolean includeOutputFolders) {
        IVirtualComponent component = ComponentCore.createComponent(project);
        IJavaProject javaProject = JavaCore.create(project);
        // A project without a virtual component or an existing Java project has nothing to check
        // and yields the empty string.
        if (component == null || javaProject == null || !javaProject.exists())
            return "";
        // WEB-INF is taken in two forms: as a workspace path (e.g. /Proj/WebContent/WEB-INF) for
        // workspace entries, and as a file-system location for absolute library paths. The
        // location is null when the folder has none, and then only the workspace form is tested.
        IPath webInf = component.getRootFolder().getUnderlyingFolder().getFullPath().append(WEB_INF);
        IPath webInfLocation = component.getRootFolder().getUnderlyingFolder().getLocation();
        if (webInfLocation != null)
            webInfLocation = webInfLocation.append(WEB_INF);

        // A LinkedHashSet keeps build path order and reports a path reached through two entries
        // only once.
        Set paths = new LinkedHashSet();
        try {
            IClasspathEntry[] entries = javaProject.getRawClasspath();
            for (int i = 0; i < entries.length; i++) {
                IClasspathEntry entry = entries[i];
                switch (entry.getEntryKind()) {
                case IClasspathEntry.CPE_CONTAINER:
                    IClasspathContainer container = JavaCore.getClasspathContainer(entry.getPath(), javaProject);
                    // System containers such as the JRE are skipped; every other container
                    // contributes each of its entries.
                    if (container == null || container.getKind() == IClasspathContainer.K_SYSTEM
                            || container.getKind() == IClasspathContainer.K_DEFAULT_SYSTEM)
                        break;
                    IClasspathEntry[] contained = container.getClasspathEntries();
                    for (int j = 0; j < contained.length; j++)
                        paths.add(contained[j].getPath());
                    break;
                case IClasspathEntry.CPE_VARIABLE:
                    // A variable entry is replaced by the path it resolves to; a variable that
                    // cannot be resolved adds nothing.
                    IClasspathEntry resolved = JavaCore.getResolvedClasspathEntry(entry);
                    if (resolved != null)
                        paths.add(resolved.getPath());
                    break;
                case IClasspathEntry.CPE_LIBRARY:
                case IClasspathEntry.CPE_PROJECT:
                    paths.add(entry.getPath());
                    break;
                case IClasspathEntry.CPE_SOURCE:
                    // A source folder without its own output location uses the project's default
                    // output folder, so a folder such as /Proj/build/classes is reported once for
                    // all of them.
                    if (includeOutputFolders)
                        paths.add(entry.getOutputLocation() != null ? entry.getOutputLocation()
                                : javaProject.getOutputLocation());
                    break;
                }
            }
        } catch (CoreException e) {
            // A failure while reading the build path is logged, and the entries gathered so far
            // are still reported.
            CorePlugin.getLevelLog().log(e.getStatus());
        }

        StringBuffer ret = new StringBuffer();
        for (Iterator it = paths.iterator(); it.hasNext();) {
            IPath path = (IPath) it.next();
            // Prefix matching drops WEB-INF and everything below it, e.g.
            // /Proj/WebContent/WEB-INF/lib/a.jar, while /Proj/lib/b.jar stays. Entries are
            // separated by newlines with no trailing one.
            if (webInf.isPrefixOf(path) || (webInfLocation != null && webInfLocation.isPrefixOf(path)))
                continue;
            if (ret.length() > 0)
                ret.append('\n');
            ret.append(path.toString());
        }
        return ret.toString();
    }

    /**
     * Checks that the server of a remote launch answers: its HTTP port on the host of the
     * configuration's connect map (else the server's host) must take a connection.
     *
     * @param wc the launch configuration, naming the server by "server-id"
     * @throws CoreException when the server is not found or does not answer
     */
    public static void confirmRemoteServerRunning(ILaunchConfigurationWorkingCopy wc) throws CoreException {
        IServer server = ServerUtil.getServer(wc);
        if (server == null)
            throw new CoreException(new Status(IStatus.ERROR, CorePlugin.PLUGIN_ID, 0,
                    "The launch configuration names no server", null));
        Map connectMap = wc.getAttribute(IJavaLaunchConfigurationConstants.ATTR_CONNECT_MAP, (Map) null);
        // The connect map's hostname wins; a missing map, a missing key or an empty value falls
        // back to the server's host.
        String host = connectMap == null ? null : (String) connectMap.get("hostname");
        if (host == null || host.length() == 0)
            host = server.getHost();
        ServerPort[] ports = server.getServerPorts(null);
        // The first server port is taken as the HTTP port. The connection gets three seconds, and
        // any failure becomes a CoreException that names the host and port.
        int port = ports[0].getPort();
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), 3000);
        } catch (IOException e) {
            throw new CoreException(new Status(IStatus.ERROR, CorePlugin.PLUGIN_ID, 0,
                    "The remote server " + server.getName() + " is not running at " + host + ":" + port, e));
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Asks the helpers contributed to {@link IWebFolderMappingHelper#EXTENSION_POINT_ID} in turn;
     * the first non-empty mapping is the answer.
     *
     * @param project a web project
     * @return absolute folder path to web application URI; empty when no helper knows the project
     */
    public static Map<String, String> getFolderMapping(IProject project) {
        IExtensionRegistry registry = Platform.getExtensionRegistry();
        if (registry != null) {
            IConfigurationElement[] elements = registry.getConfigurationElementsFor(
                    IWebFolderMappingHelper.EXTENSION_POINT_ID);
            // Helpers are tried in registry order. A helper that cannot be created is logged and
            // skipped, and a null or empty map passes on to the next helper.
            for (int i = 0; i < elements.length; i++) {
                try {
                    IWebFolderMappingHelper helper = (IWebFolderMappingHelper) elements[i]
                            .createExecutableExtension("class");
                    Map<String, String> map = helper.getFolderMapping(project);
                    if (map != null && !map.isEmpty())
                        return map;
                } catch (CoreException e) {
                    CorePlugin.getLevelLog().log(e.getStatus());
                }
            }
        }
        // When there is no registry or no helper answers, a new empty map is returned, never null.
        return new HashMap<String, String>();
    }

    /**
     * @param folderMap a mapping from {@link #getFolderMapping(IProject)}
     * @return true when one folder makes the whole web application: the map has a single entry,
     *         mapped to "/"
     */
    public static boolean isSingleRootMapping(Map<String, String> folderMap) {
        // For example, {/ws/Proj/WebContent=/} is a single root, while adding
        // /ws/Proj/src=/WEB-INF/classes makes two entries and the answer false. An empty URI
        // counts as the root too.
        if (folderMap.size() != 1)
            return false;
        String uri = (String) folderMap.values().iterator().next();
        return "/".equals(uri) || "".equals(uri);
    }

    /**
     * Finds the folder a web application URI lies in: the mapping with the longest URI that is
     * the URI or a parent of it, plus the rest of the URI. A folder of the workspace is given as a
     * "platform:/resource/&lt;project&gt;/..." URL, any other as a file URL.
     *
     * @param folderMap a mapping from {@link #getFolderMapping(IProject)}
     * @param uri a URI of the web application, e.g. "/WEB-INF"
     * @return the URL, or null when no mapping holds the URI
     */
    public static URL resolveUri(Map<String, String> folderMap, String uri) {
        // The target and each mapped URI are made absolute so "WEB-INF" and "/WEB-INF" compare
        // alike. Among the mappings that prefix the target, the one with the most segments wins,
        // and on a tie the first one found in iteration order stays.
        IPath target = new Path(uri).makeAbsolute();
        String bestFolder = null;
        IPath bestUri = null;
        for (Iterator it = folderMap.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            IPath mapped = new Path((String) entry.getValue()).makeAbsolute();
            if (mapped.isPrefixOf(target) && (bestUri == null || mapped.segmentCount() > bestUri.segmentCount())) {
                bestUri = mapped;
                bestFolder = (String) entry.getKey();
            }
        }
        if (bestFolder == null)
            return null;
        // The rest of the URI after the chosen mapping is appended to its folder. With
        // /ws/Proj/src mapped to /WEB-INF/classes, the URI /WEB-INF/classes/a gives
        // /ws/Proj/src/a.
        IPath folder = new Path(bestFolder).append(target.removeFirstSegments(bestUri.segmentCount()));
        try {
            // The folder is treated as a file-system location. If the workspace has a container
            // there, the first one found gives a URL such as platform:/resource/Proj/src/a;
            // otherwise a file: URL is built from the path.
            IContainer[] containers = ResourcesPlugin.getWorkspace().getRoot().findContainersForLocation(folder);
            if (containers.length > 0)
                return new URL("platform:/resource" + containers[0].getFullPath().makeAbsolute().toString());
            return new File(folder.toOSString()).toURI().toURL();
        } catch (MalformedURLException e) {
            // A malformed URL is only logged at debug level and returns null, the same result as
            // when no mapping holds the URI.
            CorePlugin.getLevelLog().logDebug(e.toString());
            return null;
        }
    }
}
