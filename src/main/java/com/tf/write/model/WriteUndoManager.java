package com.tf.write.model;

import javax.swing.text.Document;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoManager;

import com.tf.drawing.undo.UndoSupport;

/**
 * Undo history of a pane; follows the pane's current document.
 */
public class WriteUndoManager extends UndoManager implements UndoSupport {
    private static final long serialVersionUID = 1L;

    public WriteUndoManager(WriteEditorPane pane) {
        if (pane.getDocument() != null) {
            pane.getDocument().addUndoableEditListener(this);
        }
        pane.addPropertyChangeListener("document", e -> {
            if (e.getOldValue() instanceof Document) {
                ((Document) e.getOldValue()).removeUndoableEditListener(this);
            }
            discardAllEdits();
            if (e.getNewValue() instanceof Document) {
                ((Document) e.getNewValue()).addUndoableEditListener(this);
            }
        });
    }

    /** The drawing stand-in opens no compound edits of its own; shape changes are undone through the document. */
    public CompoundEdit getCurrentEdit() {
        return null;
    }
}
