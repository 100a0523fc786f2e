package unnamed;

/**
 * State machine driven by GameCanvas: when nextState differs from currentState the canvas calls
 * switchScreen(nextState) and restarts stateCounter; nextState -1 ends the loop.
 */
public abstract class GameCanvasBase {
   public static int tickCount;
   public static int frameDelay = 10;
   public int nextState;
   public int currentState = -1;
   public int stateCounter;
   public int screenWidth;
   public int screenHeight;
}
