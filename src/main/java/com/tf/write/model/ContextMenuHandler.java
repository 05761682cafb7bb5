/*
 * Builds a popup menu with Cut, Copy and Paste items that call the pane's own clipboard methods,
 * and shows it where a mouse event happened.
 */
package com.tf.write.model;

import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

/**
 * Right-click menu of the pane: cut, copy and paste.
 */
public class ContextMenuHandler {
    private final JPopupMenu menu = new JPopupMenu();

    public ContextMenuHandler(WriteEditorPane pane) {
        menu.add("Cut").addActionListener(e -> pane.cut());
        menu.add("Copy").addActionListener(e -> pane.copy());
        menu.add("Paste").addActionListener(e -> pane.paste());
    }

    public void show(MouseEvent e) {
        menu.show(e.getComponent(), e.getX(), e.getY());
    }
}
