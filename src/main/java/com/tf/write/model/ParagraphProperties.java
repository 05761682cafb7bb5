package com.tf.write.model;

/** A bag of paragraph or section properties to apply. */
public class ParagraphProperties extends SimpleWriteAttributes {
    private static final long serialVersionUID = 1L;

    public void put(Object key, Object value) {
        addAttribute(key, value);
    }
}
