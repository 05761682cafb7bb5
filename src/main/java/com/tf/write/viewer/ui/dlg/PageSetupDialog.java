/*
 * Shows and edits the page setup (paper size, orientation, margins, gutter, header and footer
 * distances, grid and pitch, section start, title page, vertical alignment) of the sections that
 * the editor selection covers, and writes the changes back to the document. The constructor runs
 * loadSettings, which reads the sections into instance fields, builds the controls and calls
 * populateFields to copy those fields into the controls. While the user edits, the item, value and
 * focus handlers keep linked fields in step: the paper-size combo against width and height, and
 * each pitch against its per-line or per-page count. okPressed validates the input, compares the
 * controls with the loaded fields and writes only the properties that changed, inside one
 * beginUpdate/endUpdate pair. The loaded fields therefore serve twice: once to fill the controls
 * and once to detect changes.
 */
package com.tf.write.viewer.ui.dlg;

import com.tf.common.control.MessageBox;
import com.tf.common.control.TFSpinControl;
import com.tf.common.debug.DebugCategory;
import com.tf.common.debug.DebugLog;
import com.tf.common.event.ValueChangeEvent;
import com.tf.common.manager.ProductManager;
import com.tf.write.UnitNames;
import com.tf.write.WriteFrame;
import com.tf.write.WriteOptions;
import com.tf.write.model.Element;
import com.tf.write.model.ElementIterator;
import com.tf.write.model.PageSetup;
import com.tf.write.model.ParagraphProperties;
import com.tf.write.model.PropertyNode;
import com.tf.write.model.PropertySource;
import com.tf.write.model.SectionAction;
import com.tf.write.model.SectionProperties;
import com.tf.write.model.SectionUtils;
import com.tf.write.model.StyleRef;
import com.tf.write.model.StyleSupport;
import com.tf.write.model.TriState;
import com.tf.write.model.WriteEditorPane;
import com.tf.write.model.XML;
import com.tf.write.model.XMLDocument;
import com.tf.write.resource.Resources;
import com.tf.write.util.MessageUtil;
import com.tf.write.util.UnitConverter;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.text.DecimalFormat;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * Dialog for editing the page setup of the document's sections.
 */
public class PageSetupDialog extends DialogBase implements DialogListener
{
    /**
     * Resource keys for the apply-range choices. fillComboBoxes adds their localized strings to
     * the range combos, getSelectedRange maps the chosen string back to one of these keys, and
     * okPressed compares the key to decide which offsets receive the properties.
     */
    public static final String RANGE_ALL = "IDS_RANGE_ALL";
    public static final String RANGE_FROM = "IDS_RANGE_FROM";
    public static final String RANGE_THIS = "IDS_RANGE_THIS";
    public static final String RANGE_TEXT = "IDS_RANGE_TEXT";
    public static final String RANGE_BLOCK = "IDS_RANGE_BLOCK";

    /**
     * These codes have two roles. The grid radio buttons, gridMode and setGridType use 0 to 3 as
     * grid types, while loadSettings stores the same constants in rangeMode to choose which
     * apply-range entries fillComboBoxes offers.
     */
    private static final int MODE_NONE = 0;
    private static final int MODE_LINE_CHAR_GRID = 1;
    private static final int MODE_LINE_GRID = 2;
    private static final int MODE_CHAR_GRID = 3;
    /**
     * loadSettings chooses this for rangeMode when a selection overlaps more than one section,
     * which limits the range combo to the block and whole-document choices.
     */
    private static final int MODE_UNUSED = 4;

    /**
     * The nine distance spins. initListeners gives each of them the display unit, a 0.1 step and a
     * focus listener, and handleFieldChanged repaints the previews when any of them changes.
     */
    public static final String[] SPIN_CONTROL_IDS = new String[] 
    {   "IDC_MARGIN_TOP",   "IDC_MARGIN_BOTTOM", "IDC_MARGIN_LEFT",  "IDC_MARGIN_RIGHT",    
        "IDC_HEADER",       "IDC_FOOTER",        "IDC_WIDTH",        "IDC_HEIGHT", 
        "IDC_GUTTER_SPIN" };

    /**
     * The eleven spins that validateFields checks. The order must match SPIN_BOUNDS row by row, so
     * IDC_PER_PAGE pairs with row 9 and IDC_PITCH_PAGE with row 10.
     */
    public static final String[] ALL_SPIN_CONTROL_IDS = new String[] 
    {   "IDC_MARGIN_TOP",   "IDC_MARGIN_BOTTOM", "IDC_MARGIN_LEFT",  "IDC_MARGIN_RIGHT",    
        "IDC_HEADER",       "IDC_FOOTER",        "IDC_WIDTH",        "IDC_HEIGHT", 
        "IDC_GUTTER_SPIN",  "IDC_PER_PAGE",      "IDC_PITCH_PAGE" };

    /**
     * Lower and upper limits for each spin. The rows are in twips and are converted to the display
     * unit before comparison, except row 9, which holds a line count. updatePerPage overwrites row
     * 9's upper limit while the dialog runs, and because the array is static, the last value
     * written is seen by every dialog.
     */
    public static final int SPIN_BOUNDS[][] = new int[][]
    {
        { PageSetup.MIN_VERTICAL_MARGIN, PageSetup.MAX_VERTICAL_MARGIN },
        { PageSetup.MIN_VERTICAL_MARGIN, PageSetup.MAX_VERTICAL_MARGIN },
        { PageSetup.MIN_HORIZONTAL_MARGIN, PageSetup.MAX_HORIZONTAL_MARGIN },
        { PageSetup.MIN_HORIZONTAL_MARGIN, PageSetup.MAX_HORIZONTAL_MARGIN },
        { PageSetup.MIN_HEADER_FOOTER, PageSetup.MAX_HEADER_FOOTER  },
        { PageSetup.MIN_HEADER_FOOTER, PageSetup.MAX_HEADER_FOOTER },
        { PageSetup.MIN_PAGE_SIZE, PageSetup.MAX_PAGE_SIZE },
        { PageSetup.MIN_PAGE_SIZE, PageSetup.MAX_PAGE_SIZE },
        { PageSetup.MIN_HORIZONTAL_MARGIN, PageSetup.MAX_HORIZONTAL_MARGIN  },
        { 1, PageSetup.MAX_LINES_PER_PAGE  },
        { 272, 31680  }
    };

    /**
     * Pitches in twips. DEFAULT_PITCH_PAGE is also row 10's lower bound and the divisor for the
     * largest lines-per-page count. DEFAULT_PITCH_LINE is the divisor for the largest per-line
     * count.
     */
    public static final int DEFAULT_PITCH_PAGE = 272;
    public static final int DEFAULT_PITCH_LINE = 180;
    public static final int MAX_PITCH_LINE     = 31680;
    public static final int MAX_PITCH_PAGE     = 31680;

    public static final int MIN_PER_COUNT = 1;
    public static final int MIN_OFFSET    = 0;

    /**
     * Marks a margin or pitch that differs among the selected sections. For a pitch,
     * populateFields leaves both the pitch field and its count field blank instead of showing a
     * number.
     */
    public static final int UNSET_VALUE = Integer.MIN_VALUE;

    /**
     * The first selected section's page setup, or a copy of it whose differing margins hold
     * UNSET_VALUE. populateFields and the IDC_PAGE_DEFAULT button read it, and okPressed never
     * writes it back directly.
     */
    private PageSetup currentPageSetup;
    /**
     * One of the MODE_* codes, set by loadSettings from the selection shape and the section count.
     * fillComboBoxes reads it to fill the range combos.
     */
    private int rangeMode;
    /**
     * One SectionEntry for each section the selection touches, in document order. okPressed checks
     * the column widths of each and rewrites them at the entry's stored start offset.
     */
    private Vector sectionEntries;
    private int sectionStart;

