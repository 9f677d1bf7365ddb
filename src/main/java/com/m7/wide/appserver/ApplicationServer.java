/*
 * Contract for an application server as a property-bearing debugger element: its name and unique
 * id, server and deployment controllers, a factory for server configurations, and
 * per-configuration JSP services.
 */
package com.m7.wide.appserver;

public interface ApplicationServer extends DebuggerElement {

    /**
     * Property names, each string equal to its constant's name.
     */
    public static final String JSR45_LINE_MAP = "JSR45_LINE_MAP"; //$NON-NLS-1$
    public static final String SOURCE_LINE_MAP = "SOURCE_LINE_MAP"; //$NON-NLS-1$
    public static final String HOT_DEPLOYMENT = "HOT_DEPLOYMENT"; //$NON-NLS-1$
    public static final String AVAILABLE = "AVAILABLE"; //$NON-NLS-1$

    public String getName();

    public String getUniqueId();

    public ServerController getServerController();

    public DeploymentController getDeploymentController();

    public ServerConfiguration createServerConfiguration();

    public JspServices getJspServices(ServerConfiguration serverConfig,
                                      DebugConfiguration config);
}
