package com.tf.write.model.field;

import com.tf.write.model.FieldMark;
import com.tf.write.model.WriteEditorPane;
import com.tf.write.model.XMLDocument;

/**
 * A field: something that computes a result.
 */
public interface Field
{
    /** The field's result; fields that update the document in place return "". */
    String getResult(WriteEditorPane editor, boolean useCache) throws FieldException;

    boolean isActive();

    String getName();

    /**
     * Creates the field of the code's keyword; begin is its begin mark, or null to take it from the document.
     * Throws when the code lacks what its kind needs (a PAGEREF without bookmark name).
     */
    static Field create(FieldCode code, XMLDocument document, FieldMark begin) throws FieldException
    {
        FieldSpan span = code.getSpan();
        switch (code.getKeyword())
        {
            case "TOC":
                return TableOfContents.create(code, document, begin != null ? begin : FieldBase.markAt(document, span.start), 0);
            case "PAGEREF":
                PageRefField ref = new PageRefField(document, span);
                if (ref.getBookmarkName(null) == null)
                {
                    throw new FieldException(1, FieldException.MISSING_BOOKMARK_NAME);
                }
                return ref;
            case "DATE":
            case "TIME":
                return new DateTimeField(document, code.getKeyword(), span);
            default:
                return new FieldBase.Plain(document, code.getKeyword(), span);
        }
    }
}
