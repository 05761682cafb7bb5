package com.tf.write.model;

/** A style as the pane edits it. */
public interface StyleEntry extends StyleRef {
    void setValue(Object key, String value, boolean unused);
}
