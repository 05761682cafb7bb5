// Stand-in for the shared library's font manager: metrics from an offscreen graphics, cached FontInfo.
package com.tf.common.font;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FontManager {
    private static final Graphics2D GRAPHICS = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();
    private static final Map<String, FontInfo> INFOS = new ConcurrentHashMap<>();

    private FontManager() {
    }

    public static synchronized FontMetrics getFontMetrics(Font font) {
        return GRAPHICS.getFontMetrics(font);
    }

    public static FontInfo getFontInfo(String family) {
        return INFOS.computeIfAbsent(family, FontInfo::new);
    }
}
