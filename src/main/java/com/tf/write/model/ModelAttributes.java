package com.tf.write.model;

/** An attribute set as the structure panel reads it. */
public interface ModelAttributes extends WriteAttributes {
}
