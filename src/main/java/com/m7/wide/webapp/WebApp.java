/*
 * One web application built on a WebAppFolderMapper: the constructor fixes the web root URL from
 * the mapping at "/" and rejects a mapper that has none. Plug-ins are created lazily per type id
 * through WebAppPluginMetaData and cached in mPlugins, so each application holds at most one
 * plug-in per type. equals is not overridden here, so list lookups such as those in WebProject
 * compare by identity.
 */
package com.m7.wide.webapp;

import com.m7.wide.project.WebProject;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * A web application: a web root folder (the folder mapped to "/"), possibly completed by other
 * folders mapped to URIs of the application, that belongs to a {@link WebProject}. It stands on
 * plain folders on disk; the Eclipse side finds it through
 * {@link com.m7.wide.project.ProjectManager}. Each web root has one WebApp object for the life of
 * its project, so web applications may be told apart by identity.
 */
public class WebApp {

    /** The project holding the web application. */
    private final WebProject mProject;

    /** The URL of the web root folder, ending with '/'. */
    private final URL mRootUrl;

    /** The URI to folder mapping of the web application. */
    private final WebAppFolderMapper mFolderMapper;

    /** The plug-ins handed out so far, by type id. */
    private final Map mPlugins = new HashMap();

    /**
     * Creates a web application.
     *
     * @param project the project holding the web application
     * @param folderMapper the mapping of the application's URIs to folders; the folder it maps to
     *        "/" is the web root
     */
    public WebApp(WebProject project, WebAppFolderMapper folderMapper) {
        mProject = project;
        mFolderMapper = folderMapper;
        URL root = folderMapper.resolveUri("/");
        if (root == null) {
            throw new IllegalArgumentException("No folder is mapped to the web root");
        }
        // resolveUri gives a folder URL without a trailing '/' for "/", so the URL is rebuilt from
        // the file as a folder URL. For example, file:/ws/shop/WebContent becomes
        // file:/ws/shop/WebContent/, and relative URLs then resolve inside the web root rather
        // than beside it.
        mRootUrl = WebAppFolderMapper.toUrl(WebAppFolderMapper.toFile(root), true);
    }

    /**
     * Returns the project holding the web application.
     *
     * @return the project
     */
    public WebProject getProject() {
        return mProject;
    }

    /**
     * Returns the URL of the web root folder. It ends with '/', so that a URI of the application
     * resolves against it: {@code new URL(getRootUrl(), "WEB-INF/web.xml")}.
     *
     * @return the web root URL, for example file:/ws/shop/WebContent/
     */
    public URL getRootUrl() {
        return mRootUrl;
    }

    /**
     * Returns the mapping between the application's URIs and its source folders.
     *
     * @return the folder mapper
     */
    public WebAppFolderMapper getFolderMapper() {
        return mFolderMapper;
    }

    /**
     * Returns the plug-in of a type attached to this web application, creating it the first time
     * it is asked for.
     *
     * @param type the plug-in type id, for example "com.m7.webapp.plugin.jsp" or
     *        "com.m7.webapp.plugin.struts"
     * @return the plug-in, or null when the type is unknown or does not apply to this application
     *         (for example no WEB-INF/struts-config.xml for the Struts plug-in)
     */
    public synchronized WebAppPlugin getPlugin(String type) {
        WebAppPlugin plugin = (WebAppPlugin) mPlugins.get(type);
        if (plugin == null) {
            WebAppPluginMetaData metaData = WebAppPluginMetaData.getMetaDataByType(type);
            // A type that does not apply is not cached, so it is checked again on each call, and
            // the plug-in appears once the application gains the files it needs.
            if (metaData != null && metaData.appliesTo(this)) {
                plugin = metaData.createPlugin(this);
                mPlugins.put(type, plugin);
            }
        }
        return plugin;
    }

    /**
     * Returns the web root URL, so that a web application prints as its location.
     *
     * @return the web root URL
     */
    public String toString() {
        return mRootUrl.toString();
    }
}
