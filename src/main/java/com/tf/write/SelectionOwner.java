package com.tf.write;

/**
 * A component with a text selection.
 */
public interface SelectionOwner {
    int getSelectionStartOffset();

    int getSelectionEndOffset();
}
