/*
 * Looks up the message texts of the server-definition UI in one resource bundle, loaded when the
 * class is first used.
 */
package com.m7.wide.eclipse.debugger.ui.preferences;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Messages of the server definitions (preference page, server dialog and its tabs), read from ServerConfigMessages.properties beside this class.
 */
public class ServerConfigMessages
{
    private static final String BUNDLE_NAME = "com.m7.wide.eclipse.debugger.ui.preferences.ServerConfigMessages"; //$NON-NLS-1$

    /**
     * The bundle is loaded during class initialisation, so a missing bundle fails the first use of
     * the class rather than a single lookup.
     */
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    /**
     * No instances: the messages are read through the static accessor.
     */
    private ServerConfigMessages()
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
            // Example: a missing key "Foo.bar" comes back as "!Foo.bar!", which makes the gap
            // visible in the UI instead of throwing.
            return '!' + key + '!';
        }
    }
}
