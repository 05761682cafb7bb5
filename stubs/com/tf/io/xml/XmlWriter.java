// Stand-in for the shared library's streaming XML writer (UTF-8, with an XML declaration).
package com.tf.io.xml;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;

import com.tf.writefilter.xmlmodel.XmlEncoder;

public class XmlWriter {
    private final Writer out;
    private final Deque<String> open = new ArrayDeque<>();
    private boolean started;
    private boolean tagOpen;

    XmlWriter(OutputStream os) {
        out = new OutputStreamWriter(os, StandardCharsets.UTF_8);
    }

    public void startElement(String name) throws IOException {
        if (!started) {
            out.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
            started = true;
        }
        closeTag();
        out.write("<" + name);
        open.push(name);
        tagOpen = true;
    }

    public void attribute(String name, String value) throws IOException {
        out.write(" " + name + "=\"" + XmlEncoder.encode(value) + "\"");
    }

    public void text(String s) throws IOException {
        closeTag();
        out.write(XmlEncoder.encode(s));
    }

    /** Closes the current element; an element with no content is self-closed. */
    public void endElement() throws IOException {
        String name = open.pop();
        if (tagOpen) {
            out.write("/>");
            tagOpen = false;
        } else {
            out.write("</" + name + ">");
        }
    }

    public void flush() throws IOException {
        out.flush();
    }

    private void closeTag() throws IOException {
        if (tagOpen) {
            out.write(">");
            tagOpen = false;
        }
    }
}
