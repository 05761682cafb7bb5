package com.tf.write.model;

import java.awt.Point;
import java.awt.Rectangle;

/**
 * The text UI of the editor pane: Swing's basic text UI plus the page layout queries of the pane.
 */
public abstract class TextUI extends javax.swing.plaf.basic.BasicTextUI {
    public abstract RootView getRootView(WriteEditorPane pane);

    /** The body offset to go to when header/footer editing is left. */
    public abstract int getSwitchedOffsetByViewHeaderFooter();

    /** The caret rectangle of offset in pane pixels, or null before layout. */
    public abstract Rectangle modelToView(WriteEditorPane pane, int offset) throws InvalidOffsetException;

    /** The width of the text column at offset in twips. */
    public abstract int getColumnWidth(int offset);

    public abstract Element getSectionElementOfCurrentPage();

    public abstract int viewToModel(WriteEditorPane pane, Point p);

    /** Where a drawing anchored near offset goes in, or -1. */
    public abstract int getDrawingObjectInsertionOffset(int offset);

    /** The anchor point (left column edge, line top) of offset in pane pixels, or null before layout. */
    public abstract Rectangle getAnchorLocationForInsertion(WriteEditorPane pane, int offset) throws InvalidOffsetException;
}
