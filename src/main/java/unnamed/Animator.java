package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Plays a SpriteData at a position: the current animation (action), its current step and the
 * loop mode. update() moves one tick on; paint draws the current step's frame.
 */
public final class Animator {
   private SpriteData data;
   private int x;
   private int y;
   private int action;
   private int step;
   private int tick;
   private int loop;
   private boolean finished;

   public Animator(SpriteData data, int x, int y) {
      this.data = data;
      this.x = x;
      this.y = y;
   }

   /** A second player of the same sprite, in the same state as other. */
   public Animator(Animator other) {
      // Shares the sprite data; only the playing state is copied.
      this.data = other.data;
      this.x = other.x;
      this.y = other.y;
      this.action = other.action;
      this.step = other.step;
      this.tick = other.tick;
      this.loop = other.loop;
      this.finished = other.finished;
   }

   public final void setX(int x) {
      this.x = x;
   }

   public final void setY(int y) {
      this.y = y;
   }

   public final void setPosition(int x, int y) {
      this.x = x;
      this.y = y;
   }

   /** Starts animation action from its first step, with the loop mode of its file. */
   public final void setAction(int action) {
      this.action = action;
      // This resets the loop mode to the file's value, so call setLoop after setAction, not
      // before.
      this.loop = data.loops[action];
      setFrame(0);
   }

   public final int getAction() {
      return action;
   }

   /** Goes to a step of the current animation. Step -1 draws nothing until the next update. */
   public final void setFrame(int step) {
      this.step = step;
      this.tick = 0;
      this.finished = false;
   }

   /** 0 repeats the animation, -1 plays it once. */
   public final void setLoop(int loop) {
      this.loop = loop;
   }

   public final boolean isFinished() {
      return finished;
   }

   public final void update() {
      if (finished) {
         return;
      }
      // steps holds pairs of frame index and delay. A delay of 3 shows that step for 3 updates.
      short[] steps = data.steps[action];
      // Step -1 skips the delay check and moves to step 0 on the next update.
      if (step >= 0) {
         // A step with delay 0 stays until setFrame or setAction.
         if (steps[2 * step + 1] == 0 || ++tick < steps[2 * step + 1]) {
            return;
         }
      }
      tick = 0;
      if (++step == steps.length / 2) {
         if (loop < 0) {
            // Plays once: the last step stays on screen and update does nothing until setFrame or
            // setAction.
            --step;
            finished = true;
         } else {
            step = 0;
         }
      }
   }

   public final void paint(Graphics g) {
      if (step < 0) {
         return;
      }
      // A frame is {source x, source y, width, height, x offset, y offset}.
      short[] frame = data.frames[data.steps[action][2 * step]];
      g.drawRegion(data.image, frame[0], frame[1], frame[2], frame[3], 0, x + frame[4], y + frame[5],
            Graphics.TOP | Graphics.LEFT);
   }

   /** Layout box i as {x, y, w, h}, moved by the sprite position. */
   public final int[] getBounds(int i) {
      short[] box = data.boxes[i];
      return new int[] { x + box[0], y + box[1], box[2], box[3] };
   }

   /** The frames of the sprite; a menu sprite holds one frame per item. */
   public final int getItemCount() {
      return data.frames.length;
   }

   /** The steps of the current animation. */
   public final int getFrameCount() {
      return data.steps[action].length / 2;
   }
}
