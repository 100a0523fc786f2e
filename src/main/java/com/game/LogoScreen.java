/*
 * Paints a logo sequence from eleven images loaded from /logo/0.png to /logo/10.png. The static
 * state byte chooses which layout is drawn, and states 2 and 3 animate by frameCounter. This class
 * only resets the counter to 0, so both values must be advanced from outside between calls to
 * paint for the sequence to move. Most states clear the canvas to black and centre images with
 * anchor 20 (Graphics.TOP | Graphics.LEFT), placing side columns 51 pixels left and right of
 * centre.
 */
package com.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LogoScreen
{
    private Image[] frames;
    /**
     * Shared by every instance; paint draws nothing for values outside 0 to 6.
     */
    public static byte state;
    Battle owner;
    int frameCounter;
    
    public LogoScreen(final Battle owner) {
        this.frameCounter = 0;
        this.owner = owner;
        this.loadFrames();
    }
    
    /**
     * Indices 0 to 10 are the ones paint refers to. A frame whose load fails is left null, as
     * UiGraphics.loadImage returns null then.
     */
    private void loadFrames() {
        this.frames = new Image[11];
        for (int i = 0; i < this.frames.length; ++i) {
            this.frames[i] = UiGraphics.loadImage("/logo/" + i + ".png");
        }
        this.frameCounter = 0;
    }
    
    /**
     * Drops every frame reference. Only the constructor fills the array again, so paint must not
     * be called afterwards.
     */
    public final void release() {
        if (this.frames != null) {
            for (int i = 0; i < this.frames.length; ++i) {
                this.frames[i] = null;
            }
            this.frames = null;
        }
    }
    
    public final void paint(final Graphics g) {
        final LogoScreen screen = this;
        switch (LogoScreen.state) {
            case 0: {
                g.setColor(0);
                g.fillRect(0, 0, Game.canvasWidth, Game.canvasHeight);
                // Centring with the top-left anchor: a 100-pixel-wide frame on a 240-pixel canvas
                // is drawn at x = (240 - 100) / 2 = 70.
                g.drawImage(screen.frames[0], (Game.canvasWidth - screen.frames[0].getWidth()) / 2, (Game.canvasHeight - screen.frames[0].getHeight()) / 2, 20);
                break;
            }
            case 1: {
                g.setColor(0);
                g.fillRect(0, 0, Game.canvasWidth, Game.canvasHeight);
                g.drawImage(screen.frames[0], (Game.canvasWidth - screen.frames[0].getWidth()) / 2, (Game.canvasHeight - screen.frames[0].getHeight()) / 2, 20);
                // Frame 1 sits flush with the bottom-left corner of the canvas.
                g.drawImage(screen.frames[1], 0, Game.canvasHeight - screen.frames[1].getHeight(), 20);
                break;
            }
            case 2: {
                g.setColor(0);
                g.fillRect(0, 0, Game.canvasWidth, Game.canvasHeight);
                g.drawImage(screen.frames[2], (Game.canvasWidth - screen.frames[2].getWidth()) / 2, (Game.canvasHeight - screen.frames[2].getHeight()) / 2, 20);
                // The clip starts 51 pixels left of centred frame 3 and spans 153 by 51 pixels,
                // covering three columns 51 apart. Frames 3, 6 and 7 slide down 3 pixels per
                // frameCounter tick and are cut off at the clip's bottom. The clip is still set on
                // g when paint returns.
                g.setClip((Game.canvasWidth - screen.frames[3].getWidth()) / 2 - 51, (Game.canvasHeight - screen.frames[3].getHeight()) / 2, 51 * 3, 17 * 3);
                g.drawImage(screen.frames[3], (Game.canvasWidth - screen.frames[3].getWidth()) / 2 - 51, (Game.canvasHeight - screen.frames[3].getHeight()) / 2 + screen.frameCounter * 3, 20);
                g.drawImage(screen.frames[6], (Game.canvasWidth - screen.frames[6].getWidth()) / 2, (Game.canvasHeight - screen.frames[6].getHeight()) / 2 + screen.frameCounter * 3, 20);
                g.drawImage(screen.frames[7], (Game.canvasWidth - screen.frames[7].getWidth()) / 2 + 51, (Game.canvasHeight - screen.frames[7].getHeight()) / 2 + screen.frameCounter * 3, 20);
                break;
            }
            case 3: {
                g.setColor(0);
                g.fillRect(0, 0, Game.canvasWidth, Game.canvasHeight);
                g.drawImage(screen.frames[2], (Game.canvasWidth - screen.frames[2].getWidth()) / 2, (Game.canvasHeight - screen.frames[2].getHeight()) / 2, 20);
                // Left column: through tick 20 it flickers between frames 9 and 10, one image
                // width plus a pixel left of centre. From tick 21 to 25, frame 4 rises into place
                // with offset 25 - frameCounter (4 at tick 21, 0 at tick 25), then stays there.
                if (screen.frameCounter > 20) {
                    if (screen.frameCounter <= 25) {
                        g.drawImage(screen.frames[4], (Game.canvasWidth - screen.frames[4].getWidth()) / 2 - 51, (Game.canvasHeight - screen.frames[4].getHeight()) / 2 + (25 - screen.frameCounter), 20);
                    }
                    else {
                        g.drawImage(screen.frames[4], (Game.canvasWidth - screen.frames[4].getWidth()) / 2 - 51, (Game.canvasHeight - screen.frames[4].getHeight()) / 2, 20);
                    }
                }
                else if (screen.frameCounter % 2 == 0) {
                    g.drawImage(screen.frames[9], (Game.canvasWidth - screen.frames[9].getWidth()) / 2 - screen.frames[9].getWidth() - 1, (Game.canvasHeight - screen.frames[9].getHeight()) / 2, 20);
                }
                else {
                    g.drawImage(screen.frames[10], (Game.canvasWidth - screen.frames[10].getWidth()) / 2 - screen.frames[10].getWidth() - 1, (Game.canvasHeight - screen.frames[10].getHeight()) / 2, 20);
                }
                // The middle column settles ten ticks earlier. Frames 8, 9 and 10 cycle by
                // frameCounter % 3 through tick 10, and frame 3 rises between ticks 11 and 15.
                if (screen.frameCounter > 10) {
                    if (screen.frameCounter <= 15) {
                        g.drawImage(screen.frames[3], (Game.canvasWidth - screen.frames[3].getWidth()) / 2, (Game.canvasHeight - screen.frames[3].getHeight()) / 2 + 15 - screen.frameCounter, 20);
                    }
                    else {
                        g.drawImage(screen.frames[3], (Game.canvasWidth - screen.frames[3].getWidth()) / 2, (Game.canvasHeight - screen.frames[3].getHeight()) / 2, 20);
                    }
                }
                else if (screen.frameCounter % 3 == 0) {
                    g.drawImage(screen.frames[8], (Game.canvasWidth - screen.frames[8].getWidth()) / 2, (Game.canvasHeight - screen.frames[8].getHeight()) / 2, 20);
                }
                else if (screen.frameCounter % 3 == 1) {
                    g.drawImage(screen.frames[9], (Game.canvasWidth - screen.frames[9].getWidth()) / 2, (Game.canvasHeight - screen.frames[9].getHeight()) / 2, 20);
                }
                else {
                    g.drawImage(screen.frames[10], (Game.canvasWidth - screen.frames[10].getWidth()) / 2, (Game.canvasHeight - screen.frames[10].getHeight()) / 2, 20);
                }
                // The right column settles last, with frame 5 rising between ticks 31 and 35.
                // Before that it flickers in the opposite phase to the left column, showing frame
                // 10 on even ticks when the left shows frame 9. Every branch ends in break, so
                // this case never falls into case 4.
                if (screen.frameCounter > 30) {
                    if (screen.frameCounter <= 35) {
                        g.drawImage(screen.frames[5], (Game.canvasWidth - screen.frames[5].getWidth()) / 2 + 51, (Game.canvasHeight - screen.frames[5].getHeight()) / 2 + 35 - screen.frameCounter, 20);
                        break;
                    }
                    g.drawImage(screen.frames[5], (Game.canvasWidth - screen.frames[5].getWidth()) / 2 + 51, (Game.canvasHeight - screen.frames[5].getHeight()) / 2, 20);
                    break;
                }
                else {
                    if (screen.frameCounter % 2 == 0) {
                        g.drawImage(screen.frames[10], (Game.canvasWidth - screen.frames[10].getWidth()) / 2 + screen.frames[10].getWidth() + 1, (Game.canvasHeight - screen.frames[10].getHeight()) / 2, 20);
                        break;
                    }
                    g.drawImage(screen.frames[9], (Game.canvasWidth - screen.frames[9].getWidth()) / 2 + screen.frames[9].getWidth() + 1, (Game.canvasHeight - screen.frames[9].getHeight()) / 2, 20);
                    break;
                }
            }
            // The settled result of state 3: frames 4, 3 and 5 at rest over background frame 2.
            case 4: {
                g.setColor(0);
                g.fillRect(0, 0, Game.canvasWidth, Game.canvasHeight);
                g.drawImage(screen.frames[2], (Game.canvasWidth - screen.frames[2].getWidth()) / 2, (Game.canvasHeight - screen.frames[2].getHeight()) / 2, 20);
                g.drawImage(screen.frames[4], (Game.canvasWidth - screen.frames[4].getWidth()) / 2 - 51, (Game.canvasHeight - screen.frames[4].getHeight()) / 2, 20);
                g.drawImage(screen.frames[3], (Game.canvasWidth - screen.frames[3].getWidth()) / 2, (Game.canvasHeight - screen.frames[3].getHeight()) / 2, 20);
                g.drawImage(screen.frames[5], (Game.canvasWidth - screen.frames[5].getWidth()) / 2 + 51, (Game.canvasHeight - screen.frames[5].getHeight()) / 2, 20);
                break;
            }
            case 5: {
                // No clear here: frame 10 is drawn centred (Graphics.HCENTER | Graphics.VCENTER)
                // over whatever the canvas already holds.
                g.drawImage(screen.frames[10], Game.canvasWidth >> 1, Game.canvasHeight >> 1, 0x1 | 0x2);
                break;
            }
            case 6: {
                g.setColor(0);
                g.fillRect(0, 0, Game.canvasWidth, Game.canvasHeight);
                // Only the bottom-left frame 1 on black, as in state 1 without the centred frame
                // 0.
                g.drawImage(screen.frames[1], 0, Game.canvasHeight - screen.frames[1].getHeight(), 20);
                break;
            }
        }
    }
}
