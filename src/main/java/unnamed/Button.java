/*
 * Paints a filled, outlined box whose fill, frame and text colours follow focus and the enabled
 * flag, and on Fire passes itself with id 0 to its listener.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Framed push button. It is drawn highlighted when active, when selected is 1, or when its list
 * selects it; a disabled button draws grey text.
 */
public class Button extends TextLabel {
   /** 0 left, otherwise centred text. */
   public int align;
   public int selected;
   public boolean enabled = true;

   public Button(String text, Font font, int width) {
      super(0, text, font);
      // 12 pixels of padding: the left-aligned text starts 6 in, leaving 6 on the right; a width
      // of 50 gives 62.
      this.width = width + 12;
      this.height = font.getHeight() + 4;
   }

   public void paint(Graphics graphics) {
      if (!this.visible) {
         return;
      }

      boolean focus = this.active || this.selected == 1 || this.parent != null && this.parent.getSelected() == this;
      graphics.setColor(focus ? 3315412 : 15263976);
      graphics.fillRect(this.x, this.y, this.width, this.height);
      graphics.setColor(focus ? 4159242 : 10066329);
      // One pixel less on each side keeps the outline inside the filled box.
      graphics.drawRect(this.x, this.y, this.width - 1, this.height - 1);
      graphics.setFont(this.font);
      if (!this.enabled) {
         graphics.setColor(10066329);
      } else {
         graphics.setColor(focus ? 16777215 : 0);
      }

      // Centres the text vertically; with the constructor's height this leaves 2 pixels above.
      int textY = this.y + (this.height - this.font.getHeight() >> 1);
      if (this.align == 0) {
         graphics.drawString(this.text, this.x + 6, textY, 20);
      } else {
         graphics.drawString(this.text, this.x + this.width / 2, textY, 17);
      }
   }

   /**
    * Fire presses the button.
    */
   public void update() {
      if (GameCanvas.instance.lastAction == Canvas.FIRE) {
         this.press();
      }
   }

   public void press() {
      // Without a listener a press does nothing; BaseScreen.addItem sets the screen as the
      // listener when there is none.
      if (this.listener != null) {
         this.listener.handleCommand(this, 0);
      }
   }
}
