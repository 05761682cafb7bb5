/*
 * Draws a small sheet with a letter on it, portrait or landscape, in a 3:4 shape.
 * updateOrientation reads the landscape radio from the dialog and repaints; paintComponent uses
 * only the cached flag, so the picture changes only after updateOrientation is called.
 */
package com.tf.write.viewer.ui.dlg;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JPanel;

/**
 * Picture of a portrait or landscape sheet, following the dialog's orientation radios.
 */
public class OrientationPanel extends JPanel
{
    private final PageSetupDialog dlg;
    private boolean landscape;

    public OrientationPanel(PageSetupDialog dlg)
    {
        this.dlg = dlg;
    }

    public void updateOrientation()
    {
        landscape = dlg.isChecked("IDC_LANDSCAPE");
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g)
    {
        super.paintComponent(g);
        int side = Math.min(getWidth(), getHeight()) - 8;
        // Example: a 100 by 80 panel gives side 72, so portrait is 54 by 72 and landscape 72 by
        // 54.
        int w = landscape ? side : side * 3 / 4;
        int h = landscape ? side * 3 / 4 : side;
        int x = (getWidth() - w) / 2;
        int y = (getHeight() - h) / 2;
        g.setColor(Color.WHITE);
        g.fillRect(x, y, w, h);
        g.setColor(Color.BLACK);
        g.drawRect(x, y, w, h);
        g.drawString("A", x + w / 2 - 3, y + h / 2 + 5);
    }
}