    /**
     * The document-level even/odd header flag as it was loaded. okPressed writes the check box
     * only when its state differs from this flag.
     */
    private boolean differOe;
    /**
     * Title-page state as a check state: 0 off, 1 on, 2 when the selected sections disagree.
     * okPressed never writes state 2.
     */
    private int differFirstPage = 0;

    /**
     * Grid type of the first section, or -1 when the sections disagree. A value of -1 makes
     * populateFields select the no-grid radio.
     */
    private int gridMode;
    /**
     * Line pitch and character pitch in twips, or UNSET_VALUE when they are mixed. populateFields
     * replaces them with the values the fields read back, so okPressed sees no change unless the
     * user edits.
     */
    private int pitchPage;
    private int pitchLine;
    /**
     * Document-level gutter position (true for top). It selects gutter combo index 1, and
     * okPressed writes the position only when it changes.
     */
    private boolean gutterAtTop;
    /**
     * Vertical-alignment combo index of the first section, or -1 when the sections disagree.
     */
    private int verticalAlign;

    /**
     * The orientation picture, created by createPreviews. The portrait and landscape handlers
     * update it.
     */
    private OrientationPanel orientationPanel;

    /**
     * The tab that last passed validateFields. When a check fails, the tab pane is sent back to
     * it.
     */
    private int lastTabIndex = 0;

    /**
     * Formats the bounds shown in out-of-range messages with grouping and at most two decimals,
     * for example 31680 as "31,680" and 0.5 as "0.5".
     */
    private static final DecimalFormat NUMBER_FORMAT = new DecimalFormat("#,###.##");

    /**
     * Creates an instance of <code>PageSetupDialog</code>.
     * @param parent The parent frame.
     */
    public PageSetupDialog(WriteFrame parent)
    {
        // Builds the controls from the dialog template and the write resource bundle before
        // loadSettings looks them up by id.
        super(parent, true, "com/tf/write/viewer/ui/dlg/template/DlgPageSetup.ui", Resources.getResourceBundle());

        // False when there is no editor, in which case show() does not display the dialog.
        loaded = loadSettings();
    }

    public static void show(WriteFrame parent)
    {
        PageSetupDialog dialog = new PageSetupDialog(parent);

        // Read in a static method, so this is a class-level flag; it holds the result of the
        // constructor call just above.
        if (loaded)
            dialog.setVisible(true);
    }

