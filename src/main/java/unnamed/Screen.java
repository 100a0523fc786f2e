package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One layer of the game center: GameCenter.screens[0] is the page, screens[1] the overlay (tip, menu
 * or dialog). Each tick GameCenter updates the top visible layer and paints every visible one.
 */
public abstract class Screen {
   /**
    * GameCenter neither updates nor paints an invisible layer.
    */
   public boolean visible = true;

   public abstract void paint(Graphics graphics);

   /**
    * Called by GameCenter right after paint, so widgets are drawn over the layer's background.
    */
   public void paintChildren(Graphics graphics) {
   }

   /**
    * Does nothing by default; each tick only the top visible layer gets this call.
    */
   public void update() {
   }

   public void onPointerPressed() {
   }

   public void onPointerReleased() {
   }
}
