package com.tf.write.model.view5.format;

import java.awt.Rectangle;

import com.tf.drawing.DrawingShape;

/**
 * One line per fact about a shape: type, id and bounds (twips).
 */
public final class ShapeDescriber {
    private ShapeDescriber() {
    }

    public static String describe(DrawingShape shape) {
        Rectangle b = shape.getTextModel().getBounds();
        return "type " + shape.getShapeType() + "\nid " + shape.getId() + "\nbounds " + b.x + "," + b.y + " " + b.width + "x" + b.height;
    }
}
