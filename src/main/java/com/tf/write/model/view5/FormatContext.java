/*
 * Lays out a document model into a list of page boxes and keeps that list and the host's document
 * view in step as the model changes. Formatting starts with formatFirst, which builds one page and
 * then starts a FieldBase worker, or with formatAll, which builds pages in one pass. Edits arrive
 * through onInsertEvent, onRemoveEvent and onUpdateEvent: each updates the LayoutSet and then
 * reformats from the page holding the dirty range. Every page is produced by formatPage, and
 * applyPageState then carries pending footnotes, endnotes and frame state into the next page. The
 * foreground reformat path and the background steps share formatStatus, pageIndex and nextOffset,
 * and both lock the document for formatting and synchronize on the host while they change pages.
 */
package com.tf.write.model.view5;

import com.tf.common.debug.DebugCategory;
import com.tf.common.debug.DebugLog;
import com.tf.common.util.ThreadUtils;
import com.tf.write.model.Element;
import com.tf.write.model.LockableDocument;
import com.tf.write.model.ModelDocument;
import com.tf.write.model.ModelEdit;
import com.tf.write.model.event.EventType;
import com.tf.write.model.event.ModelEvent;
import com.tf.write.model.view5.format.FormatContainer;
import com.tf.write.model.view5.format.FormatHelper;
import com.tf.write.model.view5.format.PageFormatter;
import com.tf.write.model.view5.format.ViewHostProvider;
import com.tf.write.model.view5.layout.CellBox;
import com.tf.write.model.view5.layout.FrameBox;
import com.tf.write.model.view5.utils.ElementUtils;
import com.tf.write.model.view5.view.BoxView;
import com.tf.write.model.view5.view.DocumentView;
import com.tf.write.model.view5.view.PageView;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;

/**
 * Format정보를 갖고 있는것
 * 
 */
public class FormatContext implements ViewHostProvider {
	
    /**
     * seekOffset returns PAGE_ZERO, PAGE_ONE or PAGE_TWO, and the same values are compared with
     * PageBox.breakType. PAGE_ZERO means the offset is inside a paragraph or frame. PAGE_ONE means
     * the root element's end offset was reached. PAGE_TWO means a top-level paragraph or frame
     * boundary was reached short of that end.
     */
    public static final int NO_PAGE = -1;
    public static final int PAGE_ZERO = 0;
    public static final int PAGE_ONE = 1;
    public static final int PAGE_TWO = 2;

    public static final int ALIGN_START = 0;
    public static final int ALIGN_CENTER = 1;
    public static final int ALIGN_END = 2;

    private Element rootElement;
    private ViewHost host;
    /**
     * Formatted pages in document order. Index i must match view i of the host's DocumentView,
     * because every append and replace here is repeated on that view with the same index.
     */
    private com.tf.write.model.view5.layout.DocumentBox pageList;
    private LayoutSet layoutSet;
    private FormatHelper formatHelper;
    /**
     * Background worker built around this context. formatFirst starts it, and reformat marks it
     * running again after each foreground pass so the pages past the stop point are still
     * processed.
     */
    private FieldBase formatThread;
    private PageReplacer pageReplacer;
    /**
     * Document offset where the next formatPage call begins. It is set by seekOffset and by
     * resetOffsets.
     */
    private int nextOffset = 0;
    private int formatStatus = 0; // 0:Append, 1:Replace, 2:Finished
    /**
     * In replace mode, the index of the old page that the next background step replaces.
     * reformatNormal also uses it as its loop cursor, and runBackground reports it to the
     * listener.
     */
    private int pageIndex = 0; // targetIndex such that append or replace 
    private boolean firstPageDone = false;
    private FormatListener listener = null;
    /**
     * Collects edit events. It stays closed between the outermost BEGIN_EDIT and its matching
     * END_EDIT, so nested edits are recorded without reformatting after each one.
     */
    private DirtyRange dirtyRange = new DirtyRange();
    private long formatStartTime = 0L;
    /**
     * Depth of open BEGIN_EDIT events. Only the transitions 0 to 1 and 1 to 0 close and reopen
     * dirtyRange.
     */
    private int nestingLevel = 0;
    private static final boolean DEBUG_ENABLED = true;

    /**
     * Area collected by PageReplacer while pages are replaced. flushRepaint paints it and then
     * sets its size back to zero.
     */
    private Rectangle repaintRect = new Rectangle(0, 0);

    /**
     * Scratch rectangle that is filled with the host's visible bounds before each page
     * replacement.
     */
    private Rectangle boundsRect = new Rectangle(0, 0);

    /**
     * Footnotes still to be placed, carried from one page into the next. It is null when nothing
     * is pending, and footnoteIndex is -1 in that case.
     */
    private Element[] footnoteElements = null;

    private int footnoteIndex = -1;

    /**
     * Copied from the page's isNextFootnoteFlagged in applyPageState, and read by other code
     * through isFlagged.
     */
    private boolean flagged = false;

    private FormatContainer footnoteFormat = null;

    private Element[] endnoteElements = null;

    private int endnoteIndex = -1;

    private FormatContainer endnoteFormat = null;

    /**
     * Frame container left unfinished by the previous page. While it is non-null, a PAGE_TWO break
     * does not end any formatting loop here.
     */
    private FormatContainer frameFormat = null;

    /**
     * Builds the helper, replacer and initialized LayoutSet from the host's current root element,
     * then creates the background worker without starting it. The host must already hold its root
     * element when this runs.
     */
    public FormatContext(ViewHost host) {
        this.host = host;

        rootElement = host.getRootElement();

        formatHelper = new FormatHelper(rootElement);
        pageReplacer = new PageReplacer();

        layoutSet = new LayoutSet(rootElement);
        layoutSet.initialize();

        resetOffsets();
        formatThread = new FieldBase(this);
    }

