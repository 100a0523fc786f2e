package unnamed;

import javax.microedition.lcdui.Image;

/**
 * One tileset entry: its image, its id in the map's tile numbering and the drawRegion transform
 * it is drawn with.
 */
public final class Tile {
   public Image image;
   /**
    * A short, so an id above 32767 would read back negative and break the rising order Tileset
    * relies on.
    */
   public short id;
   public int transform;

   public Tile(Image image, short id, int transform, int unused) {
      this.image = image;
      this.id = id;
      this.transform = transform;
   }
}
