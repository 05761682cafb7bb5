package com.tf.write;

import java.awt.Color;
import java.awt.Insets;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.Writer;

import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;

import com.tf.drawing.DrawingShape;
import com.tf.write.model.AnnotationKeys;
import com.tf.write.model.DocumentRange;
import com.tf.write.model.FieldMark;
import com.tf.write.model.ListProperties;
import com.tf.write.model.NamedStyle;
import com.tf.write.model.PageSetup;
import com.tf.write.model.SectionUtils;
import com.tf.write.model.WriteConstants;
import com.tf.write.model.XML;
import com.tf.write.model.XMLDocument;
import com.tf.write.viewer.ui.control.ruler.TabStop;
import com.tf.write.viewer.ui.control.ruler.TabStops;
import com.tf.writefilter.xmlmodel.XmlEncoder;

/**
 * Writes document ranges as a standalone Word 2003 XML document (w:wordDocument/w:body/wx:sect/w:p).
 */
public class XmlExporter {
    private static final String[] GRID = { "default", "lines", "lines-and-chars", "snap-to-chars" };
    private static final String[] START = { "continuous", "next-column", "next-page", "even-page", "odd-page" };
    private static final String[] VALIGN = { "top", "center", "both", "bottom" };
    private static final String[] HF = { "odd", "even", "first" };
    private static final String[] JC = { "left", "center", "right", "both" };
    private static final String[] FLD = { "begin", "separate", "end" };
    private static final Object[] DOC_PROPS = { WriteConstants.TITLE, WriteConstants.SUBJECT, WriteConstants.AUTHOR,
            WriteConstants.LAST_AUTHOR, WriteConstants.REVISION, WriteConstants.EDITING_TIME, WriteConstants.CREATED };

    private final Writer out;
    private final XMLDocument doc;
    private final DocumentRange[] ranges;
    private final boolean full;
    private final java.util.Map<String, Integer> bookmarkIds = new java.util.HashMap<>();

    private XmlExporter(Writer out, XMLDocument doc, DocumentRange[] ranges, boolean full) {
        this.out = out;
        this.doc = doc;
        this.ranges = ranges;
        this.full = full;
    }

    /**
     * An exporter of the ranges; full also writes document properties, styles, settings and
     * section properties (headers included), as a save does.
     */
    public static XmlExporter create(Writer out, XMLDocument doc, DocumentRange[] ranges, boolean full) {
        return new XmlExporter(out, doc, ranges, full);
    }

