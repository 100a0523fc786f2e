package unnamed;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Static helpers of the game center: images, text, drawing, hit tests, the standard rows (empty
 * row, pager row) and the RMS store of message ids that are still unread.
 */
public final class ListLayouter {
   private static final String READ_STORE = "gcReadMsg";

   public static Image loadResource(String path) {
      try {
         return Image.createImage(path);
      } catch (IOException e) {
         e.printStackTrace();
         return null;
      }
   }

   public static Image crop(Image image, int x, int y, int width, int height) {
      return Image.createImage(image, x, y, width, height, Sprite.TRANS_NONE);
   }

   /**
    * A width x height image of one colour; opacity is in ten-thousandths (5000 = half transparent).
    */
   public static Image renderBackground(int color, int opacity, int width, int height) {
      int alpha = opacity * 255 / 10000;
      int[] pixels = new int[width * height];
      int pixel = alpha << 24 | color & 16777215;

      for (int i = 0; i < pixels.length; ++i) {
         pixels[i] = pixel;
      }

      return Image.createRGBImage(pixels, width, height, true);
   }

   /**
    * Splits at each separator; empty parts, also a trailing one, are kept ("a=" gives "a", "").
    */
   public static String[] split(String text, String separator) {
      Vector parts = new Vector();
      int start = 0;

      int index;
      while ((index = text.indexOf(separator, start)) >= 0) {
         parts.addElement(text.substring(start, index));
         start = index + separator.length();
      }

      parts.addElement(text.substring(start));
      String[] result = new String[parts.size()];
      parts.copyInto(result);
      return result;
   }

   /**
    * "http://host[:port]/path" gives {"host[:port]", "/path"}; anything else null.
    */
   public static String[] parseImageUrl(String url) {
      if (url == null || !url.startsWith("http://")) {
         return null;
      }

      String rest = url.substring(7);
      int slash = rest.indexOf('/');
      if (slash < 0) {
         return new String[]{rest, "/"};
      }

      return new String[]{rest.substring(0, slash), rest.substring(slash)};
   }

   /**
    * True when the text has a character other than a letter, a digit, '_' or a Chinese character.
    */
   public static boolean hasSpecialChar(String text) {
      for (int i = 0; i < text.length(); ++i) {
         char c = text.charAt(i);
         if (!(c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '_' || c >= 19968 && c <= 40869)) {
            return true;
         }
      }

      return false;
   }

   public static int charCount(String text) {
      return text == null ? 0 : text.length();
   }

   /**
    * A time in seconds or milliseconds since 1970 becomes "yyyy-MM-dd HH:mm"; other text is kept.
    */
   public static String formatTime(String time) {
      if (time == null) {
         return "";
      }

      String value = time.trim();
      if (value.length() == 0) {
         return value;
      }

      for (int i = 0; i < value.length(); ++i) {
         if (value.charAt(i) < '0' || value.charAt(i) > '9') {
            return time;
         }
      }

      long millis = Long.parseLong(value);
      if (value.length() <= 10) {
         millis *= 1000L;
      }

      Calendar calendar = Calendar.getInstance();
      calendar.setTime(new Date(millis));
      return String.valueOf(calendar.get(Calendar.YEAR)) + '-' + twoDigits(calendar.get(Calendar.MONTH) + 1)
            + '-' + twoDigits(calendar.get(Calendar.DAY_OF_MONTH)) + ' ' + twoDigits(calendar.get(Calendar.HOUR_OF_DAY))
            + ':' + twoDigits(calendar.get(Calendar.MINUTE));
   }

   private static String twoDigits(int value) {
      return value < 10 ? "0" + value : String.valueOf(value);
   }

   /**
    * Breaks the text into lines no wider than width (at least one character a line); '\n' also
    * breaks. Empty text gives one empty line.
    */
   public static String[] wrapText(String text, int width, Font font) {
      Vector lines = new Vector();
      if (text == null) {
         text = "";
      }

      int start = 0;
      int lineWidth = 0;

      for (int i = 0; i < text.length(); ++i) {
         char c = text.charAt(i);
         if (c == '\n') {
            lines.addElement(text.substring(start, i));
            start = i + 1;
            lineWidth = 0;
         } else {
            int charWidth = font.charWidth(c);
            if (lineWidth + charWidth > width && i > start) {
               lines.addElement(text.substring(start, i));
               start = i;
               lineWidth = 0;
            }

            lineWidth += charWidth;
         }
      }

      lines.addElement(text.substring(start));
      String[] result = new String[lines.size()];
      lines.copyInto(result);
      return result;
   }

