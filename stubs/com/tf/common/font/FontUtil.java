// Stand-in for the shared library's font helper: the default document font per Windows language id.
package com.tf.common.font;

public final class FontUtil {
    private FontUtil() {
    }

    public static String getDefaultFontName(int langId) {
        switch (langId & 0x3FF) {
            case 0x12:
                return "Batang";
            case 0x11:
                return "MS Mincho";
            case 0x04: // Chinese: PRC and Singapore are simplified, the rest traditional
                return langId == 0x0804 || langId == 0x1004 ? "SimSun" : "PMingLiU";
            default:
                return "Times New Roman";
        }
    }
}
