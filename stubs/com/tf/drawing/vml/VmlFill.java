// Stand-in for the drawing engine library: the attributes of a VML fill.
package com.tf.drawing.vml;

import java.util.Map;

/** VML v:fill attributes; enumerations answer the index of the value. */
public class VmlFill extends VmlAttributes {
    public VmlFill(Map<String, String> values) {
        super(values);
    }

    public String getColor() {
        return str("color");
    }

    public String getColor2() {
        return str("color2");
    }

    public String getColors() {
        return str("colors");
    }

    public String getFocusPosition() {
        return str("focusposition");
    }

    public String getFocusSize() {
        return str("focussize");
    }

    public String getId() {
        return str("id");
    }

    public String getSrc() {
        return str("src");
    }

    public int getAngle() {
        return num("angle");
    }

    public int getAspect() {
        return num("aspect", "ignore", "atleast", "atmost");
    }

    public int getFillType() {
        return num("type", "solid", "gradient", "gradientRadial", "tile", "pattern", "frame");
    }

    /** In percent. */
    public int getFocus() {
        return Math.round(flt("focus", 0f) * 100f);
    }

    public int getMethod() {
        return num("method", "none", "linear", "sigma", "any", "linear sigma");
    }

    public float getOpacity() {
        return flt("opacity", 1f);
    }

    public float getOpacity2() {
        return flt("opacity2", 1f);
    }

    public int getPosition() {
        return num("position");
    }

    public int getOrigin() {
        return num("origin");
    }

    public int getSize() {
        return num("size");
    }
}
