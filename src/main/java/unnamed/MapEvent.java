package unnamed;

/**
 * One event record of the map file. Type 1 marks a start cell of the player's heroes, type 2 the
 * start cell of a foe whose enemy record has the roleId held in param1 (see Game.placeHeroes and
 * Game.loadFoes).
 */
public final class MapEvent {
   public short type;
   public short col;
   public short row;
   public int param1;

   /**
    * Only type, col, row and param1 are kept; id, reserved, flag, param2 and param3 are dropped.
    */
   public MapEvent(short id, short type, short col, short row, short reserved, byte flag, int param1, int param2, int param3) {
      this.type = type;
      this.col = col;
      this.row = row;
      this.param1 = param1;
   }
}
