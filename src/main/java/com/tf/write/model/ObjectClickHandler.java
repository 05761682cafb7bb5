package com.tf.write.model;

import java.awt.event.MouseEvent;

import com.tf.write.model.field.FieldLocator;
import com.tf.write.model.field.FieldRange;

/**
 * A click on a drawing or a field character selects the drawing or the whole field.
 */
public class ObjectClickHandler {
    private final WriteEditorPane pane;

    public ObjectClickHandler(WriteEditorPane pane) {
        this.pane = pane;
    }

    public void clicked(MouseEvent e) {
        if (!(pane.getDocument() instanceof XMLDocument)) {
            return;
        }
        XMLDocument doc = (XMLDocument) pane.getDocument();
        int off = pane.viewToModel2D(e.getPoint());
        // a click on the right half of a one-character object lands after it
        for (int o = off; o >= Math.max(0, off - 1); o--) {
            Element leaf = doc.getLeafElement(o);
            if (leaf != null && isObject(leaf)) {
                // a field mark stands for its whole field
                FieldRange field = XML.Tag.FIELD_CHAR.getName().equals(leaf.getName()) ? FieldLocator.findField(o, doc) : null;
                pane.select(field != null ? field.start : leaf.getStartOffset(), field != null ? field.end : leaf.getEndOffset());
                return;
            }
        }
    }

    private static boolean isObject(Element leaf) {
        String name = leaf.getName();
        return XML.Tag.DRAWING.getName().equals(name) || XML.Tag.FIELD_CHAR.getName().equals(name);
    }
}
