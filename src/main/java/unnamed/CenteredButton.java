/*
 * Paints a menu label whose box starts at the owner screen's horizontal midpoint. It has three
 * looks: selected in an active list (filled band, white text), selected in an inactive list (white
 * band, black text), and unselected (black text only).
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class CenteredButton extends TextLabel {
   private BaseScreen owner;

   CenteredButton(BaseScreen owner, String text, Font font) {
      super(0, text, font);
      this.owner = owner;
   }

   public final void paint(Graphics graphics) {
      if (this.parent.getSelected() == this) {
         if (this.parent.active) {
            graphics.setColor(3315412);
            // The fill starts one pixel below y and is one pixel shorter, so the top row stays
            // unpainted.
            graphics.fillRect(this.owner.width / 2, this.y + 1, this.width, this.height - 1);
            graphics.setColor(16777215);
            graphics.drawString(this.text, this.owner.width / 2 + this.width / 2,
                  this.y + (this.height - graphics.getFont().getHeight() >> 1), 17);
            return;
         }

         graphics.setColor(16777215);
         graphics.fillRect(this.owner.width / 2, this.y + 1, this.width, this.height - 1);
      }

      graphics.setColor(0);
      graphics.drawString(this.text, this.owner.width / 2 + this.width / 2,
            this.y + (this.height - graphics.getFont().getHeight() >> 1), 17);
   }

   public final void paintExtra(Graphics graphics, int index) {
   }
}
