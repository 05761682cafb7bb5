// Stand-in for the shared library's logger: System.err, messages only with -Dwrite.debug=true.
package com.tf.common.debug;

public class DebugLog {
    protected DebugLog() {
    }

    public static void log(LogCategory cat, String msg) {
        if (Boolean.getBoolean("write.debug")) {
            System.err.println("[" + cat + "] " + msg);
        }
    }

    public static void print(LogCategory cat, String msg) {
        log(cat, msg);
    }

    public static void debug(LogCategory cat, String msg) {
        log(cat, msg);
    }

    public static void info(LogCategory cat, String msg) {
        log(cat, msg);
    }

    /** Always prints the message and the stack trace. */
    public static void error(LogCategory cat, String msg, Throwable t) {
        System.err.println("[" + cat + "] ERROR " + msg);
        if (t != null) {
            t.printStackTrace();
        }
    }
}