    public void setListener(FormatListener l){
    	this.listener = l;
    }
    
    public FormatListener getListener(){
    	return this.listener;
    }
    
    /**
     * Returns to offset 0 in append mode with page 0 as the target. Both full formatting passes
     * call this before building pages.
     */
    private void resetOffsets() {
        nextOffset = 0;
        formatStatus = 0;
        pageIndex = 0;
    }

    /**
     * Interrupts the worker first, before the helper, layout set and page list are released. Every
     * field used by the other methods is null afterwards, so the context must not be used again
     * once this returns.
     */
    public void dispose() {
        if (formatThread != null) {
            formatThread.interrupt();
            formatThread = null;
        }

        formatHelper = null;
        pageReplacer = null;
        
        if (dirtyRange != null) {
        	dirtyRange.clear();
            dirtyRange = null;
        }

        if (layoutSet != null) {
        	layoutSet.setFormatInfo(null);
        	layoutSet.dispose();
            layoutSet = null;
        }

        if (pageList != null) {
            pageList.dispose();
            pageList = null;
        }

        rootElement = null;
        host = null;
    }

    /**
     * @return the rootElement
     */
    public Element getRootElement() {
        return rootElement;
    }

    public LayoutSet getLayoutSet() {
        return layoutSet;
    }

    public int getNextOffset() {
        return nextOffset;
    }

    /**
     * 주어진 오프셋 부터 다음 오프셋의 위치를 찾음.
     * 
     * @param offset
     * @return the status of the elementIndex.
     */
    public int seekOffset(int offset) {
        // Sets nextOffset for the next page and classifies the position. Inside a frame, an offset
        // at the frame's start jumps past the whole frame. For example, with a frame spanning
        // 40..90 and a root ending at 500, seekOffset(40) sets nextOffset to 90 and returns
        // PAGE_TWO. An offset of 60 keeps nextOffset at 60 and returns PAGE_ZERO.
        if (offset == rootElement.getEndOffset()) {
            nextOffset = offset;
            return PAGE_ONE;
        }

        // Level 0 is treated as a paragraph directly under the root. Any deeper paragraph is
        // handled through its enclosing frame.
        Element element = ElementUtils.findElement(rootElement, offset, ElementUtils.PARAGRAPH);
        if (ElementUtils.getLevel(element) == 0) { // If top level,
            if (offset == element.getEndOffset()) {
                nextOffset = offset;
                if (nextOffset == rootElement.getEndOffset())
                    return PAGE_ONE;
                else
                    return PAGE_TWO;
            } else {
                nextOffset = offset;
                return PAGE_ZERO;
            }
        } else { // If Frame,
            Element frameElement = ElementUtils.getFrame(element);
            if (offset == frameElement.getStartOffset()) {
                nextOffset = frameElement.getEndOffset();
                if (nextOffset == rootElement.getEndOffset())
                    return PAGE_ONE;
                else
                    return PAGE_TWO;
            } else {
                nextOffset = offset;
                return PAGE_ZERO;
            }
        }
    }

    /**
     * The LayoutSet is updated before dispatchEvent, so any reformat it triggers already sees the
     * new layout state. The remove and update handlers follow the same order.
     */
    public void onInsertEvent(ModelEvent event) {
        layoutSet.insertUpdate(event);
        dispatchEvent(event);
    }

    public void onRemoveEvent(ModelEvent event) {
        layoutSet.removeUpdate(event);
        dispatchEvent(event);
    }

    public void onUpdateEvent(ModelEvent event) {
        layoutSet.changeUpdate(event);
        dispatchEvent(event);
    }

    /**
     * Format from the first of document to the end.
     */
    public void formatAll() {
        // Rereads the root element and recreates the helper, so the pass reflects the current
        // document rather than the one the constructor saw.
        rootElement = host.getRootElement();
        formatHelper = new FormatHelper(rootElement);

        resetOffsets();

        pageList = new com.tf.write.model.view5.layout.DocumentBox();
        com.tf.write.model.view5.layout.PageBox page = null;
        // The loop ends when formatPage returns null, meaning the end was reached with no notes
        // pending. It also ends, marking the status finished, when a page breaks with PAGE_TWO
        // while no footnotes, endnotes or frame are being carried.
        while ((page = formatPage(page, null)) != null) {
            pageList.append(page);
            applyPageState(page);
            if ((footnoteElements == null) && (endnoteElements == null)
                    && (frameFormat == null) && page.breakType == PAGE_TWO) {
                formatStatus = 2;
                break;
            }
        }

        // The document view is built from the complete page list and installed on the host before
        // the repaint, so the repaint shows the new pages.
        DocumentView view = (DocumentView) BoxView
                .create(pageList, layoutSet);
        view.setHost(host);
        host.setDocumentView(view);

        repaintAll();
    }

