// Stand-in for the drawing engine library: listener for mouse-mode (handler) changes.
package com.tf.drawing.handler;

import java.util.EventListener;

public interface HandlerListener extends EventListener {
    void handlerInstalled(HandlerEvent e);

    void handlerUninstalled(HandlerEvent e);
}