    /**
     * Validates the fields, checks the new page against each section's columns, and then applies
     * everything inside one update. Any failed check shows a message and returns with the dialog
     * still open and the document untouched.
     */
    @Override
    public void okPressed()
    {
        WriteEditorPane editor = super.getEditor();
        if (editor == null)
        {
            super.closeDialog();
            return;
        }

        // Checks every spin against SPIN_BOUNDS, whichever tab is showing.
        if (!validateFields(false))
            return;

        XMLDocument doc = (XMLDocument)editor.getModelDocument();

        PageSetup newPageSetup = new PageSetup();
        // Orientation 1 means landscape. The same check chooses which PAPER_SIZES column becomes
        // the width below.
        newPageSetup.setOrientation(isChecked("IDC_LANDSCAPE") ? 1 : 0);

        int paperSizeIndex = getSelectedIndex("IDC_PAPER_SIZE");
        // findPaperIndex returns 32767 when nothing matches. The entry PageSetup gives for that
        // value is the custom size, which takes the typed width and height as they are.
        if (paperSizeIndex == PageSetup.getPaperIndex(32767))
        {
            newPageSetup.setSize(getTwips("IDC_WIDTH"), getTwips("IDC_HEIGHT"));
        }
        else
        {
            // A table row holds one pair of dimensions. Portrait uses column 0 as the width and
            // column 1 as the height, and landscape swaps them.
            newPageSetup.setSize(PageSetup.PAPER_SIZES[paperSizeIndex][isChecked("IDC_LANDSCAPE") ? 1 : 0],
                    PageSetup.PAPER_SIZES[paperSizeIndex][isChecked("IDC_LANDSCAPE") ? 0 : 1]);
        }

        // getTwipsOrDefault returns the default number of twips exactly when the field still shows
        // it, so an untouched default is not reconverted from the rounded display value.
        newPageSetup.setMargins(getTwipsOrDefault("IDC_MARGIN_TOP",   1985), 
                          getTwipsOrDefault("IDC_MARGIN_LEFT",  1701), 
                          getTwipsOrDefault("IDC_MARGIN_BOTTOM", 1701), 
                          getTwipsOrDefault("IDC_MARGIN_RIGHT", 1701));

        newPageSetup.setHeader(getTwipsOrDefault("IDC_HEADER", 851));
        newPageSetup.setFooter(getTwipsOrDefault("IDC_FOOTER", 992));
        newPageSetup.setGutter(getTwipsOrDefault("IDC_GUTTER_SPIN", 0));

        // 1 when the gutter is on the left side, 0 when it is on top
        int gutterPos = getSelectedIndex("IDC_GUTTER_POS_COMBO");
        gutterPos = gutterPos == 0 ? 1 : 0;

        // A top gutter adds to the vertical space. For example, height 16838 with top 1985, bottom
        // 1701 and a 500 top gutter needs 4186, so it passes.
        if (newPageSetup.getHeight() < newPageSetup.getMargins().top + newPageSetup.getMargins().bottom
            + (gutterPos == 1 ? 0 : 
                    getTwipsOrDefault("IDC_GUTTER_SPIN", 0)))
        {
            MessageUtil.showMessage(this, "IDMS_PAGE_SETUP_FAIL_HEIGHT", 1);
            return;
        }

        int gutterWidth = 0;
        if (gutterPos == 1)
        {
            gutterWidth = getTwipsOrDefault("IDC_GUTTER_SPIN", 0);
        }

        // Text width left for columns. A left gutter reduces it; a top gutter does not. For
        // example, 11906 − 1701 − 1701 − 0 = 8504.
        int inputWidth = (newPageSetup.getWidth()
                          - newPageSetup.getMargins().left
                          - newPageSetup.getMargins().right - gutterWidth);

        // Unlike inputWidth, this check counts the gutter even when it sits at the top.
        if (newPageSetup.getSize().width < newPageSetup.getMargins().left + newPageSetup.getMargins().right
                  + newPageSetup.getGutter())
        {
            MessageUtil.showMessage(this, "IDMS_ERROR_OUTRANGE_PAGESIZE", 1);
            return;
        }

        // A null entry means the section's column widths stay unchanged. A non-null entry holds
        // the adjusted widths that are written after the checks.
        int colsWidth[][] = new int[sectionEntries.size()][];

        for (int i = 0; i < sectionEntries.size(); i++)
        {
            colsWidth[i] = null;

            PropertyNode sectionElement = ((SectionEntry)sectionEntries.get(i)).getElement();
            PageSetup pageSetup = SectionUtils.getPageSetup(sectionElement,PropertySource.Option,TriState.True);

            // Without explicit widths the columns share the text width equally, so only each
            // column's resulting width is checked.
            if (SectionUtils.getColumnWidths(sectionElement,PropertySource.Option,TriState.True) == null)
            {
                int numCols = SectionUtils.getColumnCount(sectionElement,PropertySource.Option,TriState.True);
                int columnSpacing = SectionUtils.getColumnSpacing(sectionElement,PropertySource.Option,TriState.True);
                // Integer division. For example, 8504 twips, 3 columns and 425 spacing give (8504
                // − 850) / 3 = 2551, which is at least 720 and passes.
                int minWidth = (inputWidth - columnSpacing * (numCols - 1)) / numCols;
                
                if (minWidth < 720)
                {
                    MessageUtil.showFormattedMessage(this, "IDMS_PAGE_SETUP_FAIL_MIN_WIDTH", new Object[]{twipsToDisplayUnits(720) 
                    	+ " " + UnitNames.LABELS[WriteOptions.unit]}, 1);
                    return;
                }
            }
            else
            {
                int[] widths = SectionUtils.getColumnWidths(sectionElement,PropertySource.Option,TriState.True);

                // The widths are summed only when the page narrows, and the sum covers every array
                // entry.
                if (newPageSetup.getWidth() < pageSetup.getWidth())
                {
                    int totalWidth = 0;
                    for (int m = 0; m < widths.length; m++)
                        totalWidth += widths[m];

                    if (inputWidth < totalWidth)
                    {
                        MessageUtil.showMessage(this, "IDMS_PAGE_SETUP_FAIL_WIDTH", 1);
                        return;
                    }
                }

                int k = 0;
                
                // The first column absorbs a left-margin change. For example, old left 1701, new
                // left 2000 and first width 3000 give 2701, which must stay at least 720.
                if (newPageSetup.getMargins().left != pageSetup.getMargins().left)
                {
                    int firstWidth = widths[k];
                    int newFirstWidth = firstWidth + pageSetup.getMargins().left - newPageSetup.getMargins().left;

                    if (newFirstWidth < 720)
                    {
                        MessageUtil.showMessage(this, "IDMS_PAGE_SETUP_FAIL_FIRST", 1);
                        return;
                    }

                    widths[k] = newFirstWidth;
                    colsWidth[i] = widths;
                }

                // For n columns the last column is read at 2n−2, which is index 4 for three
                // columns. Both margin adjustments change the same array, which then becomes
                // colsWidth[i].
                k = SectionUtils.getColumnCount(sectionElement,PropertySource.Option,TriState.True) * 2 - 2;
                if (newPageSetup.getMargins().right != pageSetup.getMargins().right)
                {
                    int finalWidth = widths[k];
                    int newFinalWidth = finalWidth + pageSetup.getMargins().right - newPageSetup.getMargins().right;

                    if (newFinalWidth < 720)
                    {
                        MessageUtil.showMessage(this, "IDMS_PAGE_SETUP_FAIL_FINAL", 1);
                        return;
                    }

                    widths[k] = newFinalWidth;
                    colsWidth[i] = widths;
                }
            }
        }

        try
        {
            // The finally block calls endUpdate even if a write throws, so the document never
            // stays inside an update.
            doc.beginUpdate(editor.getSelectionFrom());

            for (int i = 0; i < colsWidth.length; i++)
            {
                if (colsWidth[i] != null)
                {
                    ParagraphProperties prop = new ParagraphProperties();

                    SectionUtils.setColumnWidths(prop, colsWidth[i]);

                    int start = ((SectionEntry)sectionEntries.get(i)).getOffset();
                    doc.setSectionProperties(start, 1, prop, false);
                }
            }

            // This local shadows the field; the field still holds the loaded value that the
            // comparison below needs.
            int gridMode = MODE_NONE;

            if (isChecked("IDC_LINE_CHAR_GRID"))
                gridMode = MODE_LINE_CHAR_GRID;
            else if (isChecked("IDC_LINE_GRID"))
                gridMode = MODE_LINE_GRID;
            else if (isChecked("IDC_CHAR_GRID"))
                gridMode = MODE_CHAR_GRID;

            int pitchLine = getTwips("IDC_PITCH_LINE");
            JCheckBox defaultPitchCheckBox = (JCheckBox)findControl("IDC_DEFAULT_PITCH");
            // While the default-pitch box is enabled and checked, 200 twips replaces the typed
            // character pitch.
            if (defaultPitchCheckBox.isEnabled() && defaultPitchCheckBox.isSelected())
                pitchLine = 200;

            int pitchPage = getTwips("IDC_PITCH_PAGE");
            DebugLog.print(DebugCategory.WRITE, "gridLine = " + pitchPage + "_gridLine = " + this.pitchPage);

            ParagraphProperties prop = new ParagraphProperties();
            SectionUtils.setPageSetup(prop, newPageSetup);

            if (this.gridMode != gridMode)
                SectionUtils.setGridType(prop, gridMode);

            // Writes the pitch only if it changed and at least one of its two fields holds text.
            // Both fields blank means mixed values were cleared and left alone.
            if (this.pitchLine != pitchLine && !(isBlank("IDC_PITCH_LINE") && isBlank("IDC_PER_LINE")))
                SectionUtils.setCharPitch(prop, pitchLine);

            if (this.pitchPage != pitchPage && !(isBlank("IDC_PITCH_PAGE") && isBlank("IDC_PER_PAGE")))
                SectionUtils.setLinePitch(prop, pitchPage);

            if (sectionStart != getSelectedIndex("IDC_SECTION_START"))
                SectionUtils.setSectionStart(prop, getSelectedIndex("IDC_SECTION_START"));

            // A check state of 2 (mixed) is left out, so sections keep their own title-page
            // setting.
            int differFirst = getCheckState("IDC_DIFFER_FIRST");
            if (differFirst != 2 && differFirst != differFirstPage)
                SectionUtils.setTitlePage(prop, differFirst == 1);

            if (verticalAlign != getSelectedIndex("IDC_VERTICAL_ALIGN_COMBO"))
                SectionUtils.setVerticalAlignment(prop, getSelectedIndex("IDC_VERTICAL_ALIGN_COMBO"));

            // When nothing was set on prop, no section is touched.
            if (!prop.equals(new ParagraphProperties()))
            {
                int begin =  editor.getSelectionFrom();
                int end = editor.getSelectionTo();

                // In header/footer mode the selection lies outside the body, so the start of the
                // current page's section is used instead.
                if (editor.getEditState().isHeaderFooterMode())
                {
                    begin = end = editor.getPageView().getSectionElementOfCurrentPage().getStartOffset();
                }

                int leftIndex = Math.min(begin, end);
                int rightIndex = Math.max(begin, end);

                String range = getSelectedRange();
                if (range.equals(RANGE_ALL))
                {
                    // Covers the whole document. The length is one past the last offset so that
                    // the final position is included.
                    doc.setSectionProperties(0, doc.getLastOffset() + 1, prop, false);
                }
                else if (range.equals(RANGE_FROM))
                {
                    // Unless the caret is at the document start, the editor's SectionBreak action
                    // runs first. The properties then apply from the start of the section that now
                    // contains leftIndex through the end of the document.
                    if (leftIndex != 0)
                    {
                        editor.getActionProvider().getAction("SectionBreak")
                            .actionPerformed(new ActionEvent(editor, 
                            ActionEvent.ACTION_PERFORMED, "SectionAction"));
                    }
                    int firstIndex = doc.getElementAt(leftIndex).getSectionStartOffset();
                    doc.setSectionProperties(firstIndex, doc.getLastOffset(), prop, false);
                }
                else if (range.equals(RANGE_THIS))
                {
                    // Length 1 limits the change to the single section at leftIndex.
                    doc.setSectionProperties(leftIndex, 1, prop, false);
                }
                else if (range.equals(RANGE_TEXT))
                 {
                     // in case of a range action:
                     // - insert two section actions and set the range properties.

                     SectionAction action = new SectionAction();
                     // The break at rightIndex is placed first, so the second break, at leftIndex,
                     // is positioned by an offset that lies before it.
                     action.setPosition(rightIndex);
                     action.setBreakType(2);
		     action.setInternal(true);
                     action.actionPerformed(new ActionEvent(editor,
                        ActionEvent.ACTION_PERFORMED, "SectionAction"));

                     action = new SectionAction();
                     action.setPosition(leftIndex);
                     action.setBreakType(0);
		     action.setInternal(true);
                     action.actionPerformed(new ActionEvent(editor,
                        ActionEvent.ACTION_PERFORMED, "SectionAction"));

                     // The selection start is read again after both section actions have run,
                     // instead of reusing leftIndex.
                     doc.setSectionProperties(editor.getSelectionFrom(), 1, prop, false);
                  }
                 else if (range.equals(RANGE_BLOCK))
                  {
                     // Applies to the sections that the span from leftIndex to rightIndex covers.
                     doc.setSectionProperties(leftIndex, rightIndex - leftIndex, prop, false);
                 }
            }

            ParagraphProperties docProp = new ParagraphProperties();
            doc.flushPending();
            // Combo index 1 means the gutter at top and index 0 means left, and only a change is
            // written.
            if (getSelectedIndex("IDC_GUTTER_POS_COMBO") == 0)
            {
                if (gutterAtTop)
                    SectionUtils.setGutterAtTop(docProp, false);
            }
            else if (getSelectedIndex("IDC_GUTTER_POS_COMBO") == 1)
            {
                if (!gutterAtTop)
                    SectionUtils.setGutterAtTop(docProp, true);
            }
            // Even/odd headers, like the gutter position, are a document-level setting and are
            // collected in docProp apart from the per-section prop.
            if (differOe != isChecked("IDC_DIFFER_OE"))
            {
                SectionUtils.setEvenAndOddHeaders(docProp, isChecked("IDC_DIFFER_OE"));
            }

            // Only when a document-level value changed: docProp is merged into the document
            // element's section properties, which SectionUtils.copyProperties combines with prop
            // before prop is stored as the document properties.
            if (!docProp.isEmpty())
            {
                SectionProperties secprop = 
                    (SectionProperties)doc.getDocumentElement().getAttributes();
                secprop.addProperties(docProp);

                SectionUtils.copyProperties(prop, secprop);
    
                doc.setDocumentProperties(prop, false);
            }

        }
        finally
        {
            doc.endUpdate();
        }

        super.closeDialog();
    }

