package com.tf.write.model;

import java.io.IOException;
import java.io.Reader;

/** A kit that reads plain text into a document. */
public interface TextEditorKit {
    void readText(Reader in, TextDocument doc, int pos) throws IOException, InvalidOffsetException;
}
