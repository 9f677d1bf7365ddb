package com.bea.workshop.wls.core.server.internal;

import java.util.Map;

import org.eclipse.core.resources.IProject;

/**
 * Tells where the folders of a web project appear in its web application. Helpers are
 * contributed to the extension point named by {@link #EXTENSION_POINT_ID}, element "helper",
 * attribute "class".
 */
public interface IWebFolderMappingHelper {
    /** Id of the extension point that helpers are contributed to. */
    public static final String EXTENSION_POINT_ID = "com.m7.nitrox.debugger.webFolderMappingHelper";

    /**
     * @param project a web project
     * @return absolute folder path to web application URI (e.g. "/" or "/WEB-INF"); empty when the
     *         helper does not know the project
     */
    public Map<String, String> getFolderMapping(IProject project);
}
