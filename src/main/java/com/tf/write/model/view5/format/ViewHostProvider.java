package com.tf.write.model.view5.format;

import com.tf.write.model.view5.ViewHost;

/**
 * Gives format code the host it formats for.
 */
public interface ViewHostProvider {
    ViewHost getHost();
}