    /*
     implement interface ActionListener.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        // Handles the buttons and then passes the event to DialogBase. The default button refills
        // the controls from the values loaded when the dialog opened.
        String id = getControlId(e.getSource());

        if (id.equals("IDC_PAGE_DEFAULT"))
        {
            populateFields();
        }
        else if (id.equals("IDC_FONT_BTN"))
        {
            // The Normal style's properties are captured before the font dialog edits the style,
            // so styleChanged receives both the old and the new set.
            XMLDocument doc = (XMLDocument)getEditor().getModelDocument();
            StyleRef ref = doc.getStyleSheet().getStyle("Normal");
            PropertyNode oldProperties = 
                ref.getProperties();
            FontDialog.showDialog(this, ref);
            ((StyleSupport)getEditor().getModelDocument()).styleChanged(ref,
                    oldProperties, ref.getProperties());
        }
        else if (id.equals("IDC_BORDER_BTN"))
        {
            BorderDialog.showDialog(this);
        }

        super.actionPerformed(e);
    }

    /*
     implement interface ItemStateListener.
     */
    @Override
    public void itemStateChanged(ItemEvent e)
    {
        // deselection events are ignored
        if (e.getStateChange() == ItemEvent.DESELECTED)
            return;

        // Only selection events reach this point; deselection events were filtered out above.
        // Because of that, the width/height swap below runs once per orientation change instead of
        // twice.
        String id = getControlId(e.getSource());

        if (id.equals("IDC_PAPER_SIZE"))
        {
            int paperSizeIndex = getSelectedIndex("IDC_PAPER_SIZE");

            // The custom size keeps whatever width and height the user typed.
            if (paperSizeIndex == PageSetup.getPaperIndex(32767))
            {
                return;
            }
            else
            {
                // Fills width and height from the chosen paper for the current orientation. The
                // counts are then recomputed because the text area changed.
                setTwips("IDC_WIDTH", 
                    PageSetup.PAPER_SIZES[paperSizeIndex][isChecked("IDC_LANDSCAPE") ? 1 : 0]);
                setTwips("IDC_HEIGHT",
                    PageSetup.PAPER_SIZES[paperSizeIndex][isChecked("IDC_LANDSCAPE") ? 0 : 1]);

                updatePerLine();
                updatePerPage();

                getContentPane().repaint();
            }
        }
        else if (id.equals("IDC_PORTRAIT") || id.equals("IDC_LANDSCAPE"))
        {
            // Swaps the displayed width and height, so A4 portrait 11906 by 16838 twips becomes
            // 16838 by 11906.
            double temp = getDoubleValue("IDC_WIDTH");
            setDisplayValue("IDC_WIDTH", getDoubleValue("IDC_HEIGHT"));
            setDisplayValue("IDC_HEIGHT", temp);

            getContentPane().repaint();

            orientationPanel.updateOrientation();
        }
        else if (id.equals("IDC_APPLY_RANGE"))
        {
            // The two range combos hold the same items (see fillComboBoxes), so copying the index
            // keeps both showing the same choice.
            setSelectedIndex("IDC_APPLY_RANGE2", getSelectedIndex("IDC_APPLY_RANGE"));
        }
        else if (id.equals("IDC_APPLY_RANGE2"))
        {
            setSelectedIndex("IDC_APPLY_RANGE", getSelectedIndex("IDC_APPLY_RANGE2"));
        }
        else if (id.equals("IDC_NO_GRID"))
        {
            // just disabling all pitches
            setControlEnabled("IDC_PITCH_LINE", false);
            // The radios set the pitch controls as follows: no grid disables all of them; line and
            // char grid enables all; line grid enables only the page pitch and per-page count;
            // char grid enables only the two count spins.
            setControlEnabled("IDC_PER_LINE", false);
            setControlEnabled("IDC_DEFAULT_PITCH", false);
            setControlEnabled("IDC_PITCH_PAGE", false);
            setControlEnabled("IDC_PER_PAGE", false);
        }
        else if (id.equals("IDC_LINE_CHAR_GRID"))
            // all pitches are enabled
        {
            setControlEnabled("IDC_PITCH_LINE", true);
            setControlEnabled("IDC_PER_LINE", true);
            setControlEnabled("IDC_DEFAULT_PITCH", true);
            setControlEnabled("IDC_PITCH_PAGE", true);
            setControlEnabled("IDC_PER_PAGE", true);
        }
        else if (id.equals("IDC_LINE_GRID"))
        {
            // pitchLine is disabled
            setControlEnabled("IDC_PITCH_LINE", false);
            setControlEnabled("IDC_PER_LINE", false);
            setControlEnabled("IDC_DEFAULT_PITCH", false);
            setControlEnabled("IDC_PITCH_PAGE", true);
            setControlEnabled("IDC_PER_PAGE", true);
        }
        else if (id.equals("IDC_CHAR_GRID"))
        {
            setControlEnabled("IDC_PITCH_LINE", false);
            setControlEnabled("IDC_PER_LINE", true);
            setControlEnabled("IDC_DEFAULT_PITCH", false);
            setControlEnabled("IDC_PITCH_PAGE", false);
            setControlEnabled("IDC_PER_PAGE", true);
        }
        else if (id.equals("IDC_GUTTER_POS_COMBO"))
        {
            getContentPane().repaint();
        }

        super.itemStateChanged(e);
    }

    /*
     Handles value changes of the dialog's controls.
     */
    @Override
    public void valueChanged(ValueChangeEvent e)
    {
        // Events whose source is not a control with an id are ignored.
        String id = getControlId(e.getSource());
        if (id == null)
            return;

        handleFieldChanged(id);

        super.valueChanged(e);
    }

