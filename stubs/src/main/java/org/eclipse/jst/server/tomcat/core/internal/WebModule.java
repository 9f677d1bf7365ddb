/*
 * Stand-in for WTP 2.0's org.eclipse.jst.server.tomcat.core.internal.WebModule (not served by any
 * registry): a web application context of a Tomcat configuration.
 */
package org.eclipse.jst.server.tomcat.core.internal;

/**
 * A Context of server.xml: its path, document base, the id of the workspace module it serves
 * (its memento) and whether Tomcat reloads it on class changes.
 */
public class WebModule {
    private String mPath;
    private String mDocBase;
    private String mMemento;
    private boolean mReloadable;

    /**
     * @param path the context path, "" for the root context
     * @param docBase the document base
     * @param memento the id of the workspace module, or null for contexts of other origin
     * @param reloadable whether Tomcat reloads the context when classes change
     */
    public WebModule(String path, String docBase, String memento, boolean reloadable) {
        mPath = path;
        mDocBase = docBase;
        mMemento = memento;
        mReloadable = reloadable;
    }

    /** @return the context path */
    public String getPath() {
        return mPath;
    }

    /** @return the document base */
    public String getDocumentBase() {
        return mDocBase;
    }

    /** @return the id of the workspace module, or null */
    public String getMemento() {
        return mMemento;
    }

    /** @return whether Tomcat reloads the context when classes change */
    public boolean isReloadable() {
        return mReloadable;
    }
}
