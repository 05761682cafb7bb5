// Stand-in for the drawing engine library: the drawing toolbar (insert rectangle, group, ungroup).
package com.tf.drawing.ui;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JToolBar;

import com.tf.drawing.DrawingHost;
import com.tf.drawing.DrawingShape;
import com.tf.drawing.GroupShape;
import com.tf.drawing.handler.DrawingHandlerManager;

/** Toolbar whose actions are also in its ActionMap as "InsertShape", "Group" and "Ungroup". */
public class ObjectToolBar extends JToolBar {
    private static final long serialVersionUID = 1L;

    private final DrawingHost host;

    public ObjectToolBar(DrawingHost host) {
        super("Drawing");
        this.host = host;
        add("InsertShape", "Rectangle", DrawingHandlerManager::installCreateHandler);
        add("Group", "Group", DrawingHandlerManager::group);
        add("Ungroup", "Ungroup", DrawingHandlerManager::ungroup);
        // the handler listens to the host's mouse from now on, so shapes can be clicked
        host.getDrawingHandler();
        updateState();
    }

    private void add(String key, String label, java.util.function.Consumer<DrawingHandlerManager> command) {
        Action a = new AbstractAction(label) {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                command.accept(host.getDrawingHandler());
            }
        };
        getActionMap().put(key, a);
        add(a);
    }

    /** Enables Group for two or more selected shapes and Ungroup for one selected group. */
    public void updateState() {
        List<DrawingShape> sel = host.getDrawingPage().getDrawingModel().getSelectionManager().getSelected();
        getActionMap().get("Group").setEnabled(sel.size() > 1);
        getActionMap().get("Ungroup").setEnabled(sel.size() == 1 && sel.get(0) instanceof GroupShape);
    }
}
