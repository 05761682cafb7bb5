/*
 * Maps command names to Swing actions in insertion order; a later put under the same name replaces
 * the earlier action while keeping its position.
 */
package com.tf.write.model;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.Action;

/** The main window's named commands. */
public class CommandRegistry implements ActionProvider {
    private final Map<String, Action> actions = new LinkedHashMap<>();

    public Action getAction(String name) {
        return actions.get(name);
    }

    public void put(String name, Action action) {
        actions.put(name, action);
    }

    public Map<String, Action> getActions() {
        return actions;
    }
}
