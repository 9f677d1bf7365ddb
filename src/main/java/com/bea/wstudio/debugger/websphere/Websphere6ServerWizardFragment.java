/*
 * Supplies the starting values of the new-server wizard page for one server profile.
 * constructInitialProperties reads the runtime's "wasHome" instance property to build the
 * configuration path, uses getHostName for the cell and node names, and fixes the server name,
 * port and manual-configuration settings.
 */
package com.bea.wstudio.debugger.websphere;

import com.bea.wstudio.debugger.GenericServerPropertiesWizardFragment;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jst.server.generic.core.internal.GenericServerRuntime;
import org.eclipse.wst.server.core.IServerWorkingCopy;

/**
 * Server step of the new-server wizard for WebSphere 6: the default profile of the runtime's
 * WebSphere home, its cell and node named after this host, server "server1" on port 9080.
 */
public class Websphere6ServerWizardFragment extends GenericServerPropertiesWizardFragment {

    protected Map constructInitialProperties(IServerWorkingCopy server) {
        HashMap map = new HashMap();
        GenericServerRuntime runtime = getGenericServerRuntime(server);
        String wasHome = (String) runtime.getServerInstanceProperties().get("wasHome");
        // A home of "/opt/was" gives "/opt/was/profiles/default/config".
        map.put("configRoot", wasHome + "/profiles/default/config");
        map.put("port", "9080");
        String hostname = getHostName();
        // For a host named "pc1", the cell is "pc1Node01Cell" and the node is "pc1Node01".
        map.put("wasCell", hostname + "Node01Cell");
        map.put("wasNode", hostname + "Node01");
        map.put("wasServer", "server1");
        // With manual configuration "false", the empty file value passes the editor's validate,
        // which requires the file only while this is "true".
        map.put("manualConfiguration", "false");
        map.put("manualConfigurationFile", "");
        return map;
    }

    /**
     * @return the short name of this host (WebSphere names its cell and node after it), or
     *         "localhost" when it cannot be found
     */
    protected String getHostName() {
        try {
            String name = InetAddress.getLocalHost().getHostName();
            // Only the part before the first dot is kept, so "pc1.lan" gives "pc1". A name with no
            // dot, or one that starts with a dot, is returned whole.
            int dot = name.indexOf('.');
            return dot > 0 ? name.substring(0, dot) : name;
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }
}
