/*
 * Defines attribute keys for fonts, header and footer kinds, empty and hidden paragraph marks, and
 * document metadata. It also has static helpers that write the metadata into a mutable attribute
 * set and read field marks, heading styles and header or footer indexes from an element's
 * attributes. The readers call WriteAttributes.getAttribute with ResolveMode.ItselfOrFinal, so
 * only a value the element defines itself is seen. The index readers also pass TriState.True, so
 * an element without its own index yields the key's default instead of null.
 */
package com.tf.write.model;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * The pane's names for properties; the accessors of {@link SectionUtils} serve both.
 */
public final class WriteConstants extends SectionUtils {
    /**
     * The ASCII font is not a Key of its own: it reuses Swing's font family attribute, so
     * StyleConstants and this name read and write the same entry.
     */
    public static final Object ASCII_FONT = StyleConstants.FontFamily;
    public static final Key HIGH_ANSI_FONT = new Key("rFonts.hAnsi", null, false);
    public static final Key EAST_ASIAN_FONT = new Key("rFonts.fareast", null, false);
    public static final Key COMPLEX_SCRIPT_FONT = new Key("rFonts.cs", null, false);

    /**
     * -1 is the default handed to both index keys; getHeaderIndex and getFooterIndex return the
     * key's default when an element defines no index itself.
     */
    public static final Key HEADER_INDEX = new Key("hdr.type", -1, false);
    public static final Key FOOTER_INDEX = new Key("ftr.type", -1, false);
    /** Marks the paragraph mark of a header or footer that has no content yet. */
    public static final Key EMPTY_MARK = new Key("emptyMark", null, false);
    public static final Key HIDDEN_MARK = new Key("hiddenMark", null, false);

    // document properties (o:DocumentProperties)
    public static final Key TITLE = new Key("o:Title", null, false);
    public static final Key SUBJECT = new Key("o:Subject", null, false);
    public static final Key AUTHOR = new Key("o:Author", null, false);
    public static final Key LAST_AUTHOR = new Key("o:LastAuthor", null, false);
    public static final Key REVISION = new Key("o:Revision", null, false);
    public static final Key EDITING_TIME = new Key("o:TotalTime", null, false);
    public static final Key CREATED = new Key("o:Created", null, false);

    /**
     * Private so that only the static members are used.
     */
    private WriteConstants() {
    }

    public static void setTitle(MutableAttributeSet props, String title) {
        props.addAttribute(TITLE, title);
    }

    public static void setSubject(MutableAttributeSet props, String subject) {
        props.addAttribute(SUBJECT, subject);
    }

    public static void setAuthor(MutableAttributeSet props, String author) {
        props.addAttribute(AUTHOR, author);
    }

    /**
     * The revision is stored boxed as an Integer; setEditingTime stores minutes the same way.
     */
    public static void setRevision(MutableAttributeSet props, int revision) {
        props.addAttribute(REVISION, revision);
    }

    public static void setEditingTime(MutableAttributeSet props, int minutes) {
        props.addAttribute(EDITING_TIME, minutes);
    }

    public static void setCreated(MutableAttributeSet props, String date) {
        props.addAttribute(CREATED, date);
    }

    /**
     * A leaf with no field mark at all gives false rather than failing; only a mark whose type is
     * BEGIN counts.
     */
    public static boolean isFieldBegin(WriteAttributes leaf) {
        FieldMark mark = getFieldMark(leaf);
        return mark != null && mark.getType() == FieldMark.BEGIN;
    }

    public static boolean isFieldEnd(WriteAttributes leaf) {
        FieldMark mark = getFieldMark(leaf);
        return mark != null && mark.getType() == FieldMark.END;
    }

    /** The paragraph's style when it is a heading style, else null. */
    public static Object getHeaderStyle(WriteAttributes paragraph) {
        // ItselfOrFinal with TriState.False means a paragraph that inherits its style, or has
        // none, yields null here.
        Object style = paragraph.getAttribute(STYLE, ResolveMode.ItselfOrFinal, TriState.False);
        return style instanceof StyleRef && isHeadingStyle((StyleRef) style) ? style : null;
    }

    public static int getHeaderIndex(WriteAttributes element) {
        // The cast unboxes the value, so it relies on the key's default being a non-null Integer
        // whenever the element sets no index of its own.
        return (Integer) element.getAttribute(HEADER_INDEX, ResolveMode.ItselfOrFinal, TriState.True);
    }

    public static int getFooterIndex(WriteAttributes element) {
        return (Integer) element.getAttribute(FOOTER_INDEX, ResolveMode.ItselfOrFinal, TriState.True);
    }
}
