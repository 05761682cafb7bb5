/*
 * Finds and creates bookmarks stored as zero-width annotation leaves in an XMLDocument. find walks
 * the document leaf by leaf and pairs the first start annotation of the given name with the next
 * end annotation of that name. add inserts one zero-width character per annotation, with the
 * bookmark type and name as its attributes. exists is find reduced to a yes or no.
 */
package com.tf.write.viewer.ui.dlg;

import com.tf.common.debug.DebugLog;
import com.tf.common.debug.LogCategory;
import com.tf.write.model.AnnotationKeys;
import com.tf.write.model.AnnotationType;
import com.tf.write.model.Element;
import com.tf.write.model.InvalidOffsetException;
import com.tf.write.model.LookupFlag;
import com.tf.write.model.LookupScope;
import com.tf.write.model.WriteEditorPane;
import com.tf.write.model.XML;
import com.tf.write.model.XMLDocument;

import javax.swing.text.SimpleAttributeSet;

/**
 * The bookmarks of a document: pairs of aml:annotation leaves (Word.Bookmark.Start / Word.Bookmark.End) with a name.
 */
public class BookmarkManager
{
    private final XMLDocument document;

    public BookmarkManager(XMLDocument document)
    {
        this.document = document;
    }

    /** The bookmark of that name (names compare without case), or null. */
    public Bookmark find(String name)
    {
        int start = -1;
        // The loop moves by whole leaves: i jumps to the leaf's end, and Math.max forces at least
        // one step forward, so an empty leaf cannot stall it.
        for (int i = 0; i < document.getLength();)
        {
            Element leaf = document.getLeafElement(i);
            Object type = leaf.get(AnnotationKeys.TYPE, LookupScope.ItselfOrFinal, LookupFlag.False);
            Object leafName = leaf.get(AnnotationKeys.NAME, LookupScope.ItselfOrFinal, LookupFlag.False);
            // Only leaves with a type take part; all other leaves are skipped.
            if (type != null && name.equalsIgnoreCase(String.valueOf(leafName)))
            {
                // An end seen before any start is ignored, and once a start is found, later starts
                // of the same name are ignored until an end closes the range.
                if (start < 0 && AnnotationType.BookmarkStart.toString().equals(type))
                {
                    start = leaf.getStart();
                }
                else if (start >= 0 && AnnotationType.BookmarkEnd.toString().equals(type))
                {
                    return new Bookmark(start, leaf.getStart());
                }
            }
            i = Math.max(i + 1, leaf.getEnd());
        }
        return null;
    }

    public boolean exists(String name)
    {
        return find(name) != null;
    }

    /** Adds a bookmark over [start, end): an end annotation at end, then a start annotation at start. */
    public void add(WriteEditorPane editor, String name, int start, int end)
    {
        try
        {
            // The end goes in first so that its insert cannot shift start: with start 4 and end
            // 10, the end marker lands at 10, then the start marker at 4 pushes it to 11, so the
            // range still covers the old text 4..10, now 5..11.
            document.insertString(end, "\u200B", annotation(AnnotationType.BookmarkEnd, name));
            document.insertString(start, "\u200B", annotation(AnnotationType.BookmarkStart, name));
        }
        catch (InvalidOffsetException e)
        {
            // An invalid offset is logged and not rethrown, so the caller sees no error.
            DebugLog.error(LogCategory.WRITE, e.getMessage(), e);
        }
    }

    private static SimpleAttributeSet annotation(AnnotationType type, String name)
    {
        // Builds the attributes of one annotation leaf: the annotation tag plus the type string
        // and name that find compares against.
        SimpleAttributeSet a = XMLDocument.named(XML.Tag.ANNOTATION);
        a.addAttribute(AnnotationKeys.TYPE, type.toString());
        a.addAttribute(AnnotationKeys.NAME, name);
        return a;
    }
}
