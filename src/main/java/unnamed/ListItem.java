package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Content of a row: labels in lines (elements, in the item's own coordinates) and the labels that
 * left and right step through (focusables, index selectedIndex). Each add keeps height up to date:
 * the lines plus marginY above and below.
 */
public class ListItem extends TextLabel {
   /** Vertical gap between lines. */
   public int spacing;
   public int marginX;
   public int marginY;
   /** Height of the lines without the margins. */
   public int textHeight;
   public int selectedIndex;
   /** 0 left-aligned lines, 1 centred lines. */
   public int align;
   /** Every added label also becomes focusable. */
   public boolean selectable = true;
   /** The row is drawn highlighted while selected. */
   public boolean highlighted = true;
   public UiTheme theme;
   public Vector focusables = new Vector();
   public Vector elements = new Vector();

   public ListItem() {
      this.font = UiTheme.normal;
   }

   /**
    * Text wrapped to width in one row of a new list, as the game center's tips show it.
    */
   public static SelectableList wrap(String text, int width, Font font) {
      SelectableList list = new ItemPanel();
      ItemCell cell = new ItemCell();
      ListItem item = new ListItem();
      item.font = font;
      item.marginX = 5;
      item.marginY = 2;
      item.spacing = 1;
      item.selectable = false;
      item.highlighted = false;
      cell.width = width + item.marginX + item.marginX;
      cell.setItem(item);
      item.addText(text);
      cell.setItem(item);
      list.setWidth(cell.width);
      list.addItem(cell);
      return list;
   }

   private void addLine(TextLabel label) {
      label.x = this.align == 1 ? (this.width - label.width) / 2 : this.marginX;
      label.y = this.marginY + (this.elements.size() > 0 ? this.textHeight + this.spacing : 0);
      this.elements.addElement(label);
      if (this.selectable) {
         this.focusables.addElement(label);
      }

      this.grow(label);
   }

   private void grow(TextLabel label) {
      if (label.y + label.height - this.marginY > this.textHeight) {
         this.textHeight = label.y + label.height - this.marginY;
      }

      this.height = this.textHeight + this.marginY + this.marginY;
   }

   public TextLabel addLabel(String text, int color) {
      TextLabel label = new TextLabel(color, text, this.font);
      this.addLine(label);
      return label;
   }

   public void addLabel(String[] lines, int color) {
      for (int i = 0; i < lines.length; ++i) {
         this.addLabel(lines[i], color);
      }
   }

   /**
    * The label starts a new line.
    */
   public void addLabel(TextLabel label) {
      this.addLine(label);
   }

   /**
    * The label goes on the last line, after its last label.
    */
   public void add(TextLabel label) {
      if (this.elements.size() == 0) {
         this.addLine(label);
         return;
      }

      TextLabel last = (TextLabel)this.elements.lastElement();
      label.x = last.x + last.width + this.spacing;
      label.y = last.y + (last.height - label.height) / 2;
      this.elements.addElement(label);
      if (this.selectable) {
         this.focusables.addElement(label);
      }

      this.grow(label);
   }

   /**
    * The label goes on the last line, starting at half the width.
    */
   public void addRightLabel(TextLabel label) {
      this.add(label);
      label.x = this.width / 2;
   }

   /**
    * A line in the small font.
    */
   public void addSubLabel(String text, int color) {
      this.addLine(new TextLabel(color, text, UiTheme.small));
   }

   /**
    * Black lines wrapped to the width inside the margins.
    */
   public void addText(String text) {
      this.addLabel(ListLayouter.wrapText(text, this.width - this.marginX - this.marginX, this.font), 0);
   }

   /**
    * Replaces the content with the text, wrapped; the text is kept in text.
    */
   public void setText(String text) {
      this.text = text;
      this.elements.removeAllElements();
      this.focusables.removeAllElements();
      this.textHeight = 0;
      this.addText(text);
   }

   /**
    * Sets the height from the lines, at least minHeight.
    */
   public void layout(int minHeight) {
      this.height = this.textHeight + this.marginY + this.marginY;
      if (this.height < minHeight) {
         this.height = minHeight;
      }
   }

   public void setAlign(int align) {
      this.align = align;
   }

   public void setSelectedIndex(int index) {
      this.selectedIndex = index;
   }

   public void setHeight(int height) {
      this.height = height;
   }

   public void setBounds(int x, int y, int width, int height) {
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
   }

   /**
    * Left and right step through the focusables.
    */
   public void update() {
      int action = GameCanvas.instance.lastAction;
      if (action == Canvas.LEFT && this.selectedIndex > 0) {
         --this.selectedIndex;
      } else if (action == Canvas.RIGHT && this.selectedIndex < this.focusables.size() - 1) {
         ++this.selectedIndex;
      }
   }

   public void paint(Graphics graphics) {
      graphics.translate(this.x, this.y);
      if (this.active && this.selectedIndex >= 0 && this.selectedIndex < this.focusables.size()) {
         TextLabel focus = (TextLabel)this.focusables.elementAt(this.selectedIndex);
         ListLayouter.drawSelection(graphics, 3315412, focus.x - 2, focus.y - 1, focus.width + 4, focus.height + 2);
      }

      for (int i = 0; i < this.elements.size(); ++i) {
         TextLabel label = (TextLabel)this.elements.elementAt(i);
         if (this.active && this.selectedIndex >= 0 && this.selectedIndex < this.focusables.size()
               && this.focusables.elementAt(this.selectedIndex) == label) {
            int color = label.color;
            label.color = 16777215;
            label.paint(graphics);
            label.color = color;
         } else {
            label.paint(graphics);
         }
      }

      graphics.translate(-this.x, -this.y);
   }
}
