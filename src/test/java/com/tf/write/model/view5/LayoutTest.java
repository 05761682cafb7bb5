/*
 * Tests the page layout of the editor. bind reads the FormatContext that DocumentRootView keeps in
 * a private field, so tests can query the format status and drive background steps directly. done
 * waits for status 2 and then checks that the pages cover the whole document without gaps. The
 * tests check page and column geometry, greedy line wrapping, the first page being laid out at
 * once while the rest follows in the background, reformatting after edits, caret and mouse
 * mapping, and the status bar page count. The shared fields f, p, d and c are set by bind and must
 * be set before any other helper runs.
 */
package com.tf.write.model.view5;

import static com.tf.write.TestSupport.onEdt;
import static com.tf.write.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.*;

import com.tf.io.XFile;
import com.tf.write.TestSupport;
import com.tf.write.WriteFrame;
import com.tf.write.model.ModelEdit;
import com.tf.write.model.WriteEditorPane;
import com.tf.write.model.XMLDocument;
import com.tf.write.model.event.EventType;
import com.tf.write.model.view5.layout.CellBox;
import com.tf.write.model.view5.layout.LineBox;
import com.tf.write.model.view5.layout.PageBox;
import com.tf.write.model.view5.view.DocumentView;
import com.tf.write.model.view5.view.PageView;

