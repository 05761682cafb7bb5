/*
 * Builds a Swing dialog from a line-based template resource and gives subclasses typed access to
 * its controls by id. The constructor reads the template; each line creates a control, files it in
 * the id maps and nests it under the nearest shallower line. Then this object becomes the listener
 * of every button, combo and spin that has an id. setVisible packs and centers on first show.
 * Length spins convert between twips and a per-spin display unit kept in the units map.
 */
package com.tf.write.viewer.ui.dlg;

import com.tf.common.control.MessageBox;
import com.tf.common.control.TFSpinControl;
import com.tf.common.event.ValueChangeEvent;
import com.tf.write.UnitNames;
import com.tf.write.WriteFrame;
import com.tf.write.WriteOptions;
import com.tf.write.model.WriteEditorPane;
import com.tf.write.util.UnitConverter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.UIManager;

/**
 * A modal dialog built from a UI template resource.
 * <p>
 * Template format: one control per line, {@code type key=value ...}; a line indented two spaces deeper
 * than the line above is a child of it. The first line, type {@code dialog}, is the content pane.
 * Types: dialog, tabs, tab, panel, label, button, check, tristate, radio, combo, spin. Keys: id (control
 * id), text (bundle key), title (bundle key: window title or titled border), layout (border, flow or
 * grid:N columns), pos (BorderLayout position), size (w,h preferred size), group (button group name).
 * Buttons IDOK and IDCANCEL call {@link #okPressed()} and {@link #closeDialog()}.
 */
public class DialogBase extends JDialog implements DialogListener
{
    /** Whether the last constructed dialog found something to show. */
    protected static boolean loaded;

    /**
     * Resolves text and title keys and holds the item lists for combos.
     */
    private final ResourceBundle bundle;
    /**
     * Control id to control; a later template line with the same id replaces the earlier entry.
     */
    private final Map<String, JComponent> controls = new HashMap<>();
    /**
     * Reverse lookup from event source to id, keyed by identity because events report the
     * component object itself; a spin's text field is filed under the spin's id too.
     */
    private final Map<Object, String> ids = new IdentityHashMap<>();
    /**
     * Display unit of each length spin, set by initSpinUnit; spins without an entry use the global
     * option unit.
     */
    private final Map<String, Integer> units = new HashMap<>();
    /**
     * Ids that already have this dialog as value-change listener, so a second registerSpin call
     * adds nothing.
     */
    private final Set<String> registered = new HashSet<>();
    /**
     * Set after the first pack, so showing the dialog again neither resizes nor recenters it.
     */
    private boolean packed;

    public DialogBase(WriteFrame owner, boolean modal, String uiTemplate, ResourceBundle bundle)
    {
        super(owner, modal);
        this.bundle = bundle;
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        // Must run before the loop below, which only sees what readTemplate filed in controls;
        // controls without an id get no listener.
        readTemplate(uiTemplate);
        // Listeners go on after the controls are built, so building fires no events.
        for (Map.Entry<String, JComponent> e : controls.entrySet())
        {
            JComponent c = e.getValue();
            // JButton is tested before AbstractButton because push buttons report clicks as
            // actions, while checks and radios report item changes.
            if (c instanceof JButton)
                ((JButton)c).addActionListener(this);
            else if (c instanceof AbstractButton)
                ((AbstractButton)c).addItemListener(this);
            else if (c instanceof JComboBox)
                ((JComboBox<?>)c).addItemListener(this);
            else if (c instanceof TFSpinControl)
                registerSpin(e.getKey());
        }
    }

    @Override
    public void setVisible(boolean visible)
    {
        // While dialogs are suppressed, showing does nothing, but hiding still goes through.
        if (visible && MessageBox.dialogsSuppressed())
            return;
        // Packing waits for the first show, not the constructor, so combos and spins filled after
        // construction are measured.
        if (visible && !packed)
        {
            pack();
            setLocationRelativeTo(getOwner());
            packed = true;
        }
        super.setVisible(visible);
    }

    /** The editor of the owner frame, or null. */
    protected WriteEditorPane getEditor()
    {
        return getOwner() instanceof WriteFrame ? ((WriteFrame)getOwner()).getEditor() : null;
    }

    protected void closeDialog()
    {
        // Goes through the overridden setVisible(false), which skips the suppression and pack
        // checks, before the window is released.
        setVisible(false);
        dispose();
    }

