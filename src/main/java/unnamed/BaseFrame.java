/*
 * Draws a white, outlined frame with a 25-pixel title bar and keeps the area below the bar as
 * content space. The bar's three bands in paint (12 + 11 + 2 pixels) add up to the 25 that the
 * constructor subtracts, so the two must change together. update and onStop close the frame by
 * clearing slot 1 of GameCenter.screens.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BaseFrame extends BaseScreen {
   public BaseFrame() {
      this.setFrameStyle((byte)1);
      this.contentX = this.x;
      // Content starts 25 pixels down, which is the full height of the bands drawn in paint.
      this.contentY = this.y + 25;
      this.contentWidth = this.width;
      this.contentHeight = this.height - 25;
   }

   public final void paint(Graphics graphics) {
      graphics.setFont(UiTheme.normal);
      graphics.setClip(this.x, this.y, this.width, this.height);
      graphics.setColor(16777215);
      graphics.fillRect(this.x, this.y, this.width, this.height);
      graphics.setColor(0);
      // drawRect covers width+1 by height+1 pixels, so the minus one keeps the outline inside the
      // clip.
      graphics.drawRect(this.x, this.y, this.width - 1, this.height - 1);
      // title bar: two colour bands and a bottom edge
      int top = this.y;
      graphics.setColor(5876190);
      graphics.fillRect(this.x, top, this.width, 12);
      top += 12;
      graphics.setColor(3315412);
      graphics.fillRect(this.x, top, this.width, 11);
      top += 11;
      graphics.setColor(4159242);
      graphics.fillRect(this.x, top, this.width, 2);
   }

   public final void update() {
      // In MIDP, action 8 is Canvas.FIRE. Actions 99 and 98 also close the frame.
      if (GameCanvas.instance.lastAction == 8 || GameCanvas.instance.lastAction == 99 || GameCanvas.instance.lastAction == 98) {
         GameCenter.screens[1] = null;
      }
   }

   public final void onStop() {
      GameCenter.screens[1] = null;
   }

   public final void paintChildren(Graphics graphics) {
      super.paintChildren(graphics);
   }
}
