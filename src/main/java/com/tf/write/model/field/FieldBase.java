package com.tf.write.model.field;

import com.tf.common.control.MessageBox;
import com.tf.write.model.Element;
import com.tf.write.model.FieldMark;
import com.tf.write.model.ModelException;
import com.tf.write.model.SectionUtils;
import com.tf.write.model.SeparateInsertAction;
import com.tf.write.model.WriteEditorPane;
import com.tf.write.model.XMLDocument;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Position;
import javax.swing.text.SimpleAttributeSet;

/**
 * A field in the document: begin mark, code (keyword and switches), optional separate mark, result, end mark.
 */
public abstract class FieldBase implements Field
{
    /** Switches parsed from the field code with getSwitchDefinitions(). */
    protected final Switches switches = new Switches();
    /** The fields nested in this field's result, in document order. */
    protected final List<Field> childFields = new ArrayList<>();

    private final XMLDocument document;
    private final String name;
    private final List<String> arguments = new ArrayList<>();
    private final Position start;
    private final Position endMarkPos;
    private final Position separatorPos;
    private FieldMark beginMark;
    private FieldMark separatorMark;
    private FieldMark endMark;
    private FieldException error;

    /** @param type kind of field as the caller knows it; not used by the base */
    protected FieldBase(XMLDocument document, String name, FieldSpan span, int type)
    {
        this.document = document;
        this.name = name;
        start = position(document, span.start);
        endMarkPos = position(document, span.end - 1);
        separatorPos = span.separator >= 0 ? position(document, span.separator) : null;
        beginMark = markAt(document, span.start);
        separatorMark = span.separator >= 0 ? markAt(document, span.separator) : null;
        endMark = markAt(document, span.end - 1);
        try
        {
            parse(FieldCode.read(span, document));
        }
        catch (ModelException e)
        {
            // an unreadable code leaves the field without switches
        }
        if (span.separator >= 0)
        {
            collectChildren(span.separator + 1, span.end - 1);
        }
    }

    private static Position position(XMLDocument doc, int offset)
    {
        try
        {
            return doc.createPosition(offset);
        }
        catch (BadLocationException e)
        {
            return () -> offset;
        }
    }

    /** The field mark of the leaf at the offset, or null. */
    static FieldMark markAt(XMLDocument doc, int offset)
    {
        if (offset < 0 || offset >= doc.getLength())
        {
            return null;
        }
        return SectionUtils.getFieldMark(doc.getLeafElement(offset).getProperties());
    }

    /** Visits the field marks in [from, to) in document order until the visitor returns false. */
    private static void visitMarks(XMLDocument doc, int from, int to, MarkVisitor visitor)
    {
        to = Math.min(to, doc.getLength());
        for (int i = Math.max(0, from); i < to;)
        {
            Element leaf = doc.getLeafElement(i);
            FieldMark mark = SectionUtils.getFieldMark(leaf.getProperties());
            if (mark != null && !visitor.visit(leaf.getStart(), mark))
            {
                return;
            }
            i = Math.max(i + 1, leaf.getEnd());
        }
    }

    private interface MarkVisitor
    {
        boolean visit(int offset, FieldMark mark);
    }

    private interface SpanVisitor
    {
        boolean visit(FieldSpan span, int depth);
    }

    /** Visits the fields closed in [from, to), inner before outer, with their depth (0 = outermost) until the visitor returns false. */
    private static void visitSpans(XMLDocument doc, int from, int to, SpanVisitor visitor)
    {
        Deque<FieldSpan> open = new ArrayDeque<>();
        visitMarks(doc, from, to, (at, mark) -> {
            if (mark.getType() == FieldMark.BEGIN)
            {
                open.push(new FieldSpan(at));
            }
            else if (!open.isEmpty() && mark.getType() == FieldMark.SEPARATE)
            {
                open.peek().separator = at;
            }
            else if (!open.isEmpty())
            {
                FieldSpan span = open.pop();
                span.end = at + 1;
                return visitor.visit(span, open.size());
            }
            return true;
        });
    }

    /** The innermost field whose span contains the offset, or null. */
    public static FieldSpan findFieldSpan(int offset, XMLDocument doc)
    {
        FieldSpan[] found = new FieldSpan[1];
        visitSpans(doc, 0, doc.getLength(), (span, depth) -> {
            // inner fields close first, so the first closed span around the offset is the innermost
            if (span.start <= offset && offset < span.end)
            {
                found[0] = span;
                return false;
            }
            // an outermost field past the offset: no later field can contain it
            return depth > 0 || span.start <= offset;
        });
        return found[0];
    }

