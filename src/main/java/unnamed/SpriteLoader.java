package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Reads the project's sprite files.
 *
 * load(path, flag, id) reads the data file path + "/" + id + ".spr" and cuts the frames from
 * the picture path + "/" + id + ".png", so "/shop" id 3 is /shop/3.spr with /shop/3.png and
 * "/skill" id 2 is the effect with id 2. The flag is not read (every caller passes false).
 *
 * A .spr file is a list of big-endian shorts (DataInputStream.readShort):
 *   frameCount, then per frame:  x, y, w, h  the frame's rectangle in the picture
 *                                dx, dy      where that rectangle's top-left is drawn, relative
 *                                            to the sprite position
 *   animationCount, then per animation:
 *                                loop        0 repeats the animation, -1 plays it once, after
 *                                            which it stays on its last step and
 *                                            Animator.isFinished() is true
 *                                stepCount, then per step: frame, delay
 *                                            delay = the updates the step is shown; 0 keeps it
 *                                            until setFrame or setAction moves on (menu items)
 *   boxCount, then per box:      x, y, w, h  a layout box relative to the sprite position
 *                                            (Animator.getBounds)
 */
public final class SpriteLoader {

   public static SpriteData load(String path, boolean flag, int id) throws IOException {
      String name = path + "/" + id;
      DataInputStream in = new DataInputStream(SpriteLoader.class.getResourceAsStream(name + ".spr"));
      SpriteData data = new SpriteData();
      // The picture loads before any data is read, so a missing .png fails first.
      data.image = Image.createImage(name + ".png");
      // Six shorts per frame: x, y, w, h, dx, dy.
      data.frames = readRows(in, 6);
      int count = in.readShort();
      data.loops = new short[count];
      data.steps = new short[count][];
      for (int i = 0; i < count; ++i) {
         data.loops[i] = in.readShort();
         // Each step is a frame and delay pair. Example: stepCount 3 gives 6 shorts.
         data.steps[i] = new short[2 * in.readShort()];
         for (int j = 0; j < data.steps[i].length; ++j) {
            data.steps[i][j] = in.readShort();
         }
      }
      // Four shorts per box: x, y, w, h.
      data.boxes = readRows(in, 4);
      in.close();
      return data;
   }

   // Reads a count and then that many rows of width shorts.
   private static short[][] readRows(DataInputStream in, int width) throws IOException {
      // A count of zero gives an empty array and reads no further shorts.
      short[][] rows = new short[in.readShort()][width];
      for (int i = 0; i < rows.length; ++i) {
         for (int j = 0; j < width; ++j) {
            rows[i][j] = in.readShort();
         }
      }
      return rows;
   }
}
