package com.tf.write.model;

import com.tf.common.api.AccessHelper;
import com.tf.write.EditorContainer;

/**
 * The pane's access helper; made once per pane from its container (may be null) and document.
 */
public class EditorAccessHelper extends AccessHelper {
    public EditorAccessHelper(WriteEditorPane pane, EditorContainer container, TextDocument document) {
    }
}