    /**
     * Format first page only at startup.
     */
    public void formatFirst() {
    	DebugLog.info(DebugCategory.WRITE, "FormatContext.formatFirst...");
    	
        rootElement = host.getRootElement();
        formatHelper = new FormatHelper(rootElement);

        resetOffsets();

		{
        	// Runs the owner's AssertFullHeaderFooter command before any page is built, so it acts
        	// before the first page is formatted.
        	com.tf.write.WriteFrame writer = this.host.getOwner();
        	writer.getCommandRegistry().getAction("AssertFullHeaderFooter").actionPerformed(new ActionEvent(writer, ActionEvent.ACTION_PERFORMED, "TEST"));
		}

        pageList = new com.tf.write.model.view5.layout.DocumentBox();
        com.tf.write.model.view5.layout.PageBox page = null;
        // The loop body runs once, so only the first page is formatted here. The remaining pages
        // are left to the background worker in append mode.
        for (int i = 0; i < 1; i++) {
            page = formatPage(page, null);
            if (page == null)
                break;
            
            pageList.append(page);
            applyPageState(page);
            if ((footnoteElements == null) && (endnoteElements == null)
                    && (frameFormat == null) && page.breakType == PAGE_TWO) {
                formatStatus = 2;
                break;
            }
        }

        DocumentView view = (DocumentView) BoxView
                .create(pageList, layoutSet);
        view.setHost(host);
        host.setDocumentView(view);

        repaintAll();

        // Setting this enables reformat. Edits that arrive earlier are ignored by reformat.
        this.firstPageDone = true;

        // When the boolean system property write.imgfilter.firstPageOnly is true, the context
        // keeps only the first page and the worker is never started.
        if (Boolean.getBoolean("write.imgfilter.firstPageOnly")) {
            return;
        }

        // start background formatting
        formatThread.setRunning(true);
        ThreadUtils.setPriority(2);
        // Only a worker that is not yet alive is started. One that is already alive was just
        // marked running above.
        if (!formatThread.isAlive()) {
        	if(DEBUG_ENABLED){
        		// variable required for displaying info messages 
        		formatStartTime = System.currentTimeMillis();
        	}
        	formatThread.start();
        }
    }

    /**
     * Reformatting the dirty range of a document. It is invoked by GUI and call
     * reformat method.
     */
    public void reformatDirty() {
        // Both branches reformat the whole content range from 0 to its length. Only the branch
        // taken when the range was empty clears it afterwards, so events collected earlier stay
        // recorded in the other branch.
        int start = 0;
        int end = host.getContent().getLength();

        if (!dirtyRange.isEmpty()) {
        	DebugLog.info(DebugCategory.WRITE, "DirtyRange가 Empry가 아님...");
            dirtyRange.setRange(start, end);
            dirtyRange.setContent(host.getContent());
            reformat(dirtyRange.getRange());
        } else {
            dirtyRange.setRange(start, end);
            dirtyRange.setContent(host.getContent());
            reformat(dirtyRange.getRange());

            dirtyRange.clear();
        }
    }

    /**
     * Reformats from a one-character range starting at offset, then clears the range. For offset
     * 120 the range is 120..121, which reformatNormal widens to the enclosing paragraph and page.
     */
    public void reformatAt(int offset) {
        dirtyRange.setRange(offset, offset + 1);
        dirtyRange.setContent(host.getContent());
        reformat(dirtyRange.getRange());

        dirtyRange.clear();
    }

    /**
     * GUI의 명령을 dispatch하는 method
     * 
     * @param event
     */
    private final void dispatchEvent(ModelEvent event) {
        // For manual formatting,
        if (event.getType().equals(EventType.BEGIN_EDIT)) {
            // Only the outermost BEGIN_EDIT clears and closes the range. Each BEGIN_EDIT returns
            // without recording itself or reformatting.
            if (nestingLevel == 0) {
                // free the dirty range
                dirtyRange.clear();
                // and close it for the while
                dirtyRange.close();
            }
            nestingLevel++;
            return;
        } else if (event.getType().equals(EventType.END_EDIT)) {
            // The outermost END_EDIT reopens the range and then falls through, so this END_EDIT
            // triggers one reformat of everything collected. Trace for BEGIN, BEGIN, insert, END,
            // END: the level goes 0, 1, 2. The insert and the inner END are recorded while closed.
            // The outer END, seen at level 1, opens the range, records itself and reformats once.
            if (nestingLevel == 1) {
                // reopen the dirty range
                // and let it start to get the clean range
                dirtyRange.open();
            }
            nestingLevel--;
        }

        // While closed, an event is recorded at its own offset. While open, it is recorded against
        // nextOffset and reformatted at once. ModelEdit events then clear the range so they are
        // not applied twice.
        if (dirtyRange.isClosed()) {
            dirtyRange.addEvent(event, event.getOffset());
        } else {
            dirtyRange.addEvent(event, nextOffset);
            reformat(dirtyRange.getRange());

            if (event instanceof ModelEdit) {
                dirtyRange.clear();
            }
        }
    }

    /**
     * Looks through the page's first row to the first box on that row. If that box is a FrameBox,
     * the frame element at the box's start offset is returned. The page must have at least one
     * child that itself has a child.
     */
    private static Element findFrameElement(Element rootElement,
            com.tf.write.model.view5.layout.PageBox page) {
        com.tf.write.model.view5.layout.LayoutBox row = page.getChild(0);
        row = row.getChild(0);
        if (row.getChildCount() > 0) {
            row = row.getChild(0);
            if (row instanceof FrameBox) {
                return ElementUtils.findElement(rootElement,
                                row.getStartOffset(),
                                ElementUtils.FRAME);
            }
        }
        return null;
    }

