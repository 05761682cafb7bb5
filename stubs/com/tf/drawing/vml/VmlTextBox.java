// Stand-in for the drawing engine library: the attributes of a VML text box.
package com.tf.drawing.vml;

import java.util.Map;

public class VmlTextBox extends VmlAttributes {
    public VmlTextBox(Map<String, String> values) {
        super(values);
    }

    public String getId() {
        return str("id");
    }

    public String getInset() {
        return str("inset");
    }

    public String getStyle() {
        return str("style");
    }
}
