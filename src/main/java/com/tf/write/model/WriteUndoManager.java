package com.tf.write.model;

import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoManager;

import com.tf.drawing.undo.UndoSupport;

/**
 * Undo history of a pane's current document.
 */
public class WriteUndoManager extends UndoManager implements UndoSupport {
    private static final long serialVersionUID = 1L;

    /** The pane moves the manager from document to document (BaseEditorPane's document handler). */
    public WriteUndoManager(WriteEditorPane pane) {
    }

    /** The drawing stand-in opens no compound edits of its own; shape changes are undone through the document. */
    public CompoundEdit getCurrentEdit() {
        return null;
    }
}
