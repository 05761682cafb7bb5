// Stand-in for the drawing engine library: selection of shapes on one drawing model.
package com.tf.drawing;

import java.util.ArrayList;
import java.util.List;

/** Selected shapes of a model, in the order they were selected. */
public class ShapeSelectionManager {
    private final DrawingModel model;

    private final List<DrawingShape> selected = new ArrayList<>();

    ShapeSelectionManager(DrawingModel model) {
        this.model = model;
    }

    public int getSelectedCount() {
        return selected.size();
    }

    /** Selects every shape of the model, or none. */
    public void setAllSelected(boolean all) {
        for (DrawingShape s : selected) {
            s.setSelected(false);
        }
        selected.clear();
        if (all) {
            for (DrawingShape s : model.getShapes()) {
                select(s, true);
            }
        }
    }

    /** Selects shape; add keeps the others, else it becomes the only selected one. */
    public void select(DrawingShape shape, boolean add) {
        if (!add) {
            setAllSelected(false);
        }
        if (!selected.contains(shape)) {
            selected.add(shape);
        }
        shape.setSelected(true);
    }

    /** The live list of selected shapes. */
    public List<DrawingShape> getSelected() {
        return selected;
    }
}
