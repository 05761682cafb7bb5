package com.tf.write.model.view5.view;

import com.tf.write.model.view5.LayoutSet;
import com.tf.write.model.view5.layout.DocumentBox;
import com.tf.write.model.view5.layout.LayoutBox;
import com.tf.write.model.view5.layout.PageBox;

/**
 * The view of a layout box.
 */
public abstract class BoxView {
    protected final LayoutBox box;
    protected final LayoutSet layoutSet;

    protected BoxView(LayoutBox box, LayoutSet layoutSet) {
        this.box = box;
        this.layoutSet = layoutSet;
    }

    /** A DocumentView for the page list, a PageView for a page. */
    public static BoxView create(LayoutBox box, LayoutSet layoutSet) {
        if (box instanceof DocumentBox) {
            return new DocumentView((DocumentBox) box, layoutSet);
        }
        return new PageView((PageBox) box, layoutSet);
    }

    public LayoutBox getBox() {
        return box;
    }
}
