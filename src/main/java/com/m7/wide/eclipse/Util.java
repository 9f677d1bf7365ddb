/*
 * Maps between file URLs of the web application model and Eclipse workspace objects. URLs become
 * local files through WebAppFolderMapper and then IPaths, which are compared with project
 * locations. The Java project of a web application is found by its project name. Nothing is
 * cached, so every call reads the current workspace.
 */
package com.m7.wide.eclipse;

import com.m7.wide.project.ProjectManager;
import com.m7.wide.webapp.WebApp;
import com.m7.wide.webapp.WebAppFolderMapper;

import java.io.File;
import java.net.URL;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;

/**
 * Links the web application model to the Eclipse workspace: the workspace resources of file
 * URLs, the projects of web applications.
 */
public class Util {

    /**
     * Not to be instantiated.
     */
    private Util() {
    }

    /**
     * Tells whether a workspace project is a web project: it is open and holds a web root with
     * WEB-INF/web.xml.
     *
     * @param project the project
     * @return true for a web project
     */
    public static boolean isWebProject(IProject project) {
        // The test asks whether ProjectManager knows a project of the same name. isOpen is checked
        // first, so closed projects are never looked up.
        return project.isOpen()
            && ProjectManager.getProjectManager().getProject(project.getName()) != null;
    }

    /**
     * Returns the Java project holding a web application.
     *
     * @param webApp the web application
     * @return the Java project, or null when the project does not exist, is closed or has no Java
     *         nature
     */
    public static IJavaProject getJavaProjectFromWebApp(WebApp webApp) {
        // getProject returns a handle even for a name with no project; such a handle is not open,
        // so the method then returns null.
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(
            webApp.getProject().getProjectName());
        try {
            if (project.isOpen() && project.hasNature(JavaCore.NATURE_ID)) {
                return JavaCore.create(project);
            }
        } catch (CoreException e) {
            // a project whose natures cannot be read is no Java project
        }
        return null;
    }

    /**
     * Returns the workspace project holding a file.
     *
     * @param url the file URL
     * @return the open project whose folder holds the file (the deepest such folder), or null
     */
    public static IProject UrlToProject(URL url) {
        IPath path = new Path(WebAppFolderMapper.toFile(url).getPath());
        IProject[] projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
        IProject found = null;
        // foundLength starts at -1, so the first matching project is always taken. A later one
        // replaces it only when its location has more segments. For example, if /ws/a and /ws/a/b
        // both prefix /ws/a/b/x.jsp, /ws/a/b wins with 3 segments against 2.
        int foundLength = -1;
        for (int i = 0; i < projects.length; i++) {
            // Projects without a local location return null here and are skipped.
            IPath location = projects[i].getLocation();
            if (projects[i].isOpen() && location != null && location.isPrefixOf(path)
                && location.segmentCount() > foundLength) {
                found = projects[i];
                foundLength = location.segmentCount();
            }
        }
        return found;
    }

    /**
     * Returns the workspace resource of a file or folder. The resource may not exist yet in the
     * workspace (a file just written, before a refresh).
     *
     * @param project the project holding the file, or null to search the whole workspace
     * @param url the file URL
     * @return the file or folder resource, or null when no project (or not the given one) holds
     *         the location
     */
    public static IResource UrlToResource(IProject project, URL url) {
        File file = WebAppFolderMapper.toFile(url);
        IPath path = new Path(file.getPath());
        if (project != null) {
            IPath location = project.getLocation();
            if (location == null || !location.isPrefixOf(path)) {
                return null;
            }
            // This strips the project location from the path: location /ws/p and path
            // /ws/p/web/a.jsp give "web/a.jsp". setDevice(null) drops a drive letter that would
            // otherwise remain on the relative path.
            IPath relative = path.removeFirstSegments(location.segmentCount()).setDevice(null);
            // A path equal to the project location resolves to the project itself.
            if (relative.isEmpty()) {
                return project;
            }
            // isDirectory is false for a path that does not exist yet, so a missing path becomes a
            // file handle.
            return file.isDirectory() ? (IResource) project.getFolder(relative)
                                      : (IResource) project.getFile(relative);
        }
        IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
        // Without a project, the workspace root resolves the location, and these calls return null
        // when no project holds it.
        return file.isDirectory() ? (IResource) root.getContainerForLocation(path)
                                  : (IResource) root.getFileForLocation(path);
    }
}
