// Stand-in for the drawing engine library: the VML core attributes of a shape (id, style, coordinates...).
package com.tf.drawing.vml;

import java.util.Map;

public class CoreAttributes extends VmlAttributes {
    public CoreAttributes(Map<String, String> values) {
        super(values);
    }

    public String getAlt() {
        return str("alt");
    }

    public String getCoordOrigin() {
        return str("coordorigin");
    }

    public String getCoordSize() {
        return str("coordsize");
    }

    public String getHref() {
        return str("href");
    }

    public String getId() {
        return str("id");
    }

    public String getStyle() {
        return str("style");
    }

    public String getTarget() {
        return str("target");
    }

    public String getTitle() {
        return str("title");
    }

    public String getVmlClass() {
        return str("class");
    }

    public String getWrapCoords() {
        return str("wrapcoords");
    }
}
