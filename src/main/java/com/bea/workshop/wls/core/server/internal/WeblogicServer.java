/*
 * Keeps a WebLogic server's settings as server attributes: domain directory, server name,
 * administrator credentials and HTTP port. From them it derives what the launch delegate and the
 * behaviour read: server info, domain path, WebLogic home, credentials and the single HTTP port.
 * setDefaults fills the attributes of a new server, and each getter falls back to its own default
 * when an attribute is missing. The module methods accept only web modules and enterprise
 * applications and return an application's modules as its children, so publishing walks an EAR
 * down to its web modules.
 */
package com.bea.workshop.wls.core.server.internal;

import com.bea.workshop.wls.core.server.CredentialInfo;
import com.bea.workshop.wls.core.server.IWeblogicServer;
import com.bea.workshop.wls.core.server.ServerInfo;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jst.server.core.IEnterpriseApplication;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IRuntime;
import org.eclipse.wst.server.core.ServerPort;
import org.eclipse.wst.server.core.model.ServerDelegate;

/**
 * The server delegate of a WebLogic server: one server of a domain, reached on one HTTP port. It
 * takes web modules and enterprise applications.
 */
public class WeblogicServer extends ServerDelegate implements IWeblogicServer {
    /** Attribute: the domain directory. */
    public static final String PROP_DOMAIN_DIRECTORY = "domainDirectory";
    /** Attribute: the server's name in the domain. */
    public static final String PROP_SERVER_NAME = "serverName";
    /** Attribute: the administrator's user name. */
    public static final String PROP_USER_NAME = "userName";
    /** Attribute: the administrator's password. */
    public static final String PROP_PASSWORD = "passWord";
    /** Attribute: the HTTP listen port. */
    public static final String PROP_PORT = "port";

    /**
     * These are the module type ids compared with IModule.getModuleType().getId();
     * ServerLaunchUtils compares against the same two strings.
     */
    private static final String WEB_MODULE = "jst.web";
    private static final String EAR_MODULE = "jst.ear";

    /**
     * Sets the defaults of a new server: the "AdminServer" of a domain under the runtime's
     * user_projects/domains folder, on port 7001.
     */
    public void setDefaults(IProgressMonitor monitor) {
        setAttribute(PROP_SERVER_NAME, "AdminServer");
        setAttribute(PROP_USER_NAME, "weblogic");
        setAttribute(PROP_PASSWORD, "weblogic");
        setAttribute(PROP_PORT, 7001);
        // The runtime's location is the WebLogic home, and the default domain is its parent plus
        // user_projects/domains/base_domain. For example, a home /opt/wls/server_home gives
        // /opt/wls/user_projects/domains/base_domain. Without a runtime or a location the
        // attribute stays unset, and getDomainPath then yields an empty path.
        IRuntime runtime = getServer().getRuntime();
        if (runtime != null && runtime.getLocation() != null)
            setAttribute(PROP_DOMAIN_DIRECTORY, runtime.getLocation().removeLastSegments(1)
                    .append("user_projects/domains/base_domain").toString());
    }

    /**
     * The domain's name is the last segment of the domain directory.
     */
    public ServerInfo getServerInfo() {
        // The server name falls back to "AdminServer" like setDefaults. When the domain directory
        // is unset, the empty path has no last segment, so the domain name is null.
        return new ServerInfo(getAttribute(PROP_SERVER_NAME, "AdminServer"), getServer().getHost(),
                getDomainPath().lastSegment());
    }

    public IPath getDomainPath() {
        return new Path(getAttribute(PROP_DOMAIN_DIRECTORY, ""));
    }

    /**
     * The WebLogic home is the location of the server's runtime.
     */
    public IPath getWeblogicHome() {
        return getServer().getRuntime().getLocation();
    }

    public CredentialInfo getCredentialInfo() {
        return new CredentialInfo(getAttribute(PROP_USER_NAME, ""), getAttribute(PROP_PASSWORD, ""));
    }

    /**
     * @return the HTTP port, the only port
     */
    public ServerPort[] getServerPorts() {
        // The port attribute is read on every call, so the next launch sees a changed port; the
        // launch delegate takes element 0 as the port it polls.
        return new ServerPort[] { new ServerPort("http", "HTTP", getAttribute(PROP_PORT, 7001), "http") };
    }

    /**
     * Only web modules and enterprise applications can be added.
     */
    public IStatus canModifyModules(IModule[] add, IModule[] remove) {
        if (add != null) {
            for (int i = 0; i < add.length; i++) {
                // Only additions are checked and removals are always allowed; a single module of
                // another type rejects the whole change.
                String type = add[i].getModuleType().getId();
                if (!WEB_MODULE.equals(type) && !EAR_MODULE.equals(type))
                    return new Status(IStatus.ERROR, "com.m7.nitrox.debugger", 0,
                            "WebLogic server only supports web modules and enterprise applications", null);
            }
        }
        return Status.OK_STATUS;
    }

    /**
     * The children of an enterprise application are its modules; other modules have none.
     */
    public IModule[] getChildModules(IModule[] module) {
        // Only the last module of the path is asked for children, so the path [ear] yields the
        // EAR's modules. A web module, or an EAR without an IEnterpriseApplication adapter, yields
        // an empty array.
        IModule last = module[module.length - 1];
        if (EAR_MODULE.equals(last.getModuleType().getId())) {
            IEnterpriseApplication ear = (IEnterpriseApplication) last.loadAdapter(IEnterpriseApplication.class, null);
            if (ear != null)
                return ear.getModules();
        }
        return new IModule[0];
    }

    /**
     * A web module or enterprise application is its own root.
     */
    public IModule[] getRootModules(IModule module) {
        List roots = new ArrayList();
        String type = module.getModuleType().getId();
        if (WEB_MODULE.equals(type) || EAR_MODULE.equals(type))
            roots.add(module);
        return (IModule[]) roots.toArray(new IModule[roots.size()]);
    }

    /**
     * Modules are deployed by publishing; the server's module list is all there is to change.
     */
    public void modifyModules(IModule[] add, IModule[] remove, IProgressMonitor monitor) {
    }
}