    /**
     * 해당 페이지의 Offset정보를 알아냄.
     * 
     * @param pageIndex
     * @return
     */
    private int guessStartOffset(int pageIndex) {
        // Finds where formatting of the given page must restart, checking cases in this order: a
        // pending frame restarts after that frame's element; drop caps give the smallest of the
        // view start and the drop cap starts; a non-empty first row gives the view start; pending
        // footnotes give the end of an earlier page; pending endnotes give the root end. Page 0
        // always restarts at 0.
        if (pageIndex <= 0)
            return 0;

        // The page box and page view are fetched with the same index, which relies on pageList and
        // the document view being kept in step.
        com.tf.write.model.view5.layout.PageBox page = (com.tf.write.model.view5.layout.PageBox) pageList.getChild(pageIndex);
        PageView pageView = (PageView) host.getDocumentView().getView(
                pageIndex);

        if (page.getPendingFrame() != null) {
            return page.getPendingFrame().getElement().getEndOffset();
        } else if (page.getDropCaps() != null) { // for Frame with drop caps
            if (DEBUG_ENABLED){
                DebugLog.debug(DebugCategory.WRITE, "[GuessStartOffset] Case of frame (DropCap)...");
            }
            int startOffset = pageView.getStartOffset();
            com.tf.write.model.view5.layout.DropCapBox[] droppedCaps = page.getDropCaps();
            for (int i = 0; i < (droppedCaps.length); i++) {
                startOffset = Math.min(startOffset, droppedCaps[i].getStartOffset());
            }
            return startOffset;
        } else if (page.getChild(0).getChild(0).getChildCount() > 0) {
        	
        	if (DEBUG_ENABLED) {
                DebugLog.debug(DebugCategory.WRITE, "[GuessStartOffset] Case of normal...");
                // this is normal case
        	}
            return pageView.getStartOffset();
        } else if (page.getPendingFootnotes() != null) {
            if (DEBUG_ENABLED)
                DebugLog.debug(DebugCategory.WRITE,
                        "[GuessStartOffset] Case of pending footnotes...");
            // footnote
            Element startElement = page.getPendingFootnotes()[0];

            // Returns the end of the page holding the offset just before the first pending
            // footnote. If that footnote element starts at 500, the page containing 499 is found
            // in the view, and its box's end offset is the restart point.
            return this.pageList
                    .getChild(this.host.getDocumentView().getPageIndex(startElement.getStartOffset() - 1)).getEndOffset();
        } else if (page.getPendingEndnotes() != null) {
        	
        	if (DEBUG_ENABLED) {
                DebugLog.debug(DebugCategory.WRITE,
                        "[GuessStartOffset] Case of pending endnotes...");
        	}
        	
        	return rootElement.getEndOffset();
            
        } else {
        	if (DEBUG_ENABLED){
                DebugLog.debug(DebugCategory.WRITE,
                        "[GuessStartOffset] Case of not implemented...");
            }
            return pageView.getStartOffset();
        }
    }

    /**
     * Scans the cells of the page's last child for a headLine that starts inside a table row. For
     * the first such cell, it returns the index of the page holding the offset just before that
     * row, which reformatNormal uses to restart formatting earlier. It returns -1 when no cell
     * qualifies.
     */
    private int findLookBackIndex(com.tf.write.model.view5.layout.PageBox page) {
        com.tf.write.model.view5.layout.LayoutBox row = page.getChild(page.getChildCount() - 1);
        for (int i = 0; i < row.getChildCount(); i++) {
            CellBox cell = (CellBox) row.getChild(i);

            com.tf.write.model.view5.layout.LayoutBox headLine = cell.getHeadLine();

            if (headLine != null) {
                Element tempRow = ElementUtils.findElement(rootElement,
                		headLine.getStartOffset(),
                                ElementUtils.TABLE_ROW);

                if (tempRow != null) {
                    return host.getDocumentView()
                            .getPageIndex(
                                    tempRow.getStartOffset() - 1);
                }
            }
        }

        return -1;
    }

    /**
     * Reformat from a page to the next of which the type is PAGE_TWO.
     * 
     * @param range
     */
    private void reformat(DirtyRange range) {
    	// Does nothing until the first page exists and the range is non-empty. The finally block
    	// unlocks the document and flushes the collected repaint area even if formatting throws.
    	if (DEBUG_ENABLED) {
            DebugLog.info(DebugCategory.WRITE,
                    "=============================================");
            DebugLog.info(DebugCategory.WRITE,
                    "FormatContext.reformat(DirtyRange) - range:" + range);
    	}
        if (firstPageDone && !range.isEmpty()) {
        	if (DEBUG_ENABLED) {
	            DebugLog.debug(DebugCategory.WRITE,
	                    "========================= Reformat START!!! ================================");
	            DebugLog.debug(DebugCategory.WRITE, range.toString());
        	}
            // Clears helper state left over from earlier formatting before the pass restarts at a
            // different offset.
            formatHelper.reset();

            long s_time = 0L;
            if (DEBUG_ENABLED) 
            	s_time = System.currentTimeMillis();

            {
                ModelDocument doc = range.getDocument();
                if (doc instanceof LockableDocument) {
                    ((LockableDocument) doc).lockFormat();
                }

                try {
                    reformatNormal(range);
                } finally {
                    ((LockableDocument) doc).unlockFormat();

                    flushRepaint();
                }
            }

            // Marks the worker running again, so pages past the point where the foreground pass
            // stopped are replaced or appended in the background.
            formatThread.setRunning(true);

            if (DEBUG_ENABLED) {
                DebugLog.debug(
                                DebugCategory.WRITE,
                                "========================= Reformat END!!! *** Estimated Time : "
                                        + (System.currentTimeMillis() - s_time)
                                        + " ms ======");
            }
        }
    }

