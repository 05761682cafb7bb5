// Stand-in for the shared library's per-family font facts (which script a font covers).
package com.tf.common.font;

import java.awt.Font;

public final class FontInfo {
    /** Character type of a font covering Latin text only. */
    public static final int WESTERN = 0;
    /** Character type of a font that also covers CJK ideographs. */
    public static final int EAST_ASIAN = 1;

    private final int charType;

    FontInfo(String family) {
        charType = new Font(family, Font.PLAIN, 12).canDisplay('\u4E00') ? EAST_ASIAN : WESTERN;
    }

    public int getCharType() {
        return charType;
    }
}
