/*
 * Base of the plug-ins a web application carries. WebAppPluginMetaData.createPlugin builds an
 * instance of this class or a subclass, then calls init, which records the web application that
 * getWebApp later returns.
 */
package com.m7.wide.webapp;

/**
 * A facility attached to a web application, such as JSP support or the Struts framework. A web
 * application hands out one instance per plug-in type, through {@link WebApp#getPlugin(String)},
 * and only for the types that apply to it (see {@link WebAppPluginMetaData}). A plug-in type that
 * needs more than the web application extends this class; it must have a
 * public no-argument constructor.
 */
public class WebAppPlugin {

    /** The web application the plug-in is attached to. */
    private WebApp mWebApp;

    /**
     * Attaches the plug-in to a web application. Called once, right after the plug-in is created.
     *
     * @param webApp the web application
     */
    public void init(WebApp webApp) {
        // Until init runs the field stays null, so getWebApp on a plug-in built outside
        // createPlugin returns null.
        mWebApp = webApp;
    }

    /**
     * Returns the web application the plug-in is attached to.
     *
     * @return the web application
     */
    public WebApp getWebApp() {
        return mWebApp;
    }
}
