package unnamed;

/**
 * Implemented by the game: the arena calls startLevel after GameCenter.stop() to play a challenge.
 */
public interface GameCallback {
   /**
    * Called after GameCenter.stop(), so no game-center page is showing when the level starts.
    */
   void startLevel(String levelId);
}