    private void collectChildren(int from, int to)
    {
        for (FieldSpan span : spans(from, to))
        {
            try
            {
                childFields.add(Field.create(new FieldCode(span, document), document, null));
            }
            catch (ModelException | FieldException e)
            {
                // a child whose code cannot be read or is incomplete is left out
            }
        }
    }

    /** The outermost fields whose begin and end marks lie in [from, to), in document order. */
    private List<FieldSpan> spans(int from, int to)
    {
        List<FieldSpan> spans = new ArrayList<>();
        visitSpans(document, from, to, (span, depth) -> {
            if (depth == 0)
            {
                spans.add(span);
            }
            return true;
        });
        return spans;
    }

    /** Splits the code into the keyword, positional arguments and switches. */
    private void parse(String code)
    {
        List<String> tokens = new ArrayList<>();
        List<Boolean> quoted = new ArrayList<>();
        int n = code.length();
        for (int i = 0; i < n;)
        {
            char c = code.charAt(i);
            int j;
            if (Character.isWhitespace(c))
            {
                i++;
                continue;
            }
            if (c == '"')
            {
                j = code.indexOf('"', i + 1);
                j = j < 0 ? n : j;
                tokens.add(code.substring(i + 1, j));
                quoted.add(true);
                i = j + 1;
                continue;
            }
            j = i + (c == '\\' ? Math.min(2, n - i) : 1);
            while (c != '\\' && j < n && !Character.isWhitespace(code.charAt(j)) && "\"\\".indexOf(code.charAt(j)) < 0)
            {
                j++;
            }
            tokens.add(code.substring(i, j));
            quoted.add(false);
            i = j;
        }
        switches.map.clear();
        arguments.clear();
        SwitchDefinitions defs = getSwitchDefinitions();
        // token 0 is the keyword
        for (int k = 1; k < tokens.size(); k++)
        {
            String token = tokens.get(k);
            if (quoted.get(k) || token.length() != 2 || token.charAt(0) != '\\')
            {
                arguments.add(token);
                continue;
            }
            char letter = Character.toLowerCase(token.charAt(1));
            Field argument = null;
            if (defs.takesArgument(letter) && k + 1 < tokens.size() && (quoted.get(k + 1) || !tokens.get(k + 1).startsWith("\\")))
            {
                argument = new Text(tokens.get(++k));
            }
            switches.map.put(letter, new Switch(argument));
        }
    }

    /** The first positional argument of the code (such as a bookmark name), or null. */
    protected String getArgument()
    {
        return arguments.isEmpty() ? null : arguments.get(0);
    }

    public XMLDocument getDocument()
    {
        return document;
    }

    public String getName()
    {
        return name;
    }

    /** True while the field's begin mark is still in the document. */
    public boolean isActive()
    {
        return getMarkOffset(beginMark, document) >= 0;
    }

    public int getFieldStart()
    {
        return start.getOffset();
    }

    /** Exclusive: one past the end mark. */
    public int getFieldEnd()
    {
        return endMarkPos.getOffset() + 1;
    }

    public FieldMark getBeginMark()
    {
        return beginMark;
    }

    public void setBeginMark(FieldMark mark)
    {
        beginMark = mark;
    }

    public FieldMark getSeparatorMark()
    {
        return separatorMark;
    }

    public void setSeparatorMark(FieldMark mark)
    {
        separatorMark = mark;
    }

    public FieldMark getEndMark()
    {
        return endMark;
    }

    /** Takes the switches from the given code. */
    public void setFieldCode(FieldCode code)
    {
        parse(code.getInstruction());
    }

    /** The offset of the leaf carrying the mark, or -1. */
    public int getMarkOffset(FieldMark mark, XMLDocument doc)
    {
        if (mark == null)
        {
            return -1;
        }
        for (Position p : new Position[] { start, separatorPos, endMarkPos })
        {
            if (p != null && mark.equals(markAt(doc, p.getOffset())))
            {
                return p.getOffset();
            }
        }
        int[] found = { -1 };
        visitMarks(doc, 0, doc.getLength(), (at, m) -> {
            if (mark.equals(m))
            {
                found[0] = at;
                return false;
            }
            return true;
        });
        return found[0];
    }

