// Stand-in for the shared library's in-memory RandomInput.
package com.tf.io;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ByteArrayRandomInput extends RandomInput {
    private byte[] data;

    public ByteArrayRandomInput(byte[] data) {
        this.data = data;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        if (data == null) {
            throw new IOException("input disposed");
        }
        return new ByteArrayInputStream(data);
    }

    @Override
    public void dispose() {
        data = null;
    }
}
