package com.tf.write.model;

/**
 * Tells the pane's "input" property listeners about typed text.
 */
public final class InputNotifier {
    private InputNotifier() {
    }

    /** Old value = offset, new value = text (may be null). */
    public static void fireInput(WriteEditorPane pane, int off, String text) {
        EditNotifier.fire(pane, "input", off, text);
    }
}
