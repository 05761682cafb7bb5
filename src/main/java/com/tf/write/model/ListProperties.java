/*
 * Identifies a paragraph's list membership as a list index plus a level, compared by value so
 * equal pairs act as the same key in hash maps and sets. Level placeholders and a compact
 * "index:level" string are built from these two numbers.
 */
package com.tf.write.model;

import java.awt.Font;

/** A paragraph's place in a list: w:listPr ilfo and ilvl. */
public class ListProperties {
    private final int listIndex;
    private final int level;

    public ListProperties(int listIndex, int level) {
        this.listIndex = listIndex;
        this.level = level;
    }

    public int getListIndex() {
        return listIndex;
    }

    public int getLevel() {
        return level;
    }

    /** The number format of a level: levels count 1, 2, 3 ... */
    public String getNumber(int level) {
        // Converts the 0-based level to a 1-based placeholder: level 0 gives "%1", level 2 gives
        // "%3".
        return "%" + (level + 1);
    }

    public String getValue() {
        // For listIndex 3 and level 1 this is "3:1".
        return listIndex + ":" + level;
    }

    public Font getFont() {
        return null;
    }

    public Object getNumberingInfo() {
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ListProperties && ((ListProperties) obj).listIndex == listIndex && ((ListProperties) obj).level == level;
    }

    @Override
    public int hashCode() {
        // Matches equals: listIndex 2 and level 1 hash to 2 * 31 + 1 = 63.
        return listIndex * 31 + level;
    }
}
