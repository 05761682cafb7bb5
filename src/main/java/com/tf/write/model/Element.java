package com.tf.write.model;

import javax.swing.text.AbstractDocument;

/**
 * A node of the document tree. Elements are attribute sets; their name is the WordML tag.
 */
public interface Element extends javax.swing.text.Element, AttributeMap, javax.swing.tree.TreeNode {

    Element getParentElement();

    Element getElement(int index);

    XMLDocument getDocument();

    SectionProperties getAttributes();

    /** The prefixed tag name, such as "w:p". Leaves without a name are runs. */
    default String getTagName() {
        Object name = getAttributes().isDefined(AbstractDocument.ElementNameAttribute)
                ? getAttributes().getAttribute(AbstractDocument.ElementNameAttribute) : null;
        return name != null ? name.toString() : (isLeaf() ? XML.Tag.RUN.getQName() : XML.Tag.PARAGRAPH.getQName());
    }

    default int getStart() {
        return getStartOffset();
    }

    default int getEnd() {
        return getEndOffset();
    }

    Element getParent();

    default XMLDocument getOwnerDocument() {
        return getDocument();
    }

    default AttributeMap getProperties() {
        return this;
    }

    /** The enclosing section, or null outside any. */
    default Element getSectionNode() {
        Element e = this;
        while (e != null && !XML.Tag.SECTION.getQName().equals(e.getTagName()))
            e = e.getParentElement();
        return e;
    }

    default int getSectionStartOffset() {
        Element section = getSectionNode();
        return section != null ? section.getStartOffset() : 0;
    }
}
