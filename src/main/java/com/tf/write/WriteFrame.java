/*
 * Builds the main editor window. The constructor links the pane to this frame, registers every
 * command in the registry, builds the menu bar from registry keys, and lays out the scrolling pane
 * with the status bar below. registerCommands must run before createMenuBar because menu looks
 * each key up in the registry and reads its value. The EditorContainer methods give the pane the
 * action table, tool bar 5 and the status bar, and mode 6 sets the check state of HeaderFooter.
 * main builds and shows the frame on the event thread, opening a file first if a path is given.
 */
package com.tf.write;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import com.tf.drawing.ui.ObjectToolBar;
import com.tf.write.model.CommandRegistry;
import com.tf.write.model.EditMode;
import com.tf.write.model.Element;
import com.tf.write.model.SectionAction;
import com.tf.write.model.WriteEditorPane;
import com.tf.write.model.WriteUndoManager;
import com.tf.write.model.XMLDocument;
import com.tf.write.model.field.Field;
import com.tf.write.model.field.FieldBase;
import com.tf.write.model.field.FieldCode;
import com.tf.write.model.field.FieldSpan;
import com.tf.write.model.view5.debug.ColumnSelectionEvent;
import com.tf.write.model.view5.debug.DocumentDebugPanel;
import com.tf.write.viewer.ui.dlg.PageSetupDialog;

/**
 * The main window: one editor pane, the command registry and the menu over it.
 */
public class WriteFrame extends JFrame implements EditorContainer {
    private static final long serialVersionUID = 1L;

    private final WriteEditorPane pane = new WriteEditorPane();
    private final CommandRegistry registry = new CommandRegistry();
    private final FormatOptions formatOptions = new FormatOptions();
    private final StatusBar statusBar = new StatusBar();
    /**
     * Fields initialize in declaration order, so pane already exists when the object tool bar is
     * built from it.
     */
    private final ObjectToolBar objectToolBar = new ObjectToolBar(pane);

    public WriteFrame() {
        super("Write");
        // Set first so the pane can reach this container's actions, tool bar and status bar from
        // the start.
        pane.setEditorContainer(this);
        registerCommands();
        setJMenuBar(createMenuBar());
        add(new JScrollPane(pane), BorderLayout.CENTER);
        add(statusBar, BorderLayout.SOUTH);
        setSize(900, 700);
    }

