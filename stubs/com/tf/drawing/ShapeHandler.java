// Stand-in for the drawing engine library: a mouse mode of the drawing engine.
package com.tf.drawing;

/** The selecting mode; subclasses are other modes. */
public class ShapeHandler {
    /** True while this handler creates a new shape. */
    public boolean isCreating() {
        return false;
    }
}
