package com.tf.write.model.view5.layout;

/**
 * A positioned frame; the formatter makes none yet.
 */
public class FrameBox extends LayoutBox {
}
