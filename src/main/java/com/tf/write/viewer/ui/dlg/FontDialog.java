/*
 * Shows a font name and size editor in a confirm dialog and writes the choice back into a style.
 * The name list comes from the font families installed on the machine, and the style changes only
 * when the user presses OK.
 */
package com.tf.write.viewer.ui.dlg;

import com.tf.write.model.StyleRef;
import com.tf.write.resource.Resources;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.text.StyleConstants;

/**
 * Modal editor of a style's font name and size.
 */
public class FontDialog
{
    private FontDialog()
    {
    }

    /** Lets the user change the font of {@code style}; returns true when OK was pressed. */
    public static boolean showDialog(Component owner, StyleRef style)
    {
        // While dialogs are suppressed, returns false as on Cancel and leaves the style unchanged.
        if (com.tf.common.control.MessageBox.dialogsSuppressed())
            return false;
        JComboBox<String> name = new JComboBox<>(
                GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
        // If the style's family is not installed, the combo keeps its first entry selected, and OK
        // stores that font.
        name.setSelectedItem(StyleConstants.getFontFamily(style));
        // Sizes are whole points from 1 to 1638; the model throws if the style's current size lies
        // outside that range.
        JSpinner size = new JSpinner(new SpinnerNumberModel(StyleConstants.getFontSize(style), 1, 1638, 1));
        JPanel panel = new JPanel(new GridLayout(2, 2, 4, 4));
        panel.add(new JLabel(Resources.getString("IDS_FONT_NAME")));
        panel.add(name);
        panel.add(new JLabel(Resources.getString("IDS_FONT_SIZE")));
        panel.add(size);
        if (JOptionPane.showConfirmDialog(owner, panel, Resources.getString("IDS_FONT"),
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION)
        {
            return false;
        }
        style.addAttribute(StyleConstants.FontFamily, name.getSelectedItem());
        // The spinner's value, an Integer because the model was built from ints, is stored as the
        // font size.
        style.addAttribute(StyleConstants.FontSize, size.getValue());
        return true;
    }
}
