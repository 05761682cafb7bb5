package com.tf.write.model;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.DefaultStyledDocument.ElementSpec;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import com.tf.drawing.DrawingShape;
import com.tf.write.viewer.ui.control.ruler.TabStop;
import com.tf.write.viewer.ui.control.ruler.TabStops;

/**
 * Reads Word 2003 XML (w:wordDocument) into element specs for an XMLDocument.
 */
public class WordMLReader extends DefaultHandler {
    private static final String[] GRID = { "default", "lines", "lines-and-chars", "snap-to-chars" };
    private static final String[] START = { "continuous", "next-column", "next-page", "even-page", "odd-page" };
    private static final String[] VALIGN = { "top", "center", "both", "bottom" };
    private static final String[] HF = { "odd", "even", "first" };
    private static final String[] JC = { "left", "center", "right", "both" };
    private static final String[] FLD = { "begin", "separate", "end" };
    private static final String SKIP = " w:footnote w:endnote w:fonts w:lists w:txbxContent w:binData w:docSuppData w:shapeDefaults ";

    private final XMLDocument doc;
    private final Deque<String> path = new ArrayDeque<>();
    private final Deque<Para> paras = new ArrayDeque<>();
    private final Deque<MutableAttributeSet> props = new ArrayDeque<>();
    private final List<ElementSpec> out = new ArrayList<>();
    private final List<ElementSpec> body = new ArrayList<>();
    private final List<ElementSpec> headers = new ArrayList<>();
    private final List<Para> fragment = new ArrayList<>();
    private final MutableAttributeSet root = named(XML.Tag.BODY);
    private final Map<String, String> bookmarks = new HashMap<>();
    private final Map<NamedStyle, String> basedOn = new HashMap<>();
    private MutableAttributeSet sect;
    private MutableAttributeSet run = new SimpleAttributeSet();
    private MutableAttributeSet styleProps;
    private String[] style;
    private PageSetup pageSetup;
    private TabStops tabs;
    private StringBuilder chars;
    private String shapeStyle;
    private int shapeType;
    private boolean pendingSect;
    private boolean inFragment;
    private boolean collect = true;
    private int skip;
    private int runSerial;
    private int headerStart;
    private int listLevel;
    private int listIndex;

    public WordMLReader(XMLDocument doc) {
        this.doc = doc;
    }

    /** Replaces the whole content of the document with the parsed stream. */
    public void read(InputStream in) throws IOException, SAXException {
        parse(in);
        if (!body.isEmpty() || !headers.isEmpty() || out.isEmpty()) {
            finishSection();
        }
        out.add(0, new ElementSpec(root, ElementSpec.StartTagType));
        doc.loadSpecs(out.toArray(new ElementSpec[0]));
    }

    /**
     * Inserts a fragment at offset: runs between StartFragment/EndFragment marks inside a
     * w:p wrapper go inline; whole w:p elements become paragraphs.
     */
    public void insert(int offset, byte[] data) throws IOException, SAXException, InvalidOffsetException {
        inFragment = true;
        collect = !new String(data, "UTF-8").contains("<?StartFragment");
        parse(new ByteArrayInputStream(data));
        for (int i = 0; i < fragment.size(); i++) {
            Para p = fragment.get(i);
            p.close();
            p.content(out);
            out.add(new ElementSpec(null, ElementSpec.EndTagType));
            ElementSpec next = new ElementSpec(i + 1 < fragment.size() ? fragment.get(i + 1).attrs
                    : doc.getParagraphElement(offset).getAttributes(), ElementSpec.StartTagType);
            if (i + 1 == fragment.size()) {
                next.setDirection(ElementSpec.JoinFractureDirection);
            }
            out.add(next);
        }
        if (out.isEmpty()) {
            return;
        }
        boolean atStart = doc.getParagraphElement(offset).getStartOffset() == offset;
        doc.insertSpecs(offset, out.toArray(new ElementSpec[0]));
        if (atStart && !fragment.isEmpty()) {
            doc.setParagraphAttributes(offset, 1, fragment.get(0).attrs, true);
        }
    }

