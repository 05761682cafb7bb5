package com.tf.write.model.field;

import com.tf.write.resource.Resources;

/**
 * A field could not be evaluated; the message is the localized text shown in place of the result.
 */
public class FieldException extends Exception
{
    private static final long serialVersionUID = 1L;

    public static final int EDIT_MODE_ERROR = 1;
    public static final int MISSING_BOOKMARK_NAME = 2;
    public static final int NO_ENTRIES = 3;
    public static final int INVALID_RANGE = 4;
    public static final int BOOKMARK_NOT_FOUND = 5;

    private final int type;
    private final int code;

    /** @param type severity shown to the user; @param code one of the constants above */
    public FieldException(int type, int code)
    {
        this.type = type;
        this.code = code;
    }

    public int getType()
    {
        return type;
    }

    @Override
    public String getMessage()
    {
        return Resources.getString("IDS_FIELD_ERR_" + code);
    }
}
