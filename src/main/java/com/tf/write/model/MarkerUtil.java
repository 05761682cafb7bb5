package com.tf.write.model;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import javax.swing.text.AttributeSet;

/**
 * Keeps bookmark markers (aml:annotation leaves) that lie in the marked ranges alive across a replace.
 */
public final class MarkerUtil {
    private MarkerUtil() {
    }

    /** Copies of the annotation leaves inside the ranges; empty when there are none. */
    public static Set<AttributeSet> saveMarkers(MarkedRange[] ranges, int start, XMLDocument doc) {
        Set<AttributeSet> saved = new LinkedHashSet<>();
        if (ranges == null) {
            return saved;
        }
        for (MarkedRange r : ranges) {
            for (int off = r.getStart(); off < r.getEnd(); ) {
                Element leaf = doc.getLeafElement(off);
                if (XML.Tag.ANNOTATION.getName().equals(leaf.getName())) {
                    saved.add(leaf.getAttributes().copyAttributes());
                }
                off = Math.max(off + 1, leaf.getEndOffset());
            }
        }
        return saved;
    }

    /** Inserts at start each saved marker the replace removed. */
    public static void restoreMarkers(XMLDocument doc, int start, Set<AttributeSet> markers) throws InvalidOffsetException {
        for (AttributeSet marker : markers) {
            if (!contains(doc, marker)) {
                doc.insertString(start, "\u200B", marker);
            }
        }
    }

    private static boolean contains(XMLDocument doc, AttributeSet marker) {
        for (ElementIterator it = doc.iterator(XML.Tag.ANNOTATION); it.hasCurrent(); it.next()) {
            PropertyNode leaf = it.current();
            if (Objects.equals(leaf.getAttribute(AnnotationKeys.NAME), marker.getAttribute(AnnotationKeys.NAME))
                    && Objects.equals(leaf.getAttribute(AnnotationKeys.TYPE), marker.getAttribute(AnnotationKeys.TYPE))) {
                return true;
            }
        }
        return false;
    }
}