   public static void drawSelection(Graphics graphics, int color, int x, int y, int width, int height) {
      graphics.setColor(color);
      graphics.fillRoundRect(x, y, width, height, 6, 6);
   }

   public static void drawBorder(Graphics graphics, int color, int x, int y, int width, int height) {
      graphics.setColor(color);
      graphics.drawRect(x, y, width - 1, height - 1);
   }

   public static boolean hitTest(int px, int py, int x, int y, int width, int height) {
      return px >= x && px < x + width && py >= y && py < y + height;
   }

   /**
    * Placeholder row of an empty list; its action -1 matches no screen's row or pager case.
    */
   public static ItemCell emptyItem(int width, byte spacing) {
      return emptyItemWithText(width, spacing, "暂无数据");
   }

   public static ItemCell emptyItemWithText(int width, byte spacing, String text) {
      ItemCell cell = new ItemCell();
      cell.action = -1;
      cell.width = width;
      ListItem item = new ListItem();
      item.spacing = spacing;
      item.marginX = 2;
      item.marginY = spacing;
      item.selectable = false;
      cell.setItem(item);
      item.addText(text);
      cell.setItem(item);
      return cell;
   }

   /**
    * Adds the text wrapped to the item's width in lines of the given colour; the item is at least
    * minHeight high.
    */
   public static void layout(ListItem item, String text, int minHeight, int color) {
      item.addLabel(wrapText(text, item.width - item.marginX - item.marginX, item.font), color);
      item.layout(minHeight);
   }

   /**
    * Adds the pager row (action 1) after a list's rows: "上一页" after page 1, "下一页" before the last
    * page; a single page adds nothing.
    */
   public static void addPagerRow(SelectableList list, int width, int pageCount, int currentPage) {
      if (currentPage <= 1 && currentPage >= pageCount) {
         return;
      }

      ItemCell cell = new ItemCell();
      cell.action = 1;
      cell.width = width;
      ListItem item = new ListItem();
      item.spacing = 5;
      item.marginX = 6;
      item.marginY = 4;
      cell.setItem(item);
      if (currentPage > 1) {
         item.addLabel("上一页", 5876190);
      }

      if (currentPage < pageCount) {
         TextLabel next = new TextLabel(5876190, "下一页", item.font);
         if (item.elements.size() > 0) {
            item.addRightLabel(next);
         } else {
            item.addLabel(next);
         }
      }

      cell.setItem(item);
      list.addItem(cell);
   }

   /**
    * Ids of unread messages kept in RMS: message id -> Integer record id.
    */
   public static Hashtable loadUnreadKeys() {
      Hashtable keys = new Hashtable();
      RecordStore store = null;
      try {
         store = RecordStore.openRecordStore(READ_STORE, true);
         RecordEnumeration records = store.enumerateRecords(null, null, false);
         while (records.hasNextElement()) {
            int recordId = records.nextRecordId();
            keys.put(new String(store.getRecord(recordId), "UTF-8"), new Integer(recordId));
         }

         records.destroy();
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         closeStore(store);
      }

      return keys;
   }

   /**
    * Stores a message id that the server reports unread, unless it is stored already.
    */
   public static void addUnreadKey(String id) {
      if (loadUnreadKeys().containsKey(id)) {
         return;
      }

      RecordStore store = null;
      try {
         store = RecordStore.openRecordStore(READ_STORE, true);
         byte[] data = id.getBytes("UTF-8");
         store.addRecord(data, 0, data.length);
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         closeStore(store);
      }
   }

   /**
    * The message of this record has been read: its record is deleted.
    */
   public static void markKeyRead(int recordId) {
      RecordStore store = null;
      try {
         store = RecordStore.openRecordStore(READ_STORE, true);
         store.deleteRecord(recordId);
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         closeStore(store);
      }
   }

   private static void closeStore(RecordStore store) {
      if (store != null) {
         try {
            store.closeRecordStore();
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
   }
}
