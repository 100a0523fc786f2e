package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Row of an ItemPanel holding one ListItem; the row is as high as its item and is drawn
 * highlighted while its list has the focus and selects it.
 */
public class ItemCell extends TextLabel {
   public ListItem item;

   /**
    * The item takes the row's width; call again after filling the item to take its height.
    */
   public void setItem(ListItem item) {
      this.item = item;
      item.x = 0;
      item.y = 0;
      item.width = this.width;
      this.height = item.height;
   }

   public void paint(Graphics graphics) {
      if (!this.visible || this.item == null) {
         return;
      }

      if (this.item.highlighted && this.parent != null && this.parent.active && this.parent.getSelected() == this) {
         ListLayouter.drawSelection(graphics, 14084351, this.x, this.y, this.width, this.height);
      }

      graphics.setColor(14540253);
      graphics.drawLine(this.x, this.y + this.height - 1, this.x + this.width - 1, this.y + this.height - 1);
      graphics.translate(this.x, this.y);
      this.item.paint(graphics);
      graphics.translate(-this.x, -this.y);
   }

   /**
    * Left and right move the focus inside the row.
    */
   public void update() {
      if (this.item != null) {
         this.item.update();
      }
   }
}
