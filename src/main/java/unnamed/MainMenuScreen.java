/*
 * Shows an overlay menu of eight buttons in a three-column grid over a cached background, and
 * turns a chosen button into a GameCenter state change. While the menu is open, it replaces the
 * soft-key labels of the screen in GameCenter.screens[0]. Each way out clears
 * GameCenter.screens[1] and calls restoreMenuLabels: action 99, a press on the bottom-left
 * soft-key area, or a chosen enabled button. Arrow keys move the selection by hand using the grid
 * layout. FIRE goes to the list, and the command comes back through handleCommand.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMenuScreen extends BaseScreen {
   /**
    * The index order fixes both each button's grid position and, through handleCommand, the state
    * it opens.
    */
   private static String[] menuLabels = new String[]{"排行", "成就", "挑战", "好友", "动态", "消息", "逛逛", "设置"};
   /**
    * This field is static and replaced on each construction, so it only holds the newest menu's
    * buttons.
    */
   private static Button[] menuButtons;
   private SelectableList menuList;
   private int listX;
   private int listY;
   private int listWidth;
   private int listHeight;
   private int titleHeight = 12;
   private int listPadding = 4;
   private int contentBottom = 0;
   /**
    * Rendered once at the first paint's size, then reused by every menu instance.
    */
   private static Image background = null;

   public MainMenuScreen() {
      BaseScreen previous = (BaseScreen)GameCenter.screens[0];
      previous.softKeyLabels = new String[]{"返回", ""};

      try {
         Thread.sleep(100L);
      } catch (InterruptedException e) {
         e.printStackTrace();
      }

      this.setFrameStyle((byte)5);
      this.contentX = this.x;
      this.contentY = this.y;
      this.contentWidth = this.width;
      this.contentHeight = this.height;
      // listY is still 0 here, so contentBottom starts at titleHeight, 12. Button y values are
      // offsets from the top of the list.
      this.contentBottom = this.listY + this.titleHeight;
      this.listHeight = 115;
      this.listWidth = this.width * 5 / 6;
      this.listX = this.contentX + (this.width - this.listWidth) / 2;
      this.listY = this.contentY + (this.contentHeight - this.listHeight) / 2;
      this.menuList = new SelectableList();
      this.menuList.visible = false;
      menuButtons = new Button[8];
      // Screens wider than 200 pixels get the large font.
      Font font = GameCanvas.instance.width > 200 ? UiTheme.large : UiTheme.small;

      for(int i = 0; i < menuButtons.length; ++i) {
         menuButtons[i] = new Button(menuLabels[i], font, font.stringWidth(menuLabels[i]));
         menuButtons[i].align = 2;
         menuButtons[i].height = 21;
         // Disabled buttons still take their grid cell; handleCommand ignores them.
         menuButtons[i].enabled = GameCenter.modulesEnabled[i];
         this.menuList.addItem(menuButtons[i]);
      }

      // three buttons per row
      int buttonWidth = (this.listWidth - (this.listPadding << 1) - 9 - 9 - 12 - 12) / 3;

      for(int i = 0; i < menuButtons.length; ++i) {
         TextLabel button = menuButtons[i];
         button.x = 9 + i % 3 * (buttonWidth + 12);
         button.width = buttonWidth;
         // Each new row (i = 3 and 6) moves down by the previous button's height plus 4. For
         // 21-pixel buttons this gives row tops of 12, 37 and 62.
         if (i % 3 == 0 && i > 0) {
            this.contentBottom += 4 + menuButtons[i - 1].height;
         }

         button.y = this.contentBottom;
      }

      // Adds the last row's height, so contentBottom becomes the list height: 87 in the example
      // above.
      this.contentBottom += 4 + menuButtons[2].height;
      this.menuList.setBounds(this.listX + this.listPadding, this.listY + this.titleHeight, this.listWidth - (this.listPadding << 1), this.contentBottom);
      this.menuList.height = this.contentBottom;
      // Index 4 is the middle cell of the grid, so the menu opens with the centre selected.
      this.menuList.setSelected(4);
      this.addItem(this.menuList);
   }

   public final void paint(Graphics graphics) {
      if (background == null) {
         background = ListLayouter.renderBackground(0, 5000, this.width, this.height);
      }

      graphics.setClip(this.x, this.y, this.width, this.height);
      graphics.drawImage(background, this.x, this.y, 20);
      graphics.setColor(12703200);
      graphics.fillRect(this.listX, this.listY, this.listWidth, this.listHeight);
      ListLayouter.drawBorder(graphics, 3052756, this.listX, this.listY, this.listWidth, this.listHeight);
      graphics.setColor(0);
   }

   private static void restoreMenuLabels() {
      BaseScreen screen = (BaseScreen)GameCenter.screens[0];
      // The labels given back to the previous screen depend on whether it is a MainPage.
      if (GameCenter.screens[0] instanceof MainPage) {
         screen.softKeyLabels = new String[]{"菜单", "返回游戏"};
         return;
      }

      screen.softKeyLabels = new String[]{"菜单", "上一级"};
   }

   public final void update() {
      super.update();
      // Action 99 closes the menu without choosing anything.
      if (GameCanvas.instance.lastAction == 99) {
         GameCenter.screens[1] = null;
         restoreMenuLabels();
         return;
      }

      // grid navigation over 3 columns
      switch(GameCanvas.instance.lastAction) {
      case Canvas.UP:
         if (this.menuList.selectedIndex >= 3) {
            this.menuList.setSelected(this.menuList.selectedIndex - 3);
            return;
         }
         break;
      case Canvas.LEFT:
         // Indices 0, 3 and 6 form the left column, so LEFT stops there.
         if (this.menuList.selectedIndex != 0 && this.menuList.selectedIndex != 3 && this.menuList.selectedIndex != 6) {
            this.menuList.setSelected(this.menuList.selectedIndex - 1);
            return;
         }
         break;
      case Canvas.RIGHT:
         // Index 7 ends the short last row, so it blocks RIGHT just like 2 and 5 in the right
         // column.
         if (this.menuList.selectedIndex != 2 && this.menuList.selectedIndex != 5 && this.menuList.selectedIndex != 7) {
            this.menuList.setSelected(this.menuList.selectedIndex + 1);
            return;
         }
         break;
      case Canvas.DOWN:
         // There is no cell 8 below index 5, so DOWN from 5 lands on 7, the last cell.
         if (this.menuList.selectedIndex == 5) {
            this.menuList.setSelected(7);
            return;
         }

         if (this.menuList.selectedIndex < 6) {
            this.menuList.setSelected(this.menuList.selectedIndex + 3);
            return;
         }
         break;
      case Canvas.FIRE:
         this.menuList.update();
         break;
      default:
         break;
      }
   }

   public final void handleCommand(Object source, int index) {
      // Buttons whose module is off in GameCenter.modulesEnabled do nothing.
      if (source == this.menuList && ((Button)this.menuList.getSelected()).enabled) {
         GameCenter.screens[1] = null;
         // Each entry maps to its own number, with two exceptions. The fourth opens state 5, the
         // same state MessageScreen's send button opens. The fifth opens state 0, the state
         // MessageScreen.onBackPressed returns to.
         switch(this.menuList.selectedIndex + 1) {
         case 1:
            GameCenter.instance.nextState = 1;
            break;
         case 2:
            GameCenter.instance.nextState = 2;
            break;
         case 3:
            GameCenter.instance.nextState = 3;
            break;
         case 4:
            GameCenter.instance.nextState = 5;
            break;
         case 5:
            GameCenter.instance.nextState = 0;
            break;
         case 6:
            GameCenter.instance.nextState = 6;
            break;
         case 7:
            GameCenter.instance.nextState = 7;
            break;
         case 8:
            GameCenter.instance.nextState = 8;
            break;
         default:
            break;
         }

         restoreMenuLabels();
      }
   }

   public final void paintChildren(Graphics graphics) {
      super.paintChildren(graphics);
   }

   public final void onStartDisplay() {
      super.onStartDisplay();
   }

   public final void onStop() {
      super.onStop();
   }

   public final void onPointerPressed() {
      // The hit area is the bottom 25 pixels at the left edge, as wide as the "菜单" label plus 20.
      if (ListLayouter.hitTest(GameCanvas.instance.pointerX, GameCanvas.instance.pointerY, 0, GameCanvas.instance.height - 25, UiTheme.normal.stringWidth("菜单") + 20, 25)) {
         GameCenter.screens[1] = null;
         restoreMenuLabels();
      }
   }
}