    /**
     * Rebuilds pages starting at the page holding the range start, replacing old pages in place
     * until the new layout stops changing. It then sets formatStatus, pageIndex and nextOffset so
     * the background continues from there, rewinding to an earlier page when a frame or a table
     * row requires it.
     */
    private void reformatNormal(DirtyRange range) {
        if (DEBUG_ENABLED){
            this.formatStartTime = System.currentTimeMillis();

            DebugLog.info(DebugCategory.WRITE, "FormatContext.reformat_Normal(DirtyRange) - range:" + range);
        }

        // With format options enabled, the range is widened to start at its paragraph's start. It
        // ends at the end of the page holding that start, or at the paragraph end if no page holds
        // it. For an edit at 1234 in paragraph 1200..1300 on a page ending at 1800, the range
        // becomes 1200..1800.
        if (isLayoutReady()) {
            Element e = ElementUtils.findElement(this.rootElement, range
                    .getStart(),
                    ElementUtils.PARAGRAPH);

            int pageIndex = host.getDocumentView().getPageIndex(
                    range.getStart());
            if (pageIndex >= 0) {
                if (pageList.getChild(pageIndex) == null) {
                    return;
                }

                range.setRange(e.getStartOffset(), pageList.getChild(
                        pageIndex).getEndOffset());
            } else {
                range.setRange(e.getStartOffset(), e.getEndOffset());
            }
        }

        int lookBackPageIndex = -1;
        int lookBackOffset = -1;

        // An offset that is on no page gives a negative index, which is clamped to the first page.
        pageIndex = this.host.getDocumentView().getPageIndex(
                range.getStart());
        if (pageIndex < 0) {
            pageIndex = 0;
        }

        com.tf.write.model.view5.layout.PageBox startPage = (com.tf.write.model.view5.layout.PageBox) this.pageList.getChild(pageIndex);
        // Steps back over pages that begin with pending footnotes, because their content started
        // on an earlier page. Page 0 is never stepped past.
        while (pageIndex > 0 && startPage.getPendingFootnotes() != null) {
            --pageIndex;
            startPage = (com.tf.write.model.view5.layout.PageBox) this.pageList.getChild(pageIndex);
        }

        // Positions nextOffset at the start page's restart point before any page is rebuilt.
        seekOffset(guessStartOffset( pageIndex));
        if (DEBUG_ENABLED)
            DebugLog.debug(DebugCategory.WRITE,
                    "== Reset format status : pageIndex = "
                            + pageIndex + "\t next offset = "
                            + this.nextOffset);

        // The page count before rebuilding decides whether each new page replaces an old one or is
        // appended.
        int prevPageCount = this.pageList.getChildCount();

        // When the edit lies inside the frame that opens the start page, or when that page begins
        // with a pending frame, formatting must later be redone from the page before it.
        if (pageIndex > 0) {
            Element frameElement = findFrameElement(this.rootElement, startPage);
            if (frameElement != null) {
                if (frameElement.getStartOffset() <= range.getStart()
                        && range.getStart() < frameElement.getEndOffset()) {
                    lookBackPageIndex = pageIndex - 1;
                    lookBackOffset = guessStartOffset(lookBackPageIndex);
                }
            } else if (startPage.getPendingFrame() != null) { // If an end element of a frame,
                lookBackPageIndex = pageIndex - 1;
                lookBackOffset = guessStartOffset(lookBackPageIndex);
            }
        }

        // A table row that began on an earlier page also forces a look-back. The earlier of the
        // two candidate pages wins.
        int lookBackIndex2 = this.findLookBackIndex(startPage);
        if (lookBackIndex2 >= 0) {
            if (lookBackPageIndex < 0 || lookBackPageIndex > lookBackIndex2) {
                lookBackPageIndex = lookBackIndex2;
                lookBackOffset = guessStartOffset( lookBackPageIndex);
            }
        }

        // The page before the start page is given to formatPage as the previous page. It is null
        // when formatting starts at page 0.
        com.tf.write.model.view5.layout.PageBox prevPage = null;
        if (pageIndex > 0) {
            prevPage = (com.tf.write.model.view5.layout.PageBox) pageList.getChild(pageIndex - 1);
        }
        // Restores the footnote, endnote and frame state the start page was entered with, so the
        // rebuilt page continues exactly where the previous page stopped.
        if (startPage.getPendingFootnotes() != null) {
            this.setFootnotes(startPage.getPendingFootnotes(), startPage.getPendingFootnoteIndex(),
                    startPage.getPendingFootnoteFormat());
            if (DEBUG_ENABLED)
                DebugLog.debug(DebugCategory.WRITE, "== Reset format status : Pending Footnotes exists!!!");
        } else {
            this.clearFootnotes();
        }

        if (startPage.getPendingEndnotes() != null) {
            this.setEndnotes(startPage.getPendingEndnotes(), startPage.getPendingEndnoteIndex(), startPage
                    .getPendingEndnoteFormat());
        } else {
            this.clearEndnotes();
        }

        if (startPage.getPendingFrame() != null) {
            this.setFrameFormat(startPage.getPendingFrame());
        } else {
            this.setFrameFormat(null);
        }

        // Append or replace to the next page.
        synchronized (this.host) {
            // Each pass formats one page. The old startPage is passed in as the next page for
            // comparison, and the result becomes prevPage for the following pass.
            while ((prevPage = this.formatPage(prevPage, startPage)) != null) {

                if (pageIndex < prevPageCount) {
                    // replace old page
                    this.host.getVisibleBounds(this.boundsRect);

                    this.pageReplacer.collectRepaintArea(this.dirtyRange,
                            this.repaintRect, this.boundsRect, startPage, prevPage);

                    com.tf.write.model.view5.layout.LayoutBox[] replacedPages = new com.tf.write.model.view5.layout.LayoutBox[1];
                    replacedPages[0] = prevPage;

                    pageList.replace(pageIndex, 1, replacedPages);

                    BoxView[] replacedPageViews = new BoxView[1];

                    replacedPageViews[0] = BoxView.create(prevPage, getLayoutSet());

                    this.host.getDocumentView().replace(pageIndex, 1, replacedPageViews);
                } else {
                    // append a new page
                    pageList.append(prevPage);

                    this.host.getDocumentView().append(BoxView.create(prevPage, getLayoutSet()));
                } 

                if (DEBUG_ENABLED){
                	DebugLog.debug(DebugCategory.WRITE, "== " + pageIndex + "th PAGE REPLACED! ...\t New page end = " + prevPage.getEndOffset() + 
	                		(startPage !=null ? "\t Old page end = " + startPage.getEndOffset() : ""));
                }
                
                pageIndex++;

                // At a document-end break that is neither continued nor split, every old page
                // after the new one is removed from both the page list and the view. The status is
                // then set to finished.
                if ((prevPage.breakType == PAGE_TWO || prevPage.breakType == PAGE_ONE)
                        && !prevPage.isContinued() && !prevPage.isSplit()) {
                    // 더이상 replace되지 않으면 다음 페이지들은 모두 background에서 formatting한다.
                    if (pageIndex < prevPageCount) {
                        // reserve the rest of old pages for the background
                        // formatting.
                        pageList.replace(pageIndex, prevPageCount - pageIndex, null);
                        this.host.getDocumentView().replace(pageIndex, prevPageCount - pageIndex,
                                null);
                    }
                    if (DEBUG_ENABLED) {
                        DebugLog.debug(DebugCategory.WRITE,
                                        "== We get to the DOCUMENT END!!!!");
                    }

                    this.applyPageState(prevPage);

                    formatStatus = 2;
                    break;
                }
                else if (prevPage.getNextFrame() == null
                        && !prevPage.isContinued() && !prevPage.isSplit() && prevPage.getEndOffset() > range.getEnd()) {
                    // When the page carries no frame onward, is neither continued nor split, and
                    // ends past the range end, the edit's effect is contained. The status switches
                    // to replace, so the background continues from the current pageIndex.
                    this.applyPageState(prevPage);

                    formatStatus = 1;
                    if (DEBUG_ENABLED)
                        DebugLog.debug(DebugCategory.WRITE,
                                "== Pages below will be BG-Reformatted.");
                    break;
                }

                this.applyPageState(prevPage);

                // The next old page is taken from the document view at the advanced index, or is
                // null past the end, so the following pass compares against the right page.
                if (pageIndex < host.getDocumentView().getViewCount()) {
                	startPage = (com.tf.write.model.view5.layout.PageBox) this.host.getDocumentView().getView(pageIndex).getBox();
                } else {
                    startPage = null;
                }
            }
        }

        // Rewinds the background position to the look-back page in replace mode. The carried state
        // is reloaded from that page's pending values, so the background pass reformats from there
        // even though the foreground pass began later.
        if (lookBackPageIndex >= 0 && lookBackOffset >= 0) {
            pageIndex = lookBackPageIndex;
            seekOffset(lookBackOffset);
            formatStatus = 1;
            formatHelper.reset();
            clearFootnotes();
            clearEndnotes();
            setFrameFormat(null);

            startPage = (com.tf.write.model.view5.layout.PageBox) pageList.getChild(lookBackPageIndex);
            if (startPage.getPendingFootnotes() != null) {
                setFootnotes(startPage.getPendingFootnotes(), startPage.getPendingFootnoteIndex(),
                        startPage.getPendingFootnoteFormat());
            }
            if (startPage.getPendingEndnotes() != null) {
            	setEndnotes(startPage.getPendingEndnotes(), startPage.getPendingEndnoteIndex(),
                        startPage.getPendingEndnoteFormat());
            }
            if (startPage.getPendingFrame() != null) {
                setFrameFormat(startPage.getPendingFrame());
            }

            if (DEBUG_ENABLED)
                DebugLog.debug(DebugCategory.WRITE,
                        "== We must look back from "
                                + lookBackPageIndex + "th page (offset = "
                                + this.nextOffset + " )");
        } 
    }

