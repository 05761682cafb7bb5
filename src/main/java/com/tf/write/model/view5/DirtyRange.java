package com.tf.write.model.view5;

import com.tf.write.model.ModelDocument;
import com.tf.write.model.event.EventType;
import com.tf.write.model.event.ModelEvent;

/**
 * The span of the document that needs reformatting.
 */
public class DirtyRange {
    private int start;
    private int end;
    private boolean empty = true;
    private boolean closed;
    private ModelDocument doc;

    public void clear() {
        empty = true;
        start = end = 0;
    }

    public boolean isEmpty() {
        return empty;
    }

    /** Sets the range to [min, max] of the two offsets. */
    public void setRange(int a, int b) {
        start = Math.min(a, b);
        end = Math.max(a, b);
        empty = false;
    }

    public void setContent(ModelDocument content) {
        doc = content;
    }

    public DirtyRange getRange() {
        return this;
    }

    public ModelDocument getDocument() {
        return doc;
    }

    public void close() {
        closed = true;
    }

    public void open() {
        closed = false;
    }

    public boolean isClosed() {
        return closed;
    }

    /** Adds the span of an edit; while open, a start past the formatting frontier (anchor) is pulled back to it. */
    public void addEvent(ModelEvent e, int anchor) {
        doc = e.getDocument();
        EventType t = e.getType();
        if (t != EventType.BEGIN_EDIT && t != EventType.END_EDIT) {
            // from the character before, so a page ending at the edit is reformatted too
            int s = Math.max(0, e.getOffset() - 1);
            // removed text leaves no span behind it
            int x = e.getOffset() + (t == EventType.REMOVE ? 1 : Math.max(1, e.getLength()));
            start = empty ? s : Math.min(start, s);
            end = empty ? x : Math.max(end, x);
        }
        // a group whose edits sent no events still reformats (from the document start)
        empty = false;
        if (!closed && start >= anchor) {
            start = Math.max(0, anchor - 1);
        }
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    @Override
    public String toString() {
        return "DirtyRange[" + start + "," + end + (empty ? ",empty" : "") + (closed ? ",closed" : "") + "]";
    }
}
