package com.tf.write.viewer.ui.dlg;

import com.tf.write.model.PropertyNode;

/**
 * A section read by the page setup dialog, with the offset its changes are applied at.
 */
public class SectionEntry
{
    private final PropertyNode element;
    private final int offset;

    public SectionEntry(PropertyNode element, int offset)
    {
        this.element = element;
        this.offset = offset;
    }

    public PropertyNode getElement()
    {
        return element;
    }

    public int getOffset()
    {
        return offset;
    }
}
