/*
 * Binds to a ViewHost's ModelDocument when it gets a parent, listens to that document, and lazily
 * creates the FormatContext that lays out pages. start() runs the first format once, and later
 * model events go to the context, which reformats the affected pages. Painting and offset/point
 * mapping go through the host's DocumentView at the host's zoom, with fallbacks while that view is
 * absent. Removing the view from its parent disposes it for good.
 */
package com.tf.write.model.view5;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.Position;
import javax.swing.text.View;

import com.tf.drawing.DrawingLayerView;
import com.tf.write.model.Element;
import com.tf.write.model.ModelDocument;
import com.tf.write.model.WriteEditorPane;
import com.tf.write.model.XMLDocument;
import com.tf.write.model.event.ModelDocumentEvent;
import com.tf.write.model.event.ModelDocumentListener;
import com.tf.write.model.view5.view.DocumentView;
import com.tf.write.model.view5.view.PageView;

/**
 * The view under the text UI's root: owns the FormatContext, forwards model events to it, paints its pages and maps
 * offsets to points through them.
 */
public class DocumentRootView extends View implements ModelDocumentListener {
    /**
     * The container, also cast to JTextComponent for size, caret, focus and selection.
     */
    private ViewHost host;
    private ModelDocument document;
    private FormatContext context;
    private FormatListener listener;
    /**
     * Set by start(); until then relayout does nothing, and dispose clears the host's document
     * view only for a started view.
     */
    private boolean started;
    /**
     * Once true, setParent no longer binds and context() returns null, so a disposed view never
     * formats again.
     */
    private boolean disposed;
    /**
     * Drawing overlays created on demand per drawing page index and painted over the pages.
     */
    private final Map<Integer, DrawingLayerView> layers = new HashMap<>();

    public DocumentRootView(javax.swing.text.Element root) {
        super(root);
    }

    @Override
    public void setParent(View parent) {
        super.setParent(parent);
        if (parent == null) {
            dispose();
        } else if (document == null && !disposed && getContainer() instanceof ViewHost && getDocument() instanceof ModelDocument) {
            host = (ViewHost) getContainer();
            document = (ModelDocument) getDocument();
            document.addDocumentListener(this);
            // a view made again for a shown pane (e.g. Swing's i18n switch) starts by itself
            if (((JTextComponent) host).isShowing()) {
                SwingUtilities.invokeLater(this::start);
            }
        }
    }

    /**
     * Returns null before binding or after dispose; otherwise creates the context on first use.
     */
    private FormatContext context() {
        if (context == null && document != null && !disposed) {
            context = new FormatContext(host);
            context.getLayoutSet().setFormatInfo(context);
            // the page count, not the context's next page index (which stays 0 while appending)
            context.setListener(i -> {
                if (listener != null && host.getDocumentView() != null) {
                    listener.pageFormatted(host.getDocumentView().getViewCount());
                }
            });
        }
        return context;
    }

    /** Formats the first page and starts background formatting; once per view. */
    public void start() {
        // context() may create the context here; the started flag keeps a second call from
        // formatting the first page again.
        if (!started && context() != null) {
            started = true;
            context.formatFirst();
        }
    }

    public void setFormatListener(FormatListener l) {
        listener = l;
    }

    /** The object that relayouts pages. */
    public DocumentRootView getPageLayout() {
        return this;
    }

    /** Reformats from the page holding offset. */
    public void relayout(int offset) {
        if (started && context != null) {
            context.reformatAt(offset);
        }
    }

    /** Pauses background formatting (typing). */
    public void markBusy() {
        if (context != null) {
            FieldBase.setBusy(context, true);
        }
    }

    public void markIdle() {
        if (context != null) {
            FieldBase.setBusy(context, false);
        }
    }

    /** The drawing overlay of drawing page index (0 body, 1 headers and footers). */
    public DrawingLayerView getLayerView(int index) {
        return layers.computeIfAbsent(index, i -> new DrawingLayerView(((XMLDocument) getDocument()).getDrawingPage(i)));
    }

    public void dispose() {
        if (document != null) {
            document.removeDocumentListener(this);
            document = null;
        }
        // The context is released before the view is marked disposed; a started view also clears
        // the host's document view.
        if (context != null) {
            context.dispose();
            context = null;
            if (started) {
                host.setDocumentView(null);
            }
        }
        disposed = true;
    }

    // model events

    public void onTreeChanged(ModelDocumentEvent e) {
        // Events arriving before the context exists are ignored; inserts and removals also bring
        // the caret back into view, attribute changes do not.
        if (context != null) {
            context.onInsertEvent(e);
            revealCaret();
        }
    }

