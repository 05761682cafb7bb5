package com.tf.write.model;

import com.tf.write.EditorContainer;
import com.tf.write.model.view5.DocumentRootView;

/**
 * Runs after the pane is shown: starts the layout of its current root view once and hooks the status bar.
 */
public class DeferredInitTask implements Runnable {
    private static final String STARTED = "DeferredInitTask.started";

    private final WriteEditorPane pane;

    public DeferredInitTask(WriteEditorPane pane, Object host) {
        this.pane = pane;
    }

    public void run() {
        if (pane.getTextUI() == null) {
            return;
        }
        DocumentRootView root = (DocumentRootView) pane.getTextUI().getRootView(pane).getView(0);
        // a new document gets a new root view, which has to be started as well
        if (pane.getClientProperty(STARTED) == root) {
            return;
        }
        if (pane.getClientProperty(STARTED) == null) {
            pane.addPropertyChangeListener("document", e -> javax.swing.SwingUtilities.invokeLater(this));
        }
        pane.putClientProperty(STARTED, root);
        EditorContainer container = pane.getEditorContainer();
        if (container != null) {
            root.setFormatListener(container.getStatusBar());
        }
        root.start();
    }
}
