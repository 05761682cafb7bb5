package com.tf.write.viewer.ui.dlg;

/**
 * A named document range: from its start annotation to its end annotation (exclusive).
 */
public class Bookmark
{
    private final int start;
    private final int end;

    public Bookmark(int start, int end)
    {
        this.start = start;
        this.end = end;
    }

    public int getStart()
    {
        return start;
    }

    public int getEnd()
    {
        return end;
    }
}
