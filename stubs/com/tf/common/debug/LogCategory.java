// Stand-in for the shared library's log category (base of DebugCategory).
package com.tf.common.debug;

public class LogCategory {
    public static final LogCategory WRITE = new LogCategory("write");

    private final String name;

    protected LogCategory(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
