package com.tf.write.model.field;

import com.tf.write.model.XMLDocument;

/**
 * Finds the field around an offset for the editor pane.
 */
public final class FieldLocator
{
    private FieldLocator()
    {
    }

    /** The innermost field containing the offset, or null. */
    public static FieldRange findField(int offset, XMLDocument doc)
    {
        return FieldBase.findFieldSpan(offset, doc);
    }
}
