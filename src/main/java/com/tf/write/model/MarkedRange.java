package com.tf.write.model;

/** One range of a multiple selection, ordered by start. */
public class MarkedRange extends TextRange implements Comparable<MarkedRange> {

    public MarkedRange(int start, int end) {
        super(start, end);
    }

    public int compareTo(MarkedRange other) {
        return Integer.compare(getStart(), other.getStart());
    }
}