    /**
     * Recomputes the fields linked to the changed one. value change events and the spin focus
     * listeners both call this method, so it must not depend on which of the two triggered it.
     */
    private void handleFieldChanged(String id)
    {
        // If width or height changes, select the paper size matching
        // the new dimensions
        if (id.equals("IDC_WIDTH"))
        {
            int paperIndex = findPaperIndex(getDoubleValue("IDC_WIDTH"), 
                getDoubleValue("IDC_HEIGHT"));

            // When no paper matches, the last combo entry (custom) is selected. When a paper does
            // match, it is selected only if it is not already selected.
            if (paperIndex == 32767)
            {
                setSelectedIndex("IDC_PAPER_SIZE", PageSetup.PAPER_TYPES.length - 1);
            }
            else if (getSelectedIndex("IDC_PAPER_SIZE") != paperIndex)
            {
                setSelectedIndex("IDC_PAPER_SIZE", paperIndex);
            }

            // Width feeds only the per-line count and height only the per-page count, since each
            // count divides one text dimension by its pitch.
            updatePerLine();

        }
        else if (id.equals("IDC_HEIGHT"))
        {
            int paperIndex = findPaperIndex(getDoubleValue("IDC_WIDTH"),
                getDoubleValue("IDC_HEIGHT"));

            if (paperIndex == 32767)
            {
                setSelectedIndex("IDC_PAPER_SIZE", PageSetup.PAPER_TYPES.length - 1);
            }
            else if (getSelectedIndex("IDC_PAPER_SIZE") != paperIndex)
            {
                setSelectedIndex("IDC_PAPER_SIZE", paperIndex);
            }

            updatePerPage();

        }
        else if (id.equals("IDC_PITCH_LINE") || id.equals("IDC_MARGIN_LEFT") || 
                 id.equals("IDC_MARGIN_RIGHT"))
        {
            // The left and right margins change the text width, so the per-line count is
            // recomputed from the unchanged pitch.
            updatePerLine();
        }
        else if (id.equals("IDC_PER_LINE"))
        {
            // Editing a count works in the reverse direction: the pitch is recomputed from the
            // text size divided by the count.
            updatePitchLine();
        }
        else if (id.equals("IDC_PITCH_PAGE") || id.equals("IDC_MARGIN_TOP") || 
                 id.equals("IDC_MARGIN_BOTTOM"))
        {
            updatePerPage();
        }
        else if (id.equals("IDC_PER_PAGE"))
        {
            updatePitchPage();
        }

        // This will allow the preview panel to repaint
        for (int i = 0; i < SPIN_CONTROL_IDS.length; i++)
        {
            // Any of the nine distance spins can alter the page picture, so the previews are
            // repainted.
            if (id.equals(SPIN_CONTROL_IDS[i]))
            {
                getContentPane().repaint();
                break;
            }
        }
    }

    /**
     * Compares the shown text case-insensitively with each localized range string and returns the
     * matching RANGE_* key, or null when none matches.
     */
    public String getSelectedRange()
    {
        String range = (String)((JComboBox)findControl("IDC_APPLY_RANGE")).getSelectedItem();
        if (range.equalsIgnoreCase(Resources.getString(RANGE_ALL)))
            return RANGE_ALL;
        if (range.equalsIgnoreCase(Resources.getString(RANGE_FROM)))
            return RANGE_FROM;
        if (range.equalsIgnoreCase(Resources.getString(RANGE_THIS)))
            return RANGE_THIS;
        if (range.equalsIgnoreCase(Resources.getString(RANGE_TEXT)))
            return RANGE_TEXT;
        if (range.equalsIgnoreCase(Resources.getString(RANGE_BLOCK)))
            return RANGE_BLOCK;
        return null;
    }