import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class LayoutTest {
    private WriteFrame f;
    private WriteEditorPane p;
    private XMLDocument d;
    private FormatContext c;

    @AfterEach
    void close() throws Exception {
        TestSupport.close(f);
    }

    /** A text file of n lines. */
    private static String longText(int n) throws Exception {
        // Writes n identical lines to a temporary file, deleted on exit, and returns its path.
        Path t = Files.createTempFile("layout", ".txt");
        t.toFile().deleteOnExit();
        return Files.writeString(t, "A line of a long text filling pages\n".repeat(n)).toString();
    }

    private void open(String path) throws Exception {
        bind(TestSupport.open(path));
        done();
    }

    /** A window on a text file; after runs after the deferred start, before any background step. */
    private void show(String path, Consumer<WriteFrame> after) throws Exception {
        // The frame is built on the EDT; invokeLater queues after behind the work already on the
        // queue, so it sees the state right after the first page is laid out.
        bind(onEdt(() -> {
            WriteFrame w = new WriteFrame();
            w.getEditor().loadDocument(new FileInputStream(path), new XFile(path));
            w.setVisible(true);
            SwingUtilities.invokeLater(() -> after.accept(w));
            return w;
        }));
    }

    private void bind(WriteFrame w) throws Exception {
        f = w;
        p = w.getEditor();
        d = (XMLDocument) p.getDocument();
        // context is private, so it is read by reflection on the EDT.
        java.lang.reflect.Field k = DocumentRootView.class.getDeclaredField("context");
        k.setAccessible(true);
        c = onEdt(() -> (FormatContext) k.get(root()));
    }

    private DocumentRootView root() {
        // The first child of the root view is the DocumentRootView that owns the context.
        return (DocumentRootView) p.getTextUI().getRootView(p).getView(0);
    }

    private DocumentView dv() {
        return p.getDocumentView();
    }

    private PageBox page(int i) {
        return ((PageView) dv().getView(i)).getPage();
    }

    private int count() throws Exception {
        return onEdt(() -> dv().getViewCount());
    }

    /** Waits for formatting to end: pages without gaps, only the last one PAGE_TWO, ending at the document end. */
    private void done() throws Exception {
        // Status 2 marks formatting as finished; the checks below run only after it is reached.
        waitFor(() -> c.getFormatStatus() == 2);
        onEdt(() -> {
            int n = dv().getViewCount();
            for (int i = 0; i < n; i++) {
                // Each page starts where the previous one ends, and the first page starts at 0.
                assertEquals(i == 0 ? 0 : page(i - 1).getEndOffset(), page(i).getStartOffset());
                assertEquals(i == n - 1 ? FormatContext.PAGE_TWO : FormatContext.PAGE_ZERO, page(i).breakType);
            }
            // The last page ends at length + 1, one past the last character of the text.
            assertEquals(d.getLength() + 1, page(n - 1).getEndOffset());
        });
    }

    /** Job 1: section size and margins, greedy lines, header and footer, new section and page break. */
    @Test
    void pagesOfSectionsWithLinesHeaderAndFooter() throws Exception {
        open("examples/sample.xml");
        String text = d.getText(0, d.getLength());
        int para = text.indexOf("This sample");
        onEdt(() -> {
            assertEquals(2, dv().getViewCount());
            PageBox a = page(0);
            PageBox b = page(1);
            // The first page is A4 portrait and the second is the same size turned to landscape.
            assertEquals("11906x16838 16838x11906", a.width + "x" + a.height + " " + b.width + "x" + b.height);
            assertEquals(1, dv().getPageIndex(text.indexOf("Landscape")));
            CellBox col = a.getColumn();
            // Column x 1701 and width 8504 give 1701 + 8504 = 10205, which leaves a right margin
            // of 1701 on the 11906-wide page; the landscape page has the width 13152.
            assertEquals("1701 1985 8504 13152 13152", col.x + " " + col.y + " " + col.width + " " + col.height + " " + b.getColumn().width);
            LayoutSet ls = c.getLayoutSet();
            int wrapped = 0;
            // Every line but the last must fit the column after trailing spaces are trimmed; a
            // line in the body that does not end in a newline was wrapped.
            for (int i = 0; i < col.getChildCount() - 1; i++) {
                LineBox l = (LineBox) col.getChild(i);
                LineBox n = (LineBox) col.getChild(i + 1);
                int s = l.getStartOffset();
                String t = d.getText(s, l.getEndOffset() - s);
                assertTrue(l.x + l.xOf(s + t.stripTrailing().length(), ls) <= col.width);
                if (s >= para && !t.endsWith("\n")) {
                    wrapped++;
                    // the next line's first word did not fit
                    int word = n.getStartOffset() + d.getText(n.getStartOffset(), 40).indexOf(' ');
                    assertTrue(l.x + l.xOf(l.getEndOffset(), ls) + n.xOf(word, ls) > col.width);
                }
            }
            assertTrue(wrapped > 0);
            CellBox h = a.getHeader();
            // The header starts at 851 and ends at or above the column top.
            assertTrue(h.y == 851 && h.y + h.height <= col.y);
            assertEquals("Sample header", d.getText(h.getStartOffset(), 13));
            CellBox ft = b.getFooter(); // added empty
            // The footer ends 992 above the bottom of the landscape page (height 11906), below its
            // column, and the header is placed at 851 as on the first page.
            assertTrue(ft.y + ft.height == 11906 - 992 && ft.y >= b.getColumn().y + b.getColumn().height && b.getHeader().y == 851);
            // A form feed before the paragraph forces a page break, which gives 3 pages, with page
            // 1 starting just after it on a portrait page.
            d.insertString(para, "\f", null);
        });
        done();
        onEdt(() -> assertEquals("3 " + (para + 1) + " 11906", dv().getViewCount() + " " + page(1).getStartOffset() + " " + page(1).width));
    }

    /** Jobs 1, 2: the first page at once, the rest in the background, paused by a key until an idle second. */
    @Test
    void firstPageAtOnceRestInBackgroundAfterIdle() throws Exception {
        // Arrays let the callback on the EDT hand its results to the test thread.
        int[] first = new int[1];
        long[] typed = new long[1];
        show(longText(600), w -> {
            WriteEditorPane e = w.getEditor();
            first[0] = e.getDocumentView().getViewCount();
            typed[0] = System.currentTimeMillis();
            // A Shift key press counts as typing and pauses background formatting.
            e.dispatchEvent(new KeyEvent(e, KeyEvent.KEY_PRESSED, typed[0], 0, KeyEvent.VK_SHIFT, KeyEvent.CHAR_UNDEFINED));
        });
        waitFor(() -> typed[0] > 0);
        // Only the first page exists when the deferred start has run.
        assertEquals(1, first[0]);
        // one queued step may run, then none until the idle timer
        waitFor(() -> dv().getViewCount() > 2);
        // The third page appears no sooner than 900 ms after the key press, which shows the pause
        // until an idle second.
        assertTrue(System.currentTimeMillis() - typed[0] >= 900);
        done();
        assertTrue(count() > 10);
    }

    /** Job 3: inserts, removals, attribute changes, a grouped edit and relayout reformat the pages they touch. */
    @Test
    void editsReformatTouchedPages() throws Exception {
        open(longText(300));
        int n = count();
        String more = "Inserted line of text\n".repeat(120);
        // 50 characters before the end of the first page, so the insert begins on page 0.
        int o = onEdt(() -> page(0).getEndOffset() - 50);
        onEdt(() -> {
            List<Object> old = new ArrayList<>();
            // Snapshot of the old page boxes, used to tell replaced pages from kept ones.
            for (int i = 0; i < n; old.add(page(i++))) {
            }
            d.insertString(o, more, null);
            // the pages holding the insert at once, the rest later
            int j = dv().getPageIndex(o + more.length());
            for (int i = 0; i <= j; i++) {
                assertFalse(old.contains(page(i)));
            }
            assertSame(old.get(j + 1), page(j + 1));
            assertEquals(1, c.getFormatStatus());
        });
        done();
        assertTrue(count() > n + 1);
        onEdt(() -> d.remove(o, more.length()));
        done();
        assertEquals(n, count());
        onEdt(() -> {
            int end = page(0).getEndOffset();
            SimpleAttributeSet a = new SimpleAttributeSet();
            StyleConstants.setFontSize(a, 30);
            // Font size 30 on all text makes the first page hold less.
            d.setCharacterAttributes(0, d.getLength(), a, false);
            assertTrue(page(0).getEndOffset() < end);
        });
        done();
        assertTrue(count() > 2 * n);
        onEdt(() -> {
            PageBox p0 = page(0);
            // Inside a grouped edit nothing is reformatted; endEdit reformats the pages that were
            // touched.
            d.beginEdit(0);
            d.insertString(5, more, null);
            d.remove(5, 9);
            assertSame(p0, page(0));
            d.endEdit();
            assertNotSame(p0, page(0));
        });
        done();
        onEdt(() -> {
            PageBox first = page(0);
            PageBox old = page(2);
            // Relayout from an offset inside page 2 replaces that page but keeps page 0.
            root().getPageLayout().relayout(old.getStartOffset() + 10);
            assertNotSame(old, page(2));
            assertSame(first, page(0));
        });
        done();
    }

    /** Job 4: caret and mouse through the pages, column width, section and metrics of the page, pane size. */
    @Test
    void caretAndMouseThroughPages() throws Exception {
        open(longText(300));
        // Six characters into the third page.
        int o = onEdt(() -> page(2).getStartOffset() + 6);
        onEdt(() -> {
            var r = p.modelToView2D(o).getBounds();
            // The caret rectangle must lie between the tops of pages 1 and 3; a point in the
            // middle of that rectangle maps back to the same offset.
            assertTrue(r.y > p.modelToView2D(page(1).getStartOffset()).getY() && r.y < p.modelToView2D(page(3).getStartOffset()).getY());
            assertEquals(o, p.viewToModel2D(new Point(r.x + 1, r.y + r.height / 2)));
            // A click there moves the caret, and a typed 'Z' is inserted at that offset.
            for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED }) {
                p.dispatchEvent(new MouseEvent(p, id, 0, 0, r.x + 1, r.y + r.height / 2, 1, false, MouseEvent.BUTTON1));
            }
            assertEquals(o, p.getCaretPosition());
            p.dispatchEvent(new KeyEvent(p, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 'Z'));
            assertEquals("Z", d.getText(o, 1));
            CellBox col = page(2).getColumn();
            assertEquals(col.width, p.getViewLayout().getColumnWidth(o));
            PageMetrics m = new PageMetrics(d, o);
            // PageMetrics must agree with the page box: its height, the top margin as the column
            // top, and the page height minus the bottom margin as the column bottom.
            assertEquals(page(2).height + " " + col.y + " " + (col.y + col.height), m.getPageHeight() + " " + m.getTopMargin() + " " + (m.getPageHeight() - m.getBottomMargin()));
            assertSame(d.getRootElement().getElement(0), p.getPageView().getSectionElementOfCurrentPage());
            // The pane's preferred height is the document view's height at the current zoom plus
            // the pane's insets.
            assertEquals(dv().getPreferredSize(p.getZoom()).height, p.getPreferredSize().height - p.getInsets().top - p.getInsets().bottom);
            assertTrue(p.getScrollableTracksViewportWidth());
            // Once the frame is narrow, the pane no longer tracks the viewport width and its
            // preferred width keeps a lower bound.
            f.setSize(400, 700);
            f.validate();
            assertFalse(p.getScrollableTracksViewportWidth());
            assertTrue(p.getPreferredSize().width >= 12240 / 15);
            // Inserts a section break at the caret on page 2; the second section then begins on
            // page 3.
            TestSupport.cmd(f, "SectionBreak");
        });
        done();
        onEdt(() -> {
            var second = d.getRootElement().getElement(1);
            p.setCaretPosition(d.getLength() - 3);
            assertSame(second, p.getPageView().getSectionElementOfCurrentPage());
            assertEquals(3, dv().getPageIndex(second.getStartOffset()));
        });
    }

    /** Job 5: the status bar shows the formatted page count as it grows and shrinks. */
    @Test
    void statusBarShowsFormattedPageCount() throws Exception {
        List<Object> seen = new ArrayList<>();
        // Records every text the status bar shows while pages are added.
        show(longText(600), w -> w.getStatusBar().addPropertyChangeListener("text", e -> seen.add(e.getNewValue())));
        done();
        int n = count();
        waitFor(() -> f.getStatusBar().getText().equals("Pages: " + n));
        // More than three distinct texts show that the count was updated while it grew.
        assertTrue(seen.stream().distinct().count() > 3);
        // Leaving 100 characters shrinks the document to one page.
        onEdt(() -> d.remove(100, d.getLength() - 100));
        waitFor(() -> f.getStatusBar().getText().equals("Pages: 1"));
    }

    /** seekOffset: PAGE_ZERO in a paragraph, PAGE_ONE at the end; nested BEGIN/END_EDIT: only the outermost reformats. */
    @Test
    void seekOffsetAndEditNesting() throws Exception {
        open(longText(200));
        onEdt(() -> {
            PageBox p0 = page(0);
            // Inside a paragraph seekOffset gives PAGE_ZERO; at length + 1 it gives PAGE_ONE; in
            // both cases the next offset is the requested one.
            assertTrue(c.seekOffset(3) == FormatContext.PAGE_ZERO && c.getNextOffset() == 3);
            assertTrue(c.seekOffset(d.getLength() + 1) == FormatContext.PAGE_ONE && c.getNextOffset() == d.getLength() + 1);
            ModelEdit begin = new ModelEdit(d, EventType.BEGIN_EDIT, 0, 0);
            ModelEdit end = new ModelEdit(d, EventType.END_EDIT, 0, 0);
            // Two BEGIN_EDIT events open nested edits, so the first END_EDIT leaves page 0
            // unchanged and only the second reformats it.
            c.onUpdateEvent(begin);
            c.onUpdateEvent(begin);
            d.insertString(5, "abc", null);
            c.onUpdateEvent(end);
            assertSame(p0, page(0));
            c.onUpdateEvent(end);
            assertNotSame(p0, page(0));
        });
        done();
    }

    /** runBackground: replace (status 1), append (0) past the old pages, finish (2) dropping stale ones. */
    @Test
    void runBackgroundReplacesAppendsAndFinishes() throws Exception {
        open(longText(600));
        int n = count();
        List<String> steps = new ArrayList<>();
        onEdt(() -> {
            root().markBusy();
            // With nothing changed, a single step finishes at status 2 with the same page count.
            c.runBackground();
            assertTrue(c.getFormatStatus() == 2 && dv().getViewCount() == n);
            // Three form feeds inside the first page push later text onto new pages.
            d.insertString(page(0).getEndOffset() / 2, "\f\f\f", null);
            while (c.getFormatStatus() != 2) {
                int k = dv().getViewCount();
                int st = c.getFormatStatus();
                c.runBackground();
                // Each step records the status before the run and the number of pages it added,
                // e.g. "10" for status 1 with no page added.
                steps.add(st + "" + (dv().getViewCount() - k));
            }
        });
        // status and pages added per step: replace until the old pages are used up, then append
        assertTrue(steps.toString().matches("\\[(10, )+11, (01, )*00\\]"), steps.toString());
        done();
        int m = count();
        assertTrue(m > n + 1);
        onEdt(() -> {
            // Removes the text from page 1 up to the start of page m-3; the view count stays m
            // until background steps drop the stale pages, leaving at most 5.
            d.remove(page(1).getStartOffset(), page(m - 3).getStartOffset() - page(1).getStartOffset());
            assertTrue(c.getFormatStatus() == 1 && dv().getViewCount() == m);
            while (c.getFormatStatus() != 2) {
                c.runBackground();
            }
            assertTrue(dv().getViewCount() <= 5);
        });
        done();
    }
}
