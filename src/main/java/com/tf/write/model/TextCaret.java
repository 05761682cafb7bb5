package com.tf.write.model;

import java.util.ArrayList;
import java.util.List;

import javax.swing.text.DefaultCaret;

/**
 * The pane's caret. Besides dot and mark it holds the marked ranges of a multiple selection.
 */
public class TextCaret extends DefaultCaret {
    private static final long serialVersionUID = 1L;
    private final List<MarkedRange> markers = new ArrayList<>();

    /** The caret paints every selection the same way, so the selection and highlight modes change nothing. */
    public void setSelectionMode(int mode) {
    }

    public void setHighlightMode(int mode) {
    }

    /** The marked ranges, ordered as added. */
    public TextRange[] getRanges() {
        return markers.toArray(new MarkedRange[0]);
    }

    void addMarker(MarkedRange range) {
        markers.add(range);
    }

    void clearMarkers() {
        markers.clear();
    }
}