    private void registerCommands() {
        command("PageSetup", "Page Setup...", null, e -> PageSetupDialog.show(this));
        command("UpdateField", "Update Field", KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0), e -> updateField());
        command("HeaderFooter", "Header and Footer", null, e -> {
            // the caret goes into the header of its section, and back to the body on leaving
            boolean enter = !pane.getEditMode().isHeaderFooter();
            Element header = ((XMLDocument) pane.getDocument()).getHeaderSection(pane.getCaretPosition());
            // Leaving takes the offset the text UI keeps for switching out of the header view.
            // Entering with a header moves to its last offset inside the element, so a header
            // spanning 10 to 25 puts the caret at 24. Entering with no header leaves the caret
            // where it is.
            int caret = !enter ? pane.getTextUI().getSwitchedOffsetByViewHeaderFooter() : header != null ? header.getEndOffset() - 1 : pane.getCaretPosition();
            pane.setEditMode(enter ? EditMode.HEADER : EditMode.NORMAL);
            pane.setCaretPosition(caret);
        }).putValue(Action.SELECTED_KEY, false);
        // Registered directly rather than through command, so it has no accelerator; its
        // constructor sets a selected value, so it also becomes a check box item.
        registry.put("FormatCopy", new FormatCopyAction(pane));
        command("InsertShape", "Insert Shape", null, e -> pane.getDrawingHandler().installCreateHandler());
        command("Group", "Group", null, e -> pane.getDrawingHandler().group());
        command("Ungroup", "Ungroup", null, e -> pane.getDrawingHandler().ungroup());
        command("DocumentStructure", "Document Structure", null, e -> openDocumentStructure());
        // The canUndo and canRedo checks skip the call when there is nothing to undo or redo; the
        // cast needs getUndoSupport to return a WriteUndoManager.
        command("Undo", "Undo", KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK), e -> {
            WriteUndoManager um = (WriteUndoManager) pane.getUndoSupport();
            if (um.canUndo()) {
                um.undo();
            }
        });
        command("Redo", "Redo", KeyStroke.getKeyStroke(KeyEvent.VK_Y, InputEvent.CTRL_DOWN_MASK), e -> {
            WriteUndoManager um = (WriteUndoManager) pane.getUndoSupport();
            if (um.canRedo()) {
                um.redo();
            }
        });
        command("AssertFullHeaderFooter", "Assert Full Header Footer", null, e -> ((XMLDocument) pane.getDocument()).ensureHeaderFooter());
        command("SectionBreak", "Section Break", null, e -> {
            // When another pane fires this action it is the target; otherwise the main pane is.
            WriteEditorPane target = e.getSource() instanceof WriteEditorPane ? (WriteEditorPane) e.getSource() : pane;
            SectionAction action = new SectionAction();
            action.setPosition(target.getCaretPosition());
            action.setBreakType(2);
            // The event's source is the target pane, so the section action acts on the pane whose
            // caret gave the position.
            action.actionPerformed(new ActionEvent(target, ActionEvent.ACTION_PERFORMED, "SectionBreak"));
        });
    }

    /**
     * Wraps a lambda as a named action, stores it under key and returns it so the caller can set
     * more values, as HeaderFooter does.
     */
    private Action command(String key, String name, KeyStroke accelerator, Consumer<ActionEvent> body) {
        Action action = new AbstractAction(name) {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e) {
                body.accept(e);
            }
        };
        action.putValue(Action.ACCELERATOR_KEY, accelerator);
        registry.put(key, action);
        return action;
    }

    /**
     * Every key listed here must already be in the registry. SectionBreak and
     * AssertFullHeaderFooter are registered but reached only through the registry or action table.
     */
    private JMenuBar createMenuBar() {
        JMenuBar bar = new JMenuBar();
        bar.add(menu("File", "PageSetup"));
        bar.add(menu("Edit", "Undo", "Redo", "FormatCopy"));
        bar.add(menu("View", "HeaderFooter", "DocumentStructure"));
        bar.add(menu("Insert", "UpdateField", "InsertShape", "Group", "Ungroup"));
        return bar;
    }

    private JMenu menu(String title, String... keys) {
        JMenu menu = new JMenu(title);
        for (String key : keys) {
            Action action = registry.getAction(key);
            // toggles show their state as a check mark
            menu.add(action.getValue(Action.SELECTED_KEY) != null ? new JCheckBoxMenuItem(action) : new JMenuItem(action));
        }
        return menu;
    }

    /** Updates the field at the caret. */
    private void updateField() {
        XMLDocument doc = (XMLDocument) pane.getDocument();
        FieldSpan span = FieldBase.findFieldSpan(pane.getCaretPosition(), doc);
        try {
            Field field = span == null ? null : Field.create(new FieldCode(span, doc), doc, null);
            if (field == null) {
                UIManager.getLookAndFeel().provideErrorFeedback(pane);
                return;
            }
            // one update is one undo step
            doc.beginEdit(pane.getCaretPosition());
            try {
                field.getResult(pane, false);
            } finally {
                doc.endEdit();
            }
        } catch (Exception ex) {
            com.tf.common.debug.Debug.error(com.tf.common.debug.DebugCategory.WRITE, ex.getMessage(), ex);
            UIManager.getLookAndFeel().provideErrorFeedback(pane);
        }
    }

    private void openDocumentStructure() {
        DocumentDebugPanel panel = new DocumentDebugPanel(pane);
        // Choosing a column in the panel moves the editor caret to the offset the event carries.
        panel.addLayoutListener(e -> pane.setCaretPosition(((ColumnSelectionEvent) e).getColumn()));
        // Fills the panel once before the window is shown.
        panel.onTreeChanged(null);
        JFrame window = new JFrame("Document Structure");
        window.add(new JScrollPane(panel));
        // DISPOSE_ON_CLOSE is what makes windowClosed fire, so the panel is detached from the pane
        // when its window closes.
        window.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        window.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                panel.setDocumentComponent(null);
            }
        });
        window.setSize(900, 400);
        window.setVisible(true);
    }

    public WriteEditorPane getEditor() {
        return pane;
    }

    public CommandRegistry getCommandRegistry() {
        return registry;
    }

    public FormatOptions getFormatOptions() {
        return formatOptions;
    }

    /**
     * Only mode 6 is handled; any other mode is ignored.
     */
    public void setModeEnabled(int mode, boolean enabled) {
        if (mode == 6) {
            registry.getAction("HeaderFooter").putValue(Action.SELECTED_KEY, enabled);
        }
    }

    public Map<String, Action> getActionTable() {
        return registry.getActions();
    }

    public Object getToolBar(int id) {
        return id == 5 ? objectToolBar : null;
    }

    public StatusBar getStatusBar() {
        return statusBar;
    }

    /** Loads a file: Word 2003 XML through the filter path, anything else as text. */
    void open(String path) throws Exception {
        com.tf.io.XFile file = new com.tf.io.XFile(path);
        try (InputStream in = new FileInputStream(path)) {
            if (path.toLowerCase().endsWith(".xml")) {
                pane.loadWithOptions(in, new Hashtable<>(), null);
            } else {
                pane.loadDocument(in, file);
            }
        }
        pane.getDocument().putProperty("stream", file);
        setTitle(new java.io.File(path).getName() + " - Write");
    }

    public static void main(String[] args) {
        // The frame is built and shown on the event thread. If opening fails, the message goes to
        // standard error and the window still appears. EXIT_ON_CLOSE ends the program when this
        // window closes.
        SwingUtilities.invokeLater(() -> {
            WriteFrame frame = new WriteFrame();
            frame.setDefaultCloseOperation(EXIT_ON_CLOSE);
            if (args.length > 0) {
                try {
                    frame.open(args[0]);
                } catch (Exception e) {
                    System.err.println("Cannot open " + args[0] + ": " + e);
                }
            }
            frame.setVisible(true);
        });
    }
}