    /**
     * Reads the section values into the fields and prepares every control. It returns false only
     * when there is no editor. rangeMode must be set before fillComboBoxes runs, and the fields
     * must be loaded before populateFields runs.
     */
    private boolean loadSettings()
    {
        // Runs before the editor check, so the controls are hidden even when the method returns
        // early.
        hideUnsupportedControls();

        WriteEditorPane editor = super.getEditor();
        if (editor == null)
            return false;

        sectionEntries = new Vector();

        int begin =  editor.getSelectionFrom();
        int end = editor.getSelectionTo();

        if (editor.getEditState().isHeaderFooterMode())
        {
	    begin = end = editor.getPageView().getSectionElementOfCurrentPage().getStartOffset();
	}

        XMLDocument doc = (XMLDocument)editor.getModelDocument();
        ElementIterator ei = doc.iterator(XML.Tag.SECTION);

        // With a selection, every section that ends after begin is visited. The first one supplies
        // the values, and each later one that starts before end marks any value that differs as
        // mixed.
        if (begin != end)
        {
            rangeMode = MODE_LINE_CHAR_GRID;
            if (ei.hasCurrent())
            {
                int c = 0;
                boolean first = true;
                while(ei.hasCurrent())
                {
                    int i = ei.getEndOffset();
                    // A section ending at or before begin lies wholly before the selection and is
                    // skipped.
                    if (i > begin)
                    {
                        PropertyNode sectionElement = ei.current();
                        if (first)
                        {
                            rangeMode = MODE_LINE_CHAR_GRID;
                            currentPageSetup = 
                                SectionUtils.getPageSetup(sectionElement,PropertySource.Option,TriState.True);
                            sectionStart = SectionUtils.getSectionStart(sectionElement, PropertySource.Option,TriState.True);
                            if (SectionUtils.hasTitlePage(sectionElement, PropertySource.Option,TriState.True))
                                differFirstPage = 1;

                            first = false;

                            sectionEntries.add(new SectionEntry(sectionElement, ei.getStartOffset()));
                            verticalAlign = SectionUtils.getVerticalAlignment(sectionElement, PropertySource.Option,TriState.True);
                            gridMode = SectionUtils.getGridType(sectionElement, PropertySource.Option,TriState.True);
                            pitchPage = SectionUtils.getLinePitch(sectionElement, PropertySource.Option,TriState.True);
                            pitchLine = SectionUtils.getCharPitch(sectionElement, PropertySource.Option,TriState.True);
                        } 
                        else if (ei.getStartOffset() < end)
                        {
                            rangeMode = MODE_UNUSED;
                            PageSetup pageSetup = SectionUtils.getPageSetup(sectionElement,PropertySource.Option,TriState.True);
                            // The method works on a copy before writing UNSET_VALUE into margins,
                            // so the object returned for the first section is not the one altered.
                            if (currentPageSetup != pageSetup)
                                currentPageSetup = currentPageSetup.copy();
                            if (currentPageSetup.getMargins().bottom != 
                                pageSetup.getMargins().bottom)
                                currentPageSetup.getMargins().bottom = UNSET_VALUE;
                            if (currentPageSetup.getMargins().top != pageSetup.getMargins().top)
                                currentPageSetup.getMargins().top = UNSET_VALUE;
                            if (currentPageSetup.getMargins().left != pageSetup.getMargins().left)
                                currentPageSetup.getMargins().left = UNSET_VALUE;
                            if (currentPageSetup.getMargins().right != 
                                pageSetup.getMargins().right)
                                currentPageSetup.getMargins().right = UNSET_VALUE;
                            if (gridMode != SectionUtils.getGridType(sectionElement, PropertySource.Option,TriState.True) )
                                gridMode = -1;
                            if (pitchPage != SectionUtils.getLinePitch(sectionElement, PropertySource.Option,TriState.True))
                                pitchPage = UNSET_VALUE;
                            if (pitchLine != SectionUtils.getCharPitch(sectionElement, PropertySource.Option,TriState.True))
                                pitchLine = UNSET_VALUE;        
                            // Combo index 2 stands for mixed section starts. Like the title-page 2
                            // state, it keeps the value from being written in okPressed.
                            if (sectionStart != SectionUtils.getSectionStart(sectionElement, PropertySource.Option,TriState.True))
                                sectionStart = 2;

                            int diff = SectionUtils.hasTitlePage(sectionElement, PropertySource.Option, TriState.True) ? 1 : 0;
                            if (diff != differFirstPage)
                                differFirstPage = 2;

                            sectionEntries.add(new SectionEntry(sectionElement, ei.getStartOffset()));

                            if (verticalAlign != SectionUtils.getVerticalAlignment(sectionElement, PropertySource.Option,TriState.True))
                                verticalAlign = -1;
                        }
                        // This count also includes sections that start after the selection. So a
                        // selection inside one section that has more sections after it yields c >
                        // 1.
                        c++;
                    }
                    ei.next();
                }
                // Worked cases: a selection within the last section keeps MODE_LINE_CHAR_GRID; one
                // within an earlier section becomes MODE_CHAR_GRID; one spanning sections stays
                // MODE_UNUSED.
                if (rangeMode == MODE_LINE_CHAR_GRID && c > 1)
                    rangeMode = MODE_CHAR_GRID;
            }
        }
        else
        {
            // Without a selection, the mode depends only on whether the document has a second
            // section: NONE when it has one section, LINE_GRID when it has more.
            rangeMode = MODE_NONE;
            if (ei.hasCurrent())
            {
                ei.next();
                if (ei.hasCurrent())
                    rangeMode = MODE_LINE_GRID;
            }

            // The caret's section is found from the element at begin and recorded as the single
            // entry.
            Element elt = doc.getElementAt(begin);
            PropertyNode sectionElement = elt.getSectionNode();

            currentPageSetup = 
                SectionUtils.getPageSetup(sectionElement,PropertySource.Option,TriState.True);
            gridMode = SectionUtils.getGridType(sectionElement, PropertySource.Option,TriState.True);
            pitchPage = SectionUtils.getLinePitch(sectionElement, PropertySource.Option,TriState.True);
            pitchLine = SectionUtils.getCharPitch(sectionElement, PropertySource.Option,TriState.True);
            sectionStart = SectionUtils.getSectionStart(sectionElement, PropertySource.Option,TriState.True);
            if (SectionUtils.hasTitlePage(sectionElement, PropertySource.Option,TriState.True))
                differFirstPage = 1;

            sectionEntries.add(new SectionEntry(sectionElement, elt.getStartOffset()));
            verticalAlign = SectionUtils.getVerticalAlignment(sectionElement, PropertySource.Option,TriState.True);

        }
        // Gutter position and even/odd headers are read from the document element, not from a
        // section.
        gutterAtTop = SectionUtils.isGutterAtTop(doc.getDocumentElement());

        differOe = SectionUtils.hasEvenAndOddHeaders(doc.getDocumentElement());

        // Groups the four grid radios so that selecting one clears the others.
        ButtonGroup grid = new ButtonGroup();
        grid.add((JRadioButton)findControl("IDC_NO_GRID"));
        grid.add((JRadioButton)findControl("IDC_LINE_CHAR_GRID"));
        grid.add((JRadioButton)findControl("IDC_LINE_GRID"));
        grid.add((JRadioButton)findControl("IDC_CHAR_GRID"));
        
        // BEGIN Initialize components' states.
        // initialize text inputs
        initSpinRange("IDC_PITCH_LINE", 0.0, DEFAULT_PITCH_LINE, MAX_PITCH_LINE, WriteOptions.unit);
        initSpinRange("IDC_PITCH_PAGE", 0.0, DEFAULT_PITCH_PAGE, MAX_PITCH_PAGE, WriteOptions.unit);
        initIntSpin("IDC_PER_LINE", 0, 1, 100);
        initIntSpin("IDC_PER_PAGE", 0, 1, 100);
        // END initialize components.
        
        // BEGIN Add listeners.
        initListeners();
        // The listeners are added before populateFields, so filling the controls already runs the
        // handlers that link the fields.
        fillComboBoxes();
        createPreviews();
        populateFields();
        return true;
    }

    /**
     * Sets up the nine distance spins, the page-pitch spin and the tab-change listener.
     */
    private void initListeners()
    {
    	int numSpin = SPIN_CONTROL_IDS.length;

        // initialize listeners of spin controls
        for (int i = 0; i < numSpin; i++)
        {
            initSpinUnit(SPIN_CONTROL_IDS[i], 0.0, WriteOptions.unit);
            setStep(SPIN_CONTROL_IDS[i], 0.1F);
            registerSpin(SPIN_CONTROL_IDS[i]);
            // Each listener keeps its own field id. Because the id is cleared after the first
            // call, only the first focus loss of each field runs handleFieldChanged.
            final String spinField = SPIN_CONTROL_IDS[i];
            ((TFSpinControl)findControl(SPIN_CONTROL_IDS[i])).textField.addFocusListener(new FocusAdapter()
            {
            	String sourceField = spinField;
                public void focusLost(FocusEvent fe)
                {
                    if (sourceField != null)
                    {
                        handleFieldChanged(sourceField);
                    }
                    sourceField = null;
                }
            });
        }

        // Pitch page
        registerSpin("IDC_PITCH_PAGE");

        ((JTabbedPane)findControl("IDC_TABBED_PANE")).addChangeListener(new TableOfContents(this));
    }
    
    /**
     * Returns false and reports the first spin found outside its bounds. With tabChange false
     * every spin is checked; with tabChange true the checks run only when the tab actually
     * changed.
     */
    private boolean validateFields(boolean tabChange)
    {
    	int currIndex = ((JTabbedPane)findControl("IDC_TABBED_PANE")).getSelectedIndex();
        boolean errorFound = false;
    	for (int i = 0; i < ALL_SPIN_CONTROL_IDS.length; i++)
        {
            TFSpinControl control = (TFSpinControl)findControl(ALL_SPIN_CONTROL_IDS[i]);

            // Bounds are converted from twips to the display unit so they compare directly with
            // the spin's value.
            double min = UnitConverter.convert(SPIN_BOUNDS[i][0], WriteOptions.unit, 6);
            double max = UnitConverter.convert(SPIN_BOUNDS[i][1], WriteOptions.unit, 6);
            // The per-page count is a number of lines, so its bounds are used without unit
            // conversion.
            if (ALL_SPIN_CONTROL_IDS[i].equals("IDC_PER_PAGE"))
            {
                min = SPIN_BOUNDS[i][0];
                max = SPIN_BOUNDS[i][1];
            }
            double value = getSpinValue(control);

            if (!tabChange || currIndex != lastTabIndex)
            {
                if (value < min || value > max)
                {
                    // Always true when reached, because the enclosing test already demands either
                    // no tab change or a different tab.
                    if ((tabChange && lastTabIndex != currIndex) || !tabChange)
                    {
                        String title = ProductManager.resolve("@@TFWRITE@@");
                        String msg = Resources.getString("IDMS_DC_DISTANCE_OUT_OF_BOUNDS");
                        if (ALL_SPIN_CONTROL_IDS[i].equals("IDC_PER_PAGE"))
                        {
                            msg = Resources.getString("IDMS_DC_LINES_OUT_OF_BOUNDS");
                            msg = msg.replaceAll("@@MIN@@", NUMBER_FORMAT.format(min));
                            msg = msg.replaceAll("@@MAX@@", NUMBER_FORMAT.format(max));
                        }
                        else
                        {
                            String unitName = getUnitName(control);
                            msg = msg.replaceAll("@@UNIT@@", unitName);
                            msg = msg.replaceAll("@@MIN@@", NUMBER_FORMAT.format(min));
                            msg = msg.replaceAll("@@MAX@@", NUMBER_FORMAT.format(max));
                        }
                        // After the warning the tab pane returns to the last valid tab, so the
                        // user sees the bad field.
                        MessageBox.showMessage(this, msg, title, JOptionPane.WARNING_MESSAGE);

                        ((JTabbedPane)findControl("IDC_TABBED_PANE")).setSelectedIndex(lastTabIndex);

                        // The focus request is queued until after the current events, so it
                        // follows the tab switch.
                        SwingUtilities.invokeLater(new Runnable()
                        {

                            public void run()
                            {
                                control.requestFocus();

                            }

                        });
                        errorFound = true;
                        break;
                    }
                }
            }
        }
    	// lastTabIndex moves forward only after a clean pass, so a later failure returns to the
    	// last tab that was valid.
    	if (!errorFound)
    		lastTabIndex = currIndex;
        return errorFound ? false : true;
    }

