/*
 * Looks strings up in a bundle that getBundle loads once and caches in a static field. getString
 * and format both go through that cached bundle, and format hands the found text to MessageFormat
 * with its one argument as {0}.
 */
package com.ralnonor.util;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * User-visible strings. Most keys are the English text itself: a key without a value in the
 * bundle answers the key.
 */
public class Local
{
    private static final String BUNDLE = "com.ralnonor.util.local";
    private static ResourceBundle fBundle;

    public static synchronized ResourceBundle getBundle()
    {
        // The bundle is loaded only on the first call; the method is synchronized, so two threads
        // cannot both load it.
        if (fBundle == null) {
            try {
                fBundle = ResourceBundle.getBundle(BUNDLE, java.util.Locale.getDefault(),
                                                   Local.class.getClassLoader());
            }
            catch (MissingResourceException e) {
                // With no bundle on the class path, a bundle holding no keys takes its place.
                // Every later getString then throws MissingResourceException and answers the key,
                // and loading is not tried again.
                fBundle = new ResourceBundle() {
                    protected Object handleGetObject(String key)
                    {
                        return null;
                    }

                    public Enumeration getKeys()
                    {
                        return java.util.Collections.emptyEnumeration();
                    }
                };
            }
        }
        return fBundle;
    }

    public static String getString(String key)
    {
        try {
            return getBundle().getString(key);
        }
        catch (MissingResourceException e) {
            return key;
        }
    }

    public static String format(String key, Object arg)
    {
        // Example: the text "Cannot open {0}" with arg "a.rnc" gives "Cannot open a.rnc"; single
        // quotes in the text are MessageFormat escapes.
        return MessageFormat.format(getString(key), new Object[] {arg});
    }
}
