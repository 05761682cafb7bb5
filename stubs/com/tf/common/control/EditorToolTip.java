// Stand-in for the shared library's editor tool tip: a plain Swing tool tip.
package com.tf.common.control;

import javax.swing.JToolTip;

public class EditorToolTip extends JToolTip {
}
