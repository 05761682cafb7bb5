package com.tf.write.model;

/** The borders of a group of paragraphs by side. */
public class GroupBorderSet {
    public Object[] borders = new Object[4];
}