    @Override
    public void okPressed()
    {
        // Without an override, OK behaves the same as Cancel.
        closeDialog();
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // Only JButtons get this action listener; ids other than IDOK and IDCANCEL are ignored
        // here.
        String id = getControlId(e.getSource());
        if ("IDOK".equals(id))
            okPressed();
        else if ("IDCANCEL".equals(id))
            closeDialog();
    }

    /**
     * Left empty so the dialog can listen to every control; a subclass reacts by overriding them.
     */
    @Override
    public void itemStateChanged(ItemEvent e)
    {
    }

    @Override
    public void valueChanged(ValueChangeEvent e)
    {
    }

    protected JComponent findControl(String id)
    {
        return controls.get(id);
    }

    /** The id of a control (or of a spin's text field), or null. */
    protected String getControlId(Object source)
    {
        return ids.get(source);
    }

    protected boolean isChecked(String id)
    {
        // A control that is not a button fails the cast, and an unknown id gives null and then a
        // NullPointerException.
        return ((AbstractButton)findControl(id)).isSelected();
    }

    protected void setChecked(String id, boolean checked)
    {
        ((AbstractButton)findControl(id)).setSelected(checked);
    }

    /** 0 = off, 1 = on, 2 = mixed (tristate controls only). */
    protected int getCheckState(String id)
    {
        AbstractButton b = (AbstractButton)findControl(id);
        // Mixed takes priority over the selected flag, so a mixed box reports 2 whatever its check
        // state.
        return b instanceof TriStateCheckBox && ((TriStateCheckBox)b).mixed ? 2 : b.isSelected() ? 1 : 0;
    }

    protected void setCheckState(String id, int state)
    {
        AbstractButton b = (AbstractButton)findControl(id);
        // Any state other than 2 clears mixed; repaint is needed because the dash is drawn in
        // paintComponent and setting the field alone triggers no redraw.
        if (b instanceof TriStateCheckBox)
        {
            ((TriStateCheckBox)b).mixed = state == 2;
            b.repaint();
        }
        // Only state 1 selects, so state 2 also leaves the box unselected underneath the dash.
        b.setSelected(state == 1);
    }

    protected int getSelectedIndex(String id)
    {
        return ((JComboBox<?>)findControl(id)).getSelectedIndex();
    }

    /** Selects entry {@code index} (-1 = none); indexes outside the combo are ignored. */
    protected void setSelectedIndex(String id, int index)
    {
        JComboBox<?> combo = (JComboBox<?>)findControl(id);
        // -1 clears the selection in JComboBox; other out-of-range indexes would make
        // setSelectedIndex throw, so they are dropped.
        if (index >= -1 && index < combo.getItemCount())
            combo.setSelectedIndex(index);
    }

    @SuppressWarnings("unchecked")
    protected void fillComboBox(String id, String resKey)
    {
        JComboBox<String> combo = (JComboBox<String>)findControl(id);
        // The bundle value is one string split on '|': for example "Top|Left" gives two items,
        // added after any already there.
        for (String item : bundle.getString(resKey).split("\\|"))
            combo.addItem(item);
    }

    private TFSpinControl spin(String id)
    {
        return (TFSpinControl)findControl(id);
    }

    private int unitOf(String id)
    {
        return units.getOrDefault(id, WriteOptions.unit);
    }

    /** The shown value converted to twips; 0 for a blank field. */
    protected int getTwips(String id)
    {
        double value = getDoubleValue(id);
        // Blank reads as NaN and becomes 0, so only isBlank tells a blank field from a real zero.
        return Double.isNaN(value) ? 0 : UnitConverter.toTwips(value, unitOf(id));
    }

    /** Shows {@code twips} in the field's unit, rounded to 2 places; non-finite values are ignored. */
    protected void setTwips(String id, double twips)
    {
        // twips is narrowed to float before conversion, and the trailing 2 matches the two digits
        // initSpinUnit gives length spins.
        if (Double.isFinite(twips))
            spin(id).setCurrentValue(UnitConverter.convert((float)twips, unitOf(id), 2));
    }

    /** The shown number in display units; NaN for a blank field. */
    protected double getDoubleValue(String id)
    {
        return spin(id).getCurrentValue();
    }

    protected void setDisplayValue(String id, double value)
    {
        // NaN stands for blank, so it clears the field instead of showing a number.
        if (Double.isNaN(value))
            spin(id).clear();
        else
            spin(id).setCurrentValue(value);
    }

    protected void clearValue(String id)
    {
        spin(id).clear();
    }

    protected boolean isBlank(String id)
    {
        return spin(id).isBlank();
    }

