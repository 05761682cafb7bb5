// Stand-in for the shared library's product manager: resolves product-name tokens.
package com.tf.common.manager;

public final class ProductManager {
    private static final String PRODUCT_NAME = "Write";

    private ProductManager() {
    }

    /** Replaces every @@TFWRITE@@ token with the product name. */
    public static String resolve(String text) {
        return text == null ? null : text.replace("@@TFWRITE@@", PRODUCT_NAME);
    }
}
