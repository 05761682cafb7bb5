/*
 * Extends TextDocument with lookups of the character and paragraph element at an offset, and with
 * setting attributes over a range, either replacing or merging.
 */
package com.tf.write.model;

import javax.swing.text.AttributeSet;

/** Character and paragraph attributes of a document. */
public interface StyledWriteDocument extends TextDocument {
    Element getCharacterElement(int offset);

    Element getParagraphElement(int offset);

    void setCharacterAttributes(int offset, int length, AttributeSet attributes, boolean replace);

    void setParagraphAttributes(int offset, int length, AttributeSet attributes, boolean replace);
}
