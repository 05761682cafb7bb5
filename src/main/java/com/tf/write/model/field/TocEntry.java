package com.tf.write.model.field;

import com.tf.write.model.ListLabel;

/**
 * One generated table of contents entry: its WordML runs, level and list label.
 */
class TocEntry
{
    final String xml;
    final int level;
    final ListLabel label;

    TocEntry(String xml, int level, ListLabel label)
    {
        this.xml = xml;
        this.level = level;
        this.label = label;
    }
}
