/*
 * Lays out an icon and a ListItem side by side in one row. The row's height fits the taller of the
 * two plus padding, and paint can draw a highlight box around the icon. setIcon must be called
 * before setText, because setText reads the icon's width to place the text. paint and
 * onStartDisplay need both the icon and the text set.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageItem extends TextLabel {
   public Image icon;
   public ListItem textItem;
   public int iconX = 9;
   public int iconGap = 9;
   public int textGap = 4;
   public int iconPadding = 3;
   public boolean highlighted;

   public ImageItem() {
   }

   public ImageItem(int y, int width) {
      this.y = y;
      this.width = width;
   }

   public final void setIcon(Image icon) {
      this.icon = icon;
      this.layoutHeight();
   }

   public final void setText(ListItem textItem) {
      this.textItem = textItem;
      this.layoutHeight();
      // With iconX 9, a 16-pixel icon and iconGap 9, the text starts at x 34 and gets width - 34 -
      // textGap pixels.
      int textX = this.iconX + this.icon.getWidth() + this.iconGap;
      textItem.setHeight(this.height);
      textItem.setBounds(textX, this.y + (this.height - textItem.textHeight >> 1), this.width - textX - this.textGap, this.height);
   }

   private void layoutHeight() {
      int textHeight = 0;
      if (this.textItem != null) {
         textHeight = this.textItem.textHeight;
      }

      int iconHeight = 0;
      if (this.icon != null) {
         iconHeight = this.icon.getHeight();
      }

      // Example: text 12, icon 16 and padding 3 give a height of 16 + 3 + 3 = 22. Equal heights
      // take the icon branch, which gives the same result.
      if (textHeight > iconHeight) {
         this.height = textHeight + this.iconPadding + this.iconPadding;
         return;
      }

      this.height = iconHeight + this.iconPadding + this.iconPadding;
   }

   public final void paint(Graphics graphics) {
      if (this.highlighted) {
         // The selection box sits 2 pixels outside the icon on every side.
         ListLayouter.drawSelection(graphics, 10000536, this.iconX - 2, this.y + (this.height - this.icon.getHeight() >> 1) - 2,
               this.icon.getWidth() + 4, this.icon.getHeight() + 4);
      }

      super.paint(graphics);
      graphics.drawImage(this.icon, this.iconX, this.y + (this.height - this.icon.getHeight() >> 1), 0);
      // The text's y is recomputed on each paint, so the text stays vertically centred if y or
      // height changed after setText.
      this.textItem.y = this.y + (this.height - this.textItem.textHeight >> 1);
      this.textItem.paint(graphics);
   }

   public final void onStartDisplay() {
      this.textItem.onStartDisplay();
   }

   public final void onStop() {
      if (this.textItem != null) {
         this.textItem.onStop();
      }
   }
}
