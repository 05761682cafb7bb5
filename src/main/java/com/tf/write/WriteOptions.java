package com.tf.write;

/**
 * User options of the word processor.
 */
public final class WriteOptions
{
    /** Display unit of lengths in dialogs, an index into {@link UnitNames#LABELS}; centimeters by default. */
    public static int unit = 0;

    private WriteOptions()
    {
    }
}
