// Stand-in for the drawing engine library: one drawing surface (body or header/footer).
package com.tf.drawing;

import java.awt.Rectangle;

/** A drawing surface: its model and the rubber band of a shape being created. */
public class DrawingPage {
    private final DrawingModel model = new DrawingModel();

    private Rectangle tracking;

    public DrawingModel getDrawingModel() {
        return model;
    }

    /** The rectangle being dragged out in host pixels, or null. */
    public Rectangle getTracking() {
        return tracking;
    }

    public void setTracking(Rectangle tracking) {
        this.tracking = tracking;
    }
}
