package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Page of the game center: a 25-pixel title bar on top (layoutType 2), the page area x, y, width,
 * height in between, and a 25-pixel soft-key bar at the bottom with softKeyLabels. setFrameStyle
 * turns the screen into a popup or an overlay instead. Widgets are added with addItem and painted
 * in that order.
 */
public class BaseScreen extends Screen implements ActionListener {
   public int x;
   public int y;
   public int width;
   public int height;
   public int contentX;
   public int contentY;
   public int contentWidth;
   public int contentHeight;
   /** 2 draws the title bar with title. */
   public int layoutType;
   public int canvasWidth;
   public String title;
   public Font font = UiTheme.normal;
   public Vector items = new Vector();
   /** Left and right soft-key labels; null for popups and overlays, which have no soft-key bar. */
   public String[] softKeyLabels = new String[]{"菜单", "上一级"};
   private SelectableList panel;

   public BaseScreen() {
      this.canvasWidth = GameCanvas.instance.width;
      this.x = 0;
      // Leaves 25 pixels for the title bar above and 25 for the soft-key bar below, hence height -
      // 50.
      this.y = 25;
      this.width = this.canvasWidth;
      this.height = GameCanvas.instance.height - 50;
      this.contentX = this.x;
      this.contentY = this.y;
      this.contentWidth = this.width;
      this.contentHeight = this.height;
   }

   /**
    * Frame style: 1 a popup box centred on the canvas, 5 an overlay over everything but the page's
    * soft-key bar. Both keep the page's soft keys (no bar of their own).
    */
   public void setFrameStyle(byte style) {
      int canvasHeight = GameCanvas.instance.height;
      if (style == 1) {
         this.width = this.canvasWidth - 20;
         // On a 240 by 320 canvas the popup is 220 by 106, placed at 10, 107.
         this.height = canvasHeight / 3;
         this.x = (this.canvasWidth - this.width) / 2;
         this.y = (canvasHeight - this.height) / 2;
      } else if (style == 5) {
         this.x = 0;
         this.y = 0;
         this.width = this.canvasWidth;
         // The overlay stops 25 pixels above the bottom so the page's soft-key bar stays visible.
         this.height = canvasHeight - 25;
      }

      this.contentX = this.x;
      this.contentY = this.y;
      this.contentWidth = this.width;
      this.contentHeight = this.height;
      this.softKeyLabels = null;
   }

   /**
    * A list added here gets this screen as owner and, when it has none, as listener; so does a
    * button.
    */
   public void addItem(TextLabel item) {
      // Only lists get an owner; any item that has no listener gets this screen.
      if (item instanceof SelectableList) {
         ((SelectableList)item).owner = this;
      }

      if (item.listener == null) {
         item.listener = this;
      }

      this.items.addElement(item);
   }

   /**
    * Adds the page's main list, which update drives.
    */
   public void addPanel(SelectableList list) {
      // Only this list is driven by update; other added items, such as tabs, are not.
      this.panel = list;
      this.addItem(list);
   }

   /**
    * Two tabs side by side on a bar, the first selected; left and right switch them and report the
    * new index. The tabs start with the focus.
    */
   public SelectableList createTabs(String leftText, String rightText, int x, int y, int width, int height, int gap) {
      OptionList tabs = new OptionList();
      tabs.active = true;
      tabs.barX = x;
      tabs.barY = y;
      tabs.barWidth = width;
      tabs.barHeight = height;
      IndentedButton left = new IndentedButton(this, leftText, this.font);
      CenteredButton right = new CenteredButton(this, rightText, this.font);
      tabs.addItem(left);
      tabs.addItem(right);
      // Tab positions come from this screen's width, not the bar width. A width of 240 with a gap
      // of 5 gives a left tab at 5 and a right tab at 120, each 115 wide.
      left.x = gap;
      left.y = 0;
      left.width = this.width / 2 - gap;
      left.height = height;
      right.x = this.width / 2;
      right.y = 0;
      right.width = this.width / 2 - gap;
      right.height = height;
      tabs.setBounds(x, y, width, height);
      this.addItem(tabs);
      return tabs;
   }

   /**
    * On the page (not an overlay): left soft key "菜单" opens the menu, right soft key "返回游戏"
    * leaves the game center and any other right label goes back. Then the main list gets the keys.
    */
   public void update() {
      // A soft key that is used here never reaches the main list.
      if (this.softKey(GameCanvas.instance.lastAction)) {
         return;
      }

      if (this.panel != null) {
         this.panel.update();
      }
   }

