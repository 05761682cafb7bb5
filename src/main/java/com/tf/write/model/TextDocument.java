/*
 * Extends ModelDocument with access to the character content and offset-based removal and
 * insertion, either of which can throw InvalidOffsetException.
 */
package com.tf.write.model;

import javax.swing.text.AttributeSet;

/** A document with text content. */
public interface TextDocument extends ModelDocument {
    TextContent getTextContent();

    void remove(int offset, int length) throws InvalidOffsetException;

    void insertString(int offset, String text, AttributeSet attributes, boolean isInputText) throws InvalidOffsetException;
}
