package com.tf.write.model.event;

import java.util.EventListener;

/**
 * Listener for layout and caret changes.
 */
public interface LayoutListener extends EventListener {
    void onLayoutChanged(LayoutEvent event);
}
