package com.tf.write.model;

/** Annotation types, written as their WordML w:type value. */
public enum AnnotationType {
    Insertion("Word.Insertion"), BookmarkStart("Word.Bookmark.Start"), BookmarkEnd("Word.Bookmark.End");

    private final String value;

    AnnotationType(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
