// Stand-in for the shared library's XML writer factory.
package com.tf.io.xml;

import java.io.OutputStream;

public final class XmlWriterFactory {
    private XmlWriterFactory() {
    }

    /** A UTF-8 XML writer over the stream. */
    public static XmlWriter create(OutputStream os) {
        return new XmlWriter(os);
    }
}
