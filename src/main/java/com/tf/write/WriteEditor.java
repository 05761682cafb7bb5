package com.tf.write;

import com.tf.write.model.EditMode;
import com.tf.write.model.MutableWriteAttributes;
import com.tf.write.model.WriteAttributes;

/**
 * The editor operations the main window and the pane's helpers use.
 */
public interface WriteEditor {
    EditMode getEditMode();

    void setEditMode(EditMode mode);

    MutableWriteAttributes getFormatClipboard();

    void setFormatClipboard(MutableWriteAttributes attrs);

    WriteAttributes getCharacterAttributes();

    void setCharacterAttributes(WriteAttributes attr, boolean includeDefaultAttrs);

    boolean isFormatCopyActive();

    void setFormatCopyActive(boolean active);

    void updateFormatCopyState();

    void clearClipboard();

    int getZoomLevel();

    void setZoomLevel(int zoomLevel);
}
