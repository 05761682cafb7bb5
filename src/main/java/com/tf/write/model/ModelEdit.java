/*
 * Event for one document edit, giving its type, start offset and length; the constructor only
 * passes them to ModelDocumentEvent.
 */
package com.tf.write.model;

import com.tf.write.model.event.EventType;
import com.tf.write.model.event.ModelDocumentEvent;

/** The event of one document edit. */
public class ModelEdit extends ModelDocumentEvent {
    private static final long serialVersionUID = 1L;

    public ModelEdit(ModelDocument document, EventType type, int offset, int length) {
        super(document, type, offset, length);
    }
}
