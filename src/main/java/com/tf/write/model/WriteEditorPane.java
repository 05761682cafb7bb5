/*
 * Editor pane for Write documents built on the text framework: the constructor installs an editor
 * kit, loads a locale template and gives the first paragraph a default page setup and default
 * fonts. Documents are read either at once or, when the new document reports pending objects, on
 * an AsyncLoadThread fed through pendingStream. Selection replacement moves its range around
 * fields, shapes, special characters and paragraph ends before it edits. The pane also hosts the
 * drawing engine: shape events are committed into the document's undo edits, new shapes are
 * inserted and groups are ungrouped inside begin/end edit pairs. Header/footer edit modes may
 * trigger a page relayout. An idle timer marks the root view busy or idle, and the format and
 * shape clipboards are static, so every pane shares them.
 */
package com.tf.write.model;

import com.tf.io.XFile;

import java.awt.AWTEvent;
import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Set;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JComponent;
import javax.swing.JToolTip;
import javax.swing.JViewport;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.text.Position;
import javax.swing.undo.CompoundEdit;

import org.xml.sax.SAXException;

import com.tf.common.api.AccessHelper;
import com.tf.common.control.EditorToolTip;
import com.tf.drawing.DrawingClipboard;
import com.tf.drawing.DrawingHost;
import com.tf.drawing.DrawingLayerView;
import com.tf.drawing.DrawingPage;
import com.tf.drawing.DrawingPool;
import com.tf.drawing.DrawingShape;
import com.tf.drawing.GraphicsExporter;
import com.tf.drawing.ShapeHandler;
import com.tf.drawing.ShapeSelectionManager;
import com.tf.drawing.TextBoxGroup;
import com.tf.drawing.TextModel;
import com.tf.drawing.handler.DefaultCreateHandler;
import com.tf.drawing.handler.DrawingHandlerManager;
import com.tf.drawing.handler.HandlerEvent;
import com.tf.drawing.handler.HandlerListener;
import com.tf.drawing.handler.ShapeChangeEvent;
import com.tf.drawing.handler.ShapeChangeListener;
import com.tf.drawing.ui.ObjectToolBar;
import com.tf.drawing.ui.dlg.FormatDialog;
import com.tf.drawing.ui.dlg.PropertyDialog;
import com.tf.drawing.undo.UndoSupport;
import com.tf.write.FormatCopyAction;
import com.tf.write.WriteEditor;
import com.tf.write.model.drawing.WriteDrawingHandlerManager;
import com.tf.write.model.field.FieldLocator;
import com.tf.write.model.field.FieldRange;
import com.tf.write.model.view5.DocumentRootView;
import com.tf.write.model.view5.PageMetrics;
import com.tf.write.model.view5.ViewHost;
import com.tf.writefilter.FilterHost;
import com.tf.writefilter.FilterState;
import com.tf.writefilter.drawing.DrawingKeys;
import com.tf.writefilter.drawing.RectTextModel;
import com.tf.writefilter.drawing.ShapeLayout;

/**
 * Editor component for Write documents.
 */
