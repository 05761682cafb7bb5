package com.tf.write;

import static com.tf.write.TestSupport.onEdt;
import static com.tf.write.model.SectionUtils.*;
import static com.tf.write.model.WriteConstants.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.nio.file.*;
import java.time.*;
import java.util.*;

import javax.swing.text.AttributeSet;
import javax.swing.text.StyleConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.Test;

import com.tf.drawing.DrawingPool;
import com.tf.io.XFile;
import com.tf.ole.compatibility.OleObjectPool;
import com.tf.write.model.*;

class DocumentTest {
    private static final String SAMPLE = "examples/sample.xml";

    /** tag(children) or tag'text'. */
    static String tree(Element e) throws Exception {
        StringBuilder b = new StringBuilder(e.getTagName());
        if (e.isLeaf()) {
            return b + "'" + e.getDocument().getText(e.getStartOffset(), e.getEndOffset() - e.getStartOffset()) + "'";
        }
        for (int i = 0; i < e.getElementCount(); i++) {
            b.append(i == 0 ? "(" : " ").append(tree(e.getElement(i)));
        }
        return b.append(')').toString();
    }

    static XMLDocument read(String xml) throws Exception {
        XMLDocument d = new XMLDocument();
        new WordMLReader(d).read(new ByteArrayInputStream(xml.getBytes(UTF_8)));
        return d;
    }

    static String doc(String inner) {
        return WordMLReader.ROOT + inner + "</w:wordDocument>";
    }

    static String export(XMLDocument d, int from, int to, boolean full) throws Exception {
        PositionRange r = new PositionRange();
        r.start = d.createPosition(from);
        r.end = d.createPosition(to);
        StringWriter w = new StringWriter();
        XmlExporter.create(w, d, new DocumentRange[] { r }, full).export();
        return w.toString();
    }

    static Object own(AttributeSet a, Object key) {
        return a.isDefined(key) ? a.getAttribute(key) : null;
    }

    static String owns(AttributeSet a, Object... keys) {
        return Arrays.stream(keys).map(k -> String.valueOf(own(a, k))).toList().toString();
    }

    static Element sect(XMLDocument d, int i) {
        return d.getRootElement().getElement(i);
    }

