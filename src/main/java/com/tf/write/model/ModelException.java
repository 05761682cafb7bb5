package com.tf.write.model;

import javax.swing.text.BadLocationException;

/** A model operation at an invalid place. */
public class ModelException extends BadLocationException {
    private static final long serialVersionUID = 1L;

    public ModelException(String message, int offset) {
        super(message, offset);
    }
}
