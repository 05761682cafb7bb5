package com.tf.write.model;

/** The document's styles. */
public interface StyleSheet extends StyleSource, StyleTable {
}
