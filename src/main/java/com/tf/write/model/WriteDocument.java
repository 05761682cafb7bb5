/*
 * Adds to a text document a modified flag, a count of pending embedded objects, and a replace
 * operation used when saving and editing.
 */
package com.tf.write.model;

import javax.swing.text.AttributeSet;

/** A Write document that can be saved. */
public interface WriteDocument extends TextDocument {
    void setModified(boolean modified);

    boolean isModified();

    int getPendingObjectCount();

    void replace(int offset, int length, String text, AttributeSet attributes, boolean isInputText) throws InvalidOffsetException;
}