    /**
     * 백그라운드에서 FormatContext를 돌리는 것임.
     */
    public void runBackground() {
        // Performs at most one step: status 0 appends a page and status 1 replaces one. Status 2
        // does no formatting. The listener is told pageIndex on every call, whatever the status.
        if (formatStatus == 0) {
            bgFormatAppend();
        } else if (formatStatus == 1) {
            bgFormatReplace();
        }

        if (formatStatus == 2) {
        	if (DEBUG_ENABLED)
	            DebugLog.info(DebugCategory.WRITE,
	                    "전체 포맷팅 완료 : " +  ( (System.currentTimeMillis() - formatStartTime) / 1000.0f ) + "\n");
        } 

        if (listener != null) {
            listener.pageFormatted(pageIndex);
        }
    }

    /**
     * Formats one page after the current last page and appends it to both the page list and the
     * document view.
     */
    private void bgFormatAppend() {
    	DebugLog.info(DebugCategory.WRITE, "FormatContext.bgFormat_Append...");
        ModelDocument doc = rootElement.getDocument();
        if (doc instanceof LockableDocument) {
            ((LockableDocument) doc).lockFormat();
        }
        try {
            synchronized (host) {
                com.tf.write.model.view5.layout.PageBox startPage = (com.tf.write.model.view5.layout.PageBox) pageList
                        .getChild(pageList
                                .getChildCount() - 1);

                    // If the last page already ended with PAGE_TWO and nothing is being carried,
                    // formatting is complete and no page is added.
                    if ((footnoteElements == null) && (endnoteElements == null)
                            && (frameFormat == null)
                            && startPage.breakType == PAGE_TWO) {
                        formatStatus = 2;
                        return;
                    }

                com.tf.write.model.view5.layout.PageBox appendedPage = formatPage(startPage,
                        null);

                // 페이지가 더이상 달라지지 않으면..
                if (appendedPage == null) {
                    formatStatus = 2;
                    return;
                }
                this.applyPageState(appendedPage);

                pageList.append(appendedPage);

                host.getDocumentView().append(BoxView.create(appendedPage, getLayoutSet()));

                // A PAGE_TWO break on the previous last page is copied onto the appended page, so
                // the next call's completion check sees it.
                if (startPage.breakType == PAGE_TWO) {
                    appendedPage.breakType = PAGE_TWO;
                }

                if (DEBUG_ENABLED)
                DebugLog
                        .debug(
                                DebugCategory.WRITE,
                                "[bgFormat_Append] AppendedPageIndex = "
                                        + (pageList.getChildCount() - 1));
            }
        } catch (Exception e) {
            DebugLog.error(DebugCategory.WRITE, e.getMessage(), e);
        } finally {
            ((LockableDocument) doc).unlockFormat();
        }
    }