    public void onNodeRemoved(ModelDocumentEvent e) {
        if (context != null) {
            context.onRemoveEvent(e);
            revealCaret();
        }
    }

    public void onNodeChanged(ModelDocumentEvent e) {
        if (context != null) {
            context.onUpdateEvent(e);
        }
    }

    /** After an edit the caret may have moved to another page: scroll it into view once layout is done. */
    private void revealCaret() {
        JTextComponent c = (JTextComponent) host;
        if (c.isFocusOwner()) {
            // Deferred, so the caret rectangle is taken after the context has handled the event.
            SwingUtilities.invokeLater(() -> {
                Rectangle r = modelToView(c.getCaretPosition(), false);
                if (r != null) {
                    c.scrollRectToVisible(r);
                }
            });
        }
    }

    // javax View

    private DocumentView view() {
        // Null before binding, after dispose, or while the host has no document view; each caller
        // has a fallback.
        return host != null && !disposed ? host.getDocumentView() : null;
    }

    private Rectangle allocation() {
        JTextComponent c = (JTextComponent) host;
        java.awt.Insets i = c.getInsets();
        return new Rectangle(i.left, i.top, c.getWidth() - i.left - i.right, c.getHeight() - i.top - i.bottom);
    }

    @Override
    public float getPreferredSpan(int axis) {
        DocumentView v = view();
        if (v == null) {
            return 0;
        }
        Dimension d = v.getPreferredSize(host.getZoom());
        return axis == X_AXIS ? d.width : d.height;
    }

    @Override
    public float getMinimumSpan(int axis) {
        // The minimum equals the preferred size, so the pane is never sized smaller than its
        // pages.
        return getPreferredSpan(axis);
    }

    @Override
    public int getResizeWeight(int axis) {
        return 1;
    }

    @Override
    public void paint(Graphics g, Shape a) {
        DocumentView v = view();
        if (v != null) {
            JTextComponent c = (JTextComponent) host;
            v.paint(g, a.getBounds(), host.getZoom(), c.getSelectionStart(), c.getSelectionEnd(), c.getSelectionColor());
        }
        // Overlays are painted after the pages, so drawings sit above the text.
        for (DrawingLayerView layer : layers.values()) {
            layer.paint((Graphics2D) g);
        }
    }

    @Override
    public Shape modelToView(int pos, Shape a, Position.Bias b) throws BadLocationException {
        // The offset equal to the document length is valid: it is the caret position after the
        // last character.
        if (pos < 0 || pos > getDocument().getLength()) {
            throw new BadLocationException("no such offset", pos);
        }
        DocumentView v = view();
        Rectangle r = v != null ? v.modelToView(pos, a.getBounds(), host.getZoom(), false) : null;
        // Without a document view, a 1 by 16 rectangle at the allocation's corner still gives the
        // caret a shape.
        return r != null ? r : new Rectangle(a.getBounds().x, a.getBounds().y, 1, 16);
    }

    @Override
    public int viewToModel(float x, float y, Shape a, Position.Bias[] bias) {
        bias[0] = Position.Bias.Forward;
        DocumentView v = view();
        // In header/footer edit mode, the document view maps points to header and footer text.
        boolean hf = host instanceof WriteEditorPane && ((WriteEditorPane) host).getEditMode().isHeaderFooter();
        int o = v != null ? v.viewToModel((int) x, (int) y, a.getBounds(), host.getZoom(), hf) : 0;
        // The result is clamped into [0, length], for example -3 becomes 0.
        return Math.max(0, Math.min(o, getDocument().getLength()));
    }

    /** The caret rectangle (or with anchor the left column edge of the line) of an offset in host pixels, or null. */
    public Rectangle modelToView(int offset, boolean anchor) {
        DocumentView v = view();
        // This variant uses the component's own area inside its insets instead of an allocation
        // passed in.
        return v != null ? v.modelToView(offset, allocation(), host.getZoom(), anchor) : null;
    }

    /** The section of the page holding offset. */
    public Element getPageSection(int offset) {
        DocumentView v = view();
        int i = v != null ? v.getPageIndex(offset) : -1;
        if (i >= 0) {
            return ((PageView) v.getView(i)).getPage().getContainer().getSection();
        }
        // Before layout reaches the offset, the paragraph's section node is used, else the root
        // element's first child.
        Element s = ((XMLDocument) getDocument()).getParagraphElement(offset).getSectionNode();
        return s != null ? s : host.getRootElement().getElement(0);
    }
}
