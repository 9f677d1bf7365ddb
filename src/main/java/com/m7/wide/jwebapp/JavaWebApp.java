/*
 * Ties a web project to its Java side: a deployment descriptor cached from WEB-INF/web.xml and a
 * class loader over the project and WEB-INF class path. getAppConfig and fileChanged share
 * mAppConfig under the instance lock: fileChanged only drops the cached descriptor, and the next
 * getAppConfig reads it again. getAppClassLoader builds its loader once from getClasspath, which
 * assembles entries freshly on each call.
 */
package com.m7.wide.jwebapp;

import com.m7.wide.jwebapp.config.WebAppConfigDoc;
import com.m7.wide.project.WebProject;
import com.m7.wide.webapp.WebApp;
import com.m7.wide.webapp.WebAppFolderMapper;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A Java web application: a web application with a deployment descriptor (WEB-INF/web.xml) and
 * Java classes (WEB-INF/classes, the jars of WEB-INF/lib and the class folders and libraries of
 * its project).
 */
public class JavaWebApp extends WebApp {

    /** The deployment descriptor read last, or null when it must be read again. */
    private WebAppConfigDoc mAppConfig;

    /** The modification time of web.xml when it was read last. */
    private long mAppConfigStamp;

    /** The class loader over the application's class path, created on first use. */
    private ClassLoader mAppClassLoader;

    /**
     * Creates a Java web application.
     *
     * @param project the project holding the web application
     * @param folderMapper the mapping of the application's URIs to folders
     */
    public JavaWebApp(WebProject project, WebAppFolderMapper folderMapper) {
        super(project, folderMapper);
    }

    /**
     * Returns the deployment descriptor, read from WEB-INF/web.xml. It is read again when the file
     * has changed since, or after {@link #fileChanged(URL, int)} reported a change to it.
     *
     * @return the deployment descriptor; it declares nothing when web.xml is missing
     */
    public synchronized WebAppConfigDoc getAppConfig() {
        // The URL is resolved on every call, so a changed folder mapping can point to a different
        // web.xml.
        URL url = getFolderMapper().resolveUri("/WEB-INF/web.xml");
        File file = WebAppFolderMapper.toFile(url);
        // There are three triggers for a fresh read: nothing is cached (first call or after
        // fileChanged), the modification time differs, or the URL differs. File.lastModified gives
        // 0 for a missing file, so a missing web.xml is read once as an empty descriptor and read
        // again once the file appears.
        if (mAppConfig == null || file.lastModified() != mAppConfigStamp
            || !url.equals(mAppConfig.getDocumentUrl())) {
            mAppConfigStamp = file.lastModified();
            mAppConfig = new WebAppConfigDoc(url, file);
        }
        return mAppConfig;
    }

    /**
     * Reports a change to a file or folder of the application. A change to web.xml, or to a
     * folder holding it (such as the web root), makes the next {@link #getAppConfig()} read the
     * descriptor again.
     *
     * @param url the URL of the changed file or folder
     * @param changeKind the kind of change (ignored: any change counts)
     */
    public synchronized void fileChanged(URL url, int changeKind) {
        // With nothing cached there is nothing to drop.
        if (mAppConfig == null) {
            return;
        }
        String changed = WebAppFolderMapper.toFile(url).getPath();
        String config = WebAppFolderMapper.toFile(mAppConfig.getDocumentUrl()).getPath();
        // The separator is appended before the prefix test, so a sibling with a shared prefix does
        // not match. A change to "/w/WEB-INF" drops "/w/WEB-INF/web.xml"; a change to "/w/WEB"
        // does not. A path that already ends in the separator, such as a root, is used as it is.
        if (config.equals(changed) || config.startsWith(changed.endsWith(File.separator)
                                                        ? changed : changed + File.separator)) {
            mAppConfig = null;
        }
    }

    /**
     * Returns the class path of the application: the class folders of its project, then
     * WEB-INF/classes and the jars and zips of WEB-INF/lib (by name), then the libraries of its
     * project. Only existing files are listed.
     *
     * @return the class path entries
     */
    public List<File> getClasspath() {
        // Each entry is checked with contains before it is added, so a file listed twice appears
        // once, at its first position. This order decides which copy of a class the loader finds.
        List<File> classpath = new ArrayList<File>();
        addExisting(classpath, getProject().getClassFolders());
        File classes = WebAppFolderMapper.toFile(getFolderMapper().resolveUri("/WEB-INF/classes"));
        // WEB-INF/classes is added only when it is a directory.
        if (classes.isDirectory() && !classpath.contains(classes)) {
            classpath.add(classes);
        }
        File lib = WebAppFolderMapper.toFile(getFolderMapper().resolveUri("/WEB-INF/lib"));
        // listFiles returns null when lib is missing or is not a directory, which leaves out all
        // jars.
        File[] jars = lib.listFiles();
        if (jars != null) {
            // Sorting by path gives an order that does not depend on the order the file system
            // lists entries in.
            Arrays.sort(jars);
            for (int i = 0; i < jars.length; i++) {
                // Lower-casing also accepts ".JAR" or ".Zip" names. isFile skips folders that
                // carry such names.
                String name = jars[i].getName().toLowerCase();
                if (jars[i].isFile() && (name.endsWith(".jar") || name.endsWith(".zip"))
                    && !classpath.contains(jars[i])) {
                    classpath.add(jars[i]);
                }
            }
        }
        addExisting(classpath, getProject().getLibraries());
        return classpath;
    }

    /**
     * Appends the existing files of a list that the class path does not hold yet.
     *
     * @param classpath the class path being built
     * @param files the files to add
     */
    private static void addExisting(List<File> classpath, List<File> files) {
        // Missing files and duplicates are dropped; the remaining files keep their relative order.
        for (File file : files) {
            if (file.exists() && !classpath.contains(file)) {
                classpath.add(file);
            }
        }
    }

    /**
     * Returns a class loader over the application's class path ({@link #getClasspath()}), created
     * the first time it is asked for. Classes it cannot find come from the loader of this class.
     *
     * @return the application class loader
     */
    public synchronized ClassLoader getAppClassLoader() {
        // The loader is built once. Nothing in this class resets mAppClassLoader, so later changes
        // to the class path are not seen by this loader.
        if (mAppClassLoader == null) {
            List<File> classpath = getClasspath();
            List<URL> urls = new ArrayList<URL>();
            for (File file : classpath) {
                try {
                    urls.add(file.toURI().toURL());
                } catch (MalformedURLException e) {
                    // a file path always forms a URL
                }
            }
            // URLClassLoader asks this parent first and searches the listed URLs only for classes
            // the parent cannot load.
            mAppClassLoader = new URLClassLoader(urls.toArray(new URL[urls.size()]),
                                                 JavaWebApp.class.getClassLoader());
        }
        return mAppClassLoader;
    }
}
