package com.tf.write.model.view5;

import java.awt.Insets;

import com.tf.write.model.Element;
import com.tf.write.model.PageSetup;
import com.tf.write.model.ResolveMode;
import com.tf.write.model.SectionUtils;
import com.tf.write.model.TriState;
import com.tf.write.model.XMLDocument;

/**
 * Page size and margins of the section at an offset, in twips.
 */
public class PageMetrics {
    private final PageSetup setup;

    public PageMetrics(XMLDocument doc, int sectionStart) {
        Element p = doc.getParagraphElement(Math.max(0, Math.min(sectionStart, doc.getLength())));
        Element section = p.getSectionNode();
        setup = SectionUtils.getPageSetup(section != null ? section : doc.getRootElement(), ResolveMode.Option, TriState.True);
    }

    public int getPageHeight() {
        return setup.getHeight();
    }

    public int getTopMargin() {
        return setup.getMargins().top;
    }

    public int getBottomMargin() {
        return setup.getMargins().bottom;
    }

    /** The body text width: page width less the side margins and the gutter. */
    public int getColumnWidth() {
        Insets m = setup.getMargins();
        return setup.getWidth() - m.left - m.right - setup.getGutter();
    }
}
