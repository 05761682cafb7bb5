package com.tf.write.model;

/** The computed number or bullet of a list paragraph. */
public class ListLabel {
    private final String text;

    public ListLabel(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
