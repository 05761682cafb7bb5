package com.tf.write.model.view5.utils;

import java.awt.FontMetrics;

/**
 * Text measuring.
 */
public final class TextMetrics {
    private TextMetrics() {
    }

    /** The advance of s in the metrics' font, with fractional precision. */
    public static float stringWidth(FontMetrics fm, String s, Object unused, int charType) {
        return s == null || s.isEmpty() ? 0f : (float) fm.getStringBounds(s, null).getWidth();
    }
}
