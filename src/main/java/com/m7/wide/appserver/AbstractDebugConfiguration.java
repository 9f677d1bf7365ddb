/*
 * Base for a debug configuration that ties a web app to an application server. On construction it
 * clears a JSP compiler output folder kept per server and records that folder's path as
 * COMPILER_OUTPUT_DIR. It holds the server configuration and a list of file producers, which are
 * asked in order to find or reset generated Java files. It also reports the project classpath
 * without the app's own WEB-INF classes and libraries.
 */
package com.m7.wide.appserver;

import com.m7.util.FileUtil;
import com.m7.util.UrlUtil;
import com.m7.wide.LogMgr;
import com.m7.wide.jwebapp.JavaWebApp;
import com.m7.wide.webapp.WebApp;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;

import org.apache.commons.logging.Log;

public abstract class AbstractDebugConfiguration
    extends AbstractDebuggerElement implements DebugConfiguration {

    private static Log mLog = LogMgr.getLog("debugger.core"); //$NON-NLS-1$

    protected File mTempDir;
    /**
     * Nothing here adds producers; findFile and resetFile walk the list in insertion order.
     */
    protected LinkedList mProducers = new LinkedList();
    protected ServerConfiguration mServerConfig;
    protected ApplicationServer mApplicationServer;
    protected WebApp mWebApp;

    /**
     * Skips init, so COMPILER_OUTPUT_DIR stays unset and the web app and server stay null until
     * set elsewhere.
     */
    public AbstractDebugConfiguration() {
    }

    public AbstractDebugConfiguration(WebApp webApp, ApplicationServer appServer) {
        mWebApp = webApp;
        mApplicationServer = appServer;
        init();
    }

    /**
     * Needs a non-null web app and server; temp dir D, server id S and project folder "web" give
     * D/S/jsp_compiler/web. Old output is deleted so a session starts empty, and a failed delete
     * is only logged.
     */
    private void init() {
        String folderName = mWebApp.getProject().getProjectFolder().getName();
        File compilerOutputDir = new File(new File(new File(getTempDir(),
                                                           mApplicationServer.getUniqueId()),
                                                   "jsp_compiler"),
                                           folderName);

        if (compilerOutputDir.exists() && compilerOutputDir.isDirectory()) {
            try {
                FileUtil.deleteFolder(compilerOutputDir);
            } catch (IOException e) {
                mLog.debug(e);
            }
        }

        setProperty("COMPILER_OUTPUT_DIR", compilerOutputDir.toString()); //$NON-NLS-1$
    }

    public WebApp getWebApp() {
        return mWebApp;
    }

    public void setServerConfiguration(ServerConfiguration serverConfig) {
        mServerConfig = serverConfig;
    }

    public ServerConfiguration getServerConfiguration() {
        return mServerConfig;
    }

    public ApplicationServer getServer() {
        return mApplicationServer;
    }

    /**
     * The first producer that returns a non-null URL wins; with no producers or no hit the result
     * is null.
     */
    public URL findFile(String jspFile, String javaFile) {
        Iterator iter = mProducers.iterator();

        while (iter.hasNext()) {
            FileProducer producer = (FileProducer) iter.next();
            URL result = producer.findJavaFile(this, mServerConfig, jspFile,
                                               javaFile);

            if (result != null) {
                return result;
            }
        }

        return null;
    }

    /**
     * Created once under the project's scratch folder; the result of mkdirs is not checked.
     */
    public String getTempDir() {
        if (mTempDir == null) {
            WebApp webApp = getWebApp();
            mTempDir = new File(webApp.getProject().getScratchFolder(webApp),
                                ".m7debugger");
            mTempDir.mkdirs();
        }

        return mTempDir.getPath();
    }

    /**
     * Unlike findFile, every producer is reset, not just the first that knows the file.
     */
    public void resetFile(String jspFile, String javaFile) {
        Iterator iter = mProducers.iterator();

        while (iter.hasNext()) {
            FileProducer producer = (FileProducer) iter.next();
            producer.resetFile(this, mServerConfig, jspFile, javaFile);
        }
    }

    public Collection getProjectClasspath() {
        if (mWebApp instanceof JavaWebApp) {
            try {
                JavaWebApp javaWebApp = (JavaWebApp) mWebApp;
                Collection<File> files = javaWebApp.getClasspath();
                URL rootUrl = javaWebApp.getRootUrl();
                // Resolved relative to the root URL, so the root needs a trailing slash or its
                // last segment is replaced.
                URL classesUrl = new URL(rootUrl, "WEB-INF/classes");
                URL libUrl = new URL(rootUrl, "WEB-INF/lib");
                ArrayList classpath = new ArrayList();
                for (File file : files) {
                    URL fileUrl = file.toURI().toURL();

                    // Files under WEB-INF/classes or WEB-INF/lib are dropped; the rest keep their
                    // original order.
                    if (!UrlUtil.isParentUrl(classesUrl, fileUrl)
                        && !UrlUtil.isParentUrl(libUrl, fileUrl)) {
                        classpath.add(file);
                    }
                }

                return classpath;
            } catch (MalformedURLException e) {
                mLog.debug(e);
            }
        }

        // Reached for a non-Java web app or after a malformed URL is logged.
        return Collections.EMPTY_LIST;
    }
}
