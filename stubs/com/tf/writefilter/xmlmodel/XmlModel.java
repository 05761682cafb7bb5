// Stand-in for the WordML filter's XML model: one element with its attributes and children.
package com.tf.writefilter.xmlmodel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.tf.io.xml.XmlWriter;

public class XmlModel {
    final String name;
    final List<String[]> attributes = new ArrayList<>();
    /** XmlModel children and String text, in document order. */
    final List<Object> children = new ArrayList<>();

    XmlModel(String name) {
        this.name = name;
    }

    /** Writes this element as a whole XML document. */
    public void writeTo(XmlWriter w) throws IOException {
        write(w);
        w.flush();
    }

    private void write(XmlWriter w) throws IOException {
        w.startElement(name);
        for (String[] a : attributes) {
            w.attribute(a[0], a[1]);
        }
        for (Object c : children) {
            if (c instanceof XmlModel) {
                ((XmlModel) c).write(w);
            } else {
                w.text((String) c);
            }
        }
        w.endElement();
    }
}
