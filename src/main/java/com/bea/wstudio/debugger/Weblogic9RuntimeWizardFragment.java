/*
 * Runtime wizard page that, before building its content, replaces a server root directory that no
 * longer exists with one found among the known homes. testIsBEAHome decides which install
 * directory a home offers; subclasses override it for other versions.
 */
package com.bea.wstudio.debugger;

import com.m7.wide.appserver.util.Environment;

import java.io.File;
import java.util.Map;
import java.util.StringTokenizer;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jst.server.generic.core.internal.GenericServerRuntime;
import org.eclipse.jst.server.generic.ui.internal.GenericServerRuntimeWizardFragment;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.wst.server.core.IRuntimeWorkingCopy;
import org.eclipse.wst.server.ui.wizard.IWizardHandle;

public class Weblogic9RuntimeWizardFragment extends GenericServerRuntimeWizardFragment {
	protected String testIsBEAHome(String home) {
		File file1 = new File(home, "weblogic90");
		File file2 = new File(home, "weblogic91");
		File file3 = new File(home, "weblogic92");
		// Preference order is 91, then 92, then 90; the first directory that exists is returned.
		if (file2.isDirectory())
			return file2.getAbsolutePath();
		if (file3.isDirectory())
			return file3.getAbsolutePath();
		if (file1.isDirectory())
			return file1.getAbsolutePath();
		return null;
	}

	public void createContent(Composite parent, IWizardHandle handle) {
		Map properties = null;
		if (getRuntimeDelegate()!=null) {
			properties = getRuntimeDelegate().getServerInstanceProperties();
			String serverRootDirectory = (String)properties.get("serverRootDirectory");
			// Discovery runs only when the stored root directory does not exist on disk.
			if (!new File(serverRootDirectory).exists()) {
				String beaHomeList = Environment.getInstance().getBeaHomeList(null);
				String beaHome = null;
				if (beaHomeList!=null) {
					// The list is split on ';' and the first home that passes testIsBEAHome wins;
					// backslashes are turned into '/'.
					StringTokenizer tokenizer = new StringTokenizer(beaHomeList, ";");
					while(tokenizer.hasMoreTokens()) {
						String home = tokenizer.nextToken();
						String ret = testIsBEAHome(home);
						if (ret!=null) {
							beaHome = ret.replace('\\','/');
							break;
						}
					}
				}
				// If no home qualifies, the stale property is left unchanged.
				if (beaHome!=null)
					properties.put("serverRootDirectory", beaHome);
			}
		}

		// The property adjustment happens before the superclass builds the page.
		super.createContent(parent, handle);
    }
 	
	private GenericServerRuntime getRuntimeDelegate() {
		IRuntimeWorkingCopy wc = (IRuntimeWorkingCopy)getTaskModel().getObject("runtime");
		// With no "runtime" object in the task model, no properties are adjusted.
		if (wc==null)
			return null;
		return (GenericServerRuntime)wc.loadAdapter(GenericServerRuntime.class, new NullProgressMonitor());
	}
}
