package com.tf.write.model;

import javax.swing.text.Position;

/** A document range held as positions, so it follows edits. */
public class PositionRange implements DocumentRange {
    public Position start;
    public Position end;

    public int getStartOffset() {
        return start != null ? start.getOffset() : -1;
    }

    public int getEndOffset() {
        return end != null ? end.getOffset() : -1;
    }

    @Override
    public String toString() {
        return "[" + getStartOffset() + "," + getEndOffset() + "]";
    }
}
