package com.tf.write.model;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.text.AbstractDocument;
import javax.swing.text.SimpleAttributeSet;

import com.tf.common.debug.Debug;
import com.tf.common.debug.DebugCategory;
import com.tf.drawing.DrawingShape;
import com.tf.drawing.TextBoxGroup;
import com.tf.drawing.vml.CoreAttributes;
import com.tf.writefilter.drawing.DrawingKeys;
import com.tf.writefilter.drawing.RectTextModel;
import com.tf.writefilter.drawing.ShapeLayout;

/**
 * Kit action "AutoShapes": inserts at the offset one w:pict leaf holding the shape given by id.
 * The event source is the WriteEditorPane; the shape is looked up in its drawing page.
 */
public class InsertShapeAction extends AbstractAction {
    private static final long serialVersionUID = 1L;

    private int offset;

    private String id;

    private int shapeType;

    private boolean inline;

    private Rectangle twips;

    private boolean group;

    public InsertShapeAction() {
        super("AutoShapes");
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    /** The shape to insert; type, inline, twips and isGroup build it when the drawing page has no shape id. */
    public void setShape(String id, int shapeType, boolean inline, Rectangle twips, boolean isGroup) {
        this.id = id;
        this.shapeType = shapeType;
        this.inline = inline;
        this.twips = new Rectangle(twips);
        this.group = isGroup;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        WriteEditorPane pane = (WriteEditorPane) e.getSource();
        DrawingShape shape = pane.getDrawingPage().getDrawingModel().findShape(id);
        if (shape == null) {
            RectTextModel bounds = new RectTextModel(twips);
            shape = group ? new TextBoxGroup(bounds) : new DrawingShape(shapeType, bounds);
            ShapeLayout layout = new ShapeLayout();
            layout.setInline(inline);
            shape.setProperty(DrawingKeys.LAYOUT, layout);
        }
        try {
            insertDrawing((XMLDocument) pane.getDocument(), offset, shape);
        } catch (InvalidOffsetException ex) {
            Debug.error(DebugCategory.WRITE, ex.getMessage(), ex);
        }
    }

    /** Inserts at offset one w:pict leaf ("\uFFFC") holding shape and its VML id and style; null gives an empty one. */
    static void insertDrawing(XMLDocument doc, int offset, DrawingShape shape) throws InvalidOffsetException {
        SimpleAttributeSet a = new SimpleAttributeSet();
        a.addAttribute(AbstractDocument.ElementNameAttribute, XML.Tag.DRAWING.getQName());
        if (shape != null) {
            a.addAttribute(SectionUtils.SHAPE, shape);
            Rectangle b = shape.getTextModel().getBounds();
            ShapeLayout layout = (ShapeLayout) shape.getProperty(DrawingKeys.LAYOUT);
            String style = (layout != null && !layout.isInline() ? "position:absolute;" : "") + "margin-left:" + b.x / 20f + "pt;margin-top:" + b.y / 20f
                    + "pt;width:" + b.width / 20f + "pt;height:" + b.height / 20f + "pt";
            a.addAttribute("coreattr", new CoreAttributes(Map.of("id", shape.getShapeId(), "style", style)));
        }
        doc.insertString(offset, "\uFFFC", a);
    }
}
