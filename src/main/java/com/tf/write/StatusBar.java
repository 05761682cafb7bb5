package com.tf.write;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import com.tf.write.model.view5.FormatListener;

/**
 * Status line of the main window; shows the page count reported by the layout.
 */
public class StatusBar extends JLabel implements FormatListener {
    private static final long serialVersionUID = 1L;

    private volatile int pages = 1;

    public StatusBar() {
        setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
        refresh();
    }

    /** Called by the layout with the index of the next page to format, i.e. the pages done so far. */
    public void pageFormatted(int nextPageIndex) {
        pages = Math.max(1, nextPageIndex);
        SwingUtilities.invokeLater(this::refresh);
    }

    public void refresh() {
        setText("Pages: " + pages);
    }
}
