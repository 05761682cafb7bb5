package com.tf.write.model.view5;

/**
 * Progress of background formatting.
 */
public interface FormatListener {
    /** Called after each background step with the index of the next page to format. */
    void pageFormatted(int pageIndex);
}
