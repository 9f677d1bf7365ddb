/*
 * Looks up the Advisor view's strings in one resource bundle, loaded when the class is first used.
 */
package com.m7.wide.eclipse.debugger.ui.views.advisor;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Strings of the Advisor view, read from AdvisorMessages.properties; the view also hands the
 * bundle to its find/replace action.
 */
public class AdvisorMessages {

	private static final String BUNDLE_NAME = "com.m7.wide.eclipse.debugger.ui.views.advisor.AdvisorMessages"; //$NON-NLS-1$

	/**
	 * Loaded during class initialisation, so a missing bundle fails the first use of the class.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private AdvisorMessages() {
	}

	/**
	 * Returns the string stored under the key, or the key between '!' when it is missing.
	 * 
	 * @param key the message key
	 * @return the message
	 */
	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key "A.b" gives "!A.b!".
			return '!' + key + '!';
		}
	}
}