    /** A length spin in {@code unit} whose bounds are given in twips. */
    protected void initSpinRange(String id, double value, int minTwips, int maxTwips, int unit)
    {
        // The unit is recorded first; the twip bounds are then converted into that same unit so
        // they compare with the shown values.
        initSpinUnit(id, value, unit);
        spin(id).setMinimum(UnitConverter.convert(minTwips, unit, 2));
        spin(id).setMaximum(UnitConverter.convert(maxTwips, unit, 2));
    }

    /** A whole-number spin. */
    protected void initIntSpin(String id, int value, int min, int max)
    {
        TFSpinControl s = spin(id);
        // Zero digits and a step of 1 keep the spin on whole numbers.
        s.setDigits(0);
        s.setMinimum(min);
        s.setMaximum(max);
        s.setStep(1);
        setDisplayValue(id, value);
    }

    /** A length spin in {@code unit} without bounds; the dialog validates the values itself. */
    protected void initSpinUnit(String id, double value, int unit)
    {
        // Recording the unit here is what makes getTwips and setTwips convert in this unit later.
        units.put(id, unit);
        TFSpinControl s = spin(id);
        // The unit number indexes the label table, so it must be a valid index of
        // UnitNames.LABELS.
        s.setUnitLabel(UnitNames.LABELS[unit]);
        s.setDigits(2);
        setDisplayValue(id, value);
    }

    protected void setStep(String id, float step)
    {
        spin(id).setStep(step);
    }

    /** Makes the spin report user edits to {@link #valueChanged}; registering twice has no effect. */
    protected void registerSpin(String id)
    {
        // Set.add returns false for an id already present, which prevents a second listener
        // reporting each edit twice.
        if (registered.add(id))
            spin(id).addValueChangeListener(this);
    }

    /** The shown value; NaN for a blank field. */
    protected double getSpinValue(TFSpinControl control)
    {
        return control.getCurrentValue();
    }

    protected String getUnitName(TFSpinControl control)
    {
        return control.getUnitLabel();
    }

    protected void setLabelText(String id, String text)
    {
        ((JLabel)findControl(id)).setText(text);
    }

    protected void setControlEnabled(String id, boolean enabled)
    {
        findControl(id).setEnabled(enabled);
    }

    private String text(String key)
    {
        // A null key gives empty text; a key missing from the bundle is shown as written, so
        // templates may hold literal text.
        return key == null ? "" : bundle.containsKey(key) ? bundle.getString(key) : key;
    }

