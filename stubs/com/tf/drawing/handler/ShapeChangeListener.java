// Stand-in for the drawing engine library: listener for shape changes.
package com.tf.drawing.handler;

import java.util.EventListener;

public interface ShapeChangeListener extends EventListener {
    void shapeChanged(ShapeChangeEvent event);
}
