/*
 * Looks up a command action by its name.
 */
package com.tf.write.model;

import javax.swing.Action;

/** Named commands. */
public interface ActionProvider {
    Action getAction(String name);
}
