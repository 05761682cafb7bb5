// Stand-in for the drawing engine library: the frame a shape's text and outline occupy.
package com.tf.drawing;

import java.awt.Rectangle;

/** A shape's frame in twips. */
public interface TextModel {
    Rectangle getBounds();
}
