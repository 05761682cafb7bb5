/*
 * Stores the formatting of one list level and derives layout positions from its two indents.
 * Alignment and right indent are fixed at 0, while the alignment point and the tab position are
 * computed from leftIndent and firstIndent instead of being stored.
 */
package com.tf.write.model;

/** One level of a list definition (w:lvl); positions in twips. */
public class ListLevel {
    private final String levelText;
    private final int numberFormat;
    private final int startNumber;
    private final int leftIndent;
    private final int firstIndent;

    public ListLevel(String levelText, int numberFormat, int startNumber, int leftIndent, int firstIndent) {
        this.levelText = levelText;
        this.numberFormat = numberFormat;
        this.startNumber = startNumber;
        this.leftIndent = leftIndent;
        this.firstIndent = firstIndent;
    }

    public String getLevelText() {
        return levelText;
    }

    public int getAlignment() {
        return 0;
    }

    /**
     * Sum of both indents: with leftIndent 720 and firstIndent -360 the label aligns at 360 twips.
     */
    public int getAlignAt() {
        return leftIndent + firstIndent;
    }

    public int getFirstIndent() {
        return firstIndent;
    }

    public int getLeftIndent() {
        return leftIndent;
    }

    public int getRightIndent() {
        return 0;
    }

    public int getNumberFormat() {
        return numberFormat;
    }

    public int getStartNumber() {
        return startNumber;
    }

    /**
     * Same value as leftIndent, so the tab after the label lands where the text's left indent
     * begins.
     */
    public int getTabPosition() {
        return leftIndent;
    }
}
