// Stand-in for the drawing engine library: the mouse mode that drags out a new shape.
package com.tf.drawing.handler;

import com.tf.drawing.ShapeHandler;

/** Armed by DrawingHandlerManager.installCreateHandler() until one shape is made. */
public class DefaultCreateHandler extends ShapeHandler {
    @Override
    public boolean isCreating() {
        return true;
    }
}
