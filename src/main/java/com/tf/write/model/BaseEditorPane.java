package com.tf.write.model;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.undo.UndoManager;

import com.tf.write.EditorComponent;
import com.tf.write.SelectionOwner;
import com.tf.write.WriteFrame;
import com.tf.write.model.event.LayoutEvent;
import com.tf.write.model.event.LayoutListener;
import com.tf.write.model.view5.view.DocumentView;

/**
 * The text component under the Write editor: a Swing text component with the program's text UI, caret, zoom and the
 * surface the page layout paints on.
 */
public abstract class BaseEditorPane extends JTextComponent implements EditorComponent, SelectionOwner {
    private static final long serialVersionUID = 1L;
    private static WriteFrame sharedOwner;

    MouseHandler mouseHandler = new MouseHandler();
    DocumentHandler documentHandler = new DocumentHandler();
    private final EventListenerList layoutListeners = new EventListenerList();
    private final Point mouseTracker = new Point();
    private DocumentView documentView;
    private float zoom = 1.0f;

    public BaseEditorPane() {
        // The loader announces the file; the document keeps it as its stream description, and reading starts at the top.
        addPropertyChangeListener("file", e -> {
            getDocument().putProperty("stream", e.getNewValue());
            setCaretPosition(((XMLDocument) getDocument()).toBodyOffset(0));
        });
        addCaretListener(e -> fireLayoutChanged());
    }

    /** Moves the pane's undo manager to the current document, with an empty history. */
    class DocumentHandler {
        private TextDocument document;
        private UndoableEditListener listener;

        void setDocument(TextDocument doc) {
            if (document != null && listener != null)
                document.removeUndoableEditListener(listener);
            document = doc;
            listener = doc != null && BaseEditorPane.this instanceof WriteEditorPane
                    ? (UndoableEditListener) ((WriteEditorPane) BaseEditorPane.this).getUndoSupport() : null;
            if (listener != null) {
                ((UndoManager) listener).discardAllEdits();
                doc.addUndoableEditListener(listener);
            }
        }
    }

    public abstract BaseEditorKit getEditorKit();

    public abstract EditMode getEditMode();

    @Override
    public void updateUI() {
        setUI(new BasicTextUI());
        if (!(getCaret() instanceof TextCaret)) {
            TextCaret caret = new TextCaret();
            caret.setBlinkRate(500);
            setCaret(caret);
        }
    }

    @Override
    public TextDocument getDocument() {
        return (TextDocument) super.getDocument();
    }

    /** Installs the document; the caret goes to the start of the body text. */
    @Override
    public void setDocument(Document doc) {
        super.setDocument(doc);
        if (documentHandler != null)
            documentHandler.setDocument((TextDocument) doc);
        if (doc instanceof XMLDocument)
            setCaretPosition(((XMLDocument) doc).toBodyOffset(0));
    }

    public ModelDocument getModelDocument() {
        return getDocument();
    }

    public TextUI getTextUI() {
        return (TextUI) getUI();
    }

    /** Installs a text UI; null drops the UI after the caller has uninstalled it. */
    public void setTextUI(TextUI textUI) {
        if (textUI == null)
            ui = null;
        else
            setUI(textUI);
    }

    public TextCaret getTextCaret() {
        return (TextCaret) getCaret();
    }

    public int getCaretOffset() {
        return getCaretPosition();
    }

    public void moveCaret(int offset) {
        setCaretPosition(offset);
    }

    public int getSelectionFrom() {
        return getSelectionStart();
    }

    public int getSelectionTo() {
        return getSelectionEnd();
    }

    public int getSelectionStartOffset() {
        return getSelectionStart();
    }

    public int getSelectionEndOffset() {
        return getSelectionEnd();
    }

    /** The ranges of a multiple selection; the caret holds them. */
    public TextCaret getSelectionSet() {
        return getTextCaret();
    }

    /** The marked ranges, or null when there are none. */
    public MarkedRange[] getMarkedRanges() {
        MarkedRange[] ranges = (MarkedRange[]) getTextCaret().getRanges();
        return ranges.length > 0 ? ranges : null;
    }

    public void clearMarkers() {
        getTextCaret().clearMarkers();
        repaint();
    }

    /** Selects a range; with replace false it is added to the marked ranges. */
    public void selectRange(int start, int end, boolean replace) {
        if (replace) {
            getTextCaret().clearMarkers();
            select(start, end);
        }
        getTextCaret().addMarker(new MarkedRange(start, end));
        repaint();
    }

    public EditMode getEditState() {
        return getEditMode();
    }

    /** The layout side of the text UI: section of the current page, column widths. */
    public TextUI getPageView() {
        return getTextUI();
    }

    public TextUI getViewLayout() {
        return getTextUI();
    }

    public float getZoom() {
        return zoom;
    }

    public void setZoom(float zoom) {
        this.zoom = zoom;
    }

    public Point getMouseTracker() {
        return mouseTracker;
    }

    @Override
    protected void processMouseMotionEvent(MouseEvent e) {
        mouseTracker.setLocation(e.getPoint());
        super.processMouseMotionEvent(e);
    }

    public String getContentType() {
        return getEditorKit() != null ? getEditorKit().getContentType() : "text/xml";
    }

    /** Styles are read from the document itself, so the pane keeps no style sheet of its own. */
    public void setStyleSheet(WriteStyleSheet styleSheet) {
    }

    public String getDocumentText() {
        return getText();
    }

    public ActionProvider getActionProvider() {
        return getOwner().getCommandRegistry();
    }

    // the surface the layout works on

    public Element getRootElement() {
        return getModelDocument().getRootElement();
    }

    public DocumentView getDocumentView() {
        return documentView;
    }

    public void setDocumentView(DocumentView view) {
        documentView = view;
        revalidate();
        repaint();
    }

    public ModelDocument getContent() {
        return getModelDocument();
    }

    public Rectangle getVisibleBounds(Rectangle r) {
        computeVisibleRect(r);
        return r;
    }

    public void refresh(Rectangle area, boolean revalidate, boolean repaint) {
        if (revalidate)
            revalidate();
        if (repaint && area == null)
            repaint();
        else if (repaint)
            repaint(area);
        fireLayoutChanged();
    }

    /** The main window holding the pane, or a hidden one for a pane outside any. */
    public WriteFrame getOwner() {
        Window window = SwingUtilities.getWindowAncestor(this);
        if (window instanceof WriteFrame)
            return (WriteFrame) window;
        if (sharedOwner == null)
            sharedOwner = new WriteFrame();
        return sharedOwner;
    }

    // layout listeners such as the structure panel

    public void setEditorContainer(LayoutListener listener) {
        layoutListeners.add(LayoutListener.class, listener);
    }

    public void removeEditorContainer(LayoutListener listener) {
        layoutListeners.remove(LayoutListener.class, listener);
    }

    private void fireLayoutChanged() {
        LayoutListener[] listeners = layoutListeners.getListeners(LayoutListener.class);
        if (listeners.length > 0) {
            LayoutEvent event = new LayoutEvent(this);
            for (LayoutListener l : listeners)
                l.onLayoutChanged(event);
        }
    }
}
