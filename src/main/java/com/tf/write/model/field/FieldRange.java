package com.tf.write.model.field;

/**
 * The extent of one field: begin mark at start, end mark at end - 1.
 */
public class FieldRange
{
    public int start;
    /** Exclusive: one past the end mark. */
    public int end;
    /** Offset of the separate mark, -1 when the field has none. */
    public int separator = -1;

    /** The separate mark's offset, or the end mark's when there is none. */
    public int getSeparatorOffset()
    {
        return separator >= 0 ? separator : end - 1;
    }
}
