// Stand-in for the drawing engine library: exporter of shapes as images (none is offered).
package com.tf.drawing;

public class GraphicsExporter {
}
