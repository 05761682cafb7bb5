package com.tf.write;

import static com.tf.write.TestSupport.onEdt;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.ActionEvent;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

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

    /** The element tree as text: tag(children) and tag'text' for leaves. */
    static String tree(Element e) throws Exception {
        if (e.isLeaf()) {
            return e.getTagName() + "'" + e.getDocument().getText(e.getStartOffset(), e.getEndOffset() - e.getStartOffset()) + "'";
        }
        StringBuilder b = new StringBuilder(e.getTagName()).append('(');
        for (int i = 0; i < e.getElementCount(); i++) {
            b.append(tree(e.getElement(i))).append(' ');
        }
        return b.append(')').toString();
    }

    static XMLDocument read(String xml) throws Exception {
        XMLDocument d = new XMLDocument();
        new WordMLReader(d).read(new ByteArrayInputStream(xml.getBytes(UTF_8)));
        return d;
    }

    static String doc(String inner) {
        return "<?xml version=\"1.0\"?>" + WordMLReader.ROOT + inner + "</w:wordDocument>";
    }

    static String export(XMLDocument d, int from, int to, boolean full) throws Exception {
        PositionRange r = new PositionRange();
        r.start = d.createPosition(from);
        r.end = d.createPosition(to);
        StringWriter w = new StringWriter();
        XmlExporter.create(w, d, new DocumentRange[] { r }, full).export();
        return w.toString();
    }

    static Object own(Element e, Object key) {
        return e.getAttributes().isDefined(key) ? e.getAttributes().getAttribute(key) : null;
    }

    static Element sect(XMLDocument d, int i) {
        return d.getRootElement().getElement(i);
    }

    static WriteEditorPane pane(String lang) throws Exception {
        Locale old = Locale.getDefault();
        Locale.setDefault(Locale.forLanguageTag(lang));
        try {
            return onEdt(() -> new WriteEditorPane());
        } finally {
            Locale.setDefault(old);
        }
    }

    @Test
    void startsWithTemplateDefaultPageFontAndFreshProperties() throws Exception {
        Locale old = Locale.getDefault();
        Locale.setDefault(Locale.US);
        WriteFrame f;
        try {
            f = TestSupport.open(null);
        } finally {
            Locale.setDefault(old);
        }
        XMLDocument d = (XMLDocument) f.getEditor().getDocument();
        WriteStyleSheet ss = d.getStyleSheet();
        assertSame(d, ss.getDocument());
        assertEquals(1, SectionUtils.getOutlineLevel(ss.getStyle("heading 2"), ResolveMode.Option, TriState.True));
        assertNotNull(ss.getStyle("toc 9"));
        assertEquals(PageSetup.createDefault(1033), own(sect(d, 0), SectionUtils.PAGE_SETUP));
        for (String s : new String[] { "\\DefaultFonts\\default", "Normal" }) {
            assertEquals("Times New Roman", ss.getStyle(s).getAttribute(WriteConstants.HIGH_ANSI_FONT));
        }
        MutableWriteAttributes p = d.getDocumentProperties();
        assertEquals("", p.getAttribute(WriteConstants.TITLE));
        assertEquals("", p.getAttribute(WriteConstants.SUBJECT));
        assertEquals(System.getProperty("user.name"), p.getAttribute(WriteConstants.AUTHOR));
        assertEquals(1, p.getAttribute(WriteConstants.REVISION));
        assertEquals(0, p.getAttribute(WriteConstants.EDITING_TIME));
        Instant created = Instant.parse((String) p.getAttribute(WriteConstants.CREATED));
        assertTrue(Duration.between(created, Instant.now()).abs().getSeconds() < 60);
        assertNull(p.getAttribute(WriteConstants.LAST_AUTHOR));
        assertFalse(d.isModified());
        TestSupport.close(f);
    }

    @Test
    void localeFontGoesToItsScriptSlot() throws Exception {
        Object[][] cases = { { "ko-KR", WriteConstants.EAST_ASIAN_FONT, "Batang", WriteConstants.COMPLEX_SCRIPT_FONT },
            { "ar-SA", WriteConstants.COMPLEX_SCRIPT_FONT, "Times New Roman", WriteConstants.EAST_ASIAN_FONT } };
        for (Object[] c : cases) {
            WriteStyleSheet ss = ((XMLDocument) pane((String) c[0]).getDocument()).getStyleSheet();
            for (String s : new String[] { "\\DefaultFonts\\default", "Normal" }) {
                assertEquals(c[2], ss.getStyle(s).getAttribute(c[1]), c[0] + " " + s);
                assertNull(ss.getStyle(s).getAttribute(c[3]), c[0] + " " + s);
            }
        }
    }

    @Test
    void blankPaneIsWebViewWithoutMouseHandler() throws Exception {
        WriteEditorPane p = onEdt(() -> new WriteEditorPane("UTF-8", true));
        assertEquals(WriteEditorPane.VIEW_WEB, p.getViewMode());
        assertTrue(Arrays.stream(p.getMouseListeners()).noneMatch(l -> l instanceof MouseHandler));
        assertNotNull(((XMLDocument) p.getDocument()).getStyleSheet().getStyle("Normal"));
    }

    @Test
    void opensExampleWithSectionsStylesFieldsAndHeader() throws Exception {
        WriteFrame f = TestSupport.open(SAMPLE);
        XMLDocument d = (XMLDocument) f.getEditor().getDocument();
        assertEquals(2, d.getRootElement().getElementCount());
        assertEquals("PageSetup[11906x16838 margins 1985,1701,1701,1701]", own(sect(d, 0), SectionUtils.PAGE_SETUP).toString());
        assertEquals("PageSetup[16838x11906 landscape margins 1701,1701,1701,1985]", own(sect(d, 1), SectionUtils.PAGE_SETUP).toString());
        assertEquals("w:sectPr(w:hdr(w:p(w:r'Sample header\n' ) ) )", tree(sect(d, 0).getElement(0)));
        assertEquals(0, own(sect(d, 0).getElement(0).getElement(0), WriteConstants.HEADER_INDEX));
        assertEquals("w:p(w:fldChar'\u0013' w:r' TOC \\o \"1-3\" \\h ' w:fldChar'\u0014' w:fldChar'\u0015' w:r'\n' )",
                tree(sect(d, 0).getElement(1)));
        Element field = sect(d, 0).getElement(1);
        for (int i = 0; i < 4; i++) {
            FieldMark m = SectionUtils.getFieldMark(field.getElement(i));
            assertEquals(i == 1 ? -1 : i == 0 ? 0 : i - 1, m == null ? -1 : m.getType());
        }
        assertEquals(Boolean.TRUE, own(field.getElement(1), WriteConstants.INSTR_TEXT));
        int[] levels = { 0, -1, -1 };
        for (int i = 0; i < 3; i++) {
            assertEquals(levels[i], SectionUtils.getOutlineLevel(sect(d, 0).getElement(i + 2), ResolveMode.Option, TriState.True));
        }
        Element h2 = sect(d, 1).getElement(0);
        System.out.println("H2 " + tree(sect(d,1)) + " " + h2.getAttributes() + " // " + sect(d, 0).getElement(2).getAttributes());
        assertEquals("Heading2", ((NamedStyle) own(h2, XML.Tag.P_STYLE)).getStyleId());
        assertEquals(1, SectionUtils.getOutlineLevel(h2, ResolveMode.Option, TriState.True));
        TestSupport.close(f);
    }

    @Test
    void loadOptionsReachTheDocument() throws Exception {
        Object[] got = new Object[3];
        WriteEditorPane p = onEdt(() -> new WriteEditorPane() {
            @Override
            protected BaseEditorKit createEditorKit(boolean blank) {
                return new WriteEditorKit(blank) {
                    @Override
                    public TextDocument createDocument(String type) {
                        return new XMLDocument() {
                            public void setOleObjectPool(Object o) {
                                got[0] = o;
                            }

                            public void setDrawingPool(DrawingPool pool) {
                                got[1] = pool;
                            }

                            public void setDrawingPoolUsed(boolean used) {
                                got[2] = used;
                            }
                        };
                    }
                };
            }
        });
        Hashtable<String, Object> options = new Hashtable<>();
        options.put("OleObjectPool", new OleObjectPool());
        DrawingPool pool = new DrawingPool();
        onEdt(() -> p.loadWithOptions(new FileInputStream(SAMPLE), options, pool));
        assertArrayEquals(new Object[] { options.get("OleObjectPool"), pool, true }, got);
        assertEquals(2, ((XMLDocument) p.getDocument()).getRootElement().getElementCount());
    }

    @Test
    void loadsTextFileOnceAsOneEdit() throws Exception {
        Path txt = Files.createTempFile("notes", ".txt");
        Files.writeString(txt, "first\r\nsecond", UTF_8);
        WriteFrame f = onEdt(() -> new WriteFrame());
        WriteEditorPane p = f.getEditor();
        List<Object> fired = new ArrayList<>();
        p.addPropertyChangeListener("file", e -> fired.add(e.getNewValue()));
        onEdt(() -> f.open(txt.toString()));
        XFile file = new XFile(txt.toString());
        assertEquals(List.of(file), fired);
        assertEquals(file, p.getFile());
        assertEquals("first\nsecond", p.getDocumentText());
        assertFalse(onEdt(() -> p.loadDocument(new ByteArrayInputStream("x".getBytes()), new XFile(txt.toString()))));
        assertEquals("first\nsecond", p.getDocumentText());
        assertEquals(1, fired.size());
        onEdt(() -> f.getCommandRegistry().getAction("Undo").actionPerformed(new ActionEvent(f, 0, "Undo")));
        assertEquals("", p.getDocumentText());
        assertThrows(IOException.class, () -> p.loadDocument(new ByteArrayInputStream(new byte[0]), null));
        WriteEditorPane utf16 = onEdt(() -> new WriteEditorPane("UTF-16BE"));
        assertTrue(onEdt(() -> utf16.loadDocument(new ByteArrayInputStream("\u00e9\u3042".getBytes("UTF-16BE")), file)));
        assertEquals("\u00e9\u3042", utf16.getDocumentText());
        TestSupport.close(f);
    }

    @Test
    void setTextReplacesContent() throws Exception {
        WriteEditorPane p = pane("en-US");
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
    void exportedDocumentReadsBackAndSuitsTheTocXPath() throws Exception {
        XMLDocument d = read(Files.readString(Path.of(SAMPLE)));
        XMLDocument back = read(export(d, 0, d.getLength(), true));
        assertEquals(tree(d.getRootElement()), tree(back.getRootElement()));
        for (int i = 0; i < 2; i++) {
            assertEquals(own(sect(d, i), SectionUtils.PAGE_SETUP), own(sect(back, i), SectionUtils.PAGE_SETUP));
        }
        Element intro = sect(d, 0).getElement(2);
        String xml = export(d, intro.getStartOffset(), intro.getEndOffset() - 1, true);
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(false);
        org.w3c.dom.Node p = (org.w3c.dom.Node) XPathFactory.newInstance().newXPath().evaluate("wordDocument/body/sect/p",
                factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(UTF_8))), XPathConstants.NODE);
        assertEquals("Introduction", p.getTextContent());
    }

    @Test
    void releaseLeavesPaneInert() throws Exception {
        WriteEditorPane p = pane("en-US");
        int carets = p.getCaretListeners().length;
        onEdt(p::release);
        assertNull(p.getEditorKit());
        assertNull(p.getTextUI());
        assertEquals(carets - 1, p.getCaretListeners().length);
        assertTrue(Arrays.stream(p.getMouseListeners()).noneMatch(l -> l instanceof MouseHandler));
    }

    @Test
    void readerBuildsSectionsFromBodyAndParagraphSectPr() throws Exception {
        XMLDocument d = read(doc("<w:body><w:p><w:r><w:t>a</w:t></w:r></w:p><w:p><w:pPr><w:sectPr><w:hdr w:type=\"first\"/>"
                + "<w:pgSz w:w=\"5000\" w:h=\"6000\"/></w:sectPr></w:pPr></w:p><w:p/><w:sectPr><w:pgSz w:w=\"7000\" w:h=\"8000\""
                + " w:orient=\"landscape\"/></w:sectPr></w:body>"));
        assertEquals("w:body(wx:sect(w:sectPr(w:hdr(w:p(w:r'\n' ) ) ) w:p(w:r'a\n' ) w:p(w:r'\n' ) ) wx:sect(w:p(w:r'\n' ) ) )",
                tree(d.getRootElement()));
        assertEquals(2, own(sect(d, 0).getElement(0).getElement(0), WriteConstants.HEADER_INDEX));
        assertEquals("PageSetup[5000x6000 margins 1985,1701,1701,1701]", own(sect(d, 0), SectionUtils.PAGE_SETUP).toString());
        assertEquals("PageSetup[7000x8000 landscape margins 1985,1701,1701,1701]", own(sect(d, 1), SectionUtils.PAGE_SETUP).toString());
        assertEquals("w:body(wx:sect(w:p(w:r'\n' ) ) )", tree(read(doc("")).getRootElement()));
    }

    private static final String RICH = doc("<o:DocumentProperties><o:Title>T</o:Title><o:Revision>3</o:Revision>"
            + "</o:DocumentProperties><w:styles><w:style w:type=\"paragraph\" w:styleId=\"H2\"><w:name w:val=\"sub\"/>"
            + "<w:basedOn w:val=\"H\"/></w:style><w:style w:type=\"paragraph\" w:styleId=\"H\"><w:name w:val=\"heading 1\"/>"
            + "<w:pPr><w:outlineLvl w:val=\"0\"/></w:pPr></w:style></w:styles><w:docPr><w:evenAndOddHeaders/></w:docPr><w:body>"
            + "<w:p><w:pPr><w:pStyle w:val=\"H2\"/><w:ind w:left=\"100\" w:hanging=\"200\"/><w:jc w:val=\"center\"/></w:pPr>"
            + "<aml:annotation aml:id=\"7\" w:type=\"Word.Bookmark.Start\" w:name=\"bm\"/><w:r><w:rPr><w:b w:val=\"off\"/>"
            + "<w:sz w:val=\"24\"/><w:color w:val=\"FF0000\"/><w:u w:val=\"single\"/></w:rPr><w:t>x&lt;&amp;</w:t>"
            + "<w:br w:type=\"page\"/><w:br/><w:tab/><w:footnote><w:p><w:r><w:t>skip</w:t></w:r></w:p></w:footnote></w:r>"
            + "<aml:annotation aml:id=\"7\" w:type=\"Word.Bookmark.End\"/><w:fldSimple w:instr=\" PAGE \"><w:r><w:t>1</w:t>"
            + "</w:r></w:fldSimple></w:p><w:p><w:pPr><w:outlineLvl w:val=\"9\"/></w:pPr></w:p></w:body>");

    /** The reader's rules on RICH, checked on the document read directly and after an export round trip. */
    @Test
    void readerAndExporterKeepRunsFieldsBookmarksAndProperties() throws Exception {
        XMLDocument first = read(RICH);
        for (XMLDocument d : new XMLDocument[] { first, read(export(first, 0, first.getLength(), true)) }) {
            Element p = sect(d, 0).getElement(0);
            assertEquals("w:p(aml:annotation'\u200B' w:r'x<&' w:br'\f' w:br'\u000B' w:tab'\t' aml:annotation'\u200B' w:fldChar'\u0013'"
                    + " w:r' PAGE ' w:fldChar'\u0014' w:r'1' w:fldChar'\u0015' w:r'\n' )", tree(p));
            assertEquals("bm", own(p.getElement(5), AnnotationKeys.NAME));
            assertEquals("Word.Bookmark.End", own(p.getElement(5), AnnotationKeys.TYPE));
            assertEquals(Boolean.TRUE, own(p.getElement(7), WriteConstants.INSTR_TEXT));
            assertEquals(0, SectionUtils.getOutlineLevel(p, ResolveMode.Option, TriState.True));
            assertEquals(-1, SectionUtils.getOutlineLevel(sect(d, 0).getElement(1), ResolveMode.Option, TriState.True));
            assertEquals(-200, own(p, SectionUtils.IND_FIRST_LINE));
            assertEquals(100, own(p, SectionUtils.IND_LEFT));
            assertEquals(StyleConstants.ALIGN_CENTER, own(p, StyleConstants.Alignment));
            Element run = p.getElement(1);
            assertEquals(Boolean.FALSE, own(run, StyleConstants.Bold));
            assertEquals(12, own(run, StyleConstants.FontSize));
            assertEquals(0xFF0000, ((java.awt.Color) own(run, StyleConstants.Foreground)).getRGB() & 0xFFFFFF);
            assertEquals(Boolean.TRUE, own(run, StyleConstants.Underline));
            assertEquals("T", d.getDocumentProperties().getAttribute(WriteConstants.TITLE));
            assertEquals(3, d.getDocumentProperties().getAttribute(WriteConstants.REVISION));
            assertEquals(Boolean.TRUE, own(d.getRootElement(), SectionUtils.EVEN_ODD_HEADERS));
        }
    }

    @Test
    void exporterWritesOnlyTheRangesAndBodyWhenNotFull() throws Exception {
        XMLDocument d = read(Files.readString(Path.of(SAMPLE)));
        int s = sect(d, 1).getStartOffset();
        String xml = export(d, s - 8, s + 5, false);
        assertFalse(xml.contains("<w:styles>") || xml.contains("<w:sectPr>") || xml.contains("DocumentProperties"), xml);
        assertEquals("w:body(wx:sect(w:p(w:r'section.\n' ) ) wx:sect(w:p(w:r'Lands\n' ) ) )", tree(read(xml).getRootElement()));
    }
}
