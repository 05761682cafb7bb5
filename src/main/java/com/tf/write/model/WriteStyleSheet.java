package com.tf.write.model;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The style sheet of one document, by display name.
 */
public class WriteStyleSheet implements StyleSheet {
    private final Map<String, NamedStyle> styles = new LinkedHashMap<>();

    public NamedStyle getStyle(String name) {
        return styles.get(name);
    }

    public NamedStyle getEntry(String name) {
        return styles.get(name);
    }

    public NamedStyle getStyleById(String id) {
        for (NamedStyle style : styles.values())
            if (style.getStyleId() != null && style.getStyleId().equals(id))
                return style;
        return null;
    }

    public void add(NamedStyle style) {
        styles.put(style.getName(), style);
    }

    public Collection<NamedStyle> getStyles() {
        return styles.values();
    }

    /** Each document creates its own sheet, so the sheet is bound to it from the start. */
    public void bind(XMLDocument doc) {
    }
}
