// Stand-in for the drawing engine library: pool of drawings shared by loaded documents (nothing pooled here).
package com.tf.drawing;

public class DrawingPool {
}
