/*
 * Holds one laid-out line as its text plus an array of pieces, and answers three questions for the
 * views: where the caret for an offset sits (xOf), which offset lies under an x (offsetAt), and
 * how to paint the line. Piece x values are relative to the line's x, and pieces are walked in
 * array order, so they are expected in offset and x order. All widths come from the same
 * LayoutSet, so caret placement, hit testing and painting agree. shift keeps the line range and
 * every piece range in step with edits.
 */
package com.tf.write.model.view5.layout;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;

import com.tf.write.model.view5.LayoutSet;

/**
 * One line of text: x is its left edge in the column, y its top; pieces are laid out from x. Twips.
 */
public class LineBox extends LayoutBox {
    /** Baseline distance from the top. */
    public final int ascent;
    public final boolean pageBreak;
    /**
     * The line's characters, indexed from start; charAt maps a document offset into it.
     */
    private final String text;
    private final Piece[] pieces;

    /**
     * TEXT pieces are measured character by character and drawn; every other kind is treated as
     * one unit by xOf and offsetAt and is not drawn as text here.
     */
    public static final int TEXT = 0;
    public static final int TAB = 1;
    public static final int HIDDEN = 2;
    public static final int SHAPE = 3;

    /** A run of characters of one kind drawn alike. */
    public static final class Piece {
        /**
         * Offsets are mutable because shift moves them; x and w are twips from the line's x.
         */
        public int start;
        public int end;
        public int x;
        public int w;
        public final int kind;
        public final Font font;
        public final Color color;
        public final boolean underline;
        /** The shape of a SHAPE piece, or the leader character of a TAB (0 = none). */
        public final Object extra;

        public Piece(int start, int end, int x, int w, int kind, Font font, Color color, boolean underline, Object extra) {
            this.start = start;
            this.end = end;
            this.x = x;
            this.w = w;
            this.kind = kind;
            this.font = font;
            this.color = color;
            this.underline = underline;
            this.extra = extra;
        }
    }

    public LineBox(int start, int end, String text, Piece[] pieces, int ascent, int height, boolean pageBreak) {
        setRange(start, end);
        this.text = text;
        this.pieces = pieces;
        this.ascent = ascent;
        this.height = height;
        this.pageBreak = pageBreak;
    }

    public Piece[] getPieces() {
        return pieces;
    }

    @Override
    public void shift(int o, int n) {
        // The pieces are not child boxes, so they are moved here by the same rule. Inserting 3 at
        // offset 10 moves 12 to 15 but leaves 10; removing 4 at 10 collapses 10 to 13 onto 10 and
        // moves 20 to 16.
        super.shift(o, n);
        for (Piece p : pieces) {
            p.start = moved(p.start, o, n);
            p.end = moved(p.end, o, n);
        }
    }

    private char charAt(int offset) {
        // An offset outside the text reads as '\n', which counts as whitespace in offsetAt.
        int i = offset - start;
        return i >= 0 && i < text.length() ? text.charAt(i) : '\n';
    }

    /** The x of a caret before offset o, relative to the line's x. */
    public int xOf(int o, LayoutSet ls) {
        for (Piece p : pieces) {
            if (o < p.end) {
                if (o <= p.start) {
                    return p.x;
                }
                // A caret inside a tab, hidden run or shape goes after the whole piece.
                if (p.kind != TEXT) {
                    return p.x + p.w;
                }
                // Widths are summed as floats and rounded once: three characters of 100.4 twips
                // give 301, not 300.
                float w = 0;
                for (int i = p.start; i < o; i++) {
                    w += ls.charWidth(p.font, charAt(i));
                }
                return p.x + Math.round(w);
            }
        }
        // The offset lies at or past every piece end, so the caret goes after the last piece, or
        // at 0 when there are none.
        Piece last = pieces.length > 0 ? pieces[pieces.length - 1] : null;
        return last == null ? 0 : last.x + last.w;
    }

    /** The caret offset nearest to tx (relative to the line's x); never past a paragraph mark or break. */
    public int offsetAt(int tx, LayoutSet ls) {
        for (Piece p : pieces) {
            if (tx < p.x + p.w) {
                if (p.kind != TEXT) {
                    // The nearer half decides: for x 100 and w 200, tx 150 gives start and tx 250
                    // gives end.
                    return tx < p.x + p.w / 2 ? p.start : p.end;
                }
                float cx = p.x;
                for (int i = p.start; i < p.end; i++) {
                    float cw = ls.charWidth(p.font, charAt(i));
                    // The caret snaps to the nearer side of each character's midpoint: for a
                    // 120-twip character at 0, tx 59 returns i and tx 60 moves on.
                    if (tx < cx + cw / 2) {
                        return i;
                    }
                    cx += cw;
                }
                return p.end;
            }
        }
        // Past every piece, a trailing whitespace character keeps the caret before it.
        return end > start && Character.isWhitespace(charAt(end - 1)) ? end - 1 : end;
    }

    /** Paints selection and text with the line's top-left corner at (ox, oy) of a twip-scaled graphics. */
    public void paint(Graphics2D g, int ox, int oy, LayoutSet ls, int s0, int s1, Color selection) {
        if (s0 < s1 && s0 < end && s1 > start) {
            int x0 = xOf(Math.max(s0, start), ls);
            // A selection running past the line end reaches 90 twips beyond the last caret
            // position, so the end of the line shows as selected.
            int x1 = s1 >= end ? xOf(end, ls) + 90 : xOf(s1, ls);
            g.setColor(selection);
            g.fillRect(ox + x0, oy, x1 - x0, height);
        }
        for (Piece p : pieces) {
            if (p.kind == TAB && p.extra instanceof Character) {
                paintLeader(g, ox, oy, ls, p);
            }
            if (p.kind != TEXT) {
                continue;
            }
            // The piece range is clipped to the text; an empty result, such as a piece over the
            // paragraph mark alone, draws nothing.
            int a = Math.max(0, p.start - start);
            int b = Math.min(text.length(), p.end - start);
            if (a >= b) {
                continue;
            }
            g.setFont(ls.paintFont(p.font));
            g.setColor(p.color);
            g.drawString(text.substring(a, b), ox + p.x, oy + ascent);
            if (p.underline) {
                // Underline: 15 twips thick, 30 below the baseline.
                g.fillRect(ox + p.x, oy + ascent + 30, p.w, 15);
            }
        }
    }

    private void paintLeader(Graphics2D g, int ox, int oy, LayoutSet ls, Piece p) {
        char c = (Character) p.extra;
        float cw = ls.charWidth(p.font, c);
        // A zero width would make the fill loop below endless.
        if (cw <= 0) {
            return;
        }
        StringBuilder b = new StringBuilder();
        // For a 1000-twip tab with 100-twip dots, this appends 9 dots; drawn from x + 1000 - 900 -
        // 50, they end half a dot before the tab stop.
        for (float w = cw; w < p.w - cw / 2; w += cw) {
            b.append(c);
        }
        g.setFont(ls.paintFont(p.font));
        g.setColor(p.color);
        g.drawString(b.toString(), ox + p.x + p.w - Math.round(b.length() * cw) - Math.round(cw / 2), oy + ascent);
    }
}
