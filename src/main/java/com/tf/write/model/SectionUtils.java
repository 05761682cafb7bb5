/*
 * Defines the property keys used on section, paragraph, document and leaf attribute sets, each Key
 * carrying a name, a fallback default and whether it belongs to a section, plus static getters and
 * setters over them. Every getter goes through get, which uses WriteAttributes' own three-argument
 * lookup when it can and otherwise reads a plain AttributeSet, filling in the key's default only
 * when the flag is TriState.True. intValue and boolValue then turn that raw value into a
 * primitive, so the int and boolean getters never return null. Setters add the value under its key
 * to a mutable set.
 */
package com.tf.write.model;

import javax.swing.text.AttributeSet;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.StyleConstants;

import com.tf.drawing.DrawingShape;
import com.tf.write.viewer.ui.control.ruler.TabStops;

/**
 * The property vocabulary: one key per property and its static accessors. Lengths are twips.
 */
public class SectionUtils {

    /** A property key with its default; section keys live on the wx:sect element. */
    public static final class Key {
        private final String name;
        private final Object dflt;
        /**
         * True for keys stored on a section's properties, false for document, paragraph and leaf
         * keys.
         */
        private final boolean section;

        public Key(String name, Object dflt, boolean section) {
            this.name = name;
            this.dflt = dflt;
            this.section = section;
        }

        /**
         * Used by get only for plain sets with no value and a True flag; intValue falls back to it
         * for any non-numeric value.
         */
        public Object getDefault() {
            return dflt;
        }

