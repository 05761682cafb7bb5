package com.tf.write.model;

import javax.swing.text.View;

import com.tf.write.model.view5.DocumentRootView;

/**
 * The root of a pane's view tree; child 0 is the DocumentRootView.
 */
public class RootView {
    private final View root;

    public RootView(View root) {
        this.root = root;
    }

    public View getView(int index) {
        return root.getView(index);
    }

    /** Disposes the layout of the document view. */
    public void dispose() {
        if (root.getView(0) instanceof DocumentRootView) {
            ((DocumentRootView) root.getView(0)).dispose();
        }
    }
}