    /**
     * Formats the page at pageIndex starting from the page before it, then replaces the old page
     * at that index or appends when no old page is left.
     */
    private void bgFormatReplace() {
    	DebugLog.info(DebugCategory.WRITE, "FormatContext.bgFormat_Replace...");
        ModelDocument doc = rootElement.getDocument();
        if (doc instanceof LockableDocument) {
            ((LockableDocument) doc).lockFormat();
        }
        try {
            synchronized (host) {
            	int prevPageCount = pageList.getChildCount();
            	com.tf.write.model.view5.layout.PageBox prevPage = null;
                if (pageIndex > 0) {
                    prevPage = (com.tf.write.model.view5.layout.PageBox) pageList.getChild(pageIndex - 1);
                }

                // Stops before formatting if the previous page already ended the document with
                // nothing carried, and removes any old pages still left after it.
                if (prevPage != null) {
                    if ((footnoteElements == null) && (endnoteElements == null)
                            && (frameFormat == null)
                            && prevPage.breakType == PAGE_TWO) {
                        formatStatus = 2;

                        if (pageIndex < prevPageCount) {
                            // reserve the rest of old pages for the background
                            // formatting.
                            pageList.replace(pageIndex, prevPageCount - pageIndex,
                                    null);
                            host.getDocumentView().replace(pageIndex, prevPageCount - pageIndex,
                                    null);
                        }
                        return;
                    }
                }
                
                com.tf.write.model.view5.layout.PageBox newPage = formatPage(prevPage,
                        null);

                // 페이지가 더이상 달라지지 않으면..
                if (newPage == null) {
                    formatStatus = 2;
                    return;
                }

                if (DEBUG_ENABLED) {
                    DebugLog.debug(
                                    DebugCategory.WRITE,
                                    "[bgFormat_Replace] TargetPageIndex = "
                                            + this.pageIndex);
                }

                // Replacement collects a repaint area from the old and new pages. Appending
                // instead switches the status to 0, because no old pages remain to replace.
                if (this.pageIndex < prevPageCount) {
                	
                    this.host.getVisibleBounds(this.boundsRect);
                    
                    com.tf.write.model.view5.layout.PageBox oldPage = (com.tf.write.model.view5.layout.PageBox) this.pageList.getChild(this.pageIndex);

                    this.pageReplacer.collectRepaintArea(this.dirtyRange,
                            this.repaintRect, this.boundsRect, oldPage,
                            newPage);

                    com.tf.write.model.view5.layout.LayoutBox[] pageArray = new com.tf.write.model.view5.layout.LayoutBox[1];
                    pageArray[0] = newPage;

                    this.pageList.replace(this.pageIndex, 1,
                            pageArray);

                    BoxView[] pageViewArray = new BoxView[1];

                    pageViewArray[0] = BoxView.create(newPage,
                            getLayoutSet());

                    host.getDocumentView().replace(this.pageIndex, 1,
                            pageViewArray);

                } else {
                    pageList.append(newPage);

                    this.host.getDocumentView().append(
                            BoxView.create(newPage,
                                    getLayoutSet()));

                    formatStatus = 0;
                }

                // pageIndex advances before the end check, so the removal below starts just after
                // the page that was placed.
                this.pageIndex++;

                this.applyPageState(newPage);

                if (footnoteElements == null && endnoteElements == null
                        && frameFormat == null
                        && newPage.breakType == PAGE_TWO) {
                    formatStatus = 2;

                    if (pageIndex < prevPageCount) {
                        // reserve the rest of old pages for the background
                        // formatting.
                        pageList.replace(pageIndex, prevPageCount - pageIndex,
                                null);
                        host.getDocumentView().replace(pageIndex, prevPageCount - pageIndex,
                                null);
                    }
                }
            }
        } finally {
            ((LockableDocument) doc).unlockFormat();
            flushRepaint();
        }
    }

    /**
     * Repaints only a non-empty area. Only the size is reset to zero, so the next collected area
     * starts from an empty rectangle.
     */
    private void flushRepaint() {
        if (repaintRect.width != 0 || repaintRect.height != 0) {
            host.repaint(repaintRect.x, repaintRect.y, repaintRect.width, repaintRect.height);
            repaintRect.setSize(0, 0);

        }
    }

    /**
     * Full refresh of the host, used after a new document view has been installed.
     */
    private void repaintAll() {
        host.refresh( null, true, true);
    }

    /**
     * The format options enabled flag of the host's owner decides whether reformatNormal widens
     * the dirty range to paragraph and page bounds.
     */
    private boolean isLayoutReady() {
        return host.getOwner().getFormatOptions().isEnabled();
    }

