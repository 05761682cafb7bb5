package com.tf.write.viewer.ui.dlg;

import com.tf.write.util.MessageUtil;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Page border dialog; page borders are not supported, so it only says so (its button stays hidden).
 */
public class BorderDialog
{
    private BorderDialog()
    {
    }

    public static void showDialog(Component owner)
    {
        MessageUtil.showMessage(owner, "IDMS_BORDER_UNSUPPORTED", JOptionPane.INFORMATION_MESSAGE);
    }
}
