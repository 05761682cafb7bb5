/*
 * Checks that the document structure debug panel follows the editor's model, builds its
 * right-click popup from the element tree and turns clicks and wheel turns into caret moves and
 * zoom. Before each test the sample document is opened, the DocumentStructure command shows the
 * panel, and the panel is looked up inside the showing frame titled "Document Structure". After
 * each test that window is disposed, then the editor frame. The tests read the panel's cellSize,
 * rowHeight, maxDepth, hoveredElement, popupMenu and textModel directly. They drive it with
 * MouseEvent and MouseWheelEvent objects dispatched on the event thread.
 */
package com.tf.write.model.view5.debug;

import static com.tf.write.TestSupport.onEdt;
import static com.tf.write.TestSupport.waitFor;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tf.write.TestSupport;
import com.tf.write.WriteFrame;
import com.tf.write.model.Element;
import com.tf.write.model.TextSegment;
import com.tf.write.model.WordMLReader;
import com.tf.write.model.WriteEditorPane;
import com.tf.write.model.XMLDocument;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DocumentDebugPanelTest {
    private WriteFrame frame;
    private WriteEditorPane pane;
    private XMLDocument doc;
    private DocumentDebugPanel panel;

    @BeforeEach
    void open() throws Exception {
        frame = TestSupport.open("examples/sample.xml");
        pane = frame.getEditor();
        doc = (XMLDocument) pane.getDocument();
        onEdt(() -> TestSupport.cmd(frame, "DocumentStructure"));
        // Runs on the event thread because Window.getWindows and the component search touch Swing
        // state. It yields null when no showing frame has that title.
        panel = onEdt(() -> {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && w instanceof JFrame && "Document Structure".equals(((JFrame) w).getTitle())) {
                    return TestSupport.find(w, DocumentDebugPanel.class);
                }
            }
            return null;
        });
    }

    @AfterEach
    void close() throws Exception {
        onEdt(() -> SwingUtilities.getWindowAncestor(panel).dispose());
        TestSupport.close(frame);
    }

    /** Typing, then a new document in the pane, reach the panel through its model listener and the "document" property alone. */
    @Test
    void followsEditsAndNewDocument() throws Exception {
        // Detaches the panel from the pane's editor containers, so the pane itself no longer
        // passes anything to it.
        onEdt(() -> pane.removeEditorContainer(panel));
        int before = width();
        TestSupport.type(pane, "ab");
        // Each typed character adds one offset to the model, and so one cell to the width. With
        // cellSize 12, typing "ab" adds 24 pixels.
        assertEquals(before + 2 * panel.cellSize, width());
        // A minimal document of one paragraph holding "ab", built on the reader's ROOT opening
        // tag.
        String tiny = "<?xml version=\"1.0\"?>" + WordMLReader.ROOT + "<w:body><w:p><w:r><w:t>ab</w:t></w:r></w:p></w:body></w:wordDocument>";
        onEdt(() -> pane.loadWithOptions(new ByteArrayInputStream(tiny.getBytes(UTF_8)), null, null));
        XMLDocument next = (XMLDocument) pane.getDocument();
        onEdt(() -> {
            // The width is one cell per offset up to the root's end offset, plus 20 pixels.
            assertEquals(panel.cellSize * next.getRootElement().getEndOffset() + 20, panel.getPreferredSize().width);
            TextSegment chars = new TextSegment();
            // The text model must hold the new document's characters, not the old one's, which
            // proves the panel switched documents.
            panel.textModel.getChars(0, next.getLength(), chars);
            assertEquals(next.getText(0, next.getLength()), chars.toString());
        });
        TestSupport.type(pane, "c");
        // Typing into the new document must still widen the panel, so its listener now sits on the
        // new model.
        onEdt(() -> assertEquals(panel.cellSize * next.getRootElement().getEndOffset() + 20, panel.getPreferredSize().width));
    }

    /** Right-click on the heading's run lists it and its ancestors; the paragraph's pStyle opens into heading 1 and its base style. */
    @Test
    void popupOfHeadingRun() throws Exception {
        Element run = doc.getCharacterElement(doc.getText(0, doc.getLength()).indexOf("Introduction"));
        List<String> path = new ArrayList<>();
        // The element path runs from the run up to the root, in that order. The popup is expected
        // to list the same toString texts in the same order.
        for (Element e = run; e != null; e = e.getParentElement()) {
            path.add(e.toString());
        }
        // x is 15 pixels into the run's first cell, after the 10-pixel left margin. y is 5 pixels
        // into row path.size() + 1 below the 10-pixel top margin. For a path of 4, that is y = 10
        // + 5 * rowHeight + 5.
        int x = 10 + panel.cellSize * run.getStartOffset() + 15;
        int y = 10 + DocumentDebugPanel.rowHeight * (path.size() + 1) + 5;
        mouse(MouseEvent.MOUSE_MOVED, x, y, MouseEvent.NOBUTTON, false);
        // The press must wait until the move has set hoveredElement to the run. Otherwise the
        // popup could be built for another element.
        waitFor(() -> panel.hoveredElement == run);
        mouse(MouseEvent.MOUSE_PRESSED, x, y, MouseEvent.BUTTON3, true);
        onEdt(() -> {
            assertEquals(path, texts(panel.popupMenu.getComponents()));
            // Component 1 is the second entry of the path, the run's parent paragraph.
            JMenu style = sub((JMenu) panel.popupMenu.getComponent(1), "pStyle := heading 1");
            assertTrue(texts(style.getMenuComponents()).containsAll(List.of("outlineLvl := 0", "bold := true", "size := 16")));
            // The nested ResolveAttribute entry opens the base style, which supplies the font
            // family.
            assertTrue(texts(sub(style, "ResolveAttribute := Normal").getMenuComponents()).contains("family := Times New Roman"));
        });
    }

    /** A left click in the character grid moves the caret to the cell, also after zooming in and back out; clicks beyond clamp to the end. */
    @Test
    void columnClickMovesCaret() throws Exception {
        int col = doc.getText(0, doc.getLength()).indexOf("Introduction") + 3;
        // A dy of 0 lands in the middle of the grid row.
        click(col, 0);
        assertEquals(col, pane.getCaretPosition());
        // Twenty pixels above the grid's middle misses the grid, so the caret stays at col.
        click(col + 2, -20);
        assertEquals(col, pane.getCaretPosition());
        int w = width();
        // A negative rotation zooms in, which enlarges cellSize. The later positive rotation must
        // restore the exact earlier width.
        wheel(-1);
        assertTrue(width() > w);
        // click reads cellSize afresh, so it still targets col - 1 at the zoomed size.
        click(col - 1, 0);
        assertEquals(col - 1, pane.getCaretPosition());
        wheel(1);
        assertEquals(w, width());
        click(col + 1, 0);
        assertEquals(col + 1, pane.getCaretPosition());
        // An offset 50 past the end is clamped to the document length.
        click(doc.getLength() + 50, 0);
        assertEquals(doc.getLength(), pane.getCaretPosition());
    }

    /**
     * Only JLabel and AbstractButton items are expected. Any other component fails the cast.
     */
    private static List<String> texts(Component[] items) {
        List<String> list = new ArrayList<>();
        for (Component c : items) {
            list.add(c instanceof JLabel ? ((JLabel) c).getText() : ((AbstractButton) c).getText());
        }
        return list;
    }

    private static JMenu sub(JMenu menu, String text) {
        for (Component c : menu.getMenuComponents()) {
            if (c instanceof JMenu && ((JMenu) c).getText().equals(text)) {
                return (JMenu) c;
            }
        }
        // The error lists the available entries so a failing test shows what the menu held.
        throw new AssertionError(text + " missing in " + texts(menu.getMenuComponents()));
    }

    private int width() throws Exception {
        return onEdt(() -> panel.getPreferredSize().width);
    }

    private void mouse(int id, int x, int y, int button, boolean popup) throws Exception {
        // The event carries time 0, no modifiers and a click count of 1. The popup flag decides
        // whether the panel treats the press as a popup trigger.
        onEdt(() -> panel.dispatchEvent(new MouseEvent(panel, id, 0, 0, x, y, 1, popup, button)));
    }

    /** Presses button 1 near the right edge of the grid cell of the offset, dy pixels below its middle. */
    private void click(int offset, int dy) throws Exception {
        int cell = panel.cellSize;
        // x is 2 pixels left of the cell's right edge, so the press still falls inside the cell. y
        // is half a cell below the maxDepth + 1 tree rows. With cellSize 12 and offset 5, x = 10 +
        // 60 + 12 - 2 = 80.
        mouse(MouseEvent.MOUSE_PRESSED, 10 + cell * offset + cell - 2, 10 + (panel.maxDepth + 1) * DocumentDebugPanel.rowHeight + cell / 2 + dy, MouseEvent.BUTTON1, false);
    }

    private void wheel(int rotation) throws Exception {
        // A unit scroll of amount 3 at (5, 5). Only the sign of rotation is relied on.
        onEdt(() -> panel.dispatchEvent(new MouseWheelEvent(panel, MouseEvent.MOUSE_WHEEL, 0, 0, 5, 5, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, rotation)));
    }
}
