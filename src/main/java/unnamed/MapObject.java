package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A tile placed on the map by the map file's object block and drawn with the units, sorted by y.
 * x is its left edge and y its bottom edge in map pixels, as for the map's overlay sprites.
 */
public final class MapObject extends com.game.Actor {
   private Tile tile;

   public MapObject(short x, short y, Tile tile) {
      this.x = x;
      this.y = y;
      this.tile = tile;
   }

   /**
    * Draws the whole tile image with its transform; subtracting viewX and viewY turns map pixels
    * into screen pixels.
    */
   public final void draw(Graphics g, short viewX, short viewY) {
      // Anchor 36 is BOTTOM|LEFT, as in TileMap.paint.
      g.drawRegion(this.tile.image, 0, 0, this.tile.image.getWidth(), this.tile.image.getHeight(), this.tile.transform, this.x - viewX, this.y - viewY, 36);
   }
}
