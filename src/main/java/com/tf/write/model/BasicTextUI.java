/*
 * Adapts Swing's text UI to the paged Write layout. Every element gets a DocumentRootView, and
 * Swing's root view is wrapped once in a RootView. Geometry queries go either through Swing's
 * model/view mapping or to the DocumentRootView under Swing's root view, and are checked against
 * the installed component's XMLDocument.
 */
package com.tf.write.model;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.geom.Rectangle2D;

import javax.swing.KeyStroke;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.EditorKit;
import javax.swing.text.JTextComponent;
import javax.swing.text.Position;
import javax.swing.text.TextAction;
import javax.swing.text.View;

import com.tf.write.model.view5.DocumentRootView;
import com.tf.write.model.view5.PageMetrics;

/**
 * The editor pane's text UI: Swing's key bindings and caret over the paged layout of DocumentRootView.
 */
public class BasicTextUI extends TextUI {
    /** Used while the pane has no kit yet (during its construction). */
    private static final EditorKit DEFAULT_KIT = new BaseEditorKit();
    /**
     * Built on the first getRootView call and reused afterwards.
     */
    private RootView rootView;

    @Override
    protected String getPropertyPrefix() {
        return "EditorPane";
    }

    @Override
    public EditorKit getEditorKit(JTextComponent tc) {
        // Any component other than a WriteEditorPane, or one whose kit is still null, gets the
        // shared DEFAULT_KIT.
        EditorKit kit = tc instanceof WriteEditorPane ? ((WriteEditorPane) tc).getEditorKit() : null;
        return kit != null ? kit : DEFAULT_KIT;
    }

    @Override
    public View create(javax.swing.text.Element elem) {
        return new DocumentRootView(elem);
    }

    /** Enter goes through the pane's replaceSelection("\n"). */
    public void insertNewKeyAction() {
        // Needs an installed component; the Enter binding and its action both go in under the
        // insertBreakAction key, replacing whatever the maps held for it.
        JTextComponent c = getComponent();
        c.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), DefaultEditorKit.insertBreakAction);
        c.getActionMap().put(DefaultEditorKit.insertBreakAction, new TextAction(DefaultEditorKit.insertBreakAction) {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e) {
                JTextComponent target = getTextComponent(e);
                // A read-only pane or an event without a text component ignores the key.
                if (target != null && target.isEditable()) {
                    target.replaceSelection("\n");
                }
            }
        });
    }

    @Override
    public RootView getRootView(WriteEditorPane pane) {
        if (rootView == null) {
            rootView = new RootView(super.getRootView((JTextComponent) pane));
        }
        return rootView;
    }

    private DocumentRootView documentRoot() {
        // View 0 of Swing's root view is the view create() built for the document's root element,
        // so the cast relies on create() returning a DocumentRootView.
        return (DocumentRootView) super.getRootView(getComponent()).getView(0);
    }

    private XMLDocument document() {
        return (XMLDocument) getComponent().getDocument();
    }

    @Override
    public int getSwitchedOffsetByViewHeaderFooter() {
        return document().toBodyOffset(getComponent().getCaretPosition());
    }

    @Override
    public Rectangle modelToView(WriteEditorPane pane, int offset) throws InvalidOffsetException {
        // Swing's BadLocationException becomes an InvalidOffsetException carrying the offset; a
        // null rectangle from Swing stays null.
        try {
            Rectangle2D r = modelToView2D(pane, offset, Position.Bias.Forward);
            return r != null ? r.getBounds() : null;
        } catch (BadLocationException e) {
            throw new InvalidOffsetException(e.getMessage(), offset);
        }
    }

    @Override
    public int getColumnWidth(int offset) {
        return new PageMetrics(document(), offset).getColumnWidth();
    }

    @Override
    public Element getSectionElementOfCurrentPage() {
        return documentRoot().getPageSection(getComponent().getCaretPosition());
    }

    @Override
    public int viewToModel(WriteEditorPane pane, Point p) {
        // The one-slot array receives the bias Swing picks; it is dropped and only the offset is
        // returned.
        return viewToModel2D(pane, p, new Position.Bias[1]);
    }

    @Override
    public int getDrawingObjectInsertionOffset(int offset) {
        XMLDocument doc = document();
        // Offsets from 0 to the length inclusive are accepted; any other gives -1 instead of an
        // exception. For example, offset 12 inside a paragraph starting at 8 gives 8.
        return offset < 0 || offset > doc.getLength() ? -1 : doc.getParagraphElement(offset).getStartOffset();
    }

    @Override
    public Rectangle getAnchorLocationForInsertion(WriteEditorPane pane, int offset) throws InvalidOffsetException {
        // Same range as getDrawingObjectInsertionOffset, but out-of-range offsets throw.
        if (offset < 0 || offset > document().getLength()) {
            throw new InvalidOffsetException("no such offset", offset);
        }
        return documentRoot().modelToView(offset, true);
    }
}
