/*
 * Static drawing and utility helpers: bounded random numbers, rectangle overlap, image loading for
 * plain .png and XOR-encoded .ps resources, greedy text wrapping, numbers drawn from a digit
 * strip, horizontal and vertical scrolling text, and sprite loading. The static initializer reads
 * Game.smallFont, so that font must exist before this class is first used. Both scrollers keep
 * their position in static fields between calls and spot new text only by a changed first
 * character, so they serve one text box at a time.
 */
package com.game;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Animator;
import unnamed.SpriteData;
import unnamed.SpriteLoader;

public final class UiGraphics
{
    /**
     * Measures text for wrapText; splitString and wrapTextByWidth measure with MatrixFont instead.
     */
    public static Font font;
    public static int fontHeight;
    private static Random random;
    private static final byte[] pngSignature;
    private static final byte[] iendChunk;
    private static byte[] digitBuffer;
    /**
     * Holds the horizontal x for drawScrollingText and the vertical y for drawWrappedScrolling;
     * both methods write this same field.
     */
    private static int scrollPos;
    /**
     * Pixels the vertical scroller moves per call.
     */
    private static int scrollStep;
    private static String lastText;
    private static String[] textLines;
    
    /**
     * Inclusive at both ends: nextInt() % n lies between -(n-1) and n-1, so its absolute value
     * lies between 0 and n-1. For min 3 and max 5, n is 3 and the result is 3, 4 or 5. max must be
     * at least min.
     */
    public static int randomInt(final int min, final int max) {
        return min + Math.abs(UiGraphics.random.nextInt() % (max - min + 1));
    }
    
    /**
     * Draws one of 101 values, 0 to 100 inclusive, so percent 0 still passes one time in 101 and
     * percent 100 always passes.
     */
    public static boolean rollPercent(final int percent) {
        return randomInt(0, 100) <= percent;
    }
    
