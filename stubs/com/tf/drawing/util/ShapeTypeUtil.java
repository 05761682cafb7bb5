// Stand-in for the drawing engine library: facts about Office shape type numbers.
package com.tf.drawing.util;

public final class ShapeTypeUtil {
    private ShapeTypeUtil() {
    }

    /** True for the line (20) and the connectors (32-40). */
    public static boolean isLineShape(int type) {
        return type == 20 || (type >= 32 && type <= 40);
    }
}
