package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * STAND-IN for the billing service behind the one-time gate before stage 23 (Battle state 15). It
 * is not the real billing client: it shows a purchase screen and always answers unpaid. Only a
 * test's own call to setPaid(true) makes it report success; no game code calls setPaid.
 */
public class NetClient {
    private static NetClient instance;
    private static boolean paid;
    private static int leftSoftKey = -6;

    private int width;
    private int height;
    private Font font;
    // the answer to the last purchase attempt
    private String answer = "";

    public static NetClient getInstance() {
        if (instance == null) {
            instance = new NetClient();
        }
        return instance;
    }

    public void init(int w, int h, Font f) {
        width = w;
        height = h;
        font = f;
    }

    public static void setKeyCodes(int left, int right, int up, int down) {
        leftSoftKey = left;
    }

    public void update() {
    }

    public void paint(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, width, height);
        g.setFont(font);
        g.setColor(0xffffff);
        int lineHeight = font.getHeight() + 4;
        int y = height / 3;
        g.drawString("\u8d2d\u4e70\u540e\u7eed\u5173\u5361", width >> 1, y, Graphics.TOP | Graphics.HCENTER);
        g.drawString("(\u8ba1\u8d39\u66ff\u8eab,\u4e0d\u4f1a\u6263\u8d39)", width >> 1, y + lineHeight, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0xffff00);
        g.drawString(answer, width >> 1, y + 2 * lineHeight, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0xffffff);
        g.drawString("\u8d2d\u4e70", 2, height - 2, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("\u8fd4\u56de", width - 2, height - 2, Graphics.BOTTOM | Graphics.RIGHT);
    }

    public void handleKey(int keyCode) {
        if (keyCode == leftSoftKey && !paid) {
            answer = "\u672a\u4ed8\u8d39,\u8d2d\u4e70\u672a\u5b8c\u6210";
        }
    }

    public boolean isSuccess() {
        return paid;
    }

    public static boolean isFinished() {
        return paid;
    }

    /** For tests only: sets what the stand-in answers. */
    public static void setPaid(boolean value) {
        paid = value;
    }
}
