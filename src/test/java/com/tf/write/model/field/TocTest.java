/*
 * Tests updating a TOC field. Most tests build a WordML file whose first paragraph holds a TOC
 * field with the given code and an old result "old", followed by chosen body paragraphs; one test
 * opens the sample file instead. open must run first, because it sets f and doc. update then runs
 * "UpdateField" with the caret inside the field code, and entries reads the new result back as
 * "style:text" strings that assertEntries matches against regular expressions. Error tests instead
 * check the message left in MessageBox.lastMessage and that the text is unchanged; the frame is
 * closed after each test.
 */
package com.tf.write.model.field;

import static org.junit.jupiter.api.Assertions.*;

import com.tf.common.control.MessageBox;
import com.tf.write.TestSupport;
import com.tf.write.WriteFrame;
import com.tf.write.model.EditMode;
import com.tf.write.model.Element;
import com.tf.write.model.LookupFlag;
import com.tf.write.model.LookupScope;
import com.tf.write.model.SectionUtils;
import com.tf.write.model.StyleRef;
import com.tf.write.model.XMLDocument;
import com.tf.write.viewer.ui.control.ruler.TabStop;
import com.tf.write.viewer.ui.control.ruler.TabStops;
import com.tf.write.viewer.ui.dlg.Bookmark;
import com.tf.write.viewer.ui.dlg.BookmarkManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TocTest {
    /**
     * Regex tail of an entry on page 1: a tab, then a PAGEREF field whose bookmark name matches
     * _Toc followed by digits.
     */
    private static final String REF = ref(1);
    /**
     * Heading 1 "One", a Quote paragraph "Q", headings 2 and 3, and a plain paragraph with outline
     * level 1 ("Deep"); each test selects a subset through the field switches.
     */
    private static final String BODY = h(1, "One") + "<w:p><w:pPr><w:pStyle w:val=\"Quote\"/></w:pPr><w:r><w:t>Q</w:t></w:r></w:p>"
            + h(2, "Two") + h(3, "Three") + "<w:p><w:pPr><w:outlineLvl w:val=\"1\"/></w:pPr><w:r><w:t>Deep</w:t></w:r></w:p>";
    private WriteFrame f;
    private XMLDocument doc;

    @AfterEach
    void close() throws Exception {
        TestSupport.close(f);
    }

    /** A tab and a PAGEREF with its page number. */
    private static String ref(int page) {
        return "\t\u0013PAGEREF _Toc\\d+ \\\\h\u0014" + page + "\u0015";
    }

    private static String h(int level, String text) {
        return "<w:p><w:pPr><w:pStyle w:val=\"Heading" + level + "\"/></w:pPr><w:r><w:t>" + text + "</w:t></w:r></w:p>";
    }

    /** Opens a document with heading 1-3, toc 1-3 and Quote styles, a TOC field with the code and an old result, then body. */
    private void open(String code, String body) throws Exception {
        StringBuilder s = new StringBuilder("<?xml version=\"1.0\"?><w:wordDocument xmlns:w=\"http://schemas.microsoft.com/office/word/2003/wordml\""
                + " xmlns:wx=\"http://schemas.microsoft.com/office/word/2003/auxHint\" xmlns:aml=\"http://schemas.microsoft.com/aml/2001/core\"><w:styles>"
                + "<w:style w:type=\"paragraph\" w:default=\"on\" w:styleId=\"Normal\"><w:name w:val=\"Normal\"/></w:style>"
                + "<w:style w:type=\"paragraph\" w:styleId=\"Quote\"><w:name w:val=\"Quote\"/></w:style>");
        // Heading i gets outline level i-1, so heading 1 is level 0, and style TOCi is named "toc
        // i", which is the name entries reports for a generated entry.
        for (int i = 1; i <= 3; i++) {
            s.append("<w:style w:type=\"paragraph\" w:styleId=\"Heading" + i + "\"><w:name w:val=\"heading " + i + "\"/><w:pPr><w:outlineLvl w:val=\""
                    + (i - 1) + "\"/></w:pPr></w:style><w:style w:type=\"paragraph\" w:styleId=\"TOC" + i + "\"><w:name w:val=\"toc " + i + "\"/></w:style>");
        }
        // The field is begin, code, separator, the result "old", end; a successful update must
        // replace "old" and nothing else.
        s.append("</w:styles><w:body><wx:sect><w:p><w:r><w:fldChar w:fldCharType=\"begin\"/></w:r><w:r><w:instrText>" + code
                + "</w:instrText></w:r><w:r><w:fldChar w:fldCharType=\"separate\"/></w:r><w:r><w:t>old</w:t></w:r><w:r><w:fldChar w:fldCharType=\"end\"/>"
                + "</w:r></w:p>" + body + "</wx:sect></w:body></w:wordDocument>");
        Path p = Files.createTempFile("toc", ".xml");
        p.toFile().deleteOnExit();
        Files.writeString(p, s);
        open(p.toString());
    }

    private void open(String path) throws Exception {
        f = TestSupport.open(path);
        doc = (XMLDocument) f.getEditor().getDocument();
    }

    /** F9 with the caret in the field code. */
    private void update() throws Exception {
        // Cleared first so that assertError sees only a message raised by this update.
        MessageBox.lastMessage = null;
        TestSupport.onEdt(() -> {
            // Two characters past the first field-begin mark lands inside the code text, which is
            // where the update command looks for the field.
            f.getEditor().setCaretPosition(text().indexOf("\u0013") + 2);
            TestSupport.cmd(f, "UpdateField");
        });
    }

    private String text() throws Exception {
        return doc.getText(0, doc.getLength());
    }

    /** "style:text" of each non-empty paragraph of the TOC's result. */
    private List<String> entries() throws Exception {
        // The field span starts at the first field-begin mark; its result lies between the
        // separator and the end mark.
        FieldSpan span = FieldBase.findFieldSpan(text().indexOf("\u0013"), doc);
        List<String> list = new ArrayList<>();
        for (int i = span.separator + 1; i < span.end - 1;) {
            Element p = doc.getParagraphElement(i);
            // Each paragraph is cut at the field end so that body text after the field is never
            // read.
            int end = Math.min(p.getEnd(), span.end - 1);
            String t = doc.getText(i, end - i).replace("\n", "");
            if (!t.isEmpty()) {
                // Uses the paragraph's effective style; a paragraph without one is reported as
                // "null:text".
                StyleRef style = (StyleRef) p.getProperties().get(SectionUtils.STYLE, LookupScope.Option, LookupFlag.True);
                list.add((style != null ? style.getName() : null) + ":" + t);
            }
            // Moving to the clipped end steps paragraph by paragraph until the end of the result
            // is reached.
            i = end;
        }
        return list;
    }

    private void assertEntries(String... regex) throws Exception {
        List<String> e = entries();
        // Compares the count first, with the whole list as the message, so a missing or extra
        // entry shows every entry.
        assertEquals(regex.length, e.size(), e.toString());
        for (int i = 0; i < regex.length; i++) {
            assertTrue(e.get(i).matches(regex[i]), e.get(i) + " !~ " + regex[i]);
        }
    }

    private List<String> bookmarks() throws Exception {
        List<String> names = new ArrayList<>();
        // Joins all entries and collects each PAGEREF bookmark name, in entry order.
        for (Matcher m = Pattern.compile("_Toc\\d+").matcher(String.join("", entries())); m.find();) {
            names.add(m.group());
        }
        return names;
    }

    @Test
    void updateReplacesEntriesAndReusesBookmarks() throws Exception {
        open("examples/sample.xml");
        // Waits for both pages of the sample to exist, so the page numbers in the result are final
        // (1 and 2).
        TestSupport.waitFor(() -> f.getEditor().getDocumentView().getViewCount() == 2);
        update();
        assertEntries("toc 1:Introduction" + REF, "toc 2:Landscape details" + ref(2));
        List<String> names = bookmarks();
        String[] headings = { "Introduction", "Landscape details" };
        for (int i = 0; i < 2; i++) {
            // Each PAGEREF bookmark must cover the text of its heading, and that text must sit in
            // a paragraph styled "heading n".
            Bookmark b = new BookmarkManager(doc).find(names.get(i));
            assertTrue(text().substring(b.getStart(), b.getEnd()).contains(headings[i]), names.get(i));
            assertEquals("heading " + (i + 1), ((StyleRef) doc.getParagraphElement(b.getStart()).getProperties()
                    .get(SectionUtils.STYLE, LookupScope.Option, LookupFlag.True)).getName());
        }
        for (String entry : new String[] { "Introduction\t", "Landscape details\t" }) {
            Element p = doc.getParagraphElement(text().indexOf(entry));
            // The last effective tab stop of the entry paragraph is the one the page number aligns
            // to.
            TabStops tabs = SectionUtils.getParagraphFormat(p.getAttributes(), doc.getStyleSheet(), LookupScope.Option, LookupFlag.True).getTabStops();
            TabStop last = tabs.get(tabs.size() - 1);
            // A4 portrait 11906 minus margins 1701 + 1701
            assertArrayEquals(new int[] { 2, 8504, 1 }, new int[] { last.getAlign(), last.getPosition(), last.getLeader() }, entry);
            // The last character before the paragraph mark, which is the page number.
            int end = p.getEndOffset() - 1;
            // the page number stands right-aligned at the tab, on the entry's one line
            assertEquals(TestSupport.onEdt(() -> f.getEditor().getTextUI().modelToView(f.getEditor(), p.getStartOffset()).y),
                    TestSupport.onEdt(() -> f.getEditor().getTextUI().modelToView(f.getEditor(), end).y), entry);
        }
        // lastIndexOf hits the heading in the body, not the TOC entry, because the body follows
        // the field.
        TestSupport.onEdt(() -> doc.insertString(text().lastIndexOf("Introduction"), "Short ", null));
        // The count of zero-width spaces must be the same after the second update, together with
        // equal bookmark names, so the update reuses the existing bookmarks.
        long marks = text().chars().filter(c -> c == '\u200B').count();
        String before = text();
        update();
        assertEntries("toc 1:Short Introduction" + REF, "toc 2:Landscape details" + ref(2));
        assertEquals(names, bookmarks());
        assertEquals(marks, text().chars().filter(c -> c == '\u200B').count());
        TestSupport.onEdt(() -> TestSupport.cmd(f, "Undo"));
        assertEquals(before, text(), "one undo step takes the update back");
    }

    @Test
    void outlineRangeSelectsHeadingLevels() throws Exception {
        // \o "2-3" keeps headings 2 and 3 only.
        open("TOC \\o \"2-3\"", BODY);
        update();
        assertEntries("toc 2:Two" + REF, "toc 3:Three" + REF);
    }

    @Test
    void styleListMapsStylesToLevels() throws Exception {
        // Without \o, only the styles listed in \t count: Quote becomes a level-2 entry.
        open("TOC \\t \"Quote,2\"", BODY);
        update();
        assertEntries("toc 2:Q" + REF);
    }

    @Test
    void outlineLevelOfParagraphCounts() throws Exception {
        // Outline level 1 of "Deep" gives a toc 2 entry, in the same way as heading 2's style
        // level 1.
        open("TOC \\u", BODY);
        update();
        assertEntries("toc 1:One" + REF, "toc 2:Two" + REF, "toc 3:Three" + REF, "toc 2:Deep" + REF);
    }

    @Test
    void bookmarkLimitsTheScan() throws Exception {
        // Bookmark "part" starts at paragraph "x" and ends after heading Two, so only Two lies
        // inside it.
        open("TOC \\b part", h(1, "One") + "<w:p><aml:annotation aml:id=\"7\" w:type=\"Word.Bookmark.Start\" w:name=\"part\"/>"
                + "<w:r><w:t>x</w:t></w:r></w:p>" + h(2, "Two") + "<w:p><aml:annotation aml:id=\"7\" w:type=\"Word.Bookmark.End\"/></w:p>" + h(3, "Three"));
        update();
        assertEntries("toc 2:Two" + REF);
    }

    @Test
    void noPageNumbers() throws Exception {
        // \n drops the tab and the PAGEREF, leaving the bare heading text.
        open("TOC \\o \"1-1\" \\n", BODY);
        update();
        assertEntries("toc 1:One");
    }

    @Test
    void separatorReplacesTab() throws Exception {
        // The "-" from \p stands where the tab was, so the expected tail is REF without its first
        // character.
        open("TOC \\o \"1-1\" \\p \"-;\"", BODY);
        update();
        assertEntries("toc 1:One-" + REF.substring(1));
    }

    /**
     * An update that fails must show the resolved text of the expected FieldException, not a raw
     * "IDS_" resource key, and must leave the document text unchanged.
     */
    private void assertError(int code) throws Exception {
        String before = text();
        update();
        assertEquals(new FieldException(1, code).getMessage(), MessageBox.lastMessage);
        assertFalse(MessageBox.lastMessage.startsWith("IDS_"), MessageBox.lastMessage);
        assertEquals(before, text());
    }

    @Test
    void notInNormalEditMode() throws Exception {
        open("TOC", BODY);
        TestSupport.onEdt(() -> f.getEditor().setEditMode(EditMode.HEADER));
        assertError(FieldException.EDIT_MODE_ERROR);
    }

    @Test
    void bookmarkSwitchWithoutName() throws Exception {
        open("TOC \\b", BODY);
        assertError(FieldException.MISSING_BOOKMARK_NAME);
    }

    @Test
    void invalidOutlineRange() throws Exception {
        // The range runs backwards from 3 to 1, which makes the update fail with INVALID_RANGE.
        open("TOC \\o \"3-1\"", BODY);
        assertError(FieldException.INVALID_RANGE);
    }

    @Test
    void noEntries() throws Exception {
        // No paragraph has a heading style or outline level, so the TOC would have no entries.
        open("TOC", "<w:p><w:r><w:t>plain</w:t></w:r></w:p>");
        assertError(FieldException.NO_ENTRIES);
    }

    @Test
    void bookmarkNotFound() throws Exception {
        open("TOC \\b nosuch", BODY);
        assertError(FieldException.BOOKMARK_NOT_FOUND);
    }
}
