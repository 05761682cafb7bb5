package com.tf.write.model.view5.format;

import com.tf.write.model.Element;
import com.tf.write.model.PageSetup;

/**
 * The spec of one page: its section, page setup, header and footer, number, and the paragraph it starts in.
 */
public class FormatContainer {
    private final Element element;
    final Element section;
    final PageSetup setup;
    final Element header;
    final Element footer;
    final int pageNumber;

    FormatContainer(Element element, Element section, PageSetup setup, Element header, Element footer, int pageNumber) {
        this.element = element;
        this.section = section;
        this.setup = setup;
        this.header = header;
        this.footer = footer;
        this.pageNumber = pageNumber;
    }

    public Element getElement() {
        return element;
    }

    public Element getSection() {
        return section;
    }

    /** 1-based page number in the document. */
    public int getPageNumber() {
        return pageNumber;
    }
}
