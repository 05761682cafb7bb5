package com.tf.write.model;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import javax.swing.text.DefaultEditorKit;
import javax.swing.text.Document;

import org.xml.sax.SAXException;

/**
 * The kit of an editor pane: creates its documents and reads them. Its write(Writer, ...) writes plain text.
 */
public class BaseEditorKit extends DefaultEditorKit implements TextEditorKit {
    private static final long serialVersionUID = 1L;

    public TextDocument createDocument(String contentType) {
        return new XMLDocument();
    }

    @Override
    public Document createDefaultDocument() {
        return createDocument(getContentType());
    }

    public void install(WriteEditorPane pane) {
    }

    public void deinstall(WriteEditorPane pane) {
    }

    /** Reads a stream into the document at pos; this kit reads UTF-8 text. */
    public void read(InputStream in, TextDocument doc, int pos) throws IOException, InvalidOffsetException, SAXException {
        readText(new InputStreamReader(in, StandardCharsets.UTF_8), doc, pos);
    }

    /** Inserts the text of the reader; line ends become paragraph ends and text never goes into a header set. */
    public void readText(Reader in, TextDocument doc, int pos) throws IOException, InvalidOffsetException {
        StringBuilder text = new StringBuilder();
        char[] buffer = new char[8192];
        for (int n; (n = in.read(buffer)) > 0;)
            text.append(buffer, 0, n);
        String s = text.toString().replace("\r\n", "\n").replace('\r', '\n');
        if (doc instanceof XMLDocument)
            pos = ((XMLDocument) doc).toBodyOffset(pos);
        if (s.length() > 0)
            doc.insertString(pos, s, null, false);
    }
}
