package com.tf.write.model.field;

/**
 * Describes content an insert action puts into a field; the reader needs neither flag, so none is kept.
 */
public class FieldInfo
{
    public void setInResult(boolean inResult)
    {
    }

    public void setGenerated(boolean generated)
    {
    }
}
