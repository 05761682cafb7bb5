/*
 * Records one model change as an event type plus an offset and length, with the changed
 * ModelDocument kept as the event source; the getters only read these values back.
 */
package com.tf.write.model.event;

import java.util.EventObject;

import com.tf.write.model.ModelDocument;

/** A change of the model at an offset. */
public class ModelEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final EventType type;
    private final int offset;
    private final int length;

    public ModelEvent(ModelDocument document, EventType type, int offset, int length) {
        super(document);
        this.type = type;
        this.offset = offset;
        this.length = length;
    }

    public EventType getType() {
        return type;
    }

    public int getOffset() {
        return offset;
    }

    public int getLength() {
        return length;
    }

    /**
     * The cast always holds, since the constructor stores its ModelDocument as the source.
     */
    public ModelDocument getDocument() {
        return (ModelDocument) getSource();
    }

    @Override
    public String toString() {
        // An insert of length 3 at offset 5 reads "INSERT[5,3]".
        return type + "[" + offset + "," + length + "]";
    }
}
