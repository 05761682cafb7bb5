package com.tf.write.model;

/** Styles by display name. */
public interface StyleTable {
    StyleRef getStyle(String name);
}
