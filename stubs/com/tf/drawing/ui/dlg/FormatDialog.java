// Stand-in for the drawing engine library: the shape format dialog (not offered).
package com.tf.drawing.ui.dlg;

public class FormatDialog {
}
