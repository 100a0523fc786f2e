package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Base widget: a line of text at x, y in its container's coordinates. action tells a screen what a
 * row does when fired (0 row, 1 pager or link row).
 */
public class TextLabel {
   public int x;
   public int y;
   public int width;
   public int height;
   public int color;
   public int action;
   public String text;
   public Font font;
   public boolean visible = true;
   /** Has the input focus (a focused list, button or row). */
   public boolean active;
   public SelectableList parent;
   public ActionListener listener;

   public TextLabel() {
   }

   public TextLabel(int color, String text, Font font) {
      this.color = color;
      this.text = text;
      this.font = font;
      // The size is measured only here; changing the text or font later does not update it.
      this.width = font.stringWidth(text);
      this.height = font.getHeight();
   }

   public void paint(Graphics graphics) {
      // A label with null text, as the no-argument constructor leaves it, draws nothing.
      if (!this.visible || this.text == null) {
         return;
      }

      graphics.setFont(this.font);
      graphics.setColor(this.color);
      // Anchor 20 is TOP|LEFT, so x, y is the top-left of the text.
      graphics.drawString(this.text, this.x, this.y, 20);
   }

   /**
    * Drawn by a list after the item itself; index is the item's position in the list.
    */
   public void paintExtra(Graphics graphics, int index) {
   }

   public void update() {
   }

   public void onStartDisplay() {
   }

   public void onStop() {
   }
}
