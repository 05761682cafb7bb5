package com.tf.write.model;

/** The characters of a document. */
public interface TextContent {
    int length();

    void getChars(int offset, int length, TextSegment segment) throws ModelLocationException;
}
