package com.tf.write.model.event;

import com.tf.write.model.ModelDocument;

/** A model event as document listeners receive it. */
public class ModelDocumentEvent extends ModelEvent {
    private static final long serialVersionUID = 1L;

    public ModelDocumentEvent(ModelDocument document, EventType type, int offset, int length) {
        super(document, type, offset, length);
    }
}
