/*
 * Inserts a field separate mark into an XMLDocument: one character whose attribute set names the
 * field-char tag and carries a SEPARATE FieldMark. actionPerformed takes the document from the
 * event's text component and inserts at the offset last given to setOffset, so set it before
 * firing.
 */
package com.tf.write.model;

import com.tf.common.debug.DebugLog;
import com.tf.common.debug.LogCategory;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.text.JTextComponent;
import javax.swing.text.SimpleAttributeSet;

/**
 * "InsertSeparate": inserts a field separate mark (a one-character w:fldChar leaf with a new FieldMark) at the offset.
 */
public class SeparateInsertAction extends AbstractAction
{
    private static final long serialVersionUID = 1L;

    /**
     * Stays 0 until setOffset is called, and the same value is reused on every firing.
     */
    private int offset;

    public SeparateInsertAction()
    {
        super("InsertSeparate");
    }

    public void setOffset(int offset)
    {
        this.offset = offset;
    }

    public static void insert(XMLDocument doc, int offset) throws InvalidOffsetException
    {
        SimpleAttributeSet mark = XMLDocument.named(XML.Tag.FIELD_CHAR);
        mark.addAttribute(SectionUtils.FIELD_MARK, new FieldMark(FieldMark.SEPARATE));
        doc.insertString(offset, "\u0014", mark);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            // The source must be a JTextComponent holding an XMLDocument; a wrong type throws a
            // ClassCastException, which this block does not catch.
            insert((XMLDocument) ((JTextComponent) e.getSource()).getDocument(), offset);
        }
        catch (InvalidOffsetException ex)
        {
            // A bad offset is only logged, so nothing is inserted and the caller sees no
            // exception.
            DebugLog.error(LogCategory.WRITE, ex.getMessage(), ex);
        }
    }
}