    /** The current result: the text between the separate and end marks, without nested field codes. */
    public String getResultText()
    {
        int from = getMarkOffset(separatorMark, document) + 1;
        int to = getMarkOffset(endMark, document);
        if (from <= 0 || to < from)
        {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // one entry per open nested field: true once its result is reached
        Deque<Boolean> nested = new ArrayDeque<>();
        for (int i = from; i < to;)
        {
            Element leaf = document.getLeafElement(i);
            int end = Math.min(to, leaf.getEnd());
            FieldMark mark = SectionUtils.getFieldMark(leaf.getProperties());
            if (mark != null)
            {
                if (mark.getType() == FieldMark.BEGIN)
                {
                    nested.push(false);
                }
                else if (!nested.isEmpty())
                {
                    nested.pop();
                    if (mark.getType() == FieldMark.SEPARATE)
                    {
                        nested.push(true);
                    }
                }
            }
            else if (!nested.contains(false))
            {
                try
                {
                    sb.append(document.getText(i, end - i));
                }
                catch (BadLocationException e)
                {
                    break;
                }
            }
            i = Math.max(i + 1, end);
        }
        return sb.toString().replaceAll("[\u200B\uFFFC]", "");
    }

    /** Fills the results of the PAGEREF fields in [start, end] with their page numbers, last first so offsets stay valid. */
    public void formatResult(int start, int end, WriteEditorPane editor) throws ModelException
    {
        List<FieldSpan> spans = spans(start, end + 1);
        for (int k = spans.size() - 1; k >= 0; k--)
        {
            FieldSpan span = spans.get(k);
            String page;
            try
            {
                Field field = Field.create(new FieldCode(span, document), document, null);
                page = field instanceof PageRefField ? field.getResult(editor, false) : "";
            }
            catch (FieldException e)
            {
                page = e.getMessage();
            }
            if (page.isEmpty())
            {
                continue;
            }
            int at = span.separator + 1;
            if (span.separator < 0)
            {
                at = span.end;
                SeparateInsertAction.insert(document, at - 1);
            }
            else
            {
                document.remove(at, span.end - 1 - at);
            }
            document.insertString(at, page, new SimpleAttributeSet());
        }
    }

    /** Removes text of the field; with grouped the removal is one undoable edit. */
    public void deleteText(XMLDocument doc, int offset, int length, boolean grouped) throws ModelException
    {
        if (length <= 0)
        {
            return;
        }
        if (grouped)
        {
            doc.beginEdit(offset);
        }
        try
        {
            doc.remove(offset, length);
        }
        finally
        {
            if (grouped)
            {
                doc.endEdit();
            }
        }
    }

    public void setError(FieldException error)
    {
        this.error = error;
    }

    public FieldException getError()
    {
        return error;
    }

    public int getErrorType()
    {
        return error != null ? error.getType() : 0;
    }

    /** Tells the user about a field error. */
    public void showError(WriteEditorPane editor, String message, int type)
    {
        MessageBox.showMessage(editor, message, "Write", JOptionPane.WARNING_MESSAGE);
    }

    public abstract String getResult(WriteEditorPane editor, boolean useCache) throws FieldException;

    protected abstract SwitchDefinitions getSwitchDefinitions();

    /** The switches of a field code. */
    static final class Switches
    {
        private final Map<Character, Switch> map = new HashMap<>();

        boolean hasSwitch(char letter)
        {
            return map.containsKey(letter);
        }

        Switch getSwitch(char letter)
        {
            return map.get(letter);
        }
    }

    /** One switch; its argument is a field whose result is the argument text. */
    static final class Switch
    {
        private final Field argument;

        Switch(Field argument)
        {
            this.argument = argument;
        }

        /** The argument, or null when the switch has none. */
        Field getArgument()
        {
            return argument;
        }
    }

    /** A literal switch argument. */
    static final class Text implements Field
    {
        final String text;

        Text(String text)
        {
            this.text = text;
        }

        public String getResult(WriteEditorPane editor, boolean useCache)
        {
            return text;
        }

        public boolean isActive()
        {
            return true;
        }

        public String getName()
        {
            return "Text";
        }
    }

    /** A field of a kind without its own class: its result is the text it holds. */
    static final class Plain extends FieldBase
    {
        private static final SwitchDefinitions NONE = new SwitchDefinitions(new char[0], new boolean[0]);

        Plain(XMLDocument document, String keyword, FieldSpan span)
        {
            super(document, keyword, span, 0);
        }

        @Override
        public String getResult(WriteEditorPane editor, boolean useCache)
        {
            return getResultText();
        }

        @Override
        protected SwitchDefinitions getSwitchDefinitions()
        {
            return NONE;
        }
    }
}
