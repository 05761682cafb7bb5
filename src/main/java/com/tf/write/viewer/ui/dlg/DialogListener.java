package com.tf.write.viewer.ui.dlg;

import com.tf.common.event.ValueChangeListener;

import java.awt.event.ActionListener;
import java.awt.event.ItemListener;

/**
 * Receives the events of a template dialog's controls and its OK button.
 */
public interface DialogListener extends ActionListener, ItemListener, ValueChangeListener
{
    void okPressed();
}
