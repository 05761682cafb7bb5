package com.tf.write;

import java.awt.EventQueue;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

/**
 * Starts the program's main window the way main() does and runs test steps on the event thread.
 */
public final class TestSupport {
    static {
        System.setProperty("write.nodialogs", "true");
    }

    public interface Step {
        void run() throws Exception;
    }

    private TestSupport() {
    }

    /** A shown main window with its layout started, holding the file (or a new document for null). */
    public static WriteFrame open(String path) throws Exception {
        WriteFrame frame = onEdt(() -> {
            WriteFrame f = new WriteFrame();
            if (path != null)
                f.open(path);
            f.setVisible(true);
            return f;
        });
        waitFor(() -> frame.getEditor().getDocumentView() != null);
        return frame;
    }

    public static <T> T onEdt(Callable<T> call) throws Exception {
        Object[] result = new Object[2];
        EventQueue.invokeAndWait(() -> {
            try {
                result[0] = call.call();
            } catch (Throwable t) {
                result[1] = t;
            }
        });
        if (result[1] instanceof Exception)
            throw (Exception) result[1];
        if (result[1] instanceof Error)
            throw (Error) result[1];
        @SuppressWarnings("unchecked")
        T value = (T) result[0];
        return value;
    }

    public static void onEdt(Step step) throws Exception {
        onEdt(() -> {
            step.run();
            return null;
        });
    }

    /** Waits until the condition, checked on the event thread, holds; fails after ten seconds. */
    public static void waitFor(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!onEdt(condition::getAsBoolean)) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("condition not reached");
            Thread.sleep(20);
        }
    }

    public static void close(WriteFrame frame) throws Exception {
        onEdt(frame::dispose);
    }
}
