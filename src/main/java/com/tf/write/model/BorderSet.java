package com.tf.write.model;

/** The borders of a paragraph or section by side: top, left, bottom, right. */
public class BorderSet {
    public Object[] borders = new Object[4];
}
