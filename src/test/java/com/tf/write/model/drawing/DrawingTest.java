/*
 * Opens main windows, makes shapes through the InsertShape command and a simulated mouse drag or
 * by adding them to the drawing model, and checks how the document records them: a w:pict
 * character at the anchor paragraph, bounds in model units, grouping and ungrouping with one-step
 * undo, and which shape-change event types rewrite the shape character. open() waits until the
 * document view has two child views before any drawing starts. draw() works on the event thread,
 * then waits off it until the new shape has view bounds. shapes() scans every offset of the
 * document, so it lists shapes in document order.
 */
package com.tf.write.model.drawing;

import static com.tf.write.TestSupport.cmd;
import static com.tf.write.TestSupport.onEdt;
import static com.tf.write.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.tf.drawing.DrawingShape;
import com.tf.drawing.GroupShape;
import com.tf.drawing.TextBoxGroup;
import com.tf.drawing.handler.ShapeChangeEvent;
import com.tf.drawing.ui.ObjectToolBar;
import com.tf.write.TestSupport;
import com.tf.write.WriteFrame;
import com.tf.write.model.Element;
import com.tf.write.model.MarkedRange;
import com.tf.write.model.SectionUtils;
import com.tf.write.model.WriteEditorPane;
import com.tf.write.model.XMLDocument;
import com.tf.write.model.event.EventType;
import com.tf.write.model.event.ModelDocumentEvent;
import com.tf.write.model.event.ModelDocumentListener;
import com.tf.writefilter.drawing.RectTextModel;

class DrawingTest {
    /**
     * Set by open() or directly by a test, and disposed by close() after each test.
     */
    private WriteFrame f;
    private WriteEditorPane p;
    private XMLDocument d;

    @AfterEach
    void close() throws Exception {
        TestSupport.close(f);
    }

    private void open() throws Exception {
        f = TestSupport.open("examples/sample.xml");
        p = f.getEditor();
        d = (XMLDocument) p.getDocument();
        // TestSupport.open only waits for a document view; this also waits for two child views so
        // later coordinate lookups run against that layout.
        waitFor(() -> p.getDocumentView().getViewCount() == 2);
    }

