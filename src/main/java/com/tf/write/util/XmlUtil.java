package com.tf.write.util;

import com.tf.writefilter.xmlmodel.XmlEncoder;

/**
 * XML text helpers.
 */
public final class XmlUtil
{
    private XmlUtil()
    {
    }

    /** Escapes the five XML special characters for text and attribute values. */
    public static String escape(String text)
    {
        return XmlEncoder.encode(text).replace("'", "&apos;");
    }
}
