// Stand-in for the drawing engine library: the top-level shapes of a page and their selection.
package com.tf.drawing;

import java.util.ArrayList;
import java.util.List;

/** Top-level shapes of a drawing page, in paint order, and the selection over them. */
public class DrawingModel {
    private final List<DrawingShape> shapes = new ArrayList<>();

    private final ShapeSelectionManager selection = new ShapeSelectionManager(this);

    public List<DrawingShape> getShapes() {
        return shapes;
    }

    public ShapeSelectionManager getSelectionManager() {
        return selection;
    }

    /** The top-level shape whose getId() prints as id, or null. */
    public DrawingShape findShape(String id) {
        for (DrawingShape s : shapes) {
            if (String.valueOf(s.getId()).equals(id)) {
                return s;
            }
        }
        return null;
    }
}
