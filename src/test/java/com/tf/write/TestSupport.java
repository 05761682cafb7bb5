package com.tf.write;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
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

    /** Runs the frame's command on the calling thread. */
    public static void cmd(WriteFrame f, String name) {
        f.getCommandRegistry().getAction(name).actionPerformed(new ActionEvent(f, 0, name));
    }

    public static void key(Component c, int id, int code, char ch) {
        c.dispatchEvent(new KeyEvent(c, id, System.currentTimeMillis(), 0, code, ch));
    }

    /** Types the text on the event thread; '\n' and '\b' as Enter and Backspace key presses. */
    public static void type(Component c, String s) throws Exception {
        onEdt(() -> {
            for (char ch : s.toCharArray()) {
                if (ch == '\n' || ch == '\b') {
                    int code = ch == '\n' ? KeyEvent.VK_ENTER : KeyEvent.VK_BACK_SPACE;
                    key(c, KeyEvent.KEY_PRESSED, code, ch);
                    key(c, KeyEvent.KEY_RELEASED, code, ch);
                } else {
                    key(c, KeyEvent.KEY_TYPED, KeyEvent.VK_UNDEFINED, ch);
                }
            }
        });
    }

    /** The first component of the type under c, depth first. */
    public static <T> T find(Container c, Class<T> type) {
        for (Component k : c.getComponents()) {
            T found = type.isInstance(k) ? type.cast(k) : k instanceof Container ? find((Container) k, type) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
