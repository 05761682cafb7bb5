package com.tf.write.model;

import java.util.ArrayDeque;
import java.util.Deque;

/** Pre-order walk of an element tree from its root, which has depth 1. */
public class ElementTreeIterator {
    private final Deque<Object[]> stack = new ArrayDeque<>();
    private int depth;

    public ElementTreeIterator(Element root) {
        if (root != null)
            stack.push(new Object[] { root, 1 });
    }

    /** The next element, or null at the end. */
    public Element next() {
        if (stack.isEmpty())
            return null;
        Object[] top = stack.pop();
        Element e = (Element) top[0];
        depth = (Integer) top[1];
        for (int i = e.getElementCount() - 1; i >= 0; i--)
            stack.push(new Object[] { e.getElement(i), depth + 1 });
        return e;
    }

    public int getDepth() {
        return depth;
    }
}
