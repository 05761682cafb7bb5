package com.tf.write.model.view5;

import static com.tf.write.TestSupport.onEdt;
import static com.tf.write.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.*;

import com.tf.io.XFile;
import com.tf.write.TestSupport;
import com.tf.write.WriteFrame;
import com.tf.write.model.Element;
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
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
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
        if (f != null) {
            TestSupport.close(f);
        }
    }

    /** A text file of n numbered lines. */
    private static String longText(int n) throws Exception {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) {
            b.append("Line ").append(i).append(" of a long text that fills many pages\n");
        }
        Path t = Files.createTempFile("layout", ".txt");
        t.toFile().deleteOnExit();
        return Files.writeString(t, b).toString();
    }

    private void open(String path) throws Exception {
        bind(TestSupport.open(path));
        done();
    }

    /** Shows a window on a text file as the program does; after runs right after the deferred start, before any background step. */
    private void show(String path, Consumer<WriteFrame> before, Consumer<WriteFrame> after) throws Exception {
        bind(onEdt(() -> {
            WriteFrame w = new WriteFrame();
            before.accept(w);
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
        java.lang.reflect.Field k = DocumentRootView.class.getDeclaredField("context");
        k.setAccessible(true);
        c = onEdt(() -> (FormatContext) k.get(root()));
    }

    private void done() throws Exception {
        waitFor(() -> c.getFormatStatus() == 2);
    }

    private DocumentRootView root() {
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

    private String text() throws Exception {
        return d.getText(0, d.getLength());
    }

    /** Pages follow each other without gaps, the last one (only) PAGE_TWO, ending at the document end. */
    private void checkPages() throws Exception {
        onEdt(() -> {
            int n = dv().getViewCount();
            for (int i = 0; i < n; i++) {
                assertEquals(i == 0 ? 0 : page(i - 1).getEndOffset(), page(i).getStartOffset(), "start of page " + i);
                assertEquals(i == n - 1 ? FormatContext.PAGE_TWO : FormatContext.PAGE_ZERO, page(i).breakType, "page " + i);
            }
            assertEquals(d.getLength() + 1, page(n - 1).getEndOffset());
        });
    }

    /** Job 1: section size and margins, lines within the column, header and footer, new section and page break. */
    @Test
    void pagesOfSectionsWithLinesHeaderAndFooter() throws Exception {
        open("examples/sample.xml");
        checkPages();
        int para = text().indexOf("This sample");
        onEdt(() -> {
            assertEquals(2, dv().getViewCount());
            PageBox a = page(0);
            PageBox b = page(1);
            assertEquals(new Rectangle(0, 0, 11906, 16838), new Rectangle(a.x, a.y, a.width, a.height));
            assertEquals(new Rectangle(0, 0, 16838, 11906), new Rectangle(b.x, b.y, b.width, b.height));
            assertEquals(1, dv().getPageIndex(text().indexOf("Landscape")));
            CellBox col = a.getColumn();
            assertEquals(1701, col.x);
            assertEquals(1985, col.y);
            assertEquals(11906 - 2 * 1701, col.width);
            assertEquals(16838 - 1985 - 1701, col.height);
            assertEquals(16838 - 1701 - 1985, b.getColumn().width);
            // greedy: a wrapped line is full, its next word would not fit
            int wrapped = 0;
            for (int i = 0; i < col.getChildCount() - 1; i++) {
                LineBox l = (LineBox) col.getChild(i);
                LineBox n = (LineBox) col.getChild(i + 1);
                String s = d.getText(l.getStartOffset(), l.getEndOffset() - l.getStartOffset());
                assertTrue(l.x + l.xOf(l.getStartOffset() + s.stripTrailing().length(), c.getLayoutSet()) <= col.width);
                if (l.getStartOffset() >= para && !s.endsWith("\n")) {
                    wrapped++;
                    int word = n.getStartOffset() + d.getText(n.getStartOffset(), 40).indexOf(' ');
                    assertTrue(l.x + l.xOf(l.getEndOffset(), c.getLayoutSet()) + n.xOf(word, c.getLayoutSet()) > col.width);
                }
            }
            assertTrue(wrapped > 0);
            CellBox h = a.getHeader();
            assertEquals(851, h.y);
            assertTrue(h.y + h.height <= col.y);
            assertEquals("Sample header", d.getText(h.getStartOffset(), 13));
            // section 2 had neither: both added empty
            CellBox ft = b.getFooter();
            assertEquals(11906 - 992, ft.y + ft.height);
            assertTrue(ft.y >= b.getColumn().y + b.getColumn().height);
            assertEquals(851, b.getHeader().y);
            d.insertString(para, "\f", null);
        });
        done();
        checkPages();
        onEdt(() -> {
            assertEquals(3, dv().getViewCount());
            assertEquals(para + 1, page(1).getStartOffset());
            assertEquals(11906, page(1).width);
        });
    }

    /** Jobs 1 and 2: the first page at once; a key pauses the background thread until the idle second has passed. */
    @Test
    void firstPageAtOnceRestInBackgroundAfterIdle() throws Exception {
        String path = longText(600);
        int[] first = new int[1];
        long[] typed = new long[1];
        show(path, w -> { }, w -> {
            WriteEditorPane e = w.getEditor();
            first[0] = e.getDocumentView().getViewCount();
            typed[0] = System.currentTimeMillis();
            e.dispatchEvent(new KeyEvent(e, KeyEvent.KEY_PRESSED, typed[0], 0, KeyEvent.VK_SHIFT, KeyEvent.CHAR_UNDEFINED));
        });
        waitFor(() -> typed[0] > 0);
        assertEquals(1, first[0]);
        // at most the step queued before the key runs; then nothing until the idle timer
        waitFor(() -> dv().getViewCount() > 2);
        assertTrue(System.currentTimeMillis() - typed[0] >= 900, "resumed before the idle second");
        done();
        assertTrue(count() > 10);
        checkPages();
    }

    /** Job 3: inserts, removals, attribute changes, a grouped edit and relayout reformat the pages they touch. */
    @Test
    void editsReformatTouchedPages() throws Exception {
        open(longText(300));
        int n = count();
        String more = "Inserted line of text\n".repeat(120);
        onEdt(() -> {
            List<PageBox> old = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                old.add(page(i));
            }
            int o = page(0).getEndOffset() - 50;
            d.insertString(o, more, null);
            // the pages holding the insert at once, the rest by the background thread
            int j = dv().getPageIndex(o + more.length());
            for (int i = 0; i <= j; i++) {
                assertFalse(old.contains(page(i)));
            }
            assertSame(old.get(j + 1), page(j + 1));
            assertEquals(1, c.getFormatStatus());
        });
        done();
        checkPages();
        assertTrue(count() > n + 1);
        onEdt(() -> d.remove(text().indexOf(more), more.length()));
        done();
        checkPages();
        assertEquals(n, count());
        onEdt(() -> {
            int end = page(0).getEndOffset();
            SimpleAttributeSet big = new SimpleAttributeSet();
            StyleConstants.setFontSize(big, 30);
            d.setCharacterAttributes(0, d.getLength(), big, false);
            assertTrue(page(0).getEndOffset() < end);
        });
        done();
        checkPages();
        assertTrue(count() > 2 * n);
        onEdt(() -> {
            PageBox p0 = page(0);
            d.beginEdit(0);
            d.insertString(5, "ab", null);
            d.insertString(5, more, null);
            assertSame(p0, page(0));
            d.endEdit();
            assertNotSame(p0, page(0));
        });
        done();
        checkPages();
        onEdt(() -> {
            PageBox p2 = page(2);
            root().getPageLayout().relayout(p2.getStartOffset() + 10);
            assertNotSame(p2, page(2));
        });
        done();
        checkPages();
    }

    /** Job 4: caret and mouse through the page views, column width, section and metrics of the page, pane size. */
    @Test
    void caretAndMouseThroughPages() throws Exception {
        open(longText(300));
        int o = onEdt(() -> page(2).getStartOffset() + 6);
        Rectangle r = onEdt(() -> p.modelToView2D(o).getBounds());
        onEdt(() -> {
            assertTrue(r.y > p.modelToView2D(page(1).getStartOffset()).getBounds().y);
            assertTrue(r.y < p.modelToView2D(page(3).getStartOffset()).getBounds().y);
            assertEquals(o, p.viewToModel2D(new Point(r.x + 1, r.y + r.height / 2)));
            for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED }) {
                p.dispatchEvent(new MouseEvent(p, id, System.currentTimeMillis(), 0, r.x + 1, r.y + r.height / 2, 1, false, MouseEvent.BUTTON1));
            }
            assertEquals(o, p.getCaretPosition());
            p.dispatchEvent(new KeyEvent(p, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 'Z'));
            assertEquals("Z", d.getText(o, 1));
            PageBox pg = page(2);
            assertEquals(pg.getColumn().width, p.getViewLayout().getColumnWidth(o));
            PageMetrics m = new PageMetrics(d, o);
            assertEquals(pg.height, m.getPageHeight());
            assertEquals(pg.getColumn().y, m.getTopMargin());
            assertEquals(pg.getColumn().y + pg.getColumn().height, m.getPageHeight() - m.getBottomMargin());
            assertSame(d.getRootElement().getElement(0), p.getPageView().getSectionElementOfCurrentPage());
            assertEquals(dv().getPreferredSize(p.getZoom()).height, p.getPreferredSize().height - p.getInsets().top - p.getInsets().bottom);
            assertTrue(p.getScrollableTracksViewportWidth());
            f.setSize(400, 700);
            f.validate();
            assertFalse(p.getScrollableTracksViewportWidth());
            assertTrue(p.getPreferredSize().width >= 11906 / 15);
            f.getCommandRegistry().getAction("SectionBreak").actionPerformed(new ActionEvent(f, 0, "SectionBreak"));
        });
        done();
        checkPages();
        onEdt(() -> {
            Element second = d.getRootElement().getElement(1);
            p.setCaretPosition(d.getLength() - 3);
            assertSame(second, p.getPageView().getSectionElementOfCurrentPage());
            assertEquals(3, dv().getPageIndex(second.getStartOffset()));
        });
    }

    /** Job 5: the status bar shows the count of formatted pages as it grows and shrinks. */
    @Test
    void statusBarShowsFormattedPageCount() throws Exception {
        String path = longText(600);
        List<Object> seen = new ArrayList<>();
        show(path, w -> w.getStatusBar().addPropertyChangeListener("text", e -> seen.add((String) e.getNewValue())), w -> { });
        done();
        int n = count();
        waitFor(() -> f.getStatusBar().getText().equals("Pages: " + n));
        assertTrue(seen.stream().distinct().count() > 3, seen.toString());
        onEdt(() -> d.remove(100, d.getLength() - 100));
        waitFor(() -> f.getStatusBar().getText().equals("Pages: 1"));
    }

    /** seekOffset: PAGE_ZERO inside a paragraph, PAGE_ONE at the end; nested BEGIN/END_EDIT: only the outermost reformats. */
    @Test
    void seekOffsetAndEditNesting() throws Exception {
        open(longText(200));
        onEdt(() -> {
            PageBox p0 = page(0);
            assertEquals(FormatContext.PAGE_ZERO, c.seekOffset(3));
            assertEquals(3, c.getNextOffset());
            assertEquals(FormatContext.PAGE_ONE, c.seekOffset(d.getLength() + 1));
            assertEquals(d.getLength() + 1, c.getNextOffset());
            c.onUpdateEvent(new ModelEdit(d, EventType.BEGIN_EDIT, 0, 0));
            c.onUpdateEvent(new ModelEdit(d, EventType.BEGIN_EDIT, 0, 0));
            d.insertString(5, "abc", null);
            c.onUpdateEvent(new ModelEdit(d, EventType.END_EDIT, 0, 0));
            assertSame(p0, page(0));
            c.onUpdateEvent(new ModelEdit(d, EventType.END_EDIT, 0, 0));
            assertNotSame(p0, page(0));
        });
        done();
        checkPages();
    }

    /** runBackground: replace (status 1) page by page, append (0) past the old pages, finish (2) dropping stale ones. */
    @Test
    void runBackgroundReplacesAppendsAndFinishes() throws Exception {
        open(longText(600));
        int n = count();
        List<String> states = new ArrayList<>();
        onEdt(() -> {
            root().markBusy();
            c.runBackground();
            assertEquals(2, c.getFormatStatus());
            assertEquals(n, dv().getViewCount());
            // three breaks in page 1 add about three pages
            d.insertString(page(0).getEndOffset() / 2, "\f\f\f", null);
            assertEquals(1, c.getFormatStatus());
            while (c.getFormatStatus() != 2) {
                int k = dv().getViewCount();
                int st = c.getFormatStatus();
                c.runBackground();
                states.add(st + "" + (dv().getViewCount() - k));
            }
        });
        // replacing keeps the count until the old pages are used up, then each step appends one
        String s = states.toString();
        assertTrue(s.matches("\\[(10, )+11, (01, )*00\\]"), s);
        checkPages();
        int m = count();
        assertTrue(m > n + 1);
        onEdt(() -> {
            d.remove(page(1).getStartOffset(), page(m - 3).getStartOffset() - page(1).getStartOffset());
            assertEquals(1, c.getFormatStatus());
            assertEquals(m, dv().getViewCount());
            while (c.getFormatStatus() != 2) {
                c.runBackground();
            }
            assertTrue(dv().getViewCount() <= 5, "" + dv().getViewCount());
        });
        checkPages();
    }
}
