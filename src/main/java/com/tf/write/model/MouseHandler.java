/*
 * Routes the pane's mouse events to optional helpers: popup triggers go to a context menu handler,
 * single left clicks to an object click handler, and Ctrl+wheel to a magnifier. A drag flag, set
 * by mouseDragged and cleared on each press and release, lets a release that ends a drag selection
 * apply a copied character format. Each helper stays null until its setter runs, and every use
 * checks for null first.
 */
package com.tf.write.model;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.SwingUtilities;

/**
 * The pane's mouse listener: context menu, object clicks, Ctrl+wheel zoom and applying a copied format.
 */
public class MouseHandler implements MouseListener, MouseMotionListener, MouseWheelListener {
    private ContextMenuHandler contextMenuHandler;
    private ObjectClickHandler objectClickHandler;
    private MagnifierHandler magnifierHandler;
    /**
     * True once the mouse has moved with a button down since the last press; only a release after
     * such a drag applies the copied format.
     */
    private boolean dragged;

    public void setContextMenuHandler(ContextMenuHandler h) {
        contextMenuHandler = h;
    }

    public void setObjectClickHandler(ObjectClickHandler h) {
        objectClickHandler = h;
    }

    /** The wheel listener is registered with the magnifier and removed with it. */
    public void setMagnifierHandler(MagnifierHandler h) {
        // Removing the listener from the old magnifier's pane first keeps it from staying attached
        // to a pane whose magnifier was replaced.
        if (magnifierHandler != null) {
            magnifierHandler.getPane().removeMouseWheelListener(this);
        }
        magnifierHandler = h;
        if (h != null) {
            h.getPane().addMouseWheelListener(this);
        }
    }

    public void mousePressed(MouseEvent e) {
        dragged = false;
        // Checked on press as well as on release because platforms differ in which of the two
        // reports the popup trigger.
        popup(e);
    }

    public void mouseReleased(MouseEvent e) {
        if (popup(e)) {
            return;
        }
        if (dragged && e.getComponent() instanceof WriteEditorPane) {
            WriteEditorPane pane = (WriteEditorPane) e.getComponent();
            // Applies the format only when copy mode is on, a copied format exists and the drag
            // left a non-empty selection; false merges the format into the existing attributes,
            // and the clipboard is then cleared, so one drag uses it once.
            if (pane.isFormatCopyActive() && pane.getFormatClipboard() != null && pane.getSelectionStart() != pane.getSelectionEnd()) {
                pane.setCharacterAttributes(pane.getFormatClipboard(), false);
                pane.clearClipboard();
            }
        }
        dragged = false;
    }

    public void mouseClicked(MouseEvent e) {
        // Double clicks and other buttons are not passed on, so only a single left click selects
        // an object.
        if (objectClickHandler != null && SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 1) {
            objectClickHandler.clicked(e);
        }
    }

    public void mouseDragged(MouseEvent e) {
        dragged = true;
    }

    public void mouseMoved(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    public void mouseWheelMoved(MouseWheelEvent e) {
        if (e.isControlDown() && magnifierHandler != null) {
            // Wheel rotation is negative when rolled away from the user, so negating it zooms in
            // on that motion; consuming the event stops any further handling of it.
            magnifierHandler.zoom(-e.getWheelRotation());
            e.consume();
            return;
        }
        // plain wheel: hand it on so the enclosing scroll pane still scrolls
        Component parent = e.getComponent().getParent();
        if (parent != null) {
            parent.dispatchEvent(SwingUtilities.convertMouseEvent(e.getComponent(), e, parent));
        }
    }

    /**
     * Returns true when the event opened the menu, so mouseReleased skips the format copy for that
     * release.
     */
    private boolean popup(MouseEvent e) {
        if (e.isPopupTrigger() && contextMenuHandler != null) {
            contextMenuHandler.show(e);
            return true;
        }
        return false;
    }
}
