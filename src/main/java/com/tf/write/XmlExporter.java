package com.tf.write;

import java.awt.Color;
import java.awt.Insets;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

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
import com.tf.write.model.WordMLReader;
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
    private final Writer out;
    private final XMLDocument doc;
    private final DocumentRange[] ranges;
    private final boolean full;
    private final Map<String, Integer> bookmarkIds = new HashMap<>();

    private XmlExporter(Writer out, XMLDocument doc, DocumentRange[] ranges, boolean full) {
        this.out = out;
        this.doc = doc;
        this.ranges = ranges;
        this.full = full;
    }

    /** An exporter of the ranges; full adds document properties, styles, settings and section properties (a save). */
    public static XmlExporter create(Writer out, XMLDocument doc, DocumentRange[] ranges, boolean full) {
        return new XmlExporter(out, doc, ranges, full);
    }

    public void export() throws IOException {
        out.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n<?mso-application progid=\"Word.Document\"?>\n"
                + WordMLReader.ROOT);
        Element root = doc.getDefaultRootElement();
        if (full) {
            out.write("<o:DocumentProperties>");
            for (Object key : WordMLReader.DOC_PROPS) {
                Object v = own(doc.getDocumentProperties(), key);
                if (v != null) {
                    out.write("<" + key + ">" + XmlEncoder.encode(v.toString()) + "</" + key + ">");
                }
            }
            out.write("</o:DocumentProperties><w:styles>");
            for (NamedStyle s : doc.getStyleSheet().getStyles()) {
                out.write("<w:style" + attr("w:type", s.getType()) + attr("w:styleId", s.getStyleId()) + "><w:name"
                        + attr("w:val", s.getName()) + "/>");
                if (s.getResolveParent() instanceof NamedStyle) {
                    out.write("<w:basedOn" + attr("w:val", ((NamedStyle) s.getResolveParent()).getStyleId()) + "/>");
                }
                out.write(wrap("w:pPr", paragraphProps(s)) + wrap("w:rPr", runProps(s)) + "</w:style>");
            }
            out.write("</w:styles>" + wrap("w:docPr", props("d", root.getAttributes())));
        }
        out.write("<w:body>");
        int last = -1;
        for (int i = 0; i < root.getElementCount(); i++) {
            last = clip(root.getElement(i), ranges).isEmpty() ? last : i;
        }
        for (int i = 0; i <= last; i++) {
            Element sect = root.getElement(i);
            Element lastPara = null;
            for (int j = 0; j < sect.getElementCount(); j++) {
                Element p = sect.getElement(j);
                lastPara = isHeaderSet(p) || clip(p, ranges).isEmpty() ? lastPara : p;
            }
            if (lastPara == null) {
                continue;
            }
            out.write("<wx:sect>");
            for (int j = 0; j < sect.getElementCount(); j++) {
                Element p = sect.getElement(j);
                if (!isHeaderSet(p) && !clip(p, ranges).isEmpty()) {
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

    private static boolean isHeaderSet(Element e) {
        return XML.Tag.HEADER_SET.getQName().equals(name(e));
    }

    /** The element's text inside the ranges (all of it when ranges is null). */
    private String clip(Element e, DocumentRange[] rs) {
        StringBuilder b = new StringBuilder();
        try {
            for (int i = 0; i < (rs == null ? 1 : rs.length); i++) {
                int s = Math.max(e.getStartOffset(), rs == null ? 0 : rs[i].getStartOffset());
                int t = Math.min(e.getEndOffset(), rs == null ? Integer.MAX_VALUE : rs[i].getEndOffset());
                b.append(s < t ? doc.getText(s, t - s) : "");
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
            String text = clip(p.getElement(k), rs);
            if (!text.isEmpty()) {
                leaf(p.getElement(k), text);
            }
        }
        out.write("</w:p>");
    }

    private void leaf(Element leaf, String text) throws IOException {
        AttributeSet a = leaf.getAttributes();
        String name = name(leaf);
        StringBuilder b = new StringBuilder();
        if (XML.Tag.ANNOTATION.getQName().equals(name)) {
            Object type = own(a, AnnotationKeys.TYPE);
            String bm = String.valueOf(own(a, AnnotationKeys.NAME));
            bookmarkIds.putIfAbsent(bm, bookmarkIds.size());
            out.write("<aml:annotation aml:id=\"" + bookmarkIds.get(bm) + "\"" + attr("w:type", type == null ? "Word.Bookmark.Start" : type)
                    + ("Word.Bookmark.End".equals(type) ? "" : attr("w:name", bm)) + "/>");
            return;
        } else if (XML.Tag.FIELD_CHAR.getQName().equals(name)) {
            FieldMark m = (FieldMark) own(a, SectionUtils.FIELD_MARK);
            b.append("<w:fldChar w:fldCharType=\"" + WordMLReader.FLD[m == null ? FieldMark.BEGIN : m.getType()] + "\"/>");
        } else if (XML.Tag.SPECIAL_CHAR.getQName().equals(name)) {
            b.append("<w:sym" + attr("w:font", own(a, StyleConstants.FontFamily)) + attr("w:char", Integer.toHexString(text.charAt(0)).toUpperCase()) + "/>");
        } else if (XML.Tag.DRAWING.getQName().equals(name)) {
            DrawingShape s = (DrawingShape) own(a, SectionUtils.SHAPE);
            Rectangle r = s == null || s.getTextModel() == null ? new Rectangle(0, 0, 1440, 1440) : s.getTextModel().getBounds();
            String style = "position:absolute;margin-left:" + r.x / 20f + "pt;margin-top:" + r.y / 20f + "pt;width:" + r.width / 20f
                    + "pt;height:" + r.height / 20f + "pt";
            int type = s == null ? 1 : s.getShapeType();
            b.append("<w:pict>" + (type == 20 ? "<v:line" : "<v:shape o:spt=\"" + type + "\"") + " style=\"" + style + "\"/></w:pict>");
        } else {
            boolean instr = Boolean.TRUE.equals(own(a, WriteConstants.INSTR_TEXT));
            String tag = instr ? "w:instrText" : "w:t";
            StringBuilder t = new StringBuilder();
            for (int i = 0; i <= text.length(); i++) {
                char c = i < text.length() ? text.charAt(i) : '\n';
                String special = c == '\t' ? "<w:tab/>" : c == '\f' ? "<w:br w:type=\"page\"/>" : c == '\u000B' ? "<w:br/>"
                        : c == '\n' || c == '\u200B' || c == '\uFFFC' || c < ' ' ? "" : null;
                if (special == null) {
                    t.append(c);
                } else {
                    b.append(t.length() > 0 ? "<" + tag + ">" + XmlEncoder.encode(t.toString()) + "</" + tag + ">" : "").append(special);
                    t.setLength(0);
                }
            }
        }
        if (b.length() > 0) {
            out.write("<w:r>" + wrap("w:rPr", runProps(a)) + b + "</w:r>");
        }
    }

    private static String paragraphProps(AttributeSet a) {
        StringBuilder b = new StringBuilder();
        Object style = own(a, XML.Tag.P_STYLE);
        if (style instanceof NamedStyle) {
            b.append("<w:pStyle" + attr("w:val", ((NamedStyle) style).getStyleId()) + "/>");
        }
        b.append(props("P", a));
        Object list = own(a, SectionUtils.LIST_PROPERTIES);
        if (list instanceof ListProperties) {
            ListProperties l = (ListProperties) list;
            b.append("<w:listPr><w:ilvl w:val=\"" + l.getLevel() + "\"/><w:ilfo w:val=\"" + l.getListIndex() + "\"/></w:listPr>");
        }
        Object tabs = own(a, SectionUtils.TAB_STOPS);
        for (int i = 0; tabs instanceof TabStops && i < ((TabStops) tabs).size(); i++) {
            TabStop t = ((TabStops) tabs).get(i);
            b.append((i == 0 ? "<w:tabs>" : "") + "<w:tab w:val=\"" + TabStop.ALIGNS[t.getAlign()] + "\""
                    + (t.getLeader() > 0 ? attr("w:leader", TabStop.LEADERS[t.getLeader()]) : "") + " w:pos=\"" + t.getPosition() + "\"/>"
                    + (i + 1 == ((TabStops) tabs).size() ? "</w:tabs>" : ""));
        }
        return b.append(props("p", a)).toString();
    }

    private static String runProps(AttributeSet a) {
        StringBuilder b = new StringBuilder();
        Object style = own(a, XML.Tag.R_STYLE);
        if (style instanceof NamedStyle) {
            b.append("<w:rStyle" + attr("w:val", ((NamedStyle) style).getStyleId()) + "/>");
        }
        b.append(props("r", a));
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

    private void sectionProps(Element sect) throws IOException {
        out.write("<w:sectPr>");
        for (int j = 0; j < sect.getElementCount(); j++) {
            Element set = sect.getElement(j);
            for (int k = 0; isHeaderSet(set) && k < set.getElementCount(); k++) {
                Element hf = set.getElement(k);
                boolean header = XML.Tag.HEADER.getQName().equals(name(hf));
                Object index = own(hf.getAttributes(), header ? WriteConstants.HEADER_INDEX : WriteConstants.FOOTER_INDEX);
                String tag = header ? "w:hdr" : "w:ftr";
                out.write("<" + tag + " w:type=\"" + WordMLReader.HF[index instanceof Integer ? Math.max(0, (Integer) index) : 0] + "\">");
                for (int m = 0; m < hf.getElementCount(); m++) {
                    paragraph(hf.getElement(m), null, null);
                }
                out.write("</" + tag + ">");
            }
        }
        AttributeSet a = sect.getAttributes();
        out.write(props("t", a));
        Object o = own(a, SectionUtils.PAGE_SETUP);
        if (o instanceof PageSetup) {
            PageSetup ps = (PageSetup) o;
            Insets m = ps.getMargins();
            out.write("<w:pgSz w:w=\"" + ps.getWidth() + "\" w:h=\"" + ps.getHeight() + "\"" + (ps.getOrientation() == 1 ? " w:orient=\"landscape\"" : "")
                    + "/><w:pgMar w:top=\"" + m.top + "\" w:right=\"" + m.right + "\" w:bottom=\"" + m.bottom + "\" w:left=\"" + m.left
                    + "\" w:header=\"" + ps.getHeader() + "\" w:footer=\"" + ps.getFooter() + "\" w:gutter=\"" + ps.getGutter() + "\"/>");
        }
        out.write(props("s", a) + "</w:sectPr>");
    }

    /** The simple properties of one context (see WordMLReader.PROPS), one element per name. */
    private static String props(String context, AttributeSet a) {
        StringBuilder b = new StringBuilder();
        String open = null;
        StringBuilder attrs = null;
        for (Object[] row : WordMLReader.PROPS) {
            String tag = ((String) row[0]).substring(1);
            if (!((String) row[0]).startsWith(context)) {
                continue;
            }
            if (!tag.equals(open)) {
                b.append(attrs == null ? "" : "<" + open + attrs + "/>");
                open = tag;
                attrs = null;
            }
            Object v = own(a, row[2]);
            if (v == null) {
                continue;
            }
            attrs = attrs == null ? new StringBuilder() : attrs;
            if (row[3] instanceof Boolean) {
                attrs.append(Boolean.TRUE.equals(v) ? "" : " w:val=\"off\"");
            } else if (row[2] == SectionUtils.IND_FIRST_LINE && (Integer) v < 0) {
                attrs.append(attr("w:hanging", -(Integer) v));
            } else {
                String[] names = row[3] instanceof String[] ? (String[]) row[3] : null;
                attrs.append(attr("w:" + row[1], names == null ? v : names[Math.max(0, Math.min(names.length - 1, (Integer) v))]));
            }
        }
        return b.append(attrs == null ? "" : "<" + open + attrs + "/>").toString();
    }

    private static String wrap(String tag, String content) {
        return content.isEmpty() ? "" : "<" + tag + ">" + content + "</" + tag + ">";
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
