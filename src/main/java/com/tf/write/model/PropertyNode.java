package com.tf.write.model;

/** An attribute set as the dialogs read it. */
public interface PropertyNode extends WriteAttributes {
}
