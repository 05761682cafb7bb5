package com.tf.write.viewer.ui.dlg;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Tab change listener of the page setup dialog: checks the fields before another tab is shown.
 */
public class TableOfContents implements ChangeListener
{
    private final PageSetupDialog dlg;

    public TableOfContents(PageSetupDialog dlg)
    {
        this.dlg = dlg;
    }

    @Override
    public void stateChanged(ChangeEvent e)
    {
        PageSetupDialog.validateFieldsFor(dlg, true);
    }
}