    private void mouse(int id, int x, int y, int mods) {
        // The BUTTON1 mask is always added, even for releases, with timestamp 0 and a click count
        // of 1.
        p.dispatchEvent(new MouseEvent(p, id, 0, mods | InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
    }

    /**
     * Presses and releases at the left edge of the shape's view bounds, halfway down; group()
     * passes CTRL to add a second shape to the selection.
     */
    private void click(DrawingShape s, int mods) {
        Rectangle v = s.getViewBounds();
        mouse(MouseEvent.MOUSE_PRESSED, v.x, v.y + v.height / 2, mods);
        mouse(MouseEvent.MOUSE_RELEASED, v.x, v.y + v.height / 2, mods);
    }

    /** Drags out a 60x40 px rectangle from the caret place of offset; waits until it is painted. */
    private DrawingShape draw(int offset) throws Exception {
        // InsertShape must turn on drawing mode and default creation; the press and release then
        // end both, and the new shape character is left selected.
        DrawingShape s = onEdt(() -> {
            Rectangle r = p.getTextUI().modelToView(p, offset);
            cmd(f, "InsertShape");
            assertTrue(p.isDrawingMode() && p.isDefaultCreateActive());
            // From (r.x, r.y + 2) to (r.x + 60, r.y + 42) spans 60 by 40 pixels.
            mouse(MouseEvent.MOUSE_PRESSED, r.x, r.y + 2, 0);
            mouse(MouseEvent.MOUSE_DRAGGED, r.x + 60, r.y + 42, 0);
            mouse(MouseEvent.MOUSE_RELEASED, r.x + 60, r.y + 42, 0);
            assertFalse(p.isDrawingMode() || p.isDefaultCreateActive());
            return shapeAt(p.getSelectionStart());
        });
        // Waits outside the event thread, because the view bounds are only filled in later by the
        // event thread, which a wait on it would block.
        waitFor(() -> s.getViewBounds() != null);
        return s;
    }

    private DrawingShape shapeAt(int offset) {
        return SectionUtils.getShape(d.getCharacterElement(offset).getAttributes());
    }

    /** The shapes of the w:pict leaves, in document order. */
    private List<DrawingShape> shapes() {
        List<DrawingShape> list = new ArrayList<>();
        // Checks each offset one by one and calls shapeAt twice for each hit.
        for (int i = 0; i < d.getLength(); i++) {
            if (shapeAt(i) != null)
                list.add(shapeAt(i));
        }
        return list;
    }

    private GroupShape group() throws Exception {
        // The two shapes are drawn from offsets 40 and 100, then click and Ctrl+click put both in
        // the selection before Group.
        DrawingShape a = draw(40);
        DrawingShape b = draw(100);
        onEdt(() -> {
            click(a, 0);
            click(b, InputEvent.CTRL_DOWN_MASK);
            assertEquals(2, p.getDrawingPage().getDrawingModel().getSelectionManager().getSelectedCount());
            cmd(f, "Group");
        });
        List<DrawingShape> s = onEdt(this::shapes);
        assertEquals(1, s.size());
        return (GroupShape) s.get(0);
    }

    @Test
    void insertShapeDragsRectangleAnchoredAtParagraphAndPaintsIt() throws Exception {
        open();
        // The start of the paragraph holding offset 60; the shape's w:pict character goes there,
        // not at 60.
        int para = onEdt(() -> d.getParagraphElement(60).getStartOffset());
        Rectangle anchor = onEdt(() -> p.getTextUI().getAnchorLocationForInsertion(p, para));
        Rectangle at = onEdt(() -> p.getTextUI().modelToView(p, 60));
        String text = onEdt(() -> d.getText(para, 20));
        DrawingShape s = draw(60);
        onEdt(() -> {
            assertEquals("w:pict", d.getCharacterElement(para).getTagName());
            assertSame(s, shapeAt(para));
            assertEquals(text, d.getText(para + 1, 20));
            assertEquals(para, p.getSelectionStart());
            assertEquals(para + 1, p.getSelectionEnd());
            // Model bounds are pixel distances from the anchor times 15: for at.x 10 px right of
            // anchor.x, x is 150, and the 60 by 40 px drag becomes 900 by 600; y includes the 2 px
            // press offset.
            assertEquals(new Rectangle((at.x - anchor.x) * 15, (at.y + 2 - anchor.y) * 15, 900, 600), s.getTextModel().getBounds());
            Rectangle v = s.getViewBounds();
            assertTrue(Math.abs(v.x - at.x) <= 1 && Math.abs(v.y - at.y - 2) <= 1, "painted where dragged: " + v);
            BufferedImage img = new BufferedImage(p.getWidth(), p.getHeight(), BufferedImage.TYPE_INT_RGB);
            p.paint(img.getGraphics());
            // The pixel on the shape's left edge, halfway down, must be black, showing its outline
            // was painted.
            assertEquals(0, img.getRGB(v.x, v.y + v.height / 2) & 0xffffff, "outline at " + v);
        });
    }

    @Test
    void insertPictureFrameAtCaretFitsColumnAndSkipsTemporarySpace() throws Exception {
        // A new document, with no file, is opened here instead of the sample.
        f = TestSupport.open(null);
        p = f.getEditor();
        d = (XMLDocument) p.getDocument();
        onEdt(() -> {
            int col = p.getTextUI().getColumnWidth(0);
            int len = d.getLength();
            int c = p.getCaretPosition();
            // The shape is twice the column width wide and 1000 high; once added it is expected to
            // shrink to one column width with the same proportions, col by 500.
            DrawingShape s = new DrawingShape(75, new RectTextModel(new Rectangle(0, 0, col * 2, 1000)));
            p.getDrawingPage().getDrawingModel().getShapes().add(s);
            // Firing SHAPE_ADDED for a shape already in the model inserts one character at the
            // caret and moves the caret past it.
            p.shapeChanged(new ShapeChangeEvent(p.getDrawingHandler(), ShapeChangeEvent.SHAPE_ADDED, s));
            assertEquals(len + 1, d.getLength());
            assertSame(s, shapeAt(c));
            assertEquals(new Rectangle(0, 0, col, 500), s.getTextModel().getBounds());
            assertEquals(c + 1, p.getCaretPosition());
        });
    }

    @Test
    void groupMovesTwoSelectedShapesIntoOneGroupAndUndoesInOneStep() throws Exception {
        open();
        GroupShape g = group();
        onEdt(() -> {
            assertTrue(g instanceof TextBoxGroup);
            // The group holds the two drawn shapes; one Undo brings back two separate shapes.
            assertEquals(2, g.getChildCount());
            cmd(f, "Undo");
            assertEquals(2, shapes().size());
            assertFalse(shapes().get(0) instanceof GroupShape);
        });
    }

    @Test
    void ungroupPutsEachChildBackSelectedAndUndoesInOneStep() throws Exception {
        open();
        GroupShape g = group();
        onEdt(() -> {
            Rectangle gb = g.getTextModel().getBounds();
            cmd(f, "Ungroup");
            List<DrawingShape> s = shapes();
            assertEquals(2, s.size());
            for (int i = 0; i < 2; i++) {
                // Child bounds are relative to the group, so adding the group's origin gives each
                // ungrouped shape's document bounds, in document order.
                Rectangle b = g.getChild(i).getTextModel().getBounds();
                b.translate(gb.x, gb.y);
                assertEquals(b, s.get(i).getTextModel().getBounds());
            }
            // Each ungrouped shape is left selected as a marked range starting on its shape
            // character.
            MarkedRange[] m = p.getMarkedRanges();
            assertEquals(2, m.length);
            for (MarkedRange r : m)
                assertNotNull(shapeAt(r.getStart()));
            cmd(f, "Undo");
            // Undo restores the very same group object as the only shape.
            assertEquals(List.of(g), shapes());
        });
    }

    @Test
    void engineEventsReapplyAttributesRefreshToolBarAndHeaderUsesPageOne() throws Exception {
        open();
        DrawingShape s = draw(60);
        onEdt(() -> {
            int at = p.getSelectionStart();
            List<ModelDocumentEvent> seen = new ArrayList<>();
            d.addDocumentListener(new ModelDocumentListener() {
                public void onTreeChanged(ModelDocumentEvent e) {
                }

                public void onNodeChanged(ModelDocumentEvent e) {
                    // Only CHANGE node events are recorded, to see which event types rewrite the
                    // shape character.
                    if (e.getType() == EventType.CHANGE)
                        seen.add(e);
                }

                public void onNodeRemoved(ModelDocumentEvent e) {
                }
            });
            ObjectToolBar bar = p.getObjectToolBar();
            boolean two = false;
            for (int t : new int[] { -1, 1, 2, 3, 5, 7, 8 }) {
                seen.clear();
                // Alternates between one and two selected shapes, starting with two for type -1.
                two = !two;
                p.getDrawingPage().getDrawingModel().getSelectionManager().setAllSelected(false);
                p.getDrawingPage().getDrawingModel().getSelectionManager().select(s, false);
                if (two)
                    p.getDrawingPage().getDrawingModel().getSelectionManager().select(new DrawingShape(1, s.getTextModel()), true);
                p.shapeChanged(new ShapeChangeEvent(p.getDrawingHandler(), t, s));
                // The toolbar is refreshed on every event type: Group is enabled exactly when two
                // shapes are selected.
                assertEquals(two, bar.getActionMap().get("Group").isEnabled(), "type " + t);
                // Only types 2, 3 and 8 are expected to produce a CHANGE event at the shape's
                // offset.
                boolean change = t == 2 || t == 3 || t == 8;
                assertEquals(change, seen.stream().anyMatch(e -> e.getOffset() == at), "type " + t);
            }
            assertSame(s, shapeAt(at));
            cmd(f, "HeaderFooter");
            assertSame(d.getDrawingPage(1), p.getDrawingPage());
        });
        // Drawn in header mode, so the shape goes into the header and onto drawing page 1.
        DrawingShape h = draw(5);
        onEdt(() -> {
            assertEquals("w:hdr", d.getCharacterElement(0).getParentElement().getParentElement().getTagName());
            // Page 1 is expected to hold only the header shape, not s from the body page.
            assertEquals(List.of(h), p.getDrawingPage().getDrawingModel().getShapes());
            cmd(f, "HeaderFooter");
            assertSame(d.getDrawingPage(0), p.getDrawingPage());
        });
    }
}
