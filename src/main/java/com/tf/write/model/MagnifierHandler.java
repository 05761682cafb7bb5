package com.tf.write.model;

import com.tf.write.model.view5.DocumentRootView;

/**
 * Ctrl+wheel zoom of the pane in 10 % steps.
 */
public class MagnifierHandler {
    private final WriteEditorPane pane;

    public MagnifierHandler(WriteEditorPane pane) {
        this.pane = pane;
    }

    WriteEditorPane getPane() {
        return pane;
    }

    /** Zooms in for positive steps, out for negative ones, between 10 % and 500 %. */
    public void zoom(int steps) {
        int level = Math.round(pane.getZoom() * 100) + 10 * steps;
        level = Math.max(10, Math.min(500, level));
        pane.setZoomLevel(level);
        pane.setZoom(level / 100f);
        if (pane.getTextUI() != null) {
            ((DocumentRootView) pane.getTextUI().getRootView(pane).getView(0)).getPageLayout().relayout(0);
        }
        pane.revalidate();
        pane.repaint();
    }
}
