/*
 * Wraps a load stream so that, after abort(), every single-byte or array read throws an
 * IOException instead of reading.
 */
package com.tf.write.model;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stream of a background load; abort() makes further reads fail so the old loader stops.
 */
public class AsyncLoadStream extends FilterInputStream {
    /**
     * Volatile so an abort made on one thread is seen by the thread reading the stream.
     */
    private volatile boolean aborted;

    public AsyncLoadStream(InputStream in) {
        super(in);
    }

    public void abort() {
        aborted = true;
    }

    public boolean isAborted() {
        return aborted;
    }

    @Override
    public int read() throws IOException {
        check();
        return super.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        check();
        return super.read(b, off, len);
    }

    private void check() throws IOException {
        if (aborted) {
            throw new IOException("load aborted");
        }
    }
}