   private boolean softKey(int action) {
      // Only the screen in GameCenter.screens[0] that has its own soft-key bar reacts.
      if (GameCenter.screens[0] != this || this.softKeyLabels == null) {
         return false;
      }

      // Action 99 is the left soft key and 98 the right one. The menu opens only when the left
      // label is exactly "菜单".
      if (action == 99 && "菜单".equals(this.softKeyLabels[0])) {
         GameCenter.screens[1] = new MainMenuScreen();
         return true;
      }

      // A missing or empty right label lets the key go on to the main list.
      if (action == 98 && this.softKeyLabels[1] != null && this.softKeyLabels[1].length() > 0) {
         if ("返回游戏".equals(this.softKeyLabels[1])) {
            GameCenter.stop();
         } else {
            this.onBackPressed();
         }

         return true;
      }

      return false;
   }

   public void handleCommand(Object source, int id) {
   }

   /**
    * The right soft key on a sub-page; goes to the main page.
    */
   public void onBackPressed() {
      GameCenter.instance.nextState = 0;
   }

   /**
    * Lists marked dirty are refreshed; GameCenter calls this after each update.
    */
   public void refreshLists() {
      for (int i = 0; i < this.items.size(); ++i) {
         Object item = this.items.elementAt(i);
         if (item instanceof SelectableList && ((SelectableList)item).dirty) {
            ((SelectableList)item).refresh();
         }
      }
   }

   public void paint(Graphics graphics) {
      graphics.setColor(16777215);
      graphics.fillRect(this.x, this.y, this.width, this.height);
      if (this.layoutType == 2) {
         graphics.setColor(5876190);
         // The three stripes, 12 + 11 + 2 pixels, make the 25-pixel title bar that the default y
         // leaves room for.
         graphics.fillRect(0, 0, this.canvasWidth, 12);
         graphics.setColor(3315412);
         graphics.fillRect(0, 12, this.canvasWidth, 11);
         graphics.setColor(4159242);
         graphics.fillRect(0, 23, this.canvasWidth, 2);
         if (this.title != null) {
            graphics.setFont(UiTheme.bold);
            graphics.setColor(16777215);
            // Anchor 17 is HCENTER | TOP.
            graphics.drawString(this.title, this.canvasWidth / 2, (25 - UiTheme.bold.getHeight()) / 2, 17);
         }
      }
   }

   /**
    * The widgets, then the soft-key bar.
    */
   public void paintChildren(Graphics graphics) {
      for (int i = 0; i < this.items.size(); ++i) {
         ((TextLabel)this.items.elementAt(i)).paint(graphics);
      }

      if (this.softKeyLabels != null) {
         int canvasHeight = GameCanvas.instance.height;
         // The clip is reset so the bar is drawn in full, whatever clip the widgets left.
         graphics.setClip(0, 0, this.canvasWidth, canvasHeight);
         graphics.setColor(3315412);
         graphics.fillRect(0, canvasHeight - 25, this.canvasWidth, 25);
         graphics.setColor(4159242);
         graphics.fillRect(0, canvasHeight - 25, this.canvasWidth, 2);
         graphics.setFont(UiTheme.normal);
         graphics.setColor(16777215);
         int textY = canvasHeight - 25 + (25 - UiTheme.normal.getHeight() + 2) / 2;
         if (this.softKeyLabels[0] != null) {
            // Anchor 20 is TOP | LEFT, and 24 below is TOP | RIGHT.
            graphics.drawString(this.softKeyLabels[0], 5, textY, 20);
         }

         if (this.softKeyLabels[1] != null) {
            graphics.drawString(this.softKeyLabels[1], this.canvasWidth - 5, textY, 24);
         }
      }
   }

   public void onStartDisplay() {
      for (int i = 0; i < this.items.size(); ++i) {
         ((TextLabel)this.items.elementAt(i)).onStartDisplay();
      }
   }

   public void onStop() {
      for (int i = 0; i < this.items.size(); ++i) {
         ((TextLabel)this.items.elementAt(i)).onStop();
      }
   }

   /**
    * A touch on the soft-key bar acts as that soft key.
    */
   public void onPointerPressed() {
      GameCanvas canvas = GameCanvas.instance;
      // A touch in the bottom 25 pixels counts as the left soft key on the left half and the right
      // one on the right half.
      if (canvas.pointerY >= canvas.height - 25) {
         this.softKey(canvas.pointerX < canvas.width / 2 ? 99 : 98);
      }
   }
}
