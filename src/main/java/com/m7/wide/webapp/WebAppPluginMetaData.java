/*
 * Registry of the plug-in types a web application can carry, filled once by the static initializer
 * and read through getMetaDataByType. Each entry pairs a type id with an optional implementation
 * class name and a marker URI. appliesTo resolves the marker through the web application's folder
 * mapper and requires a regular file there. createPlugin builds the plug-in by reflection, or as a
 * plain WebAppPlugin when no class is given, and attaches it with init before returning it.
 */
package com.m7.wide.webapp;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Describes a type of {@link WebAppPlugin}: its type id, the class that implements it and the
 * file whose presence in a web application tells that the plug-in applies to it. The known types
 * are registered here:
 * <ul>
 * <li>"com.m7.webapp.plugin.jsp": JSP support ({@code com.m7.wide.jsp.JspPlugin}), present in
 * every Java web application (one with a WEB-INF/web.xml);</li>
 * <li>"com.m7.webapp.plugin.struts": the Struts framework, present in the web applications that
 * hold a WEB-INF/struts-config.xml.</li>
 * </ul>
 */
public class WebAppPluginMetaData {

    /** The registered types, by type id, in registration order. */
    private static final Map mTypes = new LinkedHashMap();

    static {
        // Runs once at class load, so both types are registered before any lookup can reach the
        // map.
        register(new WebAppPluginMetaData("com.m7.webapp.plugin.jsp",
                                          "com.m7.wide.jsp.JspPlugin", "/WEB-INF/web.xml"));
        // With a null class name, createPlugin builds a plain WebAppPlugin for the struts type.
        register(new WebAppPluginMetaData("com.m7.webapp.plugin.struts", null,
                                          "/WEB-INF/struts-config.xml"));
    }

    /** The type id. */
    private final String mType;

    /** The implementation class name, or null for a plain {@link WebAppPlugin}. */
    private final String mClassName;

    /** The web application URI of the file that marks the web applications using the type. */
    private final String mMarkerUri;

    /**
     * Creates the description of a plug-in type.
     *
     * @param type the type id
     * @param className the implementation class, or null for a plain {@link WebAppPlugin}
     * @param markerUri the URI (in the web application) of the file whose presence makes the type
     *        apply to a web application
     */
    private WebAppPluginMetaData(String type, String className, String markerUri) {
        mType = type;
        mClassName = className;
        mMarkerUri = markerUri;
    }

    /**
     * Adds a plug-in type to the registry.
     *
     * @param metaData the description of the type
     */
    private static void register(WebAppPluginMetaData metaData) {
        // Entries are keyed by type id, so a second entry with the same id replaces the first and
        // keeps the first one's place in the insertion order.
        mTypes.put(metaData.getType(), metaData);
    }

    /**
     * Returns the description of a plug-in type.
     *
     * @param type the type id, for example "com.m7.webapp.plugin.struts"
     * @return the description, or null when no such type is known
     */
    public static WebAppPluginMetaData getMetaDataByType(String type) {
        return (WebAppPluginMetaData) mTypes.get(type);
    }

    /**
     * Returns the type id.
     *
     * @return the type id
     */
    public String getType() {
        return mType;
    }

    /**
     * Tells whether the type applies to a web application: its marker file resolves to an
     * existing file through the web application's folder mapping.
     *
     * @param webApp the web application
     * @return true when the web application uses this type of plug-in
     */
    public boolean appliesTo(WebApp webApp) {
        URL url = webApp.getFolderMapper().resolveUri(mMarkerUri);
        // A null URL means the marker maps to no folder. Otherwise the URL is turned into a File,
        // and a directory or a missing path both give false.
        return url != null && WebAppFolderMapper.toFile(url).isFile();
    }

    /**
     * Creates a plug-in of this type attached to a web application.
     *
     * @param webApp the web application
     * @return the new plug-in
     * @throws IllegalStateException if the implementation class cannot be instantiated
     */
    public WebAppPlugin createPlugin(WebApp webApp) {
        WebAppPlugin plugin;
        if (mClassName == null) {
            plugin = new WebAppPlugin();
        } else {
            try {
                // The class needs a public no-argument constructor and must extend WebAppPlugin. A
                // missing class, a failing constructor or the wrong type (ClassCastException) all
                // end in the catch below.
                plugin = (WebAppPlugin) Class.forName(mClassName).newInstance();
            } catch (Exception e) {
                // Only the cause's toString goes into the message; the exception is not attached
                // as a cause.
                throw new IllegalStateException("Cannot create the web application plug-in "
                                                + mClassName + ": " + e);
            }
        }
        // Both branches reach init before the plug-in is returned, so a caller never gets an
        // unattached plug-in.
        plugin.init(webApp);
        return plugin;
    }
}
