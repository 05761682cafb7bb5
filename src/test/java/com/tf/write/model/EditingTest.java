/*
 * Drives the editor pane of a main window opened on the sample file through typed keys, mouse
 * events, frame commands and direct pane and document calls, then checks the document text, the
 * attributes set on character runs, the caret, the selection and pane state. Each test gets a
 * fresh window from open() and has it disposed in close(), so the three fields never carry state
 * between tests. The helpers find offsets by searching the current text, so offsets are looked up
 * again after each edit. Swing work goes through TestSupport.onEdt, while text() and own() read
 * the document on the test thread.
 */
package com.tf.write.model;

import static org.junit.jupiter.api.Assertions.*;

import com.tf.write.TestSupport;
import com.tf.write.WriteFrame;
import com.tf.write.model.field.FieldLocator;
import com.tf.write.model.field.FieldRange;
import com.tf.write.model.view5.DocumentRootView;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalLookAndFeel;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class EditingTest {
    private WriteFrame f;
    private WriteEditorPane p;
    private XMLDocument d;

    @BeforeEach
    void open() throws Exception {
        // TestSupport.open returns only once the pane has a document view, so the modelToView2D
        // calls in mouse() have a layout to work from.
        f = TestSupport.open("examples/sample.xml");
        p = f.getEditor();
        // The cast expects the pane's document to be an XMLDocument; any other document type fails
        // every test here with a ClassCastException.
        d = (XMLDocument) p.getDocument();
    }

    @AfterEach
    void close() throws Exception {
        TestSupport.close(f);
    }

    private String text() throws Exception {
        return d.getText(0, d.getLength());
    }

    /**
     * Returns the first match in the current text, or -1 when absent, so a string that does not
     * occur shows up as a wrong offset rather than an exception.
     */
    private int at(String s) throws Exception {
        return text().indexOf(s);
    }

    private void type(String s) throws Exception {
        TestSupport.type(p, s);
    }

    private void select(int p0, int p1) throws Exception {
        TestSupport.onEdt(() -> p.select(p0, p1));
    }

    /**
     * Places the event one pixel right of the left edge of the caret rectangle at off, halfway
     * down it; popup events use BUTTON3 and all others BUTTON1.
     */
    private MouseEvent mouse(int id, int off, int mods, int clicks, boolean popup) throws Exception {
        Rectangle r = p.modelToView2D(off).getBounds();
        return new MouseEvent(p, id, System.currentTimeMillis(), mods, r.x + 1, r.y + r.height / 2, clicks, popup,
                popup ? MouseEvent.BUTTON3 : MouseEvent.BUTTON1);
    }

    private void cmd(String name) throws Exception {
        TestSupport.onEdt(() -> TestSupport.cmd(f, name));
    }

    /**
     * Reads only what the run itself defines, since isDefined does not look through resolving
     * parents, so null means the run carries no such attribute of its own even if a style supplies
     * one.
     */
    private Object own(int off, Object key) throws Exception {
        Element e = d.getCharacterElement(off);
        return e.isDefined(key) ? e.getAttribute(key) : null;
    }

    /** Typing, Enter, Backspace and paste through the key bindings; a read-only pane only beeps. */
    @Test
    void typingEnterBackspacePaste() throws Exception {
        // The caret goes five characters into "Introduction", between "Intro" and "duction".
        int o = at("Introduction") + 5;
        select(o, o);
        List<Object> input = new ArrayList<>();
        p.addPropertyChangeListener("input", e -> input.add(e.getNewValue()));
        // Types a, b, Enter, c and Backspace; the Backspace removes the c, so the net edit inserts
        // "ab" and a paragraph break, giving "Introab", a break, then "duction".
        type("ab\nc\b");
        assertTrue(text().contains("Introab\nduction\n"), text());
        // The caret is expected right after the new break, at the start of "duction".
        assertEquals(at("duction"), p.getCaretPosition());
        // Selects the first three characters of "two sections", the word "two", which is then
        // copied.
        select(at("two sections"), at("two sections") + 3);
        TestSupport.onEdt(() -> {
            p.copy();
            p.select(at("sample has"), at("sample has"));
            p.paste();
            // The paste puts "two" in front of "sample has", and this call adds "!" after it; only
            // this call is expected to fire the "input" property, as the list checked below holds
            // just "!".
            p.replaceSelectionWith("!", true);
        });
        assertTrue(text().contains("This two!sample has two sections"), text());
        assertEquals(List.of("!"), input);
        String before = text();
        // A one-element array so the look-and-feel subclass can count error-feedback calls from
        // inside its method.
        int[] beeps = { 0 };
        javax.swing.LookAndFeel laf = UIManager.getLookAndFeel();
        // A Metal look and feel whose provideErrorFeedback only counts; the finally block puts the
        // old look and feel back so later tests do not run with the counting one.
        UIManager.setLookAndFeel(new MetalLookAndFeel() {
            @Override
            public void provideErrorFeedback(Component c) {
                beeps[0]++;
            }
        });
        try {
            TestSupport.onEdt(() -> {
                // On a non-editable pane replaceSelection is expected to call provideErrorFeedback
                // once and leave the text exactly as before.
                p.setEditable(false);
                p.replaceSelection("x");
            });
        } finally {
            UIManager.setLookAndFeel(laf);
        }
        assertEquals(1, beeps[0]);
        assertEquals(before, text());
    }

    /** Backspace at the body start or a deletion across a section end leaves the header, footer and sections whole. */
    @Test
    void removalsKeepHeaderFooterAndSectionEnds() throws Exception {
        String before = text();
        // A Backspace at body offset 0 has nothing in the body before it to remove.
        select(d.toBodyOffset(0), d.toBodyOffset(0));
        type("\b");
        // Start of the root's second child; the selection built from it runs from five characters
        // before that start to twenty after it, across the boundary.
        int second = d.getRootElement().getElement(1).getStartOffset();
        TestSupport.onEdt(() -> p.select(second - 5, second + 20));
        type("\b");
        // Both removals are expected to leave the text exactly unchanged, not just shortened.
        assertEquals(before, text());
        assertEquals("w:hdr w:ftr", d.getRootElement().getElement(0).getElement(0).getElement(0).getTagName() + " "
                + d.getRootElement().getElement(0).getElement(0).getElement(1).getTagName());
        // Select All followed by one typed character must leave that character as the whole text.
        TestSupport.onEdt(() -> p.selectAll());
        type("x");
        assertEquals("x", text());
    }

    /** Character attributes go to a selection, or to the kit's input attributes for the next typed text; paragraph attributes to the paragraph. */
    @Test
    void characterAndParagraphAttributes() throws Exception {
        SimpleWriteAttributes bold = new SimpleWriteAttributes();
        bold.addAttribute(StyleConstants.Bold, Boolean.TRUE);
        // "sample" is six characters, so o + 6 is the first character past the bold selection.
        int o = at("sample has");
        TestSupport.onEdt(() -> {
            p.select(o, o + 6);
            p.setCharacterAttributes(bold, false);
            SimpleWriteAttributes center = new SimpleWriteAttributes();
            center.addAttribute(StyleConstants.Alignment, StyleConstants.ALIGN_CENTER);
            // With the selection inside one paragraph, the alignment applies to that paragraph,
            // which getParagraphAttributes then reports.
            p.setParagraphAttributes(center, false);
        });
        assertEquals(Boolean.TRUE, own(o, StyleConstants.Bold));
        assertNull(own(o + 6, StyleConstants.Bold));
        assertEquals(StyleConstants.ALIGN_CENTER, TestSupport.onEdt(() -> p.getParagraphAttributes().getAttribute(StyleConstants.Alignment)));
        int e = at("End of");
        SimpleWriteAttributes italic = new SimpleWriteAttributes();
        italic.addAttribute(StyleConstants.Italic, Boolean.TRUE);
        TestSupport.onEdt(() -> {
            // With a collapsed selection and replace set to true, italic is expected to go to the
            // format-copy target rather than to the document, so the run at e stays non-italic
            // until something is typed.
            p.select(e, e);
            p.setCharacterAttributes(italic, true);
        });
        assertEquals(Boolean.TRUE, p.getFormatCopyTarget().getAttribute(StyleConstants.Italic));
        assertNull(own(e, StyleConstants.Italic));
        type("Z");
        // The typed Z sits at e and takes the italic; e + 1 is now the "E" of "End of" and keeps
        // its own attributes.
        assertEquals(Boolean.TRUE, own(e, StyleConstants.Italic));
        assertNull(own(e + 1, StyleConstants.Italic));
    }

    /** FormatCopy takes the format at the caret; the next mouse selection gets it and ends format copy. */
    @Test
    void formatCopyAppliesToNextMouseSelection() throws Exception {
        Action action = f.getCommandRegistry().getAction("FormatCopy");
        // The caret sits at "bold text", so FormatCopy is expected to put Bold into the format
        // clipboard.
        select(at("bold text"), at("bold text"));
        cmd("FormatCopy");
        assertTrue(p.isFormatCopyActive());
        assertEquals(Boolean.TRUE, action.getValue(Action.SELECTED_KEY));
        assertEquals(Boolean.TRUE, p.getFormatClipboard().getAttribute(StyleConstants.Bold));
        int o = at("second section");
        // Press at o, drag to o + 6 and release select "second"; that mouse selection receives the
        // copied format.
        TestSupport.onEdt(() -> {
            p.dispatchEvent(mouse(MouseEvent.MOUSE_PRESSED, o, InputEvent.BUTTON1_DOWN_MASK, 1, false));
            p.dispatchEvent(mouse(MouseEvent.MOUSE_DRAGGED, o + 6, InputEvent.BUTTON1_DOWN_MASK, 1, false));
            p.dispatchEvent(mouse(MouseEvent.MOUSE_RELEASED, o + 6, 0, 1, false));
        });
        assertEquals(Boolean.TRUE, own(o, StyleConstants.Bold));
        assertNull(own(o + 6, StyleConstants.Bold));
        // Applying the format ends format copy: the mode flag, the clipboard and the action's
        // selected state are all cleared.
        assertFalse(p.isFormatCopyActive());
        assertNull(p.getFormatClipboard());
        assertEquals(Boolean.FALSE, action.getValue(Action.SELECTED_KEY));
        TestSupport.onEdt(() -> {
            // Setting the clipboard directly does not update the action; updateFormatCopyState
            // does, and even an empty attribute set is expected to mark the action selected.
            p.setFormatClipboard(new SimpleWriteAttributes());
            p.updateFormatCopyState();
        });
        assertEquals(Boolean.TRUE, action.getValue(Action.SELECTED_KEY));
        TestSupport.onEdt(p::clearClipboard);
        assertEquals(Boolean.FALSE, action.getValue(Action.SELECTED_KEY));
    }

    /** "viewmode" fires on a real change only; Header and Footer switches the edit mode, mode 6 and the drawing page. */
    @Test
    void viewAndEditModes() throws Exception {
        List<Object> fired = new ArrayList<>();
        p.addPropertyChangeListener("viewmode", e -> fired.add(e.getNewValue()));
        TestSupport.onEdt(() -> {
            // Setting the same mode twice must fire once; the check also expects the window to
            // start in a different view mode.
            p.setViewMode(WriteEditorPane.VIEW_PAGE);
            p.setViewMode(WriteEditorPane.VIEW_PAGE);
        });
        assertEquals(List.of(WriteEditorPane.VIEW_PAGE), fired);
        Action hf = f.getCommandRegistry().getAction("HeaderFooter");
        // The root view is captured once so the later checks show that the same root view switches
        // between its layer 0 and layer 1.
        DocumentRootView root = TestSupport.onEdt(() -> (DocumentRootView) p.getTextUI().getRootView(p).getView(0));
        cmd("HeaderFooter");
        assertEquals(EditMode.HEADER, p.getEditMode());
        // In header mode the caret is expected inside a header element, with drawing page 1 and
        // layer 1 in use.
        assertNotNull(d.getElement(p.getCaretPosition(), XML.Tag.HEADER), "caret in the header");
        assertEquals(Boolean.TRUE, hf.getValue(Action.SELECTED_KEY));
        assertSame(d.getDrawingPage(1), p.getDrawingPage());
        assertSame(root.getLayerView(1), TestSupport.onEdt(p::getDrawingLayerView));
        cmd("HeaderFooter");
        assertEquals(EditMode.NORMAL, p.getEditMode());
        // Back in normal mode the caret must be outside any header set, and page 0 and layer 0 are
        // used again.
        assertNull(d.getElement(p.getCaretPosition(), XML.Tag.HEADER_SET), "caret back in the body");
        assertEquals(Boolean.FALSE, hf.getValue(Action.SELECTED_KEY));
        assertSame(d.getDrawingPage(0), p.getDrawingPage());
        assertSame(root.getLayerView(0), TestSupport.onEdt(p::getDrawingLayerView));
    }

    /** Undo/redo per edit group, context menu, field click, Ctrl+wheel zoom, guide line, release. */
    @Test
    void undoMenuClickZoomGuideRelease() throws Exception {
        String start = text();
        int o = at("End of");
        select(o, o);
        type("a");
        TestSupport.onEdt(() -> {
            // beginEdit and endEdit group the two inserts into one undoable edit; each insert goes
            // at o, so the text there reads "cbaEnd of" after this block.
            d.beginEdit(o);
            d.insertString(o, "b", null);
            d.insertString(o, "c", null);
            d.endEdit();
        });
        // The first Undo removes "c" and "b" together, leaving "aEnd of" at o; the second removes
        // the typed "a" and restores the start text.
        cmd("Undo");
        assertEquals(at("aEnd of"), o);
        cmd("Undo");
        assertEquals(start, text());
        cmd("Redo");
        cmd("Redo");
        assertEquals(o, at("cbaEnd of"));

        // Selects the three inserted characters "cba" so the context menu's Cut has something to
        // remove.
        select(o, o + 3);
        TestSupport.onEdt(() -> p.dispatchEvent(mouse(MouseEvent.MOUSE_PRESSED, o, InputEvent.BUTTON3_DOWN_MASK, 1, true)));
        // The popup is looked up under the frame's layered pane, where the test expects it to be
        // shown.
        JPopupMenu menu = TestSupport.onEdt(() -> TestSupport.find(f.getLayeredPane(), JPopupMenu.class));
        List<String> items = new ArrayList<>();
        for (MenuElement m : menu.getSubElements()) {
            items.add(((JMenuItem) m).getText());
        }
        assertEquals(List.of("Cut", "Copy", "Paste"), items);
        // Clicks Cut, the first item; removing "cba" brings the text back to the start text.
        TestSupport.onEdt(() -> ((JMenuItem) menu.getSubElements()[0]).doClick());
        assertEquals(start, text());

        // A single click on the field start mark is expected to select the whole field, from that
        // mark through the end mark inclusive.
        int fld = at("\u0013");
        TestSupport.onEdt(() -> p.dispatchEvent(mouse(MouseEvent.MOUSE_CLICKED, fld, 0, 1, false)));
        assertEquals(fld, p.getSelectionStart());
        assertEquals(at("\u0015") + 1, p.getSelectionEnd());

        Object[] pages = TestSupport.onEdt(() -> {
            Object before = p.getDocumentView().getView(0);
            Rectangle r = p.modelToView2D(o).getBounds();
            // Ctrl with a wheel rotation of -1 is one zoom step; it is expected to give zoom 1.1
            // (level 110) and to rebuild the page views, so the document view's first child is a
            // new object.
            p.dispatchEvent(new MouseWheelEvent(p, MouseEvent.MOUSE_WHEEL, System.currentTimeMillis(), InputEvent.CTRL_DOWN_MASK, r.x, r.y, 0, false,
                    MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, -1));
            return new Object[] { before, p.getDocumentView().getView(0) };
        });
        assertNotSame(pages[0], pages[1]);
        assertEquals(1.1f, p.getZoom(), 1e-6);
        assertEquals(110, p.getZoomLevel());

        // The row is captured before the guide is shown, so the two comparisons show the guide
        // changes row 40 and hiding it restores the row exactly.
        String row = paintRow(40);
        TestSupport.onEdt(() -> p.setGuideY(40, true));
        assertNotEquals(row, paintRow(40));
        TestSupport.onEdt(() -> p.setGuideY(40, false));
        assertEquals(row, paintRow(40));

        TestSupport.onEdt(() -> {
            TestSupport.key(p, KeyEvent.KEY_PRESSED, KeyEvent.VK_SHIFT, KeyEvent.CHAR_UNDEFINED);
            p.release();
        });
        // Reads the private idleTimer by reflection, so renaming that field makes this test fail
        // with NoSuchFieldException.
        java.lang.reflect.Field timer = WriteEditorPane.class.getDeclaredField("idleTimer");
        timer.setAccessible(true);
        assertFalse(((javax.swing.Timer) timer.get(p)).isRunning());
    }

    /**
     * Paints the whole pane into an image y + 1 pixels high, so row y exists, and returns that
     * row's RGB values joined with commas for an exact comparison.
     */
    private String paintRow(int y) throws Exception {
        return TestSupport.onEdt(() -> {
            BufferedImage img = new BufferedImage(p.getWidth(), y + 1, BufferedImage.TYPE_INT_RGB);
            p.paint(img.getGraphics());
            StringBuilder s = new StringBuilder();
            for (int x = 0; x < img.getWidth(); x++) {
                s.append(img.getRGB(x, y)).append(',');
            }
            return s.toString();
        });
    }

    /** Typing before a field's end mark goes into the field at the caret, with or without a separator. */
    @Test
    void caretOnFieldEnd() throws Exception {
        // end is the offset of the field end mark; typing there puts x between the separator and
        // the end mark.
        int end = at("\u0015");
        select(end, end);
        type("x");
        assertTrue(text().contains("\u0014x\u0015"), text());
        FieldRange r = FieldLocator.findField(end, d);
        assertEquals(at("\u0013"), r.start);
        // The end mark moved from end to end + 1, so a range end of end + 2 lies one past the
        // mark, an exclusive end.
        assertEquals(end + 2, r.end);
        // Removes the separator and the x typed after it, leaving a field with no separator before
        // typing again.
        TestSupport.onEdt(() -> d.remove(at("\u0014"), 2));
        select(at("\u0015"), at("\u0015"));
        type("y");
        // Without a separator the y goes into the field code, right before the end mark.
        assertTrue(text().contains("\\h y\u0015"), text());
    }

    /** A selection ending at the next paragraph start keeps the paragraph mark; one ending inside a paragraph replaces all of it. */
    @Test
    void selectionToParagraphStart() throws Exception {
        int o = at("End of");
        List<String> removed = new ArrayList<>();
        // Records the old and new values of each "removal" event; for the four-character "page"
        // selection they are its start and 4.
        p.addPropertyChangeListener("removal", e -> removed.add(e.getOldValue() + "+" + e.getNewValue()));
        // The selection ends just after the paragraph's line break, at the next paragraph's start;
        // that break is expected to survive the replacement.
        select(o, text().indexOf("\n", o) + 1);
        type("X");
        assertTrue(text().contains("it.\nX\n"), text());
        int page = at("page\t");
        select(page, page + 4);
        type("Y");
        // A selection ending inside a paragraph replaces only the selected "page", leaving the tab
        // after it.
        assertTrue(text().contains("landscape Y\twith"), text());
        assertEquals(List.of(o + "+25", page + "+4"), removed);
    }

    /** A selection ending on a special character keeps it: the text goes in front. */
    @Test
    void lastSpecialCharacter() throws Exception {
        int o = at("End of");
        // Puts a special character, marked by the SPECIAL_CHAR tag attributes, in front of "End
        // of".
        TestSupport.onEdt(() -> d.insertString(o, "\uF04A", XMLDocument.named(XML.Tag.SPECIAL_CHAR)));
        select(o, o + 1);
        // The selection covers only that character; X is expected to go in front of it and the
        // character is kept.
        type("X");
        assertEquals(o, at("X\uF04AEnd of"));
    }

    /** A selection from a heading's first run to its end keeps the paragraph mark. */
    @Test
    void headerStyleParagraph() throws Exception {
        int o = at("Introduction");
        SimpleWriteAttributes bold = new SimpleWriteAttributes();
        bold.addAttribute(StyleConstants.Bold, Boolean.TRUE);
        // "Introduction" has twelve characters, so bolding 7 from o + 5 splits it into a plain
        // "Intro" run and a bold "duction" run.
        TestSupport.onEdt(() -> d.setCharacterAttributes(o + 5, 7, bold, false));
        // Thirteen characters take in the heading's line break as well; the break is expected to
        // be kept.
        select(o, o + 13);
        type("X");
        assertTrue(text().contains("\nX\nThis sample"), text());
    }

    /** A marked range over exactly a special character: markers cleared, the text goes in front of it. */
    @Test
    void markedRangeOverSpecialCharacter() throws Exception {
        int o = at("End of");
        SimpleAttributeSet sym = XMLDocument.named(XML.Tag.SPECIAL_CHAR);
        // SPECIAL_CONTAINER is added to the same attributes, and selectRange then marks just that
        // character.
        sym.addAttribute(XML.Tag.SPECIAL_CONTAINER, Boolean.TRUE);
        TestSupport.onEdt(() -> {
            d.insertString(o, "\uF04A", sym);
            p.selectRange(o, o + 1, true);
        });
        type("X");
        assertEquals(o, at("X\uF04AEnd of"));
        // Typing over the marked range is expected to clear all marked ranges, leaving null.
        assertNull(p.getMarkedRanges());
    }
}
