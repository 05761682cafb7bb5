// Stand-in for the shared library's file reference: equal when both name the same canonical path.
package com.tf.io;

import java.io.File;
import java.io.IOException;

public class XFile {
    private final File file;

    public XFile(String path) {
        file = new File(path);
    }

    private String canonicalPath() {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            return file.getAbsolutePath();
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof XFile && canonicalPath().equals(((XFile) o).canonicalPath());
    }

    @Override
    public int hashCode() {
        return canonicalPath().hashCode();
    }

    @Override
    public String toString() {
        return file.getPath();
    }
}
