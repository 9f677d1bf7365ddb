/*
 * Accepts a home only if it contains a "weblogic81" directory, and returns that directory's
 * absolute path.
 */
package com.bea.wstudio.debugger;

import java.io.File;

public class Weblogic8RuntimeWizardFragment extends Weblogic9RuntimeWizardFragment {
	protected String testIsBEAHome(String home) {
		File file1 = new File(home, "weblogic81");
		if (file1.isDirectory())
			return file1.getAbsolutePath();
		return null;
	}

}
