/*
 * Hands out one WebProject per open workspace project that holds a web application, caching it by
 * project name in a single shared instance. Both public lookups end in the private synchronized
 * getProject(IProject). That method drops the cached entry when the project is closed, has no
 * location or holds no web application, and rebuilds it when the project's folder has changed.
 * Every caller therefore gets the same WebProject, and so the same WebApp objects, until the
 * project changes.
 */
package com.m7.wide.project;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;

/**
 * Finds the web projects of the Eclipse workspace: the open projects that hold a web
 * application (see {@link WebProject}). A project's WebProject, and so its web applications, are
 * made once and then handed out again, as long as the project stays open in the same folder.
 */
public class ProjectManager {

    /** The single instance. */
    private static ProjectManager mInstance;

    /** The web projects made so far, by project name. */
    private final Map mProjects = new HashMap();

    /**
     * Creates the manager.
     */
    private ProjectManager() {
    }

    /**
     * Returns the project manager of the workspace.
     *
     * @return the single instance
     */
    public static synchronized ProjectManager getProjectManager() {
        // The instance is made lazily under the class lock, so two first callers cannot each make
        // an instance and split the cache.
        if (mInstance == null) {
            mInstance = new ProjectManager();
        }
        return mInstance;
    }

    /**
     * Returns the web project of a workspace project.
     *
     * @param projectName the name of the workspace project
     * @return the web project, or null when no open project has that name or it holds no web
     *         application
     */
    public WebProject getProject(String projectName) {
        // The workspace root gives a project handle even for a name no project has; such a handle
        // is not open, so the private overload returns null for it.
        IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
        return getProject(root.getProject(projectName));
    }

    /**
     * Returns the web project of the workspace project in a folder.
     *
     * @param projectFolder the folder of the workspace project
     * @return the web project, or null when no open project is in that folder or it holds no web
     *         application
     */
    public WebProject getProject(File projectFolder) {
        File folder = projectFolder.getAbsoluteFile();
        IProject[] projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
        for (int i = 0; i < projects.length; i++) {
            IPath location = projects[i].getLocation();
            // Both sides are made absolute before equals, so a relative argument such as new
            // File("shop") still matches. The first project at that location wins, and a project
            // without a location is skipped.
            if (location != null && location.toFile().getAbsoluteFile().equals(folder)) {
                return getProject(projects[i]);
            }
        }
        return null;
    }

    /**
     * Returns the web project of a workspace project, making it the first time.
     *
     * @param project the workspace project
     * @return the web project, or null when the project is not open or holds no web application
     */
    private synchronized WebProject getProject(IProject project) {
        String name = project.getName();
        IPath location = project.getLocation();
        if (!project.isOpen() || location == null) {
            mProjects.remove(name);
            return null;
        }
        File folder = location.toFile().getAbsoluteFile();
        WebProject webProject = (WebProject) mProjects.get(name);
        // A cached entry is kept only while its folder matches; a project moved to another folder
        // gets a fresh WebProject, read again from disk.
        if (webProject == null || !webProject.getProjectFolder().equals(folder)) {
            webProject = new WebProject(name, folder);
            // A project without web.xml is not cached, so it is reread on every call and is picked
            // up as soon as a web root appears in it.
            if (!webProject.hasWebApps()) {
                mProjects.remove(name);
                return null;
            }
            mProjects.put(name, webProject);
        }
        return webProject;
    }
}
