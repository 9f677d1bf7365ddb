/*
 * Fills in the initial server properties for a WebLogic 9 server from the runtime's server root
 * directory: the domain, server name, credentials, start and stop scripts and ports, all as
 * strings keyed by property id.
 */
package com.bea.wstudio.debugger;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jst.server.generic.core.internal.GenericServerRuntime;
import org.eclipse.wst.server.core.IServerWorkingCopy;

/**
 * Server step of the new-server wizard for WebLogic 9: fills in the default "base_domain" of the
 * runtime's BEA home, its "AdminServer", credentials, scripts and ports.
 */
public class Weblogic9ServerWizardFragment extends GenericServerPropertiesWizardFragment {

    /**
     * Derives the defaults from the runtime's server root directory, e.g. C:/bea/weblogic92 gives
     * the domain C:/bea/user_projects/domains/base_domain with its scripts in its bin folder.
     */
    protected Map constructInitialProperties(IServerWorkingCopy server) {
        Map map = new HashMap();
        GenericServerRuntime runtime = getGenericServerRuntime(server);
        Map rtMap = runtime.getServerInstanceProperties();
        // Backslashes become slashes first, so the parent folder can be found by the last '/' on
        // every platform.
        String serverRootDirectory = ((String) rtMap.get("serverRootDirectory")).replace('\\', '/');
        map.put("serverRootDirectory", serverRootDirectory);

        // beaHome is everything before the last slash, so a root given with a trailing slash
        // yields the root itself.
        String beaHome = serverRootDirectory.substring(0, serverRootDirectory.lastIndexOf('/'));
        String domain = beaHome + "/user_projects/domains/base_domain";
        map.put("domainDirectory", domain);

        map.put("serverName", "AdminServer");
        map.put("userName", "weblogic");
        map.put("passWord", "weblogic");

        // Scripts end in .cmd on Windows and .sh elsewhere, e.g. domain/bin/startWebLogic.sh on
        // Linux.
        String script = Platform.OS_WIN32.equals(Platform.getOS()) ? ".cmd" : ".sh";
        map.put("startScript", domain + "/bin/startWebLogic" + script);
        map.put("stopScript", domain + "/bin/stopWebLogic" + script);

        map.put("port", "7001");
        map.put("debugPort", "8453");
        return map;
    }
}
