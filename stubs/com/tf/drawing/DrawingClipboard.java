// Stand-in for the drawing engine library: clipboard of copied shapes (none is offered).
package com.tf.drawing;

public class DrawingClipboard {
}
