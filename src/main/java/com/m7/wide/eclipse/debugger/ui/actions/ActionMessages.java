/*
 * Wraps one resource bundle that is loaded when the class initializes, so a missing bundle shows
 * up when the class is first used, not on each lookup.
 */
package com.m7.wide.eclipse.debugger.ui.actions;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Strings of the debugger actions, read from ActionMessages.properties.
 */
public class ActionMessages {

	private static final String BUNDLE_NAME = "com.m7.wide.eclipse.debugger.ui.actions.ActionMessages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private ActionMessages() {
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
			// key is a String, so '+' here is string concatenation, not char arithmetic: a missing
			// key foo comes back as !foo!, which is visible in the UI.
			return '!' + key + '!';
		}
	}
}