    /**
     * Fills the combos from resources. The apply-range items depend on rangeMode, so loadSettings
     * must have set it first.
     */
    private void fillComboBoxes()
    {
        // page size
        JComboBox paperSize = (JComboBox)findControl("IDC_PAPER_SIZE");
        String[] paperTypes = Resources.getStringArray("ID_PAPER_TYPES");

        // Adds one localized name per paper type. The last entry is the custom size, which several
        // methods select by PAPER_TYPES.length − 1.
        for (int i = 0; i < PageSetup.PAPER_TYPES.length; i++)
        {
            paperSize.addItem(paperTypes[i]);
        }

        fillComboBox("IDC_SECTION_START", "ID_SECTION_START");

        // IDC_APPLY_RANGE and IDC_APPLY_RANGE2
        JComboBox applyRange = (JComboBox)findControl("IDC_APPLY_RANGE");
        // The first item added becomes the default, because populateFields selects index 0 in both
        // range combos.
        switch (rangeMode)
        {
            case MODE_NONE:
                applyRange.addItem(Resources.getString(RANGE_ALL));
                applyRange.addItem(Resources.getString(RANGE_FROM));
                break;

            case MODE_LINE_CHAR_GRID:
                applyRange.addItem(Resources.getString(RANGE_ALL));
                applyRange.addItem(Resources.getString(RANGE_TEXT));
                break;

            case MODE_LINE_GRID:
                applyRange.addItem(Resources.getString(RANGE_THIS));
                applyRange.addItem(Resources.getString(RANGE_FROM));
                applyRange.addItem(Resources.getString(RANGE_ALL));
                break;

            case MODE_CHAR_GRID:
                applyRange.addItem(Resources.getString(RANGE_BLOCK));
                applyRange.addItem(Resources.getString(RANGE_TEXT));
                applyRange.addItem(Resources.getString(RANGE_ALL));
                break;

            case MODE_UNUSED:
                applyRange.addItem(Resources.getString(RANGE_BLOCK));
                applyRange.addItem(Resources.getString(RANGE_ALL));
                break;

            default: break;
        }

        // The second combo copies the first one's items in order, so an index means the same
        // choice in both and the mirroring in itemStateChanged stays aligned.
        JComboBox applyRange2 = (JComboBox)findControl("IDC_APPLY_RANGE2");
        for (int i = 0; i < applyRange.getItemCount(); i++)
        {
            applyRange2.addItem(applyRange.getItemAt(i));
        }

        fillComboBox("IDC_GUTTER_POS_COMBO", "ID_GUTTER_POS_ITEM");

        fillComboBox("IDC_VERTICAL_ALIGN_COMBO", "ID_VERTICAL_ALIGN_ITEMS");
    }

    /**
     * Places two page previews and the orientation picture, each built with this dialog and given
     * a null layout, into their holder panels.
     */
    private void createPreviews()
    {
        JPanel previewPanel1 = (JPanel)findControl("IDC_PAGE_PREVIEW1");
        JPanel previewPanel2 = (JPanel)findControl("IDC_PAGE_PREVIEW2");
        JPanel orientPanel = (JPanel)findControl("IDC_ORIENTATION_PANEL");

        PagePreviewPanel pagePreview = new PagePreviewPanel(this);
        pagePreview.setLayout(null);
        previewPanel1.add(pagePreview);

        pagePreview = new PagePreviewPanel(this);
        pagePreview.setLayout(null);
        previewPanel2.add(pagePreview);

        orientationPanel = new OrientationPanel(this);
        orientationPanel.setLayout(null);
        orientPanel.add(orientationPanel);
    }

    /**
     * Copies the loaded fields into the controls. The IDC_PAGE_DEFAULT button also calls this
     * method, which restores the values from when the dialog opened.
     */
    private void populateFields()
    {
        // The orientation must be set first, because findPaperIndex reads the landscape radio to
        // decide which PAPER_SIZES column is the width.
        setChecked(currentPageSetup.getOrientation() == 1 ? "IDC_LANDSCAPE" : "IDC_PORTRAIT", true);

        double width = twipsToDisplayUnits(currentPageSetup.getWidth());
        double height = twipsToDisplayUnits(currentPageSetup.getHeight());

        // page size
        int paperIndex = findPaperIndex(width, height);
        setSelectedIndex("IDC_PAPER_SIZE", paperIndex);
        
        setSelectedIndex("IDC_SECTION_START", sectionStart);

        // Different values
        ((JCheckBox)findControl("IDC_DIFFER_OE")).setSelected(differOe);
        setCheckState("IDC_DIFFER_FIRST", differFirstPage);

        // Both branches show the exact width and height after the paper entry is selected; a
        // custom size also moves the combo to its last entry.
        if (paperIndex == 32767)
        {
            setDisplayValue("IDC_WIDTH", width);
            setDisplayValue("IDC_HEIGHT", height);

            setSelectedIndex("IDC_PAPER_SIZE", PageSetup.PAPER_TYPES.length - 1);
        }
        else
        {
            setDisplayValue("IDC_WIDTH", width);
            setDisplayValue("IDC_HEIGHT", height);
        }

        // Margins may hold UNSET_VALUE when the selected sections differ.
        Insets margin = currentPageSetup.getMargins();
        setTwips("IDC_MARGIN_TOP", margin.top);
        setTwips("IDC_MARGIN_LEFT", margin.left);
        setTwips("IDC_MARGIN_BOTTOM", margin.bottom);
        setTwips("IDC_MARGIN_RIGHT", margin.right);

        setTwips("IDC_HEADER", currentPageSetup.getHeader());
        setTwips("IDC_FOOTER", currentPageSetup.getFooter());
        setTwips("IDC_GUTTER_SPIN", currentPageSetup.getGutter());

        if (gutterAtTop)
            setSelectedIndex("IDC_GUTTER_POS_COMBO", 1);
        else
            setSelectedIndex("IDC_GUTTER_POS_COMBO", 0);

        // grid

        String selected = null;
        if (gridMode == MODE_LINE_CHAR_GRID)
            selected = "IDC_LINE_CHAR_GRID";
        else if (gridMode == MODE_LINE_GRID)
            selected = "IDC_LINE_GRID";
        else if (gridMode == MODE_CHAR_GRID)
            selected = "IDC_CHAR_GRID";
        else
            selected = "IDC_NO_GRID";

        setChecked(selected, true);

        // A mixed pitch leaves both the pitch field and the count field blank, which okPressed
        // reads as "leave unchanged".
        if (pitchLine == UNSET_VALUE)
        {
            clearValue("IDC_PITCH_LINE");
            clearValue("IDC_PER_LINE");
        }
        else
        {
            setTwips("IDC_PITCH_LINE", pitchLine);
            // The pitch is read back from the field so the stored value matches the field's
            // rounding and okPressed does not see a change that never happened.
            pitchLine = getTwips("IDC_PITCH_LINE");
            updatePerLine();
        }

        if (pitchPage == UNSET_VALUE)
        {
            clearValue("IDC_PITCH_PAGE");
            clearValue("IDC_PER_PAGE");
        }
        else
        {
            setTwips("IDC_PITCH_PAGE", pitchPage);
            pitchPage = getTwips("IDC_PITCH_PAGE");
            updatePerPage();
        }

        // Both range combos restart at their first entry, which is the first choice fillComboBoxes
        // added.
        setSelectedIndex("IDC_VERTICAL_ALIGN_COMBO", verticalAlign);
        
        //echo range fields
        setSelectedIndex("IDC_APPLY_RANGE", 0);
        setSelectedIndex("IDC_APPLY_RANGE2", 0);

        getContentPane().repaint();
    }

