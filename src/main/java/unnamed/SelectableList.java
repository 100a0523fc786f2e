package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * List of widgets with one selected item. Items sit in the list's own coordinates (addItem stacks
 * each new item below the last one; callers may move them afterwards) and the view scrolls so the
 * selected item stays inside the list's bounds. selectedIndex -1 means no selection.
 */
public class SelectableList extends TextLabel {
   public int selectedIndex;
   public int barX;
   public int barY;
   public int barWidth;
   public int barHeight;
   public Vector items = new Vector();
   /** Up from the first item goes to the last one and down from the last to the first. */
   public boolean circular;
   /** Set by screens that want the next update to call refresh. */
   public boolean dirty;
   /** Read actions (soft keys included) instead of game keys; used by OptionList. */
   public boolean useSoftKeys;
   public BaseScreen owner;
   /** Updated before the keys are handled, when set. */
   public TextLabel scroller;
   /**
    * How many pixels the items are scrolled up; 0 puts the first item at the top.
    */
   private int scrollY;

   public void setWidth(int width) {
      this.width = width;
   }

   public void setBounds(int x, int y, int width, int height) {
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
      this.refresh();
   }

   public void addItem(TextLabel item) {
      if (this.items.size() > 0) {
         TextLabel last = (TextLabel)this.items.lastElement();
         // The new item goes below where the last item is now, so moving the last item moves where
         // the next one lands.
         item.y = last.y + last.height;
      } else {
         item.y = 0;
      }

      item.parent = this;
      this.items.addElement(item);
   }

   public TextLabel getSelected() {
      // Any index out of range gives null; this covers -1 and an empty list.
      if (this.selectedIndex >= 0 && this.selectedIndex < this.items.size()) {
         return (TextLabel)this.items.elementAt(this.selectedIndex);
      }

      return null;
   }

   public void setSelected(int index) {
      this.selectedIndex = index;
      this.refresh();
   }

   /**
    * Keeps the selection in range (or wraps it when circular; -1 stays only while the list has no
    * focus), gives the selected row the focus while the list has it, and scrolls the selected item
    * into view.
    */
   public void refresh() {
      int size = this.items.size();
      // Example: with 5 items, index 7 becomes 4, or 0 when circular.
      if (this.selectedIndex >= size) {
         this.selectedIndex = this.circular ? 0 : size - 1;
      } else if (this.selectedIndex < -1 || this.selectedIndex == -1 && this.active) {
         this.selectedIndex = this.circular ? size - 1 : (size > 0 ? 0 : -1);
      }

      for (int i = 0; i < size; ++i) {
         Object item = this.items.elementAt(i);
         if (item instanceof ItemCell && ((ItemCell)item).item != null) {
            ((ItemCell)item).item.active = this.active && i == this.selectedIndex;
         }
      }

      TextLabel selected = this.getSelected();
      // Scrolls only as far as needed. Example: height 100 and an item at y 120 with height 20
      // give scrollY 40.
      if (selected == null) {
         this.scrollY = 0;
      } else if (selected.y < this.scrollY) {
         this.scrollY = selected.y;
      } else if (selected.y + selected.height - this.scrollY > this.height) {
         this.scrollY = selected.y + selected.height - this.height;
      }

      // Clears the flag so that screens do not refresh again.
      this.dirty = false;
   }

   /**
    * Selects the first item and scrolls to the top.
    */
   public void reset() {
      this.selectedIndex = this.items.size() > 0 ? 0 : -1;
      this.scrollY = 0;
      this.refresh();
   }

   public void update() {
      this.handleKeys();
   }

   /**
    * Up and down move the selection, left and right go to the selected item, fire sends the
    * selected index to the listener.
    */
   protected void handleKeys() {
      // The scroller is updated even when the list is empty.
      if (this.scroller != null) {
         this.scroller.update();
      }

      int size = this.items.size();
      if (size == 0) {
         return;
      }

      switch(GameCanvas.instance.lastAction) {
      case Canvas.UP:
         // A list that is not circular stops at its ends, but refresh still runs.
         if (this.selectedIndex > 0) {
            --this.selectedIndex;
         } else if (this.circular) {
            this.selectedIndex = size - 1;
         }

         this.refresh();
         return;
      case Canvas.LEFT:
      case Canvas.RIGHT:
         TextLabel selected = this.getSelected();
         if (selected != null) {
            selected.update();
         }

         return;
      case Canvas.DOWN:
         if (this.selectedIndex < size - 1) {
            ++this.selectedIndex;
         } else if (this.circular) {
            this.selectedIndex = 0;
         }

         this.refresh();
         return;
      case Canvas.FIRE:
         // a list rebuilt and put back without addItem has no listener; it reports to its owner
         ActionListener target = this.listener != null ? this.listener : this.owner;
         if (target != null) {
            target.handleCommand(this, this.selectedIndex);
         }

         return;
      default:
      }
   }

   /**
    * Draws the items clipped to the list's bounds; visible adds a scroll bar when the items are
    * taller than the list.
    */
   public void paint(Graphics graphics) {
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      // Clip to the list, draw, then restore the caller's clip so later drawing is not cut.
      graphics.clipRect(this.x, this.y, this.width, this.height);
      this.paintChildren(graphics);
      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
      int size = this.items.size();
      if (this.visible && size > 0) {
         TextLabel last = (TextLabel)this.items.lastElement();
         int total = last.y + last.height;
         // height > 0 means total is positive here, so neither division below is by zero.
         if (total > this.height && this.height > 0) {
            graphics.setColor(13421772);
            graphics.fillRect(this.x + this.width - 3, this.y, 3, this.height);
            graphics.setColor(3315412);
            // The thumb scales by height / total. Example: height 100, total 400 and scrollY 150
            // give a 25-pixel thumb at y + 37.
            graphics.fillRect(this.x + this.width - 3, this.y + this.scrollY * this.height / total, 3, this.height * this.height / total);
         }
      }
   }

   public void paintChildren(Graphics graphics) {
      int dx = this.x;
      // Items are drawn in list coordinates shifted up by scrollY; the translate is undone
      // afterwards.
      int dy = this.y - this.scrollY;
      graphics.translate(dx, dy);

      for (int i = 0; i < this.items.size(); ++i) {
         TextLabel item = (TextLabel)this.items.elementAt(i);
         item.paint(graphics);
         item.paintExtra(graphics, i);
      }

      graphics.translate(-dx, -dy);
   }
}
