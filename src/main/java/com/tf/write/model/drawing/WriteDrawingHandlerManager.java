package com.tf.write.model.drawing;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import com.tf.common.debug.Debug;
import com.tf.common.debug.DebugCategory;
import com.tf.drawing.DrawingModel;
import com.tf.drawing.DrawingShape;
import com.tf.drawing.TextModel;
import com.tf.drawing.handler.DrawingHandlerManager;
import com.tf.write.model.Element;
import com.tf.write.model.ElementIterator;
import com.tf.write.model.InvalidOffsetException;
import com.tf.write.model.SectionUtils;
import com.tf.write.model.WriteEditorPane;
import com.tf.write.model.XML;
import com.tf.write.model.XMLDocument;
import com.tf.write.model.view5.utils.ElementUtils;
import com.tf.writefilter.drawing.RectTextModel;

/**
 * The drawing engine bound to a WriteEditorPane: shapes live in w:pict leaves of the document, the
 * drawing page mirrors them, and selecting a shape selects its leaf.
 */
public class WriteDrawingHandlerManager extends DrawingHandlerManager {
    private final WriteEditorPane pane;

    public WriteDrawingHandlerManager(WriteEditorPane pane) {
        super(pane);
        this.pane = pane;
    }

    @Override
    protected TextModel createTextModel(Rectangle r) {
        return new RectTextModel(r);
    }

    @Override
    public void mousePressed(MouseEvent e) {
        DrawingModel model = getModel();
        boolean headerFooter = pane.getEditMode().isHeaderFooter();
        model.getShapes().clear();
        for (Element leaf : shapeLeaves()) {
            if (ElementUtils.isHeaderFooter(leaf) == headerFooter) {
                model.getShapes().add(SectionUtils.getShape(leaf));
            }
        }
        model.getSelectionManager().getSelected().retainAll(model.getShapes());
        super.mousePressed(e);
        if (!getActiveHandler().isCreating()) {
            markLeaves(model.getSelectionManager().getSelected());
        }
    }

    /** Groups the selected shapes; the new group leaf holds copies, so the shapes' own leaves go. */
    @Override
    public void group() {
        List<DrawingShape> parts = new ArrayList<>(getModel().getSelectionManager().getSelected());
        if (parts.size() < 2) {
            return;
        }
        XMLDocument doc = (XMLDocument) pane.getDocument();
        doc.beginEdit(pane.getSelectionStart());
        try {
            // the pane wants the grouped shapes as marked ranges
            markLeaves(parts);
            super.group();
            List<DrawingShape> sel = getModel().getSelectionManager().getSelected();
            if (sel.size() != 1 || offsetOf(sel.get(0)) < 0) {
                return;
            }
            List<Element> leaves = shapeLeaves();
            for (int i = leaves.size() - 1; i >= 0; i--) {
                if (parts.contains(SectionUtils.getShape(leaves.get(i)))) {
                    doc.remove(leaves.get(i).getStartOffset(), 1);
                }
            }
        } catch (InvalidOffsetException ex) {
            Debug.error(DebugCategory.WRITE, ex.getMessage(), ex);
        } finally {
            doc.endEdit();
        }
    }

    /** Puts the caret on the selected group's leaf, where the pane's ungrouping starts. */
    @Override
    public void ungroup() {
        List<DrawingShape> sel = getModel().getSelectionManager().getSelected();
        int off = sel.size() == 1 ? offsetOf(sel.get(0)) : -1;
        if (off >= 0) {
            pane.select(off, off + 1);
            super.ungroup();
        }
    }

    /** Makes the shapes' leaves the pane's marked ranges, the first one selected. */
    private void markLeaves(List<DrawingShape> shapes) {
        boolean first = true;
        for (DrawingShape s : shapes) {
            int off = offsetOf(s);
            if (off >= 0) {
                pane.selectRange(off, off + 1, first);
                first = false;
            }
        }
    }

    private int offsetOf(DrawingShape shape) {
        for (Element leaf : shapeLeaves()) {
            if (SectionUtils.getShape(leaf) == shape) {
                return leaf.getStartOffset();
            }
        }
        return -1;
    }

    /** The w:pict leaves that hold a shape, in document order. */
    private List<Element> shapeLeaves() {
        List<Element> list = new ArrayList<>();
        for (ElementIterator it = ((XMLDocument) pane.getDocument()).iterator(XML.Tag.DRAWING); it.hasCurrent(); it.next()) {
            Element e = (Element) it.current();
            if (e.getAttributes().isDefined(SectionUtils.SHAPE)) {
                list.add(e);
            }
        }
        return list;
    }
}
