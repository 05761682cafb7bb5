package com.tf.write.viewer.ui.dlg;

import java.awt.Component;

/**
 * Page border dialog; its button is always hidden in the page setup dialog.
 */
public class BorderDialog
{
    private BorderDialog()
    {
    }

    public static void showDialog(Component owner)
    {
        throw new UnsupportedOperationException("not yet: Page setup dialog");
    }
}
