package com.tf.write.model.view5.debug;

import static com.tf.write.TestSupport.onEdt;
import static com.tf.write.TestSupport.waitFor;

import com.tf.write.TestSupport;
import com.tf.write.WriteFrame;
import com.tf.write.model.Element;
import com.tf.write.model.WriteEditorPane;
import com.tf.write.model.XMLDocument;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DocumentDebugPanelTest {
    private WriteFrame frame;
    private WriteEditorPane pane;
    private DocumentDebugPanel panel;

    @BeforeEach
    void open() throws Exception {
        frame = TestSupport.open("examples/sample.xml");
        pane = frame.getEditor();
        onEdt(() -> frame.getCommandRegistry().getAction("DocumentStructure").actionPerformed(new ActionEvent(frame, 0, "DocumentStructure")));
        panel = onEdt(() -> {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && w instanceof JFrame && "Document Structure".equals(((JFrame) w).getTitle())) {
                    return (DocumentDebugPanel) find(w);
                }
            }
            return null;
        });
    }

    static Component find(Container c) {
        for (Component k : c.getComponents()) {
            if (k instanceof DocumentDebugPanel) return k;
            if (k instanceof Container) { Component r = find((Container) k); if (r != null) return r; }
        }
        return null;
    }

    @AfterEach
    void close() throws Exception {
        TestSupport.close(frame);
    }

    static void dump(JMenu m, String ind) {
        for (Component c : m.getMenuComponents()) {
            if (c instanceof JMenu) { System.out.println(ind + "M " + ((JMenu) c).getText()); dump((JMenu) c, ind + "  "); }
            else if (c instanceof JMenuItem) System.out.println(ind + "I " + ((JMenuItem) c).getText());
            else if (c instanceof JLabel) System.out.println(ind + "L " + ((JLabel) c).getText());
        }
    }

    @Test
    void explore() throws Exception {
        System.out.println("panel " + panel + " depth " + panel.maxDepth);
        XMLDocument doc = (XMLDocument) pane.getDocument();
        int off = doc.getText(0, doc.getLength()).indexOf("Introduction");
        Element run = doc.getCharacterElement(off);
        System.out.println("run " + run + " " + run.getStartOffset() + " " + run.getEndOffset());
        int d = 0; for (Element e = run; e != null; e = e.getParentElement()) d++;
        final int depth = d + 1;
        int x = 10 + 30 * (run.getStartOffset() + 1);
        int y = depth * 30 + 10 + 5;
        onEdt(() -> panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_MOVED, 0, 0, x, y, 0, false)));
        waitFor(() -> panel.hoveredElement != null);
        System.out.println("hovered " + panel.hoveredElement);
        onEdt(() -> panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_PRESSED, 0, 0, x, y, 1, true, MouseEvent.BUTTON3)));
        onEdt(() -> { for (Component c : panel.popupMenu.getComponents()) { System.out.println("M " + ((JMenu) c).getText()); dump((JMenu) c, "  "); } });
    }

    @Test
    void explore2() throws Exception {
        onEdt(() -> pane.removeEditorContainer(panel));
        System.out.println("w0 " + panel.getPreferredSize() + " caret " + pane.getCaretPosition());
        onEdt(() -> { for (char c : "ab".toCharArray()) pane.dispatchEvent(new java.awt.event.KeyEvent(pane, java.awt.event.KeyEvent.KEY_TYPED, 0, 0, java.awt.event.KeyEvent.VK_UNDEFINED, c)); });
        System.out.println("w1 " + onEdt(() -> panel.getPreferredSize()) + " len " + pane.getDocument().getLength());
        String xml = "<?xml version=\"1.0\"?>" + com.tf.write.model.WordMLReader.ROOT + "<w:body><w:p><w:r><w:t>ab</w:t></w:r></w:p></w:body></w:wordDocument>";
        onEdt(() -> pane.loadWithOptions(new java.io.ByteArrayInputStream(xml.getBytes("UTF-8")), null, null));
        System.out.println("w2 " + onEdt(() -> panel.getPreferredSize()) + " len " + pane.getDocument().getLength() + " d " + panel.maxDepth);
        javax.swing.text.ElementIterator it = new javax.swing.text.ElementIterator(pane.getDocument().getDefaultRootElement());
        for (javax.swing.text.Element e = it.first(); e != null; e = it.next()) System.out.println("  ".repeat(it.depth()) + e);
        com.tf.write.model.TextSegment seg = new com.tf.write.model.TextSegment();
        panel.textModel.getChars(0, 3, seg);
        System.out.println("seg " + seg);
        int top = 10 + (panel.maxDepth + 1) * 30;
        onEdt(() -> panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_PRESSED, 0, 0, 10 + 30 + 15, top + 15, 1, false, MouseEvent.BUTTON1)));
        System.out.println("caret " + pane.getCaretPosition());
        onEdt(() -> panel.dispatchEvent(new java.awt.event.MouseWheelEvent(panel, MouseEvent.MOUSE_WHEEL, 0, 0, 5, 5, 0, false, java.awt.event.MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, -1)));
        System.out.println("cell " + panel.cellSize);
        onEdt(() -> panel.dispatchEvent(new java.awt.event.MouseWheelEvent(panel, MouseEvent.MOUSE_WHEEL, 0, 0, 5, 5, 0, false, java.awt.event.MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, 1)));
        System.out.println("cell " + panel.cellSize);
    }
}
