/*
 * Loads the presentation strings from one resource bundle when the class initializes and returns
 * them by key.
 */
package com.m7.wide.eclipse.debugger.ui;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Strings of the JSP debug model presentation, read from DebuggerMessages.properties.
 */
public class DebuggerMessages {

	private static final String BUNDLE_NAME = "com.m7.wide.eclipse.debugger.ui.DebuggerMessages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private DebuggerMessages() {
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
			// An unknown key "X" comes back as "!X!" instead of throwing.
			return '!' + key + '!';
		}
	}
}
