/*
 * A Swing DefaultStyledDocument whose element tree mirrors Word 2003 XML: body, then sections,
 * then an optional header set followed by paragraphs, then leaves. The inner Branch and Leaf
 * classes are the elements, and their attribute lookup falls back to the element's run or
 * paragraph style. Structural operations (loadSpecs, splitSection, ensureHeaderFooter) take the
 * write lock, rebuild branches through replace and fire change events themselves. Every Swing
 * notification is mirrored as a model event to ModelDocumentListeners and sets the modified flag.
 * beginEdit and endEdit nest and gather undoable edits into one CompoundEdit, while
 * setEventsEnabled(false) holds model events until they are enabled again.
 */
package com.tf.write.model;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.event.DocumentEvent;
import javax.swing.event.UndoableEditEvent;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.GapContent;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.Position;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

import com.tf.drawing.DrawingPage;
import com.tf.drawing.DrawingPool;
import com.tf.ole.compatibility.OleObjectPool;
import com.tf.write.model.event.EventType;
import com.tf.write.model.event.ModelDocumentListener;

/**
 * The document: a Word 2003 XML tree on Swing's styled document. The root w:body holds wx:sect sections, a section
 * holds an optional w:sectPr header set (w:hdr, w:ftr) and then its paragraphs, and paragraphs hold leaves.
 */
