// Stand-in for the drawing engine library: the component that hosts drawing shapes.
package com.tf.drawing;

import javax.swing.JComponent;

import com.tf.drawing.handler.DrawingHandlerManager;

public interface DrawingHost {
    /** The page holding the shapes currently edited. */
    DrawingPage getDrawingPage();

    JComponent getHostComponent();

    /** 1.0 = 100 %. */
    float getZoom();

    DrawingHandlerManager getDrawingHandler();
}
