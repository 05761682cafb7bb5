package com.tf.write;

import com.tf.writefilter.xmlmodel.XmlModelReader;

/**
 * Creates the filter's XML model reader.
 */
public final class XmlReaderFactory {
    private XmlReaderFactory() {
    }

    public static XmlModelReader createReader() {
        return new XmlModelReader();
    }
}