        public boolean isSectionKey() {
            return section;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /** The tab stops of a paragraph format. */
    public static final class ParagraphFormat {
        /**
         * Holds whatever TabStops getParagraphFormat built, which is a fresh copy, so edits to it
         * do not reach the paragraph.
         */
        private final TabStops tabStops;

        ParagraphFormat(TabStops tabStops) {
            this.tabStops = tabStops;
        }

        public TabStops getTabStops() {
            return tabStops;
        }
    }

    /**
     * The paragraph-style tag itself doubles as the key for a paragraph's style.
     */
    public static final Object STYLE = XML.Tag.P_STYLE;
    public static final Object RESOLVE_ATTRIBUTE = StyleConstants.ResolveAttribute;

    // section properties (w:sectPr)
    public static final Key PAGE_SETUP = new Key("pageSetup", null, true);
    /**
     * One column with 425 twips between columns when nothing is set.
     */
    public static final Key COLUMN_COUNT = new Key("cols.num", 1, true);
    public static final Key COLUMN_SPACING = new Key("cols.space", 425, true);
    public static final Key COLUMN_WIDTHS = new Key("cols.widths", null, true);
    public static final Key GRID_TYPE = new Key("docGrid.type", 0, true);
    public static final Key LINE_PITCH = new Key("docGrid.linePitch", 360, true);
    public static final Key CHAR_PITCH = new Key("docGrid.charSpace", 200, true);
    /**
     * With flag True an unset section start reads as 2.
     */
    public static final Key SECTION_START = new Key("type", 2, true);
    public static final Key TITLE_PAGE = new Key("titlePg", Boolean.FALSE, true);
    public static final Key V_ALIGN = new Key("vAlign", 0, true);

    // document settings (w:docPr), on the root element
    public static final Key GUTTER_AT_TOP = new Key("gutterAtTop", Boolean.FALSE, false);
    public static final Key EVEN_ODD_HEADERS = new Key("evenAndOddHeaders", Boolean.FALSE, false);
    /**
     * Declared as Object, so these keys cannot be passed to intValue; they are read as plain
     * attributes.
     */
    public static final Object DOC_PR = new Key("docPr", null, false);
    public static final Object DOCUMENT_PROPERTIES = new Key("o:DocumentProperties", null, false);
    public static final Object CUSTOM_DOCUMENT_PROPERTIES = new Key("o:CustomDocumentProperties", null, false);
    public static final Object COMPAT = new Key("w:compat", null, false);

    // paragraph properties (w:pPr)
    public static final Key OUTLINE_LEVEL = new Key("outlineLvl", -1, false);
    public static final Key IND_LEFT = new Key("ind.left", 0, false);
    public static final Key IND_RIGHT = new Key("ind.right", 0, false);
    public static final Key IND_FIRST_LINE = new Key("ind.firstLine", 0, false);
    public static final Key SPACING_BEFORE = new Key("spacing.before", 0, false);
    public static final Key SPACING_AFTER = new Key("spacing.after", 0, false);
    public static final Key TAB_STOPS = new Key("tabs", null, false);
    public static final Key PAGE_BREAK_BEFORE = new Key("pageBreakBefore", Boolean.FALSE, false);
    public static final Key LIST_PROPERTIES = new Key("listPr", null, false);
    public static final Object LIST_DEFINITION = new Key("listDef", null, false);
    public static final Object LIST_LEVELS = new Key("lvl", null, false);
    public static final Object BORDERS = new Key("pBdr", null, false);
    public static final Object GROUP_BORDERS = new Key("groupBdr", null, false);
    public static final Object RESOLVE_TABLE = new Key("tblStyle", null, false);
    public static final Object ORIGINAL = new Key("original", null, false);
    public static final Object TABLE_PROPERTY_EXCEPTIONS = new Key("tblPrEx", null, false);

    // leaf properties
    public static final Key FIELD_MARK = new Key("fldChar", null, false);
    public static final Key SHAPE = new Key("shape", null, false);
    public static final Key INSTR_TEXT = new Key("instrText", null, false);

    /**
     * Protected so the class can be subclassed; all members are static.
     */
    protected SectionUtils() {
    }

    /**
     * WriteAttributes sets resolve the key themselves with mode and flag; any other set, including
     * null, is read directly.
     */
    private static Object get(AttributeSet node, Object key, ResolveMode mode, TriState flag) {
        if (node instanceof WriteAttributes)
            return ((WriteAttributes) node).getAttribute(key, mode, flag);
        Object value = node == null ? null : node.getAttribute(key);
        // For a plain set with no value, COLUMN_COUNT and flag True gives 1, flag False gives
        // null, and a non-Key key such as StyleConstants.Bold never gets a default.
        return value == null && flag == TriState.True && key instanceof Key ? ((Key) key).getDefault() : value;
    }

    private static int intValue(AttributeSet node, Key key, ResolveMode mode, TriState flag) {
        Object value = get(node, key, mode, flag);
        // A value stored as the string "3", or no value at all, yields the key's default instead;
        // an Integer, Long or other Number is narrowed with intValue.
        return value instanceof Number ? ((Number) value).intValue() : (Integer) key.getDefault();
    }

    private static boolean boolValue(AttributeSet node, Object key, ResolveMode mode, TriState flag) {
        // Only Boolean.TRUE counts; null, Boolean.FALSE or any other object gives false.
        return Boolean.TRUE.equals(get(node, key, mode, flag));
    }

    // page setup and section layout

    /** The page setup of a section; the locale's default when none is set. */
    public static PageSetup getPageSetup(WriteAttributes node, ResolveMode mode, TriState flag) {
        PageSetup setup = (PageSetup) get(node, PAGE_SETUP, mode, flag);
        // The fallback is a new object on each call, so changes to it do not reach the node; the
        // node keeps no page setup until setPageSetup runs.
        return setup != null ? setup : PageSetup.createDefault(com.tf.common.i18n.LocaleUtil.getLanguageId());
    }

    public static void setPageSetup(MutableAttributeSet props, PageSetup setup) {
        props.addAttribute(PAGE_SETUP, setup);
    }

    /** Fixed column widths interleaved with spacings, as a copy; null for equal columns. */
    public static int[] getColumnWidths(WriteAttributes node, ResolveMode mode, TriState flag) {
        int[] widths = (int[]) get(node, COLUMN_WIDTHS, mode, flag);
        // Cloned so a caller editing the result cannot alter the stored array.
        return widths != null ? widths.clone() : null;
    }

    public static void setColumnWidths(MutableAttributeSet props, int[] widths) {
        // Cloned so later changes to the caller's array do not reach the set; widths must not be
        // null.
        props.addAttribute(COLUMN_WIDTHS, widths.clone());
    }

    public static int getColumnCount(WriteAttributes node, ResolveMode mode, TriState flag) {
        // A stored count of 0 or less reads as 1, so callers can divide by the result.
        return Math.max(1, intValue(node, COLUMN_COUNT, mode, flag));
    }

    public static int getColumnSpacing(WriteAttributes node, ResolveMode mode, TriState flag) {
        return intValue(node, COLUMN_SPACING, mode, flag);
    }

    public static int getGridType(WriteAttributes node, ResolveMode mode, TriState flag) {
        return intValue(node, GRID_TYPE, mode, flag);
    }

    public static void setGridType(MutableAttributeSet props, int type) {
        props.addAttribute(GRID_TYPE, type);
    }

    public static int getLinePitch(WriteAttributes node, ResolveMode mode, TriState flag) {
        return intValue(node, LINE_PITCH, mode, flag);
    }

    public static void setLinePitch(MutableAttributeSet props, int pitch) {
        props.addAttribute(LINE_PITCH, pitch);
    }

    public static int getCharPitch(WriteAttributes node, ResolveMode mode, TriState flag) {
        return intValue(node, CHAR_PITCH, mode, flag);
    }

    public static void setCharPitch(MutableAttributeSet props, int pitch) {
        props.addAttribute(CHAR_PITCH, pitch);
    }

    public static int getSectionStart(WriteAttributes node, ResolveMode mode, TriState flag) {
        return intValue(node, SECTION_START, mode, flag);
    }

    public static void setSectionStart(MutableAttributeSet props, int start) {
        props.addAttribute(SECTION_START, start);
    }

    public static boolean hasTitlePage(WriteAttributes node, ResolveMode mode, TriState flag) {
        return boolValue(node, TITLE_PAGE, mode, flag);
    }

    public static void setTitlePage(MutableAttributeSet props, boolean titlePage) {
        props.addAttribute(TITLE_PAGE, titlePage);
    }

    public static int getVerticalAlignment(WriteAttributes node, ResolveMode mode, TriState flag) {
        return intValue(node, V_ALIGN, mode, flag);
    }

    public static void setVerticalAlignment(MutableAttributeSet props, int alignment) {
        props.addAttribute(V_ALIGN, alignment);
    }

    public static boolean isGutterAtTop(WriteAttributes documentElement) {
        // Reads only the set's own value with the default filled in, so an unset flag reads as
        // false.
        return boolValue(documentElement, GUTTER_AT_TOP, ResolveMode.ItselfOrFinal, TriState.True);
    }

    public static void setGutterAtTop(MutableAttributeSet props, boolean atTop) {
        props.addAttribute(GUTTER_AT_TOP, atTop);
    }

    public static boolean hasEvenAndOddHeaders(WriteAttributes documentElement) {
        return boolValue(documentElement, EVEN_ODD_HEADERS, ResolveMode.ItselfOrFinal, TriState.True);
    }

    public static void setEvenAndOddHeaders(MutableAttributeSet props, boolean evenOdd) {
        props.addAttribute(EVEN_ODD_HEADERS, evenOdd);
    }

    /** Copies the document settings into prop; the settings win on conflicts. */
    public static void copyProperties(ParagraphProperties prop, SectionProperties settings) {
        // Both keys are always written, overwriting any values already in prop; a setting absent
        // from settings is written as false.
        prop.addAttribute(GUTTER_AT_TOP, isGutterAtTop(settings));
        prop.addAttribute(EVEN_ODD_HEADERS, hasEvenAndOddHeaders(settings));
    }

    // paragraphs and styles

    /** The 0-based outline level, -1 for body text. */
    public static int getOutlineLevel(WriteAttributes node, ResolveMode mode, TriState flag) {
        // Defaults to -1 when unset and the flag asks for defaults.
        return intValue(node, OUTLINE_LEVEL, mode, flag);
    }

    public static boolean isHeadingStyle(StyleRef style) {
        return getHeadingLevel(style) > 0;
    }

    /** N for the style "heading N", else 0. */
    public static int getHeadingLevel(StyleRef style) {
        String name = style != null ? style.getName() : null;
        // The prefix "heading " is 8 characters, so "Heading 2" gives 2; a non-numeric suffix such
        // as "Heading X" gives 0, and so does "Heading 0", which isHeadingStyle then reports as no
        // heading.
        if (name != null && name.toLowerCase().startsWith("heading ")) {
            try {
                return Integer.parseInt(name.substring(8).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    public static int getFirstLineIndent(WriteAttributes style, StyleSheet styles, ResolveMode mode, TriState flag) {
        return intValue(style, IND_FIRST_LINE, mode, flag);
    }

    public static int getLeftIndent(WriteAttributes node, ResolveMode mode, TriState flag) {
        return intValue(node, IND_LEFT, mode, flag);
    }

    public static int getRightIndent(WriteAttributes style, StyleSheet styles, ResolveMode mode, TriState flag) {
        return intValue(style, IND_RIGHT, mode, flag);
    }

    public static boolean isBold(WriteAttributes node, ResolveMode mode, TriState flag) {
        return boolValue(node, StyleConstants.Bold, mode, flag);
    }

    public static boolean isItalic(WriteAttributes node, ResolveMode mode, TriState flag) {
        return boolValue(node, StyleConstants.Italic, mode, flag);
    }

    public static String getFontName(WriteAttributes node, ResolveMode mode, TriState flag) {
        Object name = get(node, StyleConstants.FontFamily, mode, flag);
        return name != null ? name.toString() : "Serif";
    }

    /** The font size in points. */
    public static int getFontSize(WriteAttributes node, ResolveMode mode, TriState flag) {
        Object size = get(node, StyleConstants.FontSize, mode, flag);
        // Falls back to 12 points when the size is missing or not a Number.
        return size instanceof Number ? ((Number) size).intValue() : 12;
    }

    /** The tab stops of a paragraph or style as an editable copy. */
    public static ParagraphFormat getParagraphFormat(SectionProperties node, StyleSheet styles, ResolveMode mode, TriState flag) {
        TabStops stops = (TabStops) get(node, TAB_STOPS, mode, flag);
        TabStops copy = new TabStops();
        // A missing TAB_STOPS value leaves the copy empty instead of returning null.
        for (int i = 0; stops != null && i < stops.size(); i++)
            copy.add(stops.get(i));
        return new ParagraphFormat(copy);
    }

    public static void setTabStops(SectionProperties node, TabStops stops) {
        // Stores the given object itself, so later edits to stops show in the node.
        node.addAttribute(TAB_STOPS, stops);
    }

    public static ListProperties getListProperties(WriteAttributes node, StyleTable styles, ResolveMode mode, TriState flag) {
        // Null when the node has no list properties under the given mode and flag.
        return (ListProperties) get(node, LIST_PROPERTIES, mode, flag);
    }

    /**
     * The label of a list paragraph: its number among the earlier paragraphs of the same list and level since the last
     * paragraph of a lower level, such as "2.".
     */
    public static ListLabel getListLabel(WriteAttributes paragraph, StyleSource styles, ResolveMode mode, TriState flag) {
        // Scans every paragraph from the document start up to and including this one, so each call
        // costs a pass over the preceding paragraphs. Paragraphs of other lists are skipped; equal
        // levels add one, a lower level resets the count and a higher level leaves it alone. For
        // levels 0, 1, 1, 0, 1 in one list the last paragraph counts 1 and gets "1.".
        ListProperties list = getListProperties(paragraph, null, mode, flag);
        // Without list properties, or when the set is not an Element with a document to scan, no
        // label is made.
        if (list == null || !(paragraph instanceof Element))
            return null;
        Element p = (Element) paragraph;
        int number = 0;
        for (int off = p.getDocument().getRootElement().getStartOffset(); off <= p.getStartOffset();) {
            Element q = p.getDocument().getParagraphElement(off);
            ListProperties other = getListProperties(q, null, mode, flag);
            if (other != null && other.getListIndex() == list.getListIndex()) {
                if (other.getLevel() == list.getLevel())
                    number++;
                else if (other.getLevel() < list.getLevel())
                    number = 0;
            }
            // A paragraph's end offset is the next paragraph's start, so each paragraph is visited
            // once.
            off = q.getEndOffset();
        }
        return new ListLabel(number + ".");
    }

    public static BorderSet getBorders(WriteAttributes node, ResolveMode mode, TriState flag) {
        return (BorderSet) get(node, BORDERS, mode, flag);
    }

    public static GroupBorderSet getGroupBorders(WriteAttributes node, ResolveMode mode, TriState flag) {
        return (GroupBorderSet) get(node, GROUP_BORDERS, mode, flag);
    }

    // leaves

    public static FieldMark getFieldMark(WriteAttributes run) {
        // ItselfOrFinal with flag False neither inherits nor takes a default, so a run without its
        // own field mark gives null.
        return (FieldMark) get(run, FIELD_MARK, ResolveMode.ItselfOrFinal, TriState.False);
    }

    public static boolean isFieldRun(WriteAttributes run) {
        return getFieldMark(run) != null;
    }

    public static DrawingShape getShape(WriteAttributes leaf) {
        return (DrawingShape) get(leaf, SHAPE, ResolveMode.ItselfOrFinal, TriState.False);
    }

    /**
     * 0 a text run, 1 a run holding only the paragraph mark, 2 a tab, break or drawing, 3 a special character, 4 an
     * annotation.
     */
    public static int getRunKind(WriteAttributes run) {
        // Sets that are not Elements are treated as plain runs.
        String tag = run instanceof Element ? ((Element) run).getTagName() : XML.Tag.RUN.getQName();
        if (tag.equals(XML.Tag.ANNOTATION.getQName()))
            return 4;
        if (tag.equals(XML.Tag.SPECIAL_CHAR.getQName()))
            return 3;
        // Any tag other than a run, annotation or special character counts as kind 2.
        if (!tag.equals(XML.Tag.RUN.getQName()))
            return 2;
        Element e = run instanceof Element ? (Element) run : null;
        // A run whose only character is '\n' is kind 1; a run of length 1 holding any other
        // character, or a longer run, is kind 0.
        return e != null && e.getEndOffset() - e.getStartOffset() == 1 && e.getDocument().charAt(e.getStartOffset()) == '\n' ? 1 : 0;
    }
}
