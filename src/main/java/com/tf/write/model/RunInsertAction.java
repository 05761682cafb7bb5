package com.tf.write.model;

import com.tf.common.debug.DebugLog;
import com.tf.common.debug.LogCategory;
import com.tf.write.model.field.FieldInfo;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.text.JTextComponent;

/**
 * Inserts a WordML fragment (runs inside a w:p wrapper, or whole w:p paragraphs) into the editor's document.
 * Without data it does nothing.
 */
public class RunInsertAction extends AbstractAction
{
    private static final long serialVersionUID = 1L;

    /** Insert mode: the caret stays where it is. */
    public static final int KEEP_CARET = 0;
    /** Insert mode: the caret moves behind the inserted content. */
    public static final int CARET_AFTER = 1;

    private int offset = -1;
    private byte[] data;
    private int insertMode;
    private FieldInfo fieldInfo;

    public void setInsertMode(int insertMode)
    {
        this.insertMode = insertMode;
    }

    /** Where to insert; the caret position when not set. */
    public void setOffset(int offset)
    {
        this.offset = offset;
    }

    /** The UTF-8 fragment to insert. */
    public void setData(byte[] data)
    {
        this.data = data;
    }

    /** What the inserted content is to a field, when it goes into one. */
    public void setFieldInfo(FieldInfo fieldInfo)
    {
        this.fieldInfo = fieldInfo;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        if (data == null)
        {
            return;
        }
        JTextComponent editor = (JTextComponent) e.getSource();
        XMLDocument doc = (XMLDocument) editor.getDocument();
        int at = offset >= 0 ? offset : editor.getCaretPosition();
        int length = doc.getLength();
        try
        {
            new WordMLReader(doc).insert(at, data);
            if (insertMode == CARET_AFTER)
            {
                editor.setCaretPosition(at + doc.getLength() - length);
            }
        }
        catch (Exception ex)
        {
            DebugLog.error(LogCategory.WRITE, "fragment insert failed at " + at, ex);
        }
    }
}
