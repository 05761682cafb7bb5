// Stand-in for the shared library's platform helper.
package com.tf.common.util;

import java.awt.Component;
import java.awt.GraphicsEnvironment;

import javax.swing.RepaintManager;

public final class PlatformUtil {
    private PlatformUtil() {
    }

    /** True when there is a screen and Swing's back buffer is switched off. */
    public static boolean needsDoubleBuffering() {
        return !GraphicsEnvironment.isHeadless()
                && !RepaintManager.currentManager((Component) null).isDoubleBufferingEnabled();
    }
}
