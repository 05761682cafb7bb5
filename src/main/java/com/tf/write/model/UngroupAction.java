package com.tf.write.model;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import com.tf.common.debug.Debug;
import com.tf.common.debug.DebugCategory;
import com.tf.drawing.DrawingShape;
import com.tf.drawing.GroupShape;
import com.tf.writefilter.drawing.RectTextModel;

/**
 * Kit action "DrawingUngroup": one step of WriteEditorPane.ungroupSelectedShape. It inserts an empty
 * w:pict leaf at the offset; XMLDocument.moveElements (via moveOut) puts one group child after it,
 * and the pane removes it again.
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
     * moveElements out of a group: for each group element index from..to (index i = child i-1; index 0
     * stands for the group itself) inserts after target a w:pict leaf with that child, placed where it
     * was in the group. group is what XMLDocument.getGroupElement returned; its element 0 is the group's leaf.
     */
    public static void moveOut(XMLDocument doc, Element target, Element group, int from, int to) throws InvalidOffsetException {
        GroupShape g = (GroupShape) group.getElement(0).getAttributes().getAttribute(SectionUtils.SHAPE);
        Rectangle gb = g.getTextModel().getBounds();
        int at = target.getEndOffset();
        for (int i = to; i >= Math.max(1, from); i--) {
            DrawingShape child = g.getChild(i - 1);
            Rectangle b = child.getTextModel().getBounds();
            b.translate(gb.x, gb.y);
            InsertShapeAction.insertDrawing(doc, at, child.copy(new RectTextModel(b)));
        }
    }
}
