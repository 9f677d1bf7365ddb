/*
 * Supplies starting server-wizard properties for a version-8.1 WebLogic domain derived from the
 * runtime's server root directory.
 */
package com.bea.wstudio.debugger;

import com.m7.util.DebugUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jst.server.generic.core.internal.GenericServerRuntime;
import org.eclipse.wst.server.core.IRuntime;
import org.eclipse.wst.server.core.IServerWorkingCopy;

public class Weblogic81ServerWizardFragment extends Weblogic9ServerWizardFragment {
	protected Map constructInitialProperties(IServerWorkingCopy server) {
		Map map = new HashMap();

		// If the server's runtime has no adapter, it falls back to the task model's "runtime"
		// object, first getAdapter, then loadAdapter.
		GenericServerRuntime runtime = (GenericServerRuntime)server.getRuntime().getAdapter(GenericServerRuntime.class);
		if (runtime==null) {
			IRuntime wc= (IRuntime)getTaskModel().getObject("runtime");
			runtime= (GenericServerRuntime)wc.getAdapter(GenericServerRuntime.class);
			if (runtime==null)
				runtime = (GenericServerRuntime)wc.loadAdapter(GenericServerRuntime.class, new NullProgressMonitor());
		}

		Map rtMap = runtime.getServerInstanceProperties();
		Iterator iter = rtMap.keySet().iterator();
		while (iter.hasNext()) {
			String key = (String) iter.next();
			// Runtime properties are printed only in debug builds.
			if (DebugUtil.isDebugBuild())
				System.out.println(key + "=" + rtMap.get(key));
		}
		
		String serverRootDirectory=(String)rtMap.get("serverRootDirectory");
		serverRootDirectory= serverRootDirectory.replace('\\', '/');
		map.put("serverRootDirectory", serverRootDirectory);

		// E.g. "C:\bea\weblogic81" becomes "C:/bea/weblogic81", the home is "C:/bea", and the
		// domain is "C:/bea/user_projects/domains/mydomain"; the root must contain a '/' after the
		// replacement.
		String beaHome = serverRootDirectory.substring(0, serverRootDirectory.lastIndexOf('/'));
		map.put("domainDirectory", beaHome+"/user_projects/domains/mydomain");
		
		map.put("serverName", "myserver");
		map.put("userName", "weblogic");
		map.put("passWord", "weblogic");

		// The start and stop scripts sit in the same fixed domain folder as domainDirectory.
		map.put("startScript",  beaHome+"/user_projects/domains/mydomain/startWeblogic.cmd");
		map.put("stopScript", beaHome+"/user_projects/domains/mydomain/stopWeblogic.cmd");

		// Default listen port and debug port, as strings.
		map.put("port", "7001");
		map.put("debugPort", "8453");

		return map;
	}
}