    public void export() throws IOException, BadLocationException {
        out.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n<?mso-application progid=\"Word.Document\"?>\n"
                + "<w:wordDocument xmlns:w=\"http://schemas.microsoft.com/office/word/2003/wordml\""
                + " xmlns:wx=\"http://schemas.microsoft.com/office/word/2003/auxHint\""
                + " xmlns:aml=\"http://schemas.microsoft.com/aml/2001/core\""
                + " xmlns:v=\"urn:schemas-microsoft-com:vml\" xmlns:o=\"urn:schemas-microsoft-com:office:office\">");
        Element root = doc.getDefaultRootElement();
        if (full) {
            out.write("<o:DocumentProperties>");
            AttributeSet dp = doc.getDocumentProperties();
            for (Object key : DOC_PROPS) {
                Object v = own(dp, key);
                if (v != null) {
                    String tag = key.toString();
                    out.write("<" + tag + ">" + XmlEncoder.encode(v.toString()) + "</" + tag + ">");
                }
            }
            out.write("</o:DocumentProperties><w:styles>");
            for (NamedStyle s : doc.getStyleSheet().getStyles()) {
                out.write("<w:style" + attr("w:type", s.getType()) + attr("w:styleId", s.getStyleId()) + ">"
                        + "<w:name" + attr("w:val", s.getName()) + "/>");
                if (s.getResolveParent() instanceof NamedStyle) {
                    out.write("<w:basedOn" + attr("w:val", ((NamedStyle) s.getResolveParent()).getStyleId()) + "/>");
                }
                out.write(wrap("w:pPr", paragraphProps(s)) + wrap("w:rPr", runProps(s)) + "</w:style>");
            }
            out.write("</w:styles><w:docPr>");
            flag(root.getAttributes(), SectionUtils.GUTTER_AT_TOP, "w:gutterAtTop");
            flag(root.getAttributes(), SectionUtils.EVEN_ODD_HEADERS, "w:evenAndOddHeaders");
            out.write("</w:docPr>");
        }
        out.write("<w:body>");
        int last = -1;
        for (int i = 0; i < root.getElementCount(); i++) {
            if (selected(root.getElement(i))) {
                last = i;
            }
        }
        for (int i = 0; i <= last; i++) {
            Element sect = root.getElement(i);
            if (!selected(sect)) {
                continue;
            }
            out.write("<wx:sect>");
            Element lastPara = null;
            for (int j = 0; j < sect.getElementCount(); j++) {
                if (!isHeaderSet(sect.getElement(j)) && selected(sect.getElement(j))) {
                    lastPara = sect.getElement(j);
                }
            }
            for (int j = 0; j < sect.getElementCount(); j++) {
                Element p = sect.getElement(j);
                if (!isHeaderSet(p) && selected(p)) {
                    paragraph(p, ranges, full && i < last && p == lastPara ? sect : null);
                }
            }
            if (full && i == last) {
                sectionProps(sect);
            }
            out.write("</wx:sect>");
        }
        out.write("</w:body></w:wordDocument>");
        out.flush();
    }

    private boolean selected(Element e) {
        return clip(e, ranges).length() > 0;
    }

    private static boolean isHeaderSet(Element e) {
        return XML.Tag.HEADER_SET.getQName().equals(name(e));
    }

    /** The element's text inside the ranges (all of it when ranges is null). */
    private String clip(Element e, DocumentRange[] rs) {
        StringBuilder b = new StringBuilder();
        try {
            if (rs == null) {
                return doc.getText(e.getStartOffset(), e.getEndOffset() - e.getStartOffset());
            }
            for (DocumentRange r : rs) {
                int s = Math.max(e.getStartOffset(), r.getStartOffset());
                int t = Math.min(e.getEndOffset(), r.getEndOffset());
                if (s < t) {
                    b.append(doc.getText(s, t - s));
                }
            }
        } catch (BadLocationException ex) {
            return "";
        }
        return b.toString();
    }

    private void paragraph(Element p, DocumentRange[] rs, Element sect) throws IOException {
        String props = paragraphProps(p.getAttributes());
        if (sect != null) {
            out.write("<w:p><w:pPr>" + props);
            sectionProps(sect);
            out.write("</w:pPr>");
        } else {
            out.write("<w:p>" + wrap("w:pPr", props));
        }
        for (int k = 0; k < p.getElementCount(); k++) {
            Element leaf = p.getElement(k);
            String text = clip(leaf, rs);
            if (!text.isEmpty()) {
                leaf(leaf, text);
            }
        }
        out.write("</w:p>");
    }

    private void leaf(Element leaf, String text) throws IOException {
        AttributeSet a = leaf.getAttributes();
        String name = name(leaf);
        if (XML.Tag.ANNOTATION.getQName().equals(name)) {
            Object type = own(a, AnnotationKeys.TYPE);
            Object bm = own(a, AnnotationKeys.NAME);
            String key = String.valueOf(bm);
            Integer id = bookmarkIds.get(key);
            if (id == null) {
                id = bookmarkIds.size();
                bookmarkIds.put(key, id);
            }
            out.write("<aml:annotation aml:id=\"" + id + "\"" + attr("w:type", type == null ? "Word.Bookmark.Start" : type)
                    + ("Word.Bookmark.End".equals(type) ? "" : attr("w:name", bm)) + "/>");
            return;
        }
        String body;
        if (XML.Tag.FIELD_CHAR.getQName().equals(name)) {
            FieldMark m = (FieldMark) own(a, SectionUtils.FIELD_MARK);
            body = "<w:fldChar w:fldCharType=\"" + FLD[m == null ? 0 : m.getType()] + "\"/>";
        } else if (XML.Tag.SPECIAL_CHAR.getQName().equals(name)) {
            body = "<w:sym" + attr("w:font", own(a, StyleConstants.FontFamily))
                    + attr("w:char", Integer.toHexString(text.charAt(0)).toUpperCase()) + "/>";
        } else if (XML.Tag.DRAWING.getQName().equals(name)) {
            body = shape((DrawingShape) own(a, SectionUtils.SHAPE));
        } else {
            StringBuilder b = new StringBuilder();
            boolean instr = Boolean.TRUE.equals(own(a, WriteConstants.INSTR_TEXT));
            StringBuilder t = new StringBuilder();
            for (int i = 0; i <= text.length(); i++) {
                char c = i < text.length() ? text.charAt(i) : '\n';
                String special = c == '\t' ? "<w:tab/>" : c == '\f' ? "<w:br w:type=\"page\"/>"
                        : c == '\u000B' ? "<w:br/>" : c == '\n' || c == '\u200B' || c == '\uFFFC' ? "" : null;
                if (special == null && !(instr && c < ' ')) {
                    t.append(c);
                    continue;
                }
                if (t.length() > 0) {
                    String tag = instr ? "w:instrText" : "w:t";
                    b.append("<" + tag + ">" + XmlEncoder.encode(t.toString()) + "</" + tag + ">");
                    t.setLength(0);
                }
                if (special != null) {
                    b.append(special);
                }
            }
            body = b.toString();
        }
        if (!body.isEmpty()) {
            out.write("<w:r>" + wrap("w:rPr", runProps(a)) + body + "</w:r>");
        }
    }

    private static String shape(DrawingShape s) {
        Rectangle r = s == null || s.getTextModel() == null ? new Rectangle(0, 0, 1440, 1440) : s.getTextModel().getBounds();
        String style = "position:absolute;margin-left:" + r.x / 20f + "pt;margin-top:" + r.y / 20f + "pt;width:"
                + r.width / 20f + "pt;height:" + r.height / 20f + "pt";
        int type = s == null ? 1 : s.getShapeType();
        return "<w:pict>" + (type == 20 ? "<v:line style=\"" + style + "\"/>"
                : "<v:shape o:spt=\"" + type + "\" style=\"" + style + "\"/>") + "</w:pict>";
    }

    private String paragraphProps(AttributeSet a) {
        StringBuilder b = new StringBuilder();
        Object style = own(a, XML.Tag.P_STYLE);
        if (style instanceof NamedStyle) {
            b.append("<w:pStyle" + attr("w:val", ((NamedStyle) style).getStyleId()) + "/>");
        }
        b.append(onOff(a, SectionUtils.PAGE_BREAK_BEFORE, "w:pageBreakBefore"));
        Object list = own(a, SectionUtils.LIST_PROPERTIES);
        if (list instanceof ListProperties) {
            ListProperties l = (ListProperties) list;
            b.append("<w:listPr><w:ilvl w:val=\"" + l.getLevel() + "\"/><w:ilfo w:val=\"" + l.getListIndex() + "\"/></w:listPr>");
        }
        Object tabs = own(a, SectionUtils.TAB_STOPS);
        if (tabs instanceof TabStops && ((TabStops) tabs).size() > 0) {
            b.append("<w:tabs>");
            for (int i = 0; i < ((TabStops) tabs).size(); i++) {
                TabStop t = ((TabStops) tabs).get(i);
                b.append("<w:tab w:val=\"" + TabStop.ALIGNS[t.getAlign()] + "\""
                        + (t.getLeader() > 0 ? attr("w:leader", TabStop.LEADERS[t.getLeader()]) : "")
                        + " w:pos=\"" + t.getPosition() + "\"/>");
            }
            b.append("</w:tabs>");
        }
        b.append(values("w:spacing", a, "w:before", SectionUtils.SPACING_BEFORE, "w:after", SectionUtils.SPACING_AFTER));
        Object first = own(a, SectionUtils.IND_FIRST_LINE);
        b.append(values("w:ind", a, "w:left", SectionUtils.IND_LEFT, "w:right", SectionUtils.IND_RIGHT,
                first instanceof Integer && (Integer) first < 0 ? "w:hanging" : "w:first-line",
                first instanceof Integer ? Math.abs((Integer) first) : null));
        Object jc = own(a, StyleConstants.Alignment);
        if (jc instanceof Integer && (Integer) jc >= 0 && (Integer) jc < JC.length) {
            b.append("<w:jc w:val=\"" + JC[(Integer) jc] + "\"/>");
        }
        b.append(values("w:outlineLvl", a, "w:val", SectionUtils.OUTLINE_LEVEL));
        return b.toString();
    }

    private static String runProps(AttributeSet a) {
        StringBuilder b = new StringBuilder();
        Object style = own(a, XML.Tag.R_STYLE);
        if (style instanceof NamedStyle) {
            b.append("<w:rStyle" + attr("w:val", ((NamedStyle) style).getStyleId()) + "/>");
        }
        b.append(values("w:rFonts", a, "w:ascii", StyleConstants.FontFamily, "w:h-ansi", WriteConstants.HIGH_ANSI_FONT,
                "w:fareast", WriteConstants.EAST_ASIAN_FONT, "w:cs", WriteConstants.COMPLEX_SCRIPT_FONT));
        b.append(onOff(a, StyleConstants.Bold, "w:b")).append(onOff(a, StyleConstants.Italic, "w:i"));
        Object c = own(a, StyleConstants.Foreground);
        if (c instanceof Color) {
            b.append(String.format("<w:color w:val=\"%06X\"/>", ((Color) c).getRGB() & 0xFFFFFF));
        }
        Object size = own(a, StyleConstants.FontSize);
        if (size instanceof Number) {
            b.append("<w:sz w:val=\"" + Math.round(((Number) size).floatValue() * 2) + "\"/>");
        }
        Object u = own(a, StyleConstants.Underline);
        if (u != null) {
            b.append("<w:u w:val=\"" + (Boolean.TRUE.equals(u) ? "single" : "none") + "\"/>");
        }
        return b.toString();
    }

    private static String wrap(String tag, String content) {
        return content.isEmpty() ? "" : "<" + tag + ">" + content + "</" + tag + ">";
    }

    private void sectionProps(Element sect) throws IOException {
        AttributeSet a = sect.getAttributes();
        out.write("<w:sectPr>");
        for (int j = 0; j < sect.getElementCount(); j++) {
            Element set = sect.getElement(j);
            for (int k = 0; isHeaderSet(set) && k < set.getElementCount(); k++) {
                Element hf = set.getElement(k);
                boolean header = XML.Tag.HEADER.getQName().equals(name(hf));
                Object index = own(hf.getAttributes(), header ? WriteConstants.HEADER_INDEX : WriteConstants.FOOTER_INDEX);
                String tag = header ? "w:hdr" : "w:ftr";
                out.write("<" + tag + " w:type=\"" + HF[index instanceof Integer ? Math.max(0, (Integer) index) : 0] + "\">");
                for (int m = 0; m < hf.getElementCount(); m++) {
                    paragraph(hf.getElement(m), null, null);
                }
                out.write("</" + tag + ">");
            }
        }
        Object start = own(a, SectionUtils.SECTION_START);
        if (start instanceof Integer) {
            out.write("<w:type w:val=\"" + START[(Integer) start] + "\"/>");
        }
        Object o = own(a, SectionUtils.PAGE_SETUP);
        if (o instanceof PageSetup) {
            PageSetup ps = (PageSetup) o;
            Insets m = ps.getMargins();
            out.write("<w:pgSz w:w=\"" + ps.getWidth() + "\" w:h=\"" + ps.getHeight() + "\""
                    + (ps.getOrientation() == 1 ? " w:orient=\"landscape\"" : "") + "/>"
                    + "<w:pgMar w:top=\"" + m.top + "\" w:right=\"" + m.right + "\" w:bottom=\"" + m.bottom
                    + "\" w:left=\"" + m.left + "\" w:header=\"" + ps.getHeader() + "\" w:footer=\"" + ps.getFooter()
                    + "\" w:gutter=\"" + ps.getGutter() + "\"/>");
        }
        out.write(values("w:cols", a, "w:num", SectionUtils.COLUMN_COUNT, "w:space", SectionUtils.COLUMN_SPACING));
        Object v = own(a, SectionUtils.V_ALIGN);
        if (v instanceof Integer) {
            out.write("<w:vAlign w:val=\"" + VALIGN[(Integer) v] + "\"/>");
        }
        flag(a, SectionUtils.TITLE_PAGE, "w:titlePg");
        Object g = own(a, SectionUtils.GRID_TYPE);
        out.write(values("w:docGrid", a, "w:type", g instanceof Integer ? GRID[(Integer) g] : null,
                "w:line-pitch", SectionUtils.LINE_PITCH, "w:char-space", SectionUtils.CHAR_PITCH));
        out.write("</w:sectPr>");
    }

    /** An empty element with the pairs (attribute name, key or literal value) that have values. */
    private static String values(String tag, AttributeSet a, Object... pairs) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            Object v = pairs[i + 1] instanceof SectionUtils.Key || pairs[i + 1] instanceof StyleConstants
                    ? own(a, pairs[i + 1]) : pairs[i + 1];
            b.append(attr((String) pairs[i], v));
        }
        return b.length() == 0 ? "" : "<" + tag + b + "/>";
    }

    private void flag(AttributeSet a, Object key, String tag) throws IOException {
        if (Boolean.TRUE.equals(own(a, key))) {
            out.write("<" + tag + "/>");
        }
    }

    private static String onOff(AttributeSet a, Object key, String tag) {
        Object v = own(a, key);
        return v == null ? "" : Boolean.TRUE.equals(v) ? "<" + tag + "/>" : "<" + tag + " w:val=\"off\"/>";
    }

    private static String attr(String name, Object v) {
        return v == null ? "" : " " + name + "=\"" + XmlEncoder.encode(v.toString()) + "\"";
    }

    /** The set's own value, without the resolve parent or the parent element. */
    private static Object own(AttributeSet a, Object key) {
        return a != null && a.isDefined(key) ? a.getAttribute(key) : null;
    }

    private static String name(Element e) {
        return (String) own(e.getAttributes(), AbstractDocument.ElementNameAttribute);
    }
}
