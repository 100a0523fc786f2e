package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image placed like a label.
 */
public class IconItem extends TextLabel {
   private Image image;

   public IconItem(Image image) {
      this.image = image;
      if (image != null) {
         this.width = image.getWidth();
         this.height = image.getHeight();
      }
   }

   public void paint(Graphics graphics) {
      if (this.visible && this.image != null) {
         graphics.drawImage(this.image, this.x, this.y, 20);
      }
   }
}
