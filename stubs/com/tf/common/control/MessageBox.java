// Stand-in for the shared library's message box: JOptionPane, suppressed when headless or -Dwrite.nodialogs=true.
package com.tf.common.control;

import java.awt.Component;
import java.awt.GraphicsEnvironment;

import javax.swing.JOptionPane;

public final class MessageBox {
    /** The text of the last message shown or suppressed (read by tests). */
    public static volatile String lastMessage;

    private MessageBox() {
    }

    public static void showMessage(Component parent, String msg, String title, int jOptionType) {
        lastMessage = msg;
        if (dialogsSuppressed()) {
            return;
        }
        JOptionPane.showMessageDialog(parent, msg, title, jOptionType);
    }

    /** True when no dialog may open: headless, or -Dwrite.nodialogs=true. */
    public static boolean dialogsSuppressed() {
        return GraphicsEnvironment.isHeadless() || Boolean.getBoolean("write.nodialogs");
    }
}
