// Stand-in for the drawing engine library: base of the VML attribute beans, read from a VML element's attributes.
package com.tf.drawing.vml;

import java.util.HashMap;
import java.util.Map;

/** VML attributes by local name, with typed readers. */
public abstract class VmlAttributes {
    private final Map<String, String> values;

    protected VmlAttributes(Map<String, String> values) {
        this.values = new HashMap<>(values);
    }

    protected String str(String name) {
        return values.get(name);
    }

    /** The index of the value among choices, else its leading number rounded, else 0. */
    protected int num(String name, String... choices) {
        String v = values.get(name);
        if (v == null) {
            return 0;
        }
        for (int i = 0; i < choices.length; i++) {
            if (choices[i].equalsIgnoreCase(v.trim())) {
                return i;
            }
        }
        return Math.round(flt(name, 0f));
    }

    /** The leading number; a trailing "f" means 1/65536 units, "%" percent. */
    protected float flt(String name, float dflt) {
        String v = values.get(name);
        if (v == null) {
            return dflt;
        }
        v = v.trim();
        int end = 0;
        while (end < v.length() && ("+-.".indexOf(v.charAt(end)) >= 0 || Character.isDigit(v.charAt(end)))) {
            end++;
        }
        try {
            float f = Float.parseFloat(v.substring(0, end));
            return v.endsWith("f") ? f / 65536f : v.endsWith("%") ? f / 100f : f;
        } catch (NumberFormatException e) {
            return dflt;
        }
    }
}