    /**
     * Returns null for a null or empty path, or for an extension other than .png or .ps (compared
     * case-insensitively). A leading slash is added when missing. Exceptions from either loader,
     * including a missing resource, are printed and yield null.
     */
    public static Image loadImage(final String path) {
        Image image = null;
        try {
            if (path == null || path.equals("")) {
                return null;
            }
            String fullPath;
            if (path.startsWith("/")) {
                fullPath = path;
            }
            else {
                fullPath = "/" + path;
            }
            if (path.toLowerCase().endsWith(".png")) {
                image = Image.createImage(fullPath);
            }
            else if (path.toLowerCase().endsWith(".ps")) {
                return loadXorImage(fullPath);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return image;
    }
    
    /**
     * Comparisons are strict, so rectangles that only share an edge do not count: (0, 0, 10, 10)
     * and (10, 0, 5, 5) fail on 10 < 10.
     */
    public static boolean rectsIntersect(final int x1, final int y1, final int w1, final int h1, final int x2, final int y2, final int w2, final int h2) {
        return x2 < x1 + w1 && y2 < y1 + h1 && x2 + w2 > x1 && y2 + h2 > y1;
    }
    
    // Rebuilds a PNG from a ".ps" resource: signature, body XORed with 0x82, IEND trailer.
    private static Image loadXorImage(final String path) {
        // A single read call fills at most 65536 bytes. The output is sized read + 20: 8 signature
        // bytes, the decoded body and 12 trailer bytes.
        final InputStream resourceAsStream = new Integer(0).getClass().getResourceAsStream(path);
        final byte[] buffer = new byte[65536];
        int read = 0;
        try {
            read = resourceAsStream.read(buffer);
            resourceAsStream.close();
        }
        catch (IOException ex) {
            ((Throwable)ex).printStackTrace();
        }
        final byte[] data = new byte[read + 20];
        for (int i = 0; i < 8; ++i) {
            data[i] = UiGraphics.pngSignature[i];
        }
        for (int j = 0; j < read; ++j) {
            data[j + 8] = (byte)(buffer[j] ^ 0x82);
        }
        for (int k = 0; k < 12; ++k) {
            data[read + 8 + k] = UiGraphics.iendChunk[k];
        }
        return Image.createImage(data, 0, data.length);
    }
    
    /**
     * Draws with the fixed anchor 32 | 8 (Graphics.BOTTOM | Graphics.RIGHT), so (x, y) is the
     * image's bottom-right corner. A null image is skipped.
     */
    public static final void drawImage(final Graphics graphics, final Image image, final int x, final int y, final int anchor) {
        if (image == null) {
            return;
        }
        graphics.drawImage(image, x, y, 32 | 0x8);
    }
    
    public static final void drawText(final Graphics graphics, final String text, final int x, final int y, final int anchor) {
        MatrixFont.getInstance().drawString(graphics, text, x, y, anchor);
    }
    
    /**
     * Splits text at every occurrence of separator and drops empty pieces. Each piece is wrapped
     * to maxWidth with MatrixFont, and all lines are returned in order. For "ab/n/ncd" and "/n"
     * the pieces are "ab" and "cd". Null text or separator, or no lines at all, gives null.
     */
    public static String[] splitString(final String text, final String separator, final int maxWidth) {
        String[] result = null;
        final String delimiter = separator;
        final String source = text;
        String[] parts = null;
        if (source != null && delimiter != null) {
            int i = 0;
            String[] pieces = null;
            while (i < source.length()) {
                final int index = source.indexOf(delimiter, i);
                if (index != -1) {
                    if (!source.substring(i, index).equals("")) {
                        if (pieces == null) {
                            pieces = new String[1];
                        }
                        else {
                            final String[] grown = new String[pieces.length + 1];
                            System.arraycopy(pieces, 0, grown, 0, pieces.length);
                            pieces = grown;
                        }
                        pieces[pieces.length - 1] = source.substring(i, index);
                    }
                    // Resumes after the separator, so consecutive separators produce an empty
                    // piece that the check above discards.
                    i = index + delimiter.length();
                }
                else {
                    if (!source.substring(i).equals("")) {
                        if (pieces == null) {
                            pieces = new String[1];
                        }
                        else {
                            final String[] grown = new String[pieces.length + 1];
                            System.arraycopy(pieces, 0, grown, 0, pieces.length);
                            pieces = grown;
                        }
                        pieces[pieces.length - 1] = source.substring(i);
                        break;
                    }
                    break;
                }
            }
            parts = pieces;
        }
        final String[] segments = parts;
        final Vector vector = new Vector();
        for (int j = 0; segments != null && j < segments.length; ++j) {
            final String[] lines = wrapTextByWidth(segments[j], maxWidth);
            for (int k = 0; lines != null && k < lines.length; ++k) {
                vector.addElement(lines[k]);
            }
        }
        if (vector.size() > 0) {
            result = new String[vector.size()];
            vector.copyInto(result);
        }
        return result;
    }
    
    /**
     * Greedy wrap by UiGraphics.font width: characters are appended until the line is wider than
     * maxWidth. The line is then emitted without its last character, and i steps back so that
     * character starts the next line. With 8-pixel characters and maxWidth 20, "abcd" becomes "ab"
     * and "cd". A maxWidth of 0 or less gives null; null or empty text gives one empty line.
     */
    public static String[] wrapText(final String text, final int maxWidth) {
        if (maxWidth <= 0) {
            return null;
        }
        if (text == null || text.equals("")) {
            return new String[] { "" };
        }
        final StringBuffer sb = new StringBuffer("");
        String[] lines = null;
        for (int i = 0; i < text.length(); ++i) {
            sb.append(text.charAt(i));
            if (UiGraphics.font.stringWidth(sb.toString()) > maxWidth) {
                sb.deleteCharAt(sb.length() - 1);
                if (lines == null) {
                    lines = new String[1];
                }
                else {
                    final String[] grown = new String[lines.length + 1];
                    System.arraycopy(lines, 0, grown, 0, lines.length);
                    lines = grown;
                }
                lines[lines.length - 1] = sb.toString();
                sb.delete(0, sb.length());
                --i;
            }
        }
        if (sb.length() > 0) {
            if (lines == null) {
                lines = new String[1];
            }
            else {
                final String[] grown = new String[lines.length + 1];
                System.arraycopy(lines, 0, grown, 0, lines.length);
                lines = grown;
            }
            lines[lines.length - 1] = sb.toString();
        }
        return lines;
    }
    
    /**
     * The same greedy wrap as wrapText, but widths come from MatrixFont, the font drawText draws
     * with.
     */
    private static String[] wrapTextByWidth(final String text, final int maxWidth) {
        if (maxWidth <= 0) {
            return null;
        }
        if (text == null || text.equals("")) {
            return new String[] { "" };
        }
        final StringBuffer sb = new StringBuffer("");
        String[] lines = null;
        for (int i = 0; i < text.length(); ++i) {
            sb.append(text.charAt(i));
            if (MatrixFont.getInstance().stringWidth(sb.toString()) > maxWidth) {
                sb.deleteCharAt(sb.length() - 1);
                if (lines == null) {
                    lines = new String[1];
                }
                else {
                    final String[] grown = new String[lines.length + 1];
                    System.arraycopy(lines, 0, grown, 0, lines.length);
                    lines = grown;
                }
                lines[lines.length - 1] = sb.toString();
                sb.delete(0, sb.length());
                --i;
            }
        }
        if (sb.length() > 0) {
            if (lines == null) {
                lines = new String[1];
            }
            else {
                final String[] grown = new String[lines.length + 1];
                System.arraycopy(lines, 0, grown, 0, lines.length);
                lines = grown;
            }
            lines[lines.length - 1] = sb.toString();
        }
        return lines;
    }
    
    // Draws a number using a strip of equally sized digit images (0-9 left to right).
    public static void drawNumber(final Graphics graphics, final int value, final int x, final int y, final Image digits, final int digitWidth, final int digitHeight, final int anchor) {
        // Counts digits by dividing by 10, so 305 gives 3. A negative value counts as one digit
        // with a negative remainder, so the range check below draws nothing.
        int digitCount = 1;
        for (int i = value; i > 9; i /= 10, ++digitCount) {}
        final int first = 0;
        int remaining = value;
        int pos = digitCount;
        // A shared, lazily made buffer; ten bytes hold every digit of any int.
        if (UiGraphics.digitBuffer == null) {
            UiGraphics.digitBuffer = new byte[10];
        }
        if (digitCount > UiGraphics.digitBuffer.length) {
            UiGraphics.digitBuffer = new byte[2 * UiGraphics.digitBuffer.length];
        }
        --pos;
        // Fills from the last slot backwards, leaving the most significant digit at index 0.
        for (int j = 0; j < digitCount; ++j) {
            UiGraphics.digitBuffer[pos--] = (byte)(remaining % 10);
            remaining /= 10;
        }
        for (int k = first; k < digitCount; ++k) {
            final byte digit;
            if ((digit = UiGraphics.digitBuffer[k]) >= 0 && digit <= 9) {
                // Horizontal anchor bits are checked in the order LEFT (4), RIGHT (8), HCENTER
                // (1); with none set, nothing is drawn. y is always the top of the digits.
                // Right-anchor example: 305 with digitWidth 10 at x = 100 draws digits at 70, 80
                // and 90.
                if ((anchor & 0x4) == 0x4) {
                    graphics.drawRegion(digits, digit * digitWidth, 0, digitWidth, digitHeight, 0, x + k * digitWidth, y, 20);
                }
                else if ((anchor & 0x8) == 0x8) {
                    graphics.drawRegion(digits, digit * digitWidth, 0, digitWidth, digitHeight, 0, x - (digitCount - k) * digitWidth, y, 20);
                }
                else if ((anchor & 0x1) == 0x1) {
                    graphics.drawRegion(digits, digit * digitWidth, 0, digitWidth, digitHeight, 0, x - digitCount * digitWidth / 2 + k * digitWidth, y, 20);
                }
            }
        }
    }
    
    public static void drawTextLine(final Graphics graphics, final String text, final int x, final int y, final int anchor) {
        MatrixFont.getInstance().drawString(graphics, text, x, y, anchor);
    }
    
    /**
     * Marquee for one line: text wider than the box moves 3 pixels left per call and restarts at
     * the box's right edge once it is fully past the left edge. Narrower text is centred: with
     * left 20, width 100 and a 60-pixel text, scrollPos is 20 + 20 = 40.
     */
    public static void drawScrollingText(final Graphics graphics, final String text, final int x, final int left, final int top, final int width, final int height) {
        final int textWidth = MatrixFont.getInstance().stringWidth(text);
        final int textHeight = MatrixFont.getInstance().getHeight();
        // New text, judged only by its first character, starts 10 pixels inside the left edge.
        if (UiGraphics.lastText == null || text.charAt(0) != UiGraphics.lastText.charAt(0)) {
            UiGraphics.scrollPos = left + 10;
        }
        UiGraphics.lastText = text;
        if (textWidth > width) {
            UiGraphics.scrollPos -= 3;
            if (UiGraphics.scrollPos + textWidth < left) {
                UiGraphics.scrollPos = left + width;
            }
        }
        else {
            UiGraphics.scrollPos = left + (width - textWidth >> 1);
        }
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        // Clips to the box's columns over 320 pixels of height, then restores the caller's clip
        // after drawing.
        graphics.setClip(left, 0, width, 320);
        drawTextLine(graphics, text, UiGraphics.scrollPos, top + (height - textHeight) / 2 - 2, 20);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
    /**
     * Splits text on "/n" and wraps it to width - 15. With more than two lines, the lines move up
     * by scrollStep per call and restart at the box's bottom once the last line passes the top;
     * two or fewer lines are pinned to top. Line spacing comes from Game.smallFont, while the
     * lines are drawn through MatrixFont, centred on the canvas rather than in the box.
     */
    public static void drawWrappedScrolling(final Graphics graphics, final String text, final int x, final int top, final int width, final int height) {
        final int lineHeight = Game.smallFont.getHeight();
        if (UiGraphics.textLines == null) {
            // Here scrollPos holds a vertical offset. New text starts 20 pixels above the box
            // bottom.
            UiGraphics.scrollPos = top + height - 20;
        }
        else if (text.charAt(0) != UiGraphics.textLines[0].charAt(0)) {
            UiGraphics.scrollPos = top + height - 20;
        }
        // Recomputed on every call; the next call compares its first line to spot new text.
        UiGraphics.textLines = splitString(text, "/n", width - 15);
        // The clip is widened to the whole canvas before it is saved, so the restore at the end
        // leaves the full canvas, not the caller's clip.
        graphics.setClip(0, 0, Game.canvasWidth, Game.canvasHeight);
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        graphics.setClip(0, top, width, height);
        if (UiGraphics.textLines.length > 2) {
            UiGraphics.scrollPos -= UiGraphics.scrollStep;
            if (UiGraphics.scrollPos + lineHeight * UiGraphics.textLines.length < top) {
                UiGraphics.scrollPos = top + height;
            }
        }
        else {
            UiGraphics.scrollPos = top;
        }
        for (int i = 0; i < UiGraphics.textLines.length; ++i) {
            drawText(graphics, UiGraphics.textLines[i], Game.canvasWidth / 2, i * lineHeight + UiGraphics.scrollPos, 0x1 | 0x10);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
    /**
     * Loads through SpriteLoader with a leading slash added and places the Animator at (0, 0). If
     * loading fails, the error is printed and null is returned. The animator is assigned before
     * setAction, so a failure in setAction or setFrame still returns it.
     */
    public static Animator loadSprite(final String name, final int mode, final int animation) {
        Animator animator = null;
        try {
            final SpriteData spriteData = SpriteLoader.load("/" + name, false, mode);
            (animator = new Animator(spriteData, 0, 0)).setAction(animation);
            animator.setFrame(0);
        }
        catch (Exception ex) {
            System.out.println("\u52a0\u8f7d\u8d44\u6e90\u51fa\u9519...");
        }
        return animator;
    }
    
    /**
     * Same as loadSprite, with the Animator placed at (x, y).
     */
    public static Animator loadSpriteAt(final String name, final int mode, final int animation, final int x, final int y) {
        Animator animator = null;
        try {
            final SpriteData spriteData = SpriteLoader.load("/" + name, false, mode);
            (animator = new Animator(spriteData, x, y)).setAction(animation);
            animator.setFrame(0);
        }
        catch (Exception ex) {
            System.out.println("\u52a0\u8f7d\u8d44\u6e90\u51fa\u9519...");
        }
        return animator;
    }
    
    static {
        UiGraphics.font = Game.smallFont;
        UiGraphics.fontHeight = UiGraphics.font.getHeight();
        UiGraphics.random = new Random(System.currentTimeMillis());
        // Eight signature bytes and a twelve-byte trailer: the lengths the .ps loader copies
        // around the decoded body.
        pngSignature = new byte[] { -119, 80, 78, 71, 13, 10, 26, 10 };
        (iendChunk = new byte[12])[4] = 73;
        UiGraphics.iendChunk[5] = 69;
        UiGraphics.iendChunk[6] = 78;
        UiGraphics.iendChunk[7] = 68;
        UiGraphics.iendChunk[8] = -82;
        UiGraphics.iendChunk[9] = 66;
        UiGraphics.iendChunk[10] = 96;
        UiGraphics.iendChunk[11] = -126;
        // Either scroller overwrites this on its first call, since lastText and textLines start
        // null.
        UiGraphics.scrollPos = 245;
        UiGraphics.scrollStep = 1;
    }
}
