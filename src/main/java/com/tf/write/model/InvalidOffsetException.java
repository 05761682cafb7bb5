/*
 * Exception for an offset outside the document; the offset reaches BadLocationException through
 * ModelException.
 */
package com.tf.write.model;

/** An offset outside the document. */
public class InvalidOffsetException extends ModelException {
    private static final long serialVersionUID = 1L;

    public InvalidOffsetException(String message, int offset) {
        super(message, offset);
    }
}
