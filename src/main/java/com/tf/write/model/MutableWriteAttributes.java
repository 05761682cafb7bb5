package com.tf.write.model;

import javax.swing.text.MutableAttributeSet;

/** A mutable attribute set. */
public interface MutableWriteAttributes extends AttributeMap, MutableAttributeSet {
}
