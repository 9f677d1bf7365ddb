/*
 * Reuses the version-6 runtime wizard page, but looks up the version-5 home.
 */
package com.bea.wstudio.debugger.websphere;

public class  Websphere5RuntimeWizardFragment extends Websphere6RuntimeWizardFragment{

	public Websphere5RuntimeWizardFragment() {
		super();
		WAS_VERSION = "5";
	}
}
