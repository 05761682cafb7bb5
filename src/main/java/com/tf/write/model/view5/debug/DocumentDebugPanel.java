/*
 * Draws the editor's model document as a debug diagram: each element of the element tree is a
 * horizontal span over its offsets, one row per tree depth, above a row of character cells with
 * one cell per document offset. The panel listens to its editor component's model document, to
 * that component's "document" property, and to its own mouse and wheel events. Model changes,
 * layout events, mouse moves and wheel turns end in updateSize, which recomputes the tree depth
 * and the preferred size and then repaints. Painting records the element under the mouse, and a
 * popup trigger turns that element and its ancestors into nested attribute menus built recursively
 * by addAttributes. A left click in the character row fires a ColumnSelectionEvent to the
 * registered LayoutListeners.
 */
package com.tf.write.model.view5.debug;

import com.tf.drawing.DrawingShape;
import com.tf.drawing.GroupShape;
import com.tf.drawing.vml.CoreAttributes;
import com.tf.drawing.vml.ShapeAttributes;
import com.tf.drawing.vml.VmlFill;
import com.tf.drawing.vml.VmlStroke;
import com.tf.drawing.vml.VmlTextBox;
import com.tf.write.EditorComponent;
import com.tf.write.SelectionOwner;
import com.tf.write.model.BorderSet;
import com.tf.write.model.Element;
import com.tf.write.model.ElementTreeIterator;
import com.tf.write.model.GroupBorderSet;
import com.tf.write.model.ListDefinition;
import com.tf.write.model.ListLevel;
import com.tf.write.model.ListProperties;
import com.tf.write.model.ModelAttributes;
import com.tf.write.model.ModelDocument;
import com.tf.write.model.ModelLocationException;
import com.tf.write.model.NamedStyle;
import com.tf.write.model.ParagraphProperties;
import com.tf.write.model.ResolveMode;
import com.tf.write.model.SectionUtils;
import com.tf.write.model.StyleRef;
import com.tf.write.model.StyleTable;
import com.tf.write.model.TextContent;
import com.tf.write.model.TextDocument;
import com.tf.write.model.TextRange;
import com.tf.write.model.TextSegment;
import com.tf.write.model.TriState;
import com.tf.write.model.WriteEditorPane;
import com.tf.write.model.XML;
import com.tf.write.model.XMLDocument;
import com.tf.write.model.event.LayoutEvent;
import com.tf.write.model.event.LayoutListener;
import com.tf.write.model.event.ModelDocumentEvent;
import com.tf.write.model.event.ModelDocumentListener;
import com.tf.write.model.view5.format.ShapeDescriber;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public class DocumentDebugPanel extends JPanel
  implements PropertyChangeListener, ModelDocumentListener, LayoutListener, MouseListener, MouseMotionListener, MouseWheelListener
{
  private static final Color GREEN = new Color(0, 128, 0);

  /**
   * Colour for each tree depth, picked by depth modulo the 11 entries. Index 0 is null, and depths
   * 6 to 10 reuse the colours of depths 1 to 5, so depth 6 is black like depth 1.
   */
  static Color[] levelColors = { null, Color.black, Color.magenta, GREEN, Color.blue, Color.red, Color.black, Color.magenta, GREEN, Color.blue, Color.red };
  /**
   * largeFont draws the character glyph in each cell. smallFont draws the character code and the
   * offset number under it.
   */
  private static final Font largeFont = new Font("Dialog", Font.PLAIN, 12);
  private static final Font smallFont = new Font("Dialog", Font.PLAIN, 9);

  /**
   * Pixel width of one offset cell, and also the height of the character row. It is per instance
   * and changed by wheel zoom.
   */
  int cellSize = 30;
  static int leftMargin = 10; static final int defaultPadding = 10;
  static int topMargin = 10; static final int basePadding = 10;

  /**
   * Static, so it is shared by every panel, while cellSize belongs to each instance. The wheel
   * handler changes both.
   */
  static int rowHeight = 30;

  /**
   * Deepest row used by the tree, with leaves counted one row below their parent. The character
   * row sits at row maxDepth + 1. It is recomputed only in updateSize.
   */
  int maxDepth = 0;
  /**
   * Last mouse position from mouseMoved. paintElement uses it for the hover test, and the popup
   * menu is shown at this spot rather than at the press point.
   */
  int mouseX = 0; int mouseY = 0;

  TextContent textModel;
  JPopupMenu popupMenu;
  /**
   * Set during painting to the last painted element whose box holds the mouse. It is not cleared
   * when the mouse leaves every box, so the popup keeps using the previous element.
   */
  Element hoveredElement;

  EditorComponent documentComponent = null;
  int pressX;
  int pressY;
  /**
   * Net number of zoom-in wheel steps. It is floored at 0, so zoom-out steps past the number of
   * zoom-in steps leave the sizes unchanged.
   */
  int zoomLevel = 0;

  /**
   * The component must be both an EditorComponent and a JComponent, or the cast fails. The text
   * model is set only for a TextDocument; otherwise textModel stays null and paintColumnGrid draws
   * no characters.
   */
  public DocumentDebugPanel(JComponent component) {
    this.documentComponent = ((EditorComponent)component);

    ModelDocument document = this.documentComponent.getModelDocument();
    // Document events and "document" property changes both end in updateSize, so the diagram
    // follows edits and document swaps.
    document.addDocumentListener(this);
    component.addPropertyChangeListener(this);

    if ((component instanceof WriteEditorPane)) {
      ((WriteEditorPane)component).setEditorContainer(this);
    }

    if ((document instanceof TextDocument)) {
      setTextModel(((TextDocument)document).getTextContent());
    }
    addMouseListener(this);
    addMouseMotionListener(this);
    addMouseWheelListener(this);
  }

  public EditorComponent getDocumentComponent() {
    return this.documentComponent;
  }

  /**
   * Moves every listener registration from the old component to the new one. Returning early for
   * the same instance avoids adding the listeners twice. textModel is not changed here.
   */
  public void setDocumentComponent(JComponent component) {
    if (this.documentComponent == component) {
      return;
    }
    if (this.documentComponent != null) {
      this.documentComponent.getModelDocument().removeDocumentListener(this);
      ((JComponent)this.documentComponent).removePropertyChangeListener(this);

      if ((this.documentComponent instanceof WriteEditorPane)) {
        ((WriteEditorPane)this.documentComponent).removeEditorContainer(this);
      }
    }
    this.documentComponent = ((EditorComponent)component);
    if (component != null) {
      this.documentComponent.getModelDocument().addDocumentListener(this);
      ((JComponent)this.documentComponent).addPropertyChangeListener(this);

      if ((this.documentComponent instanceof WriteEditorPane))
        ((WriteEditorPane)this.documentComponent).setEditorContainer(this);
    }
  }

  public void setTextModel(TextContent textModel) {
    this.textModel = textModel;
  }

  public void scrollToColumn(int column) {
    // The target rectangle is two cells wide and starts one cell left of the column. With cellSize
    // 30 and column 5, x = 10 + 150 - 30 = 130 and the width is 60. It uses maxDepth from before
    // the updateSize call below.
    scrollRectToVisible(new Rectangle(leftMargin + this.cellSize * column - this.cellSize, topMargin + rowHeight * this.maxDepth + this.cellSize, 2 * this.cellSize, this.cellSize));

    updateSize();
  }

  /**
   * Counts a leaf one level deeper than its iterator depth, the same shift that paintComponent
   * applies. For example, a leaf at iterator depth 2 counts as 3. The result is the row index of
   * the deepest span.
   */
  int computeMaxDepth(Element root) {
    Element element = null;
    int depth = 0;

    ElementTreeIterator iterator = new ElementTreeIterator(root);
    while ((element = iterator.next()) != null)
      depth = Math.max(element.isLeaf() ? iterator.getDepth() + 1 : iterator.getDepth(), depth);
    return depth;
  }

  @Override
  public void paintComponent(Graphics graphics) {
    super.paintComponent(graphics);

    // Repaints every element on each paint, so the cost grows with the size of the tree.
    ElementTreeIterator iterator = new ElementTreeIterator(getDocumentComponent().getModelDocument().getRootElement());

    Element element = null;
    while ((element = iterator.next()) != null) {
      // This leaf shift must match computeMaxDepth, or leaf spans would not line up with the rows
      // that maxDepth and the grid position assume.
      int depth = element.isLeaf() ? iterator.getDepth() + 1 : iterator.getDepth();

      paintElement(graphics, element, depth);
    }

    // The grid is painted after the tree so that the selection and caret outlines sit on top of
    // the leaf drop lines.
    paintColumnGrid(graphics);
  }

  // Draws the row of character cells below the element tree, with the selection ranges and the caret range.
  void paintColumnGrid(Graphics graphics)
  {
    int start = getDocumentComponent().getModelDocument().getRootElement().getStartOffset();
    int end = getDocumentComponent().getModelDocument().getRootElement().getEndOffset();
    // Worked example with start 0, end 5, cellSize 30: left = 10, span = 4, right = 130. The
    // horizontal lines run to right + cellSize = 160, which covers 5 cells.
    int left = start * this.cellSize + leftMargin;
    int span = end - start - 1;
    int right = left + span * this.cellSize;

    // The row just below the deepest tree row. mousePressed uses the same formula to detect clicks
    // in this row.
    int top = (this.maxDepth + 1) * rowHeight + topMargin;

    graphics.drawLine(left, top, right + this.cellSize, top);
    graphics.drawLine(left, top + this.cellSize, right + this.cellSize, top + this.cellSize);

    // The loop is inclusive of end, so end - start + 1 separators bound end - start cells.
    for (int offset = start; offset <= end; offset++) {
      int x = offset * this.cellSize + leftMargin;
      graphics.drawLine(x, top, x, top + this.cellSize);
    }

    TextRange[] ranges = null;

    Color oldColor = graphics.getColor();

    graphics.setColor(Color.ORANGE);
    // Selection ranges are drawn only for a WriteEditorPane. Each outline starts 1px left of its
    // first cell and is length * cellSize + 1 wide. For example, range 2..4 gives a rectangle at x
    // 69 with width 61.
    if ((this.documentComponent instanceof WriteEditorPane)) {
      ranges = ((WriteEditorPane)this.documentComponent).getSelectionSet().getRanges();

      for (int index = 0; index < ranges.length; index++) {
        int rangeStart = ranges[index].getStart();
        int rangeEnd = ranges[index].getEnd();
        int x = rangeStart * this.cellSize + leftMargin;
        graphics.drawRect(x - 1, top, x + (rangeEnd - rangeStart) * this.cellSize - x + 1, this.cellSize);
      }

    }

    // Unconditional cast: the editor component must also implement SelectionOwner. The caret range
    // is drawn in cyan after the selections, so it covers them where they overlap.
    int caretStart = ((SelectionOwner)this.documentComponent).getSelectionStartOffset();
    int caretEnd = ((SelectionOwner)this.documentComponent).getSelectionEndOffset();

    graphics.setColor(Color.CYAN);
    int caretX = caretStart * this.cellSize + leftMargin;
    graphics.drawRect(caretX - 1, top, caretX + (caretEnd - caretStart) * this.cellSize - caretX + 1, this.cellSize);

    graphics.setColor(oldColor);

    Rectangle visibleRect = getVisibleRect();
    // One extra column covers a partly visible cell at the right edge. Integer division truncates
    // toward zero, so a visible x of 0 gives firstColumn (0 - 10) / 30 = 0, and visible x 310 with
    // width 600 gives firstColumn 10 and 21 columns.
    int visibleColumns = visibleRect.width / this.cellSize + 1;
    int firstColumn = (visibleRect.x - leftMargin) / this.cellSize;

    if (this.textModel != null)
      paintCharacters(graphics, left, top, visibleColumns, firstColumn);
  }

  /**
   * Draws up to count characters starting at offset column. The x position adds column * cellSize
   * to left, which puts each label in the right cell only when the root starts at offset 0.
   */
  void paintCharacters(Graphics graphics, int left, int top, int count, int column)
  {
    TextSegment segment = new TextSegment();
    try
    {
      // Clamped to end at length + 1 so that the final offset past the text is also shown. Any
      // ModelLocationException skips all character labels for this paint.
      this.textModel.getChars(column, Math.min(getDocumentComponent().getModelDocument().getLength() + 1 - column, count), segment);
    } catch (ModelLocationException e) {
      segment = null;
    }
    if (segment != null) {
      int current;

      // Loop of the do-while form: the current character is drawn before next() is checked, and
      // the loop ends when next() returns DONE.
      segment.first();
      while (true) {
        current = segment.current();
        graphics.setFont(largeFont);

        graphics.setColor(Color.blue);

        // Glyph position inside the cell: 1/8 of a cell from the left and half a cell down from
        // the top.
        graphics.drawString(escapeChar(current), left + column * this.cellSize + this.cellSize * 1 / 8, top + this.cellSize * 2 / 4);

        graphics.setFont(smallFont);

        // Control codes below 32 get a red code label so they stand out from printable characters.
        if (current < 32)
          graphics.setColor(Color.red);
        else {
          graphics.setColor(Color.darkGray);
        }
        // Four-digit character code near the bottom of the cell, from formatIndex.
        graphics.drawString(formatIndex(current), left + column * this.cellSize + this.cellSize * 3 / 10, top + this.cellSize * 9 / 10);

        graphics.setColor(Color.red);
        // Offset number drawn below the cell. With cellSize 30 it sits 3px left of the cell edge
        // (30 * -1 / 10 = -3) and 42px below top.
        graphics.drawString(new Integer(column).toString(), left + column * this.cellSize + this.cellSize * -1 / 10, top + this.cellSize * 14 / 10);

        column++;

        if (segment.next() == TextSegment.DONE)
          break;
      }
    }
  }

  /**
   * Draws one element as a line from its start offset to its end offset at its depth row, with its
   * name and offsets centred above it. Branches get short end ticks; leaves get lines down to the
   * character row.
   */
  void paintElement(Graphics graphics, Element element, int depth) {
    Color oldColor = graphics.getColor();
    graphics.setColor(levelColors[(depth % levelColors.length)]);

    int start = element.getStartOffset();
    int end = element.getEndOffset();

    int y = depth * rowHeight + topMargin;
    int left = start * this.cellSize + leftMargin;
    int right = end * this.cellSize + leftMargin;

    graphics.drawLine(left, y, right, y);

    // The label reads the element name followed by the start and end offsets in parentheses, in
    // that order.
    String str = element.getName() + "( " + element.getStartOffset() + ", " + element.getEndOffset() + " )";

    int labelWidth = Toolkit.getDefaultToolkit().getFontMetrics(graphics.getFont()).charsWidth(str.toCharArray(), 0, str.toCharArray().length);

    // Centred on the span. For start 2 and end 6 at cellSize 30, left is 70, right is 190, and the
    // label centre is at x 130.
    graphics.drawString(str, left + (right - left) / 2 - labelWidth / 2, y);

    if (!element.isLeaf()) {
      graphics.drawLine(left, y, left, y + rowHeight - 1);
      graphics.drawLine(left, y + rowHeight - 1, left + 3, y + rowHeight - 3);
      graphics.drawLine(right, y, right, y + rowHeight - 1);
      graphics.drawLine(right, y + rowHeight - 1, right - 3, y + rowHeight - 3);
    }
    else {
      // Leaf lines drop rowHeight * (maxDepth - depth + 1) - 1 pixels. With maxDepth 3 and a leaf
      // at depth 3, y is 100 and the line stops at 129, just above the grid top at 130.
      graphics.drawLine(left, y, left, y + rowHeight * (this.maxDepth - depth + 1) - 1);

      graphics.drawLine(left, y + rowHeight * (this.maxDepth - depth + 1) - 1, left + 3, y + rowHeight * (this.maxDepth - depth + 1) - 3);

      graphics.drawLine(right, y, right, y + rowHeight * (this.maxDepth - depth + 1) - 1);

      graphics.drawLine(right, y + rowHeight * (this.maxDepth - depth + 1) - 1, right - 3, y + rowHeight * (this.maxDepth - depth + 1) - 3);
    }

    graphics.setColor(oldColor);

    // Each element's hit box reaches down to the character row, so a parent's box contains its
    // children's boxes. The element painted last among the matching ones becomes hoveredElement
    // and sets the tooltip.
    if ((this.mouseX > left) && (this.mouseX < right) && 
      (this.mouseY > y) && (this.mouseY < y + rowHeight * (this.maxDepth - depth + 1))) {
      setToolTipText("[Name] : " + element.getName() + "[toString] : " + element.toString() + " : child " + element.getElementCount());

      this.hoveredElement = element;
    }
  }

  /**
   * Must run after any change to the tree, cellSize or rowHeight, because the painting code reads
   * maxDepth and it is updated only here.
   */
  void updateSize()
  {
    this.maxDepth = computeMaxDepth(getDocumentComponent().getModelDocument().getRootElement());

    // The height uses cellSize rather than rowHeight, with three extra cells for the character row
    // and its labels. With cellSize 30 and maxDepth 3 it is 180 + 10 + 10 = 200.
    int height = this.cellSize * (this.maxDepth + 3) + topMargin + basePadding;

    int width = getDocumentComponent().getModelDocument().getRootElement().getEndOffset() * this.cellSize + leftMargin + defaultPadding;

    setPreferredSize(new Dimension(width, height));
    // revalidate lets an enclosing scroll pane pick up the new preferred size; repaint redraws the
    // diagram, which also re-runs the hover test.
    revalidate();
    repaint();
  }

  public void propertyChange(PropertyChangeEvent event) {
    // Reacts only to the "document" property of its own editor component. removeDocumentListener
    // is called on the old value, so that value must be non-null.
    if ((event.getSource() == getDocumentComponent()) && 
      (event.getPropertyName().equals("document"))) {
      ModelDocument oldDocument = (ModelDocument)event.getOldValue();
      ModelDocument newDocument = (ModelDocument)event.getNewValue();
      // If the new document is not a TextDocument, the previous text model stays in place.
      if ((newDocument instanceof TextDocument)) {
        setTextModel(((TextDocument)newDocument).getTextContent());
      }
      oldDocument.removeDocumentListener(this);
      newDocument.addDocumentListener(this);
      updateSize();
    }
  }

  /**
   * Every model change, whether tree, node or removal, recomputes the depth and size and repaints
   * the whole panel.
   */
  public void onTreeChanged(ModelDocumentEvent event) {
    updateSize();
  }

  public void onNodeChanged(ModelDocumentEvent event) {
    updateSize();
  }

  public void onNodeRemoved(ModelDocumentEvent event) {
    updateSize();
  }

  /**
   * Scrolls the cell of the current selection start into view, then resizes and repaints the
   * panel.
   */
  public void onLayoutChanged(LayoutEvent event) {
    scrollToColumn(((SelectionOwner)this.documentComponent).getSelectionStartOffset());

    updateSize();
  }

  public void mouseDragged(MouseEvent event)
  {
  }

  /**
   * Repainting on every move re-runs the hit test in paintElement, which keeps the tooltip and
   * hoveredElement current.
   */
  public void mouseMoved(MouseEvent event) {
    this.mouseX = event.getX();
    this.mouseY = event.getY();
    updateSize();
  }

  public void mouseClicked(MouseEvent event) {
  }

  public void mouseEntered(MouseEvent event) {
  }

  public void mouseExited(MouseEvent event)
  {
  }

  public void mousePressed(MouseEvent event)
  {
    this.pressX = event.getX();
    this.pressY = event.getY();

    if (event.getButton() == MouseEvent.BUTTON1) {
      int x = event.getX();
      int y = event.getY();

      // Accepts only clicks strictly inside the character row, which starts at the same top
      // coordinate that paintColumnGrid uses.
      if ((y > topMargin + (this.maxDepth + 1) * rowHeight) && (y < topMargin + (this.maxDepth + 1) * rowHeight + this.cellSize))
      {
        // For example, x = 95 with cellSize 30 gives (95 - 10) / 30 = 2. The column is then
        // clamped to the range 0 to the document length, so a click past the end selects the final
        // offset.
        int column = (x - leftMargin) / this.cellSize;
        if (column < 0) {
          column = 0;
        }
        if (column > getDocumentComponent().getModelDocument().getLength()) {
          column = getDocumentComponent().getModelDocument().getLength();
        }
        fireLayoutEvent(new ColumnSelectionEvent(this, this, column));
      }
    }

    // The popup trigger is tested on both press and release because Swing platforms differ on
    // which event reports it. If no element is hovered, the popup is empty.
    if (event.isPopupTrigger()) {
      this.popupMenu = buildPopupMenu(this.hoveredElement);
      this.popupMenu.show(this, this.mouseX, this.mouseY);
    }
  }

  public void mouseReleased(MouseEvent event)
  {
    if (event.isPopupTrigger()) {
      this.popupMenu = buildPopupMenu(this.hoveredElement);
      this.popupMenu.show(this, this.mouseX, this.mouseY);
    }
  }

  public void mouseWheelMoved(MouseWheelEvent event) {
    // Only a rotation of exactly -1 zooms in. Any other value, including -2 from a fast upward
    // turn, takes the zoom-out branch. With a scroll amount of 3, cellSize and rowHeight both go
    // from 30 to 33.
    if (event.getWheelRotation() == -1) {
      this.zoomLevel += 1;
      rowHeight += event.getScrollAmount();
      this.cellSize += event.getScrollAmount();
    } else {
      this.zoomLevel -= 1;
      // Zooming out at level 0 leaves the sizes unchanged, so the cells cannot shrink below the
      // size they had before any zoom-in.
      if (this.zoomLevel < 0) {
        this.zoomLevel = 0;
      } else {
        rowHeight -= event.getScrollAmount();
        this.cellSize -= event.getScrollAmount();
      }
    }
    updateSize();
  }

  /**
   * Pads a character code with zeros to four digits; codes from 1000 up are shown unpadded. For
   * example, 65 becomes "0065".
   */
  private String formatIndex(int value) {
    if (value < 10)
      return "000" + value;
    if (value < 100)
      return "00" + value;
    if (value < 1000) {
      return "0" + value;
    }

    return "" + value;
  }

  /**
   * Only the newline code 10 is replaced, by a backslash and "n". Every other code is cast
   * straight to a char and drawn as is.
   */
  private String escapeChar(int ch)
  {
    String str = "";

    switch (ch) {
      case 10:
        str = str + "\\n";
        break;
      default:
        str = str + (char)ch;
    }
    return str;
  }

  /**
   * Adds one submenu per element, starting with the hovered element and then each parent up to the
   * root.
   */
  private JPopupMenu buildPopupMenu(Element element)
  {
    JPopupMenu popup = new JPopupMenu();

    while (element != null) {
      popup.add(buildElementMenu(element));
      element = element.getParentElement();
    }
    return popup;
  }

  private JMenu buildElementMenu(Element element) {
    JMenu menu = new JMenu(element.toString());

    ModelAttributes attributes = element.getProperties().getAttributes();
    addAttributes(menu, attributes);

    return menu;
  }

  /**
   * Renders each attribute of the set as either a label or a submenu filled by a recursive call.
   * The structured branches often pack their fields into a temporary ParagraphProperties so this
   * same method can render them. A null set shows "null" and a set with no names shows "empty".
   * Keys given as string literals, such as "coreattr", are compared with ==, so they match only
   * that same String instance.
   */
  private void addAttributes(JMenu menu, ModelAttributes attributes) {
    if (menu == null) {
      return;
    }
    Object key = null;

    if (attributes != null)
    {
      boolean hasAttributes = false;
      Enumeration names = attributes.getAttributeNames();
      while (names.hasMoreElements()) {
        hasAttributes = true;
        key = names.nextElement();

        // The parent style is expanded as a nested submenu. A resolver that is not a NamedStyle
        // gets a warning label instead.
        if (key == SectionUtils.RESOLVE_ATTRIBUTE) {
          Object resolved = attributes.getAttribute(SectionUtils.RESOLVE_ATTRIBUTE, ResolveMode.ItselfOrFinal, TriState.False);
          if ((resolved instanceof NamedStyle)) {
            NamedStyle style = (NamedStyle)resolved;
            JMenu styleMenu = new JMenu("ResolveAttribute := " + style.getName());
            addAttributes(styleMenu, (ModelAttributes)resolved);
            menu.add(styleMenu); continue;
          }
          menu.add(createLabel("ResolveAttribute != NamedStyle, Check this!!!!!")); continue;
        }

        // Same key as the check above, so this branch is never reached.
        if (key == SectionUtils.RESOLVE_ATTRIBUTE) {
          Object resolved = attributes.getAttribute(SectionUtils.RESOLVE_ATTRIBUTE, ResolveMode.ItselfOrFinal, TriState.False);
          if ((resolved instanceof NamedStyle)) {
            NamedStyle style = (NamedStyle)resolved;
            JMenu fontMenu = new JMenu("ResolveFonts := " + style.getName());
            addAttributes(fontMenu, (ModelAttributes)resolved);
            menu.add(fontMenu); continue;
          }
          menu.add(createLabel("ResolveFont != NamedStyle, Check this!!!!!")); continue;
        }

        // The nested attribute set stored under this key is expanded recursively under a "docPr"
        // submenu.
        if (key == SectionUtils.DOC_PR) {
          ModelAttributes docProperties = (ModelAttributes)attributes.getAttribute(SectionUtils.DOC_PR, ResolveMode.ItselfOrFinal, TriState.False);
          JMenu docMenu = new JMenu("docPr");
          addAttributes(docMenu, docProperties);
          menu.add(docMenu); continue;
        }

        // Here the method lists the names of this same set again, each with its resolved value as
        // a plain item. It does not open the value stored under the key.
        if (key.equals("docPr")) {
          Enumeration docNames = attributes.getAttributeNames();
          while (docNames.hasMoreElements()) {
            Object docKey = docNames.nextElement();
            Object docValue = attributes.getAttribute(docKey, ResolveMode.ItselfOrFinal, TriState.False);
            menu.add(docKey + " = " + docValue);
          }
          continue;
        }

        // Each of the next three property groups is read as a nested attribute set and expanded
        // under its own submenu title.
        if (key.equals(SectionUtils.DOCUMENT_PROPERTIES)) {
          ModelAttributes documentProperties = (ModelAttributes)attributes.getAttribute(SectionUtils.DOCUMENT_PROPERTIES, ResolveMode.ItselfOrFinal, TriState.False);
          JMenu documentMenu = new JMenu("o:DocumentProperties");
          addAttributes(documentMenu, documentProperties);
          menu.add(documentMenu); continue;
        }

        if (key.equals(SectionUtils.CUSTOM_DOCUMENT_PROPERTIES)) {
          ModelAttributes customProperties = (ModelAttributes)attributes.getAttribute(SectionUtils.CUSTOM_DOCUMENT_PROPERTIES, ResolveMode.ItselfOrFinal, TriState.False);
          JMenu customMenu = new JMenu("o:CustomDocumentProperties");
          addAttributes(customMenu, customProperties);
          menu.add(customMenu); continue;
        }

        if (key.equals(SectionUtils.COMPAT)) {
          ModelAttributes compatProperties = (ModelAttributes)attributes.getAttribute(SectionUtils.COMPAT, ResolveMode.ItselfOrFinal, TriState.False);
          JMenu compatMenu = new JMenu("w:compat");
          addAttributes(compatMenu, compatProperties);
          menu.add(compatMenu); continue;
        }

        // List properties are resolved through the document's style table, and the matching list
        // style is looked up by the name "\LIST\" followed by the list index. If no list
        // properties resolve, this key adds nothing to the menu.
        if (key == SectionUtils.LIST_PROPERTIES) {
          StyleTable styleTable = ((XMLDocument)this.documentComponent.getModelDocument()).getStyleTable();

          ListProperties listProperties = SectionUtils.getListProperties(attributes, styleTable, ResolveMode.ItselfOrFinal, TriState.False);
          if (listProperties == null) continue;
          int listIndex = listProperties.getListIndex();
          StyleRef listStyle = styleTable.getStyle("\\LIST\\" + listIndex);

          JMenu listInfoMenu = null;
          if (listStyle != null) {
            listInfoMenu = new JMenu("ResolveListInfo := " + listStyle.getName());
            addAttributes(listInfoMenu, listStyle);
          }
          JMenu listMenu = new JMenu("ListProp");
          if (listInfoMenu != null) listMenu.add(listInfoMenu);
          listMenu.add("ilvl = " + listProperties.getLevel());
          listMenu.add("ilfo = " + listProperties.getListIndex());
          String str = "numbers = ";
          // Collects the numbers for levels 0 to 8 with a trailing comma each; the substring below
          // removes the last comma.
          for (int level = 0; level < 9; level++) {
            str = str + listProperties.getNumber(level) + ",";
          }

          listMenu.add(str.substring(0, str.length() - 1));
          listMenu.add("value = " + listProperties.getValue());
          listMenu.add("font = " + (listProperties.getFont() != null ? listProperties.getFont().getFontName() : "null"));
          if (listProperties.getNumberingInfo() != null) {
            listMenu.add(listProperties.getNumberingInfo().toString());
          }
          menu.add(listMenu); continue;
        }

        // The value of a list style tag is used as a style name. If that style exists it is
        // expanded; if it does not, nothing is added. A null name shows "key = null".
        if (isIndexedTag(key)) {
          String styleName = (String)attributes.getAttribute(key, ResolveMode.ItselfOrFinal, TriState.False);

          if (styleName != null) {
            StyleRef listStyle = ((XMLDocument)this.documentComponent.getModelDocument()).getStyleTable().getStyle(styleName);

            if (listStyle != null) {
              JMenu listInfoMenu = new JMenu("ResolveListInfo := " + listStyle.getName());
              addAttributes(listInfoMenu, listStyle);
              menu.add(listInfoMenu);
            }
          } else {
            menu.add(key + " = null");
          }
          continue;
        }

        // The list levels are stored under the LIST_LEVELS key in the temporary set, so the
        // recursive call reaches the LIST_LEVELS branch below and shows each level in its own
        // submenu.
        if (key == SectionUtils.LIST_DEFINITION) {
          ListDefinition definition = (ListDefinition)attributes.getAttribute(SectionUtils.LIST_DEFINITION, ResolveMode.ItselfOrFinal, TriState.False);
          JMenu definitionMenu = new JMenu("LisetDefinition := " + definition.getListId());
          ParagraphProperties definitionProperties = new ParagraphProperties();

          if (definition.getListId() != null) {
            definitionProperties.addAttribute("listID", definition.getListId());
          }
          if (definition.getTemplate() != null) {
            definitionProperties.addAttribute("templet", definition.getTemplate());
          }
          if (definition.getListType() != null) {
            definitionProperties.addAttribute("listtype", definition.getListType());
          }
          definitionProperties.addAttribute(SectionUtils.LIST_LEVELS, definition.getLevels());

          addAttributes(definitionMenu, definitionProperties);
          menu.add(definitionMenu);
        }
        else if (key == SectionUtils.LIST_LEVELS) {
          ListLevel[] levels = (ListLevel[])attributes.getAttribute(SectionUtils.LIST_LEVELS, ResolveMode.ItselfOrFinal, TriState.False);

          // One submenu per level. A null level leaves its temporary set empty, so its submenu
          // shows only "empty".
          for (int levelIndex = 0; levelIndex < levels.length; levelIndex++) {
            ListLevel level = levels[levelIndex];
            JMenu levelMenu = new JMenu("LisetLevel := " + levelIndex);

            ParagraphProperties levelProperties = new ParagraphProperties();

            if (level != null) {
              if (level.getLevelText() != null) {
                levelProperties.addAttribute("LevelText", level.getLevelText());
              }

              levelProperties.addAttribute("align", new Integer(level.getAlignment()));
              levelProperties.addAttribute("align at", new Integer(level.getAlignAt()));

              levelProperties.addAttribute("first indent", new Integer(level.getFirstIndent()));
              levelProperties.addAttribute("left indent", new Integer(level.getLeftIndent()));
              levelProperties.addAttribute("right indent", new Integer(level.getRightIndent()));
              levelProperties.addAttribute("number format", new Integer(level.getNumberFormat()));
              levelProperties.addAttribute("start number", new Integer(level.getStartNumber()));
              levelProperties.addAttribute("tap pos", new Integer(level.getTabPosition()));
              levelProperties.addAttribute("start number", new Integer(level.getStartNumber()));
            }

            addAttributes(levelMenu, levelProperties);
            menu.add(levelMenu);
          }
        }
        else if (key == XML.Tag.R_STYLE) {
          StyleRef runStyle = (StyleRef)attributes.getAttribute(key, ResolveMode.ItselfOrFinal, TriState.False);

          if (runStyle != null) {
            JMenu styleMenu = new JMenu("rStyle := " + runStyle.getName());
            addAttributes(styleMenu, runStyle);
            menu.add(styleMenu);
          }
        }
        else if (key == XML.Tag.P_STYLE) {
          Object value = attributes.getAttribute(key, ResolveMode.ItselfOrFinal, TriState.False);

          if ((value instanceof StyleRef)) {
            StyleRef paragraphStyle = (StyleRef)value;

            if (paragraphStyle != null) {
              JMenu styleMenu = new JMenu("pStyle := " + paragraphStyle.getName());
              addAttributes(styleMenu, paragraphStyle);
              menu.add(styleMenu);
            }
          }
        }
        else if ((key == SectionUtils.SHAPE) || (key.toString().startsWith("group #")))
        {
          DrawingShape shape = (DrawingShape)attributes.getAttribute(key, ResolveMode.ItselfOrFinal, TriState.False);

          if ((shape instanceof GroupShape)) {
            GroupShape group = (GroupShape)shape;
            JMenu groupMenu = new JMenu("Group Shape : " + group.getGroupId() + ":" + ShapeDescriber.describe(shape));

            ParagraphProperties groupProperties = new ParagraphProperties();

            for (int childIndex = 0; childIndex < group.getChildCount(); childIndex++) {
              DrawingShape child = group.getChild(childIndex);

              groupProperties.addAttribute("group #" + childIndex + " : " + ShapeDescriber.describe(child), child);
            }

            addAttributes(groupMenu, groupProperties);

            menu.add(groupMenu);
          } else {
            // A shape that is not a group is shown as text split at newlines, with one label per
            // line.
            String text = ShapeDescriber.describe(shape) + " : " + shape.getShapeId() + " : " + shape.toString();
            StringTokenizer tokenizer = new StringTokenizer(text, "\n");

            while (tokenizer.hasMoreTokens())
              menu.add(createLabel(tokenizer.nextToken()));
          }
        }
        else if (key == "coreattr") {
          CoreAttributes core = (CoreAttributes)attributes.getAttribute("coreattr", ResolveMode.ItselfOrFinal, TriState.False);

          JMenu coreMenu = new JMenu("coreattr :=" + core.getClass());

          ParagraphProperties coreProperties = new ParagraphProperties();

          if (core.getAlt() != null) {
            coreProperties.addAttribute("alt", core.getAlt());
          }
          if (core.getCoordOrigin() != null) {
            coreProperties.addAttribute("coordOrigin", core.getCoordOrigin());
          }
          if (core.getCoordSize() != null) {
            coreProperties.addAttribute("coordSize", core.getCoordSize());
          }
          if (core.getHref() != null) {
            coreProperties.addAttribute("href", core.getHref());
          }
          if (core.getId() != null) {
            coreProperties.addAttribute("id", core.getId());
          }
          if (core.getStyle() != null) {
            coreProperties.addAttribute("style", core.getStyle());
          }
          if (core.getTarget() != null) {
            coreProperties.addAttribute("target", core.getTarget());
          }
          if (core.getTitle() != null) {
            coreProperties.addAttribute("title", core.getTitle());
          }
          if (core.getVmlClass() != null) {
            coreProperties.addAttribute("vmlclass", core.getVmlClass());
          }
          if (core.getWrapCoords() != null) {
            coreProperties.addAttribute("wrapCoords", core.getWrapCoords());
          }

          addAttributes(coreMenu, coreProperties);

          menu.add(coreMenu);
        }
        else if (key == "shapeattr") {
          ShapeAttributes shapeAttributes = (ShapeAttributes)attributes.getAttribute("shapeattr", ResolveMode.ItselfOrFinal, TriState.False);

          JMenu shapeMenu = new JMenu("shapeattr :=" + shapeAttributes.getClass());

          ParagraphProperties shapeProperties = new ParagraphProperties();

          if (shapeAttributes.getChromaKey() != null) {
            shapeProperties.addAttribute("chromakey", shapeAttributes.getChromaKey());
          }
          if (shapeAttributes.getFillColor() != null) {
            shapeProperties.addAttribute("fillColor", shapeAttributes.getFillColor());
          }
          if (shapeAttributes.getStrokeColor() != null) {
            shapeProperties.addAttribute("strokeColor", shapeAttributes.getStrokeColor());
          }

          shapeProperties.addAttribute("opacity", new Float(shapeAttributes.getOpacity()));
          shapeProperties.addAttribute("strokeWeight", new Integer(shapeAttributes.getStrokeWeight()));

          addAttributes(shapeMenu, shapeProperties);

          menu.add(shapeMenu);
        }
        else if (key == "textbox") {
          VmlTextBox textBox = (VmlTextBox)attributes.getAttribute("textbox", ResolveMode.ItselfOrFinal, TriState.False);
          JMenu textBoxMenu = new JMenu("textbox :=" + textBox.getClass());

          ParagraphProperties textBoxProperties = new ParagraphProperties();

          if (textBox.getId() != null) {
            textBoxProperties.addAttribute("id", textBox.getId());
          }
          if (textBox.getInset() != null) {
            textBoxProperties.addAttribute("inset", textBox.getInset());
          }
          if (textBox.getStyle() != null) {
            textBoxProperties.addAttribute("style", textBox.getStyle());
          }

          addAttributes(textBoxMenu, textBoxProperties);

          menu.add(textBoxMenu);
        }
        else if (key == "stroke") {
          VmlStroke stroke = (VmlStroke)attributes.getAttribute("stroke", ResolveMode.ItselfOrFinal, TriState.False);
          JMenu strokeMenu = new JMenu("stroke :=" + stroke.getClass());

          ParagraphProperties strokeProperties = new ParagraphProperties();

          if (stroke.getColor() != null) {
            strokeProperties.addAttribute("color", stroke.getColor());
          }
          if (stroke.getColor2() != null) {
            strokeProperties.addAttribute("color2", stroke.getColor2());
          }

          if (stroke.getId() != null) {
            strokeProperties.addAttribute("id", stroke.getId());
          }
          if (stroke.getImageSize() != null) {
            strokeProperties.addAttribute("Imagesize", stroke.getImageSize());
          }
          if (stroke.getSrc() != null) {
            strokeProperties.addAttribute("Src", stroke.getSrc());
          }
          strokeProperties.addAttribute("DashStyle", new Integer(stroke.getDashStyle()));
          strokeProperties.addAttribute("EndArrow", new Integer(stroke.getEndArrow()));
          strokeProperties.addAttribute("EndArrowLength", new Integer(stroke.getEndArrowLength()));
          strokeProperties.addAttribute("EndArrowWidth", new Integer(stroke.getEndArrowWidth()));
          strokeProperties.addAttribute("EndCap", new Integer(stroke.getEndCap()));
          strokeProperties.addAttribute("FillType", new Integer(stroke.getFillType()));
          strokeProperties.addAttribute("JoinStyle", new Integer(stroke.getJoinStyle()));
          strokeProperties.addAttribute("StartArrow", new Integer(stroke.getStartArrow()));
          strokeProperties.addAttribute("StartArrowLength", new Integer(stroke.getStartArrowLength()));
          strokeProperties.addAttribute("StartArrowWidth", new Integer(stroke.getStartArrowWidth()));
          strokeProperties.addAttribute("Thinkness", new Integer(stroke.getThickness()));
          strokeProperties.addAttribute("Weight", new Integer(stroke.getWeight()));
          strokeProperties.addAttribute("MiterLimit", new Float(stroke.getMiterLimit()));
          strokeProperties.addAttribute("Opacity", new Float(stroke.getOpacity()));

          addAttributes(strokeMenu, strokeProperties);

          menu.add(strokeMenu);
        }
        else if (key == "fill") {
          VmlFill fill = (VmlFill)attributes.getAttribute("fill", ResolveMode.ItselfOrFinal, TriState.False);
          JMenu fillMenu = new JMenu("fill :=" + fill.getClass());

          ParagraphProperties fillProperties = new ParagraphProperties();

          if (fill.getColor() != null) {
            fillProperties.addAttribute("color", fill.getColor());
          }
          if (fill.getColor2() != null) {
            fillProperties.addAttribute("color2", fill.getColor2());
          }

          if (fill.getColors() != null) {
            fillProperties.addAttribute("colors", fill.getColors());
          }
          if (fill.getFocusPosition() != null) {
            fillProperties.addAttribute("focusposition", fill.getFocusPosition());
          }
          if (fill.getFocusSize() != null) {
            fillProperties.addAttribute("focussize", fill.getFocusSize());
          }
          if (fill.getId() != null) {
            fillProperties.addAttribute("id", fill.getId());
          }
          if (fill.getSrc() != null) {
            fillProperties.addAttribute("src", fill.getSrc());
          }
          fillProperties.addAttribute("angle", new Integer(fill.getAngle()));
          fillProperties.addAttribute("aspect", new Integer(fill.getAspect()));
          fillProperties.addAttribute("filltype", new Integer(fill.getFillType()));
          fillProperties.addAttribute("focus", new Integer(fill.getFocus()));
          fillProperties.addAttribute("method", new Integer(fill.getMethod()));
          fillProperties.addAttribute("opacity", new Float(fill.getOpacity()));
          fillProperties.addAttribute("opacity2", new Float(fill.getOpacity2()));
          fillProperties.addAttribute("position", new Integer(fill.getPosition()));
          fillProperties.addAttribute("origin", new Integer(fill.getOrigin()));
          fillProperties.addAttribute("size", new Integer(fill.getSize()));
          addAttributes(fillMenu, fillProperties);

          menu.add(fillMenu);
        }
        else if (key == SectionUtils.RESOLVE_TABLE) {
          StyleRef tableStyle = (StyleRef)attributes.getAttribute(SectionUtils.RESOLVE_TABLE, ResolveMode.ItselfOrFinal, TriState.False);

          JMenu tableMenu = new JMenu("ResolveTable := " + tableStyle.getName());
          addAttributes(tableMenu, tableStyle);

          menu.add(tableMenu);
        }
        else if (key == SectionUtils.BORDERS) {
          ParagraphProperties borderProperties = new ParagraphProperties();
          BorderSet borderSet = SectionUtils.getBorders(attributes, ResolveMode.ItselfOrFinal, TriState.False);

          if (borderSet != null) {
            for (int side = 0; side < borderSet.borders.length; side++) {
              if (borderSet.borders[side] != null) {
                borderProperties.addAttribute(side + " #", borderSet.borders[side]);
              }
            }
            JMenu borderMenu = new JMenu("Border");
            addAttributes(borderMenu, borderProperties);

            menu.add(borderMenu);
          }

        }
        else if (key == SectionUtils.GROUP_BORDERS) {
          ParagraphProperties borderProperties = new ParagraphProperties();
          GroupBorderSet groupBorderSet = SectionUtils.getGroupBorders(attributes, ResolveMode.ItselfOrFinal, TriState.False);

          for (int side = 0; side < groupBorderSet.borders.length; side++) {
            if (groupBorderSet.borders[side] != null) {
              borderProperties.addAttribute(side + " #", groupBorderSet.borders[side]);
            }
          }
          JMenu borderMenu = new JMenu("GroupBorder");
          addAttributes(borderMenu, borderProperties);

          menu.add(borderMenu);
        }
        else if (key == SectionUtils.ORIGINAL) {
          ModelAttributes original = (ModelAttributes)attributes.getAttribute(key, ResolveMode.ItselfOrFinal, TriState.False);

          if (original != null) {
            JMenu originalMenu = new JMenu("Original");
            addAttributes(originalMenu, original);
            menu.add(originalMenu);
          }

        }
        else if (key == SectionUtils.TABLE_PROPERTY_EXCEPTIONS) {
          ModelAttributes exceptions = (ModelAttributes)attributes.getAttribute(key, ResolveMode.ItselfOrFinal, TriState.False);

          if (exceptions != null) {
            JMenu exceptionsMenu = new JMenu("tblPrEx");
            addAttributes(exceptionsMenu, exceptions);
            menu.add(exceptionsMenu);
          }

        }
        else
          menu.add(createLabel(key + " := " + attributes.getAttribute(key, ResolveMode.ItselfOrFinal, TriState.False)));
      }
      // Set inside the loop for every name, including names whose branch adds nothing, so "empty"
      // appears only for a set with no names at all.
      if (!hasAttributes) {
        menu.add(createLabel("empty"));
      }

    } else {
      menu.add(createLabel("null"));
    }
  }

  // True for the list style tag followed by a single digit.
  private boolean isIndexedTag(Object key) {
    // The prefix test rejects most keys before the nine exact comparisons with the tag plus a
    // digit from 0 to 8.
    if (key.toString().startsWith(XML.Tag.LIST_STYLE.toString())) {
      for (int i = 0; i < 9; i++) {
        if (key.toString().equals(XML.Tag.LIST_STYLE.toString() + i)) {
          return true;
        }
      }
    }
    return false;
  }

  private JLabel createLabel(String text) {
    JLabel label = new JLabel(text);

    // Empty border: 2px above and below the text and 10px on each side.
    label.setBorder(BorderFactory.createEmptyBorder(2, 10, 2, 10));
    return label;
  }

  public void addLayoutListener(LayoutListener listener)
  {
    // Uses the EventListenerList that JComponent provides, so these listeners are kept alongside
    // any other Swing listeners of the panel.
    this.listenerList.add(LayoutListener.class, listener);
  }

  public void removeLayoutListener(LayoutListener listener) {
    this.listenerList.remove(LayoutListener.class, listener);
  }

  protected void fireLayoutEvent(LayoutEvent event) {
    Object[] listeners = this.listenerList.getListenerList();

    // Walks the type and listener pairs from the end in steps of two, as EventListenerList
    // requires, so the most recently added listener is called first.
    for (int i = listeners.length - 2; i >= 0; i -= 2)
      if (listeners[i] == LayoutListener.class)
        ((LayoutListener)listeners[(i + 1)]).onLayoutChanged(event);
  }

  public int getFirstColumn()
  {
    // Returns the editor's selection start offset, not the first column visible in this panel.
    return ((SelectionOwner)this.documentComponent).getSelectionStartOffset();
  }
}
