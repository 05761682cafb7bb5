/*
 * Daemon thread that reads the whole stream into memory, then on the event thread clears the
 * pane's pendingStream and parses the bytes into the given document, unless the stream was aborted
 * in the meantime. Reading runs off the event thread; building the model runs on it.
 */
package com.tf.write.model;

import java.io.ByteArrayInputStream;

import javax.swing.SwingUtilities;

/**
 * Reads a document that is already installed in the pane: the bytes in the background, the model on the EDT.
 */
public class AsyncLoadThread extends Thread {
    private final WriteEditorPane pane;
    private final TextDocument doc;
    private final AsyncLoadStream stream;

    public AsyncLoadThread(WriteEditorPane pane, TextDocument doc, AsyncLoadStream stream, int pendingCount) {
        // pendingCount is used only in the thread's name.
        super("AsyncLoad(" + pendingCount + ")");
        setDaemon(true);
        this.pane = pane;
        this.doc = doc;
        this.stream = stream;
    }

    @Override
    public void run() {
        try {
            byte[] data = stream.readAllBytes();
            stream.close();
            SwingUtilities.invokeLater(() -> {
                // The abort check and the clearing of pendingStream happen together under the
                // pane's lock, so a stream aborted before this point is dropped without loading.
                synchronized (pane) {
                    if (stream.isAborted()) {
                        return;
                    }
                    pane.pendingStream = null;
                }
                try {
                    WriteEditorPane.loadInto(pane, new ByteArrayInputStream(data), doc);
                } catch (Exception e) {
                    com.tf.common.debug.Debug.error(com.tf.common.debug.DebugCategory.WRITE, e.getMessage(), e);
                }
            });
        } catch (java.io.IOException e) {
            // An abort makes reads throw, so the exception is logged only when the stream was not
            // aborted.
            if (!stream.isAborted()) {
                com.tf.common.debug.Debug.error(com.tf.common.debug.DebugCategory.WRITE, e.getMessage(), e);
            }
        }
    }
}
