package com.tf.write.model.field;

import com.tf.write.model.WriteEditorPane;
import com.tf.write.model.XMLDocument;
import com.tf.write.model.view5.view.DocumentView;
import com.tf.write.viewer.ui.dlg.Bookmark;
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

    /** The number of the page holding the bookmark in the editor's layout, else the result the field holds. */
    @Override
    public String getResult(WriteEditorPane editor, boolean useCache) throws FieldException
    {
        Bookmark mark = new BookmarkManager(getDocument()).find(getBookmarkName(editor));
        if (mark == null)
        {
            throw new FieldException(1, FieldException.BOOKMARK_NOT_FOUND);
        }
        DocumentView view = editor != null ? editor.getDocumentView() : null;
        int page = view != null ? view.getPageIndex(mark.getStart()) : -1;
        return page >= 0 ? String.valueOf(page + 1) : getResultText();
    }

    @Override
    protected SwitchDefinitions getSwitchDefinitions()
    {
        return KEYS;
    }
}
