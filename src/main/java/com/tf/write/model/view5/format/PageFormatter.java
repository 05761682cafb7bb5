package com.tf.write.model.view5.format;

import java.awt.Font;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.text.BadLocationException;
import javax.swing.text.StyleConstants;

import com.tf.drawing.DrawingShape;
import com.tf.write.model.Element;
import com.tf.write.model.PageSetup;
import com.tf.write.model.ResolveMode;
import com.tf.write.model.SectionUtils;
import com.tf.write.model.TriState;
import com.tf.write.model.XMLDocument;
import com.tf.write.model.view5.FormatContext;
import com.tf.write.model.view5.LayoutSet;
import com.tf.write.model.view5.layout.CellBox;
import com.tf.write.model.view5.layout.LayoutBox;
import com.tf.write.model.view5.layout.LineBox;
import com.tf.write.model.view5.layout.PageBox;
import com.tf.write.model.view5.utils.ElementUtils;
import com.tf.write.viewer.ui.control.ruler.TabStop;
import com.tf.write.viewer.ui.control.ruler.TabStops;
import com.tf.writefilter.drawing.DrawingKeys;
import com.tf.writefilter.drawing.ShapeLayout;

/**
 * Lays out one page: header and footer in the margins, body lines broken greedily by font metrics. Twips.
 */
public final class PageFormatter {
    private static final int DEFAULT_TAB = 720;
    private static final char[] LEADERS = { 0, '.', '-', '_', '_', '\u00B7' };

    private PageFormatter() {
    }

    /** Formats the page starting at ctx.getNextOffset() and moves the context to its end. */
    public static PageBox format(FormatContainer c, PageBox old, FormatContext ctx, int mode) {
        Element root = ctx.getRootElement();
        LayoutSet ls = ctx.getLayoutSet();
        PageSetup ps = c.setup;
        Insets m = ps.getMargins();
        int left = m.left + ps.getGutter();
        int colW = Math.max(DEFAULT_TAB, ps.getWidth() - left - m.right);
        int top = m.top;
        int bottom = ps.getHeight() - m.bottom;
        PageBox page = new PageBox(c, ps.getWidth(), ps.getHeight());
        CellBox header = flow(c.header, colW, ls);
        CellBox footer = flow(c.footer, colW, ls);
        if (header != null) {
            header.x = left;
            header.y = ps.getHeader();
            top = Math.max(top, header.y + header.height);
        }
        if (footer != null) {
            footer.x = left;
            footer.y = ps.getHeight() - ps.getFooter() - footer.height;
            bottom = Math.min(bottom, footer.y);
        }
        page.setHeaderFooter(header, footer);
        LayoutBox row = new LayoutBox();
        CellBox col = new CellBox();
        col.setBounds(left, top, colW, Math.max(DEFAULT_TAB, bottom - top));
        row.append(col);
        page.append(row);

        int start = ctx.getNextOffset();
        int rootEnd = root.getEndOffset();
        int end = body(root, c.section, start, col, ls);
        if (end <= start) {
            end = Math.min(rootEnd, start + 1);
        }
        page.setRange(start, end);
        row.setRange(start, end);
        col.setRange(start, end);
        page.breakType = end >= rootEnd ? FormatContext.PAGE_TWO : FormatContext.PAGE_ZERO;
        ctx.seekOffset(end);
        return page;
    }

    /** Fills the column from start; returns where the next page starts. */
    private static int body(Element root, Element section, int start, CellBox col, LayoutSet ls) {
        Element p = ElementUtils.findElement(root, start, ElementUtils.PARAGRAPH);
        while (p != null && ElementUtils.isHeaderFooter(p)) {
            p = ElementUtils.nextParagraph(root, p);
        }
        if (p == null) {
            return root.getEndOffset();
        }
        if (p.getSectionNode() != section) {
            return p.getSectionStartOffset();
        }
        int y = 0;
        while (true) {
            int from = Math.max(start, p.getStartOffset());
            Para f = new Para(p, col.width, ls);
            if (from == p.getStartOffset() && col.getChildCount() > 0) {
                if (f.breakBefore) {
                    return from;
                }
                y += f.before;
            }
            for (LineBox line : f.lines(from)) {
                if (y + line.height > col.height && col.getChildCount() > 0) {
                    return line.getStartOffset();
                }
                line.y = y;
                col.append(line);
                y += line.height;
                if (line.pageBreak) {
                    return line.getEndOffset();
                }
            }
            y += f.after;
            Element q = ElementUtils.nextParagraph(root, p);
            if (q == null || q.getSectionNode() != p.getSectionNode()) {
                return p.getEndOffset();
            }
            p = q;
        }
    }

