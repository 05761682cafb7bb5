package com.tf.write.model;

/** An attribute set as the fields read it. */
public interface AttributeMap extends ModelAttributes, PropertyNode {

    default ModelAttributes getAttributes() {
        return this;
    }
}
