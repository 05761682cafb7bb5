package com.tf.write.model.field;

import com.tf.write.model.WriteEditorPane;
import com.tf.write.model.XMLDocument;
import com.tf.write.viewer.ui.dlg.BookmarkManager;

/**
 * PAGEREF bookmark [\h] [\p]: refers to the page of a bookmark.
 */
public class PageRefField extends FieldBase
{
    private static final SwitchDefinitions KEYS = new SwitchDefinitions(new char[] { 'h', 'p' }, new boolean[] { false, false });

    public PageRefField(XMLDocument document, FieldSpan span)
    {
        super(document, "PageRef", span, 0);
    }

    public String getBookmarkName(WriteEditorPane editor)
    {
        return getArgument();
    }

    /** Checks the bookmark; the page number shown is the result the field holds. */
    @Override
    public String getResult(WriteEditorPane editor, boolean useCache) throws FieldException
    {
        if (new BookmarkManager(getDocument()).find(getBookmarkName(editor)) == null)
        {
            throw new FieldException(1, FieldException.BOOKMARK_NOT_FOUND);
        }
        return getResultText();
    }

    @Override
    protected SwitchDefinitions getSwitchDefinitions()
    {
        return KEYS;
    }
}
