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
 * Kit action "DrawingUngroup", a step of the pane's ungrouping: inserts an empty w:pict leaf for moveOut to follow.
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

    /** For XMLDocument.getGroupElement: a detached branch holding the group leaf at offset once, then once per child; else null. */
    public static Element groupElement(XMLDocument doc, int offset) {
        Element leaf = doc.getShapeElement(offset);
        if (leaf == null || !(SectionUtils.getShape(leaf) instanceof GroupShape g)) {
            return null;
        }
        XMLDocument.Branch branch = doc.new Branch(leaf.getParentElement(), null);
        Element[] elements = new Element[g.getChildCount() + 1];
        Arrays.fill(elements, leaf);
        branch.replace(0, 0, elements);
        return branch;
    }

    /** For XMLDocument.moveElements: inserts after target a leaf per group child of index from..to (child i-1); a leaf source needs none. */
    public static void moveOut(XMLDocument doc, Element target, Element source, int from, int to) {
        if (source == null || source.isLeaf()) {
            return;
        }
        GroupShape g = (GroupShape) SectionUtils.getShape(source.getElement(0));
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
