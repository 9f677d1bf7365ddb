/*
 * Stand-in for org.jboss.web.tomcat.tc5.WebCtxLoader of JBoss 4.0 (tomcat55-service.jar of the Tomcat
 * service folder deploy/jbossweb-tomcat55.sar), which no registry serves: the web loader whose public
 * setWarURL(URL) NitroxCtxLoaderIssue renames to nitrox_setWarURL when it writes 0-wstudio-loader.jar
 * beside the jar. Only that method is here; nothing in the stand-in runs it.
 */
package org.jboss.web.tomcat.tc5;

import java.net.URL;

/**
 * The class loader setup of a web application that JBoss's Tomcat service deploys.
 */
public class WebCtxLoader
{
    /** The URL of the web application. */
    private URL mWarURL;

    /**
     * Sets the URL of the web application whose classes this loader loads.
     *
     * @param warURL the URL of the web application's folder
     */
    public void setWarURL(URL warURL)
    {
        mWarURL = warURL;
    }
}
