/*
 * Paints a scaled miniature of the page with a drop shadow, plus grey lines over the text area.
 * Width, height, margins and gutter are read in twips from the page setup dialog on every repaint,
 * so the picture follows the fields.
 */
package com.tf.write.viewer.ui.dlg;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JPanel;

/**
 * Miniature of the page described by the page setup dialog's current fields.
 */
public class PagePreviewPanel extends JPanel
{
    private final PageSetupDialog dlg;

    public PagePreviewPanel(PageSetupDialog dlg)
    {
        this.dlg = dlg;
    }

    @Override
    protected void paintComponent(Graphics g)
    {
        super.paintComponent(g);
        int w = dlg.getTwips("IDC_WIDTH");
        int h = dlg.getTwips("IDC_HEIGHT");
        // A blank or nonpositive size reads as 0 or less, so nothing is drawn, which also keeps
        // the scale from dividing by zero.
        if (w <= 0 || h <= 0)
            return;
        // One scale for both axes keeps the proportions and leaves 6 pixels per side: a 12240 by
        // 15840 page in a 112-pixel-square panel scales by 100/15840.
        double scale = Math.min((getWidth() - 12) / (double)w, (getHeight() - 12) / (double)h);
        int pw = (int)(w * scale);
        int ph = (int)(h * scale);
        int x = (getWidth() - pw) / 2;
        int y = (getHeight() - ph) / 2;
        g.setColor(Color.GRAY);
        g.fillRect(x + 3, y + 3, pw, ph);
        g.setColor(Color.WHITE);
        g.fillRect(x, y, pw, ph);
        g.setColor(Color.BLACK);
        g.drawRect(x, y, pw, ph);

        int gutter = clamp(dlg.getTwips("IDC_GUTTER_SPIN"), w);
        // Index 1 of the gutter position combo adds the gutter to the top margin; any other index
        // adds it to the left.
        boolean gutterTop = dlg.getSelectedIndex("IDC_GUTTER_POS_COMBO") == 1;
        int left = clamp(dlg.getTwips("IDC_MARGIN_LEFT"), w) + (gutterTop ? 0 : gutter);
        int top = clamp(dlg.getTwips("IDC_MARGIN_TOP"), h) + (gutterTop ? gutter : 0);
        int right = clamp(dlg.getTwips("IDC_MARGIN_RIGHT"), w);
        int bottom = clamp(dlg.getTwips("IDC_MARGIN_BOTTOM"), h);
        // Margins that leave no text area skip the lines but keep the drawn page.
        if (left + right >= w || top + bottom >= h)
            return;
        // Text lines fill the text area.
        int tx = x + (int)(left * scale);
        int tw = (int)((w - left - right) * scale);
        g.setColor(Color.LIGHT_GRAY);
        // One grey line every 3 pixels from the scaled top margin down to the scaled bottom
        // margin.
        for (int ty = y + (int)(top * scale); ty < y + (int)((h - bottom) * scale); ty += 3)
            g.drawLine(tx, ty, tx + tw, ty);
    }

    private static int clamp(int twips, int max)
    {
        return Math.max(0, Math.min(twips, max));
    }
}
