/*
 * Draws a page as a white sheet with a grey frame, then its header, body column and footer lines
 * through a copy of the graphics scaled from twips to host pixels. Inline shapes are painted on
 * the unscaled graphics, at pixel positions converted separately. modelToView and viewToModel use
 * the same placement as painting: a line sits at cell.x + line.x, cell.y + line.y twips from the
 * page's top-left corner.
 */
package com.tf.write.model.view5.view;

import static com.tf.write.util.UnitConverter.twipsToView;
import static com.tf.write.util.UnitConverter.viewToTwips;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import com.tf.drawing.DrawingShape;
import com.tf.write.model.view5.LayoutSet;
import com.tf.write.model.view5.layout.CellBox;
import com.tf.write.model.view5.layout.LayoutBox;
import com.tf.write.model.view5.layout.LineBox;
import com.tf.write.model.view5.layout.PageBox;

/**
 * Paints a page and maps offsets to points on it; (px, py) is the page's top-left in host pixels.
 */
public class PageView extends BoxView {
    PageView(PageBox box, LayoutSet layoutSet) {
        super(box, layoutSet);
    }

    public PageBox getPage() {
        return (PageBox) box;
    }

    /** The first offset laid out on the page. */
    public int getStartOffset() {
        return box.getStartOffset();
    }

    int getWidth(float zoom) {
        return twipsToView(box.width, zoom);
    }

    int getHeight(float zoom) {
        return twipsToView(box.height, zoom);
    }

    private CellBox[] cells() {
        PageBox p = getPage();
        // Header and footer may be null; the loops below skip them.
        return new CellBox[] { p.getHeader(), p.getColumn(), p.getFooter() };
    }

    void paint(Graphics2D g, int px, int py, float zoom, int s0, int s1, Color selection) {
        int w = getWidth(zoom);
        int h = getHeight(zoom);
        g.setColor(Color.WHITE);
        g.fillRect(px, py, w, h);
        g.setColor(Color.GRAY);
        g.drawRect(px - 1, py - 1, w + 1, h + 1);
        // A copy, so the translate and scale do not leak into the caller's graphics; it is
        // disposed at the end.
        Graphics2D t = (Graphics2D) g.create();
        t.translate(px, py);
        // 15 twips make one pixel at zoom 1, so zoom/15 maps twips to pixels: at zoom 2, 1440
        // twips become 192 pixels.
        t.scale(zoom / 15f, zoom / 15f);
        t.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        t.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        for (CellBox cell : cells()) {
            for (int i = 0; cell != null && i < cell.getChildCount(); i++) {
                LineBox line = (LineBox) cell.getChild(i);
                line.paint(t, cell.x + line.x, cell.y + line.y, layoutSet, s0, s1, selection);
                for (LineBox.Piece p : line.getPieces()) {
                    if (p.kind == LineBox.SHAPE) {
                        DrawingShape s = (DrawingShape) p.extra;
                        Rectangle b = s.getTextModel().getBounds();
                        // A shape with width is drawn with its bottom on the baseline, offset by
                        // its bounds origin; a zero-width shape goes at the column's left edge and
                        // the line's top.
                        if (p.w > 0) {
                            s.paint(g, px + twipsToView(cell.x + line.x + p.x - b.x, zoom), py + twipsToView(cell.y + line.y + line.ascent - b.height - b.y, zoom), zoom);
                        } else {
                            s.paint(g, px + twipsToView(cell.x, zoom), py + twipsToView(cell.y + line.y, zoom), zoom);
                        }
                    }
                }
            }
        }
        t.dispose();
    }

    private CellBox cellOf(int o) {
        PageBox p = getPage();
        // The header and footer are tried first; an offset in neither falls to the body column.
        for (CellBox c : new CellBox[] { p.getHeader(), p.getFooter() }) {
            if (c != null && o >= c.getStartOffset() && o < c.getEndOffset()) {
                return c;
            }
        }
        return p.getColumn();
    }

    private static LineBox lineOf(CellBox cell, int o) {
        // Takes the last line starting at or before o; an empty cell gives null.
        LayoutBox found = cell.getChild(0);
        for (int i = 1; i < cell.getChildCount() && cell.getChild(i).getStartOffset() <= o; i++) {
            found = cell.getChild(i);
        }
        return (LineBox) found;
    }

    /** The caret rectangle of offset o, or with anchor the line's left column edge. */
    Rectangle modelToView(int o, int px, int py, float zoom, boolean anchor) {
        CellBox cell = cellOf(o);
        LineBox line = lineOf(cell, o);
        if (line == null) {
            // With no lines, the caret sits at the cell's top-left, 240 twips tall (16 pixels at
            // zoom 1).
            return new Rectangle(px + twipsToView(cell.x, zoom), py + twipsToView(cell.y, zoom), 1, twipsToView(240, zoom));
        }
        int x = anchor ? cell.x : cell.x + line.x + line.xOf(o, layoutSet);
        int y = cell.y + line.y;
        // The height is the difference of the two rounded edges, so it matches the painted line;
        // it is at least 1 pixel.
        return new Rectangle(px + twipsToView(x, zoom), py + twipsToView(y, zoom), 1, Math.max(1, twipsToView(y + line.height, zoom) - twipsToView(y, zoom)));
    }

    /** The offset at host point (x, y); in header/footer mode only header and footer lines are hit. */
    int viewToModel(int x, int y, int px, int py, float zoom, boolean headerFooter) {
        int tx = viewToTwips(x - px, zoom);
        int ty = viewToTwips(y - py, zoom);
        PageBox p = getPage();
        CellBox cell = p.getColumn();
        if (headerFooter && (p.getHeader() != null || p.getFooter() != null)) {
            // With both header and footer present, the upper half of the page picks the header;
            // otherwise the one present is used.
            boolean top = p.getFooter() == null || p.getHeader() != null && ty < box.height / 2;
            cell = top ? p.getHeader() : p.getFooter();
        }
        if (cell.getChildCount() == 0) {
            return cell.getStartOffset();
        }
        LineBox line = null;
        // Picks the first line whose bottom is below ty; below all lines, the last line is used.
        for (int i = 0; i < cell.getChildCount(); i++) {
            line = (LineBox) cell.getChild(i);
            if (ty < cell.y + line.y + line.height) {
                break;
            }
        }
        return line.offsetAt(tx - cell.x - line.x, layoutSet);
    }
}
