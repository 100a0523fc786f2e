/*
 * Creates four system fonts (plain and bold medium, bold large, plain small) and one shared
 * instance when the class loads; all five fields are public, non-final statics.
 */
package unnamed;

import javax.microedition.lcdui.Font;

/**
 * System fonts of the game center.
 */
public final class UiTheme {
   public static Font normal = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
   public static Font bold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
   public static Font large = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
   public static Font small = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   public static UiTheme defaultTheme = new UiTheme();
}
