// Stand-in for the drawing engine library: a group of shapes moved and painted as one.
package com.tf.drawing;

import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

/** A group; its children's frames are relative to the group's frame. */
public class GroupShape extends DrawingShape {
    private List<DrawingShape> children = new ArrayList<>();

    public GroupShape(TextModel bounds) {
        super(0, bounds);
    }

    /** The VML id of the group. */
    public String getGroupId() {
        return "_x0000_g" + (1024 + getId());
    }

    public int getChildCount() {
        return children.size();
    }

    public DrawingShape getChild(int index) {
        return children.get(index);
    }

    public void add(DrawingShape child) {
        children.add(child);
    }

    @Override
    public DrawingShape copy(TextModel bounds) {
        GroupShape c = (GroupShape) super.copy(bounds);
        c.children = new ArrayList<>(children);
        return c;
    }

    @Override
    protected void paintShape(Graphics2D g, float zoom) {
        for (DrawingShape child : children) {
            child.paint(g, getViewBounds().x, getViewBounds().y, zoom);
        }
    }
}