    private void readTemplate(String path)
    {
        // Resolved through the class loader, so the path is relative to the classpath root without
        // a leading slash.
        InputStream in = DialogBase.class.getClassLoader().getResourceAsStream(path);
        if (in == null)
            throw new IllegalArgumentException("missing dialog template " + path);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)))
        {
            // Element d is the latest control seen at depth d; a line at depth d is attached to
            // element d-1.
            List<JComponent> parents = new ArrayList<>();
            Map<String, ButtonGroup> groups = new HashMap<>();
            String line;
            while ((line = reader.readLine()) != null)
            {
                String text = line.strip();
                if (text.isEmpty() || text.startsWith("#"))
                    continue;
                // Depth is two leading characters per level: "    label" starts at index 4, so
                // depth 2; an odd indent rounds down.
                int depth = line.indexOf(text) / 2;
                String[] tokens = text.split("\\s+");
                Map<String, String> attrs = new HashMap<>();
                for (int i = 1; i < tokens.length; i++)
                {
                    int eq = tokens[i].indexOf('=');
                    // Every token after the type must be key=value: without '=' indexOf gives -1
                    // and substring throws; values cannot hold spaces, since tokens split on
                    // whitespace.
                    attrs.put(tokens[i].substring(0, eq), tokens[i].substring(eq + 1));
                }
                JComponent c = createControl(tokens[0], attrs, groups);
                // The depth-0 dialog line is attached nowhere; a line more than one level deeper
                // than the line above makes parents.get fail.
                if (depth > 0)
                    addControl(parents.get(depth - 1), c, attrs);
                // Trimming to this depth makes the new control replace its previous sibling as
                // parent of deeper lines.
                while (parents.size() > depth)
                    parents.remove(parents.size() - 1);
                parents.add(c);
            }
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    private JComponent createControl(String type, Map<String, String> a, Map<String, ButtonGroup> groups)
    {
        String text = text(a.get("text"));
        JComponent c = switch (type)
        {
            // The dialog line reuses the window's content pane, so its layout and title attributes
            // apply to the window itself.
            case "dialog" -> (JComponent)getContentPane();
            case "tabs" -> new JTabbedPane();
            case "tab", "panel" -> new JPanel();
            case "label" -> new JLabel(text);
            case "button" -> new JButton(text);
            case "check" -> new JCheckBox(text);
            case "tristate" -> new TriStateCheckBox(text);
            case "radio" -> new JRadioButton(text);
            case "combo" -> new JComboBox<String>();
            case "spin" -> new TFSpinControl();
            default -> throw new IllegalArgumentException("unknown control type " + type);
        };
        String layout = a.get("layout");
        if (layout != null)
        {
            if (layout.startsWith("grid:"))
            {
                c.setLayout(new GridBagLayout());
                // The column count is kept on the component for addControl: "grid:3" places
                // children left to right, three per row.
                c.putClientProperty("cols", Integer.valueOf(layout.substring(5)));
            }
            else
            {
                // Any layout name other than border or grid:N gives a right-aligned flow.
                c.setLayout(layout.equals("border") ? new BorderLayout(4, 4) : new FlowLayout(FlowLayout.RIGHT));
            }
        }
        if (a.containsKey("title"))
        {
            if (type.equals("dialog"))
                setTitle(text(a.get("title")));
            else
                c.setBorder(BorderFactory.createTitledBorder(text(a.get("title"))));
        }
        if (a.containsKey("size"))
        {
            String[] size = a.get("size").split(",");
            c.setPreferredSize(new Dimension(Integer.parseInt(size[0]), Integer.parseInt(size[1])));
        }
        if (a.containsKey("group"))
            groups.computeIfAbsent(a.get("group"), g -> new ButtonGroup()).add((AbstractButton)c);
        String id = a.get("id");
        if (id != null)
        {
            controls.put(id, c);
            ids.put(c, id);
            // The spin's inner text field is filed as well, so events whose source is that field
            // resolve to the spin's id.
            if (c instanceof TFSpinControl)
                ids.put(((TFSpinControl)c).textField, id);
        }
        return c;
    }

    private void addControl(JComponent parent, JComponent c, Map<String, String> a)
    {
        // Children of tabs become pages titled by their own text key.
        if (parent instanceof JTabbedPane)
        {
            ((JTabbedPane)parent).addTab(text(a.get("text")), c);
        }
        else if (parent.getLayout() instanceof BorderLayout)
        {
            // pos must be a BorderLayout constraint such as North; a missing pos means Center.
            parent.add(c, a.getOrDefault("pos", BorderLayout.CENTER));
        }
        else if (parent.getLayout() instanceof GridBagLayout)
        {
            int cols = (Integer)parent.getClientProperty("cols");
            int n = parent.getComponentCount();
            GridBagConstraints g = new GridBagConstraints();
            // Cells fill in reading order from the count of children already added: with 2 columns
            // the fifth child (n = 4) goes to column 0, row 2.
            g.gridx = n % cols;
            g.gridy = n / cols;
            g.insets = new Insets(2, 4, 2, 4);
            g.anchor = GridBagConstraints.WEST;
            g.fill = GridBagConstraints.HORIZONTAL;
            // Weight 1 lets every column share spare width, and horizontal fill stretches each
            // control across its cell.
            g.weightx = 1;
            parent.add(c, g);
        }
        else
        {
            parent.add(c);
        }
    }

    /** A check box with a third, mixed state, drawn as a dash; a user click leaves it. */
    private static final class TriStateCheckBox extends JCheckBox
    {
        boolean mixed;

        TriStateCheckBox(String text)
        {
            super(text);
            // Each click clears mixed before the normal toggle is shown, so the user can leave the
            // mixed state but never enter it.
            addActionListener(e -> mixed = false);
        }

        @Override
        protected void paintComponent(Graphics g)
        {
            super.paintComponent(g);
            // The look and feel's check icon is used only for its size, to place the dash over the
            // drawn box.
            Icon icon = UIManager.getIcon("CheckBox.icon");
            if (mixed && icon != null)
            {
                int w = icon.getIconWidth();
                int x = getInsets().left;
                int y = (getHeight() - icon.getIconHeight()) / 2;
                // A disabled box gets a darkened background color so the dash looks greyed out.
                g.setColor(isEnabled() ? getForeground() : getBackground().darker());
                // The dash spans the middle half of the icon, 2 pixels tall and centered: a
                // 16-pixel icon gets an 8-pixel dash starting 4 pixels in.
                g.fillRect(x + w / 4, y + icon.getIconHeight() / 2 - 1, w / 2, 2);
            }
        }
    }
}
