package com.tf.write.model.field;

import com.tf.write.model.WriteEditorPane;
import com.tf.write.model.XMLDocument;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * DATE and TIME [\@ "picture"]: the current date or time.
 */
public class DateTimeField extends FieldBase
{
    private static final SwitchDefinitions KEYS = new SwitchDefinitions(new char[] { '@', 'h', 'l', 's' },
            new boolean[] { true, false, false, false });

    private final boolean time;

    public DateTimeField(XMLDocument document, String keyword, FieldSpan span)
    {
        super(document, keyword, span, 0);
        time = "TIME".equals(keyword);
    }

    /** The date the field shows: DATE and TIME always show the present moment. */
    public Date getDateValue()
    {
        return new Date();
    }

    @Override
    public String getResult(WriteEditorPane editor, boolean useCache) throws FieldException
    {
        Switch picture = switches.getSwitch('@');
        if (picture != null && picture.getArgument() != null)
        {
            // Word pictures use dddd/ddd for day names and am/pm for the marker
            String pattern = picture.getArgument().getResult(editor, useCache)
                    .replace("dddd", "EEEE").replace("ddd", "EEE").replaceAll("(?i)am/pm", "a");
            try
            {
                return new SimpleDateFormat(pattern).format(getDateValue());
            }
            catch (IllegalArgumentException e)
            {
                // an unusable picture falls back to the default format
            }
        }
        DateFormat format = time ? DateFormat.getTimeInstance(DateFormat.SHORT) : DateFormat.getDateInstance(DateFormat.SHORT);
        return format.format(getDateValue());
    }

    @Override
    protected SwitchDefinitions getSwitchDefinitions()
    {
        return KEYS;
    }
}
