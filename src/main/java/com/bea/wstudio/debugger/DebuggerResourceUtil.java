package com.bea.wstudio.debugger;

import com.m7.wide.ResourceUtil;

import java.util.ResourceBundle;

/**
 * Utility functions for handling resources, specifically around i18n.
 */
public class DebuggerResourceUtil extends ResourceUtil {
	/*
	 * Singleton instance
	 */
	private static DebuggerResourceUtil instance = null;

	/**
	 * Get global static ResourceUtil object.
	 * 
	 * @return Pointer to ResourceUtil
	 */
	public synchronized static DebuggerResourceUtil getInstance() {
		// Lazy creation is safe across threads only because the whole method is synchronized.
		if (instance == null) {
			instance = new DebuggerResourceUtil();
		}
		return instance;
	}

	/**
	 * Get the i18n message for a resource bundle.  This is simple 
	 * string i18n, does not do anything with arguments.  For simple
	 * substitution, just utilize the MessageFormat class.
	 * 
	 * @param baseName	Base name of the resource bundle
	 * @param key		Key to use to get message.
	 * @return			The message (String)
	 */
	public String getMessage(String baseName, String key) {		
		ResourceBundle rb = null;
		// The bundle is looked up on every call with the default locale. A missing bundle or key
		// throws MissingResourceException rather than returning null.
		rb = ResourceBundle.getBundle(baseName);
				
		return rb.getString(key);	
	}
}
