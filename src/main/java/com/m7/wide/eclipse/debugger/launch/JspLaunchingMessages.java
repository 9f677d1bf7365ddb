/*
 * Returns the launch package's messages by key from a resource bundle that is loaded once, when
 * the class is first used; the connectors fill several of them in as MessageFormat patterns.
 */
package com.m7.wide.eclipse.debugger.launch;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Message bundle of the package, read from JspLaunchingMessages.properties beside this class.
 */
public class JspLaunchingMessages
{
    private static final String BUNDLE_NAME = "com.m7.wide.eclipse.debugger.launch.JspLaunchingMessages"; //$NON-NLS-1$

    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    /**
     * No instances: the messages are read through the static accessor.
     */
    private JspLaunchingMessages()
    {
    }

    /**
     * Returns the message for the key, or the key between '!' when the bundle lacks it.
     *
     * @param key the message key
     * @return the message text
     */
    public static String getString(String key)
    {
        try {
            return RESOURCE_BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            // A missing key "A.b" yields "!A.b!" instead of an exception.
            return '!' + key + '!';
        }
    }
}
