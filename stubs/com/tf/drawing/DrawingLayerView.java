// Stand-in for the drawing engine library: the overlay a drawing page paints above the text.
package com.tf.drawing;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;

/** Paints the rubber band of a shape being created on its page. Shapes are painted by the text views. */
public class DrawingLayerView {
    private static final Stroke DASH = new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0f, new float[] { 3f, 3f }, 0f);

    private final DrawingPage page;

    public DrawingLayerView(DrawingPage page) {
        this.page = page;
    }

    public void paint(Graphics2D g) {
        Rectangle r = page.getTracking();
        if (r != null) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setColor(Color.DARK_GRAY);
            g2.setStroke(DASH);
            g2.drawRect(r.x, r.y, r.width, r.height);
            g2.dispose();
        }
    }
}
