// Stand-in for the drawing engine library: listener for mouse-mode (handler) changes.
package com.tf.drawing.handler;

import java.util.EventListener;

/** Told when a handler of the drawing engine changes state. */
public interface HandlerListener extends EventListener {
    void handlerActivated(HandlerEvent e);

    void handlerInstalled(HandlerEvent e);

    void handlerDeactivated(HandlerEvent e);

    void handlerUninstalled(HandlerEvent e);
}
