package com.m7.wide.webapp;

import java.net.URL;
import java.util.List;

/**
 * Keeps, for each web application being run, the files that are hot deployed directly to the
 * running servers (files outside the deployed folders that the server must pick up when they
 * change). Entries are kept as paths relative to the web application's root.
 */
public interface RunManager {

    /**
     * Adds a file to the hot deploy list of a web application.
     *
     * @param webApp the web application
     * @param fileUrl the URL of the file
     */
    public void addToHotDeployList(WebApp webApp, URL fileUrl);

    /**
     * Removes a file from the hot deploy list of a web application.
     *
     * @param webApp the web application
     * @param fileUrl the URL of the file
     */
    public void removeFromHotDeployList(WebApp webApp, URL fileUrl);

    /**
     * Returns a copy of the hot deploy list of a web application.
     *
     * @param webApp the web application
     * @return the paths relative to the web application root; empty when there are none
     */
    public List getHotDeployList(WebApp webApp);

    /**
     * Drops the whole hot deploy list of a web application.
     *
     * @param webApp the web application
     */
    public void removeWebAppFromHotDeployList(WebApp webApp);
}
