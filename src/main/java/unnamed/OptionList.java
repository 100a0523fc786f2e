/*
 * A list moved with LEFT and RIGHT instead of up and down. It notifies its listener on every step
 * and paints a filled bar behind its children.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class OptionList extends SelectableList {
   public final void onStartDisplay() {
   }

   protected final void handleKeys() {
      if (this.scroller != null) {
         this.scroller.update();
      }

      int key = GameCanvas.instance.lastKey;
      // When useSoftKeys is set, the game action is read instead of the raw key code.
      if (this.useSoftKeys) {
         key = GameCanvas.instance.lastAction;
      }

      if (key == Canvas.LEFT || key == Canvas.RIGHT) {
         if (key == Canvas.LEFT) {
            --this.selectedIndex;
         } else {
            ++this.selectedIndex;
         }

         this.refresh();
         // refresh has already run by the time the listener sees the new index.
         this.listener.handleCommand(this, this.selectedIndex);
      }
   }

   public final void paintChildren(Graphics graphics) {
      graphics.setColor(5876190);
      graphics.fillRect(this.barX, this.barY, this.barWidth, this.barHeight);
      super.paintChildren(graphics);
   }
}
