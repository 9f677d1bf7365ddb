package com.m7.wide.appserver.tomcat;

import com.m7.wide.appserver.DebugConfiguration;
import com.m7.wide.appserver.JspServices;
import com.m7.wide.appserver.LineMap;
import com.m7.wide.appserver.LineMapper;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.webapp.WebApp;

import java.net.URL;

/**
 * Maps Java lines on JSP lines.
 */
public class Tomcat40LineMapper implements LineMapper {

    /**
     * Constructor of Tomcat40LineMapper.
     *
     * @param server configuration to be used to interpret paths (used to find compiled JSP file)
     * @param debug configuration to be used to create the path.
     */
    public Tomcat40LineMapper(ServerConfiguration server, DebugConfiguration debug) {
        mDebugConfig = debug;
        mServerConfig = server;
        // Read once at construction. MAP_BUILDER_THROW defaults to false, and a non-Boolean value
        // fails the cast here.
        mThrowException = ((Boolean) mDebugConfig.getProperty(
                "MAP_BUILDER_THROW", Boolean.FALSE)).booleanValue();
    }

    /**
     * Builds a line map for corresponding paths.
     */
    public LineMap buildMap(String jspFilePath, String javaFilePath) {
        // A new builder per call. It gets this mapper so it can reach the web-app, file lookup and
        // JSP services.
        Tomcat40MapBuilder builder = new Tomcat40MapBuilder(this, jspFilePath, javaFilePath);
        return builder.buildMap(mThrowException);
    }

    /**
     * Gets the web-app being debugged.
     */
    public WebApp getWebApp() {
        return mDebugConfig.getWebApp();
    }

    /**
     * Locates the source file to be debugged
     *
     * @param jspFilePath file path of the jsp file.
     * @param javaFilePath file path of the java sources
     * @return the location of the file which has generated the "java file"
     */
    public URL findFile(String jspFilePath, String javaFilePath) {
        return mDebugConfig.findFile(jspFilePath, javaFilePath);
    }

    /**
     * Gets JSP-Services
     */
    public JspServices getJspServices() {
        // Resolved on each call from the server configuration, using this mapper's debug
        // configuration.
        return mServerConfig.getJspServices(mDebugConfig);
    }

    private DebugConfiguration mDebugConfig;
    private ServerConfiguration mServerConfig;

    private final boolean mThrowException;
}
