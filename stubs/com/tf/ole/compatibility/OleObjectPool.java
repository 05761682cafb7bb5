// Stand-in for the shared library's OLE object pool: the embedded objects a filter found, handed to the document.
package com.tf.ole.compatibility;

import java.util.ArrayList;
import java.util.List;

public class OleObjectPool {
    private final List<Object> objects = new ArrayList<>();

    public void add(Object object) {
        objects.add(object);
    }

    public int size() {
        return objects.size();
    }
}