    static String pages(XMLDocument d) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < d.getRootElement().getElementCount(); i++) {
            b.append(own(sect(d, i), PAGE_SETUP)).append(';');
        }
        return b.toString();
    }

    static int level(WriteAttributes e) {
        return getOutlineLevel(e, ResolveMode.Option, TriState.True);
    }

    static <T> T inLocale(String tag, java.util.concurrent.Callable<T> c) throws Exception {
        Locale old = Locale.getDefault();
        Locale.setDefault(Locale.forLanguageTag(tag));
        try {
            return c.call();
        } finally {
            Locale.setDefault(old);
        }
    }

    @Test
    void newDocumentFromTemplate() throws Exception {
        WriteFrame f = inLocale("en-US", () -> TestSupport.open(null));
        XMLDocument d = (XMLDocument) f.getEditor().getDocument();
        assertEquals(1, level(d.getStyleSheet().getStyle("heading 2")));
        assertEquals(PageSetup.createDefault(1033), own(sect(d, 0), PAGE_SETUP));
        MutableWriteAttributes p = d.getDocumentProperties();
        assertEquals("[, , " + System.getProperty("user.name") + ", 1, 0, null]",
                owns(p, TITLE, SUBJECT, AUTHOR, REVISION, EDITING_TIME, LAST_AUTHOR));
        assertTrue(Duration.between(Instant.parse((String) p.getAttribute(CREATED)), Instant.now()).abs().getSeconds() < 60);
        assertFalse(d.isModified());
        TestSupport.close(f);
    }

    @Test
    void localeFontSlot() throws Exception {
        for (String[] c : new String[][] { { "ko", "Batang null" }, { "ar", "null Times New Roman" } }) {
            WriteStyleSheet ss = ((XMLDocument) inLocale(c[0], () -> onEdt(() -> new WriteEditorPane())).getDocument()).getStyleSheet();
            for (String s : new String[] { "\\DefaultFonts\\default", "Normal" }) {
                NamedStyle n = ss.getStyle(s);
                assertEquals(c[1], n.getAttribute(EAST_ASIAN_FONT) + " " + n.getAttribute(COMPLEX_SCRIPT_FONT), c[0] + s);
            }
        }
    }

    @Test
    void blankPane() throws Exception {
        WriteEditorPane p = onEdt(() -> new WriteEditorPane("UTF-8", true));
        assertEquals(WriteEditorPane.VIEW_WEB, p.getViewMode());
        assertTrue(Arrays.stream(p.getMouseListeners()).noneMatch(l -> l instanceof MouseHandler));
    }

    @Test
    void opensExample() throws Exception {
        WriteFrame f = TestSupport.open(SAMPLE);
        onEdt(() -> {
            XMLDocument d = (XMLDocument) f.getEditor().getDocument();
            assertEquals("PageSetup[11906x16838 margins 1985,1701,1701,1701];PageSetup[16838x11906 landscape margins 1701,1701,1701,1985];",
                    pages(d));
            assertEquals("w:sectPr(w:hdr(w:p(w:r'Sample header\n')) w:ftr(w:p(w:r'\n')))", tree(sect(d, 0).getElement(0)));
            Element field = sect(d, 0).getElement(1);
            assertEquals("w:p(w:fldChar'\u0013' w:r' TOC \\o \"1-3\" \\h ' w:fldChar'\u0014' w:fldChar'\u0015' w:r'\n')", tree(field));
            for (int i : new int[] { 0, 2, 3 }) {
                assertEquals(Math.max(0, i - 1), getFieldMark(field.getElement(i)).getType());
            }
            assertEquals(Boolean.TRUE, own(field.getElement(1), INSTR_TEXT));
            assertEquals(0, level(sect(d, 0).getElement(2)));
            assertEquals(-1, level(sect(d, 0).getElement(3)));
            Element h2 = sect(d, 1).getElement(sect(d, 1).getElementCount() - 2);
            assertEquals("Heading2", ((NamedStyle) own(h2, XML.Tag.P_STYLE)).getStyleId());
            assertEquals(1, level(h2));
        });
        TestSupport.close(f);
    }

    @Test
    void loadOptionsReachDocument() throws Exception {
        Object[] got = new Object[3];
        WriteEditorPane p = onEdt(() -> new WriteEditorPane() {
            protected BaseEditorKit createEditorKit(boolean blank) {
                return new WriteEditorKit(blank) {
                    public TextDocument createDocument(String type) {
                        return new XMLDocument() {
                            public void setOleObjectPool(OleObjectPool o) { got[0] = o; }
                            public void setDrawingPool(DrawingPool pool) { got[1] = pool; }
                            public void setDrawingPoolUsed(boolean used) { got[2] = used; }
                        };
                    }
                };
            }
        });
        Hashtable<Object, Object> options = new Hashtable<>(Map.of("OleObjectPool", new OleObjectPool()));
        DrawingPool pool = new DrawingPool();
        onEdt(() -> p.loadWithOptions(new FileInputStream(SAMPLE), options, pool));
        assertArrayEquals(new Object[] { options.get("OleObjectPool"), pool, true }, got);
    }

    @Test
    void pendingObjectsReadInBackgroundAndANewLoadAbortsIt() throws Exception {
        WriteEditorPane p = TestSupport.open(null).getEditor();
        OleObjectPool pool = new OleObjectPool();
        pool.add("embedded");
        Hashtable<Object, Object> options = new Hashtable<>(Map.of("OleObjectPool", pool));
        PipedOutputStream first = new PipedOutputStream();
        PipedInputStream firstIn = new PipedInputStream(first);
        onEdt(() -> p.loadWithOptions(firstIn, options, null));
        TextDocument pending = onEdt(p::getDocument);
        assertEquals("\n\n", onEdt(() -> pending.getText(0, pending.getLength())), "installed at once, only its empty header and footer");
        onEdt(() -> p.loadWithOptions(new FileInputStream(SAMPLE), options, null));
        TestSupport.waitFor(() -> p.getText().contains("Introduction") && p.getDocumentView().getViewCount() == 2);
        byte[] bytes = Files.readAllBytes(Path.of(SAMPLE));
        assertThrows(IOException.class, () -> first.write(bytes), "the aborted loader stops reading");
        onEdt(() -> assertEquals(2, pending.getLength(), "and fills nothing"));
    }

    @Test
    void loadsTextFile() throws Exception {
        Path txt = Files.createTempFile("notes", ".txt");
        Files.writeString(txt, "first\r\nsecond", UTF_8);
        XFile file = new XFile(txt.toString());
        WriteFrame f = onEdt(() -> new WriteFrame());
        WriteEditorPane p = f.getEditor();
        List<Object> fired = new ArrayList<>();
        p.addPropertyChangeListener("file", e -> fired.add(e.getNewValue()));
        onEdt(() -> f.open(txt.toString()));
        assertEquals(List.of(file), fired);
        assertEquals(file, p.getFile());
        assertFalse(onEdt(() -> p.loadDocument(new ByteArrayInputStream("x".getBytes()), file)));
        assertEquals("first\nsecond", p.getDocumentText());
        assertEquals(1, fired.size());
        onEdt(() -> TestSupport.cmd(f, "Undo"));
        assertEquals("", p.getDocumentText());
        assertThrows(IOException.class, () -> p.loadDocument(new ByteArrayInputStream(new byte[0]), null));
        WriteEditorPane utf16 = onEdt(() -> new WriteEditorPane("UTF-16BE"));
        assertTrue(onEdt(() -> utf16.loadDocument(new ByteArrayInputStream("\u00e9\u3042".getBytes("UTF-16BE")), file)));
        assertEquals("\u00e9\u3042", utf16.getDocumentText());
        TestSupport.close(f);
    }

    @Test
    void setText() throws Exception {
        WriteEditorPane p = onEdt(() -> new WriteEditorPane());
        onEdt(() -> p.setText("a\tb\nc"));
        assertEquals("a\tb\nc", p.getDocumentText());
        assertEquals(2, sect((XMLDocument) p.getDocument(), 0).getElementCount());
        for (String t : new String[] { null, "" }) {
            onEdt(() -> p.setText("x"));
            onEdt(() -> p.setText(t));
            assertEquals("", p.getDocumentText());
        }
    }

    @Test
    void exportRoundTripAndTocXPath() throws Exception {
        XMLDocument d = read(Files.readString(Path.of(SAMPLE)));
        XMLDocument back = read(export(d, 0, d.getLength(), true));
        assertEquals(tree(d.getRootElement()), tree(back.getRootElement()));
        assertEquals(pages(d), pages(back));
        Element intro = sect(d, 0).getElement(2);
        String xml = export(d, intro.getStartOffset(), intro.getEndOffset() - 1, true);
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(false);
        org.w3c.dom.Node p = (org.w3c.dom.Node) XPathFactory.newInstance().newXPath().evaluate("wordDocument/body/sect/p",
                factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(UTF_8))), XPathConstants.NODE);
        assertEquals("Introduction", p.getTextContent());
        int s = sect(d, 1).getStartOffset();
        xml = export(d, s - 9, s + 5, false);
        assertFalse(xml.matches("(?s).*(w:styles|w:sectPr|DocumentProperties).*"), xml);
        assertEquals("w:body(wx:sect(w:p(w:r'section.\n')) wx:sect(w:p(w:r'Lands\n')))", tree(read(xml).getRootElement()));
    }

    @Test
    void releaseLeavesPaneInert() throws Exception {
        WriteEditorPane p = onEdt(() -> new WriteEditorPane());
        int carets = p.getCaretListeners().length;
        onEdt(p::release);
        assertNull(p.getEditorKit());
        assertNull(p.getTextUI());
        assertEquals(carets - 1, p.getCaretListeners().length);
        assertTrue(Arrays.stream(p.getMouseListeners()).noneMatch(l -> l instanceof MouseHandler));
    }

    @Test
    void readerSections() throws Exception {
        XMLDocument d = read(doc("<w:body><w:p><w:r><w:t>a</w:t></w:r></w:p><w:p><w:pPr><w:sectPr><w:hdr w:type='first'/>"
                + "<w:pgSz w:w='5000' w:h='6000'/></w:sectPr></w:pPr></w:p><w:p/><w:sectPr><w:pgSz w:w='7000' w:h='8000'"
                + " w:orient='landscape'/></w:sectPr></w:body>"));
        assertEquals("w:body(wx:sect(w:sectPr(w:hdr(w:p(w:r'\n'))) w:p(w:r'a\n') w:p(w:r'\n')) wx:sect(w:p(w:r'\n')))",
                tree(d.getRootElement()));
        assertEquals(2, own(sect(d, 0).getElement(0).getElement(0), HEADER_INDEX));
        assertEquals("PageSetup[5000x6000 margins 1985,1701,1701,1701];PageSetup[7000x8000 landscape margins 1985,1701,1701,1701];",
                pages(d));
        assertEquals("w:body(wx:sect(w:p(w:r'\n')))", tree(read(doc("")).getRootElement()));
    }

    private static final String RICH = doc("<o:DocumentProperties><o:Title>T</o:Title><o:Revision>3</o:Revision>"
            + "</o:DocumentProperties><w:styles><w:style w:styleId='H2'><w:name w:val='sub'/>"
            + "<w:basedOn w:val='H'/></w:style><w:style w:styleId='H'><w:name w:val='heading 1'/>"
            + "<w:pPr><w:outlineLvl w:val='0'/></w:pPr></w:style></w:styles><w:docPr><w:evenAndOddHeaders/></w:docPr><w:body>"
            + "<w:p><w:pPr><w:pStyle w:val='H2'/><w:ind w:left='100' w:hanging='200'/><w:jc w:val='center'/></w:pPr>"
            + "<aml:annotation aml:id='7' w:type='Word.Bookmark.Start' w:name='bm'/><w:r><w:rPr><w:b w:val='off'/>"
            + "<w:sz w:val='24'/><w:color w:val='FF0000'/><w:u w:val='single'/></w:rPr><w:t>x&lt;&amp;</w:t>"
            + "<w:br w:type='page'/><w:br/><w:tab/><w:footnote><w:p><w:r><w:t>skip</w:t></w:r></w:p></w:footnote></w:r>"
            + "<aml:annotation aml:id='7' w:type='Word.Bookmark.End'/><w:fldSimple w:instr=' PAGE '><w:r><w:t>1</w:t>"
            + "</w:r></w:fldSimple></w:p><w:p><w:pPr><w:outlineLvl w:val='9'/></w:pPr></w:p></w:body>");

    @Test
    void readerAndExporterRules() throws Exception {
        XMLDocument first = read(RICH);
        for (XMLDocument d : new XMLDocument[] { first, read(export(first, 0, first.getLength(), true)) }) {
            Element p = sect(d, 0).getElement(0);
            assertEquals("w:p(aml:annotation'\u200B' w:r'x<&' w:br'\f' w:br'\u000B' w:tab'\t' aml:annotation'\u200B' w:fldChar'\u0013'"
                    + " w:r' PAGE ' w:fldChar'\u0014' w:r'1' w:fldChar'\u0015' w:r'\n')", tree(p));
            assertEquals("[Word.Bookmark.End, bm]", owns(p.getElement(5), AnnotationKeys.TYPE, AnnotationKeys.NAME));
            assertEquals(Boolean.TRUE, own(p.getElement(7), INSTR_TEXT));
            assertEquals(0, level(p));
            assertEquals(-1, level(sect(d, 0).getElement(1)));
            assertEquals("[-200, 100, 1]", owns(p, IND_FIRST_LINE, IND_LEFT, StyleConstants.Alignment));
            assertEquals("[false, 12, java.awt.Color[r=255,g=0,b=0], true]", owns(p.getElement(1), StyleConstants.Bold,
                    StyleConstants.FontSize, StyleConstants.Foreground, StyleConstants.Underline));
            assertEquals("[T, 3]", owns(d.getDocumentProperties(), TITLE, REVISION));
            assertEquals(Boolean.TRUE, own(d.getRootElement(), EVEN_ODD_HEADERS));
        }
    }
}
