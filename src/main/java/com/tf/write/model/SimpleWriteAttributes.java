/*
 * A plain Swing attribute set that also counts as SectionProperties; the second constructor starts
 * from a copy of the source's attributes.
 */
package com.tf.write.model;

import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;

/** The concrete attribute set. */
public class SimpleWriteAttributes extends SimpleAttributeSet implements SectionProperties {
    private static final long serialVersionUID = 1L;

    public SimpleWriteAttributes() {
    }

    public SimpleWriteAttributes(AttributeSet source) {
        super(source);
    }
}
