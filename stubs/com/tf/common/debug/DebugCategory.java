// Stand-in for the shared library's debug category: a LogCategory under another name.
package com.tf.common.debug;

public final class DebugCategory extends LogCategory {
    public static final DebugCategory WRITE = new DebugCategory("write");

    private DebugCategory(String name) {
        super(name);
    }
}
