package com.tf.write.model;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Inserts a section break; the event source is the WriteEditorPane. The text after the break position
 * starts a new section with a copy of the old section's properties.
 */
public class SectionAction extends AbstractAction
{
    private int position = -1;
    private int breakType = -1;
    private boolean internal;

    /** The break offset; by default the start of the editor's selection. */
    public void setPosition(int position)
    {
        this.position = position;
    }

    /** How the new section starts (SectionUtils.SECTION_START code); by default copied from the old one. */
    public void setBreakType(int breakType)
    {
        this.breakType = breakType;
    }

    /** Internal use: no edit group of its own (the caller has one). */
    public void setInternal(boolean internal)
    {
        this.internal = internal;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        WriteEditorPane editor = (WriteEditorPane)e.getSource();
        XMLDocument doc = (XMLDocument)editor.getModelDocument();
        int from = editor.getSelectionFrom();
        int at = position < 0 ? from : position;
        // A break at a paragraph mark inside a section goes after the mark, adding no empty paragraph.
        Element para = doc.getParagraphElement(at);
        int end = para.getEndOffset();
        int pos = end - 1 == at && end < para.getSectionNode().getEndOffset() ? end : at;
        int length = doc.getLength();
        if (!internal)
            doc.beginEdit(from);
        try
        {
            int start = doc.splitSection(pos);
            if (breakType >= 0)
            {
                ParagraphProperties prop = new ParagraphProperties();
                SectionUtils.setSectionStart(prop, breakType);
                doc.setSectionProperties(start, 1, prop, false);
            }
            // A selection that began at the break begins in the new section.
            if (start > at && editor.getSelectionFrom() == at)
                editor.select(start, Math.max(start, editor.getSelectionTo() + doc.getLength() - length));
        }
        catch (InvalidOffsetException ex)
        {
            throw new IllegalArgumentException("no section break at " + pos, ex);
        }
        finally
        {
            if (!internal)
                doc.endEdit();
        }
    }
}