    /** The lines of a header or footer, or null. */
    private static CellBox flow(Element hf, int colW, LayoutSet ls) {
        if (hf == null) {
            return null;
        }
        CellBox box = new CellBox();
        int y = 0;
        for (int i = 0; i < hf.getElementCount(); i++) {
            Element p = hf.getElement(i);
            if (!ElementUtils.PARAGRAPH.equals(p.getTagName())) {
                continue;
            }
            Para f = new Para(p, colW, ls);
            y += i > 0 ? f.before : 0;
            for (LineBox line : f.lines(p.getStartOffset())) {
                line.y = y;
                box.append(line);
                y += line.height;
            }
            y += f.after;
        }
        box.setRange(hf.getStartOffset(), hf.getEndOffset());
        box.setBounds(0, 0, colW, y);
        return box;
    }

    /** One paragraph's format and its greedy line breaker. */
    private static final class Para {
        final Element p;
        final XMLDocument doc;
        final LayoutSet ls;
        final int colW;
        final int left;
        final int right;
        final int first;
        final int before;
        final int after;
        final boolean breakBefore;
        final int align;
        final TabStops tabs;
        final int pStart;
        final int pEnd;
        String text = "";
        Element leaf;
        Object leader;

        Para(Element p, int colW, LayoutSet ls) {
            this.p = p;
            this.doc = p.getDocument();
            this.ls = ls;
            this.colW = colW;
            left = num(SectionUtils.IND_LEFT);
            right = num(SectionUtils.IND_RIGHT);
            first = num(SectionUtils.IND_FIRST_LINE);
            before = num(SectionUtils.SPACING_BEFORE);
            after = num(SectionUtils.SPACING_AFTER);
            breakBefore = Boolean.TRUE.equals(p.getAttribute(SectionUtils.PAGE_BREAK_BEFORE, ResolveMode.Option, TriState.True));
            align = StyleConstants.getAlignment(p);
            Object t = p.getAttribute(SectionUtils.TAB_STOPS, ResolveMode.Option, TriState.True);
            tabs = t instanceof TabStops ? (TabStops) t : null;
            pStart = p.getStartOffset();
            pEnd = Math.min(p.getEndOffset(), doc.getLength() + 1);
            try {
                text = doc.getText(pStart, pEnd - pStart);
            } catch (BadLocationException e) {
                text = "";
            }
        }

        private int num(Object key) {
            Object v = p.getAttribute(key, ResolveMode.Option, TriState.True);
            return v instanceof Number ? ((Number) v).intValue() : 0;
        }

        char at(int i) {
            int k = i - pStart;
            return k >= 0 && k < text.length() ? text.charAt(k) : '\n';
        }

        Element leafAt(int i) {
            if (leaf == null || i < leaf.getStartOffset() || i >= leaf.getEndOffset()) {
                leaf = doc.getCharacterElement(i);
            }
            return leaf;
        }

        /** A shape without wrapping sits in the line as a character; the others float at their anchor. */
        static boolean inline(DrawingShape s) {
            Object l = s.getProperty(DrawingKeys.LAYOUT);
            return l instanceof ShapeLayout && ((ShapeLayout) l).getWrapType() == 0;
        }

        int kind(int i) {
            char ch = at(i);
            if (ch == '\t') {
                return LineBox.TAB;
            }
            if (ch == '\uFFFC' && SectionUtils.getShape(leafAt(i)) != null) {
                return LineBox.SHAPE;
            }
            if (ch < ' ' || ch == '\u200B' || Boolean.TRUE.equals(leafAt(i).getAttribute(SectionUtils.INSTR_TEXT))) {
                return LineBox.HIDDEN;
            }
            return LineBox.TEXT;
        }

        /** The advance of the character at i when it starts at column x. */
        int advance(int i, int k, int x) {
            switch (k) {
            case LineBox.TEXT:
                return Math.round(ls.charWidth(ls.getFont(leafAt(i)), at(i)));
            case LineBox.TAB:
                return tab(i, x);
            case LineBox.SHAPE:
                DrawingShape s = SectionUtils.getShape(leafAt(i));
                return inline(s) ? s.getTextModel().getBounds().width : 0;
            default:
                return 0;
            }
        }

