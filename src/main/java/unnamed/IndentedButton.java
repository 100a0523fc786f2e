/*
 * Paints a menu label in the same three states as CenteredButton. Its box starts at the owner
 * screen's width / 50 + 2, and its text is centred in the span between that edge and the owner's
 * midpoint.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class IndentedButton extends TextLabel {
   private BaseScreen owner;

   IndentedButton(BaseScreen owner, String text, Font font) {
      super(0, text, font);
      this.owner = owner;
   }

   public final void paint(Graphics graphics) {
      if (this.parent.getSelected() == this) {
         if (this.parent.active) {
            graphics.setColor(3315412);
            graphics.fillRect(this.owner.width / 50 + 2, this.y + 1, this.width, this.height - 1);
            graphics.setColor(16777215);
            // For an owner 240 pixels wide: the left edge is 240/50 + 2 = 6, the span is 120 - 6 =
            // 114, and the text centre is 6 + 57 = 63. The centre depends only on the owner's
            // width, not on this label's width.
            graphics.drawString(this.text, this.owner.width / 50 + 2 + (this.owner.width / 2 - this.owner.width / 50 - 2) / 2,
                  this.y + (this.height - graphics.getFont().getHeight() >> 1), 17);
            return;
         }

         graphics.setColor(16777215);
         graphics.fillRect(this.owner.width / 50 + 2, this.y + 1, this.width, this.height - 1);
      }

      graphics.setColor(0);
      graphics.drawString(this.text, this.owner.width / 50 + 2 + (this.owner.width / 2 - this.owner.width / 50 - 2) / 2,
            this.y + (this.height - graphics.getFont().getHeight() >> 1), 17);
   }

   public final void paintExtra(Graphics graphics, int index) {
   }
}
