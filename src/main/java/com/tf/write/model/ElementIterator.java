/*
 * Cursor over a list of elements. Check hasCurrent before calling current or the offset getters,
 * which read the element at the index and throw once next has passed the end.
 */
package com.tf.write.model;

import java.util.List;

/** Walks the elements of one tag in document order. */
public class ElementIterator {
    private final List<Element> elements;
    private int index;

    public ElementIterator(List<Element> elements) {
        this.elements = elements;
    }

    public boolean hasCurrent() {
        return index < elements.size();
    }

    public PropertyNode current() {
        return elements.get(index);
    }

    public void next() {
        index++;
    }

    public int getStartOffset() {
        return elements.get(index).getStartOffset();
    }

    public int getEndOffset() {
        return elements.get(index).getEndOffset();
    }
}
