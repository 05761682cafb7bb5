/*
 * Rebuilds the result of a table-of-contents field: it finds the paragraphs that qualify as
 * entries, gives each one a bookmark, and replaces the text between the field's separator and end
 * marks with one generated paragraph per entry. getResult first checks the edit mode and the \b,
 * \t and \o switches, then runs addBookmarks, insertEntries, formatResult and a run-insert action
 * in that order. addBookmarks must come before insertEntries, because findBookmarkName only
 * returns names that addBookmark stored in tocBookmarks. Entry selection and level depend on state
 * that getResult sets from the switches: levelFilter, minLevel and maxLevel. The field's own span,
 * kept in range, is never treated as an entry.
 */
package com.tf.write.model.field;

import com.tf.common.debug.DebugLog;
import com.tf.common.debug.LogCategory;
import com.tf.common.font.FontManager;
import com.tf.write.model.AnnotationKeys;
import com.tf.write.model.AnnotationType;
import com.tf.write.model.AttributeMap;
import com.tf.write.model.DocumentRange;
import com.tf.write.model.EditMode;
import com.tf.write.model.Element;
import com.tf.write.model.FieldMark;
import com.tf.write.model.ListLabel;
import com.tf.write.model.LookupFlag;
import com.tf.write.model.LookupScope;
import com.tf.write.model.ModelException;
import com.tf.write.model.ParagraphProperties;
import com.tf.write.model.ParagraphXmlInsertAction;
import com.tf.write.model.PositionRange;
import com.tf.write.model.RunInsertAction;
import com.tf.write.model.RunXmlInsertAction;
import com.tf.write.model.SectionProperties;
import com.tf.write.model.SectionUtils;
import com.tf.write.model.SeparateInsertAction;
import com.tf.write.model.StyleRef;
import com.tf.write.model.StyleSheet;
import com.tf.write.model.StyleSource;
import com.tf.write.model.WriteEditorKit;
import com.tf.write.model.WriteEditorPane;
import com.tf.write.model.XML;
import com.tf.write.model.XMLDocument;
import com.tf.write.model.view5.utils.TextMetrics;
import com.tf.write.util.XmlUtil;
import com.tf.write.viewer.ui.control.ruler.TabStop;
import com.tf.write.viewer.ui.control.ruler.TabStops;
import com.tf.write.viewer.ui.dlg.Bookmark;
import com.tf.write.viewer.ui.dlg.BookmarkManager;
import com.tf.writefilter.xmlmodel.XmlEncoder;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.event.ActionEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import javax.swing.Action;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TableOfContents extends FieldBase
{
    /**
     * Switch letters used when looking up switches on this field; KEYS registers the same sixteen
     * letters.
     */
    public static final char SWITCH_A = 'a';
    public static final char SWITCH_B = 'b';
    public static final char SWITCH_C = 'c';
    public static final char SWITCH_D = 'd';
    public static final char SWITCH_F = 'f';
    public static final char SWITCH_H = 'h';
    public static final char SWITCH_L = 'l';
    public static final char SWITCH_N = 'n';
    public static final char SWITCH_O = 'o';
    public static final char SWITCH_P = 'p';
    public static final char SWITCH_S = 's';
    public static final char SWITCH_T = 't';
    public static final char SWITCH_U = 'u';
    public static final char SWITCH_W = 'w';
    public static final char SWITCH_X = 'x';
    public static final char SWITCH_Z = 'z';
    
   
    /**
     * Accepts an optional run of characters that are neither digits nor hyphens, one digit, a
     * hyphen, and then one digit from 1 to 9, each digit possibly surrounded by other non-digit
     * characters. Only single-digit levels pass, so "1-3" matches while "10-3" and "1-0" do not.
     */
    private final static String RANGE_PATTERN = "([^0-9\\x2d])*[0-9]([^0-9\\x2d])*-([^0-9\\x2d])*[1-9]([^0-9\\x2d])*";
    /**
     * Index into TabStop.LEADERS that selects the leader of the right-aligned page-number tab in
     * both insertion paths.
     */
    public static int TAB_LEADER_INDEX = 1;        
        
    /**
     * Switch table returned by getSwitchDefinitions and shared by every instance.
     */
    private final static SwitchDefinitions KEYS;

    static
    {
        // The boolean array pairs with the letter array by index, so the flag is true for b, c, d,
        // l, o, p, s and t and false for the rest.
        KEYS = new SwitchDefinitions(new char[] { 'a', 'b', 'c', 'd', 'f', 'h', 'l', 'n', 'o', 'p', 's', 't', 'u', 'w', 'x', 'z'},
            				new boolean[] { false, true, true, true, false, false, true, false, true, true, true, true, false, false, false, false });
    } 
    
    /**
     * Names of the bookmarks placed on entry paragraphs during addBookmarks; findBookmarkName only
     * accepts a name that is in this list.
     */
    private ArrayList tocBookmarks = new ArrayList();
    
    /**
     * Style-to-level filter parsed from the \t argument; it stays null unless \t has an argument
     * that evaluates.
     */
    private TocStyleLevels levelFilter = null;
    private int minLevel = 1;
    private int maxLevel = 9;
    
    /**
     * The field's own span. Entry scanning uses it to skip the field and to cut the field out of a
     * paragraph that contains it.
     */
    private DocumentRange range = new PositionRange(); 
    
    private static final String BOOKMARK_PREFIX = "_Toc";
    /**
     * Counter for generated bookmark names, shared by all instances and started from a new
     * Object's hash code; nextBookmarkName advances it.
     */
    private static int bookmarkCounter = (new Object()).hashCode();

   /**
    * Initialize the field.
    */
    public TableOfContents(XMLDocument document, FieldSpan span, int type) 
    {
        // Registers the field under the name "TOC".
        super(document, "TOC", span, type);
        // Builds positions at the field's start and end. If creating them throws, range keeps the
        // empty PositionRange it was initialised with.
        PositionRange fieldRange = new PositionRange();
        
        try
        {
            fieldRange.start = document.createPosition(getFieldStart());
            fieldRange.end = document.createPosition(getFieldEnd());
        
            range = fieldRange;        
        }
        catch (Exception ex)
        {
        }           
    }
    
    /**
     * Creates a TOC field for the given field code.
     */
    public static Field create(FieldCode code, XMLDocument document, FieldMark start, int type)
    {
        // Builds the field over the span of its code, then attaches the begin mark and the code
        // that the switch lookups read.
        FieldSpan range = code.getSpan();
        TableOfContents toc = new TableOfContents(document, range, type);

        toc.setBeginMark(start);
        toc.setFieldCode(code);

        return toc;
    }

    @Override
    public String getResult(WriteEditorPane editor, boolean bUseCache)
    {
        EditMode editMode = editor.getEditMode();
        // A null edit mode is only logged; the rebuild then goes ahead as it would in normal mode.
        if (editMode == null)
        {
            DebugLog.log(LogCategory.WRITE, (new Throwable()).getMessage());
        }
        // In any mode other than NORMAL nothing is rebuilt and the EDIT_MODE_ERROR message is
        // returned.
        if (editMode != null && !editMode.equals(EditMode.NORMAL))
        {
            return handleError(editor, new FieldException(1, FieldException.EDIT_MODE_ERROR));
        }
    	if (switches.hasSwitch(SWITCH_B))
        {
        	// \b needs a bookmark name. getEntryRange reads the argument without a null check, and
        	// it only runs after this point.
        	if(switches.getSwitch(SWITCH_B).getArgument() == null) {
        		return handleError(editor, new FieldException(1, FieldException.MISSING_BOOKMARK_NAME));
        	}
        }
    	
        // The \t argument is evaluated and parsed into levelFilter. If evaluating the argument
        // fails, the error reported is NO_ENTRIES rather than the original exception.
        if (switches.hasSwitch(SWITCH_T))
        {
        	if(switches.getSwitch(SWITCH_T).getArgument() != null) {
        		try
                {
                    levelFilter = new TocStyleLevels(switches.getSwitch(SWITCH_T).getArgument().getResult(editor, bUseCache));
                } catch (FieldException e1)
                {
                	return handleError(editor, new FieldException(1, FieldException.NO_ENTRIES));
                }        		
        	}
        }

        // The \o argument is checked against RANGE_PATTERN and then parsed into minLevel and
        // maxLevel.
        if (switches.hasSwitch(SWITCH_O))
        {
        	if(switches.getSwitch(SWITCH_O).getArgument() != null) {
            	try
                {
                    String rangeTxt = switches.getSwitch(SWITCH_O).getArgument().getResult(editor, bUseCache);
                    if ( !isValidRangeText(rangeTxt) )
                        throw new FieldException(1, FieldException.INVALID_RANGE);

                    // The first digit becomes minLevel, with 0 raised to 1, and the second digit
                    // becomes maxLevel. Example: "0-3" gives minLevel 1 and maxLevel 3, "2-5"
                    // gives 2 and 5, and "5-2" passes the pattern but is rejected as INVALID_RANGE
                    // by the comparison after the loop.
                    boolean firstNumber = true;
                    for ( int k=0; k<rangeTxt.length(); k++ ) {
                        if ( Character.isDigit(rangeTxt.charAt(k)) ) {
                            if ( firstNumber==false ){
                                maxLevel = Integer.parseInt(rangeTxt.charAt(k)+"");
                                break;
                            } else {
                                minLevel = Integer.parseInt(rangeTxt.charAt(k)+"");
                                minLevel = (minLevel==0)? 1 : minLevel; 
                                firstNumber = false;
                            }
                        }
                    }
                    if( minLevel > maxLevel )
                        throw new FieldException(1, FieldException.INVALID_RANGE);
                        
                } catch (FieldException e1)
                {
                    return handleError(editor, e1);
                } 
        	}
        }

        // Bookmarks are placed first so that each entry's PAGEREF can name one. The result area is
        // then formatted from one past the separator mark to one before the end mark.
        try
        {
            XMLDocument document = getDocument();
            addBookmarks(editor, bUseCache);
            insertEntries(editor, bUseCache);
            int startOffset = getMarkOffset(getSeparatorMark(), document) + 1;
            int endOffset = getMarkOffset(getEndMark(), document) - 1;
            
            formatResult(startOffset, endOffset, editor);
            // The caret moves to the field's begin mark before a RunInsertAction in mode 0 is
            // fired with the editor as its source.
            editor.moveCaret(getMarkOffset(getBeginMark(), document));
            
            ActionEvent actionEvent = new ActionEvent(editor, ActionEvent.ACTION_PERFORMED, "InsertRun");           
            RunInsertAction run = new RunInsertAction();            
            run.setInsertMode(0);
            run.actionPerformed(actionEvent);
            
        }
        catch (FieldException e)
        {
           // A FieldException raised during the rebuild, such as NO_ENTRIES or BOOKMARK_NOT_FOUND,
           // is recorded and shown, but the method still returns an empty string.
           handleError(editor, e);
        }
        catch (ModelException e)
        {
          // A model error is only logged, and the result produced so far stays in the document.
          DebugLog.error(LogCategory.WRITE, e.getMessage(), e);  
        }
        return "";
    }

    /**
     * Checks that the \o switch argument has the form "n-m".
     * @param rangeTxt the switch argument
     * @return true if the text is a valid level range
     */
    private boolean isValidRangeText(String rangeTxt) {
        // A null argument, for example \o given with no evaluable text, counts as invalid.
        if ( rangeTxt == null )
            return false;
            
        // String.matches needs the whole text to fit the pattern, so "3" or "1-2-3" fail.
        if ( rangeTxt.matches(RANGE_PATTERN) ==false )
            return false;
        
        return true;
    }
    
    private OffsetRange getEntryRange(WriteEditorPane editor, boolean bUseCache) throws FieldException
    {
        int start, end;
        Bookmark bookmark;

        // With \b the scan covers the bookmark from its start to end-1. An unknown bookmark name
        // aborts with BOOKMARK_NOT_FOUND before any bookmarks or entries are changed.
        if (switches.hasSwitch(SWITCH_B))
        {
            // The range covers the bookmark from its start to end-1. Without \b it is the whole
            // document, from 0 to its length.
            bookmark = new BookmarkManager(getDocument()).find(switches.getSwitch(SWITCH_B).getArgument().getResult(
                    editor, bUseCache));

            if (bookmark == null)
            {
                throw new FieldException(1, FieldException.BOOKMARK_NOT_FOUND);
            }
            start = bookmark.getStart();
            end = bookmark.getEnd() - 1;
        }
        else
        {
            start = 0;
            // The whole document includes the field itself; isTocEntry filters that out.
            end = getDocument().getLength();
        }
        
        return new OffsetRange(start, end);
    }
    
    private void insertEntries(WriteEditorPane editor, boolean bUseCache) throws FieldException
    {
        int i;
        FieldMark mark;
        int insertBegin = -1;
        int insertEnd = -1;
        Element element;
        
        ArrayList entries = new ArrayList();

        OffsetRange entryRange = getEntryRange(editor, bUseCache);
        i = entryRange.start;
        
        // Walks paragraph by paragraph, jumping to each paragraph's end. An offset with no
        // paragraph advances by one character.
        while (i < entryRange.end)
        {
            element = getDocument().getElement(i, XML.Tag.PARAGRAPH);

            if (element != null)
            {
                if (isTocEntry(editor, element))
                {
                    entries.add(createEntry(editor, element, bUseCache));
                }
                
                i = element.getEnd();
            }
            else
            {
                i++;
            }
        }
        // Without a separator mark, insertBegin stays -1 and the search for the end mark starts at
        // offset 0.
        if (getSeparatorMark() == null)
        {
            i = 0;
        }
        else
        {
            // 시작 필드문 위치 계산
            i = 0;
            // Scans runs from the start of the document for the one carrying the separator mark;
            // the old result begins where that run ends.
            while (i < getDocument().getLength())
            {
                element = getDocument().getElement(i, XML.Tag.RUN);
                mark = SectionUtils.getFieldMark(element.getProperties());
                if (getSeparatorMark().equals(mark))
                {
                    insertBegin = element.getEnd();
                    i = element.getEnd();
                    break;
                }
                i = element.getEnd();
            }
        }
        // Continues from there to the run carrying the end mark; the old result ends where that
        // run starts.
        while (i < getDocument().getLength())
        {
            element = getDocument().getElement(i, XML.Tag.RUN);
            mark = SectionUtils.getFieldMark(element.getProperties());
            if (getEndMark().equals(mark))
            {
                insertEnd = element.getStart();

                break;
            }
            i = element.getEnd();
        }
        // When a separator exists, the old result between the separator and the end mark is
        // deleted before any new entries go in.
        if (insertBegin >= 0)
        {
            try
            {
                deleteText(getDocument(), insertBegin, insertEnd - insertBegin, true);
            }
            catch (ModelException e)
            {
                DebugLog.error(LogCategory.WRITE, e.getMessage(), e);
            }
        }
        else
        {
            // Otherwise a separator is inserted at the end mark's offset through the editor kit's
            // InsertSeparate action. The run just before insertBegin then supplies the new
            // separator mark, which later calls read.
            Action action = ((WriteEditorKit)editor.getEditorKit()).getActionByName("InsertSeparate");

            ((SeparateInsertAction)action).setOffset(insertEnd);
            action.actionPerformed(new ActionEvent(editor, ActionEvent.ACTION_PERFORMED, "InsertSeparate"));
            
            insertBegin = insertEnd + 1;
            
            element = getDocument().getElement(insertBegin - 1, XML.Tag.RUN);
            setSeparatorMark(SectionUtils.getFieldMark(element.getProperties()));
        }  
       
        StyleSheet sty = getDocument().getStyleSheet(); 
        StringBuffer allNodes = new StringBuffer();
        
        for (i = 0; i < entries.size(); i++)
        {
            StringBuffer fldNode = new StringBuffer();
            TocEntry entry = (TocEntry)entries.get(i);
            // When the begin and end marks share a paragraph, each entry is inserted as run XML at
            // insertBegin and followed by a newline placed before the end mark. The paragraph at
            // insertBegin is then given the "toc N" style and its tab stops.
            if (isSameElement(getBeginMark(), getEndMark()))
            {
                // The fragment markers wrap the entry runs inside one paragraph element so the run
                // insert action can read them.
                String content = "<w:p>" + "<?StartFragment?>" + entry.xml + "<?EndFragment?>" + "</w:p>";               
                
                RunXmlInsertAction runGen = new RunXmlInsertAction();
                runGen.setOffset(insertBegin);
                // Marks the inserted runs as generated content inside the field result.
                FieldInfo fldInfo = new FieldInfo();
                fldInfo.setInResult(true);
				fldInfo.setGenerated(true);
				runGen.setFieldInfo(fldInfo);
				
                try
                {
               
                    runGen.setData(content.getBytes("UTF-8"));  
                }
                catch (UnsupportedEncodingException e)
                {
                }
               
                ActionEvent runEvent = new ActionEvent(editor, ActionEvent.ACTION_PERFORMED, "InsertRun");
                runGen.actionPerformed(runEvent);

                try
                {
                    getDocument().insertText(getMarkOffset(getEndMark(), getDocument()), "\n", null); //$NON-NLS-1$
                }
                catch (ModelException e)
                {
                    DebugLog.error(LogCategory.WRITE, e.getMessage(), e);
                }                
                
                Element paraElement = getDocument().getElement(insertBegin, XML.Tag.PARAGRAPH);                
                // The paragraph style is looked up by the name "toc" plus the entry level, for
                // example "toc 2". A missing style is only logged, and the paragraph keeps its
                // current style.
                StyleRef styleRef = sty.getStyle("toc " + entry.level); //$NON-NLS-1$
                
                if (styleRef != null)
                {                    
                    ParagraphProperties prop = new ParagraphProperties();
                    prop.put(SectionUtils.STYLE, styleRef);

                    getDocument().setParagraphAttributes(paraElement.getStart(), 1, prop, false, false, false);
                }
                else
                {
                    DebugLog.log(LogCategory.WRITE, "entry.tocLvl : " + entry.level);
                }
                
                applyTabStop(editor, paraElement, entry, sty);                 
            }
            else
            {
            	// Otherwise each entry becomes a complete paragraph whose properties carry the
            	// style id, an optional left tab after the list label, and a right tab with a
            	// leader at the column width for the page number.
            	StringBuffer tocdata = new StringBuffer("<w:p>");
	
	            // Find the TOC entry level for ParaStyle Name, TabStop position.
	            StyleRef styleRef = sty.getStyle("toc " + entry.level); //$NON-NLS-1$
	            
	            tocdata.append("<w:pPr>");
	            if (styleRef != null){
	            	tocdata.append("<w:pStyle w:val=\"" + styleRef.getStyleId() + "\" />");
	            }
	            tocdata.append("<w:tabs>");
	            appendTabStop(tocdata, entry, sty);
	            tocdata.append("<w:tab w:val=\""+"right"+"\" w:leader=\""+TabStop.LEADERS[TAB_LEADER_INDEX]
	                                     +"\" w:pos=\""+ getColumnWidth(editor) + "\" />");
	            tocdata.append("</w:tabs>");
	            tocdata.append("</w:pPr>");
	            
	            fldNode.append(tocdata.toString());
	            
	            fldNode.append(entry.xml);
	            fldNode.append("</w:p>");
	            allNodes.append(fldNode.toString());
            }    
        }
        
        // All entry paragraphs are wrapped in one section fragment and inserted at the end mark's
        // offset in a single paragraph insert action. If no paragraph was built, nothing is
        // inserted.
        if (allNodes.length() > 0)
        {
            allNodes.insert(0, "<wx:sect><?StartFragment?>");
            allNodes.append("<?EndFragment?></wx:sect>");
            
            ParagraphXmlInsertAction generator = new ParagraphXmlInsertAction();            
            generator.setOffset(getMarkOffset(getEndMark(), getDocument()));
            FieldInfo fldInfo = new FieldInfo();
            fldInfo.setInResult(true);
            fldInfo.setGenerated(true);
            generator.setFieldInfo(fldInfo);
            
            try
            {
                generator.setData(allNodes.toString().getBytes("UTF-8")); //$NON-NLS-1$
            
            }
            catch (UnsupportedEncodingException uee)
            {
                DebugLog.error(LogCategory.WRITE, uee.getMessage(), uee);
            }
            
            ActionEvent paraEvent = new ActionEvent(editor, ActionEvent.ACTION_PERFORMED, "ParaInsertAction");
            generator.actionPerformed(paraEvent);            
        }
    }
    
    private void appendTabStop(StringBuffer tabText, TocEntry entry, StyleSheet styles)
    {    
        // Integer.MIN_VALUE from computeTabPosition means no left tab, so nothing is appended in
        // that case.
        int tabStop = computeTabPosition(entry, styles);
        
        if (tabStop > Integer.MIN_VALUE)
        {
            tabText.append("<w:tab w:val=\"left\" w:pos=\"" + tabStop + "\" />");
        }
    }
    
    private int computeTabPosition(TocEntry entry, StyleSheet styles)
    {
        // Integer.MIN_VALUE is the no-tab result, returned for entries without list label text.
        int leftTabStop = Integer.MIN_VALUE;
    
        if ((entry.label != null) && (entry.label.getText() != null))
        {
            int wFirstLineIndent = 0;
            int wRightIndent = 0;
            int baseTabStop = 200;
            int labelWidth = 0;
            String szStyle = "toc " + entry.level; //$NON-NLS-1$
    
            Font font;
            FontMetrics fontmetrics;
            StyleRef styleRef = styles.getStyle(szStyle);
            
            // With a label but no matching "toc N" style, the tab stays at the base value of 200.
            leftTabStop = baseTabStop;
            
            if (styleRef != null)
            {
                wFirstLineIndent = SectionUtils.getFirstLineIndent(styleRef, styles, LookupScope.Option, LookupFlag.True);
                wRightIndent = SectionUtils.getRightIndent(styleRef, styles, LookupScope.Option, LookupFlag.True); 

                int style = 0;
                style |= (SectionUtils.isBold(styleRef, LookupScope.Option, LookupFlag.True) ? Font.BOLD : 0);
                style |= (SectionUtils.isItalic(styleRef, LookupScope.Option, LookupFlag.True) ? Font.ITALIC : 0);
                
                font = new Font(SectionUtils.getFontName(styleRef, LookupScope.Option, LookupFlag.True), style, SectionUtils.getFontSize(styleRef, LookupScope.Option, LookupFlag.True));

                fontmetrics = FontManager.getFontMetrics(font);                
                
                int charType = FontManager.getFontInfo(fontmetrics.getFont().getFamily()).getCharType();      
                labelWidth = (int)TextMetrics.stringWidth(fontmetrics, entry.label.getText(), null, charType);
                
                // With the style, the tab is the base plus the label width in the style's bold,
                // italic, family and size, plus the style's first-line and right indents. Example:
                // a label measuring 30 with indents 0 and 10 gives 200 + 30 + 10 = 240.
                leftTabStop = baseTabStop + labelWidth + (wFirstLineIndent + wRightIndent);
            }
        }
    
        return leftTabStop;
    }
    
    
    private void applyTabStop(WriteEditorPane editor, Element paraElement, TocEntry entry, StyleSheet tocStyle)
    {                
        // The tab stops are read from, and written back to, the object held in the paragraph's
        // STYLE property rather than to the paragraph itself.
        SectionProperties styleRef = (SectionProperties)paraElement.getProperties().get(SectionUtils.STYLE, LookupScope.Option, LookupFlag.True);
                                    
        TabStops tabStops = SectionUtils.getParagraphFormat(styleRef, tocStyle, LookupScope.Option, LookupFlag.True).getTabStops();                    
                     
        // Adds a left tab for the list label when there is one, then always adds a right tab with
        // the configured leader at the column width.
        int tabStop = computeTabPosition(entry, tocStyle);
        
        if (tabStop > Integer.MIN_VALUE)
        {
            TabStop leftTabStop = new TabStop(0, tabStop);
            tabStops.add(leftTabStop);
        }
        
        // right tab stop
        TabStop rightTabStop = new TabStop(TabStop.RIGHT, getColumnWidth(editor), TAB_LEADER_INDEX);
        tabStops.add(rightTabStop);
        
        SectionUtils.setTabStops(styleRef, tabStops);
    }
    
    private TocEntry createEntry(WriteEditorPane editor, Element element, boolean bUseCache)
    {
        StringBuffer entryText = new StringBuffer();
       
        StyleSource sty = getDocument().getStyleSheet();
        ListLabel list = SectionUtils.getListLabel(element.getProperties(), sty, LookupScope.Option, LookupFlag.True);
        // A numbered paragraph keeps its label text, XML-encoded, followed by a tab run.
        if (list != null) // if there is a label, <w:r>label</w:r><w:r><w:tab /></w:r>
        {   
            //add label
            entryText.append("<w:r><w:t>"+ XmlEncoder.encode(list.getText()) + "</w:t></w:r>");
            entryText.append("<w:r><w:tab /></w:r>");
        }        
        
        /** Extract the text from the paragraph **/     
        try
        {
            int bcStart = element.getStart();
            int bcEnd = element.getEnd();
        
            // The field's own span; when a paragraph contains it, that part is left out of the
            // exported entry text.
            int tocStart = range.getStartOffset();
            int tocEnd = range.getEndOffset();
            
            XMLDocument document =(XMLDocument) element.getOwnerDocument();
            
            PositionRange range1 = new PositionRange();
            PositionRange range2 = new PositionRange();
            DocumentRange[] ranges = null;
            
            // Example: a paragraph from 100 to 200 that holds the field from 120 to 150 is
            // exported as 100–120 and 150–200. If the field starts at 100, only 150–200 is
            // exported.
            if ( bcStart <= tocStart && bcEnd >= tocEnd )
            {
                if (bcStart == tocStart)
                {                    
                    range1.start = document.createPosition(tocEnd);
                    range1.end = document.createPosition(bcEnd);
                    ranges = new DocumentRange[] { range1 };
                    DebugLog.log(LogCategory.WRITE, "range1=" + range1);
                }
                else if (bcEnd == tocEnd)
                {
                    range1.start = document.createPosition(bcStart);
                    range1.end = document.createPosition(tocStart);
                    ranges = new DocumentRange[] { range1 };
                    DebugLog.log(LogCategory.WRITE, "range1=" + range1);
                }
                else
                {                    
                    range1.start = document.createPosition(bcStart);
                    range1.end = document.createPosition(tocStart);          
                    
                    range2.start = document.createPosition(tocEnd);
                    range2.end = document.createPosition(bcEnd);                     
                    ranges = new DocumentRange[] { range1, range2 };
                    DebugLog.log(LogCategory.WRITE, "range1=" + range1);
                    DebugLog.log(LogCategory.WRITE, "range2=" + range2);

                }
            }
            else
            {
                range1.start = document.createPosition(bcStart);
                range1.end = document.createPosition(bcEnd);
                ranges = new DocumentRange[] { range1 };
            }
            
            StringWriter stringWriter = new StringWriter();            
            // The selected ranges are exported as XML, re-read through the XML model reader, and
            // written out again before DOM parsing.
            com.tf.write.XmlExporter exporter = com.tf.write.XmlExporter.create(stringWriter, document, ranges, true);
            
            exporter.export();            
            stringWriter.flush();         
            
            com.tf.writefilter.xmlmodel.XmlModelReader reader = com.tf.write.XmlReaderFactory.createReader();
            
            com.tf.io.RandomInput istr = new com.tf.io.ByteArrayRandomInput(stringWriter.toString().getBytes());                      
            reader.read(istr, null, null);
              
            ByteArrayOutputStream rewritten = new ByteArrayOutputStream();            
            
            reader.getModel().writeTo(com.tf.io.xml.XmlWriterFactory.create(rewritten));              
            rewritten.flush();      
                                        
            ByteArrayInputStream rewrittenIn = new ByteArrayInputStream(rewritten.toByteArray());            
                            
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // External entity resolution is switched off. If the parser rejects either feature,
            // the exception is ignored and parsing continues.
            factory.setNamespaceAware(false);
            // the generated XML needs no external entities
            try
            {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }
            catch (ParserConfigurationException pce)
            {
            }
            DocumentBuilder parser;            
            Document entryDoc = null; 
            parser = factory.newDocumentBuilder();
            entryDoc = parser.parse(rewrittenIn);
            XPath xPath =  XPathFactory.newInstance().newXPath();                                    
            // Takes the first paragraph under a section, or else the first paragraph directly
            // under the body.
            Node node = (Node)xPath.evaluate("wordDocument/body/sect/p", entryDoc, XPathConstants.NODE);
            
            if( node == null ){
            	
            	node = (Node)xPath.evaluate("wordDocument/body/p", entryDoc, XPathConstants.NODE);
            }
            	
            StringBuffer sb = new StringBuffer();
            NodeList nodeList = node.getChildNodes();
            Node childNode;
            // Only direct run children are copied, together with runs nested inside annotations
            // whose type is Insertion. Other children, including annotations of other types, are
            // dropped from the entry text.
            for(int i=0;i<nodeList.getLength();i++){
            	childNode = nodeList.item(i);
            	if( childNode.getNodeName().equals("w:r") ){            		
            		appendNodeXml(childNode, sb);
            	}else if(childNode.getNodeName().equals(XML.Tag.ANNOTATION.getQName()) ){
            		if( childNode.getAttributes().getNamedItem(XML.Tag.TYPE.getQName()).getNodeValue().
            				equals(AnnotationType.Insertion.toString()) ){
            			
            			appendEntryNodes(childNode, sb);
            		}
            	}
            }
            
            entryText.append(sb.toString());
            
            rewrittenIn.close();
            stringWriter.close();
            rewritten.close();
            istr.dispose();           
        }
        catch (Exception e)
        {
            // Any failure in extraction is logged, and the entry is still built from its label and
            // page-number parts.
            DebugLog.error(LogCategory.WRITE, e.getMessage(), e);
        }
        /** end extract **/
        
        String separator = getPageNumberText(editor, bUseCache);
        
        // Without \n and without a \p separator, a tab run precedes the page number. A non-empty
        // separator is escaped and emitted as a one-character run. An empty separator becomes a
        // single space. With \n and no separator, nothing is added here.
        if (!switches.hasSwitch(SWITCH_N) && separator == null)
        {
            // append tab
            entryText.append("<w:r><w:tab /></w:r>"); //$NON-NLS-1$
        }
        else if (separator != null && separator.length() > 0)
        {
            // append separator
            separator = XmlUtil.escape(separator);
            entryText.append("<w:r><w:t>" + separator + "</w:t>"+"</w:r>"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        else if (separator != null && separator.length() == 0)
        {
            entryText.append("<w:r><w:t> </w:t></w:r>");
        }        

        // The page number is emitted as a PAGEREF field with \h that names the bookmark placed on
        // the source paragraph. It consists of begin, instruction and end runs only.
        if (!switches.hasSwitch(SWITCH_N))
        {
            // append begin fldChar
            entryText.append("<w:r><w:fldChar w:fldCharType=\"begin\"></w:fldChar>"+"</w:r>");

            // append instrText
            entryText.append("<w:r><w:instrText>PAGEREF " + findBookmarkName(element) + " \\"+SWITCH_H + "</w:instrText>"+"</w:r>");
            
            // append end fldChar
            entryText.append("<w:r><w:fldChar w:fldCharType=\"end\" />"+"</w:r>");
        }
        
        // The level chosen here selects the "toc N" style and tab position when the entry is
        // inserted.
        int tocLvl = getTocLevel(element);
        return new TocEntry(entryText.toString(), tocLvl, list);
    }

    /**
     * Serialises a DOM node back into markup text. Element and attribute names are kept as parsed,
     * and attribute values and text are encoded.
     */
    private void appendNodeXml(Node node, StringBuffer sb){
    	int type = node.getNodeType();
        NodeList childNodes = node.getChildNodes();
        NamedNodeMap nnm;
        
        // Annotation, footnote, endnote, field-character and instruction-text elements are skipped
        // together with everything inside them, so none of their text reaches the entry.
        if( !node.getNodeName().equals(XML.Tag.ANNOTATION.getQName()) &&
        		!node.getNodeName().equals(XML.Tag.FOOTNOTE.getQName()) && 
        		!node.getNodeName().equals(XML.Tag.ENDNOTE.getQName()) &&
        		!node.getNodeName().equals(XML.Tag.FIELD_CHAR.getQName()) &&
        		!node.getNodeName().equals(XML.Tag.INSTR_TEXT.getQName()) )
        {        
	        if( type == Node.ELEMENT_NODE ){
		        sb.append("<"+node.getNodeName());
		        nnm = node.getAttributes();
		        
		        for(int i=0;i < nnm.getLength();i++){
		        	sb.append(" "+nnm.item(i).getNodeName()+"=\""+XmlEncoder.encode(nnm.item(i).getNodeValue())+"\"");
		        }
		        
		        // An element with no children is written self-closing; otherwise its children
		        // follow and a closing tag is added after them.
		        if(childNodes.getLength() > 0 ){
		        	sb.append(">");
		        }else{
		        	sb.append("/>");
		        }
		        
	        }else if(type == Node.TEXT_NODE){
	        	
	        	sb.append(XmlEncoder.encode(node.getNodeValue()));
	        }

	        for(int j=0;j<childNodes.getLength();j++){
	        	appendNodeXml(childNodes.item(j), sb);
	        }
	        
	        if( type == Node.ELEMENT_NODE && childNodes.getLength() > 0  ){// end tag
	        	sb.append("</"+node.getNodeName()+">");
	        }   
        }
    }
    
    /**
     * Descends through any nesting and copies each run it meets with appendNodeXml, without
     * looking for further runs inside a copied run.
     */
    private void appendEntryNodes(Node node, StringBuffer sb){
    	
        Node child;
        NodeList childNodes = node.getChildNodes();
        
        for(int i=0;i<childNodes.getLength();i++){
        	
        	child = childNodes.item(i);
        	if(child.getNodeName().equals(XML.Tag.RUN.getQName())){
        		appendNodeXml(child, sb);
        	}else {
        		appendEntryNodes(child, sb);
        	}
        }
    }
    
    
    /**
     * Returns null without \p, without a \p argument, or when the argument evaluates to null.
     * Otherwise only the first character is kept. Example: "..." becomes ".", and an empty result
     * stays "".
     */
    private String getPageNumberText(WriteEditorPane editor, boolean bUseCache)
    {
        String separator = null;
    
        if (switches.hasSwitch(SWITCH_P))
        {
            Field field = switches.getSwitch(SWITCH_P).getArgument();

            if (field != null)
            {
                try
                {
                    separator = field.getResult(editor, bUseCache);
                    
                    if ( separator == null )
                        return null;
                        
                    separator = (separator.length()==0) ? "" : separator.charAt(0)+"";
                    
                }
                catch (FieldException e)
                {
                    // If evaluation fails, the first character of the exception message is used as
                    // the separator.
                    separator = e.getMessage().charAt(0)+"";
                }
            }
        }
        
        return separator;
    }
    
    private void addBookmarks(WriteEditorPane editor, boolean bUseCache) throws FieldException
    {
        XMLDocument doc = getDocument();
        Element element;
        OffsetRange entryRange = null;
        int i;
        int count = 0;

        entryRange = getEntryRange(editor, bUseCache);
        
        // Add Bookmark for each TOC entry for page numbering
        for (i = entryRange.end; i >= entryRange.start;)
        {
            element = doc.getElement(i, XML.Tag.PARAGRAPH);

            if (element != null)
            {
                if (isTocEntry(editor, element))
                {
                    addBookmark(editor, element);
                    count++;
                }
                i = element.getStart() - 1;
            }
            else
            {
                i--;
            }
        }
        // With no qualifying paragraph the rebuild aborts with NO_ENTRIES, before the old result
        // is deleted.
        if (count == 0)
        {
            throw new FieldException(1, FieldException.NO_ENTRIES);
        }
    }

    private void addBookmark(WriteEditorPane editor, Element paragraph)
    {
        String bookmark = null;
        int i = paragraph.getStart();
        XMLDocument doc = getDocument();
        Element element = null;
        boolean createBookmark;

        createBookmark = true;

        // Checks every offset of the paragraph for an annotation. If its name is already the
        // target of one of this field's active PageRef child fields, that name is reused and no
        // new bookmark is made.
        for (; i < paragraph.getEnd(); i++)
        {
            element = doc.getElement(i, XML.Tag.ANNOTATION);
            if (element != null)
            {
                // reuse a bookmark already referenced by a PAGEREF field
                bookmark = (String)element.getProperties().get(AnnotationKeys.NAME, LookupScope.ItselfOrFinal, LookupFlag.False);
                if (bookmark != null && isPageRefField(editor, bookmark))
                {
                    createBookmark = false;
                    break;
                }
            }
        }

        if (createBookmark)
        {
            int headingStart = paragraph.getStart();
            int headingEnd = paragraph.getEnd();

            // do not start the bookmark on a leading run of kind 4
            if (SectionUtils.getRunKind(doc.getElement(headingStart, XML.Tag.RUN).getProperties()) == 4)
                headingStart++;

            {
                BookmarkManager manager = new BookmarkManager(doc);
                bookmark = nextBookmarkName();

                // The new bookmark covers the paragraph from headingStart to its end minus one.
                manager.add(editor, bookmark, headingStart, headingEnd - 1);
            }
        }
        // Reused and new names are both recorded, so findBookmarkName can pick them out when the
        // PAGEREF runs are built.
        tocBookmarks.add(bookmark);
    }
    
    private boolean isTocEntry(WriteEditorPane editor, Element element)
    {
        boolean isTocEntry = true;

        /** exclude if the entry lies within TOC field code **/
        if (element.getStart() >= range.getStartOffset() && element.getEnd() < range.getEndOffset())
        {
            return false;
        }
        
        if(switches.hasSwitch(SWITCH_U))
        {
            isTocEntry = false;
            int lvlN =SectionUtils.getOutlineLevel(element.getProperties(), LookupScope.Option, LookupFlag.True) +1 ;
            if( minLevel <= lvlN && maxLevel >= lvlN ){
               if(hasEntryText(element)) return true;
            }
        }
        if(switches.hasSwitch(SWITCH_T))
        {
            isTocEntry  = false;
            if( levelFilter!=null && levelFilter.contains(element)) {
               if(hasEntryText(element)) return true;
            }
        }
        if(switches.hasSwitch(SWITCH_O))
        {
            isTocEntry  = false;
            int lvlN =SectionUtils.getHeadingLevel( (StyleRef)element.getProperties().get(SectionUtils.STYLE, LookupScope.Option, LookupFlag.True) );
            if( minLevel <= lvlN && maxLevel >= lvlN ) {
               if(hasEntryText(element)) return true;
            }
        }
        
        // check default
        if(isTocEntry){            
            // With none of those switches, a paragraph qualifies when its style has an outline
            // level of 0 or more and it holds text.
            AttributeMap props = (AttributeMap)element.getProperties().get(SectionUtils.STYLE, LookupScope.Option, LookupFlag.True);    
            
            if(props!=null && 
	        		SectionUtils.getOutlineLevel(props, LookupScope.Option, LookupFlag.True) >= 0 ) {
              if(hasEntryText(element)) return true;
            }
        }
        return false;
    }
    
    private static boolean hasEntryText(Element element)
    {
        Element leaf;

        // if section belong to HeaderSet, don't consider
        if ( element.getParent().getTagName().equals(XML.Tag.HEADER_SET.getQName()) )
            return false;        

        XMLDocument doc = (XMLDocument)element.getOwnerDocument();
        int i = 0;

        for (i = element.getStart(); i < element.getEnd();)
        {
            // Walks the paragraph leaf by leaf. Leaves inside a header set are skipped to the end
            // of their parent, and any field run is treated as kind 9 whatever its stored kind.
            leaf = doc.getLeafElement(i);
            int runKind = SectionUtils.getRunKind(leaf.getProperties());
            if ( SectionUtils.isFieldRun(leaf.getProperties()) )
                runKind = 9;
            
            if (leaf.getParent().getTagName().equals(XML.Tag.HEADER_SET.getQName())) {
                i = leaf.getParent().getEnd();
                continue;
            }
            
            if ( runKind == 3) // == 3 text content run
            {
                return true;
            }
            else if ( runKind == 0 && leaf.getEnd() - leaf.getStart() > 0) // == 0 text content run
            {
                return true;
            }
           
            if ( runKind == 9) // == 9 dynamic script ( field run)
            {
                // A field run counts as text if the field can be built and has a date value or a
                // non-empty result text. Either way, scanning resumes at the end of the field's
                // span.
                FieldSpan r = FieldBase.findFieldSpan(leaf.getStart(), doc);
                if ( r == null )
                {
                    i = leaf.getEnd();
                    continue;
                }
                
                Field field;
                try
                {                    
                    field = Field.create(new FieldCode(r, doc), doc, null);
                    if ( field!=null ){
                        FieldBase fieldBase = (FieldBase)field;
                        if ( fieldBase instanceof DateTimeField ){
                            DateTimeField dateField = (DateTimeField) fieldBase;
                            if ( dateField.getDateValue() != null )
                                return true;
                        }
                        if ( fieldBase.getResultText() != null && fieldBase.getResultText().length()>0 )
                            return true;
                    }
                }
                catch (ModelException e)
                {
                    DebugLog.error(LogCategory.WRITE, e.getMessage(), e);
                }
                catch (FieldException e)
                {
                    DebugLog.error(LogCategory.WRITE, e.getMessage(), e);
                }
                i = r.end;
            }
            else
            {
                i = leaf.getEnd();                
            }
        }

        return false;
    }
    
    /*
     * Returns an unused bookmark name of the form "_Toc<number>".
     */
    private String nextBookmarkName()
    {
        // Advances the shared counter until the name is unused. Example: if the counter is 42 and
        // "_Toc42" exists, "_Toc43" is returned and the counter ends at 44.
        BookmarkManager manager = new BookmarkManager(getDocument());
    
        for (;;)
        {
            String name = BOOKMARK_PREFIX + (bookmarkCounter++);
    
            if (!manager.exists(name))
                return name;
        }
    }
    
    /** 
     * Records the field error, shows it and returns its message.
     */
    private String handleError(WriteEditorPane editor, FieldException e)
    {
        // The stored error, not the argument, supplies the message that is shown and returned.
        setError(e);
        showError(editor, getError().getMessage(), getErrorType());
        return getError().getMessage();
    }
    
    private boolean isPageRefField(WriteEditorPane editor, String name){

        Field field;
        // Only active child fields whose name is "PageRef" are checked, and their bookmark names
        // are compared case-insensitively.
        for (int i = 0; i < childFields.size(); i++)
        {
            field = (Field)childFields.get(i);

            if (field != null && field.isActive() && field.getName().equals("PageRef") ) //$NON-NLS-1$
            {
            	if( name.equalsIgnoreCase(((PageRefField)field).getBookmarkName(editor)) )
            		return true;
            }
        }    
        
        return false;
    }
    
    private String findBookmarkName(Element elem)
    {
        int st = elem.getStart();
        Element annotation = null;
        XMLDocument doc = getDocument();

        String bookmarkName = null;

        // Returns the first bookmark-start annotation in the paragraph whose name this rebuild
        // recorded, or null if there is none.
        for (int i = st; i < elem.getEnd(); i++)
        {
            annotation = doc.getElement(i, XML.Tag.ANNOTATION);

            if (annotation != null)
            {
                String type = (String)annotation.getProperties().get(AnnotationKeys.TYPE, LookupScope.ItselfOrFinal, LookupFlag.False);
                bookmarkName = (String)annotation.getProperties().get(AnnotationKeys.NAME, LookupScope.ItselfOrFinal, LookupFlag.False);

                if (type != null && type.equalsIgnoreCase("Word.Bookmark.Start"))
                {
                	if(tocBookmarks.contains(bookmarkName))
                		return bookmarkName;
                }
            }
        }
        
        return null;
    }

    
    
    private int getTocLevel(Element element)
    {
        StyleRef styleRef = null;
        AttributeMap props = null;
        int level = 0;
        
        /**
         * custom TOC style first because it has the highest precedence
         */
        if (switches.hasSwitch(SWITCH_T) && levelFilter != null && levelFilter.contains(element))
        {
            level = levelFilter.getLevel(element);
        }
        else
        {
            if (switches.hasSwitch(SWITCH_U))
            {
                styleRef = (StyleRef)element.getProperties().get(SectionUtils.STYLE, LookupScope.Option, LookupFlag.True);
                if ( styleRef != null && SectionUtils.isHeadingStyle(styleRef)) {
                    int tocLvl = SectionUtils.getHeadingLevel(styleRef);
                    if (1 <= tocLvl && tocLvl <= 9){
                        level = tocLvl;
                    }                    
                }else{
                	
                	props = element.getProperties();
                    if( SectionUtils.getOutlineLevel(props, LookupScope.Option, LookupFlag.True) >= 0 )
                    	level = SectionUtils.getOutlineLevel(props, LookupScope.Option, LookupFlag.True)+1 ;
                	
                }
                
            }

            // If no level was found yet, the paragraph style decides. No style gives 1, a heading
            // style gives its level when it is from 1 to 9 and otherwise 1, and any other style
            // gives its outline level plus one, or 1 when that is negative. Example: a style with
            // outline level 2 gives level 3.
            if (level == 0)
            {
             
                styleRef = (StyleRef)element.getProperties().get(SectionUtils.STYLE, LookupScope.Option, LookupFlag.True);

                if ( styleRef == null) {
                                                
                    level = 1;
                }
                else if (SectionUtils.isHeadingStyle(styleRef)){
                
                    int tocLvl = SectionUtils.getHeadingLevel(styleRef);
                    
                    if (1 <= tocLvl && tocLvl <= 9){
                        level = tocLvl;    
                    }
                    else{
                        level = 1;
                    }
                }else{
                    
                    int tocLvl = SectionUtils.getOutlineLevel(styleRef, LookupScope.Option, LookupFlag.True);
                    if(tocLvl >= 0){
                    	level = tocLvl+1;
                    }
                    else{
                        level = 1;
                    }
                }
            }
        }
        
        return level;
    }

    private boolean isSameElement(FieldMark mark1, FieldMark mark2)
    {
        XMLDocument doc = getDocument();
        int pos1 = getMarkOffset(mark1, doc);
        int pos2 = getMarkOffset(mark2, doc);

        Element element1;
        Element element2;
        
        // A mark that cannot be located, shown by a negative offset, makes the answer false.
        if ((pos1 < 0) || (pos2 < 0))
        {
            return false;
        }
        else
        {
            element1 = doc.getElement(pos1, XML.Tag.PARAGRAPH);
            element2 = doc.getElement(pos2, XML.Tag.PARAGRAPH);
        }

        // True only when both offsets resolve to the same paragraph element.
        if ((element1 != null) && (element2 != null) && (element1.equals(element2)))
            return true;
        else
            return false;
    }
    
    private int getColumnWidth(WriteEditorPane editor)
    {
        // Column width of the layout at the field start; it positions the right-aligned
        // page-number tab.
        return editor.getViewLayout().getColumnWidth(getFieldStart());
    }
    
    @Override
    protected SwitchDefinitions getSwitchDefinitions()
    {
        // Returns the shared KEYS table built once in the static initialiser.
        return KEYS;
    }
}
