package com.tf.write.model;

/** A named style. */
public interface StyleRef extends SectionProperties {
    String getName();

    String getStyleId();

    /** A snapshot of the style's own properties. */
    PropertyNode getProperties();
}
