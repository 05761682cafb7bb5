package com.tf.write.model;

import javax.swing.text.AttributeSet;

/** A mutable property bag of a section, paragraph or style. */
public interface SectionProperties extends MutableWriteAttributes {

    default void addProperties(AttributeSet properties) {
        addAttributes(properties);
    }
}
