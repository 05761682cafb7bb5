// Stand-in for the drawing engine library: notice that a mouse mode (handler) changed.
package com.tf.drawing.handler;

import java.util.EventObject;

/** Its source is the handler that was installed or uninstalled. */
public class HandlerEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public HandlerEvent(Object handler) {
        super(handler);
    }
}
