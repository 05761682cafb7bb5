package com.tf.write.model;

/** A text location outside the content. */
public class ModelLocationException extends ModelException {
    private static final long serialVersionUID = 1L;

    public ModelLocationException(String message, int offset) {
        super(message, offset);
    }
}
