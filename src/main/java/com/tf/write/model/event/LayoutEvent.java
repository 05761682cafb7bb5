package com.tf.write.model.event;

import java.util.EventObject;

/**
 * A change of layout or caret that layout listeners follow.
 */
public class LayoutEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public LayoutEvent(Object source) {
        super(source);
    }
}
