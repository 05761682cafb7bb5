/*
 * Keys for reading the type and name attributes of an annotation element.
 */
package com.tf.write.model;

/** Property keys of annotation elements. */
public final class AnnotationKeys {
    public static final Object TYPE = XML.Tag.TYPE;
    public static final Object NAME = new SectionUtils.Key("w:name", null, false);

    private AnnotationKeys() {
    }
}
