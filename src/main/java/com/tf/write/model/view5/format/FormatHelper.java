/*
 * Builds the spec of each page. prepare records the paragraph a page starts in and caches its
 * section and page setup. createContainer then numbers the page after prev and picks the header
 * and footer variants from the cached section. prepare must run before createContainer. reset
 * clears the cache so the next prepare reloads the setup.
 */
package com.tf.write.model.view5.format;

import com.tf.write.FormatOptions;
import com.tf.write.model.Element;
import com.tf.write.model.PageSetup;
import com.tf.write.model.ResolveMode;
import com.tf.write.model.SectionUtils;
import com.tf.write.model.TriState;
import com.tf.write.model.WriteConstants;
import com.tf.write.model.XML;
import com.tf.write.model.view5.LayoutSet;
import com.tf.write.model.view5.layout.PageBox;

/**
 * Finds the section of the paragraph a page starts in and builds the page spec.
 */
public class FormatHelper {
    private final Element root;
    private Element paragraph;
    private Element section;
    private PageSetup setup;

    public FormatHelper(Element root) {
        this.root = root;
    }

    public void reset() {
        section = null;
        setup = null;
    }

    public void prepare(Element para, LayoutSet ls, FormatOptions options) {
        paragraph = para;
        Element s = para != null ? para.getSectionNode() : null;
        if (s == null) {
            s = root.getElementCount() > 0 ? root.getElement(0) : root;
        }
        // Compared by identity, so the setup is looked up again only when the section changes or
        // after reset.
        if (s != section) {
            section = s;
            setup = SectionUtils.getPageSetup(s, ResolveMode.Option, TriState.True);
        }
    }

    public FormatContainer createContainer(PageBox prev, LayoutSet ls) {
        int number = prev == null ? 1 : prev.getContainer().getPageNumber() + 1;
        boolean first = prev == null || prev.getContainer().getSection() != section;
        int index = 0;
        // Variant 2 (first) applies only on a section's first page when that section has a title
        // page. Otherwise an even number uses variant 1 when even and odd headers are on; for
        // example, page 4 after page 3 of the same section gets 1.
        if (first && SectionUtils.hasTitlePage(section, ResolveMode.Option, TriState.True)) {
            index = 2;
        } else if (number % 2 == 0 && SectionUtils.hasEvenAndOddHeaders(root)) {
            index = 1;
        }
        return new FormatContainer(paragraph, section, setup, find(XML.Tag.HEADER, index), find(XML.Tag.FOOTER, index), number);
    }

    /** The section's header or footer of a kind (0 default, 1 even, 2 first), falling back to the default. */
    private Element find(XML.Tag tag, int index) {
        Element found = null;
        for (int i = 0; i < section.getElementCount(); i++) {
            Element set = section.getElement(i);
            if (!XML.Tag.HEADER_SET.getQName().equals(set.getTagName())) {
                continue;
            }
            for (int j = 0; j < set.getElementCount(); j++) {
                Element e = set.getElement(j);
                if (!tag.getQName().equals(e.getTagName())) {
                    continue;
                }
                int k = tag == XML.Tag.HEADER ? WriteConstants.getHeaderIndex(e) : WriteConstants.getFooterIndex(e);
                if (k == index) {
                    return e;
                }
                // Keeps the first header or footer with index 0 or less as the fallback; an exact
                // match returns at once.
                if (k <= 0 && found == null) {
                    found = e;
                }
            }
        }
        return found;
    }
}
