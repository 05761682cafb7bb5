package com.tf.write;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.text.AbstractDocument;

import com.tf.write.model.MutableWriteAttributes;
import com.tf.write.model.SectionUtils;
import com.tf.write.model.SimpleWriteAttributes;
import com.tf.write.model.WriteAttributes;
import com.tf.write.model.WriteConstants;
import com.tf.write.model.WriteEditorPane;

/**
 * Copies the character format at the caret; the next mouse selection receives it.
 */
public class FormatCopyAction extends AbstractAction {
    private static final long serialVersionUID = 1L;

    private static final Object[] STRUCTURE = { AbstractDocument.ElementNameAttribute, WriteConstants.EMPTY_MARK, WriteConstants.HIDDEN_MARK,
            SectionUtils.FIELD_MARK, SectionUtils.SHAPE, SectionUtils.INSTR_TEXT };

    private final WriteEditorPane pane;

    public FormatCopyAction(WriteEditorPane pane) {
        super("Format Copy");
        this.pane = pane;
        setActive(false);
    }

    /** Shows whether a copied format is waiting to be applied. */
    public void setActive(boolean active) {
        putValue(SELECTED_KEY, active);
    }

    public void actionPerformed(ActionEvent e) {
        if (pane.isFormatCopyActive()) {
            pane.clearClipboard();
            return;
        }
        WriteAttributes attrs = pane.getCharacterAttributes();
        if (attrs == null) {
            setActive(false);
            return;
        }
        MutableWriteAttributes copy = new SimpleWriteAttributes(attrs);
        // keep only format: the leaf's name and marks are structure
        for (Object key : STRUCTURE) {
            copy.removeAttribute(key);
        }
        pane.setFormatClipboard(copy);
        pane.setFormatCopyActive(true);
        pane.updateFormatCopyState();
    }
}
