/*
 * Supplies the starting property values for a new version-5 server: the config root under the
 * runtime's wasHome, port 9080, the local host name as both cell and node, server1 as the server,
 * and manual configuration off.
 */
package com.bea.wstudio.debugger.websphere;

import com.m7.util.DebugUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jst.server.generic.core.internal.GenericServerRuntime;
import org.eclipse.wst.server.core.IRuntime;
import org.eclipse.wst.server.core.IServerWorkingCopy;

public class Websphere5ServerWizardFragment extends Websphere6ServerWizardFragment {
	protected Map constructInitialProperties(IServerWorkingCopy server) {
		HashMap map = new HashMap();
		IRuntime rtWorkingCopy = server.getRuntime();
		// See if we can get the details from the server's runtime
		GenericServerRuntime runtime = (GenericServerRuntime) rtWorkingCopy.getAdapter(GenericServerRuntime.class);
		if (null == runtime) {
			IRuntime wc = (IRuntime) getTaskModel().getObject("runtime");
			runtime = (GenericServerRuntime) wc.getAdapter(GenericServerRuntime.class);
			if (null == runtime) {
				runtime = (GenericServerRuntime) wc.loadAdapter(GenericServerRuntime.class, new NullProgressMonitor());
			}
		}
		Map rtMap = runtime.getServerInstanceProperties();
		Iterator iter = rtMap.keySet().iterator();
		// Debug builds print every runtime property as key=value; the map itself is not changed.
		while(iter.hasNext()){
			String key = (String)iter.next();
			if(DebugUtil.isDebugBuild())
				System.out.println(key + "="  + rtMap.get(key));
		}
		String serverRootDirectory = (String) rtMap.get("wasHome");
		map.put("configRoot",serverRootDirectory + "/config");
		map.put("port","9080");
		String hostname = getHostName();
		// Cell and node both default to the host name, so a host "devbox" gives cell and node
		// "devbox".
		map.put("wasCell",hostname);
		map.put("wasNode",hostname);
		map.put("wasServer","server1");
		map.put("manualConfiguration","false");
		map.put("manualConfigurationFile","");
		return map;
	}
}
