package com.tf.write.model.drawing;

import static com.tf.write.TestSupport.onEdt;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import org.junit.jupiter.api.Test;

import com.tf.drawing.DrawingShape;
import com.tf.write.TestSupport;
import com.tf.write.WriteFrame;
import com.tf.write.model.Element;
import com.tf.write.model.SectionUtils;
import com.tf.write.model.WriteEditorPane;
import com.tf.write.model.XML;
import com.tf.write.model.XMLDocument;

class DrawingTest {
    static void mouse(WriteEditorPane p, int id, int x, int y, int mods) {
        p.dispatchEvent(new MouseEvent(p, id, System.currentTimeMillis(), mods | InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
    }

    static void cmd(WriteFrame f, String name) {
        f.getCommandRegistry().getAction(name).actionPerformed(new ActionEvent(f, 0, name));
    }

    @Test
    void probe() throws Exception {
        WriteFrame f = TestSupport.open("examples/sample.xml");
        WriteEditorPane p = f.getEditor();
        XMLDocument d = (XMLDocument) p.getDocument();
        onEdt(() -> {
            Element para = (Element) d.getDefaultRootElement().getElement(0).getElement(2);
            System.out.println("para " + para.getStartOffset() + " " + para.getEndOffset()+" "+d.getDefaultRootElement().getElement(0));
            Rectangle r = p.getTextUI().modelToView(p, para.getStartOffset() + 20);
            System.out.println("r " + r + " size " + p.getSize());
            cmd(f, "InsertShape");
            System.out.println("mode " + p.isDrawingMode());
            mouse(p, MouseEvent.MOUSE_PRESSED, r.x, r.y + 5, 0);
            mouse(p, MouseEvent.MOUSE_DRAGGED, r.x + 60, r.y + 45, 0);
            mouse(p, MouseEvent.MOUSE_RELEASED, r.x + 60, r.y + 45, 0);
            System.out.println("mode " + p.isDrawingMode() + " sel " + p.getSelectionStart() + "-" + p.getSelectionEnd());
            for (int i = 0; i < d.getLength(); i++) {
                Element e = d.getElement(i, XML.Tag.DRAWING);
                if (e != null) System.out.println(i + " " + e.getAttributes().getAttribute(SectionUtils.SHAPE));
            }
        });
        Thread.sleep(1000);
        onEdt(() -> {
            DrawingShape s = (DrawingShape) d.getCharacterElement(p.getSelectionStart()).getAttributes().getAttribute(SectionUtils.SHAPE);
            System.out.println("shape " + s + " vb " + (s == null ? null : s.getViewBounds()));
        });
        TestSupport.close(f);
    }
}
