// Stand-in for the shared library's encoding manager: the platform's native text encoding.
package com.tf.common.i18n;

import java.nio.charset.Charset;

public final class EncodingManager {
    private static final EncodingManager INSTANCE = new EncodingManager();

    private EncodingManager() {
    }

    public static EncodingManager getInstance() {
        return INSTANCE;
    }

    /** A charset name this JVM supports. */
    public String getDefaultEncoding() {
        String name = System.getProperty("native.encoding");
        return name != null && Charset.isSupported(name) ? name : Charset.defaultCharset().name();
    }
}
