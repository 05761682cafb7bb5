package com.tf.write.model.view5.layout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A box of the layout tree: a document range and bounds in twips relative to its parent.
 */
public class LayoutBox {
    protected int start;
    protected int end;
    public int x;
    public int y;
    public int width;
    public int height;
    private List<LayoutBox> children;

    public LayoutBox getChild(int index) {
        return children != null && index >= 0 && index < children.size() ? children.get(index) : null;
    }

    public int getChildCount() {
        return children == null ? 0 : children.size();
    }

    public int getStartOffset() {
        return start;
    }

    public int getEndOffset() {
        return end;
    }

    public void setRange(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public void append(LayoutBox box) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(box);
    }

    /** Replaces count children at index with boxes (null: removes them). */
    public void replace(int index, int count, LayoutBox[] boxes) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.subList(index, Math.min(children.size(), index + count)).clear();
        if (boxes != null) {
            children.addAll(index, Arrays.asList(boxes));
        }
    }

    public void dispose() {
        children = null;
    }

    /** Moves the offsets after an insert (n > 0) or a removal (n < 0) at offset o. */
    public void shift(int o, int n) {
        start = moved(start, o, n);
        end = moved(end, o, n);
        for (int i = 0; i < getChildCount(); i++) {
            LayoutBox b = children.get(i);
            if (b.end >= o) {
                b.shift(o, n);
            }
        }
    }

    protected static int moved(int x, int o, int n) {
        if (n >= 0) {
            return x > o ? x + n : x;
        }
        return x >= o - n ? x + n : Math.min(x, o);
    }
}
