package com.tf.write.model.view5.layout;

/**
 * A text column (also used for header and footer): line boxes stacked from its top.
 */
public class CellBox extends LayoutBox {
    public LayoutBox getHeadLine() {
        return getChild(0);
    }
}
