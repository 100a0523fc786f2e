package unnamed;

import javax.microedition.lcdui.Image;

/**
 * One sprite as SpriteLoader reads it: the picture, the frames cut from it, the animations
 * over those frames and the layout boxes. Animator plays it.
 */
public final class SpriteData {
   /** The picture the frames are cut from. */
   Image image;
   /** Per frame: x, y, w, h in the picture, then dx, dy of its top-left from the sprite position. */
   short[][] frames;
   /** Per animation: 0 repeats it, -1 plays it once. */
   short[] loops;
   /** Per animation: frame, delay pairs, one pair a step. */
   short[][] steps;
   /** Per box: x, y, w, h relative to the sprite position. */
   short[][] boxes;
}