public class WriteEditorPane extends BaseEditorPane implements DrawingHost, HandlerListener, ShapeChangeListener,
        FilterHost, WriteEditor, ViewHost, ActionListener {
    private static final long serialVersionUID = 999360247228655224L;

    /**
     * Only stored and returned through getZoomLevel/setZoomLevel; the shape placement code in this
     * class converts units with getZoom() instead.
     */
    private int zoomLevel = 0;

    /**
     * View mode values accepted by setViewMode; they run in sequence from 0xa to 0xe.
     */
    public static final int VIEW_NORMAL = 0xa;

    public static final int VIEW_HEADER_FOOTER = 0xb;

    public static final int VIEW_FO = 0xc;

    public static final int VIEW_PAGE = 0xd;

    public static final int VIEW_WEB = 0xe;

    /**
     * Starts in header/footer view; the constructor switches blank panes to VIEW_WEB.
     */
    private int viewMode = VIEW_HEADER_FOOTER;

    /**
     * Compared against the new value in setEditMode, so the header/footer handling there runs only
     * on a real change of mode.
     */
    private EditMode editMode = EditMode.NORMAL;

    /** an undo manager for undo management in Write */
    private WriteUndoManager undoManager = new WriteUndoManager(this);

    /**
     * Only held for callers; nothing in this class reads it apart from isAutoFit.
     */
    private boolean autoFit = false;

    /**
     * Set once in the constructor. It chooses the blank template, skips the mouse handlers and
     * metadata reset, and suppresses the deferred init in addNotify.
     */
    private boolean blankDocument = false;

    private FilterState filterState = null;

    /**
     * Static, so a format copied in one pane is visible to every pane; clearClipboard nulls it for
     * all of them.
     */
    private static MutableWriteAttributes formatClipboard;

    /**
     * Static like formatClipboard; hasClipboardContent treats either clipboard being non-null as
     * content.
     */
    private static MutableWriteAttributes shapeClipboard;

    /**
     * Final and never null after construction; readDocument decodes incoming bytes with this
     * charset name.
     */
    private final String encoding;

    /**
     * A value of -1 means no guide; paintComponent draws a dashed horizontal line across the full
     * width only for values of 0 or more.
     */
    private int guideY = -1;

    /**
     * Shared by all panes; the dash array alternates 1-pixel dashes and gaps and ends with a
     * longer 3-pixel gap, giving a dotted guide line.
     */
    private static BasicStroke dashStroke = new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0.0f, new float[] { 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 3.0f }, 0.0f);

    /**
     * Guarded by synchronizing on the pane. loadDocumentInternal aborts and replaces it, so at
     * most one asynchronous load is tied to the pane at a time.
     */
    AsyncLoadStream pendingStream;

    // THE EDITOR KIT TO USE FOR I/O
    private BaseEditorKit editorKit;

    // a hashtable of type handlers
    private Hashtable typeHandlers;
    /**
     * Returned by getUIClassID so UIManager looks up the UI delegate under this key.
     */
    private static final String UI_CLASS_ID = "EditorPaneUI";

    boolean formatCopyActive = false;
    /**
     * Cached by getEditorContainer after the first successful ancestor search.
     */
    private com.tf.write.EditorContainer editorContainer = null;
    /**
     * Created lazily by getDrawingHandler, which registers the pane as listener once. release
     * removes the pane as handler listener and drops the reference.
     */
    private DrawingHandlerManager drawingHandler;
    /**
     * Toggled only by handlerInstalled/handlerUninstalled when the handler is a
     * DefaultCreateHandler; isDrawingMode reads it.
     */
    private boolean defaultCreateActive = false;
    /**
     * Created lazily by getAccessHelper with the container and document present at that moment,
     * and reused after that.
     */
    private AccessHelper accessHelper = null;
    /**
     * Fires {@link #actionPerformed(ActionEvent)} one second after the last key or move event.
     */
    private Timer idleTimer = new Timer(1000, this);

    /**
     * Constructor for WriteEditorPane.
     */
    public WriteEditorPane() {
        // A null encoding makes the three-argument constructor fall back to the platform default
        // from EncodingManager.
        this(null);
    }

    /**
     * Constructor for WriteEditorPane.
     */
    public WriteEditorPane(String encodingName) {
        this(encodingName, false);
    }

    /**
     * The order matters here. The editor kit must be installed before loadDefaultTemplate, because
     * loadDocumentInternal does nothing while editorKit is null, and completeInit runs last, once
     * the template document is in place.
     */
    public WriteEditorPane(String encodingName, boolean blank) {
        this.encoding = encodingName != null ? encodingName : com.tf.common.i18n.EncodingManager.getInstance().getDefaultEncoding();

        this.blankDocument = blank;
        if (blankDocument)
            viewMode = WriteEditorPane.VIEW_WEB;

        // Blank panes get no mouse listener at all, so they have no context menu, object click or
        // magnifier handling.
        if (!blank) {
            addMouseListener(mouseHandler);
            addMouseMotionListener(mouseHandler);

            mouseHandler.setContextMenuHandler(new ContextMenuHandler(this));

            mouseHandler.setObjectClickHandler(new ObjectClickHandler(this));

            mouseHandler.setMagnifierHandler(new MagnifierHandler(this));
        }

        // createEditorKit is overridable and is called from the constructor, so an override runs
        // before any subclass field initializers.
        setEditorKit(createEditorKit(blank));

        ((BasicTextUI) getTextUI()).insertNewKeyAction();

        // Making the pane a focus cycle root lets EditorFocusPolicy decide traversal among the
        // pane's child components.
        setFocusCycleRoot(true);
        setFocusTraversalPolicy(new EditorFocusPolicy(this));

        try {
            loadDefaultTemplate();

            // The template load replaced the document, so it is fetched again here rather than
            // kept from before the load.
            XMLDocument xmlDoc = (XMLDocument) getDocument();
            if (xmlDoc != null) {
                xmlDoc.getStyleSheet().bind(xmlDoc);

                if (getDocument() instanceof WriteDocument) {
                    // set up the very first paragraph
                    SimpleWriteAttributes ws = new SimpleWriteAttributes();

                    // The page setup defaults follow the UI language id and are applied to offset
                    // 0, length 1, which is the first paragraph of the fresh document.
                    int lid = com.tf.common.i18n.LocaleUtil.getLanguageId();
                    WriteConstants.setPageSetup(ws, PageSetup.createDefault(lid));

                    xmlDoc.setParagraphAttributes(0, 1, ws, false, true, false);

                    // One font name from the language id is written both to the default-fonts
                    // entry and to the Normal style. Only the slot for the language's script class
                    // is set: East Asian, complex script, or the ASCII and high-ANSI pair for
                    // everything else.
                    String fontName = com.tf.common.font.FontUtil.getDefaultFontName(com.tf.common.i18n.LocaleUtil.getLanguageId());
                    WriteStyleSheet styleSheet = xmlDoc.getStyleSheet();
                    StyleEntry def = styleSheet.getEntry("\\DefaultFonts\\default");
                    StyleEntry normal = styleSheet.getStyle("Normal");

                    if (com.tf.common.i18n.LocaleUtil.isEastAsian(com.tf.common.i18n.LocaleUtil.getLanguageId())) {
                        def.setValue(WriteConstants.EAST_ASIAN_FONT, fontName, false);
                        normal.setValue(WriteConstants.EAST_ASIAN_FONT, fontName, false);
                    } else if (com.tf.common.i18n.LocaleUtil.isComplexScript(com.tf.common.i18n.LocaleUtil.getLanguageId())) {
                        def.setValue(WriteConstants.COMPLEX_SCRIPT_FONT, fontName, false);
                        normal.setValue(WriteConstants.COMPLEX_SCRIPT_FONT, fontName, false);
                    } else {
                        def.setValue(WriteConstants.ASCII_FONT, fontName, false);
                        def.setValue(WriteConstants.HIGH_ANSI_FONT, fontName, false);
                        normal.setValue(WriteConstants.ASCII_FONT, fontName, false);
                        normal.setValue(WriteConstants.HIGH_ANSI_FONT, fontName, false);
                    }
                    ((WriteDocument) getDocument()).setModified(false);
                } else {
                    Thread.dumpStack();
                }
            }
        } catch (SAXException e) {
            // A template parse failure is only logged; construction goes on with whatever document
            // the kit holds.
            com.tf.common.debug.Debug.error(com.tf.common.debug.DebugCategory.WRITE, e.getMessage(), e);
        }

        if (com.tf.common.util.PlatformUtil.needsDoubleBuffering())
            RepaintManager.currentManager(this).setDoubleBufferingEnabled(true);

        ((FormattedEditorKit) getEditorKit()).completeInit();
    }

    /**
     * Release all references <br>
     * CALL THIS METHOD ONLY WHEN THIS IS ABOUT TO GO AWAY
     */
    public void release() {
        // The timer is stopped first so no idle callback reaches a pane whose UI is being torn
        // down.
        idleTimer.stop();
        // Each handler is detached before the mouse listener is removed, and the field is nulled
        // so a second release skips this block.
        if (mouseHandler != null) {
            mouseHandler.setContextMenuHandler(null);
            mouseHandler.setObjectClickHandler(null);
            mouseHandler.setMagnifierHandler(null);
            removeMouseListener(mouseHandler);
            removeMouseMotionListener(mouseHandler);
            mouseHandler = null;
        }
        // deinstall lets the kit drop its hooks into this pane before the reference is cleared.
        if (editorKit != null) {
            editorKit.deinstall(this);
            editorKit = null;
        }
        undoManager = null;
        filterState = null;

        if (drawingHandler != null) {
            drawingHandler.removeListener(this);
        }
        drawingHandler = null;

        if (documentHandler != null) {
            documentHandler.setDocument(null);
        }
        documentHandler = null;

        // The root view is disposed while the UI is still installed, because getRootView needs the
        // UI; only then is the UI uninstalled and cleared.
        if (getTextUI() != null) {
            getTextUI().getRootView(this).dispose();
            getTextUI().uninstallUI(this);
            setTextUI(null);
        }
        
        removeAll();
    }

    /**
     * Clipboard for the format copy
     * 
     * @return
     */
    public MutableWriteAttributes getFormatClipboard() {
        // Returns the static clipboard, which every pane shares.
        return formatClipboard;
    }

    /**
     * Clipboard for the format copy
     */
    public void setFormatClipboard(MutableWriteAttributes attrs) {
        formatClipboard = attrs;
    }

    /**
     * get shape clipboard
     * 
     * @return
     */
    public MutableWriteAttributes getShapeClipboard() {
        return shapeClipboard;
    }

    /**
     * set shape clipboard
     */
    public void setShapeClipboard(MutableWriteAttributes attrs) {
        shapeClipboard = attrs;
    }

    /**
     * Starts at -1 and is only stored and returned here.
     */
    private int anchorOffset = -1;

    /**
     * get Anchor Offset.
     * 
     * @return
     */
    public int getAnchorOffset() {
        return anchorOffset;
    }

    /**
     * set Anchor Offset.
     */
    public void setAnchorOffset(int anchorOffset) {
        this.anchorOffset = anchorOffset;
    }

    @Override
    public void paintComponent(Graphics g) {

        // The guide is painted after the normal content so that it lies on top of the text.
        super.paintComponent(g);
        if (guideY >= 0) {
            Graphics2D g2D = (Graphics2D) g;
            g2D.setStroke(dashStroke);
            g2D.drawLine(0, guideY, getWidth(), guideY);
        }
    }

    public int getZoomLevel() {
        return this.zoomLevel;
    }

    public void setZoomLevel(int zoomLevel) {
        this.zoomLevel = zoomLevel;
    }

    /**
     * Hiding the guide sets it to -1 whatever value is passed, and a repaint is requested in both
     * cases.
     */
    public void setGuideY(int guideY, boolean isVisible) {
        if (isVisible) {
            this.guideY = guideY;
        } else {
            this.guideY = -1;
        }
        repaint();
    }

    @Override
    public void addNotify() {
        super.addNotify();
        // The deferred init is posted to the event thread after the peer exists; blank panes never
        // get it.
        if (!blankDocument)
            SwingUtilities.invokeLater(new DeferredInitTask(this, this));
    }

    /**
     * Loads the locale's template (or the blank template) into the editor.
     */
    private void loadDefaultTemplate() throws SAXException {
        // The template is searched in a fixed order. For locale ko_KR a non-blank pane tries
        // WriteTemplate_ko_KR.wot, then WriteTemplate_ko.wot, then WriteTemplate_en.wot, and
        // finally the built-in DefaultTemplate XML encoded as UTF-8. A blank pane tries blank.wot
        // first and falls back to the language template if that resource is absent.
        try {
            Locale locale = com.tf.common.i18n.LocaleUtil.getLocale();
            InputStream is = null;
            String template = null;

            if (blankDocument)
                template = "/com/tf/write/wot/blank.wot";
            else
                template = "/com/tf/write/wot/WriteTemplate_" + locale + ".wot";

            is = getClass().getResourceAsStream(template);

            if (is == null) {
                String lang = locale.getLanguage();
                template = "/com/tf/write/wot/WriteTemplate_" + lang + ".wot";
                is = getClass().getResourceAsStream(template);

                if (is == null) {
                    is = getClass().getResourceAsStream("/com/tf/write/wot/WriteTemplate_en.wot");
                }
            }

            InputStream in = null;
            if (is != null) {
                // The template is read fully into memory, and try-with-resources closes both the
                // buffered stream and the resource stream before parsing starts.
                try (BufferedInputStream bis = new BufferedInputStream(is)) {
                    in = new ByteArrayInputStream(bis.readAllBytes());
                }
            } else { // is is null
                in = new ByteArrayInputStream(DefaultTemplate.getXml().getBytes("UTF-8"));
            }
            loadTemplate(in);

            // For real documents the template's metadata is reset: empty title and subject, the
            // preference user name as author, revision 1, zero editing time, creation date now,
            // and no last author.
            if (blankDocument == false) {
                MutableWriteAttributes sAttr = ((XMLDocument) getDocument()).getDocumentProperties();

                WriteConstants.setTitle(sAttr, "");
                WriteConstants.setSubject(sAttr, "");
                WriteConstants.setAuthor(sAttr, com.tf.common.manager.PreferenceManager.getInstance().getUserName());
                WriteConstants.setRevision(sAttr, 1);
                WriteConstants.setEditingTime(sAttr, 0);
                WriteConstants.setCreated(sAttr, com.tf.common.util.DateUtil.format(new Date()));
                sAttr.removeAttribute(WriteConstants.LAST_AUTHOR);
            }

        } catch (UnsupportedEncodingException uee) {
            com.tf.common.debug.Debug.error(com.tf.common.debug.DebugCategory.WRITE, uee.getMessage(), uee);
        } catch (IOException ioe) {
            com.tf.common.debug.Debug.error(com.tf.common.debug.DebugCategory.WRITE, ioe.getMessage(), ioe);
        }
    }

    /**
     * Loads the new Write document into the editor.
     * 
     * @param stream
     *      InputStream from a file.
     * @param file
     *      XFile associated with the stream.
     * @throws IOException
     *      throws when file is null or reading fails
     */
    public boolean loadDocument(InputStream stream, XFile file) throws IOException {
        // A null file is rejected before anything changes. The view scrolls to the top, and the
        // stream is read only when the file differs from the one in the document's "stream"
        // property. When the same file is already loaded, nothing is read and false is returned
        // without a property change.
        if (file == null) {
            throw new IOException("invalid file, file is null");
        }
        XFile oldFile = getFile();
        scrollRectToVisible(new Rectangle(0, 0, 1, 1));
        boolean success = false;

        if ((oldFile == null) || !oldFile.equals(file)) {
            // readDocument either returns true or throws, so success here means the read
            // completed.
            success = readDocument(stream);
            stream.close();
        }

        if (success) {
            firePropertyChange("file", oldFile, file);
            return true;
        }
        return false;
    }

    /**
     * The stream is decoded with the pane's encoding and read as text into the current document at
     * offset 0. beginEdit/endEdit bracket the whole read as one edit, and endEdit sits in finally
     * so it still runs when reading throws.
     */
    public boolean readDocument(InputStream stream) throws IOException {
        BufferedInputStream in = new BufferedInputStream(stream);
        ((XMLDocument) getDocument()).beginEdit(getSelectionStart());
        
        try {
            if (editorKit != null) {
                try {
                    ((TextEditorKit) editorKit).readText(new InputStreamReader(in, encoding), getDocument(), 0);
                } catch (InvalidOffsetException ex) {
                    com.tf.common.debug.Debug.error(com.tf.common.debug.DebugCategory.WRITE, ex.getMessage(), ex);
                }
            }
        } finally {
            if (in != null) {
                in.close();
            }
            
            ((XMLDocument) getDocument()).endEdit();
        }

        return true;
    }

    /**
     * Loads the template file into the editor.
     * 
     * @param stream
     *      InputStream to read from.
     * @throws IOException
     *      Any of the usual Input/Output related exceptions.
     */
    public void loadTemplate(InputStream stream) throws IOException, SAXException {
        // Read the document.
        loadDocumentInternal(stream, null, null);
    }

    /**
     * Loads a document together with OLE and drawing data into the editor.
     * 
     * @param stream
     *      InputStream to read from.
     * @param options
     *      hashtable which contains ole data
     * @throws IOException
     *      Any of the usual Input/Output related exceptions.
     */
    public void loadWithOptions(InputStream stream, Hashtable options, DrawingPool vmlOptions) throws IOException, SAXException {
        loadDocumentInternal(stream, options, vmlOptions);
    }

    /**
     * A fresh document comes from the kit, and its style sheet is adopted when it has one. The OLE
     * pool is taken from the "OleObjectPool" key of options. A DrawingPool, when given, is
     * attached and marked as used.
     */
    private void loadDocumentInternal(InputStream stream, Hashtable options, DrawingPool vmlOptions) throws IOException, SAXException {
        if (editorKit != null) {
            TextDocument doc = editorKit.createDocument(getContentType());
            if (((XMLDocument) doc).getStyleSheet() != null) {
                setStyleSheet(((XMLDocument) doc).getStyleSheet());
            }

            if (options != null) {
                // if the options has ole data pool, pass it to doc.
                com.tf.ole.compatibility.OleObjectPool oleObjectPool = (com.tf.ole.compatibility.OleObjectPool) options.get("OleObjectPool");
                ((XMLDocument) doc).setOleObjectPool(oleObjectPool);
            }
            if (vmlOptions != null) {
                // if the options has drawing data pool, pass it to doc.
                ((XMLDocument) doc).setDrawingPool(vmlOptions);
                ((XMLDocument) doc).setDrawingPoolUsed(true);
            }

            // Any earlier asynchronous load is aborted under the pane's lock before a new one may
            // start, so two loads never feed the same pane.
            synchronized (this) {
                if (pendingStream != null) {
                    pendingStream.abort();
                    pendingStream = null;
                }
            }

            // documents with pending objects are loaded on a separate thread
            if (doc instanceof WriteDocument) {
                // With pending objects, the empty document is shown first and the stream is handed
                // to AsyncLoadThread together with the count, and the method returns at once.
                // Otherwise the stream is read completely before setDocument, so the pane shows
                // only a fully read document.
                int num = ((WriteDocument) doc).getPendingObjectCount();
                if (num > 0) {
                    com.tf.common.debug.Debug.info(com.tf.common.debug.DebugCategory.WRITE, "------------load async");
                    setDocument(doc);
                    synchronized (this) {
                        pendingStream = new AsyncLoadStream(stream);
                        new AsyncLoadThread(this, doc, pendingStream, num).start();
                    }
                    return;
                }
            }

            com.tf.common.debug.Debug.debug(com.tf.common.debug.DebugCategory.WRITE, "--------------load sync");
            readInto(stream, doc);
            setDocument(doc);
        }
    }

    /**
     * Reads the stream into the given document.
     * 
     * @param stream
     *      InputStream to read from.
     * @param doc
     *      Generic document.
     * @throws IOException
     *      Any of the usual Input/Output related exceptions.
     */
    private void readInto(InputStream stream, TextDocument doc) throws IOException, SAXException {
        // A bad offset is turned into an IOException carrying only its message, so callers handle
        // a single failure type.
        try {
            editorKit.read(stream, doc, 0);
        } catch (InvalidOffsetException ex) {
            throw new IOException(ex.getMessage());
        }
    }

    /**
     * get the default character encoding
     * 
     * @return the default character encoding
     */
    public String getEncoding() {
        return encoding;
    }

    /**
     * Gets the file that is associated with this document.
     * 
     * @return XFile object.
     */
    public XFile getFile() {
        // The file is kept as the document's "stream" property, so it changes whenever the
        // document is replaced.
        return (XFile) getDocument().getProperty("stream");
    }

    /**
     * Gets the class ID for the UI.
     * 
     * @return EditorPaneUI
     * @see JComponent#getUIClassID
     */
    @Override
    public String getUIClassID() {
        return UI_CLASS_ID;
    }

    /**
     * Creates the editor kit used for reading and writing.
     * 
     * @param blank
     *      whether the pane holds a blank document.
     * @return The editor kit.
     */
    protected BaseEditorKit createEditorKit(boolean blank) {
        // WriteEditorKit receives the blank flag, so blank and normal panes get differently
        // configured kits.
        return new WriteEditorKit(blank);
    }

    /**
     * Gets the current editor kit for handling content.
     * 
     * @return The current editor.
     */
    public BaseEditorKit getEditorKit() {
        return editorKit;
    }

    /**
     * Returns the content type of the current editor kit, or null if there is none.
     */
    public final String getEditorKitName() {
        return editorKit != null ? editorKit.getContentType() : null;
    }

    /**
     * Sets the currently installed kit for handling content.
     * 
     * @param kit
     *      The editor kit.
     */
    public void setEditorKit(BaseEditorKit kit) {
        // The old kit is deinstalled only when a different kit replaces it, and the new one is
        // installed before the "editorKit" property change fires. As with any Swing property
        // change, no event is sent when old and new are equal and non-null.
        BaseEditorKit old = this.editorKit;
        if (old != null && old != kit)
            old.deinstall(this);
        this.editorKit = kit;
        if (this.editorKit != null)
            this.editorKit.install(this);
        firePropertyChange("editorKit", old, kit);
    }

    /**
     * Registers an editor kit for the given type.
     */
    public void registerEditorKit(String type, BaseEditorKit kit) {
        // The table is created lazily with capacity 3. Only this method writes it, and paramString
        // reads it.
        if (typeHandlers == null) {
            typeHandlers = new Hashtable<>(3);
        }
        typeHandlers.put(type, kit);
    }

    /**
     * Replaces the currently selected content with new content represented by the given string. If there is no
     * selection this amounts to an insert of the given text. If there is no replacement text, this amounts to a
     * removal of the current selection.
     * 
     * @param content
     *      The content to replace the selection.
     */
    @Override
    public void replaceSelection(String content) {
        // Plain replacement does not notify input listeners; typed text goes through
        // replaceSelectionWith with true.
        replaceSelectionWith(content, false);
    }

    /**
     * Replaces the currently selected content with new content represented by the given string. If there is no
     * selection this amounts to an insert of the given text. If there is no replacement text, this amounts to a
     * removal of the current selection.
     * 
     * @param content
     *      The content to replace the selection.
     * @param isInputText
     *      If true, input listeners are notified of the inserted text.
     */
    public void replaceSelectionWith(String content, boolean isInputText) {
        // A read-only pane gives look-and-feel error feedback and leaves the document untouched.
        if (!isEditable()) {
            UIManager.getLookAndFeel().provideErrorFeedback(this);
            return;
        }

        // Kits other than WriteEditorKit use the superclass replacement without any of the field
        // or shape adjustments below.
        BaseEditorKit kit = getEditorKit();
        if (kit instanceof WriteEditorKit) {
            XMLDocument xmlDoc = (XMLDocument) getDocument();
            Position pos = null;
            try {
                TextDocument doc = getDocument();
                TextCaret selection = getTextCaret();
                // The range is ordered regardless of the caret's direction; for example dot 12 and
                // mark 5 give p0 5 and p1 12.
                int p0 = Math.min(selection.getDot(), selection.getMark());
                int p1 = Math.max(selection.getDot(), selection.getMark());

                // Stored markers
                MarkedRange[] markedRanges = getMarkedRanges();
                int startOffset = getSelectionStart();
                Set markers = null;

                // Markers are saved before the edit when a newline is inserted or when marked
                // ranges exist. They are restored only when content is non-null and something was
                // saved.
                if ((content != null && content.equals("\n")) || (markedRanges != null && markedRanges.length > 0)) {
                    markers = MarkerUtil.saveMarkers(markedRanges, startOffset, (XMLDocument) doc);
                }

                // beginEdit is started only for non-null content, matching the same test before
                // endEdit in the finally block. A selection uses beginSelectionEdit so the
                // selection is recorded with the edit.
                if (content != null) {
                    if (p0 != p1) {
                        xmlDoc.beginSelectionEdit(selection);
                    } else
                        xmlDoc.beginEdit(p0);
                }

                // When p0 is on a floating shape inside a field, the range snaps to the field. For
                // a field spanning 10 to 16 with the shape at 12, a caret at 12 becomes 10..10, a
                // one-character selection 12..13 becomes 10..16, and longer selections are left
                // alone.
                if (xmlDoc.getShapeElement(p0) != null) {
                    DrawingShape shape = WriteConstants.getShape(xmlDoc.getDrawingElement(p0).getAttributes());
                    if (shape != null && (shape.getProperty(DrawingKeys.LAYOUT) == null || !((ShapeLayout) shape.getProperty(DrawingKeys.LAYOUT)).isInline())) {
                        FieldRange wpos = FieldLocator.findField(p0, xmlDoc);
                        if (wpos != null) {
                            if (p0 == p1) {
                                p0 = wpos.start;
                                p1 = wpos.start;
                                setSelectionStart(p0);
                                setSelectionEnd(p1);
                            } else if (p0 + 1 == p1) {
                                p0 = wpos.start;
                                p1 = wpos.end;
                                setSelectionStart(p0);
                                setSelectionEnd(p1);
                            }
                        }
                    }
                }

                Element fieldChar = xmlDoc.getElement(p0, XML.Tag.FIELD_CHAR);
                // For a caret on a field-end character, the field is located, and when the
                // character at its separator offset is a field begin at exactly p0, the caret is
                // moved to the field start so the text goes before the field.
                if ((p0 == p1) && fieldChar != null && WriteConstants.isFieldEnd(fieldChar.getAttributes())) {
                    FieldRange wpos = FieldLocator.findField(fieldChar.getStartOffset(), xmlDoc);
                    if (wpos != null && wpos.start >= 0 && wpos.end > 0) {
                        Element separatorChar = xmlDoc.getElement(wpos.getSeparatorOffset(), XML.Tag.FIELD_CHAR);
                        if (separatorChar != null) {
                            boolean bFound = WriteConstants.isFieldBegin(separatorChar.getAttributes());
                            if (bFound && (wpos.getSeparatorOffset() == p0)) {
                                p0 = wpos.start;
                                p1 = wpos.start;
                                setSelectionStart(p0);
                                setSelectionEnd(p1);
                            }
                        }
                    }
                }

                // if the selection ends at the start of the next paragraph inside the same run,
                // leave the paragraph end out of the selection
                if (p0 != p1) {
                    // Example: selecting 5..9 inside a single run that is the paragraph's last
                    // child, where the next paragraph starts at 9, shrinks the range to 5..8 and
                    // reselects it.
                    Element run = xmlDoc.getRunElement(p0);
                    if (run == xmlDoc.getRunElement(p1)) {
                        Element nextParagraph = xmlDoc.getBranchElement(p1);
                        if (nextParagraph != null && p1 == nextParagraph.getStartOffset()) {
                            Element paragraph = run.getParentElement();
                            if (paragraph.getElementIndex(p0) == (paragraph.getElementCount() - 1)) {
                                p1 = p1 - 1;
                                select(p0, p1);
                            }
                        }
                    }
                }

                // Each of the next trims drops the last character when p1 reaches the end of the
                // element found at p0 (for a leaf, only where that is the paragraph's end). This
                // keeps that element's closing character out of the replace.
                Element paragraph = xmlDoc.getBranchElement(p0);
                if (paragraph != null) {
                    int elemIndex = paragraph.getElementIndex(p0);
                    Element leaf = paragraph.getElement(elemIndex);
                    if (leaf != null) {
                        // Example: if the leaf at p0 spans 20..25 and the paragraph also ends at
                        // 25, a selection ending at 25 is cut to 24, which keeps the paragraph
                        // mark.
                        if (leaf.getEndOffset() == p1 && p1 == paragraph.getEndOffset())// if there is only one last char is the leaf
                            p1 = p1 - 1;
                    }
                }

                // These trims are applied one after another, so one range can lose a character at
                // several steps.
                Element specChar = xmlDoc.getElement(p0, XML.Tag.SPECIAL_CHAR);
                if (specChar != null) {
                    if (p1 == specChar.getEndOffset())// if there is only one last char is a special char
                        p1 = p1 - 1;
                }

                Element styleElement = xmlDoc.getElement(p0, XML.Tag.PARAGRAPH_STYLE);
                if (styleElement != null) {
                    // The heading's last character is trimmed only when the paragraph style has a
                    // header style; ordinary styled paragraphs keep their full range.
                    if (p1 == styleElement.getEndOffset())// if the last char is a heading's end
                        if (WriteConstants.getHeaderStyle(styleElement.getAttributes()) != null)
                            p1 = p1 - 1;
                }

                // Inside a special container, the first marked range decides the range. If it
                // exactly covers a special character, the replace covers that character minus its
                // last offset and the markers are cleared. If only the ends match, as with
                // shift+arrow selection, only p1 is trimmed.
                Element container = xmlDoc.getElement(p0, XML.Tag.SPECIAL_CONTAINER);
                if (container != null && markedRanges != null && markedRanges.length > 0) {
                    Element elSpecChar = xmlDoc.getSpecialCharElement(markedRanges[0].getStart());
                    if (elSpecChar != null) {
                        if (elSpecChar.getStartOffset() == markedRanges[0].getStart() && elSpecChar.getEndOffset() == markedRanges[0].getEnd()) {
                            p0 = elSpecChar.getStartOffset();
                            p1 = elSpecChar.getEndOffset() - 1;
                            clearMarkers();
                        } else if (elSpecChar.getEndOffset() == markedRanges[0].getEnd())// e.g. selecting by shift + arrow key
                            p1 = elSpecChar.getEndOffset() - 1;
                    }
                }

                // For a selection, a Position is created at p1 before anything is removed, so the
                // caret can follow the end of the range after the offsets shift. Removal listeners
                // are told before the document replace runs.
                if (doc instanceof WriteDocument) {
                    if (p0 != p1) {
                        pos = xmlDoc.createPosition(p1);
                        EditNotifier.notifyRemoval(this, p0, p1 - p0);
                        ((WriteDocument) doc).replace(p0, p1 - p0, content, ((FormattedEditorKit) kit).getInputAttributes(),
                                isInputText);
                    } else {
                        ((WriteDocument) doc).replace(p0, p1 - p0, content, ((FormattedEditorKit) kit).getInputAttributes(),
                                isInputText);
                    }
                } else {
                    // Other documents remove and insert separately; an empty or null content
                    // amounts to a removal only.
                    if (p0 != p1) {
                        pos = xmlDoc.createPosition(p1);
                        doc.remove(p0, p1 - p0);
                    }

                    if (content != null && content.length() > 0)
                        doc.insertString(p0, content, ((FormattedEditorKit) kit).getInputAttributes(), isInputText);
                }

                if (content != null && markers != null && markers.size() > 0)
                    MarkerUtil.restoreMarkers((XMLDocument) doc, startOffset, markers);
            } catch (InvalidOffsetException ex) {
                // A bad offset gives error feedback; the finally block still restores the caret
                // and closes the edit.
                UIManager.getLookAndFeel().provideErrorFeedback(this);
            } finally {
                // The caret collapses to the tracked end position, which has moved with the edit.
                if (pos != null)
                    select(pos.getOffset(), pos.getOffset());
                if (content != null)
                    xmlDoc.endEdit();

                // Input listeners get the offset just before the current selection start together
                // with the content, even when an exception ended the edit.
                if (isInputText)
                    InputNotifier.fireInput(this, (getSelectionStart() - 1), content);
            }
        } else {
            super.replaceSelection(content);
        }
    }

    public static void initializeClass(String className, String functionName) {
        // Passes the current thread's context class loader to the three-argument overload.
        initializeClass(className, functionName, Thread.currentThread().getContextClassLoader());
    }

    public static void initializeClass(String className, String functionName, ClassLoader classLoader) {
    }

    /**
     * Gets the preferred size. This is changed to support line wrapping.
     * 
     * @return the preferred size
     */
    @Override
    public Dimension getPreferredSize() {
        // Example: inside a 400-pixel viewport with a UI minimum width of 600, the preferred width
        // becomes 600 so the viewport scrolls horizontally. A viewport width of 0, before layout,
        // is ignored.
        Dimension d = super.getPreferredSize();

        // Use the minimum width as preferred width when the viewport is narrower.
        if (getParent() instanceof JViewport) {
            JViewport port = (JViewport) getParent();
            TextUI ui = getTextUI();
            if (ui == null) {
                return d;
            }
            int prefWidth = d.width;
            int prefHeight = d.height;

            if (!getScrollableTracksViewportWidth()) {
                int w = port.getWidth();
                Dimension min = ui.getMinimumSize(this);
                if ((w != 0) && (w < min.width)) {
                    prefWidth = min.width;
                }
            }

            if (prefWidth != d.width || prefHeight != d.height) {
                d = new Dimension(prefWidth, prefHeight);
            }
        }
        return d;
    }

    /**
     * Replaces the document content with the given text.
     * 
     * @param t
     *      the new text to be set
     */
    @Override
    public void setText(String t) {
        // The whole document is cleared first, so null or empty text leaves it empty. If reading
        // fails, feedback is given and the document may stay cleared.
        try {
            TextDocument doc = getDocument();
            doc.remove(0, doc.getLength());
            if (t == null || t.equals(""))
                return;

            StringReader r = new StringReader(t);
            getEditorKit().readText(r, doc, 0);
        } catch (IOException | InvalidOffsetException e) {
            UIManager.getLookAndFeel().provideErrorFeedback(this);
        }
    }

    /**
     * Gets the text content associated with this pane.
     * 
     * @return the text
     */
    @Override
    public String getDocumentText() {
        // The text comes from the pane's write() into a StringWriter; an IOException returns null
        // rather than partial text.
        String txt = null;
        try {
            StringWriter buf = new StringWriter();
            write(buf);
            txt = buf.toString();
        } catch (IOException ioe) {
            txt = null;
        }
        return txt;
    }

    @Override
    public boolean getScrollableTracksViewportWidth() {
        // The pane follows the viewport width whenever the viewport is at least the UI's minimum
        // width, and with no UI it never tracks.
        if (getParent() instanceof JViewport) {
            JViewport port = (JViewport) getParent();
            TextUI ui = getTextUI();
            if (ui == null) {
                return false;
            }
            int w = port.getWidth();
            Dimension min = ui.getMinimumSize(this);
            if (w >= min.width) {
                return true;
            } else {
                Dimension max = ui.getMaximumSize(this);
                if (w >= min.width && w <= max.width) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean getScrollableTracksViewportHeight() {
        // The height is tracked only while the viewport height lies between the UI's minimum and
        // maximum heights, both inclusive.
        if (getParent() instanceof JViewport) {
            JViewport port = (JViewport) getParent();
            TextUI ui = getTextUI();
            if (ui == null) {
                return false;
            }
            int h = port.getHeight();
            if (h >= ui.getMinimumSize(this).height && h <= ui.getMaximumSize(this).height) {
                return true;
            }
        }
        return false;
    }

    /*
     * Serializes this object
     */
    private void writeObject(ObjectOutputStream s) throws IOException {
        s.defaultWriteObject();
    }

    @Override
    protected String paramString() {
        // Missing kit or handler table show as empty strings rather than "null".
        String kitString = (editorKit != null ? editorKit.toString() : "");
        String typeHandlersString = (typeHandlers != null ? typeHandlers.toString() : "");

        return super.paramString() + ",kit=" + kitString + ",typeHandlers=" + typeHandlersString;
    }

    /**
     * Returns the document of this pane.
     */
    public StyledWriteDocument getWriteDocument() {
        return (StyledWriteDocument) getDocument();
    }

    /**
     * Returns the character attributes at the caret.
     */
    public WriteAttributes getCharacterAttributes() {
        // Attributes come from the character element at the caret offset; null is returned when
        // there is none.
        Element elem = getWriteDocument().getCharacterElement(getCaretOffset());

        if (elem != null) {
            return elem.getAttributes();
        }
        return null;
    }

    /**
     * Assigns the character attributes.
     * 
     * @param includeDefaultAttrs
     */
    public void setCharacterAttributes(WriteAttributes attr, boolean includeDefaultAttrs) {
        // With a selection the attributes go to the document. Without one they are merged into the
        // kit's input attributes, which apply to the next typed text. When includeDefaultAttrs is
        // true the input set is emptied first, since removing a set from itself removes all its
        // entries.
        int p0 = getSelectionStart();
        int p1 = getSelectionEnd();
        if (p0 != p1) {
            getWriteDocument().setCharacterAttributes(p0, p1 - p0, attr, includeDefaultAttrs);
        } else {
            MutableWriteAttributes input = getFormatCopyTarget();
            if (includeDefaultAttrs) {
                input.removeAttributes(input);
            }
            input.addAttributes(attr);
        }
    }

    /**
     * Returns the paragraph attributes at the caret.
     */
    public WriteAttributes getParagraphAttributes() {
        Element elem = getWriteDocument().getParagraphElement(getCaretOffset());

        if (elem != null) {
            return elem.getAttributes();
        }
        return null;
    }

    /**
     * Assigns the paragraph attributes.
     */
    public void setParagraphAttributes(WriteAttributes attr, boolean includeDefaultAttrs) {
        int p0 = getSelectionStart();
        int p1 = getSelectionEnd();
        // Paragraph attributes are applied even for an empty selection (length 0), leaving it to
        // the document to pick the paragraph at p0.
        getWriteDocument().setParagraphAttributes(p0, p1 - p0, attr, includeDefaultAttrs);
    }

    /**
     * Returns the input attributes of the editor kit.
     * 
     * @return the input attributes
     */
    public MutableWriteAttributes getFormatCopyTarget() {
        // The kit's live input attribute set is returned, so changing it changes what typing
        // inserts next.
        return getFormattedEditorKit().getInputAttributes();
    }

    /**
     * Returns the editor kit cast to FormattedEditorKit.
     * 
     * @see #getEditorKit()
     * @return editor kit as a FormattedEditorKit
     */
    protected final FormattedEditorKit getFormattedEditorKit() {
        return (FormattedEditorKit) getEditorKit();
    }

    /**
     * Returns true if either the formatClipboard of the shapeClipboard, or both, contain data.
     * 
     * @return true if either the formatClipboard of the shapeClipboard, or both, contain data.
     */
    public boolean hasClipboardContent() {
        return (formatClipboard != null || shapeClipboard != null);
    }

    /** CLEARS THE CLIPBOARDS AND DISABLES THE FORMAT COPY BUTTON. */
    public void clearClipboard() {
        // See if there is anything to clear, if there isn't, then just return
        if (hasClipboardContent() == false) {
            // With nothing to clear, the FormatCopy action and the mouse event are left untouched.
            return;
        }

        // Clear both of the clipboards
        formatClipboard = null;
        // Both clipboards are static, so clearing them here empties them for every pane.
        shapeClipboard = null;

        ((FormatCopyAction) getEditorContainer().getActionTable().get("FormatCopy")).setActive(false);

        // POST A MOUSE_MOVED EVENT TO THE SYSTEM QUEUE
        MouseEvent fake = new MouseEvent(this, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, getMouseTracker().x, getMouseTracker().y, 0, false);
        Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(fake);

        setFormatCopyActive(false);
    }

    /** UPDATES THE STATE OF THE FORMAT COPY COMPONENT */
    public void updateFormatCopyState() {
        ((FormatCopyAction) getEditorContainer().getActionTable().get("FormatCopy")).setActive(hasClipboardContent());
    }

    /**
     * Method setFormatCopyActive.
     * 
     * @param active
     */
    public void setFormatCopyActive(boolean active) {
        formatCopyActive = active;
    }

    /**
     * Method isFormatCopyActive.
     * 
     * @return boolean
     */
    public boolean isFormatCopyActive() {
        return formatCopyActive;
    }

    /**
     * Method setViewMode.
     * 
     * @param newViewMode
     */
    public void setViewMode(int newViewMode) {
        // Listeners get "viewmode" with boxed old and new values; equal values send no event.
        int oldViewMode = getViewMode();
        viewMode = newViewMode;
        firePropertyChange("viewmode", new Integer(oldViewMode), new Integer(viewMode));
    }

    /**
     * Method getViewMode.
     * 
     * @return int
     */
    public int getViewMode() {
        return viewMode;
    }

    /**
     * Method setEditMode.
     * 
     * @param newEditMode
     */
    public void setEditMode(EditMode newEditMode) {
        // Nothing happens when the mode is unchanged. Entering or leaving header/footer toggles
        // container mode 6 when a container exists.
        EditMode oldEditMode = editMode;
        editMode = newEditMode;

        if (oldEditMode != editMode) {
            if (oldEditMode.isHeaderFooter() || editMode.isHeaderFooter()) {
                com.tf.write.EditorContainer we = getEditorContainer();
                if (we != null) {
                    we.setModeEnabled(6, editMode.isHeaderFooter());
                }
            }

            boolean relayoutDone = false;

            // if the mode has switched from the header/footer mode to normal mode or reverse,
            // relayout when an empty header/footer no longer fits in its margin
            if (oldEditMode.isHeaderFooter() != editMode.isHeaderFooter()) {
                Element sectionElem = null;
                Element hfElem = null;
                Element rootEl = null;
                XMLDocument wdoc = (XMLDocument) getDocument();
                // Entering header/footer uses the header or footer section at the selection.
                // Leaving it uses the header section at the offset returned by
                // getSwitchedOffsetByViewHeaderFooter.
                if (editMode.isHeaderFooter()) {
                    if (editMode.isHeader()) {
                        sectionElem = wdoc.getHeaderSection(getSelectionStart());
                    } else {
                        sectionElem = wdoc.getFooterSection(getSelectionStart());
                    }
                } else {
                    sectionElem = wdoc.getHeaderSection(getTextUI().getSwitchedOffsetByViewHeaderFooter());
                }

                if (sectionElem != null) {
                    // The partner element is searched among the section's siblings: same
                    // header/footer index, opposite kind. This yields the header/footer pair of
                    // one section.
                    boolean isHeaderSection = sectionElem.getName().equals(XML.Tag.HEADER.getName());
                    // if sectionElem is header, we find the matching footer section
                    // element and vice versa.
                    int curIndex = isHeaderSection ? WriteConstants.getHeaderIndex(sectionElem.getAttributes()) : WriteConstants.getFooterIndex(sectionElem.getAttributes());
                    rootEl = sectionElem.getParentElement();
                    for (int i = 0; i < rootEl.getElementCount(); i++) {
                        Element el = rootEl.getElement(i);
                        boolean isHeaderElem = el.getName().equals(com.tf.write.model.view5.utils.ElementTags.HEADER.getName());
                        int elemIndex = isHeaderElem ? WriteConstants.getHeaderIndex(el.getAttributes()) : WriteConstants.getFooterIndex(el.getAttributes());

                        if (elemIndex == curIndex && isHeaderElem != isHeaderSection) {
                            hfElem = el;
                            break;
                        }
                    }
                } else {
                    Thread.dumpStack();
                }
                Element header = null;
                Element footer = null;
                if (sectionElem != null && hfElem != null) {
                    header = sectionElem.getName().equals(XML.Tag.HEADER.getName()) ? sectionElem : hfElem;
                    footer = sectionElem.getName().equals(XML.Tag.FOOTER.getName()) ? sectionElem : hfElem;
                }
                // header problem
                if (relayoutDone == false && header != null && (header.getEndOffset() - header.getStartOffset()) == 1) {
                    Element headerElem = wdoc.getLeafElement(header.getStartOffset());
                    // to check if the header page section is empty
                    WriteAttributes attr = headerElem.getAttributes();
                    if (attr.getAttributeCount() == 2 && attr.hasValue(WriteConstants.EMPTY_MARK, ResolveMode.Option, BoolValue.True) && attr.hasValue(WriteConstants.HIDDEN_MARK, ResolveMode.ItselfOrFinal, BoolValue.False)) {
                        PageSetup pageSetup = WriteConstants.getPageSetup(rootEl.getAttributes(), ResolveMode.Option, BoolValue.True);
                        // The free space is the top margin plus a top gutter, minus the header
                        // distance, minus the header's rendered height in twips. For example, 1440
                        // plus 0 minus 720 minus a height of 800 twips gives -80, and the negative
                        // result triggers a relayout.
                        int offsetLoc = pageSetup.getMargins().top;
                        offsetLoc += WriteConstants.isGutterAtTop(wdoc.getSettings()) ? pageSetup.getGutter() : 0;
                        offsetLoc -= pageSetup.getHeaderDistance();
                        try {
                            Rectangle rect = getTextUI().modelToView(this, header.getStartOffset());
                            if (rect != null) {
                                float headerHeight = com.tf.write.util.UnitConverter.pixelsToTwips(rect.height);
                                int newOffsetLoc = Math.round(headerHeight);
                                offsetLoc -= newOffsetLoc;
                            }
                        } catch (InvalidOffsetException e) {
                            com.tf.common.debug.Debug.error(com.tf.common.debug.DebugCategory.WRITE, e.getMessage(), e);
                        }

                        // The relayout starts at the selection. Setting relayoutDone skips the
                        // footer check and the final repaint, because the relayout redraws anyway.
                        if (offsetLoc < 0) {
                            RootView hostRoot = getTextUI().getRootView(this);
                            ((DocumentRootView) hostRoot.getView(0)).getPageLayout().relayout(getSelectionStart());
                            relayoutDone = true;
                        }
                    }
                }

                // footer problem
                if (relayoutDone == false && footer != null && (footer.getEndOffset() - footer.getStartOffset()) == 1) {
                    Element footerElem = wdoc.getLeafElement(footer.getStartOffset());
                    // to check if the footer page section is empty
                    WriteAttributes attr = footerElem.getAttributes();
                    if (attr.getAttributeCount() == 2 && attr.hasValue(WriteConstants.EMPTY_MARK, ResolveMode.Option, BoolValue.True) && attr.hasValue(WriteConstants.HIDDEN_MARK, ResolveMode.ItselfOrFinal, BoolValue.False)) {
                        PageSetup pageSetup = WriteConstants.getPageSetup(rootEl.getAttributes(), ResolveMode.Option, BoolValue.True);
                        int offsetLoc = pageSetup.getMargins().bottom;
                        offsetLoc -= pageSetup.getFooterDistance();
                        try {
                            Rectangle rect = getTextUI().modelToView(this, footer.getStartOffset());
                            if (rect != null) {
                                float footerHeight = com.tf.write.util.UnitConverter.pixelsToTwips(rect.height);
                                int newOffsetLoc = Math.round(footerHeight);
                                offsetLoc -= newOffsetLoc;
                            }
                        } catch (InvalidOffsetException e) {
                            com.tf.common.debug.Debug.error(com.tf.common.debug.DebugCategory.WRITE, e.getMessage(), e);
                        }

                        if (offsetLoc < 0) {
                            RootView hostRoot = getTextUI().getRootView(this);
                            ((DocumentRootView) hostRoot.getView(0)).getPageLayout().relayout(getSelectionStart());
                            relayoutDone = true;
                        }
                    }
                }
            }

            // A plain repaint is needed only when no relayout ran.
            if (!relayoutDone) {
                repaint();
            }
        }
    }

    /**
     * Method getEditMode.
     * 
     * @return the edit mode
     */
    public EditMode getEditMode() {
        return editMode;
    }

    /**
     * Method setEditorContainer.
     * 
     * @param we
     */
    public void setEditorContainer(com.tf.write.EditorContainer we) {
        editorContainer = we;
    }

    /**
     * Method getEditorContainer.
     * 
     * @return the enclosing editor container
     */
    public com.tf.write.EditorContainer getEditorContainer() {
        // The cached container wins. Otherwise the ancestors, this pane included, are searched and
        // the first EditorContainer found is cached. With none found null is returned, and the
        // search repeats on the next call.
        if (editorContainer != null) {
            return editorContainer;
        }

        for (Component comp = this; comp != null; comp = comp.getParent()) {
            if (comp instanceof com.tf.write.EditorContainer) {
                editorContainer = (com.tf.write.EditorContainer) comp;
                break;
            }
        }

        return editorContainer;
    }

    @Override
    public JToolTip createToolTip() {
        // EditorToolTip replaces the default tooltip and is bound to this pane.
        JToolTip result = new EditorToolTip();
        result.setComponent(this);
        return result;
    }

    public DrawingPage getDrawingPage() {
        XMLDocument doc = (XMLDocument) getDocument();
        EditMode editMode = getEditMode();

        // Drawing page 1 is used in the six listed header/footer modes and page 0 in every other
        // mode.
        if (editMode == EditMode.HEADER || editMode == EditMode.FOOTER || editMode == EditMode.FIRST_PAGE_HEADER || editMode == EditMode.FIRST_PAGE_FOOTER || editMode == EditMode.EVEN_PAGE_HEADER || editMode == EditMode.EVEN_PAGE_FOOTER) {
            return doc.getDrawingPage(1);
        } else {
            return doc.getDrawingPage(0);
        }
    }

    public DrawingLayerView getDrawingLayerView() {
        DocumentRootView root = (DocumentRootView) getTextUI().getRootView(this).getView(0);
        EditMode editMode = getEditMode();

        // The layer view index follows the same mode test as getDrawingPage, so page and layer
        // always match.
        if (editMode == EditMode.HEADER || editMode == EditMode.FOOTER || editMode == EditMode.FIRST_PAGE_HEADER || editMode == EditMode.FIRST_PAGE_FOOTER || editMode == EditMode.EVEN_PAGE_HEADER || editMode == EditMode.EVEN_PAGE_FOOTER) {
            return root.getLayerView(1);
        } else {
            return root.getLayerView(0);
        }
    }

    public JComponent getHostComponent() {
        return this;
    }

    public DrawingHandlerManager getDrawingHandler() {
        // The manager is created once, and the pane registers itself both for handler events and
        // for shape changes, which drive shapeChanged.
        if (drawingHandler == null) {
            drawingHandler = new WriteDrawingHandlerManager(this);
            drawingHandler.addHandlerListener(this);
            drawingHandler.addShapeChangeListener(this);
        }
        return drawingHandler;
    }

    public void openDrawingView(String name) {
    }

    public TextModel getTextModelForShape(Dimension initSize) {
        // Pixel sizes are converted to twips and scaled to fit the page. The bounds are placed at
        // the origin, and the caller positions the shape.
        Dimension adjustSize = fitToPage(new Dimension((int) com.tf.write.util.UnitConverter.pixelsToTwips(initSize.width), (int) com.tf.write.util.UnitConverter.pixelsToTwips(initSize.height)));
        Rectangle bounds = new Rectangle(0, 0, adjustSize.width, adjustSize.height);
        return new RectTextModel(bounds);
    }

    /**
     * Scales the size down, keeping its ratio, so that it fits the current column and page.
     */
    private Dimension fitToPage(Dimension initSize) {
        // The size is compared directly with the column width and the PageMetrics heights, so it
        // must be in their units. Example: 12000x6000 in a 9000-wide column gives ratio 0.75, so
        // 9000x4500. A usable height of 2250 then gives ratio 0.5 and 4500x2250.
        int w = initSize.width;
        int h = initSize.height;

        // The column width is taken at the selection start, so the result depends on where the
        // caret is.
        int columnWidth = getTextUI().getColumnWidth(getSelectionStart());

        if (w > columnWidth) {
            double ratio = (double) columnWidth / w;

            w = columnWidth;
            h = (int) (h * ratio);
        }

        Element currentSection = getTextUI().getSectionElementOfCurrentPage();

        PageMetrics sectionLM = new PageMetrics((XMLDocument) currentSection.getDocument(), currentSection.getStartOffset());

        // The usable height is the page height minus the top and bottom margins of the current
        // page's section.
        int targetHeight = sectionLM.getPageHeight() - sectionLM.getTopMargin() - sectionLM.getBottomMargin();

        if (h > targetHeight) {
            double ratio = (double) targetHeight / h;

            h = targetHeight;

            // using the ratio, build a new width
            w = (int) (w * ratio);
        }

        return (new Dimension(w, h));
    }

    public boolean isDrawingLocked() {
        return false;
    }

    public void setShapeModified(boolean newValue) {
        // do nothing
    }

    public void setShapeEditing(boolean newValue) {
        // do nothing
    }

    public ObjectToolBar getObjectToolBar() {
        // Toolbar 5 is cast to ObjectToolBar, which needs an enclosing container.
        return (ObjectToolBar) getEditorContainer().getToolBar(5);
    }

    public void setCurrentHandler(ShapeHandler dh) {
    }

    public ActionMap getDrawingActions() {
        return null;
    }

    public UndoSupport getUndoSupport() {
        // The Write undo manager also serves as the drawing engine's undo support, so shape edits
        // and text edits share one history.
        return undoManager;
    }

    /**
     * Before a change, any compound edit in progress is added to the document so the shape change
     * undoes together with text edits.
     */
    public void shapeChanged(ShapeChangeEvent event) {
        EditableDocument doc = (EditableDocument) getDocument();
        CompoundEdit currentEdit = getUndoSupport().getCurrentEdit();

        // Debug output names the event type. Each case that changes the document first adds any
        // compound edit in progress, so the shape change and preceding text edits undo together.
        switch (event.getType()) {
            case ShapeChangeEvent.NOT_DEFINED: {
                com.tf.common.debug.Debug.debug(com.tf.common.debug.DebugCategory.WRITE, "ShapeChangeEvent.NOT_DEFINED" + event);
                break;
            }

            case ShapeChangeEvent.SELECT_CHANGED: {
                com.tf.common.debug.Debug.debug(com.tf.common.debug.DebugCategory.WRITE, "ShapeChangeEvent.SELECT_CHANGED" + event);
                // A selection change touches only the drawing, so just the visible area is
                // repainted.
                repaint(getVisibleRect());
                break;
            }

            case ShapeChangeEvent.PROPERTY_CHANGED: {
                com.tf.common.debug.Debug.debug(com.tf.common.debug.DebugCategory.WRITE, "ShapeChangeEvent.PROPERTY_CHANGED" + event);

                if (currentEdit != null) {
                    doc.addEdit(currentEdit);
                }

                // The element's own attributes are set again over one character at the selection
                // start, which sends the shape change through the document's attribute update; a
                // full repaint follows.
                Element el = doc.getElementAt(getSelectionStart());
                WriteAttributes attrib = el.getAttributes();

                doc.setAttributes(getSelectionStart(), 1, attrib, false, false, false);
                repaint();
                break;
            }

            case ShapeChangeEvent.ORDER_CHANGED: {
                com.tf.common.debug.Debug.debug(com.tf.common.debug.DebugCategory.WRITE, "ShapeChangeEvent.ORDER_CHANGED" + event);
                if (currentEdit != null) {
                    doc.addEdit(currentEdit);
                }

                Element el = doc.getElementAt(getSelectionStart());
                WriteAttributes attrib = el.getAttributes();

                doc.setAttributes(getSelectionStart(), 1, attrib, false, false, false);
                break;
            }

            // Only the first shape of the event is inserted.
            case ShapeChangeEvent.SHAPE_ADDED: {
                com.tf.common.debug.Debug.debug(com.tf.common.debug.DebugCategory.WRITE, "ShapeChangeEvent.SHAPE_ADDED" + event);

                if (currentEdit != null) {
                    doc.addEdit(currentEdit);
                }

                // insert drawing
                insertShape(event.getShapes().getShape(0));
                break;
            }

            case ShapeChangeEvent.SHAPE_REMOVED: {
                com.tf.common.debug.Debug.debug(com.tf.common.debug.DebugCategory.WRITE, "ShapeChangeEvent.SHAPE_REMOVED" + event);

                // A removal only commits the pending edit; the document is not changed here.
                if (currentEdit != null) {
                    doc.addEdit(currentEdit);
                }
                break;
            }

            case ShapeChangeEvent.GROUP_CHANGED: {
                com.tf.common.debug.Debug.debug(com.tf.common.debug.DebugCategory.WRITE, "ShapeChangeEvent.GROUP_CHANGED" + event);
                if (currentEdit != null) {
                    doc.addEdit(currentEdit);
                }

                // A group change means the selected group is ungrouped inside the document.
                ungroupSelectedShape();
                break;
            }

            case ShapeChangeEvent.TEXT_ADDED: {
                com.tf.common.debug.Debug.debug(com.tf.common.debug.DebugCategory.WRITE, "ShapeChangeEvent.TEXT_ADDED" + event);
                break;
            }

            case ShapeChangeEvent.TEXT_SHAPECHANGED: {
                com.tf.common.debug.Debug.debug(com.tf.common.debug.DebugCategory.WRITE, "ShapeChangeEvent.TEXT_SHAPECHANGED" + event);

                if (currentEdit != null) {
                    doc.addEdit(currentEdit);
                }

                Element el = doc.getElementAt(getSelectionStart());
                WriteAttributes attrib = el.getAttributes();

                doc.setAttributes(getSelectionStart(), 1, attrib, false, false, false);
                break;
            }

            default:
                break;
        }

        // The object toolbar is refreshed after every event type, which needs an enclosing
        // container.
        getObjectToolBar().updateState();
    }

    /**
     * Inserts a drawing that comes from the drawing engine into the document.
     */
    private void insertShape(DrawingShape node) {
        // There are two placement paths. Shape type 75 becomes non-inline with wrap type 0 at the
        // caret and is scaled to fit the page. Every other type becomes inline and unlocked with
        // wrap type 4, at the text offset under its own position, with bounds made relative to the
        // anchor.
        ShapeLayout state = new ShapeLayout();
        boolean inline = true;

        int currentIndex = 0;
        XMLDocument doc = (XMLDocument) getDocument();

        if (node.getShapeType() == 75) {
            inline = false;
            state.setInline(false);
            state.setWrapType(0);
        } else {
            inline = true;
            state.setInline(true);
            state.setLocked(false);
            state.setWrapType(4);
        }

        node.setProperty(DrawingKeys.LAYOUT, state);

        Action action = ((WriteEditorKit) getEditorKit()).getAction("AutoShapes");
        ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, " ShapeInsertAction");

        boolean newPara = false;

        // For type 75 the caret is used. An empty paragraph there gets a temporary space, which is
        // inserted and removed inside the same edit.
        if (node.getShapeType() == 75) {
            currentIndex = getSelectionStart();
            if (doc.isEmptyParagraph(currentIndex)) {
                newPara = true;
            }
        } else {
            // The shape's twip position is converted to view pixels at the current zoom and mapped
            // back to a text offset.
            int x = com.tf.write.util.UnitConverter.twipsToView(((RectTextModel) node.getTextModel()).getX(), getZoom());
            int y = com.tf.write.util.UnitConverter.twipsToView(((RectTextModel) node.getTextModel()).getY(), getZoom());
            Point location = new Point(x, y);

            currentIndex = getTextUI().viewToModel(this, location);
        }

        if (node.getShapeType() != 75) {
            currentIndex = getTextUI().getDrawingObjectInsertionOffset(currentIndex);
        }

        // A negative offset from the mapping means no insertion point, and the shape is not
        // inserted.
        if (currentIndex < 0) {
            return;
        }

        Rectangle rect = null;

        try {
            int textEndOffset = currentIndex;
            Element spElem = doc.getLeafElement(textEndOffset);
            Element nextElem;

            // skip the anchored elements that follow within the leaf
            while (textEndOffset < spElem.getEndOffset()) {
                // Example: in a leaf spanning 30..34 with anchored elements at 30..31 and 31..32
                // and none at 32, the anchor location is taken at 32.
                nextElem = doc.getAnchoredElement(textEndOffset);
                if (nextElem == null) {
                    break;
                }
                textEndOffset = nextElem.getEndOffset();
            }

            rect = getTextUI().getAnchorLocationForInsertion(this, textEndOffset);
        } catch (InvalidOffsetException e) {
            com.tf.common.debug.Debug.error(com.tf.common.debug.DebugCategory.WRITE, e.getMessage(), e);
        }

        // Without an anchor location the bounds can't be made relative to it, and nothing is changed.
        if (rect == null) {
            com.tf.common.debug.Debug.info(com.tf.common.debug.DebugCategory.WRITE, "offset : " + currentIndex);
            return;
        }

        int x = 0;
        int y = 0;
        int w = 0;
        int h = 0;

        // Type 75 keeps its own coordinates. Other shapes subtract the anchor's view position,
        // converted to twips, so their x and y become offsets from the anchor.
        if (node.getShapeType() == 75) {
            x = ((RectTextModel) node.getTextModel()).getX();
            y = ((RectTextModel) node.getTextModel()).getY();
            w = ((RectTextModel) node.getTextModel()).getWidth();
            h = ((RectTextModel) node.getTextModel()).getHeight();
        } else {
            x = ((RectTextModel) node.getTextModel()).getX() - com.tf.write.util.UnitConverter.viewToTwips(rect.x, getZoom());
            y = ((RectTextModel) node.getTextModel()).getY() - com.tf.write.util.UnitConverter.viewToTwips(rect.y, getZoom());
            w = ((RectTextModel) node.getTextModel()).getWidth();
            h = ((RectTextModel) node.getTextModel()).getHeight();
        }

        // keep the ratio of w:h.
        if (node.getShapeType() == 75) {
            Dimension d = fitToPage(new Dimension(w, h));
            w = d.width;
            h = d.height;
        }

        node.setBounds(new RectTextModel(new Rectangle(x, y, w, h)));

        Point[] savedRanges = null;
        MarkedRange[] markedRanges;

        // For a text box group, the marked ranges are sorted and saved as start+1/end+1 pairs.
        // Only the start+1 value is read back later, to find each shape element to move into the
        // new group.
        if (node instanceof TextBoxGroup) {
            // text group, store the text-markers
            markedRanges = getMarkedRanges();
            ArrayList list = new ArrayList<>();
            for (int i = 0; i < markedRanges.length; i++) {
                list.add(markedRanges[i]);
            }

            Collections.sort(list);
            savedRanges = new Point[markedRanges.length];
            for (int k = 0; k < list.size(); k++) {
                savedRanges[k] = new Point();

                MarkedRange range = (MarkedRange) list.get(k);

                savedRanges[k].x = range.getStart() + 1;
                savedRanges[k].y = range.getEnd() + 1;
            }
        }

        // Markers are cleared before the edit, since the ranges are already saved.
        clearMarkers();

        // Caret blinking is turned off while the document changes and set back to 500 in finally.
        getTextCaret().setBlinkRate(0);
        // Everything up to endEdit, including the temporary space, forms one edit.
        doc.beginEdit(currentIndex);

        try {
            if (newPara) {
                try {
                    doc.insertText(currentIndex, " ", getFormatCopyTarget());
                } catch (InvalidOffsetException ex) {
                    com.tf.common.debug.Debug.error(com.tf.common.debug.DebugCategory.WRITE, ex.getMessage(), ex);
                }

                // The offset moves past the temporary space so the shape goes after it.
                currentIndex++;
            }

            if (node instanceof TextBoxGroup) {
                // Document events stay off for groups while the shape and its moved elements are
                // assembled, and finally turns them back on.
                doc.setEventsEnabled(false);
            }

            ((InsertShapeAction) action).setOffset(currentIndex);
            ((InsertShapeAction) action).setShape(node.getId() + "", node.getShapeType(), inline, new Rectangle(x, y, w, h), node instanceof TextBoxGroup);
            action.actionPerformed(event);

            if (node instanceof TextBoxGroup) {
                // restore the text into the text group
                Element wp = doc.getGroupElement(currentIndex);
                // Each saved shape element is moved into the group element now at the insertion
                // offset.
                for (int i = 0; i < savedRanges.length; i++) {
                    doc.moveElements(wp, doc.getShapeElement(savedRanges[i].x), 0, 0, false, false, false);
                }
            }

            // The offset steps back onto the temporary space, which is removed, so currentIndex is
            // again where the shape sits.
            if (newPara) {
                currentIndex--;

                try {
                    doc.remove(currentIndex, 1);
                    com.tf.common.debug.Debug.debug(com.tf.common.debug.DebugCategory.WRITE, "###Unique position paste : remove blank character");
                } catch (InvalidOffsetException ex) {
                    com.tf.common.debug.Debug.error(com.tf.common.debug.DebugCategory.WRITE, ex.getMessage(), ex);
                }
            }
        } finally {
            if (node instanceof TextBoxGroup) {
                doc.setEventsEnabled(true);
            }

            doc.endEdit();
            getTextCaret().setBlinkRate(500);
        }

        // The selection afterwards depends on the type. Type 202 and line shapes put the caret at
        // the special character that starts one past the insertion offset. Type 75 deselects the
        // shape and puts the caret after its drawing element. Other shapes select the drawing
        // element with highlight mode 10.
        if (node.getShapeType() == 202 || com.tf.drawing.util.ShapeTypeUtil.isLineShape(node.getShapeType())) {
            Element spElem = ((XMLDocument) getDocument()).getElement(currentIndex + 1, XML.Tag.SPECIAL_CHAR);
            if (spElem != null) {
                select(spElem.getStartOffset(), spElem.getStartOffset());
            }
        } else {
            Element forElem = ((XMLDocument) getDocument()).getElement(currentIndex, XML.Tag.DRAWING);
            if (forElem != null) {
                if (node.getShapeType() == 75) {
                    requestFocus();
                    node.setSelected(false);

                    getTextCaret().setSelectionMode(1);
                    select(forElem.getEndOffset(), forElem.getEndOffset());
                } else {
                    select(forElem.getStartOffset(), forElem.getEndOffset());
                    getTextCaret().setHighlightMode(10);
                }
            }
        }

        repaint();
    }

    /** ungroups the selected drawing group drawing */
    private void ungroupSelectedShape() {
        // The group at the selection start has N children, and the loop runs N-1 times. Each pass
        // runs the ungroup action at the start offset, picks a child counting from the group's
        // end, adds that child's length to textEndOffset, moves the shape at the start into the
        // group at that index and removes one character at the start.
        int currentIndex = getSelectionStart();
        int textEndOffset = currentIndex;

        XMLDocument doc = (XMLDocument) getDocument();
        doc.beginEdit(currentIndex);

        // Events stay disabled for the whole ungroup, and finally re-enables them before closing
        // the edit.
        doc.setEventsEnabled(false);

        try {
            Action action = ((WriteEditorKit) getEditorKit()).getAction("DrawingUngroup");
            int nCurrentChild = doc.getGroupElement(currentIndex).getElementCount() - 1;

            for (int index = 0; index < nCurrentChild; index++) {
                ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, " ShapeInsertAction");
                ((UngroupAction) action).setOffset(currentIndex);
                action.actionPerformed(event);

                Element wp = doc.getGroupElement(textEndOffset + 1);
                int indexSub = wp.getElementCount() - 1 - index;
                Element el = wp.getElement(indexSub);

                // add the length of the moved child element
                textEndOffset += el.getEndOffset() - el.getStartOffset();

                doc.moveElements(doc.getShapeElement(currentIndex), wp, indexSub, indexSub, false, true, false);
                doc.removeRange(currentIndex, 1, true, false);
            }

            // now remove the remaining group element
            Element wp = doc.getGroupElement(textEndOffset);
            // After the loop, the group element left at textEndOffset is removed over its full
            // length.
            doc.removeRange(textEndOffset, wp.getEndOffset() - wp.getStartOffset(), true, false);

            clearMarkers();

            Element p;
            // Each shape from the start offset to textEndOffset is selected in turn. The first
            // replaces the selection, the others are added to it, and the loop steps by each
            // element's end offset.
            for (int i = currentIndex; i < textEndOffset;) {
                p = doc.getShapeElement(i);
                if (i == currentIndex) {
                    selectRange(p.getStartOffset(), p.getEndOffset(), true);
                } else {
                    selectRange(p.getStartOffset(), p.getEndOffset(), false);
                }
                i = p.getEndOffset();
            }
            getTextCaret().setHighlightMode(10);
        } catch (InvalidOffsetException ex) {
            com.tf.common.debug.Debug.error(com.tf.common.debug.DebugCategory.WRITE, ex.getMessage(), ex);
        } finally {
            doc.setEventsEnabled(true);
            doc.endEdit();
        }
    }

    public void setAutoFit(boolean newValue) {
        autoFit = newValue;
    }

    public boolean isAutoFit() {
        return autoFit;
    }

    public boolean isDefaultCreateActive() {
        return defaultCreateActive;
    }

    public void setDefaultCreateActive(boolean defaultCreateActive) {
        this.defaultCreateActive = defaultCreateActive;
    }

    public boolean isDrawingMode() {
        // Calling getDrawingHandler creates the manager if needed, so this check never sees a null
        // manager.
        return isDefaultCreateActive() || getDrawingHandler().getActiveHandler().isCreating();
    }

    public void handlerActivated(HandlerEvent e) {
    }

    /**
     * Only a DefaultCreateHandler changes the default-create flag; other handlers are just logged.
     */
    public void handlerInstalled(HandlerEvent e) {
        com.tf.common.debug.Debug.debug(com.tf.common.debug.DebugCategory.WRITE, e.getSource() + "-------handlerInstalled");
        if (e.getSource() instanceof DefaultCreateHandler) {
            com.tf.common.debug.Debug.debug(com.tf.common.debug.DebugCategory.WRITE, "DefaultCreateHandler installed");
            setDefaultCreateActive(true);
        }
    }

    public void handlerDeactivated(HandlerEvent e) {
    }

    public void handlerUninstalled(HandlerEvent e) {
        com.tf.common.debug.Debug.debug(com.tf.common.debug.DebugCategory.WRITE, e.getSource() + "------------handlerUninstalled");
        if (e.getSource() instanceof DefaultCreateHandler) {
            com.tf.common.debug.Debug.debug(com.tf.common.debug.DebugCategory.WRITE, "DefaultCreateHandler Uninstalled");
            setDefaultCreateActive(false);
        }
    }

    /**
     * Method setFilterState.
     * 
     * @param filterState
     */
    public void setFilterState(FilterState filterState) {
        this.filterState = filterState;
    }

    /**
     * Method getFilterState.
     * 
     * @return the filter state
     */
    public FilterState getFilterState() {
        return filterState;
    }


    public void clearDrawingSelection() {
        // The drawing page follows the edit mode, so this clears the selection on the
        // header/footer page or the main page. Nothing is changed when no shape is selected.
        ShapeSelectionManager selManager = getDrawingPage().getDrawingModel().getSelectionManager();

        if (selManager.getSelectedCount() != 0) {
            selManager.setAllSelected(false);
        }
    }

    public void onDrawingAction(int actionID) {
        // Any drawing action refreshes the status bar when the pane has a container.
        if (getEditorContainer() != null) {
            getEditorContainer().getStatusBar().refresh();
        }
    }

    public DrawingClipboard getDrawingClipboard() {
        return null;
    }

    public FormatDialog getFormatDialog() {
        return null;
    }
    
    public GraphicsExporter getGraphicsExporter() {
        return null;
    }

    /**
     * to support multiple rendering surface.
     * 
     * @return the root view
     */
    public RootView getRenderingRoot() {
        return getTextUI().getRootView(this);
    }

    public AccessHelper getAccessHelper() {
        if (accessHelper == null) {
            // The helper keeps the container and document present at its first creation; later
            // changes to either are not picked up.
            accessHelper = new EditorAccessHelper(this, getEditorContainer(), getDocument());
        }
        return accessHelper;
    }
    
    /**
     * Marks the view busy on key and move events and restarts the idle timer.
     * @param e
     */
    @Override
    protected void processEvent(AWTEvent e) {
        // Key events and component moves mark the root view busy and restart the one-second timer.
        // So a burst of events leads to one idle callback a second after the last of them. Without
        // a UI nothing is marked.
        if ((e instanceof KeyEvent || (e instanceof ComponentEvent && e.getID() == ComponentEvent.COMPONENT_MOVED)) && getTextUI() != null) {
            ((DocumentRootView) getTextUI().getRootView(this).getView(0)).markBusy();
            if (idleTimer.isRunning()) {
                idleTimer.stop();
            }
            idleTimer.start();
        }
        // Every event is still passed on to normal processing.
        super.processEvent(e);
    }
    
    /**
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {
        // The Swing Timer repeats by default, so it is stopped here once the view is marked idle,
        // until the next key or move event starts it again.
        if (getTextUI() != null) {
            ((DocumentRootView) getTextUI().getRootView(this).getView(0)).markIdle();
            if (idleTimer.isRunning()) {
                idleTimer.stop();
            }
        }
    }
    
    public PropertyDialog getPropertyDialog() {
        return null;
    }

    /**
     * Lets package code call the private readInto on a given pane.
     */
    static void loadInto(WriteEditorPane pane, InputStream stream, TextDocument doc) throws IOException, SAXException {
        pane.readInto(stream, doc);
    }
}
