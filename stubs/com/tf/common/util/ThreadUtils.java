// Stand-in for the shared library's thread helper: holds the priority for background work threads.
package com.tf.common.util;

public final class ThreadUtils {
    private static volatile int priority = Thread.NORM_PRIORITY;

    private ThreadUtils() {
    }

    /** Stores the background priority (clamped to the Thread range); the calling thread is not changed. */
    public static void setPriority(int p) {
        priority = Math.max(Thread.MIN_PRIORITY, Math.min(Thread.MAX_PRIORITY, p));
    }

    public static int getPriority() {
        return priority;
    }
}