    /**
     * format container of type FormatContainer .
     * 
     * @param prevPage
     * @param nextPage
     * @return page
     */
    private com.tf.write.model.view5.layout.PageBox formatPage(com.tf.write.model.view5.layout.PageBox prevPage, com.tf.write.model.view5.layout.PageBox nextPage) {
    	// Returns null at the document end unless footnotes or endnotes are still pending, which
    	// lets extra pages be produced for them. nextPage is the old page during foreground
    	// reformat and null when appending.
    	DebugLog.info(DebugCategory.WRITE, "FormatContext.formatAPage...");
    	
        // Re-running seekOffset on nextOffset normalizes it first. An offset at a frame's start
        // moves past the frame before the paragraph lookup below.
        int pageControlFlag = seekOffset(this.nextOffset);

        if (pageControlFlag == PAGE_ONE 
                        && getFootnoteElements() == null
                        && getEndnoteElements() == null) {
            return null; // document end;
        }

        Element element = ElementUtils.findElement(this.rootElement,
                getNextOffset(), ElementUtils.PARAGRAPH);
        formatHelper.prepare(element, this.layoutSet, this
                .getHost().getOwner().getFormatOptions());

        return PageFormatter.format(formatHelper
                .createContainer(prevPage, this.layoutSet), nextPage, this, 0);
    }

    /**
     * 페이지가 더이상 replace가 안되면 그 페이지에 대한 상태를 갱신해줍니다.
     * 
     * @param page
     */
    private void applyPageState(com.tf.write.model.view5.layout.PageBox page) {
        // A page's pending values record the state carried into it, and its next values record the
        // state it carries out. This stores the current state as pending on the page, then loads
        // the page's next state so the following page starts from it.
        page.setPendingFootnotes(getFootnoteElements(),
                getFootnoteIndex(),
                getFootnoteFormat());

        page.setPendingEndnotes(getEndnoteElements(),
                getEndnoteIndex(),
                getEndnoteFormat());

        page.setPendingFrame(this.getFrameFormat());

        Element[] footnoteElements = page.getNextFootnotes();
        if (footnoteElements != null) {
            this.setFootnotes(footnoteElements,
                    page.getNextFootnoteIndex(), page
                            .getNextFootnoteFormat());
            // The flag is updated only when next footnotes exist. clearFootnotes leaves it
            // unchanged, so an earlier value stays in effect.
            this.setFlagged(page.isNextFootnoteFlagged());
        } else {
            this.clearFootnotes();
        }

        Element[] endnoteElements = page.getNextEndnotes();
        if (endnoteElements != null) {
            this.setEndnotes(endnoteElements,
                    page.getNextEndnoteIndex(), page
                            .getNextEndnoteFormat());
        } else {
            this.clearEndnotes();
        }

        FormatContainer frameFormat = page.getNextFrame();
        if (frameFormat != null) {
            this.setFrameFormat(frameFormat);
        } else {
            this.setFrameFormat(null);
        }
    }

    /**
     * Resets to the same empty state the fields start with: null arrays and index -1.
     */
    private void clearFootnotes() {
        footnoteElements = null;
        footnoteIndex = -1;
        footnoteFormat = null;
    }

    public void setFootnotes(Element[] footnoteElements, int footnoteIndex,
            FormatContainer footnoteFormat) {
        // Stores a copy of the array, and the getter also returns a copy. setEndnotes, by
        // contrast, keeps the given array itself.
        this.footnoteElements = new Element[footnoteElements.length];
        System.arraycopy(footnoteElements, 0, this.footnoteElements, 0,
                footnoteElements.length);
        this.footnoteIndex = footnoteIndex;
        this.footnoteFormat = footnoteFormat;
    }

    /**
     * Returns a fresh copy, so callers cannot change the carried list. It returns null when
     * nothing is pending.
     */
    public Element[] getFootnoteElements() {
        Element[] footnoteElements = null;

        if (this.footnoteElements != null) {
            footnoteElements = new Element[this.footnoteElements.length];
            System.arraycopy(this.footnoteElements, 0, footnoteElements, 0,
                    this.footnoteElements.length);
        }

        return footnoteElements;
    }

    public int getFootnoteIndex() {
        return footnoteIndex;
    }

    public FormatContainer getFootnoteFormat() {
        return footnoteFormat;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public boolean isFlagged() {
        return flagged;
    }

    private void clearEndnotes() {
        endnoteElements = null;
        endnoteIndex = -1;
        endnoteFormat = null;
    }

    public void setEndnotes(Element[] endnoteElements, int endnoteIndex,
            FormatContainer endnoteFormat) {
        this.endnoteElements = endnoteElements;
        this.endnoteIndex = endnoteIndex;
        this.endnoteFormat = endnoteFormat;
    }

    /**
     * Returns a copy like the footnote getter, even though setEndnotes stores the array it is
     * given.
     */
    public Element[] getEndnoteElements() {
        Element[] endnoteElements = null;

        if (this.endnoteElements != null) {
            endnoteElements = new Element[this.endnoteElements.length];
            System.arraycopy(this.endnoteElements, 0, endnoteElements, 0,
                    this.endnoteElements.length);
        }

        return endnoteElements;
    }

    public int getEndnoteIndex() {
        return endnoteIndex;
    }

    public FormatContainer getEndnoteFormat() {
        return endnoteFormat;
    }

    public FormatContainer getFrameFormat() {
        return frameFormat;
    }

    /**
     * A non-null container keeps the formatting loops running past a PAGE_TWO break, until
     * applyPageState loads a page with no next frame.
     */
    public void setFrameFormat(FormatContainer frameFormat) {
        this.frameFormat = frameFormat;
    }

    public int getFormatStatus() {
        return formatStatus;
    }

    /**
     * runBackground understands 0 (append), 1 (replace) and 2 (finished). With any other value it
     * only notifies the listener.
     */
    public void setFormatStatus(int formatStatus) {
        this.formatStatus = formatStatus;
    }

	/**
	 * Returns null after dispose.
	 */
	@Override
	public ViewHost getHost() {
		return this.host;
	}
}
