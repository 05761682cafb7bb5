// Stand-in for the drawing engine library: what changed about which shapes.
package com.tf.drawing.handler;

import java.util.Arrays;
import java.util.EventObject;

import com.tf.drawing.DrawingShape;

public class ShapeChangeEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public static final int NOT_DEFINED = -1;
    public static final int SELECT_CHANGED = 1;
    public static final int PROPERTY_CHANGED = 2;
    public static final int ORDER_CHANGED = 3;
    public static final int SHAPE_ADDED = 4;
    public static final int SHAPE_REMOVED = 5;
    public static final int GROUP_CHANGED = 6;
    public static final int TEXT_ADDED = 7;
    public static final int TEXT_SHAPECHANGED = 8;

    private final int type;

    private final Shapes shapes;

    public ShapeChangeEvent(Object source, int type, DrawingShape... shapes) {
        super(source);
        this.type = type;
        this.shapes = new Shapes(shapes);
    }

    public int getType() {
        return type;
    }

    public Shapes getShapes() {
        return shapes;
    }

    @Override
    public String toString() {
        return "[type=" + type + ", shapes=" + shapes + "]";
    }

    /** The shapes an event is about. */
    public static final class Shapes {
        private final DrawingShape[] list;

        Shapes(DrawingShape[] list) {
            this.list = list;
        }

        public DrawingShape getShape(int index) {
            return list[index];
        }

        @Override
        public String toString() {
            return Arrays.toString(list);
        }
    }
}
