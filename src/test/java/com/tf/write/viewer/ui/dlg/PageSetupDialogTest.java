/*
 * Tests the page setup dialog against a sample document of two sections. Each test selects a range
 * in the editor, builds the dialog, sets its controls by resource id and calls okPressed, all on
 * the event thread. It then reads every section's PageSetup back. changed() compresses the result
 * into one character per section. MessageBox.lastMessage is cleared first, so a refused OK can be
 * checked by the message it produced.
 */
package com.tf.write.viewer.ui.dlg;

import static com.tf.write.TestSupport.onEdt;
import static com.tf.write.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tf.common.control.MessageBox;
import com.tf.write.TestSupport;
import com.tf.write.WriteFrame;
import com.tf.write.model.Element;
import com.tf.write.model.PageSetup;
import com.tf.write.model.ParagraphProperties;
import com.tf.write.model.PropertySource;
import com.tf.write.model.SectionUtils;
import com.tf.write.model.TriState;
import com.tf.write.model.XMLDocument;
import com.tf.write.model.view5.view.DocumentView;
import com.tf.write.model.view5.layout.LayoutBox;
import com.tf.write.model.view5.layout.PageBox;
import com.tf.write.resource.Resources;

import java.awt.EventQueue;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.StyleConstants;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PageSetupDialogTest {
    /**
     * The four margin ids, set together to 2 cm by a5 and read back together when two sections are
     * selected.
     */
    private static final String[] MARGINS = { "IDC_MARGIN_TOP", "IDC_MARGIN_BOTTOM", "IDC_MARGIN_LEFT", "IDC_MARGIN_RIGHT" };
    private WriteFrame frame;
    private XMLDocument doc;

    @BeforeEach
    void open() throws Exception {
        frame = TestSupport.open("examples/sample.xml");
        doc = (XMLDocument) frame.getEditor().getModelDocument();
        // Cleared so each test sees only the message its own OK produced.
        MessageBox.lastMessage = null;
    }

    @AfterEach
    void close() throws Exception {
        TestSupport.close(frame);
    }

    /**
     * The selection is set before construction because the dialog loads its values, and its choice
     * of ranges, from the selection current at that time.
     */
    private PageSetupDialog dialog(int from, int to) {
        frame.getEditor().select(from, to);
        return new PageSetupDialog(frame);
    }

    /** Landscape A5 with 2 cm margins, in the given range. */
    private static void a5(PageSetupDialog d, String range) {
        d.setChecked("IDC_LANDSCAPE", true);
        // Paper index 1 together with landscape is what isA5 later recognises as 11906 by 8391.
        d.setSelectedIndex("IDC_PAPER_SIZE", 1);
        for (String m : MARGINS) {
            // 2 cm margins. isA5 expects 1134 for each, which is 2 / 2.54 * 1440 ≈ 1133.9 rounded,
            // matching twips.
            d.setDisplayValue(m, 2);
        }
        ((JComboBox<?>) d.findControl("IDC_APPLY_RANGE")).setSelectedItem(Resources.getString(range));
    }

    private List<Element> sections() {
        List<Element> list = new ArrayList<>();
        Element body = doc.getRootElement();
        // Sections are the direct children of the root element. A section break therefore shows up
        // as one more child.
        for (int i = 0; i < body.getElementCount(); i++) {
            list.add(body.getElement(i));
        }
        return list;
    }

    private PageSetup setup(int i) {
        return SectionUtils.getPageSetup(sections().get(i), PropertySource.Option, TriState.True);
    }

    private static boolean isA5(PageSetup p) {
        // Orientation 1 is landscape here; selectedSectionsChangeTogether expects 0 after portrait
        // is chosen. Width 11906 exceeds height 8391 as the landscape order requires.
        return p.getWidth() == 11906 && p.getHeight() == 8391 && p.getOrientation() == 1
                && p.getMargins().top == 1134 && p.getMargins().left == 1134 && p.getMargins().bottom == 1134
                && p.getMargins().right == 1134;
    }

    /** Which sections are landscape A5 with 2 cm margins, e.g. "-x-". */
    private String changed() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < sections().size(); i++) {
            // For example, "-x" means only the second of two sections was changed.
            s.append(isA5(setup(i)) ? 'x' : '-');
        }
        return s.toString();
    }

    private String text(int i) throws Exception {
        Element e = sections().get(i);
        return doc.getText(e.getStartOffset(), e.getEndOffset() - e.getStartOffset());
    }

    /** The second section's vertical alignment, which the dialog shows from the first, stays as it was. */
    @Test
    void appliesLandscapeA5ToWholeDocumentAndPagesFollow() throws Exception {
        onEdt(() -> {
            ParagraphProperties centered = new ParagraphProperties();
            // Section 1 gets vertical alignment 1 before the dialog opens. The dialog loads from
            // section 0 at the caret, so applying to the whole document must not copy section 0's
            // alignment over it.
            SectionUtils.setVerticalAlignment(centered, 1);
            doc.setSectionProperties(sections().get(1).getStartOffset(), 1, centered, false);
            PageSetupDialog d = dialog(0, 0);
            a5(d, PageSetupDialog.RANGE_ALL);
            d.okPressed();
            assertEquals("xx", changed());
            assertEquals(1, SectionUtils.getVerticalAlignment(sections().get(1), PropertySource.Option, TriState.True));
        });
        // Layout runs after the edit, so the test polls until the first page box has the A5
        // landscape size and its column starts at the 1134 left margin.
        waitFor(() -> {
            DocumentView v = frame.getEditor().getDocumentView();
            LayoutBox page = v.getView(0).getBox();
            return page.width == 11906 && page.height == 8391 && ((PageBox) page).getColumn().x == 1134;
        });
    }

    /** Runs OK with one field changed and returns the message; nothing is applied. */
    private String refused(String id, double value) throws Exception {
        // Comparing the setup before and after, and finding still two sections, shows the refused
        // OK changed nothing and inserted no break.
        return onEdt(() -> {
            PageSetup before = setup(0);
            PageSetupDialog d = dialog(0, 0);
            d.setDisplayValue(id, value);
            d.okPressed();
            assertEquals(before, setup(0));
            assertEquals(2, sections().size());
            return MessageBox.lastMessage;
        });
    }

    @Test
    void outOfRangeValueWarnsWithBounds() throws Exception {
        // 60 cm is outside the allowed range. The stated bound of 55.88 cm is 22 inches.
        assertEquals("Enter a value between 0 and 55.88 cm.", refused("IDC_MARGIN_TOP", 60));
    }

    @Test
    void marginsHigherThanPageAreRefused() throws Exception {
        // A 28 cm top margin passes the range check but leaves no room for text in the page
        // height.
        assertEquals(Resources.getString("IDMS_PAGE_SETUP_FAIL_HEIGHT"), refused("IDC_MARGIN_TOP", 28));
    }

    @Test
    void columnsNarrowerThanHalfInchAreRefused() throws Exception {
        // A 17 cm left margin passes the range check but leaves a column under 1.27 cm, which is
        // half an inch.
        assertEquals("Columns must be at least 1.27 cm wide.", refused("IDC_MARGIN_LEFT", 17));
    }

    @Test
    void thisPointForwardInsertsSectionBreak() throws Exception {
        onEdt(() -> {
            // The caret sits inside section 0. The "from this point" range splits that section
            // there, giving three sections. The part before the caret keeps its setup, while the
            // new section from "This sample" and the following one change.
            int at = doc.getText(0, doc.getLength()).indexOf("This sample");
            PageSetupDialog d = dialog(at, at);
            a5(d, PageSetupDialog.RANGE_FROM);
            d.okPressed();
            assertEquals("-xx", changed());
            assertTrue(text(1).startsWith("This sample"));
            // One Undo must remove both the inserted break and the new setup, giving back two
            // unchanged sections.
            TestSupport.cmd(frame, "Undo");
            assertEquals("--", changed());
        });
    }

    @Test
    void thisSectionChangesOnlyTheCaretSection() throws Exception {
        onEdt(() -> {
            // Three characters into section 1, so only that section is the caret's.
            int at = sections().get(1).getStartOffset() + 3;
            PageSetupDialog d = dialog(at, at);
            a5(d, PageSetupDialog.RANGE_THIS);
            d.okPressed();
            assertEquals("-x", changed());
        });
    }

    @Test
    void selectedTextGetsItsOwnSection() throws Exception {
        onEdt(() -> {
            int at = doc.getText(0, doc.getLength()).indexOf("two sections");
            // The 12-character selection "two sections" becomes its own section. Its section is
            // split into before, selection and after, so "-x--" shows four sections.
            PageSetupDialog d = dialog(at, at + 12);
            a5(d, PageSetupDialog.RANGE_TEXT);
            d.okPressed();
            assertEquals("-x--", changed());
            assertEquals("two sections", text(1).trim());
        });
    }

    /** Set one by one, both sections show the values they share when selected together; a change then goes to both. */
    @Test
    void selectedSectionsChangeTogether() throws Exception {
        onEdt(() -> {
            for (int i = 0; i < 2; i++) {
                int at = sections().get(i).getStartOffset() + 3;
                PageSetupDialog d = dialog(at, at);
                a5(d, PageSetupDialog.RANGE_THIS);
                d.okPressed();
            }
            // The selection runs from offset 5 in section 0 to 5 into section 1. Both sections now
            // have 2 cm margins, so the dialog shows the shared value.
            PageSetupDialog d = dialog(5, sections().get(1).getStartOffset() + 5);
            for (String m : MARGINS) {
                assertEquals(2.0, d.getDoubleValue(m));
            }
            d.setChecked("IDC_PORTRAIT", true);
            ((JComboBox<?>) d.findControl("IDC_APPLY_RANGE")).setSelectedItem(Resources.getString(PageSetupDialog.RANGE_BLOCK));
            d.okPressed();
            // A sum of 0 is expected once both sections are switched back to orientation 0.
            assertEquals(0, setup(0).getOrientation() + setup(1).getOrientation());
        });
    }

    @Test
    void restoreRefillsLoadedValues() throws Exception {
        onEdt(() -> {
            PageSetupDialog d = dialog(0, 0);
            a5(d, PageSetupDialog.RANGE_ALL);
            d.setChecked("IDC_DIFFER_OE", true);
            ((JButton) d.findControl("IDC_PAGE_DEFAULT")).doClick();
            assertTrue(d.isChecked("IDC_PORTRAIT"));
            assertEquals(0, d.getSelectedIndex("IDC_PAPER_SIZE"));
            assertEquals(3.5, d.getDoubleValue("IDC_MARGIN_TOP"));
            assertEquals(3.0, d.getDoubleValue("IDC_MARGIN_RIGHT"));
            assertFalse(d.isChecked("IDC_DIFFER_OE"));
            d.okPressed();
            assertEquals("--", changed());
        });
    }

    private static JOptionPane optionPane() {
        for (Window w : Window.getWindows()) {
            // Finds the showing dialog whose first content component is an option pane, or null if
            // there is none.
            if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
                return (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
            }
        }
        return null;
    }

    @Test
    void fontButtonEditsNormalStyle() throws Exception {
        // The dialog is built on the event thread. The listener then records changedUpdate events,
        // which attribute changes such as a style edit produce.
        PageSetupDialog d = onEdt(() -> dialog(0, 0));
        List<Object> events = new ArrayList<>();
        doc.addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
            }

            public void removeUpdate(DocumentEvent e) {
            }

            public void changedUpdate(DocumentEvent e) {
                events.add(e);
            }
        });
        // Lets the font button's dialog actually open for this test. The finally block sets the
        // property back to true for the tests that follow.
        System.setProperty("write.nodialogs", "false");
        try {
            // invokeLater, not onEdt, because the click blocks in the modal option pane until it
            // is answered. The test thread meanwhile polls for that pane.
            EventQueue.invokeLater(() -> ((JButton) d.findControl("IDC_FONT_BTN")).doClick());
            waitFor(() -> optionPane() != null);
            onEdt(() -> {
                JOptionPane p = optionPane();
                // Sets the spinner to 15 and answers OK, which closes the modal pane.
                TestSupport.find(p, JSpinner.class).setValue(15);
                p.setValue(JOptionPane.OK_OPTION);
            });
            // Waits for the change event so the Normal style is read only after the edit reached
            // the document.
            waitFor(() -> !events.isEmpty());
        } finally {
            System.setProperty("write.nodialogs", "true");
        }
        assertEquals(15, StyleConstants.getFontSize(doc.getStyleSheet().getStyle("Normal")));
    }
}