public class XMLDocument extends DefaultStyledDocument implements TextDocument, ModelDocument, WriteDocument, StyledWriteDocument,
        EditableDocument, LockableDocument, StyleSupport {
    private static final long serialVersionUID = 1L;

    /**
     * One sheet per document; styleValue looks up "Normal" in it by display name for paragraphs
     * without a style.
     */
    private final WriteStyleSheet styleSheet = new WriteStyleSheet();
    private Properties documentProperties;
    /**
     * This lock is separate from Swing's document lock, and lockFormat and unlockFormat only lock
     * and unlock it. Being a ReentrantLock, it must be unlocked by the thread that locked it, once
     * per lock call.
     */
    private final ReentrantLock formatLock = new ReentrantLock();
    /**
     * getDrawingPage indexes this array directly, so any index other than 0 or 1 throws
     * ArrayIndexOutOfBoundsException.
     */
    private final DrawingPage[] drawingPages = { new DrawingPage(), new DrawingPage() };
    private boolean modified;
    /**
     * True while setEventsEnabled(false) is in effect; fireModel then queues edit events in held
     * instead of delivering them.
     */
    private boolean eventsHeld;
    /**
     * Makes fireUndoableEditUpdate drop edits; it is set only for the duration of
     * ensureHeaderFooter.
     */
    private boolean undoSuspended;
    private final List<ModelEdit> held = new ArrayList<>();
    /**
     * Counts nested beginEdit calls; compound is non-null exactly while this is above zero.
     */
    private int editDepth;
    private CompoundEdit compound;
    private OleObjectPool oleObjectPool;
    private DrawingPool drawingPool;
    private boolean drawingPoolUsed;

    public XMLDocument() {
        super(new GapContent(), new StyleContext());
        // Swing's constructor has already built the tree through createDefaultRoot and given the
        // first paragraph the default style as resolve parent. Removing it leaves that paragraph
        // to resolve through styleValue like any other; changing attributes requires the write
        // lock.
        writeLock();
        try {
            ((MutableAttributeSet) getParagraphElement(0)).removeAttribute(StyleConstants.ResolveAttribute);
        } finally {
            writeUnlock();
        }
        // Setting up the document can pass through fireModel, which marks it modified, so a new
        // document is reset to unmodified here.
        modified = false;
    }

    /** An attribute set naming an element with its tag. */
    public static SimpleAttributeSet named(XML.Tag tag) {
        // The qualified name such as "w:p" is stored, which is what every tag test in this class
        // compares with getTagName.
        SimpleAttributeSet a = new SimpleAttributeSet();
        a.addAttribute(ElementNameAttribute, tag.getQName());
        return a;
    }

    @Override
    protected AbstractElement createDefaultRoot() {
        // Constructing an element adds its attributes, which Swing permits only under the write
        // lock, so the lock is taken even while the root is being built.
        writeLock();
        try {
            Branch root = new Branch(null, named(XML.Tag.BODY));
            Branch section = new Branch(root, named(XML.Tag.SECTION));
            Branch paragraph = new Branch(section, named(XML.Tag.PARAGRAPH));
            // The single leaf spans 0 to 1, the implicit newline of empty Swing content, so an
            // empty document is one section with one paragraph holding only its mark.
            paragraph.replace(0, 0, new javax.swing.text.Element[] { new Leaf(paragraph, null, 0, 1) });
            // Children are attached bottom-up: the paragraph gets its leaf first, then the section
            // gets the paragraph, then the root gets the section.
            section.replace(0, 0, new javax.swing.text.Element[] { paragraph });
            root.replace(0, 0, new javax.swing.text.Element[] { section });
            return root;
        } finally {
            writeUnlock();
        }
    }

    @Override
    protected javax.swing.text.Element createBranchElement(javax.swing.text.Element parent, AttributeSet a) {
        return new Branch(parent, a);
    }

    @Override
    protected javax.swing.text.Element createLeafElement(javax.swing.text.Element parent, AttributeSet a, int p0, int p1) {
        return new Leaf(parent, a, p0, p1);
    }

    /**
     * A value found through the element's own style: its run style, its paragraph style, or Normal for a paragraph; a
     * paragraph without a style has Normal as its style.
     */
    private Object styleValue(Element e, Object key) {
        // Order of choice: a run style first, then a paragraph style, then Normal but only for a
        // w:p element. A leaf with neither style gets no style and returns null.
        Object style = e.isDefined(XML.Tag.R_STYLE) ? e.getAttribute(XML.Tag.R_STYLE)
                : e.isDefined(XML.Tag.P_STYLE) ? e.getAttribute(XML.Tag.P_STYLE)
                        : XML.Tag.PARAGRAPH.getQName().equals(e.getTagName()) ? styleSheet.getStyle("Normal") : null;
        // A style entry that is not an attribute set, or a missing Normal, gives null so the
        // caller falls back to Swing's resolution. ElementNameAttribute is never taken from a
        // style, so a style cannot rename an element.
        if (!(style instanceof AttributeSet) || key == ElementNameAttribute)
            return null;
        Object value = ((AttributeSet) style).getAttribute(key);
        // When a paragraph without a run style is asked for P_STYLE and its style does not define
        // one, the style itself is returned. That is how an unstyled paragraph reports Normal as
        // its style.
        return value == null && key == XML.Tag.P_STYLE && !e.isDefined(XML.Tag.R_STYLE) ? style : value;
    }

    /** A branch element. */
    public class Branch extends BranchElement implements Element, SectionProperties {
        private static final long serialVersionUID = 1L;

        public Branch(javax.swing.text.Element parent, AttributeSet a) {
            super(parent, a);
        }

        @Override
        public Element getParentElement() {
            return (Element) super.getParentElement();
        }

        @Override
        public Element getElement(int index) {
            return (Element) super.getElement(index);
        }

        @Override
        public Element getParent() {
            return getParentElement();
        }

        @Override
        public XMLDocument getDocument() {
            return XMLDocument.this;
        }

        @Override
        public SectionProperties getAttributes() {
            // The element is its own attribute set, so every attribute read through getAttributes
            // passes through the getAttribute override below, style fallback included.
            return this;
        }

        @Override
        public String getName() {
            // Drops the prefix of the tag name, for example "w:p" becomes "p".
            return getTagName().substring(getTagName().indexOf(':') + 1);
        }

        @Override
        public Object getAttribute(Object key) {
            // Own values always win. The style is consulted only for undefined keys, and when it
            // has nothing Swing's lookup through the resolve parent runs.
            if (isDefined(key))
                return super.getAttribute(key);
            Object value = styleValue(this, key);
            return value != null ? value : super.getAttribute(key);
        }
    }

    /** A leaf element. */
    public class Leaf extends LeafElement implements Element, SectionProperties {
        private static final long serialVersionUID = 1L;

        public Leaf(javax.swing.text.Element parent, AttributeSet a, int p0, int p1) {
            super(parent, a, p0, p1);
        }

        @Override
        public Element getParentElement() {
            return (Element) super.getParentElement();
        }

        @Override
        public Element getElement(int index) {
            return (Element) super.getElement(index);
        }

        @Override
        public Element getParent() {
            return getParentElement();
        }

        @Override
        public XMLDocument getDocument() {
            return XMLDocument.this;
        }

        @Override
        public SectionProperties getAttributes() {
            return this;
        }

        @Override
        public String getName() {
            return getTagName().substring(getTagName().indexOf(':') + 1);
        }

        @Override
        public Object getAttribute(Object key) {
            // Same lookup order as Branch: own value, then the element's style, then Swing's
            // resolve parent.
            if (isDefined(key))
                return super.getAttribute(key);
            Object value = styleValue(this, key);
            return value != null ? value : super.getAttribute(key);
        }
    }

    /**
     * Replaces the whole content with the element structure of the specs. The specs hold the text of every leaf; the
     * last paragraph's mark becomes the document's closing newline.
     */
    public void loadSpecs(ElementSpec[] specs) throws InvalidOffsetException {
        // The text is gathered first so the content holds it before any leaf is built over its
        // offsets.
        StringBuilder text = new StringBuilder();
        for (ElementSpec spec : specs)
            if (spec.getType() == ElementSpec.ContentType)
                text.append(spec.getArray(), spec.getOffset(), spec.getLength());
        writeLock();
        try {
            if (getLength() > 0)
                getContent().remove(0, getLength());
            // The last character is dropped because Swing content always ends with its own
            // newline, which takes the place of the final paragraph mark. For example, content
            // specs "ab\n" store "ab" and getLength() becomes 2; empty specs store nothing thanks
            // to Math.max.
            getContent().insertString(0, text.substring(0, Math.max(0, text.length() - 1)));
            Branch root = (Branch) getDefaultRootElement();
            // Two parallel stacks: the open branches and the children collected for each. A start
            // tag pushes both, and an end tag pops both and attaches the list.
            Deque<Branch> parents = new ArrayDeque<>();
            Deque<List<javax.swing.text.Element>> children = new ArrayDeque<>();
            parents.push(root);
            children.push(new ArrayList<>());
            int offset = 0;
            for (ElementSpec spec : specs) {
                if (spec.getType() == ElementSpec.StartTagType) {
                    // The new branch is parented to the innermost open branch and is also recorded
                    // as a child of it, to be attached when that branch closes.
                    Branch branch = new Branch(parents.peek(), spec.getAttributes());
                    children.peek().add(branch);
                    parents.push(branch);
                    children.push(new ArrayList<>());
                } else if (spec.getType() == ElementSpec.EndTagType) {
                    // A branch receives all its children at once, in spec order, when its end tag
                    // arrives.
                    parents.pop().replace(0, 0, children.pop().toArray(new javax.swing.text.Element[0]));
                } else {
                    // Leaves get consecutive offsets from 0 in spec order, the same order in which
                    // the text was gathered, so each leaf covers its own characters.
                    children.peek().add(new Leaf(parents.peek(), spec.getAttributes(), offset, offset + spec.getLength()));
                    offset += spec.getLength();
                }
            }
            // What is left on the stack belongs to the root, and it replaces all of the root's
            // previous children, so the old tree is discarded.
            root.replace(0, root.getElementCount(), children.pop().toArray(new javax.swing.text.Element[0]));
            // a document already shown (read in the background) is formatted again; loading is no change
            fireStructureChange(0);
            // fireStructureChange passes through fireModel and sets modified, so it is cleared
            // afterwards.
            modified = false;
        } catch (BadLocationException e) {
            throw wrap(e);
        } finally {
            writeUnlock();
        }
    }

    /** Inserts an element structure at the offset (see DefaultStyledDocument.insert). */
    public void insertSpecs(int offset, ElementSpec[] specs) throws InvalidOffsetException {
        // DefaultStyledDocument.insert takes the write lock itself and fires its own events.
        try {
            insert(offset, specs);
        } catch (BadLocationException e) {
            throw wrap(e);
        }
    }

    /**
     * Ends the section at a paragraph boundary at or after the offset; the rest of the section becomes a new section with
     * the same properties. A paragraph is split first when the offset is inside it, or when it would leave the section
     * without body text. Returns the start of the new section.
     */
    public int splitSection(int offset) throws InvalidOffsetException {
        Element paragraph = getParagraphElement(offset);
        Element section = paragraph.getSectionNode();
        int index = section.getElementIndex(paragraph.getStartOffset());
        // A split at a section's first body paragraph (the section's first child, or the one right
        // after the header set) would leave the old section with no body. In that case a newline
        // is inserted first as well.
        boolean firstBody = index == 0 || XML.Tag.HEADER_SET.getQName().equals(section.getElement(index - 1).getTagName());
        if (offset != paragraph.getStartOffset() || firstBody) {
            // The newline ends a paragraph at offset, and the paragraph after it starts one
            // further. For example, with a paragraph at 10..20 and offset 15, the paragraphs
            // become 10..16 and 16..21, offset becomes 16 and index points at the second one.
            insertString(offset, "\n", null);
            offset++;
            index++;
        }
        writeLock();
        try {
            Branch root = (Branch) getRootElement();
            Branch old = (Branch) section;
            // Passing the old section as the attribute set gives the new section the same
            // properties.
            Branch split = new Branch(root, old);
            javax.swing.text.Element[] originals = new javax.swing.text.Element[old.getElementCount() - index];
            javax.swing.text.Element[] moved = new javax.swing.text.Element[originals.length];
            javax.swing.text.Element[] none = new javax.swing.text.Element[0];
            for (int i = 0; i < moved.length; i++) {
                originals[i] = old.getElement(index + i);
                // Swing elements cannot change parent, so each moved child is rebuilt under the
                // new section by copy. The originals are kept for the undo record.
                moved[i] = copy(old.getElement(index + i), split, null);
            }
            split.replace(0, 0, moved);
            // The insertion index is taken before the old section loses its tail, while its start
            // offset still finds it in the root.
            int at = root.getElementIndex(old.getStartOffset()) + 1;
            old.replace(index, moved.length, none);
            root.replace(at, 0, new javax.swing.text.Element[] { split });
            // No text changes, so one CHANGE event carries both element edits. Undoing it puts the
            // children back into the old section and removes the new one.
            DefaultDocumentEvent change = new DefaultDocumentEvent(offset, getLength() - offset, DocumentEvent.EventType.CHANGE);
            change.addEdit(new ElementEdit(old, index, originals, none));
            change.addEdit(new ElementEdit(root, at, none, new javax.swing.text.Element[] { split }));
            change.end();
            fireChangedUpdate(change);
            fireUndoableEditUpdate(new UndoableEditEvent(this, change));
        } finally {
            writeUnlock();
        }
        return offset;
    }

    /**
     * Makes sure every section has a header set with a header and a footer; a missing one is added as an empty paragraph
     * whose mark carries EMPTY_MARK and HIDDEN_MARK. This is not undoable and does not count as a change.
     */
    public void ensureHeaderFooter() {
        // insertString and fireStructureChange both mark the document modified through fireModel,
        // so the flag is saved here and restored in finally.
        boolean wasModified = modified;
        // Dropping undoable edits keeps the added headers and footers out of the undo history,
        // including the edits of insertString.
        undoSuspended = true;
        try {
            // The sections are collected into a list before any of them is changed.
            for (ElementIterator it = iterator(XML.Tag.SECTION); it.hasCurrent(); it.next())
                completeHeaderSet((Branch) it.current());
        } catch (BadLocationException e) {
            throw new IllegalStateException(e);
        } finally {
            undoSuspended = false;
            modified = wasModified;
        }
    }

    private void completeHeaderSet(Branch section) throws BadLocationException {
        // A header set is recognised only as the section's first child.
        Element set = XML.Tag.HEADER_SET.getQName().equals(section.getElement(0).getTagName()) ? section.getElement(0) : null;
        // headerFooter looks first for a header or footer enclosing the set's start, then through
        // the section's header sets.
        boolean header = set != null && headerFooter(set.getStartOffset(), XML.Tag.HEADER) != null;
        boolean footer = set != null && headerFooter(set.getStartOffset(), XML.Tag.FOOTER) != null;
        if (header && footer)
            return;
        // New paragraphs go right after an existing set, or at the section's start when there is
        // none.
        int at = set != null ? set.getEndOffset() : section.getStartOffset();
        SimpleAttributeSet empty = new SimpleAttributeSet();
        empty.addAttribute(WriteConstants.EMPTY_MARK, Boolean.TRUE);
        empty.addAttribute(WriteConstants.HIDDEN_MARK, Boolean.FALSE);
        // One newline per missing part. The code then takes the new paragraphs to be the section's
        // children from index first onward: the header wraps the first, the footer the next.
        insertString(at, header || footer ? "\n" : "\n\n", empty);
        writeLock();
        try {
            int first = set != null ? 1 : 0;
            Branch target = set != null ? (Branch) set : new Branch(section, named(XML.Tag.HEADER_SET));
            List<javax.swing.text.Element> added = new ArrayList<>();
            if (!header)
                added.add(emptyPart(target, XML.Tag.HEADER, WriteConstants.HEADER_INDEX, section.getElement(first + added.size())));
            if (!footer)
                added.add(emptyPart(target, XML.Tag.FOOTER, WriteConstants.FOOTER_INDEX, section.getElement(first + added.size())));
            // New parts are appended after any header or footer the set already holds.
            target.replace(target.getElementCount(), 0, added.toArray(new javax.swing.text.Element[0]));
            // The inserted paragraphs are removed from the section body, and a newly made set
            // takes their place. For example, with no set and both parts missing, "\n\n" at the
            // section start gives children 0 and 1, and replace(0, 2, {set}) swaps them for the
            // set.
            section.replace(first, added.size(), set != null ? new javax.swing.text.Element[0] : new javax.swing.text.Element[] { target });
            // Only a change event is fired; no undoable edit is made for this structure change.
            fireStructureChange(at);
        } finally {
            writeUnlock();
        }
    }

    /** A header or footer of the default kind around a copy of the paragraph. */
    private Branch emptyPart(Branch set, XML.Tag tag, Object indexKey, Element paragraph) {
        SimpleAttributeSet a = named(tag);
        a.addAttribute(indexKey, 0);
        Branch part = new Branch(set, a);
        // Only the top of the copy gets new attributes (just the w:p name). The mark leaf keeps
        // its own, so EMPTY_MARK and HIDDEN_MARK survive.
        part.replace(0, 0, new javax.swing.text.Element[] { copy(paragraph, part, named(XML.Tag.PARAGRAPH)) });
        return part;
    }

    /** A copy of an element subtree under a new parent, optionally with other attributes for its top. */
    private javax.swing.text.Element copy(Element e, Branch parent, AttributeSet attributes) {
        // Leaves keep the original offsets, so a copy covers the same text. Callers take the
        // original out of the tree after inserting the copy.
        AttributeSet a = attributes != null ? attributes : e.getAttributes();
        if (e.isLeaf())
            return new Leaf(parent, a, e.getStartOffset(), e.getEndOffset());
        Branch b = new Branch(parent, a);
        javax.swing.text.Element[] children = new javax.swing.text.Element[e.getElementCount()];
        for (int i = 0; i < children.length; i++)
            children[i] = copy(e.getElement(i), b, null);
        b.replace(0, 0, children);
        return b;
    }

    /** Reports a change of the element structure from the offset on. */
    private void fireStructureChange(int offset) {
        // The event covers everything from offset to the end of the content.
        DefaultDocumentEvent change = new DefaultDocumentEvent(offset, getLength() - offset, DocumentEvent.EventType.CHANGE);
        change.end();
        fireChangedUpdate(change);
    }

    private static InvalidOffsetException wrap(BadLocationException e) {
        // An InvalidOffsetException passes through unchanged; any other BadLocationException is
        // rewrapped with its message and requested offset.
        return e instanceof InvalidOffsetException ? (InvalidOffsetException) e
                : new InvalidOffsetException(e.getMessage(), e.offsetRequested());
    }

    // element lookup

    public Element getRootElement() {
        return (Element) getDefaultRootElement();
    }

    /** The innermost element at the offset with the tag as its name or as an own attribute, or null; every leaf is a run. */
    public Element getElement(int offset, XML.Tag tag) {
        Element found = null;
        // Descends from the root through the child containing the offset, so later matches
        // overwrite earlier ones and the innermost wins. For example, in a header's text, HEADER
        // finds the w:hdr branch.
        for (Element e = getRootElement(); e != null; e = e.getElement(e.getElementIndex(offset))) {
            // An element also matches when the tag is one of its own attribute keys, as w:pStyle
            // is on a styled paragraph.
            if (tag.getQName().equals(e.getTagName()) || e.isDefined(tag) || (tag == XML.Tag.RUN && e.isLeaf()))
                found = e;
            if (e.isLeaf())
                break;
        }
        return found;
    }

    @Override
    public Element getCharacterElement(int offset) {
        return (Element) super.getCharacterElement(offset);
    }

    @Override
    public Element getParagraphElement(int offset) {
        return (Element) super.getParagraphElement(offset);
    }

    public Element getLeafElement(int offset) {
        return getCharacterElement(offset);
    }

    public Element getRunElement(int offset) {
        return getCharacterElement(offset);
    }

    public Element getElementAt(int offset) {
        return getCharacterElement(offset);
    }

    public Element getBranchElement(int offset) {
        return getParagraphElement(offset);
    }

    public Element getSpecialCharElement(int offset) {
        return getElement(offset, XML.Tag.SPECIAL_CHAR);
    }

    public Element getDrawingElement(int offset) {
        return getElement(offset, XML.Tag.DRAWING);
    }

    public Element getShapeElement(int offset) {
        return getElement(offset, XML.Tag.DRAWING);
    }

    public Element getGroupElement(int offset) {
        return UngroupAction.groupElement(this, offset);
    }

    /** The drawing anchored at the offset, or null. */
    public Element getAnchoredElement(int offset) {
        return getDrawingElement(offset);
    }

    public boolean isEmptyParagraph(int offset) {
        Element p = getParagraphElement(offset);
        // A length of 1 means the paragraph holds only its mark.
        return p.getEndOffset() - p.getStartOffset() == 1;
    }

    public Element getHeaderSection(int offset) {
        return headerFooter(offset, XML.Tag.HEADER);
    }

    public Element getFooterSection(int offset) {
        return headerFooter(offset, XML.Tag.FOOTER);
    }

    /** The header or footer holding the offset, else the first one of the offset's section. */
    private Element headerFooter(int offset, XML.Tag tag) {
        // A header or footer enclosing the offset is preferred; otherwise the section's header
        // sets are searched in order and the first match is returned.
        Element own = getElement(offset, tag);
        if (own != null)
            return own;
        Element section = getCharacterElement(offset).getSectionNode();
        for (int i = 0; section != null && i < section.getElementCount(); i++) {
            Element set = section.getElement(i);
            if (XML.Tag.HEADER_SET.getQName().equals(set.getTagName()))
                for (int j = 0; j < set.getElementCount(); j++)
                    if (tag.getQName().equals(set.getElement(j).getTagName()))
                        return set.getElement(j);
        }
        return null;
    }

    /** The offset itself, or the start of the body when it lies in a section's header set. */
    public int toBodyOffset(int offset) {
        Element set = getElement(offset, XML.Tag.HEADER_SET);
        // The set's end offset is the first offset after it, which is where the section's first
        // body paragraph starts.
        return set != null ? set.getEndOffset() : offset;
    }

    /** The elements with the tag in document order. */
    public ElementIterator iterator(XML.Tag tag) {
        // The matches are collected once, so the iterator does not follow later changes to the
        // tree.
        List<Element> found = new ArrayList<>();
        ElementTreeIterator it = new ElementTreeIterator(getRootElement());
        for (Element e = it.next(); e != null; e = it.next())
            if (tag.getQName().equals(e.getTagName()))
                found.add(e);
        return new ElementIterator(found);
    }

    public Element getDocumentElement() {
        return getRootElement();
    }

    /** Document-wide settings (w:docPr) live on the root element. */
    public Element getSettings() {
        return getRootElement();
    }

    /** The document's properties: Swing's (such as "stream") and the metadata of o:DocumentProperties. */
    @Override
    public Properties getDocumentProperties() {
        // Created on first use and then kept for the document's lifetime.
        if (documentProperties == null)
            documentProperties = new Properties();
        return documentProperties;
    }

    /** A property table that is also an attribute set. */
    public static class Properties extends java.util.Hashtable<Object, Object> implements MutableWriteAttributes {
        private static final long serialVersionUID = 1L;

        public int getAttributeCount() {
            return size();
        }

        public boolean isDefined(Object name) {
            return containsKey(name);
        }

        public boolean isEqual(AttributeSet attr) {
            // Equal when both sets have the same size and every entry of attr is found here with
            // an equal value.
            return attr.getAttributeCount() == size() && containsAttributes(attr);
        }

        public AttributeSet copyAttributes() {
            return new SimpleWriteAttributes(this);
        }

        public Object getAttribute(Object name) {
            return get(name);
        }

        public java.util.Enumeration<?> getAttributeNames() {
            return keys();
        }

        public boolean containsAttribute(Object name, Object value) {
            // A null value is never contained, since the table cannot hold nulls.
            return value != null && value.equals(get(name));
        }

        public boolean containsAttributes(AttributeSet attrs) {
            for (java.util.Enumeration<?> e = attrs.getAttributeNames(); e.hasMoreElements();) {
                Object name = e.nextElement();
                if (!containsAttribute(name, attrs.getAttribute(name)))
                    return false;
            }
            return true;
        }

        public AttributeSet getResolveParent() {
            // There is no resolve parent, and setResolveParent ignores what it is given.
            return null;
        }

        public void addAttribute(Object name, Object value) {
            put(name, value);
        }

        public void addAttributes(AttributeSet attrs) {
            for (java.util.Enumeration<?> e = attrs.getAttributeNames(); e.hasMoreElements();) {
                Object name = e.nextElement();
                put(name, attrs.getAttribute(name));
            }
        }

        public void removeAttribute(Object name) {
            remove(name);
        }

        public void removeAttributes(java.util.Enumeration<?> names) {
            while (names.hasMoreElements())
                remove(names.nextElement());
        }

        public void removeAttributes(AttributeSet attrs) {
            // Removing a set's own attributes from itself empties it, so this uses clear instead
            // of enumerating keys that are being removed.
            if (attrs == this)
                clear();
            else
                removeAttributes(attrs.getAttributeNames());
        }

        public void setResolveParent(AttributeSet parent) {
        }
    }

    public WriteStyleSheet getStyleSheet() {
        return styleSheet;
    }

    public StyleTable getStyleTable() {
        return styleSheet;
    }

    public int getLastOffset() {
        return getLength();
    }

    /** The character at an offset, or 0 outside the content. */
    public char charAt(int offset) {
        try {
            // An offset outside the content throws in getText, and the character 0 is returned
            // instead.
            return getText(offset, 1).charAt(0);
        } catch (BadLocationException e) {
            return 0;
        }
    }

    public TextContent getTextContent() {
        // Each call makes a new view over the live content; nothing is copied.
        return new TextContent() {
            public int length() {
                return getContent().length();
            }

            public void getChars(int offset, int length, TextSegment segment) throws ModelLocationException {
                try {
                    getContent().getChars(offset, length, segment);
                } catch (BadLocationException e) {
                    throw new ModelLocationException(e.getMessage(), offset);
                }
            }
        };
    }

    // editing

    @Override
    public void insertString(int offset, String text, AttributeSet attributes) throws InvalidOffsetException {
        try {
            super.insertString(offset, text, attributes);
        } catch (BadLocationException e) {
            throw wrap(e);
        }
    }

    public void insertString(int offset, String text, AttributeSet attributes, boolean isInputText) throws InvalidOffsetException {
        insertString(offset, text, attributes);
    }

    /** Inserts text; a newline starts a new paragraph. */
    public void insertText(int offset, String text, AttributeSet attributes) throws InvalidOffsetException {
        insertString(offset, text, attributes);
    }

    /**
     * Removes text. Taking the last paragraph mark of a section, header or footer would join it with what follows, so that is
     * refused unless the whole section goes.
     */
    @Override
    public void remove(int offset, int length) throws InvalidOffsetException {
        Element root = getRootElement();
        for (int i = 0; i < root.getElementCount(); i++) {
            Element section = root.getElement(i);
            Element set = section.getElement(0);
            boolean parts = XML.Tag.HEADER_SET.getQName().equals(set.getTagName());
            // j = -1 stands for the section itself; j from 0 walks the children of the header set
            // when there is one.
            for (int j = -1; j < (parts ? set.getElementCount() : 0); j++) {
                Element e = j < 0 ? section : set.getElement(j);
                // last is the offset of the element's final paragraph mark.
                int last = e.getEndOffset() - 1;
                // whole is measured against the section even when a header or footer is being
                // checked. For example, with a section at 20..40, removing [30, 40) takes mark 39
                // and is refused, while [15, 45) covers the whole section and is allowed.
                boolean whole = offset <= section.getStartOffset() && offset + length >= section.getEndOffset() - 1;
                if (last >= offset && last < offset + length && !whole)
                    throw new InvalidOffsetException("the end of a section, header or footer stays", last);
            }
        }
        try {
            super.remove(offset, length);
        } catch (BadLocationException e) {
            throw wrap(e);
        }
    }

    public void removeRange(int offset, int length, boolean unused1, boolean unused2) throws InvalidOffsetException {
        remove(offset, length);
    }

    public void replace(int offset, int length, String text, AttributeSet attributes, boolean isInputText) throws InvalidOffsetException {
        // Removal and insertion each fire their own events and undoable edits; inside beginEdit
        // they end up in one compound edit.
        if (length > 0)
            remove(offset, length);
        if (text != null && text.length() > 0)
            insertString(offset, text, attributes);
    }

    @Override
    public Position createPosition(int offset) throws InvalidOffsetException {
        try {
            return super.createPosition(offset);
        } catch (BadLocationException e) {
            throw wrap(e);
        }
    }

    /** Paragraph attributes; section properties among them go to the sections of the range. */
    @Override
    public void setParagraphAttributes(int offset, int length, AttributeSet attributes, boolean replace) {
        SimpleAttributeSet section = new SimpleAttributeSet();
        SimpleAttributeSet paragraph = new SimpleAttributeSet();
        for (java.util.Enumeration<?> keys = attributes.getAttributeNames(); keys.hasMoreElements();) {
            Object key = keys.nextElement();
            // Keys that declare themselves section keys are split off for the sections; everything
            // else stays a paragraph attribute.
            boolean isSection = key instanceof SectionUtils.Key && ((SectionUtils.Key) key).isSectionKey();
            (isSection ? section : paragraph).addAttribute(key, attributes.getAttribute(key));
        }
        if (section.getAttributeCount() > 0)
            setSectionProperties(offset, length, section, false);
        // With replace set, an empty paragraph set still goes on, clearing the paragraphs' own
        // attributes.
        if (paragraph.getAttributeCount() == 0 && !replace)
            return;
        List<Element> paragraphs = new ArrayList<>();
        int o = offset;
        // At least the paragraph at offset is taken, even for length 0. For example, with
        // paragraphs 0..5 and 5..9, offset 3 and length 4, both are taken; the loop stops at 9.
        do {
            Element p = getParagraphElement(o);
            paragraphs.add(p);
            o = p.getEndOffset();
        } while (o < offset + length && o <= getLength());
        apply(paragraphs, offset, length, paragraph, replace);
    }

    public void setParagraphAttributes(int offset, int length, AttributeSet attributes, boolean replace, boolean unused1, boolean unused2) {
        setParagraphAttributes(offset, length, attributes, replace);
    }

    /** Re-applies attributes to the leaves of a range; a change is reported even when nothing differs. */
    public void setAttributes(int offset, int length, AttributeSet attributes, boolean replace, boolean unused1, boolean unused2) {
        setCharacterAttributes(offset, length, attributes, replace);
    }

    /** Merges properties into every section touching [offset, offset + length). */
    public void setSectionProperties(int offset, int length, AttributeSet properties, boolean replace) {
        // A zero length counts as 1 so that a caret position still selects its section; the end is
        // capped at getLength() + 1, the end of the last section.
        int end = Math.min(offset + Math.max(length, 1), getLength() + 1);
        List<Element> sections = new ArrayList<>();
        for (ElementIterator it = iterator(XML.Tag.SECTION); it.hasCurrent(); it.next())
            if (it.getEndOffset() > offset && it.getStartOffset() < end)
                sections.add((Element) it.current());
        apply(sections, offset, end - offset, properties, replace);
    }

    /** Merges document-wide settings into the root element. */
    public void setDocumentProperties(AttributeSet properties, boolean replace) {
        List<Element> root = new ArrayList<>();
        root.add(getRootElement());
        apply(root, 0, getLength(), properties, replace);
    }

    private void apply(List<Element> elements, int offset, int length, AttributeSet properties, boolean replace) {
        writeLock();
        try {
            DefaultDocumentEvent changes = new DefaultDocumentEvent(offset, length, DocumentEvent.EventType.CHANGE);
            // One copy is shared by every element and undo edit, taken before any element changes.
            AttributeSet copy = properties.copyAttributes();
            for (Element e : elements) {
                // AttributeUndoableEdit records the element's current attributes when it is
                // constructed, so it has to be made before the change below.
                changes.addEdit(new AttributeUndoableEdit(e, copy, replace));
                if (replace)
                    e.getAttributes().removeAttributes(e);
                e.getAttributes().addAttributes(copy);
            }
            changes.end();
            fireChangedUpdate(changes);
            // Inside beginEdit the edit joins the open compound; otherwise it goes straight to
            // undo listeners.
            fireUndoableEditUpdate(new UndoableEditEvent(this, changes));
        } finally {
            writeUnlock();
        }
    }

    /** Section changes are applied at once, so nothing is pending. */
    public void flushPending() {
    }

    /** Reports the whole document as changed so the users of the style are formatted again. */
    public void styleChanged(StyleRef style, PropertyNode oldProperties, PropertyNode newProperties) {
        writeLock();
        try {
            // Only a change event is fired; no undoable edit is recorded for a style change.
            DefaultDocumentEvent changes = new DefaultDocumentEvent(0, getLength(), DocumentEvent.EventType.CHANGE);
            changes.end();
            fireChangedUpdate(changes);
        } finally {
            writeUnlock();
        }
    }

    // edit grouping, undo and events

    /** Starts a group of edits that is undone as one; groups nest. */
    public void beginEdit(int caret) {
        // Only the outermost call creates the compound and fires BEGIN_EDIT; the caret of nested
        // calls is ignored.
        if (editDepth++ == 0) {
            compound = new CompoundEdit();
            fireModel(EventType.BEGIN_EDIT, caret, 0);
        }
    }

    public void beginSelectionEdit(TextCaret selection) {
        // The group starts at the lower end of the selection.
        beginEdit(Math.min(selection.getDot(), selection.getMark()));
    }

    public void endEdit() {
        // An endEdit at depth 0 is ignored, and nested ends only decrement the depth.
        if (editDepth == 0 || --editDepth > 0)
            return;
        CompoundEdit edit = compound;
        compound = null;
        edit.end();
        // A compound with no significant edits, such as an empty group, adds nothing to undo, but
        // END_EDIT is still fired.
        if (edit.isSignificant())
            super.fireUndoableEditUpdate(new UndoableEditEvent(this, edit));
        fireModel(EventType.END_EDIT, 0, 0);
    }

    public void beginUpdate(int caret) {
        beginEdit(caret);
    }

    public void endUpdate() {
        endEdit();
    }

    /**
     * Outside a group the edit goes straight to undo listeners, also skipping the undoSuspended
     * check.
     */
    public void addEdit(UndoableEdit edit) {
        if (compound != null)
            compound.addEdit(edit);
        else
            super.fireUndoableEditUpdate(new UndoableEditEvent(this, edit));
    }

    @Override
    protected void fireUndoableEditUpdate(UndoableEditEvent e) {
        // Edits made while suspended are dropped, not queued.
        if (undoSuspended)
            return;
        if (compound != null)
            compound.addEdit(e.getEdit());
        else
            super.fireUndoableEditUpdate(e);
    }

    @Override
    protected void fireInsertUpdate(DocumentEvent e) {
        // Swing's listeners are told first, then the model listeners.
        super.fireInsertUpdate(e);
        fireModel(EventType.INSERT, e.getOffset(), e.getLength());
    }

    @Override
    protected void fireRemoveUpdate(DocumentEvent e) {
        super.fireRemoveUpdate(e);
        fireModel(EventType.REMOVE, e.getOffset(), e.getLength());
    }

    @Override
    protected void fireChangedUpdate(DocumentEvent e) {
        super.fireChangedUpdate(e);
        fireModel(EventType.CHANGE, e.getOffset(), e.getLength());
    }

    private void fireModel(EventType type, int offset, int length) {
        // BEGIN_EDIT and END_EDIT neither mark the document modified nor get held. While events
        // are held, these brackets are delivered at once while the edits between them wait in the
        // queue.
        boolean edit = type != EventType.BEGIN_EDIT && type != EventType.END_EDIT;
        if (edit)
            modified = true;
        if (edit && eventsHeld) {
            held.add(new ModelEdit(this, type, offset, length));
            return;
        }
        notify(new ModelEdit(this, type, offset, length));
    }

    private void notify(ModelEdit event) {
        EventType type = event.getType();
        // INSERT goes to onTreeChanged and REMOVE to onNodeRemoved; CHANGE, BEGIN_EDIT and
        // END_EDIT all go to onNodeChanged.
        for (ModelDocumentListener l : listenerList.getListeners(ModelDocumentListener.class)) {
            if (type == EventType.INSERT)
                l.onTreeChanged(event);
            else if (type == EventType.REMOVE)
                l.onNodeRemoved(event);
            else
                l.onNodeChanged(event);
        }
    }

    /** While disabled, model events are held; enabling delivers them in order. */
    public void setEventsEnabled(boolean enabled) {
        // Enabling delivers held events from the front in arrival order. Disabling again leaves
        // the queue as it is.
        eventsHeld = !enabled;
        while (enabled && !held.isEmpty())
            notify(held.remove(0));
    }

    public void addDocumentListener(ModelDocumentListener listener) {
        listenerList.add(ModelDocumentListener.class, listener);
    }

    public void removeDocumentListener(ModelDocumentListener listener) {
        listenerList.remove(ModelDocumentListener.class, listener);
    }

    public void lockFormat() {
        formatLock.lock();
    }

    public void unlockFormat() {
        formatLock.unlock();
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public boolean isModified() {
        return modified;
    }

    /** The embedded objects of the OLE pool this document waits for; with any, the pane reads it in the background. */
    public int getPendingObjectCount() {
        // Zero when no pool has been set.
        return oleObjectPool != null ? oleObjectPool.size() : 0;
    }

    // drawings and embedded objects

    /** Drawing page 0 holds the body's drawings, page 1 those of headers and footers. */
    public DrawingPage getDrawingPage(int index) {
        // The index is not checked.
        return drawingPages[index];
    }

    public void setOleObjectPool(OleObjectPool pool) {
        oleObjectPool = pool;
    }

    public void setDrawingPool(DrawingPool pool) {
        drawingPool = pool;
    }

    public void setDrawingPoolUsed(boolean used) {
        drawingPoolUsed = used;
    }

    /** Moves the children from..to of a group out next to the target drawing (see UngroupAction). */
    public void moveElements(Element target, Element source, int from, int to, boolean b1, boolean b2, boolean b3) {
        UngroupAction.moveOut(this, target, source, from, to);
    }
}
