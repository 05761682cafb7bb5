// Stand-in for the WordML filter's XML text escaper.
package com.tf.writefilter.xmlmodel;

public final class XmlEncoder {
    private XmlEncoder() {
    }

    /** Escapes text for element content and attribute values; null gives "". */
    public static String encode(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&':
                    b.append("&amp;");
                    break;
                case '<':
                    b.append("&lt;");
                    break;
                case '>':
                    b.append("&gt;");
                    break;
                case '"':
                    b.append("&quot;");
                    break;
                default:
                    b.append(c);
            }
        }
        return b.toString();
    }
}
