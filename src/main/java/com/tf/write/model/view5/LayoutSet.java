package com.tf.write.model.view5;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.swing.text.AttributeSet;
import javax.swing.text.StyleConstants;

import com.tf.write.model.Element;
import com.tf.write.model.event.ModelEvent;
import com.tf.write.model.view5.format.ViewHostProvider;
import com.tf.write.model.view5.view.BoxView;
import com.tf.write.model.view5.view.DocumentView;

/**
 * Fonts and metrics shared by the formatter and the views; widths are in twips (fonts in points).
 */
public class LayoutSet {
    private final FontRenderContext frc = new FontRenderContext(null, true, true);
    private final Map<String, Font> fonts = new HashMap<>();
    private final Map<Font, float[]> widths = new HashMap<>();
    private final Map<Font, int[]> metrics = new HashMap<>();
    private final Map<Font, Font> paintFonts = new HashMap<>();
    private ViewHostProvider formatInfo;

    /** One cache serves the whole document under root. */
    public LayoutSet(Element root) {
    }

    public void initialize() {
        fonts.clear();
        widths.clear();
        metrics.clear();
        paintFonts.clear();
    }

    /** The context whose page views follow the offsets of edits. */
    public void setFormatInfo(ViewHostProvider info) {
        formatInfo = info;
    }

    public void insertUpdate(ModelEvent e) {
        shift(e.getOffset(), e.getLength());
    }

    public void removeUpdate(ModelEvent e) {
        shift(e.getOffset(), -e.getLength());
    }

    /** Fonts are cached by value, so attribute changes leave nothing stale. */
    public void changeUpdate(ModelEvent e) {
    }

    private void shift(int offset, int n) {
        DocumentView view = formatInfo != null && formatInfo.getHost() != null ? formatInfo.getHost().getDocumentView() : null;
        if (view == null || n == 0) {
            return;
        }
        for (int i = 0; i < view.getViewCount(); i++) {
            BoxView page = view.getView(i);
            if (page.getBox().getEndOffset() >= offset) {
                page.getBox().shift(offset, n);
            }
        }
    }

    public void dispose() {
        initialize();
    }

    /** The font (in points) of a run's resolved attributes. */
    public Font getFont(AttributeSet a) {
        String family = StyleConstants.getFontFamily(a);
        int style = (StyleConstants.isBold(a) ? Font.BOLD : 0) | (StyleConstants.isItalic(a) ? Font.ITALIC : 0);
        int size = StyleConstants.getFontSize(a);
        return fonts.computeIfAbsent(family + '/' + style + '/' + size, k -> new Font(family, style, size));
    }

    /** The advance of c in twips. */
    public float charWidth(Font f, char c) {
        if (c >= 256) {
            return (float) f.getStringBounds(String.valueOf(c), frc).getWidth() * 20f;
        }
        float[] t = widths.computeIfAbsent(f, k -> {
            float[] a = new float[256];
            Arrays.fill(a, -1f);
            return a;
        });
        if (t[c] < 0) {
            t[c] = (float) f.getStringBounds(String.valueOf(c), frc).getWidth() * 20f;
        }
        return t[c];
    }

    /** Ascent and descent+leading of a font in twips. */
    public int[] getMetrics(Font f) {
        return metrics.computeIfAbsent(f, k -> {
            LineMetrics lm = k.getLineMetrics("Xg", frc);
            return new int[] { Math.round(lm.getAscent() * 20), Math.round((lm.getDescent() + lm.getLeading()) * 20) };
        });
    }

    /** The font to draw with on a graphics scaled to twips. */
    public Font paintFont(Font f) {
        return paintFonts.computeIfAbsent(f, k -> k.deriveFont(k.getSize2D() * 20f));
    }
}
