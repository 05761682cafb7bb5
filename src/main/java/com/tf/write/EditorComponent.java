package com.tf.write;

import com.tf.write.model.ModelDocument;

/**
 * A component that edits a model document.
 */
public interface EditorComponent {
    ModelDocument getModelDocument();
}
