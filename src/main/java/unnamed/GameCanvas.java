package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen canvas of the game center and its loop: each tick it takes the key and pointer events
 * that arrived since the last tick, switches GameCenter's state when nextState changed, calls
 * update() and repaints. Key events become action codes: 1 up, 2 left, 5 right, 6 down, 8 fire,
 * 99 left soft key, 98 right soft key.
 */
public class GameCanvas extends Canvas implements Runnable {
   public static GameCanvas instance;
   public static boolean active;
   public static boolean stopRequested;
   public static boolean pointerPressed;
   public static boolean pointerReleased;
   public static String pendingMessage;
   public static long startTime;
   public static long pauseTime;
   public static int frameCount;
   /**
    * Key codes keyPressed turns into 99 and 98 rather than a game action.
    */
   public static int leftSoftKeyCode = -6;
   public static int rightSoftKeyCode = -7;
   public static int loadedCount;
   public static int canvasHeight;
   private static GameCenter center;
   /** Action code of this tick's key press, 0 when none. */
   public int lastAction;
   /** Game action of this tick's key press (1, 2, 5, 6, 8), 0 for soft keys and other keys. */
   public int lastKey;
   public int width;
   public int height;
   public int pointerX;
   public int pointerY;
   private int pendingAction;
   private int pendingKey;
   private boolean pendingPress;
   private boolean pendingRelease;

   public GameCanvas() {
      instance = this;
      // the thread starts before attach: until then it must not see the last session's center (nextState -1)
      center = null;
      this.setFullScreenMode(true);
      this.width = this.getWidth();
      this.height = this.getHeight();
      canvasHeight = this.height;
   }

   public static void attach(GameCenter gameCenter) {
      center = gameCenter;
      gameCenter.screenWidth = instance.width;
      gameCenter.screenHeight = instance.height;
   }

   public void run() {
      active = true;
      while (!stopRequested) {
         long tickStart = System.currentTimeMillis();
         GameCenter gameCenter = center;
         if (gameCenter != null) {
            // nextState -1 ends the loop, leaving active false.
            if (gameCenter.nextState == -1) {
               break;
            }

            // Events are taken and cleared under the lock, so a key pressed during update waits
            // for the next tick.
            synchronized (this) {
               this.lastAction = this.pendingAction;
               this.lastKey = this.pendingKey;
               pointerPressed = this.pendingPress;
               pointerReleased = this.pendingRelease;
               this.pendingAction = 0;
               this.pendingKey = 0;
               this.pendingPress = false;
               this.pendingRelease = false;
            }

            if (gameCenter.nextState != gameCenter.currentState) {
               int state = gameCenter.nextState;
               // The new screen is built before currentState changes; stateCounter then counts
               // ticks in that state.
               gameCenter.switchScreen(state);
               gameCenter.currentState = state;
               gameCenter.stateCounter = 0;
            }

            gameCenter.update();
            ++gameCenter.stateCounter;
            this.repaint();
            // Waits for paint to finish, so update and paint never overlap.
            this.serviceRepaints();
         }

         // A tick lasts at least 50 ms and always sleeps frameDelay ms.
         long wait = 50L - (System.currentTimeMillis() - tickStart);
         if (wait < GameCanvasBase.frameDelay) {
            wait = GameCanvasBase.frameDelay;
         }

         try {
            Thread.sleep(wait);
         } catch (InterruptedException e) {
            e.printStackTrace();
         }
      }

      active = false;
   }

   protected void paint(Graphics graphics) {
      graphics.setClip(0, 0, this.width, this.height);
      graphics.setColor(16777215);
      graphics.fillRect(0, 0, this.width, this.height);
      // Read once so a session attached mid-paint is not half used.
      GameCenter gameCenter = center;
      if (gameCenter != null) {
         gameCenter.paint(graphics);
      }
   }

   protected synchronized void keyPressed(int keyCode) {
      int action = 0;
      int key = 0;
      if (keyCode == leftSoftKeyCode) {
         action = 99;
      } else if (keyCode == rightSoftKeyCode) {
         action = 98;
      } else {
         try {
            // getGameAction throws IllegalArgumentException for an invalid key code; that counts
            // as no key.
            key = this.getGameAction(keyCode);
         } catch (IllegalArgumentException e) {
            key = 0;
         }

         // Other keys give action 0, so number keys do nothing.
         if (key != UP && key != LEFT && key != RIGHT && key != DOWN && key != FIRE) {
            key = 0;
         }

         action = key;
      }

      // A later press in the same tick replaces the earlier one; one key is handled per tick.
      this.pendingAction = action;
      this.pendingKey = key;
   }

   protected synchronized void pointerPressed(int x, int y) {
      this.pointerX = x;
      this.pointerY = y;
      this.pendingPress = true;
   }

   protected synchronized void pointerReleased(int x, int y) {
      this.pointerX = x;
      this.pointerY = y;
      this.pendingRelease = true;
   }

   protected void sizeChanged(int w, int h) {
      this.width = w;
      this.height = h;
      canvasHeight = h;
      // Before attach there is no center; attach copies the size then.
      if (center != null) {
         center.screenWidth = w;
         center.screenHeight = h;
      }
   }
}
