// Stand-in for the drawing engine library: a drawing shape painted as its outline.
package com.tf.drawing;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Map;

import com.tf.drawing.util.ShapeTypeUtil;

/** A shape of an Office shape type (1 = rectangle, 20 = line, 75 = picture frame, 202 = text box). */
public class DrawingShape implements Cloneable {
    private static int nextId = 1;

    private int id = nextId++;

    private final int shapeType;

    private TextModel textModel;

    private Map<Object, Object> properties = new HashMap<>();

    private boolean selected;

    private Rectangle viewBounds;

    /** bounds: the frame in twips, relative to the shape's anchor (or its group). */
    public DrawingShape(int shapeType, TextModel bounds) {
        this.shapeType = shapeType;
        this.textModel = bounds;
    }

    public int getShapeType() {
        return shapeType;
    }

    public int getId() {
        return id;
    }

    /** The VML shape id. */
    public String getShapeId() {
        return "_x0000_s" + (1024 + id);
    }

    public Object getProperty(Object key) {
        return properties.get(key);
    }

    public void setProperty(Object key, Object value) {
        properties.put(key, value);
    }

    public TextModel getTextModel() {
        return textModel;
    }

    public void setBounds(TextModel bounds) {
        this.textModel = bounds;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /** Where the shape was last painted, in host pixels; null before the first paint. */
    public Rectangle getViewBounds() {
        return viewBounds;
    }

    /** A copy with a new id, the given frame and the same properties, unselected. */
    public DrawingShape copy(TextModel bounds) {
        try {
            DrawingShape c = (DrawingShape) super.clone();
            c.id = nextId++;
            c.textModel = bounds;
            c.properties = new HashMap<>(properties);
            c.selected = false;
            c.viewBounds = null;
            return c;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Paints the shape with its frame offset from the anchor point (x, y) in host pixels. */
    public void paint(Graphics2D g, int x, int y, float zoom) {
        Rectangle b = textModel.getBounds();
        viewBounds = new Rectangle(x + toView(b.x, zoom), y + toView(b.y, zoom), Math.max(1, toView(b.width, zoom)), Math.max(1, toView(b.height, zoom)));
        Color old = g.getColor();
        paintShape(g, zoom);
        if (selected) {
            g.setColor(Color.BLUE);
            Rectangle r = viewBounds;
            for (int i = 0; i < 4; i++) {
                g.fillRect(r.x - 2 + (i % 2) * r.width, r.y - 2 + (i / 2) * r.height, 5, 5);
            }
        }
        g.setColor(old);
    }

    /** Draws the outline into getViewBounds(). */
    protected void paintShape(Graphics2D g, float zoom) {
        Rectangle r = viewBounds;
        g.setColor(Color.BLACK);
        if (ShapeTypeUtil.isLineShape(shapeType)) {
            g.drawLine(r.x, r.y, r.x + r.width, r.y + r.height);
        } else {
            g.drawRect(r.x, r.y, r.width, r.height);
        }
    }

    /** Twips to host pixels at 96 dpi. */
    static int toView(int twips, float zoom) {
        return Math.round(twips * zoom / 15f);
    }

    @Override
    public String toString() {
        Rectangle b = textModel.getBounds();
        return getClass().getSimpleName() + "[id=" + id + ", type=" + shapeType + ", bounds=" + b.x + "," + b.y + " " + b.width + "x" + b.height + "]";
    }
}
