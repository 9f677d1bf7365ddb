/*
 * Fetches message strings from a resource bundle named by the caller and can fill their {0} and
 * {1} placeholders; the formatting overloads all go through the plain lookup.
 */
package com.m7.wide;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Looks up messages in resource bundles, for example the "&lt;package&gt;.resources" bundle that
 * a package's ResourceKeys.baseName() names.
 */
public class ResourceUtil
{
    /**
     * Creates a resource helper.
     */
    public ResourceUtil()
    {
    }

    /**
     * Returns the message of a key, as it is in the bundle.
     *
     * @param baseName base name of the resource bundle, e.g. "com.m7.wide.appserver.resources"
     * @param key the message key
     * @return the message
     * @throws java.util.MissingResourceException if the bundle or the key is missing
     */
    public String getMessage(String baseName, String key)
    {
        // The bundle is found with the default locale and the class loader of the runtime class,
        // so a subclass loaded elsewhere looks in its own loader; ResourceBundle caches loaded
        // bundles between calls.
        return ResourceBundle.getBundle(baseName, Locale.getDefault(), getClass().getClassLoader())
            .getString(key);
    }

    /**
     * Returns the message of a key with its placeholder {0} filled in by
     * {@link MessageFormat}.
     *
     * @param baseName base name of the resource bundle
     * @param key the message key
     * @param argument the value for {0}
     * @return the formatted message
     * @throws java.util.MissingResourceException if the bundle or the key is missing
     */
    public String getMessage(String baseName, String key, String argument)
    {
        // MessageFormat treats an apostrophe as a quote, so the bundle text must double it:
        // "can''t open {0}" with "x" gives "can't open x", while a single one leaves "{0}"
        // unreplaced.
        return MessageFormat.format(getMessage(baseName, key), new Object[] { argument });
    }

    /**
     * Returns the message of a key with its placeholders {0} and {1} filled in by
     * {@link MessageFormat}.
     *
     * @param baseName base name of the resource bundle
     * @param key the message key
     * @param argument0 the value for {0}
     * @param argument1 the value for {1}
     * @return the formatted message
     * @throws java.util.MissingResourceException if the bundle or the key is missing
     */
    public String getMessage(String baseName, String key, String argument0, String argument1)
    {
        return MessageFormat.format(getMessage(baseName, key), new Object[] { argument0, argument1 });
    }
}
