// Stand-in for the drawing engine library: access to the host's open compound edit.
package com.tf.drawing.undo;

import javax.swing.undo.CompoundEdit;

public interface UndoSupport {
    /** The compound edit being collected, or null. */
    CompoundEdit getCurrentEdit();
}