        int tab(int i, int x) {
            TabStop stop = null;
            for (int j = 0; tabs != null && j < tabs.size(); j++) {
                TabStop t = tabs.get(j);
                if (t.getPosition() > x && (stop == null || t.getPosition() < stop.getPosition())) {
                    stop = t;
                }
            }
            leader = null;
            int pos = (x / DEFAULT_TAB + 1) * DEFAULT_TAB;
            if (first < 0 && x < left && left < pos && (stop == null || left < stop.getPosition())) {
                return left - x;
            }
            if (stop == null) {
                return pos - x;
            }
            int l = stop.getLeader();
            leader = l > 0 && l < LEADERS.length ? LEADERS[l] : null;
            if (stop.getAlign() == TabStop.RIGHT || stop.getAlign() == TabStop.CENTER) {
                int w = 0;
                for (int j = i + 1; j < pEnd && kind(j) != LineBox.TAB && "\n\f\u000B".indexOf(at(j)) < 0; j++) {
                    w += advance(j, kind(j), 0);
                }
                return Math.max(0, stop.getPosition() - x - (stop.getAlign() == TabStop.RIGHT ? w : w / 2));
            }
            return stop.getPosition() - x;
        }

        List<LineBox> lines(int from) {
            List<LineBox> out = new ArrayList<>();
            int pos = from;
            while (pos < pEnd) {
                int indent = left + (pos == pStart ? first : 0);
                int avail = Math.max(DEFAULT_TAB / 2, colW - indent - right);
                int x = 0;
                int brk = -1;
                int i = pos;
                boolean pageBreak = false;
                while (i < pEnd) {
                    char ch = at(i);
                    if (ch == '\n' || ch == '\f' || ch == '\u000B') {
                        i++;
                        pageBreak = ch == '\f';
                        if (ch != '\n' && i == pEnd - 1) {
                            i++;
                        }
                        break;
                    }
                    int w = advance(i, kind(i), indent + x);
                    if (x + w > avail && i > pos && ch != ' ') {
                        if (brk > pos) {
                            i = brk;
                        }
                        break;
                    }
                    x += w;
                    i++;
                    if (ch == ' ' || ch == '-' || ch == '\t' || ch >= '\u2E80') {
                        brk = i;
                    }
                }
                out.add(build(pos, i, indent, avail, pageBreak));
                pos = i;
            }
            return out;
        }

        LineBox build(int s, int e, int indent, int avail, boolean pageBreak) {
            List<LineBox.Piece> pieces = new ArrayList<>();
            int x = 0;
            int used = 0;
            int asc = 0;
            int desc = 0;
            LineBox.Piece run = null;
            for (int i = s; i < e; i++) {
                Element l = leafAt(i);
                int k = kind(i);
                int w = advance(i, k, indent + x);
                Font font = ls.getFont(l);
                if (k == LineBox.SHAPE) {
                    DrawingShape shape = SectionUtils.getShape(l);
                    if (inline(shape)) {
                        asc = Math.max(asc, shape.getTextModel().getBounds().height);
                    }
                    pieces.add(new LineBox.Piece(i, i + 1, x, w, k, font, null, false, shape));
                    run = null;
                } else {
                    int[] fm = ls.getMetrics(font);
                    asc = Math.max(asc, fm[0]);
                    desc = Math.max(desc, fm[1]);
                    if (k == LineBox.TEXT && run != null && run.font == font && i < l.getEndOffset() && i - 1 >= l.getStartOffset()) {
                        run.end = i + 1;
                        run.w += w;
                    } else {
                        run = new LineBox.Piece(i, i + 1, x, w, k, font, StyleConstants.getForeground(l), StyleConstants.isUnderline(l), k == LineBox.TAB ? leader : null);
                        pieces.add(run);
                        if (k != LineBox.TEXT) {
                            run = null;
                        }
                    }
                }
                x += w;
                if (k != LineBox.HIDDEN && !Character.isWhitespace(at(i)) || k == LineBox.TAB) {
                    used = x;
                }
            }
            int shift = align == StyleConstants.ALIGN_CENTER ? (avail - used) / 2 : align == StyleConstants.ALIGN_RIGHT ? avail - used : 0;
            LineBox line = new LineBox(s, e, text.substring(Math.max(0, s - pStart), Math.min(text.length(), e - pStart)),
                    pieces.toArray(new LineBox.Piece[0]), asc, asc + desc, pageBreak);
            line.x = indent + Math.max(0, shift);
            line.width = x;
            return line;
        }
    }
}
