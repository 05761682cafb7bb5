// Stand-in for the shared library's user preferences: the user name comes from the JVM.
package com.tf.common.manager;

public final class PreferenceManager {
    private static final PreferenceManager INSTANCE = new PreferenceManager();

    private PreferenceManager() {
    }

    public static PreferenceManager getInstance() {
        return INSTANCE;
    }

    public String getUserName() {
        return System.getProperty("user.name", "");
    }
}
