package com.tf.write.model.view5;

import java.awt.Rectangle;

import com.tf.write.model.Element;
import com.tf.write.model.ModelDocument;
import com.tf.write.model.view5.view.DocumentView;

/**
 * The editor surface the layout formats for and paints on.
 */
public interface ViewHost {
    Element getRootElement();

    DocumentView getDocumentView();

    void setDocumentView(DocumentView view);

    ModelDocument getContent();

    /** Fills r with the visible area in host coordinates and returns it. */
    Rectangle getVisibleBounds(Rectangle r);

    /** Revalidates and/or repaints area (null: everything). */
    void refresh(Rectangle area, boolean revalidate, boolean repaint);

    com.tf.write.WriteFrame getOwner();

    void repaint(int x, int y, int width, int height);

    /** 1.0 = 100 %. */
    float getZoom();
}
