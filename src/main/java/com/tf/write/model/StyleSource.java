package com.tf.write.model;

/** Where list labels and styles are resolved. */
public interface StyleSource {
}
