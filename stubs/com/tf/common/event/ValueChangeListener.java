// Stand-in for the shared library's listener of ValueChangeEvent.
package com.tf.common.event;

import java.util.EventListener;

public interface ValueChangeListener extends EventListener {
    void valueChanged(ValueChangeEvent e);
}
