package com.tf.write.model;

/** A document told about style changes. */
public interface StyleSupport {
    void styleChanged(StyleRef style, PropertyNode oldProperties, PropertyNode newProperties);
}
