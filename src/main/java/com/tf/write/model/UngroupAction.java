package com.tf.write.model;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.util.Arrays;

import javax.swing.AbstractAction;

import com.tf.common.debug.Debug;
import com.tf.common.debug.DebugCategory;
import com.tf.drawing.DrawingShape;
import com.tf.drawing.GroupShape;
import com.tf.writefilter.drawing.RectTextModel;

/**
 * Kit action "DrawingUngroup": one step of WriteEditorPane.ungroupSelectedShape. It inserts an empty
 * w:pict leaf at the offset; XMLDocument.moveElements (moveOut) puts one group child after it, and
 * the pane removes the empty leaf again.
 */
public class UngroupAction extends AbstractAction {
    private static final long serialVersionUID = 1L;

    private int offset;

    public UngroupAction() {
        super("DrawingUngroup");
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            InsertShapeAction.insertDrawing((XMLDocument) ((WriteEditorPane) e.getSource()).getDocument(), offset, null);
        } catch (InvalidOffsetException ex) {
            Debug.error(DebugCategory.WRITE, ex.getMessage(), ex);
        }
    }

    /**
     * For XMLDocument.getGroupElement: a detached branch over the w:pict leaf at offset that holds a
     * GroupShape, whose elements are that leaf once for the group and once per child; else null.
     */
    public static Element groupElement(XMLDocument doc, int offset) {
        Element leaf = doc.getShapeElement(offset);
        if (leaf == null || !(leaf.getAttributes().getAttribute(SectionUtils.SHAPE) instanceof GroupShape g)) {
            return null;
        }
        XMLDocument.Branch view = doc.new Branch(leaf.getParentElement(), null);
        Element[] elements = new Element[g.getChildCount() + 1];
        Arrays.fill(elements, leaf);
        view.replace(0, 0, elements);
        return view;
    }

    /**
     * For XMLDocument.moveElements: when source is a groupElement view, inserts after target one w:pict
     * leaf per element index from..to (index i = child i-1) with that child where it was in the group.
     * A leaf source (moving a shape into a new group) needs nothing: the group already holds copies.
     */
    public static void moveOut(XMLDocument doc, Element target, Element source, int from, int to) {
        if (source == null || source.isLeaf()) {
            return;
        }
        GroupShape g = (GroupShape) source.getElement(0).getAttributes().getAttribute(SectionUtils.SHAPE);
        Rectangle gb = g.getTextModel().getBounds();
        int at = target.getEndOffset();
        try {
            for (int i = to; i >= Math.max(1, from); i--) {
                DrawingShape child = g.getChild(i - 1);
                Rectangle b = child.getTextModel().getBounds();
                b.translate(gb.x, gb.y);
                InsertShapeAction.insertDrawing(doc, at, child.copy(new RectTextModel(b)));
            }
        } catch (InvalidOffsetException ex) {
            Debug.error(DebugCategory.WRITE, ex.getMessage(), ex);
        }
    }
}
