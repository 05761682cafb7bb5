/*
 * Extends TextDocument with three operations: recording an undoable edit, finding the element at
 * an offset, and setting attributes over a range.
 */
package com.tf.write.model;

import javax.swing.text.AttributeSet;
import javax.swing.undo.UndoableEdit;

/** Edits as the drawing engine makes them. */
public interface EditableDocument extends TextDocument {
    void addEdit(UndoableEdit edit);

    Element getElementAt(int offset);

    void setAttributes(int offset, int length, AttributeSet attributes, boolean replace, boolean paragraph, boolean unused);
}
