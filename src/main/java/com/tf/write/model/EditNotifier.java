package com.tf.write.model;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Tells the pane's "removal" property listeners that a range is about to be removed.
 */
public final class EditNotifier {
    private EditNotifier() {
    }

    /** Old value = offset, new value = length. */
    public static void notifyRemoval(WriteEditorPane pane, int off, int len) {
        fire(pane, "removal", off, len);
    }

    static void fire(WriteEditorPane pane, String name, Object oldValue, Object newValue) {
        PropertyChangeListener[] listeners = pane.getPropertyChangeListeners(name);
        if (listeners.length == 0) {
            return;
        }
        PropertyChangeEvent e = new PropertyChangeEvent(pane, name, oldValue, newValue);
        for (PropertyChangeListener l : listeners) {
            l.propertyChange(e);
        }
    }
}
