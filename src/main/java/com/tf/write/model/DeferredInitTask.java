package com.tf.write.model;

import javax.swing.SwingUtilities;

import com.tf.write.EditorContainer;
import com.tf.write.model.view5.DocumentRootView;

/**
 * Runs after the pane is shown: starts the layout and hooks the status bar; again for each new document.
 */
public class DeferredInitTask implements Runnable {
    private static final String HOOKED = "DeferredInitTask.hooked";

    private final WriteEditorPane pane;

    public DeferredInitTask(WriteEditorPane pane, Object host) {
        this.pane = pane;
    }

    public void run() {
        if (pane.getTextUI() == null) {
            return;
        }
        // a new document gets a new root view, which has to be started as well
        if (pane.getClientProperty(HOOKED) == null) {
            pane.putClientProperty(HOOKED, Boolean.TRUE);
            pane.addPropertyChangeListener("document", e -> SwingUtilities.invokeLater(this));
        }
        DocumentRootView root = (DocumentRootView) pane.getTextUI().getRootView(pane).getView(0);
        EditorContainer container = pane.getEditorContainer();
        if (container != null) {
            root.setFormatListener(container.getStatusBar());
        }
        root.start();
    }
}
