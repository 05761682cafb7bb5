// Stand-in for the drawing engine library: the attributes of a VML stroke.
package com.tf.drawing.vml;

import java.util.Map;

/** VML v:stroke attributes; enumerations answer the index of the value. */
public class VmlStroke extends VmlAttributes {
    private static final String[] ARROWS = { "none", "block", "classic", "oval", "diamond", "open" };
    private static final String[] LENGTHS = { "short", "medium", "long" };
    private static final String[] WIDTHS = { "narrow", "medium", "wide" };

    public VmlStroke(Map<String, String> values) {
        super(values);
    }

    public String getColor() {
        return str("color");
    }

    public String getColor2() {
        return str("color2");
    }

    public String getId() {
        return str("id");
    }

    public String getImageSize() {
        return str("imagesize");
    }

    public String getSrc() {
        return str("src");
    }

    public int getDashStyle() {
        return num("dashstyle", "solid", "shortdash", "shortdot", "shortdashdot", "shortdashdotdot", "dot", "dash", "longdash", "dashdot", "longdashdot", "longdashdotdot");
    }

    public int getEndArrow() {
        return num("endarrow", ARROWS);
    }

    public int getEndArrowLength() {
        return num("endarrowlength", LENGTHS);
    }

    public int getEndArrowWidth() {
        return num("endarrowwidth", WIDTHS);
    }

    public int getEndCap() {
        return num("endcap", "flat", "square", "round");
    }

    public int getFillType() {
        return num("filltype", "solid", "tile", "pattern", "frame");
    }

    public int getJoinStyle() {
        return num("joinstyle", "round", "bevel", "miter");
    }

    public int getStartArrow() {
        return num("startarrow", ARROWS);
    }

    public int getStartArrowLength() {
        return num("startarrowlength", LENGTHS);
    }

    public int getStartArrowWidth() {
        return num("startarrowwidth", WIDTHS);
    }

    public int getThickness() {
        return num("linestyle", "single", "thinThin", "thinThick", "thickThin", "thickBetweenThin");
    }

    /** In points, rounded. */
    public int getWeight() {
        return num("weight");
    }

    public float getMiterLimit() {
        return flt("miterlimit", 8f);
    }

    public float getOpacity() {
        return flt("opacity", 1f);
    }
}
