package com.tf.write.model.view5.utils;

import com.tf.write.model.XML;

/**
 * Tags the views look for; they are the model's tags.
 */
public final class ElementTags {
    public static final XML.Tag HEADER = XML.Tag.HEADER;

    private ElementTags() {
    }
}
