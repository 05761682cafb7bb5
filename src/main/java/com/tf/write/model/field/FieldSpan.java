package com.tf.write.model.field;

/**
 * The field extent under the name the TOC uses; found by FieldBase.findFieldSpan.
 */
public class FieldSpan extends FieldRange
{
    public FieldSpan(int start)
    {
        this.start = start;
    }
}
