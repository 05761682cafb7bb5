package com.tf.write.model;

import java.awt.Color;
import java.awt.Insets;
import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static javax.swing.text.AbstractDocument.ElementNameAttribute;

import javax.swing.text.AttributeSet;
import javax.swing.text.DefaultStyledDocument.ElementSpec;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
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
    public static final String[] HF = { "odd", "even", "first" };
    public static final String[] FLD = { "begin", "separate", "end" };
    static final Object FLAG = Boolean.TRUE;
    static final Object INT = 0;
    static final Object TEXT = "";
    /**
     * Simple properties, in schema order: {context + element, attribute, key, FLAG | INT | TEXT | value names}.
     * Context: P/p paragraph (before/after list and tabs), r run, t/s section (before/after the page size), d settings.
     */
    public static final Object[][] PROPS = {
        { "Pw:pageBreakBefore", "val", SectionUtils.PAGE_BREAK_BEFORE, FLAG },
        { "pw:spacing", "before", SectionUtils.SPACING_BEFORE, INT },
        { "pw:spacing", "after", SectionUtils.SPACING_AFTER, INT },
        { "pw:ind", "left", SectionUtils.IND_LEFT, INT },
        { "pw:ind", "right", SectionUtils.IND_RIGHT, INT },
        { "pw:ind", "first-line", SectionUtils.IND_FIRST_LINE, INT },
        { "pw:jc", "val", StyleConstants.Alignment, new String[] { "left", "center", "right", "both" } },
        { "pw:outlineLvl", "val", SectionUtils.OUTLINE_LEVEL, INT },
        { "rw:rFonts", "ascii", StyleConstants.FontFamily, TEXT },
        { "rw:rFonts", "h-ansi", WriteConstants.HIGH_ANSI_FONT, TEXT },
        { "rw:rFonts", "fareast", WriteConstants.EAST_ASIAN_FONT, TEXT },
        { "rw:rFonts", "cs", WriteConstants.COMPLEX_SCRIPT_FONT, TEXT },
        { "rw:b", "val", StyleConstants.Bold, FLAG },
        { "rw:i", "val", StyleConstants.Italic, FLAG },
        { "tw:type", "val", SectionUtils.SECTION_START,
            new String[] { "continuous", "next-column", "next-page", "even-page", "odd-page" } },
        { "sw:cols", "num", SectionUtils.COLUMN_COUNT, INT },
        { "sw:cols", "space", SectionUtils.COLUMN_SPACING, INT },
        { "sw:vAlign", "val", SectionUtils.V_ALIGN, new String[] { "top", "center", "both", "bottom" } },
        { "sw:titlePg", "val", SectionUtils.TITLE_PAGE, FLAG },
        { "sw:docGrid", "type", SectionUtils.GRID_TYPE, new String[] { "default", "lines-and-chars", "lines", "snap-to-chars" } },
        { "sw:docGrid", "line-pitch", SectionUtils.LINE_PITCH, INT },
        { "sw:docGrid", "char-space", SectionUtils.CHAR_PITCH, INT },
        { "dw:gutterAtTop", "val", SectionUtils.GUTTER_AT_TOP, FLAG },
        { "dw:evenAndOddHeaders", "val", SectionUtils.EVEN_ODD_HEADERS, FLAG },
    };
    public static final Object[] DOC_PROPS = { WriteConstants.TITLE, WriteConstants.SUBJECT, WriteConstants.AUTHOR,
        WriteConstants.LAST_AUTHOR, WriteConstants.REVISION, WriteConstants.EDITING_TIME, WriteConstants.CREATED };
    /** The root start tag with the namespace declarations. */
    public static final String ROOT = "<w:wordDocument xmlns:w=\"http://schemas.microsoft.com/office/word/2003/wordml\""
            + " xmlns:wx=\"http://schemas.microsoft.com/office/word/2003/auxHint\" xmlns:aml=\"http://schemas.microsoft.com/aml/2001/core\""
            + " xmlns:v=\"urn:schemas-microsoft-com:vml\" xmlns:o=\"urn:schemas-microsoft-com:office:office\">";
    private static final String SKIP = " w:footnote w:endnote w:fonts w:lists w:txbxContent w:binData w:docSuppData ";

    private final XMLDocument doc;
    private final Deque<String> path = new ArrayDeque<>();
    private final Deque<Para> paras = new ArrayDeque<>();
    private final Deque<MutableAttributeSet> props = new ArrayDeque<>();
    private final List<ElementSpec> out = new ArrayList<>();
    private final List<ElementSpec> body = new ArrayList<>();
    private final List<ElementSpec> headers = new ArrayList<>();
    private final List<Para> fragment = new ArrayList<>();
    private final MutableAttributeSet settings = XMLDocument.named(XML.Tag.BODY);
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
    private int listLevel;
    private int listIndex;

    public WordMLReader(XMLDocument doc) {
        this.doc = doc;
    }

    /** Replaces the whole content, styles, settings and properties of the document with the stream's. */
    public void read(InputStream in) throws IOException, SAXException, InvalidOffsetException {
        parse(in);
        if (!body.isEmpty() || !headers.isEmpty() || out.isEmpty()) {
            finishSection();
        }
        doc.loadSpecs(out.toArray(new ElementSpec[0]));
        doc.setDocumentProperties(settings, true);
    }

    /**
     * Inserts a fragment at offset: runs between the StartFragment/EndFragment marks of a w:p wrapper go
     * inline; whole w:p elements become paragraphs.
     */
    public void insert(int offset, byte[] data) throws IOException, SAXException, InvalidOffsetException {
        inFragment = true;
        collect = !new String(data, "UTF-8").contains("<?StartFragment");
        parse(new ByteArrayInputStream(data));
        Element at = doc.getParagraphElement(offset);
        boolean atStart = offset > 0 && at.getStartOffset() == offset;
        if (!fragment.isEmpty() && atStart) {
            out.add(new ElementSpec(null, ElementSpec.EndTagType));
            out.add(new ElementSpec(fragment.get(0).attrs, ElementSpec.StartTagType));
        }
        for (int i = 0; i < fragment.size(); i++) {
            boolean last = i + 1 == fragment.size();
            fragment.get(i).close();
            out.addAll(fragment.get(i).leaves);
            out.add(new ElementSpec(null, ElementSpec.EndTagType));
            ElementSpec next = new ElementSpec(last ? at.getAttributes() : fragment.get(i + 1).attrs, ElementSpec.StartTagType);
            if (last) {
                next.setDirection(atStart ? ElementSpec.JoinNextDirection : ElementSpec.JoinFractureDirection);
            }
            out.add(next);
        }
        if (!out.isEmpty()) {
            doc.insertSpecs(offset, out.toArray(new ElementSpec[0]));
        }
    }

    private void parse(InputStream in) throws IOException, SAXException {
        try {
            SAXParserFactory.newInstance().newSAXParser().parse(in, this);
        } catch (javax.xml.parsers.ParserConfigurationException e) {
            throw new SAXException(e);
        }
    }

    @Override
    public void processingInstruction(String target, String data) {
        if (inFragment && (target.equals("StartFragment") || target.equals("EndFragment"))) {
            collect = target.equals("StartFragment");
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
        MutableAttributeSet target = parent.equals("w:pPr") || parent.equals("w:rPr") ? props.peek()
                : parent.equals("w:sectPr") ? sect : parent.equals("w:docPr") ? settings : null;
        if (target != null) {
            prop(q, a, target);
        } else if (parent.equals("w:tabs")) {
            int align = index(TabStop.ALIGNS, val(a, "val"), -1);
            if (align >= 0) {
                tabs.add(new TabStop(align, num(a, "pos", 0), Math.max(0, Arrays.asList(TabStop.LEADERS).indexOf(val(a, "leader")))));
            }
            return;
        } else if (parent.equals("w:listPr")) {
            listLevel = q.equals("w:ilvl") ? num(a, "val", 0) : listLevel;
            listIndex = q.equals("w:ilfo") ? num(a, "val", -1) : listIndex;
        } else if (parent.equals("o:DocumentProperties")) {
            chars = new StringBuilder();
        } else if (parent.equals("w:style") && (q.equals("w:name") || q.equals("w:basedOn"))) {
            style[q.equals("w:name") ? 0 : 3] = val(a, "val");
        }
        switch (q) {
            case "w:style":
                style = new String[] { null, val(a, "styleId"), val(a, "type"), null };
                styleProps = new SimpleAttributeSet();
                break;
            case "w:p":
                paras.push(new Para(collect));
                if (inFragment && collect) {
                    fragment.add(paras.peek());
                }
                break;
            case "w:pPr":
            case "w:rPr":
                Para p = paras.peek();
                props.push(parent.equals("w:style") ? styleProps : parent.equals("w:r") ? run
                        : p != null && parent.equals("w:p") ? p.attrs : p != null && parent.equals("w:pPr") ? p.mark
                        : new SimpleAttributeSet());
                break;
            case "w:tabs":
                tabs = new TabStops();
                break;
            case "w:listPr":
                listLevel = 0;
                listIndex = -1;
                break;
            case "w:sectPr":
                sect = XMLDocument.named(XML.Tag.SECTION);
                pageSetup = new PageSetup();
                break;
            case "w:hdr":
            case "w:ftr":
                MutableAttributeSet h = XMLDocument.named(XML.Tag.forQName(q));
                h.addAttribute(q.equals("w:hdr") ? WriteConstants.HEADER_INDEX : WriteConstants.FOOTER_INDEX, index(HF, val(a, "type"), 0));
                headers.add(new ElementSpec(h, ElementSpec.StartTagType));
                break;
            case "w:r":
            case "w:fldSimple":
                run = new SimpleAttributeSet();
                if (q.equals("w:fldSimple")) {
                    mark(FieldMark.BEGIN, run);
                    text(val(a, "instr"), true);
                    mark(FieldMark.SEPARATE, run);
                }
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
                mark(index(FLD, val(a, "fldCharType"), FieldMark.BEGIN), run);
                break;
            case "w:sym":
                MutableAttributeSet s = new SimpleAttributeSet(run);
                put(s, StyleConstants.FontFamily, val(a, "font"));
                leaf(XML.Tag.SPECIAL_CHAR, String.valueOf((char) Integer.parseInt(val(a, "char") == null ? "20" : val(a, "char"), 16)), s);
                break;
            case "aml:annotation":
                String type = val(a, "type");
                if (type != null && type.startsWith("Word.Bookmark.")) {
                    String id = a.getValue("aml:id");
                    String name = val(a, "name") != null ? val(a, "name") : bookmarks.get(id);
                    bookmarks.put(id, name);
                    MutableAttributeSet b = new SimpleAttributeSet();
                    b.addAttribute(AnnotationKeys.TYPE, type);
                    put(b, AnnotationKeys.NAME, name);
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
                NamedStyle ns = new NamedStyle(style[0] != null ? style[0] : style[1], style[1], style[2] != null ? style[2] : "paragraph");
                ns.addAttributes(styleProps);
                if (style[3] != null) {
                    basedOn.put(ns, style[3]);
                }
                doc.getStyleSheet().add(ns);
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
                props.peek().addAttribute(SectionUtils.TAB_STOPS, tabs);
                break;
            case "w:listPr":
                if (listIndex >= 0) {
                    props.peek().addAttribute(SectionUtils.LIST_PROPERTIES, new ListProperties(listIndex, listLevel));
                }
                break;
            case "w:fldSimple":
                mark(FieldMark.END, SimpleAttributeSet.EMPTY);
                break;
            case "w:pict":
                MutableAttributeSet s = new SimpleAttributeSet(run);
                s.addAttribute(SectionUtils.SHAPE, shape(shapeStyle, shapeType));
                leaf(XML.Tag.DRAWING, "\uFFFC", s);
                shapeStyle = null;
                break;
            case "w:p":
                Para p = paras.pop();
                if (inFragment) {
                    if (!p.inner) {
                        out.addAll(p.leaves);
                    }
                } else {
                    p.emit(path.contains("w:hdr") || path.contains("w:ftr") ? headers : body);
                    if (pendingSect && paras.isEmpty()) {
                        finishSection();
                    }
                }
                break;
            case "w:hdr":
            case "w:ftr":
                if (headers.get(headers.size() - 1).getType() == ElementSpec.StartTagType) {
                    new Para(true).emit(headers);
                }
                headers.add(new ElementSpec(null, ElementSpec.EndTagType));
                break;
            case "w:sectPr":
                sect.addAttribute(SectionUtils.PAGE_SETUP, pageSetup);
                pendingSect = true;
                if (paras.isEmpty()) {
                    finishSection();
                }
                break;
            case "wx:sect":
                if (!body.isEmpty()) {
                    finishSection();
                }
                break;
            default:
                if (chars != null && "o:DocumentProperties".equals(path.peek())) {
                    docProperty(q, chars.toString().trim());
                    chars = null;
                }
                break;
        }
    }

    private void finishSection() {
        if (body.isEmpty()) {
            new Para(true).emit(body);
        }
        out.add(new ElementSpec(sect != null ? sect : XMLDocument.named(XML.Tag.SECTION), ElementSpec.StartTagType));
        if (!headers.isEmpty()) {
            out.add(new ElementSpec(XMLDocument.named(XML.Tag.HEADER_SET), ElementSpec.StartTagType));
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

    private void prop(String q, Attributes a, MutableAttributeSet t) {
        for (Object[] row : PROPS) {
            String v = val(a, (String) row[1]);
            if (!((String) row[0]).substring(1).equals(q) || row[3] != FLAG && v == null) {
                continue;
            }
            t.addAttribute(row[2], row[3] == FLAG ? on(a) : row[3] == TEXT ? v
                    : row[3] instanceof String[] ? index((String[]) row[3], v, 0) : parse(v, 0));
        }
        switch (q) {
            case "w:pStyle":
            case "w:rStyle":
                put(t, q.equals("w:pStyle") ? XML.Tag.P_STYLE : XML.Tag.R_STYLE, doc.getStyleSheet().getStyleById(val(a, "val")));
                break;
            case "w:outlineLvl":
                if (num(a, "val", 9) > 8) {
                    t.removeAttribute(SectionUtils.OUTLINE_LEVEL);
                }
                break;
            case "w:ind":
                if (val(a, "hanging") != null) {
                    t.addAttribute(SectionUtils.IND_FIRST_LINE, -num(a, "hanging", 0));
                }
                break;
            case "w:sz":
                t.addAttribute(StyleConstants.FontSize, num(a, "val", 24) / 2);
                break;
            case "w:u":
                t.addAttribute(StyleConstants.Underline, !"none".equals(val(a, "val")));
                break;
            case "w:color":
                String c = val(a, "val");
                if (c != null && c.matches("[0-9A-Fa-f]{6}")) {
                    t.addAttribute(StyleConstants.Foreground, new Color(Integer.parseInt(c, 16)));
                }
                break;
            case "w:pgSz":
                pageSetup.setSize(num(a, "w", pageSetup.getWidth()), num(a, "h", pageSetup.getHeight()));
                pageSetup.setOrientation("landscape".equals(val(a, "orient")) ? 1 : 0);
                break;
            case "w:pgMar":
                Insets m = pageSetup.getMargins();
                pageSetup.setMargins(num(a, "top", m.top), num(a, "left", m.left), num(a, "bottom", m.bottom), num(a, "right", m.right));
                pageSetup.setHeader(num(a, "header", pageSetup.getHeader()));
                pageSetup.setFooter(num(a, "footer", pageSetup.getFooter()));
                pageSetup.setGutter(num(a, "gutter", pageSetup.getGutter()));
                break;
            default:
                break;
        }
    }

    private void docProperty(String q, String value) {
        for (Object key : DOC_PROPS) {
            if (key.toString().equals(q)) {
                doc.getDocumentProperties().addAttribute(key, key == WriteConstants.REVISION || key == WriteConstants.EDITING_TIME
                        ? parse(value, 0) : value);
            }
        }
    }

    private void text(String s, boolean instr) {
        MutableAttributeSet r = new SimpleAttributeSet(run);
        put(r, WriteConstants.INSTR_TEXT, instr ? Boolean.TRUE : null);
        if (s != null && !s.isEmpty() && !paras.isEmpty() && collect) {
            paras.peek().leaves.add(content(r, s));
        }
    }

    private void mark(int type, AttributeSet base) {
        MutableAttributeSet m = new SimpleAttributeSet(base);
        m.addAttribute(SectionUtils.FIELD_MARK, new FieldMark(type));
        leaf(XML.Tag.FIELD_CHAR, String.valueOf((char) (0x13 + type)), m);
    }

    private void leaf(XML.Tag tag, String text, AttributeSet base) {
        MutableAttributeSet a = XMLDocument.named(tag);
        a.addAttributes(base);
        if (!paras.isEmpty() && collect) {
            paras.peek().leaves.add(content(a, text));
        }
    }

    private static ElementSpec content(AttributeSet a, String text) {
        return new ElementSpec(a, ElementSpec.ContentType, text.toCharArray(), 0, text.length());
    }

    /** A shape from a VML style (margin-left, margin-top, width, height in pt, in or px). */
    private static DrawingShape shape(String style, int type) {
        Rectangle r = new Rectangle(0, 0, 1440, 1440);
        for (String part : style == null ? new String[0] : style.split(";")) {
            String[] kv = part.split(":");
            int i = kv.length == 2 ? Arrays.asList("margin-left", "margin-top", "width", "height").indexOf(kv[0].trim()) : -1;
            if (i >= 0) {
                String v = kv[1].trim();
                double n;
                try {
                    n = Double.parseDouble(v.replaceAll("[a-z]+$", "")) * (v.endsWith("pt") ? 20 : v.endsWith("in") ? 1440 : 15);
                } catch (NumberFormatException e) {
                    n = 0;
                }
                int t = (int) Math.round(n);
                r.setBounds(i == 0 ? t : r.x, i == 1 ? t : r.y, i == 2 ? t : r.width, i == 3 ? t : r.height);
            }
        }
        return new DrawingShape(type, () -> r);
    }

    /** Attribute value by local name, ignoring case and hyphens ("firstLine" matches "w:first-line"). */
    private static String val(Attributes a, String local) {
        for (int i = 0; i < a.getLength(); i++) {
            String n = a.getQName(i);
            if (n.substring(n.indexOf(':') + 1).replace("-", "").equalsIgnoreCase(local.replace("-", ""))) {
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

    private static void put(MutableAttributeSet t, Object key, Object value) {
        if (value != null) {
            t.addAttribute(key, value);
        }
    }

    private static Boolean on(Attributes a) {
        String v = val(a, "val");
        return v == null || v.equals("on") || v.equals("true") || v.equals("1");
    }

    private static int index(String[] names, String v, int dflt) {
        int i = Arrays.asList(names).indexOf(v);
        return i >= 0 ? i : dflt;
    }

    private static final class Para {
        final MutableAttributeSet attrs = XMLDocument.named(XML.Tag.PARAGRAPH);
        final MutableAttributeSet mark = new SimpleAttributeSet();
        final List<ElementSpec> leaves = new ArrayList<>();
        final boolean inner;

        Para(boolean inner) {
            this.inner = inner;
        }

        /** Puts the paragraph's "\n" into its last leaf when that is plain text, else into a new run. */
        void close() {
            ElementSpec l = leaves.isEmpty() ? null : leaves.get(leaves.size() - 1);
            if (l != null && !l.getAttributes().isDefined(ElementNameAttribute) && !l.getAttributes().isDefined(WriteConstants.INSTR_TEXT)) {
                leaves.set(leaves.size() - 1, content(l.getAttributes(), new String(l.getArray(), 0, l.getLength()) + "\n"));
            } else {
                leaves.add(content(mark, "\n"));
            }
        }

        void emit(List<ElementSpec> to) {
            close();
            to.add(new ElementSpec(attrs, ElementSpec.StartTagType));
            to.addAll(leaves);
            to.add(new ElementSpec(null, ElementSpec.EndTagType));
        }
    }
}
