// Stand-in for the shared library's random-access input source, read by the WordML filter.
package com.tf.io;

import java.io.IOException;
import java.io.InputStream;

public abstract class RandomInput {
    /** A new stream over the whole content, from its first byte. */
    public abstract InputStream getInputStream() throws IOException;

    /** Releases the content; later reads fail. */
    public abstract void dispose();
}
