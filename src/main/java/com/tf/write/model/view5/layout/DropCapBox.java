package com.tf.write.model.view5.layout;

/**
 * A dropped capital; the formatter makes none yet.
 */
public class DropCapBox extends LayoutBox {
}
