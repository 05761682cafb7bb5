/*
 * Holds one section's paper size, orientation, margins, header and footer distances and gutter,
 * all in twips, with A4 values as field defaults. A static table maps WordML paper codes to combo
 * indices, and createDefault switches to Letter with one-inch margins for language 1033. copy,
 * equals and hashCode cover every field, and margins is a single live Insets object that
 * setMargins overwrites in place.
 */
package com.tf.write.model;

import java.awt.Dimension;
import java.awt.Insets;
import java.util.Objects;

/**
 * Paper size, orientation and margins of a section, in twips.
 */
public class PageSetup {
    /**
     * Bounds for the page dialogs; 31680 twips is 22 inches and 144 twips is 0.1 inch.
     */
    public static final int MIN_VERTICAL_MARGIN = 0;
    public static final int MAX_VERTICAL_MARGIN = 31680;
    public static final int MIN_HORIZONTAL_MARGIN = 0;
    public static final int MAX_HORIZONTAL_MARGIN = 31680;
    public static final int MIN_HEADER_FOOTER = 0;
    public static final int MAX_HEADER_FOOTER = 31680;
    public static final int MIN_PAGE_SIZE = 144;
    public static final int MAX_PAGE_SIZE = 31680;
    public static final int MAX_LINES_PER_PAGE = 100;

    /** WordML paper codes of the paper combo entries; the last one is the custom size. */
    public static final int[] PAPER_TYPES = { 9, 11, 13, 1, 5, 8, 32767 };
    /** Portrait width and height of each listed paper: A4, A5, B5, Letter, Legal, A3. */
    public static final int[][] PAPER_SIZES = { { 11906, 16838 }, { 8391, 11906 }, { 10319, 14571 }, { 12240, 15840 },
            { 12240, 20160 }, { 16838, 23811 } };

    /**
     * Orientation 1 means landscape, as toString prints; 0, the default, is portrait.
     */
    private int orientation;
    /**
     * The width and height defaults match the A4 row of PAPER_SIZES.
     */
    private int width = 11906;
    private int height = 16838;
    /**
     * Insets order is top, left, bottom, right, so the top margin is 1985 and the other three are
     * 1701.
     */
    private final Insets margins = new Insets(1985, 1701, 1701, 1701);
    private int header = 851;
    private int footer = 992;
    private int gutter;

    /** The index of a paper code in PAPER_TYPES; unknown codes give the custom entry. */
    public static int getPaperIndex(int code) {
        // Linear search: code 1 gives index 3, and an unlisted code such as 99 falls through to
        // index 6, the custom entry.
        for (int i = 0; i < PAPER_TYPES.length; i++)
            if (PAPER_TYPES[i] == code)
                return i;
        return PAPER_TYPES.length - 1;
    }

    /** The default page of a language: Letter with one-inch margins for US English, A4 otherwise. */
    public static PageSetup createDefault(int languageId) {
        // Any other language keeps the A4 size, margins, header and footer from the field
        // defaults.
        PageSetup setup = new PageSetup();
        if (languageId == 1033) {
            // Letter is 8.5 by 11 inches, and 1440 twips equals one inch.
            setup.setSize(12240, 15840);
            setup.setMargins(1440, 1440, 1440, 1440);
            setup.setHeader(720);
            setup.setFooter(720);
        }
        return setup;
    }

    public PageSetup copy() {
        PageSetup copy = new PageSetup();
        copy.orientation = orientation;
        copy.setSize(width, height);
        // Goes through setMargins so the copy fills its own Insets and never shares the
        // original's.
        copy.setMargins(margins.top, margins.left, margins.bottom, margins.right);
        copy.header = header;
        copy.footer = footer;
        copy.gutter = gutter;
        return copy;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public Dimension getSize() {
        return new Dimension(width, height);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setMargins(int top, int left, int bottom, int right) {
        // Writes into the existing Insets, so a reference obtained earlier from getMargins sees
        // the new values.
        margins.set(top, left, bottom, right);
    }

    /** The live margins: changing them changes this page setup. */
    public Insets getMargins() {
        return margins;
    }

    public int getHeader() {
        return header;
    }

    public void setHeader(int header) {
        this.header = header;
    }

    /**
     * Returns the same value as getHeader; both names read one field.
     */
    public int getHeaderDistance() {
        return header;
    }

    public int getFooter() {
        return footer;
    }

    public void setFooter(int footer) {
        this.footer = footer;
    }

    public int getFooterDistance() {
        return footer;
    }

    public int getGutter() {
        return gutter;
    }

    public void setGutter(int gutter) {
        this.gutter = gutter;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof PageSetup))
            return false;
        PageSetup o = (PageSetup) obj;
        // Insets.equals compares the four margin values, so two setups with equal numbers are
        // equal.
        return o.orientation == orientation && o.width == width && o.height == height && o.margins.equals(margins)
                && o.header == header && o.footer == footer && o.gutter == gutter;
    }

    @Override
    public int hashCode() {
        // Margins are part of the hash, so changing them through getMargins changes the hash of a
        // setup already stored in a hash set or map.
        return Objects.hash(orientation, width, height, margins, header, footer, gutter);
    }

    @Override
    public String toString() {
        // The default A4 setup prints as "PageSetup[11906x16838 margins 1985,1701,1701,1701]".
        return "PageSetup[" + width + "x" + height + (orientation == 1 ? " landscape" : "") + " margins " + margins.top + ","
                + margins.left + "," + margins.bottom + "," + margins.right + "]";
    }
}
