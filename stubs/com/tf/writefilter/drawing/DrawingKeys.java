// Stand-in for the WordML filter library: keys of the drawing properties the filter stores on shapes.
package com.tf.writefilter.drawing;

public final class DrawingKeys {
    private DrawingKeys() {
    }

    /** The shape's ShapeLayout. */
    public static final String LAYOUT = "layout";
}
