package com.tf.write;

import java.util.Map;

import javax.swing.Action;

/**
 * The window that hosts an editor pane: its commands, tool bars, status bar and mode flags.
 */
public interface EditorContainer {
    /** Mode 6 is header/footer editing. */
    void setModeEnabled(int mode, boolean enabled);

    Map<String, Action> getActionTable();

    /** Id 5 is the object tool bar; other ids give null. */
    Object getToolBar(int id);

    StatusBar getStatusBar();
}