    private void parse(InputStream in) throws IOException, SAXException {
        try {
            SAXParserFactory.newInstance().newSAXParser().parse(in, this);
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        }
    }

    @Override
    public void processingInstruction(String target, String data) {
        if (inFragment && target.equals("StartFragment")) {
            collect = true;
        } else if (inFragment && target.equals("EndFragment")) {
            collect = false;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (chars != null && skip == 0) {
            chars.append(ch, start, length);
        }
    }

    @Override
    public void startElement(String uri, String local, String q, Attributes a) {
        String parent = path.isEmpty() ? "" : path.peek();
        path.push(q);
        if (skip > 0 || SKIP.contains(" " + q + " ")) {
            skip++;
            return;
        }
        if (path.contains("w:pict") && !q.equals("w:pict")) {
            if (shapeStyle == null && a.getValue("style") != null && !q.equals("v:shapetype")) {
                shapeStyle = a.getValue("style");
                shapeType = q.equals("v:line") ? 20 : num(a, "spt", 1);
            }
            return;
        }
        switch (parent) {
            case "w:pPr":
            case "w:rPr":
                if (!q.equals("w:sectPr") && !q.equals("w:listPr") && !q.equals("w:tabs") && !q.equals("w:rPr")) {
                    prop(q, a, props.peek());
                }
                break;
            case "w:tabs":
                int align = index(TabStop.ALIGNS, val(a, "val"), -1);
                if (align >= 0) {
                    int leader = Math.max(0, java.util.Arrays.asList(TabStop.LEADERS).indexOf(val(a, "leader")));
                    tabs.add(new TabStop(align, num(a, "pos", 0), leader));
                }
                return;
            case "w:listPr":
                if (q.equals("w:ilvl")) {
                    listLevel = num(a, "val", 0);
                } else if (q.equals("w:ilfo")) {
                    listIndex = num(a, "val", -1);
                }
                return;
            case "w:sectPr":
                section(q, a);
                break;
            case "w:docPr":
                if (q.equals("w:gutterAtTop")) {
                    root.addAttribute(SectionUtils.GUTTER_AT_TOP, on(a));
                } else if (q.equals("w:evenAndOddHeaders")) {
                    root.addAttribute(SectionUtils.EVEN_ODD_HEADERS, on(a));
                }
                return;
            case "o:DocumentProperties":
                chars = new StringBuilder();
                return;
            case "w:style":
                if (q.equals("w:name")) {
                    style[0] = val(a, "val");
                } else if (q.equals("w:basedOn")) {
                    style[3] = val(a, "val");
                }
                break;
            default:
                break;
        }
        switch (q) {
            case "w:style":
                style = new String[] { null, val(a, "styleId"), val(a, "type"), null };
                styleProps = new SimpleAttributeSet();
                break;
            case "w:p":
                Para p = new Para(collect);
                paras.push(p);
                if (inFragment && collect) {
                    fragment.add(p);
                }
                break;
            case "w:pPr":
            case "w:rPr":
                props.push(parent.equals("w:style") ? styleProps : parent.equals("w:r") ? run
                        : parent.equals("w:p") && !paras.isEmpty() ? paras.peek().attrs
                        : parent.equals("w:pPr") && !paras.isEmpty() ? paras.peek().mark : new SimpleAttributeSet());
                break;
            case "w:tabs":
                tabs = new TabStops();
                break;
            case "w:listPr":
                listLevel = 0;
                listIndex = -1;
                break;
            case "w:sectPr":
                sect = named(XML.Tag.SECTION);
                pageSetup = new PageSetup();
                break;
            case "w:hdr":
            case "w:ftr":
                MutableAttributeSet h = named(XML.Tag.forQName(q));
                h.addAttribute(q.equals("w:hdr") ? WriteConstants.HEADER_INDEX : WriteConstants.FOOTER_INDEX,
                        index(HF, val(a, "type"), 0));
                headers.add(new ElementSpec(h, ElementSpec.StartTagType));
                headerStart = headers.size();
                break;
            case "w:r":
                run = new SimpleAttributeSet();
                runSerial++;
                break;
            case "w:t":
            case "w:instrText":
                chars = new StringBuilder();
                break;
            case "w:tab":
                if (parent.equals("w:r")) {
                    leaf(XML.Tag.TAB, "\t", run);
                }
                break;
            case "w:br":
            case "w:cr":
                leaf(XML.Tag.BREAK, "page".equals(val(a, "type")) ? "\f" : "\u000B", run);
                break;
            case "w:fldChar":
                mark(index(FLD, val(a, "fldCharType"), 0), run);
                break;
            case "w:fldSimple":
                mark(0, new SimpleAttributeSet());
                text(val(a, "instr"), true);
                mark(1, new SimpleAttributeSet());
                break;
            case "w:sym":
                MutableAttributeSet s = new SimpleAttributeSet(run);
                if (val(a, "font") != null) {
                    s.addAttribute(StyleConstants.FontFamily, val(a, "font"));
                }
                leaf(XML.Tag.SPECIAL_CHAR, String.valueOf((char) Integer.parseInt(val(a, "char"), 16)), s);
                break;
            case "w:pict":
                shapeStyle = null;
                break;
            case "aml:annotation":
                String type = val(a, "type");
                if (type != null && type.startsWith("Word.Bookmark.")) {
                    String name = val(a, "name");
                    if (name != null) {
                        bookmarks.put(a.getValue("aml:id"), name);
                    } else {
                        name = bookmarks.get(a.getValue("aml:id"));
                    }
                    MutableAttributeSet b = new SimpleAttributeSet();
                    b.addAttribute(AnnotationKeys.TYPE, type);
                    if (name != null) {
                        b.addAttribute(AnnotationKeys.NAME, name);
                    }
                    leaf(XML.Tag.ANNOTATION, "\u200B", b);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void endElement(String uri, String local, String q) {
        path.pop();
        if (skip > 0) {
            skip--;
            return;
        }
        String parent = path.isEmpty() ? "" : path.peek();
        if (path.contains("w:pict")) {
            return;
        }
        switch (q) {
            case "w:t":
            case "w:instrText":
                text(chars.toString(), q.equals("w:instrText"));
                chars = null;
                break;
            case "w:style":
                NamedStyle ns = new NamedStyle(style[0] != null ? style[0] : style[1], style[1],
                        style[2] != null ? style[2] : "paragraph");
                ns.addAttributes(styleProps);
                if (style[3] != null) {
                    basedOn.put(ns, style[3]);
                }
                doc.getStyleSheet().add(ns);
                style = null;
                break;
            case "w:styles":
                for (Map.Entry<NamedStyle, String> e : basedOn.entrySet()) {
                    NamedStyle base = doc.getStyleSheet().getStyleById(e.getValue());
                    if (base != null && base != e.getKey()) {
                        e.getKey().setResolveParent(base);
                    }
                }
                break;
            case "w:pPr":
            case "w:rPr":
                props.pop();
                break;
            case "w:tabs":
                if (!props.isEmpty()) {
                    props.peek().addAttribute(SectionUtils.TAB_STOPS, tabs);
                }
                break;
            case "w:listPr":
                if (listIndex >= 0 && !props.isEmpty()) {
                    props.peek().addAttribute(SectionUtils.LIST_PROPERTIES, new ListProperties(listIndex, listLevel));
                }
                break;
            case "w:fldSimple":
                mark(2, new SimpleAttributeSet());
                break;
            case "w:pict":
                MutableAttributeSet s = new SimpleAttributeSet(run);
                s.addAttribute(SectionUtils.SHAPE, shape(shapeStyle, shapeType));
                leaf(XML.Tag.DRAWING, "\uFFFC", s);
                shapeStyle = null;
                break;
            case "w:p":
                endParagraph();
                break;
            case "w:hdr":
            case "w:ftr":
                if (headers.size() == headerStart) {
                    new Para(true).emit(headers);
                }
                headers.add(new ElementSpec(null, ElementSpec.EndTagType));
                break;
            case "w:sectPr":
                if (sect != null) {
                    sect.addAttribute(SectionUtils.PAGE_SETUP, pageSetup);
                    if (paras.isEmpty()) {
                        finishSection();
                    } else {
                        pendingSect = true;
                    }
                }
                break;
            case "wx:sect":
                if (!body.isEmpty()) {
                    finishSection();
                }
                break;
            default:
                if (parent.equals("o:DocumentProperties") && chars != null) {
                    docProperty(q.substring(q.indexOf(':') + 1), chars.toString().trim());
                    chars = null;
                }
                break;
        }
    }

    private void endParagraph() {
        Para p = paras.pop();
        if (inFragment) {
            if (!p.inner) {
                p.content(out);
            }
            return;
        }
        boolean inHeader = path.contains("w:hdr") || path.contains("w:ftr");
        p.emit(inHeader ? headers : body);
        if (pendingSect && paras.isEmpty()) {
            finishSection();
        }
    }

    private void finishSection() {
        if (body.isEmpty()) {
            new Para(true).emit(body);
        }
        out.add(new ElementSpec(sect != null ? sect : named(XML.Tag.SECTION), ElementSpec.StartTagType));
        if (!headers.isEmpty()) {
            out.add(new ElementSpec(named(XML.Tag.HEADER_SET), ElementSpec.StartTagType));
            out.addAll(headers);
            out.add(new ElementSpec(null, ElementSpec.EndTagType));
        }
        out.addAll(body);
        out.add(new ElementSpec(null, ElementSpec.EndTagType));
        body.clear();
        headers.clear();
        sect = null;
        pendingSect = false;
    }

    private void section(String q, Attributes a) {
        switch (q) {
            case "w:pgSz":
                pageSetup.setSize(num(a, "w", pageSetup.getWidth()), num(a, "h", pageSetup.getHeight()));
                pageSetup.setOrientation("landscape".equals(val(a, "orient")) ? 1 : 0);
                break;
            case "w:pgMar":
                java.awt.Insets m = pageSetup.getMargins();
                pageSetup.setMargins(num(a, "top", m.top), num(a, "left", m.left), num(a, "bottom", m.bottom),
                        num(a, "right", m.right));
                pageSetup.setHeader(num(a, "header", pageSetup.getHeader()));
                pageSetup.setFooter(num(a, "footer", pageSetup.getFooter()));
                pageSetup.setGutter(num(a, "gutter", pageSetup.getGutter()));
                break;
            case "w:cols":
                put(sect, SectionUtils.COLUMN_COUNT, a, "num");
                put(sect, SectionUtils.COLUMN_SPACING, a, "space");
                break;
            case "w:docGrid":
                if (val(a, "type") != null) {
                    sect.addAttribute(SectionUtils.GRID_TYPE, index(GRID, val(a, "type"), 0));
                }
                put(sect, SectionUtils.LINE_PITCH, a, "linePitch");
                put(sect, SectionUtils.CHAR_PITCH, a, "charSpace");
                break;
            case "w:titlePg":
                sect.addAttribute(SectionUtils.TITLE_PAGE, on(a));
                break;
            case "w:vAlign":
                sect.addAttribute(SectionUtils.V_ALIGN, index(VALIGN, val(a, "val"), 0));
                break;
            case "w:type":
                sect.addAttribute(SectionUtils.SECTION_START, index(START, val(a, "val"), 2));
                break;
            default:
                break;
        }
    }

    private void prop(String q, Attributes a, MutableAttributeSet t) {
        switch (q) {
            case "w:pStyle":
            case "w:rStyle":
                NamedStyle st = doc.getStyleSheet().getStyleById(val(a, "val"));
                if (st != null) {
                    t.addAttribute(q.equals("w:pStyle") ? XML.Tag.P_STYLE : XML.Tag.R_STYLE, st);
                }
                break;
            case "w:outlineLvl":
                if (num(a, "val", 9) < 9) {
                    put(t, SectionUtils.OUTLINE_LEVEL, a, "val");
                }
                break;
            case "w:jc":
                t.addAttribute(StyleConstants.Alignment, index(JC, val(a, "val"), 0));
                break;
            case "w:ind":
                put(t, SectionUtils.IND_LEFT, a, "left");
                put(t, SectionUtils.IND_RIGHT, a, "right");
                put(t, SectionUtils.IND_FIRST_LINE, a, "firstLine");
                if (val(a, "hanging") != null) {
                    t.addAttribute(SectionUtils.IND_FIRST_LINE, -num(a, "hanging", 0));
                }
                break;
            case "w:spacing":
                put(t, SectionUtils.SPACING_BEFORE, a, "before");
                put(t, SectionUtils.SPACING_AFTER, a, "after");
                break;
            case "w:pageBreakBefore":
                t.addAttribute(SectionUtils.PAGE_BREAK_BEFORE, on(a));
                break;
            case "w:rFonts":
                font(t, StyleConstants.FontFamily, val(a, "ascii"));
                font(t, WriteConstants.HIGH_ANSI_FONT, val(a, "hAnsi"));
                font(t, WriteConstants.EAST_ASIAN_FONT, val(a, "fareast"));
                font(t, WriteConstants.COMPLEX_SCRIPT_FONT, val(a, "cs"));
                break;
            case "w:sz":
                t.addAttribute(StyleConstants.FontSize, num(a, "val", 24) / 2);
                break;
            case "w:b":
                t.addAttribute(StyleConstants.Bold, on(a));
                break;
            case "w:i":
                t.addAttribute(StyleConstants.Italic, on(a));
                break;
            case "w:u":
                t.addAttribute(StyleConstants.Underline, !"none".equals(val(a, "val")));
                break;
            case "w:color":
                String c = val(a, "val");
                if (c != null && c.length() == 6) {
                    t.addAttribute(StyleConstants.Foreground, new Color(Integer.parseInt(c, 16)));
                }
                break;
            default:
                break;
        }
    }

    private void docProperty(String name, String value) {
        MutableWriteAttributes d = doc.getDocumentProperties();
        switch (name) {
            case "Title":
                WriteConstants.setTitle(d, value);
                break;
            case "Subject":
                WriteConstants.setSubject(d, value);
                break;
            case "Author":
                WriteConstants.setAuthor(d, value);
                break;
            case "LastAuthor":
                d.addAttribute(WriteConstants.LAST_AUTHOR, value);
                break;
            case "Revision":
                WriteConstants.setRevision(d, parse(value, 1));
                break;
            case "TotalTime":
                WriteConstants.setEditingTime(d, parse(value, 0));
                break;
            case "Created":
                WriteConstants.setCreated(d, value);
                break;
            default:
                break;
        }
    }

    private void text(String s, boolean instr) {
        Para p = paras.peek();
        if (p == null || !collect || s.isEmpty()) {
            return;
        }
        Leaf last = p.leaves.isEmpty() ? null : p.leaves.get(p.leaves.size() - 1);
        if (last != null && last.name == null && last.run == runSerial && last.instr == instr) {
            last.text.append(s);
            return;
        }
        MutableAttributeSet r = new SimpleAttributeSet(run);
        if (instr) {
            r.addAttribute(WriteConstants.INSTR_TEXT, Boolean.TRUE);
        }
        Leaf l = new Leaf(null, s, r);
        l.run = runSerial;
        l.instr = instr;
        p.leaves.add(l);
    }

    private void mark(int type, AttributeSet base) {
        MutableAttributeSet m = new SimpleAttributeSet(base);
        m.addAttribute(SectionUtils.FIELD_MARK, new FieldMark(type));
        leaf(XML.Tag.FIELD_CHAR, String.valueOf((char) (0x13 + type)), m);
    }

    private void leaf(XML.Tag tag, String text, AttributeSet base) {
        if (!paras.isEmpty() && collect) {
            paras.peek().leaves.add(new Leaf(tag, text, base));
        }
    }

    /** A shape from a VML style: margin-left/margin-top/width/height. */
    private static DrawingShape shape(String style, int type) {
        Rectangle r = new Rectangle(0, 0, 1440, 1440);
        for (String part : style == null ? new String[0] : style.split(";")) {
            int c = part.indexOf(':');
            if (c > 0) {
                String k = part.substring(0, c).trim();
                int v = twips(part.substring(c + 1).trim());
                if (k.equals("width")) {
                    r.width = v;
                } else if (k.equals("height")) {
                    r.height = v;
                } else if (k.equals("margin-left")) {
                    r.x = v;
                } else if (k.equals("margin-top")) {
                    r.y = v;
                }
            }
        }
        return new DrawingShape(type, () -> r);
    }

    private static int twips(String v) {
        String[] units = { "pt", "in", "cm", "mm", "px" };
        double[] factors = { 20, 1440, 566.93, 56.693, 15 };
        for (int i = 0; i < units.length; i++) {
            if (v.endsWith(units[i])) {
                return (int) Math.round(parseDouble(v.substring(0, v.length() - 2)) * factors[i]);
            }
        }
        return (int) Math.round(parseDouble(v) * 15);
    }

    private static double parseDouble(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static MutableAttributeSet named(XML.Tag tag) {
        MutableAttributeSet s = new SimpleAttributeSet();
        s.addAttribute(AbstractDocument.ElementNameAttribute, tag.getQName());
        return s;
    }

    /** Attribute value by local name; "firstLine" also matches "w:first-line". */
    private static String val(Attributes a, String local) {
        for (int i = 0; i < a.getLength(); i++) {
            String n = a.getQName(i);
            n = n.substring(n.indexOf(':') + 1).replace("-", "");
            if (n.equalsIgnoreCase(local)) {
                return a.getValue(i);
            }
        }
        return null;
    }

    private static int num(Attributes a, String local, int dflt) {
        return parse(val(a, local), dflt);
    }

    private static int parse(String s, int dflt) {
        try {
            return s == null ? dflt : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    private static void put(MutableAttributeSet t, Object key, Attributes a, String local) {
        if (val(a, local) != null) {
            t.addAttribute(key, num(a, local, 0));
        }
    }

    private static void font(MutableAttributeSet t, Object key, String name) {
        if (name != null) {
            t.addAttribute(key, name);
        }
    }

    private static Boolean on(Attributes a) {
        String v = val(a, "val");
        return v == null || v.equals("on") || v.equals("true") || v.equals("1");
    }

    private static int index(String[] names, String v, int dflt) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(v)) {
                return i;
            }
        }
        return dflt;
    }

    private static final class Leaf {
        final XML.Tag name;
        final StringBuilder text;
        final MutableAttributeSet attrs;
        int run;
        boolean instr;

        Leaf(XML.Tag name, String text, AttributeSet base) {
            this.name = name;
            this.text = new StringBuilder(text);
            this.attrs = new SimpleAttributeSet(base);
            if (name != null) {
                attrs.addAttribute(AbstractDocument.ElementNameAttribute, name.getQName());
            }
        }
    }

    private static final class Para {
        final MutableAttributeSet attrs = named(XML.Tag.PARAGRAPH);
        final MutableAttributeSet mark = new SimpleAttributeSet();
        final List<Leaf> leaves = new ArrayList<>();
        final boolean inner;

        Para(boolean inner) {
            this.inner = inner;
        }

        /** Puts the paragraph's "\n" into its last leaf (a text run) or a new run. */
        void close() {
            Leaf last = leaves.isEmpty() ? null : leaves.get(leaves.size() - 1);
            if (last != null && last.name == null && !last.instr) {
                last.text.append('\n');
            } else {
                leaves.add(new Leaf(null, "\n", mark));
            }
        }

        void content(List<ElementSpec> to) {
            for (Leaf l : leaves) {
                char[] c = l.text.toString().toCharArray();
                to.add(new ElementSpec(l.attrs, ElementSpec.ContentType, c, 0, c.length));
            }
        }

        void emit(List<ElementSpec> to) {
            close();
            to.add(new ElementSpec(attrs, ElementSpec.StartTagType));
            content(to);
            to.add(new ElementSpec(null, ElementSpec.EndTagType));
        }
    }
}
