package com.tf.write.model;

import javax.swing.text.Segment;

/** A run of characters read from a document. */
public class TextSegment extends Segment {
}
