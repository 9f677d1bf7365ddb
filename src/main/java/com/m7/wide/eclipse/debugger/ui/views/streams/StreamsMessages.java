/*
 * Looks up the Streams view's texts in a bundle that is loaded once, when the class initialises. A
 * missing key gives a marked key instead of an exception. A missing properties file makes class
 * initialisation itself fail.
 */
package com.m7.wide.eclipse.debugger.ui.views.streams;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Strings of the Streams view, read from StreamsMessages.properties; the view also hands the
 * bundle to its find/replace action.
 */
public class StreamsMessages {

	private static final String BUNDLE_NAME = "com.m7.wide.eclipse.debugger.ui.views.streams.StreamsMessages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private StreamsMessages() {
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
			// '!' + key concatenates as strings because key is a String; a missing key "title"
			// gives "!title!".
			return '!' + key + '!';
		}
	}
}
