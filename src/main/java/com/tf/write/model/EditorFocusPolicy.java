/*
 * Answers every focus traversal query (next, previous, first, last and default) with the same
 * pane, whatever the root or current component. Traversal within a root using this policy
 * therefore always lands on the pane.
 */
package com.tf.write.model;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;

/**
 * Focus traversal that keeps the focus in the pane.
 */
public class EditorFocusPolicy extends FocusTraversalPolicy {
    private final WriteEditorPane pane;

    public EditorFocusPolicy(WriteEditorPane pane) {
        this.pane = pane;
    }

    public Component getComponentAfter(Container root, Component c) {
        return pane;
    }

    public Component getComponentBefore(Container root, Component c) {
        return pane;
    }

    public Component getFirstComponent(Container root) {
        return pane;
    }

    public Component getLastComponent(Container root) {
        return pane;
    }

    public Component getDefaultComponent(Container root) {
        return pane;
    }
}
