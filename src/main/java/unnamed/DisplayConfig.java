package unnamed;

import javax.microedition.lcdui.Graphics;

import com.game.Game;
import com.game.GameMIDlet;
import com.game.UiGraphics;

/**
 * The game's door to the game center. The cover opens the game center (leaderboard) or its
 * recommended games, and Battle waits in states 16/17 until isFinished(); the pause menu uploads
 * the score (mode 19) and shows the server's answer until a key is pressed. As the GameCallback
 * handed to the game center, startLevel ends the session when a challenge is picked; the challenge
 * stays selected in GameCenter, so the next submitted score is that challenge's result.
 */
public class DisplayConfig implements GameCallback, Runnable {
    private static DisplayConfig instance;

    // a game-center session opened here and not yet ended
    private boolean opened;
    /**
     * Written by the upload thread and read by isFinished, handleKey and paint on others.
     */
    private volatile boolean uploading;
    private int pendingScore;
    // the upload's state or answer, shown by paint; null shows nothing
    private volatile String message;

    public static DisplayConfig getInstance() {
        if (instance == null) {
            instance = new DisplayConfig();
        }
        return instance;
    }

    public void openLeaderboard() {
        opened = true;
        GameCenter.start2(GameMIDlet.instance, this);
    }

    public void openMoreGames() {
        opened = true;
        GameCenter.startWithoutScene(GameMIDlet.instance);
    }

    public void startLevel(String levelId) {
        // Ending the session lets isFinished turn true, so the game can leave its wait and play
        // the level.
        opened = false;
    }

    public void submitScore(int score) {
        pendingScore = score;
        // Set before the thread starts, so isFinished cannot turn true before run ends.
        uploading = true;
        message = "\u6b63\u5728\u4e0a\u4f20\u6210\u7ee9...";
        new Thread(this).start();
    }

    public void run() {
        // the score can be uploaded without the game center ever being opened
        GameCenter.readProxy(GameMIDlet.instance);
        String[] result;
        if (GameCenter.isChallengeSelected()) {
            result = GameCenter.uploadChallengeResult(pendingScore);
            // Cleared after the upload, so the next score goes to the leaderboard.
            GameCenter.clearChallengeSelection();
        } else {
            result = GameCenter.uploadScore(pendingScore, GameCenter.leaderboardId);
        }
        // The answer's second entry is shown; the result needs at least two entries.
        message = result[1];
        // Cleared after message is set, so a key cannot drop the answer before it shows.
        uploading = false;
    }

    public boolean isFinished() {
        // A session the game center ended by itself also counts as closed.
        if (opened && !GameCenter.running) {
            opened = false;
        }
        return !opened && !uploading;
    }

    public void handleKey(int keyCode) {
        // a key after the upload has answered closes the answer
        if (!uploading) {
            message = null;
        }
    }

    public void clear() {
        message = null;
    }

    public void apply(int setting) {
        // Called on each stage clear; the game center has no call for it.
    }

    public void paint(Graphics g) {
        if (message == null) {
            return;
        }
        String[] lines = UiGraphics.wrapText(message, Game.canvasWidth - 40);
        // The hint appears only once a key can close the box, as handleKey allows.
        if (!uploading) {
            String[] withHint = new String[lines.length + 1];
            System.arraycopy(lines, 0, withHint, 0, lines.length);
            withHint[lines.length] = "\u6309\u4efb\u610f\u952e\u7ee7\u7eed";
            lines = withHint;
        }
        int lineHeight = UiGraphics.font.getHeight() + 2;
        // Two lines with a 14 px font: line height 16, box 2 * 16 + 12 = 44.
        int boxHeight = lines.length * lineHeight + 12;
        int top = (Game.canvasHeight - boxHeight) / 2;
        g.setColor(0x000000);
        g.fillRect(10, top, Game.canvasWidth - 20, boxHeight);
        g.setColor(0xffffff);
        // drawRect covers one pixel more than its width and height, so the border stays inside the
        // filled box.
        g.drawRect(10, top, Game.canvasWidth - 21, boxHeight - 1);
        g.setFont(UiGraphics.font);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], Game.canvasWidth >> 1, top + 6 + i * lineHeight, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
