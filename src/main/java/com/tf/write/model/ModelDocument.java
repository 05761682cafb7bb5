package com.tf.write.model;

import com.tf.write.model.event.ModelDocumentListener;

/** A document as views and panels read it. */
public interface ModelDocument extends javax.swing.text.Document {
    Element getRootElement();

    void addDocumentListener(ModelDocumentListener listener);

    void removeDocumentListener(ModelDocumentListener listener);
}
