// Stand-in for the shared library's accessibility helper base type (subclassed by EditorAccessHelper).
package com.tf.common.api;

public class AccessHelper {
}
