/*
 * Holds a style's attributes along with its name, id and type. Equality and hashing go by object
 * identity, so two styles holding identical attributes remain distinct keys.
 */
package com.tf.write.model;

/**
 * A style: a named attribute set whose resolve parent is its based-on style.
 */
public class NamedStyle extends SimpleWriteAttributes implements StyleEntry {
    private static final long serialVersionUID = 1L;
    private final String name;
    private final String styleId;
    private final String type;

    public NamedStyle(String name, String styleId, String type) {
        this.name = name;
        this.styleId = styleId;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getStyleId() {
        return styleId;
    }

    public String getType() {
        return type;
    }

    public PropertyNode getProperties() {
        // Returns a new SimpleWriteAttributes built from this style, so the caller gets a separate
        // object and not the style itself.
        return new SimpleWriteAttributes(this);
    }

    /**
     * The third argument is ignored; the value is stored as an attribute of this style under key.
     */
    public void setValue(Object key, String value, boolean unused) {
        addAttribute(key, value);
    }

    @Override
    public boolean equals(Object obj) {
        return this == obj;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }

    @Override
    public String toString() {
        return name;
    }
}
