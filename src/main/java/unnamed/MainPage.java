package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Canvas;

/**
 * Main page (state 0): the player's panel (name, score, rank and the "修改昵称" link), then tabs for
 * the game's and the friends' news with a paged list. Focus moves panel, tabs, list with up and down;
 * selectedItem is the widget that has it. The nickname goes through the text input in mode 1, which
 * GameCenter checks and saves before it rebuilds the panel with refresh.
 */
public final class MainPage extends BaseScreen {
   public Object selectedItem;
   private SelectableList userPanel;
   private SelectableList tabBar;
   private SelectableList feedList;
   private Vector movements;
   private int feedPage = 1;
   private int feedPageSize = 10;
   private int feedPageCount;
   private int feedCurrentPage;
   private int cursorY;

   public MainPage() {
      this.title = "动态";
      this.layoutType = 2;
      this.softKeyLabels = new String[]{"菜单", "返回游戏"};
      this.loadMovements();
      this.refresh();
      this.cursorY = this.contentY + this.userPanel.height + 2;
      this.tabBar = this.createTabs("游戏动态", "好友动态", this.contentX, this.cursorY, this.contentWidth, 25, 6);
      this.cursorY += 25;
      this.buildFeedList();
      this.addItem(this.feedList);
      this.select(this.userPanel);
   }

   /**
    * Builds the player's panel anew from GameCenter.currentUser and makes it the selected item.
    */
   public final void refresh() {
      if (this.userPanel != null) {
         this.items.removeElement(this.userPanel);
      }

      UserInfo user = GameCenter.currentUser;
      this.userPanel = new ItemPanel();
      this.userPanel.setWidth(this.contentWidth);
      ItemCell cell = new ItemCell();
      cell.width = this.userPanel.width;
      ListItem item = new ListItem();
      item.spacing = 3;
      item.marginY = 2;
      item.marginX = 6;
      item.font = UiTheme.normal;
      item.selectable = false;
      cell.setItem(item);
      item.addLabel(new TextLabel(0, user.name, UiTheme.bold));
      item.addLabel("积分:" + user.score + "  排名:" + user.rank, 0);
      item.addLabel("修改昵称", 5876190);
      item.focusables.addElement(item.elements.lastElement());
      cell.setItem(item);
      this.userPanel.addItem(cell);
      this.userPanel.setBounds(this.contentX, this.contentY + 2, this.contentWidth, cell.height);
      this.addItem(this.userPanel);
      this.selectedItem = this.userPanel;
   }

   /**
    * Gives the focus to one of the panel, the tabs and the list.
    */
   public final void select(Object widget) {
      this.userPanel.active = false;
      this.userPanel.refresh();
      if (this.tabBar != null) {
         this.tabBar.active = false;
      }

      if (this.feedList != null) {
         this.feedList.active = false;
         this.feedList.refresh();
      }

      this.selectedItem = widget;
      ((TextLabel)widget).active = true;
      if (widget == this.userPanel) {
         this.userPanel.reset();
      } else if (widget == this.feedList) {
         this.feedList.reset();
      }
   }

   private void loadMovements() {
      if (this.tabBar == null || this.tabBar.selectedIndex == 0) {
         this.movements = GameCenter.getMovementList(this.feedPage, this.feedPageSize);
      } else {
         this.movements = GameCenter.getFriendMovementList(this.feedPage, this.feedPageSize);
      }

      this.feedPageCount = GameCenter.totalPages;
      this.feedCurrentPage = GameCenter.currentPage;
      this.feedPage = this.feedCurrentPage;
   }

   private void buildFeedList() {
      this.feedList = new ItemPanel();
      this.feedList.setWidth(this.contentWidth);
      this.feedList.active = false;

      for (int i = 0; i < this.movements.size(); ++i) {
         MovementInfo movement = (MovementInfo)this.movements.elementAt(i);
         ItemCell cell = new ItemCell();
         cell.width = this.feedList.width;
         ListItem item = new ListItem();
         item.spacing = 1;
         item.marginY = 2;
         item.marginX = 2;
         item.font = UiTheme.normal;
         item.selectable = false;
         cell.setItem(item);
         item.addText(movement.message);
         cell.setItem(item);
         this.feedList.addItem(cell);
      }

      if (this.movements.size() == 0) {
         this.feedList.addItem(ListLayouter.emptyItem(this.feedList.width, (byte)(this.width / 40)));
      } else {
         ListLayouter.addPagerRow(this.feedList, this.width, this.feedPageCount, this.feedCurrentPage);
      }

      this.feedList.setBounds(this.contentX, this.cursorY, this.contentWidth, this.contentHeight + 25 - this.cursorY);
   }

   private void reloadFeed() {
      this.loadMovements();
      this.items.removeElement(this.feedList);
      this.buildFeedList();
      this.addItem(this.feedList);
   }

   public final void update() {
      super.update();
      int action = GameCanvas.instance.lastAction;
      if (this.selectedItem == this.userPanel) {
         if (action == Canvas.DOWN) {
            this.select(this.tabBar);
            return;
         }

         this.userPanel.update();
         return;
      }

      if (this.selectedItem == this.tabBar) {
         if (action == Canvas.UP) {
            this.select(this.userPanel);
         } else if (action == Canvas.DOWN) {
            this.select(this.feedList);
         } else if (action == Canvas.LEFT || action == Canvas.RIGHT) {
            this.tabBar.update();
         }

         return;
      }

      if (this.selectedItem == this.feedList) {
         if (action == Canvas.UP && this.feedList.selectedIndex <= 0) {
            this.select(this.tabBar);
            return;
         }

         this.feedList.update();
      }
   }

   public final void handleCommand(Object source, int index) {
      if (source == this.userPanel) {
         GameCenter.getTextInput().show((byte)1);
      } else if (source == this.tabBar) {
         this.feedPage = 1;
         this.reloadFeed();
      } else if (source == this.feedList) {
         ItemCell cell = (ItemCell)this.feedList.getSelected();
         if (cell.action == 1 && cell.item.selectedIndex != -1) {
            if (((TextLabel)cell.item.focusables.elementAt(cell.item.selectedIndex)).text.equals("上一页")) {
               --this.feedPage;
            } else {
               ++this.feedPage;
            }

            this.reloadFeed();
            this.select(this.feedList);
         }
      }
   }
}
