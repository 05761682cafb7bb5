// Stand-in for the shared library's value change event (sent by TFSpinControl on user edits).
package com.tf.common.event;

import java.util.EventObject;

public class ValueChangeEvent extends EventObject {
    public ValueChangeEvent(Object source) {
        super(source);
    }
}
