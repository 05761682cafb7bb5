package com.tf.write;

/**
 * The word processor's editor pane type (implemented by WriteEditorPane).
 */
public interface WriteEditor {
}
