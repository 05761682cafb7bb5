package com.tf.write.resource;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * The program's localized strings (com/tf/write/resource/Resources*.properties).
 */
public final class Resources
{
    private static ResourceBundle bundle;

    private Resources()
    {
    }

    public static synchronized ResourceBundle getResourceBundle()
    {
        // Properties only: the class-format lookup would find this class, which is no bundle.
        if (bundle == null)
        {
            bundle = ResourceBundle.getBundle("com.tf.write.resource.Resources", Locale.getDefault(),
                    ResourceBundle.Control.getControl(ResourceBundle.Control.FORMAT_PROPERTIES));
        }
        return bundle;
    }

    /** The text of {@code key}, or the key itself when the bundle lacks it. */
    public static String getString(String key)
    {
        ResourceBundle b = getResourceBundle();
        return b.containsKey(key) ? b.getString(key) : key;
    }

    /** An array resource: one value whose items are separated by "|". */
    public static String[] getStringArray(String key)
    {
        return getString(key).split("\\|");
    }
}
