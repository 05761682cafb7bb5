package com.tf.write.model;

/** What part of the document the pane edits. */
public enum EditMode {
    NORMAL, HEADER, FOOTER, FIRST_PAGE_HEADER, FIRST_PAGE_FOOTER, EVEN_PAGE_HEADER, EVEN_PAGE_FOOTER;

    public boolean isHeaderFooter() {
        return this != NORMAL;
    }

    public boolean isHeader() {
        return this == HEADER || this == FIRST_PAGE_HEADER || this == EVEN_PAGE_HEADER;
    }

    /** The edit state's name for {@link #isHeaderFooter()}. */
    public boolean isHeaderFooterMode() {
        return isHeaderFooter();
    }
}
