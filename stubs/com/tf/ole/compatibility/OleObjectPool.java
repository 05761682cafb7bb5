// Stand-in for the shared library's OLE object pool: only carried from the load options to the document.
package com.tf.ole.compatibility;

public class OleObjectPool {
}
