// Stand-in for the WordML filter library: a shape frame given as a rectangle in twips.
package com.tf.writefilter.drawing;

import java.awt.Rectangle;

import com.tf.drawing.TextModel;

public class RectTextModel implements TextModel {
    private final Rectangle bounds;

    public RectTextModel(Rectangle twips) {
        this.bounds = new Rectangle(twips);
    }

    @Override
    public Rectangle getBounds() {
        return new Rectangle(bounds);
    }

    public int getX() {
        return bounds.x;
    }

    public int getY() {
        return bounds.y;
    }

    public int getWidth() {
        return bounds.width;
    }

    public int getHeight() {
        return bounds.height;
    }
}
