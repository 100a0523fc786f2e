/*
 * Takes over the page's soft keys while open: open saves the labels of screens[0] and swaps in its
 * own, and close puts them back and empties the overlay slot before either result runs. The
 * constructor used picks the OK path, deleting through MessageScreen or calling the command.
 * setMessage wraps the text that paint draws under a 25 px title bar.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Yes/no popup in the overlay slot. While it is open the page's soft keys read 确定 and 取消; 确定
 * (or fire) deletes the message MessageScreen selected, or hands OK to the command it was made
 * with; 取消 only closes it.
 */
public final class ConfirmDialog extends BaseScreen {
   /**
    * Only one is set, by the constructor used; update checks command first.
    */
   private MessageScreen screen;
   private CommandBase command;
   /**
    * Empty until setMessage, so only the frame and title are drawn.
    */
   private String[] lines = new String[0];
   private String[] pageSoftKeys;

   public ConfirmDialog(MessageScreen screen) {
      this.screen = screen;
      this.open();
   }

   ConfirmDialog(CommandBase command) {
      this.command = command;
      this.open();
   }

   private void open() {
      this.setFrameStyle((byte)1);
      this.title = "提示";
      // screens[0] must hold a BaseScreen when the dialog is made.
      BaseScreen page = (BaseScreen)GameCenter.screens[0];
      this.pageSoftKeys = page.softKeyLabels;
      page.softKeyLabels = new String[]{"确定", "取消"};
   }

   public final void setMessage(String message) {
      // Wrap width leaves 6 px each side, matching paint's x + 6.
      this.lines = ListLayouter.wrapText(message, this.width - 12, UiTheme.normal);
   }

   private void close() {
      ((BaseScreen)GameCenter.screens[0]).softKeyLabels = this.pageSoftKeys;
      GameCenter.screens[1] = null;
   }

   public final void update() {
      int action = GameCanvas.instance.lastAction;
      // Closed first, so a tip shown by the delete takes the overlay slot.
      if (action == 99 || action == Canvas.FIRE) {
         this.close();
         if (this.command != null) {
            this.command.action = 1;
            this.command.onActivate();
         } else {
            MessageScreen.deleteSelected(this.screen);
         }
      } else if (action == 98) {
         this.close();
         if (this.command != null) {
            this.command.action = 0;
            this.command.onActivate();
         }
      }
   }

   public final void paint(Graphics graphics) {
      graphics.setClip(this.x, this.y, this.width, this.height);
      graphics.setColor(16777215);
      graphics.fillRect(this.x, this.y, this.width, this.height);
      graphics.setColor(0);
      graphics.drawRect(this.x, this.y, this.width - 1, this.height - 1);
      graphics.setColor(5876190);
      // Title bands of 12, 11 and 2 px fill the 25 px bar used for the title and text offsets.
      graphics.fillRect(this.x, this.y, this.width, 12);
      graphics.setColor(3315412);
      graphics.fillRect(this.x, this.y + 12, this.width, 11);
      graphics.setColor(4159242);
      graphics.fillRect(this.x, this.y + 23, this.width, 2);
      graphics.setFont(UiTheme.bold);
      graphics.setColor(16777215);
      // Anchor 17 is HCENTER | TOP; e.g. a 16 px font gives y + 4 inside the 25 px bar.
      graphics.drawString(this.title, this.x + this.width / 2, this.y + (25 - UiTheme.bold.getHeight()) / 2, 17);
      graphics.setFont(UiTheme.normal);
      graphics.setColor(0);
      // Text starts 6 px under the bar, each line one font height plus 1 px below the last.
      int lineY = this.y + 25 + 6;

      for (int i = 0; i < this.lines.length; ++i) {
         graphics.drawString(this.lines[i], this.x + 6, lineY, 20);
         lineY += UiTheme.normal.getHeight() + 1;
      }
   }
}
