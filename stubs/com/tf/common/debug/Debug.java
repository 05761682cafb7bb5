// Stand-in for the shared library's Debug facade: the same logger as DebugLog.
package com.tf.common.debug;

public final class Debug extends DebugLog {
    private Debug() {
    }
}
