package com.tf.write.model.view5.utils;

import com.tf.write.model.Element;
import com.tf.write.model.XML;

/**
 * Element lookups of the layout.
 */
public final class ElementUtils {
    public static final String PARAGRAPH = XML.Tag.PARAGRAPH.getQName();
    public static final String FRAME = "w:framePr";
    public static final String TABLE_ROW = "w:tr";

    private ElementUtils() {
    }

    /** The outermost element named tag on the path from root to the leaf at offset, or null. */
    public static Element findElement(Element root, int offset, String tag) {
        Element e = root;
        while (e != null) {
            if (tag.equals(e.getTagName())) {
                return e;
            }
            if (e.isLeaf() || e.getElementCount() == 0) {
                return null;
            }
            e = e.getElement(e.getElementIndex(offset));
        }
        return null;
    }

    /** The frame nesting depth of an element (0 = in the main flow). */
    public static int getLevel(Element e) {
        int level = 0;
        for (Element f = getFrame(e); f != null; f = getFrame(f.getParentElement())) {
            level++;
        }
        return level;
    }

    /** The nearest enclosing frame, or null. */
    public static Element getFrame(Element e) {
        while (e != null && !FRAME.equals(e.getTagName())) {
            e = e.getParentElement();
        }
        return e;
    }

    /** Whether e lies in a section's header/footer set. */
    public static boolean isHeaderFooter(Element e) {
        while (e != null && !XML.Tag.HEADER_SET.getQName().equals(e.getTagName())) {
            e = e.getParentElement();
        }
        return e != null;
    }

    /** The paragraph after p in document order, or null at the end. */
    public static Element nextParagraph(Element root, Element p) {
        return p.getEndOffset() >= root.getEndOffset() ? null : findElement(root, p.getEndOffset(), PARAGRAPH);
    }
}
