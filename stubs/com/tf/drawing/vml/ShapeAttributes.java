// Stand-in for the drawing engine library: the VML shape attributes (fill and stroke colours, weight).
package com.tf.drawing.vml;

import java.util.Map;

public class ShapeAttributes extends VmlAttributes {
    public ShapeAttributes(Map<String, String> values) {
        super(values);
    }

    public String getChromaKey() {
        return str("chromakey");
    }

    public String getFillColor() {
        return str("fillcolor");
    }

    public String getStrokeColor() {
        return str("strokecolor");
    }

    public float getOpacity() {
        return flt("opacity", 1f);
    }

    /** In points, rounded. */
    public int getStrokeWeight() {
        return num("strokeweight");
    }
}
