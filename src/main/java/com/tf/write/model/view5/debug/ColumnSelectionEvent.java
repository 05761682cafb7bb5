package com.tf.write.model.view5.debug;

import com.tf.write.model.event.LayoutEvent;

/**
 * A click on a character cell of the document structure panel.
 */
public class ColumnSelectionEvent extends LayoutEvent {
    private static final long serialVersionUID = 1L;

    private final int column;

    /** The panel argument is the panel the cell belongs to (the source as well when the panel fires it). */
    public ColumnSelectionEvent(Object source, DocumentDebugPanel panel, int column) {
        super(source);
        this.column = column;
    }

    /** The document offset of the clicked cell. */
    public int getColumn() {
        return column;
    }
}
