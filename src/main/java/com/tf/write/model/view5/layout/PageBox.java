/*
 * Holds one page: the body row as its first child, header and footer columns as fields, and the
 * footnotes, endnotes and frame pending on the page. Header and footer are not in the child list,
 * so shift forwards edits to them explicitly. Each pending note set is stored as a triple
 * (elements, index, format) and read back through the getters. The getters for notes and frames
 * carried to the next page, and getDropCaps, return only null, -1 or false.
 */
package com.tf.write.model.view5.layout;

import com.tf.write.model.Element;
import com.tf.write.model.view5.format.FormatContainer;

/**
 * One page: child 0 is the body row holding the text column; header and footer are fields. Sizes in twips.
 */
public class PageBox extends LayoutBox {
    /** FormatContext.PAGE_ZERO: more body follows; PAGE_TWO: the body ends on this page. */
    public int breakType;
    /**
     * Set at construction and never replaced.
     */
    private final FormatContainer container;
    private CellBox header;
    private CellBox footer;
    private Element[] pendingFootnotes;
    /**
     * -1 until setPendingFootnotes stores an index.
     */
    private int pendingFootnoteIndex = -1;
    private FormatContainer pendingFootnoteFormat;
    private Element[] pendingEndnotes;
    private int pendingEndnoteIndex = -1;
    private FormatContainer pendingEndnoteFormat;
    private FormatContainer pendingFrame;

    public PageBox(FormatContainer container, int width, int height) {
        this.container = container;
        // The page sits at its parent's origin; width and height are the paper size in twips, and
        // the views place pages themselves.
        setBounds(0, 0, width, height);
    }

    public FormatContainer getContainer() {
        return container;
    }

    public void setHeaderFooter(CellBox header, CellBox footer) {
        this.header = header;
        this.footer = footer;
    }

    public CellBox getHeader() {
        return header;
    }

    public CellBox getFooter() {
        return footer;
    }

    /** The body text column. */
    public CellBox getColumn() {
        // Requires a body row holding a column as its first child; on a page without children
        // getChild(0) is null and this throws NullPointerException.
        return (CellBox) getChild(0).getChild(0);
    }

    @Override
    public void shift(int o, int n) {
        // The header and footer are not children, so super.shift does not reach them.
        super.shift(o, n);
        if (header != null) {
            header.shift(o, n);
        }
        if (footer != null) {
            footer.shift(o, n);
        }
    }

    public FormatContainer getPendingFrame() {
        return pendingFrame;
    }

    public void setPendingFrame(FormatContainer frame) {
        pendingFrame = frame;
    }

    public DropCapBox[] getDropCaps() {
        // Null, not an empty array, so callers must check for null.
        return null;
    }

    public Element[] getPendingFootnotes() {
        return pendingFootnotes;
    }

    public int getPendingFootnoteIndex() {
        return pendingFootnoteIndex;
    }

    public FormatContainer getPendingFootnoteFormat() {
        return pendingFootnoteFormat;
    }

    /**
     * All three are set together, so the index and format always describe the same note array.
     */
    public void setPendingFootnotes(Element[] notes, int index, FormatContainer format) {
        pendingFootnotes = notes;
        pendingFootnoteIndex = index;
        pendingFootnoteFormat = format;
    }

    public Element[] getPendingEndnotes() {
        return pendingEndnotes;
    }

    public int getPendingEndnoteIndex() {
        return pendingEndnoteIndex;
    }

    public FormatContainer getPendingEndnoteFormat() {
        return pendingEndnoteFormat;
    }

    public void setPendingEndnotes(Element[] notes, int index, FormatContainer format) {
        pendingEndnotes = notes;
        pendingEndnoteIndex = index;
        pendingEndnoteFormat = format;
    }

    /** Pages are never continued into the next one (no tables). */
    public boolean isContinued() {
        return false;
    }

    public boolean isSplit() {
        return false;
    }

    // notes and frames carried out of the page: the formatter carries none

    public FormatContainer getNextFrame() {
        return null;
    }

    public Element[] getNextFootnotes() {
        return null;
    }

    public int getNextFootnoteIndex() {
        return -1;
    }

    public FormatContainer getNextFootnoteFormat() {
        return null;
    }

    public boolean isNextFootnoteFlagged() {
        return false;
    }

    public Element[] getNextEndnotes() {
        return null;
    }

    public int getNextEndnoteIndex() {
        return -1;
    }

    public FormatContainer getNextEndnoteFormat() {
        return null;
    }
}
