package unnamed;

/**
 * The tiles of one tileset folder, stored in rising id order. firstId and lastId are the ids of
 * the first and last tile, the range TileMap.findTile checks before it searches the set.
 */
public final class Tileset {
   public Tile[] tiles;
   public int firstId;
   public int lastId;

   /**
    * tiles must hold at least one tile and be sorted by id; an empty array throws here.
    */
   public Tileset(Tile[] tiles) {
      this.tiles = tiles;
      this.firstId = tiles[0].id;
      this.lastId = tiles[tiles.length - 1].id;
   }
}
