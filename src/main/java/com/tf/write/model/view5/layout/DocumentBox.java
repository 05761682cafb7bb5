package com.tf.write.model.view5.layout;

/**
 * The list of pages.
 */
public class DocumentBox extends LayoutBox {
}
