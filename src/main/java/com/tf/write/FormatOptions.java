package com.tf.write;

/**
 * Layout options of the main window; FormatContext asks whether layout is ready.
 */
public class FormatOptions {
    /** Layout options are not switched on by the program. */
    public boolean isEnabled() {
        return false;
    }
}
