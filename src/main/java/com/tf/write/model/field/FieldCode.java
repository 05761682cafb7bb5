package com.tf.write.model.field;

import com.tf.write.model.ModelException;
import com.tf.write.model.XMLDocument;

import javax.swing.text.BadLocationException;

/**
 * The code of a field as it stands in the document: the instruction text between the begin mark and the separate
 * (or end) mark.
 */
public class FieldCode
{
    private final FieldSpan span;
    private final String instruction;

    public FieldCode(FieldSpan span, XMLDocument document) throws ModelException
    {
        this.span = span;
        this.instruction = read(span, document);
    }

    /** The instruction text of the span, without field marks, annotations and objects. */
    static String read(FieldSpan span, XMLDocument document) throws ModelException
    {
        int from = span.start + 1;
        int to = span.getSeparatorOffset();
        if (span.start < 0 || to < from || span.end > document.getLength())
        {
            throw new ModelException("no field code at " + span.start, span.start);
        }
        try
        {
            return document.getText(from, to - from).replaceAll("[\u0013\u0014\u0015\u200B\uFFFC]", "");
        }
        catch (BadLocationException e)
        {
            throw new ModelException(e.getMessage(), e.offsetRequested());
        }
    }

    public FieldSpan getSpan()
    {
        return span;
    }

    public String getInstruction()
    {
        return instruction;
    }

    /** The field kind: the first word of the instruction, upper case. */
    public String getKeyword()
    {
        String trimmed = instruction.trim();
        int space = 0;
        while (space < trimmed.length() && !Character.isWhitespace(trimmed.charAt(space)) && trimmed.charAt(space) != '\\')
        {
            space++;
        }
        return trimmed.substring(0, space).toUpperCase();
    }
}
