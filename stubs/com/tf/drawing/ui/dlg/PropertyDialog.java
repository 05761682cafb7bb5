// Stand-in for the drawing engine library: the shape property dialog (not offered).
package com.tf.drawing.ui.dlg;

public class PropertyDialog {
}