    /**
     * Sets the lines-per-page count from the text height and the page pitch, and updates the
     * count's maximum and its range label.
     */
    private void updatePerPage()
    {
        int pitchPage = getTwips("IDC_PITCH_PAGE");
        // A zero or blank pitch leaves the count unchanged and avoids dividing by zero.
        if (pitchPage == 0)
            return;

        TFSpinControl perPage = (TFSpinControl)findControl("IDC_PER_PAGE");
        // Integer division with a floor of 1. For example, 16838 − 1985 − 1701 = 13152 with pitch
        // 360 gives 36, and the maximum is 13152 / 272 = 48.
        int count = Math.max(MIN_PER_COUNT, getTextHeight() / pitchPage); 
        perPage.setCurrentValue(count);
        count = Math.max(MIN_PER_COUNT, getTextHeight() / DEFAULT_PITCH_PAGE);
        perPage.setMaximum(count);
        // Row 9 guards IDC_PER_PAGE in validateFields, so the count's limit follows the current
        // page size.
        SPIN_BOUNDS[9][1] = count;
        setLabelText("IDC_INTERVAL_PAGE", " (1 ~ " + count + ")");
    }

    /**
     * For example, a text height of 13152 twips and 40 lines gives a pitch of 328.8 twips.
     */
    private void updatePitchPage()
    {
        setTwips("IDC_PITCH_PAGE", 1.0 * getTextHeight() / getDoubleValue("IDC_PER_PAGE"));
    }

    /**
     * Computes the per-line count like updatePerPage, but from the text width. No SPIN_BOUNDS row
     * is updated, because IDC_PER_LINE is not among the validated spins.
     */
    private void updatePerLine()
    {
        int pitchLine = getTwips("IDC_PITCH_LINE");
        if (pitchLine == 0)
            return;
        TFSpinControl perLine = (TFSpinControl)findControl("IDC_PER_LINE");
        int count = Math.max(MIN_PER_COUNT, getTextWidth() / pitchLine); 
        perLine.setCurrentValue(count);
        // For example, 8504 twips of text width give at most 8504 / 180 = 47 characters per line.
        count = Math.max(MIN_PER_COUNT, getTextWidth() / DEFAULT_PITCH_LINE);
        perLine.setMaximum(count);
        setLabelText("IDC_INTERVAL_LINE", " (1 ~ " + count + ")");
    }

    /**
     * The text width is divided by the typed count, so 8504 twips and 40 characters give 212.6
     * twips.
     */
    private void updatePitchLine()
    {
        setTwips("IDC_PITCH_LINE", 1.0 * getTextWidth() / getDoubleValue("IDC_PER_LINE"));
    }

    /**
     * Text width in twips as width minus the left and right margins. The gutter is not subtracted
     * here.
     */
    private int getTextWidth()
    {
        return getTwips("IDC_WIDTH") - getTwips("IDC_MARGIN_LEFT")
                - getTwips("IDC_MARGIN_RIGHT");
    }

    /**
     * Text height in twips as height minus the top and bottom margins.
     */
    private int getTextHeight()
    {
        return getTwips("IDC_HEIGHT") - getTwips("IDC_MARGIN_TOP")
                - getTwips("IDC_MARGIN_BOTTOM");
    }

    /**
     * Returns the index of the paper whose dimensions, for the current orientation, equal the
     * given display values, or 32767 when none does. Both sides pass through twipsToDisplayUnits,
     * so an exact double comparison matches.
     */
    private int findPaperIndex(double width, double height)
    {
        int wInd = isChecked("IDC_LANDSCAPE") ? 1 : 0;
        int hInd = isChecked("IDC_LANDSCAPE") ? 0 : 1;

        for (int i = 0; i < PageSetup.PAPER_SIZES.length; i++)
        {
            if (width == twipsToDisplayUnits(PageSetup.PAPER_SIZES[i][wInd])
                   && height == twipsToDisplayUnits(PageSetup.PAPER_SIZES[i][hInd]))
            {
                return i;
            }
        }

        return 32767;
    }

    /**
     * Compares in display units, so a field still showing the default returns the exact twips
     * rather than a value reconverted from rounded text.
     */
    private int getTwipsOrDefault(String id, int defaultVal)
    {
        if (getDoubleValue(id) == twipsToDisplayUnits(defaultVal))
            return defaultVal;
        else
            return getTwips(id);
    }

    /**
     * Converts twips to the unit chosen in WriteOptions. findPaperIndex and getTwipsOrDefault rely
     * on both sides of a comparison going through this same conversion.
     */
    private double twipsToDisplayUnits(int twips)
    {
    	return UnitConverter.convert(twips, WriteOptions.unit, 2);
    }
    
    /**
     * Disables and hides the line-char and char grid radios, the line-number, grid and border
     * buttons, and the page and character-count panels. With those radios hidden, only the no-grid
     * and line-grid choices can be made.
     */
    private void hideUnsupportedControls()
    {
        // LineCharGrid
        JRadioButton radio = (JRadioButton)this.findControl("IDC_LINE_CHAR_GRID");
        radio.setEnabled(false);
        radio.setVisible(false);
        // CharGrid
        radio = (JRadioButton)this.findControl("IDC_CHAR_GRID");
        radio.setEnabled(false);
        radio.setVisible(false);

        // IDC_LINE_NUMBER_BTN
        JButton btn = (JButton)findControl("IDC_LINE_NUMBER_BTN");
        btn.setEnabled(false);
        btn.setVisible(false);

        // grid
        btn = (JButton)findControl("IDC_GRID_BTN");
        btn.setEnabled(false);
        btn.setVisible(false);

        btn = (JButton)findControl("IDC_BORDER_BTN");
        btn.setEnabled(false);
        btn.setVisible(false);

        JPanel panel = (JPanel)findControl("IDC_PAGE");
        panel.setVisible(false);

        // character count
        JPanel countPanel = (JPanel)findControl("IDC_CH_COUNT_PANEL");
        countPanel.setVisible(false);

        countPanel = (JPanel)findControl("IDC_CH_COUNT_CONTENT_PANEL");
        countPanel.setVisible(false);

        countPanel = (JPanel)findControl("IDC_CH_COUNT_PITCH_PANEL");
        countPanel.setVisible(false);
    }
    
    /**
     * Package-level access to the private handleFieldChanged for other classes in this package.
     */
    static void handleFieldChanged(PageSetupDialog dlg, String id)
    {
    	dlg.handleFieldChanged(id);
    }
    
    /**
     * Package-level access to the private validateFields. Passing true applies the tab-change
     * rules.
     */
    static boolean validateFieldsFor(PageSetupDialog dlg, boolean tabChange)
    {
    	return dlg.validateFields(tabChange);
    }
}
