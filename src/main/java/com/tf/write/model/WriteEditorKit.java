package com.tf.write.model;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Action;

import org.xml.sax.SAXException;

/**
 * The kit of Write documents: Word 2003 XML in, plain text out, and the document-side actions by name.
 */
public class WriteEditorKit extends FormattedEditorKit {
    private static final long serialVersionUID = 1L;
    private final Map<Object, Action> actions = new HashMap<>();

    public WriteEditorKit(boolean blank) {
        actions.put("AutoShapes", new InsertShapeAction());
        actions.put("DrawingUngroup", new UngroupAction());
        actions.put("InsertSeparate", new SeparateInsertAction());
    }

    @Override
    public String getContentType() {
        return "text/xml";
    }

    public Action getAction(Object name) {
        return actions.get(name);
    }

    public Action getActionByName(String name) {
        return actions.get(name);
    }

    /** Reads a Word 2003 XML document into a new document. */
    @Override
    public void read(InputStream in, TextDocument doc, int pos) throws IOException, InvalidOffsetException, SAXException {
        new WordMLReader((XMLDocument) doc).read(in);
    }
}
