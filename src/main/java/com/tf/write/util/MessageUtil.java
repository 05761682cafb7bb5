package com.tf.write.util;

import com.tf.common.control.MessageBox;
import com.tf.common.manager.ProductManager;
import com.tf.write.resource.Resources;

import java.awt.Component;
import java.text.MessageFormat;

/**
 * Shows messages whose texts come from the resource bundle.
 */
public final class MessageUtil
{
    private MessageUtil()
    {
    }

    /** Shows the text of resource key {@code key}; {@code type} is a JOptionPane message type. */
    public static void showMessage(Component parent, String key, int type)
    {
        showFormattedMessage(parent, key, null, type);
    }

    /** Shows the text of {@code key} with its MessageFormat arguments filled from {@code args}. */
    public static void showFormattedMessage(Component parent, String key, Object[] args, int type)
    {
        String text = MessageFormat.format(Resources.getString(key), args);
        MessageBox.showMessage(parent, text, ProductManager.resolve("@@TFWRITE@@"), type);
    }
}
