// Stand-in for the drawing engine library: mouse handling that creates, selects and groups shapes.
package com.tf.drawing.handler;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import com.tf.drawing.DrawingHost;
import com.tf.drawing.DrawingModel;
import com.tf.drawing.DrawingPage;
import com.tf.drawing.DrawingShape;
import com.tf.drawing.GroupShape;
import com.tf.drawing.ShapeHandler;
import com.tf.drawing.ShapeSelectionManager;
import com.tf.drawing.TextBoxGroup;
import com.tf.drawing.TextModel;

/** Listens to the host's mouse: drags out new rectangles, selects shapes by click; groups and ungroups. */
public abstract class DrawingHandlerManager extends MouseAdapter {
    /** Size of a shape made by a click without a drag, in host pixels. */
    private static final int DEFAULT_SIZE = 96;

    private final DrawingHost host;

    private final List<HandlerListener> handlerListeners = new ArrayList<>();

    private final List<ShapeChangeListener> shapeListeners = new ArrayList<>();

    private final ShapeHandler selectHandler = new ShapeHandler();

    private final DefaultCreateHandler createHandler = new DefaultCreateHandler();

    private ShapeHandler active = selectHandler;

    private Point dragStart;

    private Cursor oldCursor;

    protected DrawingHandlerManager(DrawingHost host) {
        this.host = host;
        host.getHostComponent().addMouseListener(this);
        host.getHostComponent().addMouseMotionListener(this);
    }

    /** The frame model of a new shape; r is in twips. */
    protected abstract TextModel createTextModel(Rectangle r);

    public void addHandlerListener(HandlerListener l) {
        handlerListeners.add(l);
    }

    public void addShapeChangeListener(ShapeChangeListener l) {
        shapeListeners.add(l);
    }

    /** Removes l from both listener lists. */
    public void removeListener(EventListener l) {
        handlerListeners.remove(l);
        shapeListeners.remove(l);
    }

    public ShapeHandler getActiveHandler() {
        return active;
    }

    /** Arms the create handler: the next drag on the host makes a rectangle. */
    public void installCreateHandler() {
        if (active != createHandler) {
            active = createHandler;
            JComponent c = host.getHostComponent();
            oldCursor = c.getCursor();
            c.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
            HandlerEvent e = new HandlerEvent(createHandler);
            for (HandlerListener l : new ArrayList<>(handlerListeners)) {
                l.handlerInstalled(e);
            }
        }
    }

    private void uninstallCreateHandler() {
        if (active == createHandler) {
            active = selectHandler;
            host.getHostComponent().setCursor(oldCursor);
            HandlerEvent e = new HandlerEvent(createHandler);
            for (HandlerListener l : new ArrayList<>(handlerListeners)) {
                l.handlerUninstalled(e);
            }
        }
    }

    protected void fire(int type, DrawingShape... shapes) {
        ShapeChangeEvent e = new ShapeChangeEvent(this, type, shapes);
        for (ShapeChangeListener l : new ArrayList<>(shapeListeners)) {
            l.shapeChanged(e);
        }
    }

    protected DrawingModel getModel() {
        return host.getDrawingPage().getDrawingModel();
    }

    @Override
    public void mousePressed(MouseEvent e) {
        if (!SwingUtilities.isLeftMouseButton(e)) {
            return;
        }
        if (active.isCreating()) {
            dragStart = e.getPoint();
            host.getDrawingPage().setTracking(new Rectangle(dragStart));
            return;
        }
        ShapeSelectionManager sel = getModel().getSelectionManager();
        DrawingShape hit = shapeAt(e.getPoint());
        if (hit != null) {
            sel.select(hit, e.isControlDown());
            fire(ShapeChangeEvent.SELECT_CHANGED, hit);
        } else if (sel.getSelectedCount() > 0) {
            sel.setAllSelected(false);
            fire(ShapeChangeEvent.SELECT_CHANGED);
        }
    }

    /** The topmost painted shape at p (host pixels), or null. */
    private DrawingShape shapeAt(Point p) {
        List<DrawingShape> shapes = getModel().getShapes();
        for (int i = shapes.size() - 1; i >= 0; i--) {
            Rectangle r = shapes.get(i).getViewBounds();
            if (r != null) {
                r = new Rectangle(r);
                r.grow(3, 3);
                if (r.contains(p)) {
                    return shapes.get(i);
                }
            }
        }
        return null;
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        if (dragStart != null) {
            Rectangle r = new Rectangle(dragStart);
            r.add(e.getPoint());
            host.getDrawingPage().setTracking(r);
            host.getHostComponent().repaint();
        }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        if (dragStart == null) {
            return;
        }
        DrawingPage page = host.getDrawingPage();
        Rectangle r = page.getTracking();
        dragStart = null;
        page.setTracking(null);
        if (r.width < 4 && r.height < 4) {
            r.setSize(DEFAULT_SIZE, DEFAULT_SIZE);
        }
        DrawingShape shape = new DrawingShape(1, createTextModel(toTwips(r)));
        getModel().getShapes().add(shape);
        try {
            fire(ShapeChangeEvent.SHAPE_ADDED, shape);
        } finally {
            uninstallCreateHandler();
            host.getHostComponent().repaint();
        }
    }

    private Rectangle toTwips(Rectangle px) {
        return new Rectangle(toTwips(px.x), toTwips(px.y), toTwips(px.width), toTwips(px.height));
    }

    private int toTwips(int px) {
        return Math.round(px * 15f / host.getZoom());
    }

    /** Wraps the selected (painted) shapes in a new TextBoxGroup and announces it with SHAPE_ADDED. */
    public void group() {
        DrawingModel model = getModel();
        List<DrawingShape> parts = new ArrayList<>();
        Rectangle u = null;
        for (DrawingShape s : model.getShapes()) {
            if (s.isSelected() && s.getViewBounds() != null) {
                parts.add(s);
                u = u == null ? new Rectangle(s.getViewBounds()) : u.union(s.getViewBounds());
            }
        }
        if (parts.size() < 2) {
            return;
        }
        TextBoxGroup group = new TextBoxGroup(createTextModel(toTwips(u)));
        for (DrawingShape s : parts) {
            Rectangle v = s.getViewBounds();
            Rectangle b = s.getTextModel().getBounds();
            group.add(s.copy(createTextModel(new Rectangle(toTwips(v.x - u.x), toTwips(v.y - u.y), b.width, b.height))));
        }
        model.getShapes().removeAll(parts);
        model.getShapes().add(group);
        model.getSelectionManager().select(group, false);
        fire(ShapeChangeEvent.SHAPE_ADDED, group);
    }

    /** Announces GROUP_CHANGED for the one selected group; the host takes it apart. */
    public void ungroup() {
        ShapeSelectionManager sel = getModel().getSelectionManager();
        if (sel.getSelectedCount() == 1 && sel.getSelected().get(0) instanceof GroupShape) {
            DrawingShape group = sel.getSelected().get(0);
            sel.setAllSelected(false);
            fire(ShapeChangeEvent.GROUP_CHANGED, group);
        }
    }
}
