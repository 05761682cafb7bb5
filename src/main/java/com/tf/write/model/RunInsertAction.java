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

    private int offset = -1;
    private byte[] data;

    /** Only mode 0 is used: the caret stays where it is. */
    public void setInsertMode(int insertMode)
    {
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

    /** The inserted content needs no field marking. */
    public void setFieldInfo(FieldInfo fieldInfo)
    {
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
        try
        {
            new WordMLReader(doc).insert(at, data);
        }
        catch (Exception ex)
        {
            DebugLog.error(LogCategory.WRITE, "fragment insert failed at " + at, ex);
        }
    }
}
