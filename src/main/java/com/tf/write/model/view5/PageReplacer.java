package com.tf.write.model.view5;

import java.awt.Rectangle;

import com.tf.write.model.view5.layout.PageBox;

/**
 * Gathers the host area to repaint when pages are replaced.
 */
public class PageReplacer {
    public void collectRepaintArea(DirtyRange range, Rectangle acc, Rectangle visible, PageBox oldPage, PageBox newPage) {
        if (acc.width == 0 && acc.height == 0) {
            acc.setBounds(visible);
        } else {
            acc.add(visible);
        }
    }
}
