package com.tf.write.model;

/** A range of a document. */
public interface DocumentRange {
    int getStartOffset();

    int getEndOffset();
}
