package com.tf.write.model.event;

import java.util.EventListener;

/** Listens to model changes: inserts, removals and other changes. */
public interface ModelDocumentListener extends EventListener {
    void onTreeChanged(ModelDocumentEvent event);

    void onNodeChanged(ModelDocumentEvent event);

    void onNodeRemoved(ModelDocumentEvent event);
}
