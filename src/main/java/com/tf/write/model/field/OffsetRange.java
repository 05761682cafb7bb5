package com.tf.write.model.field;

/**
 * A pair of character offsets.
 */
class OffsetRange
{
    int start;
    int end;

    OffsetRange(int start, int end)
    {
        this.start = start;
        this.end = end;
    }
}
