/*
 * Holds WordprocessingML qualified names as Tag constants. Each Tag registers itself in a static
 * map when it is constructed, so forQName can find any declared tag by its prefixed name.
 */
package com.tf.write.model;

import java.util.HashMap;
import java.util.Map;

/**
 * WordprocessingML names.
 */
public final class XML {

    /**
     * Private so that only the nested Tag class and its constants are used.
     */
    private XML() {
    }

    /**
     * The one tag table: element names of the model and the attribute keys named after tags.
     */
    public static final class Tag {
        /**
         * Static fields initialise in textual order, so this map must come before the constants;
         * otherwise the constructor's put would run against a null map.
         */
        private static final Map<String, Tag> BY_QNAME = new HashMap<>();

        public static final Tag BODY = new Tag("w:body");
        public static final Tag SECTION = new Tag("wx:sect");
        public static final Tag HEADER_SET = new Tag("w:sectPr");
        public static final Tag HEADER = new Tag("w:hdr");
        public static final Tag FOOTER = new Tag("w:ftr");
        public static final Tag PARAGRAPH = new Tag("w:p");
        public static final Tag RUN = new Tag("w:r");
        public static final Tag TEXT = new Tag("w:t");
        public static final Tag TAB = new Tag("w:tab");
        public static final Tag BREAK = new Tag("w:br");
        public static final Tag FIELD_CHAR = new Tag("w:fldChar");
        public static final Tag INSTR_TEXT = new Tag("w:instrText");
        public static final Tag ANNOTATION = new Tag("aml:annotation");
        public static final Tag TYPE = new Tag("w:type");
        public static final Tag DRAWING = new Tag("w:pict");
        public static final Tag GROUP = new Tag("v:group");
        public static final Tag SPECIAL_CHAR = new Tag("w:sym");
        public static final Tag SPECIAL_CONTAINER = new Tag("w:smartTag");
        public static final Tag FOOTNOTE = new Tag("w:footnote");
        public static final Tag ENDNOTE = new Tag("w:endnote");
        public static final Tag P_STYLE = new Tag("w:pStyle");
        /**
         * This is an alias for the same object, not a new Tag, so it registers nothing and
         * compares identical to P_STYLE.
         */
        public static final Tag PARAGRAPH_STYLE = P_STYLE;
        public static final Tag R_STYLE = new Tag("w:rStyle");
        public static final Tag LIST_STYLE = new Tag("w:listStyle");

        private final String qName;

        private Tag(String qName) {
            this.qName = qName;
            // A second Tag with the same qualified name would replace the first in the lookup map.
            BY_QNAME.put(qName, this);
        }

        /** The tag of a prefixed name, or null. */
        public static Tag forQName(String qName) {
            return BY_QNAME.get(qName);
        }

        public String getName() {
            // Strips the prefix, so "w:pStyle" gives "pStyle"; a name without a colon has indexOf
            // -1 and is returned whole.
            return qName.substring(qName.indexOf(':') + 1);
        }

        public String getQName() {
            return qName;
        }

        @Override
        public String toString() {
            return qName;
        }
    }
}
