/*
 * Shows one page of recommended games at a time. loadGames fetches the page and its paging data,
 * and buildList turns it into a fresh panel of icon rows plus a pager or placeholder row.
 * handleCommand either opens the selected game's URL or turns the page and repeats both steps.
 * highlightRow runs after every build and update to keep the icon rows' highlight in step with the
 * selection.
 */
package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * Recommended games (state 7, menu "逛逛"): a paged list of icon rows with the game's name and
 * player count. Fire on a row opens the game's page; opened by startWithoutScene, where there is
 * no main page, the soft keys are 下载 (the same) and 返回游戏.
 */
public final class SecondPage extends BaseScreen {
   private SelectableList gameRows;
   private Vector games;
   /**
    * The requested page; loadGames replaces it with the page the server reports as current.
    */
   private int page = 1;
   private int pageSize = 10;
   private int pageCount;
   private int currentPage;

   public SecondPage() {
      this.title = "逛逛";
      this.layoutType = 2;
      if (!GameCenter.embeddedMode) {
         this.softKeyLabels = new String[]{"下载", "返回游戏"};
      }

      this.loadGames();
      this.buildList();
   }

   private void loadGames() {
      this.games = GameCenter.getRecommendedGames(this.page, this.pageSize);
      this.pageCount = GameCenter.totalPages;
      this.currentPage = GameCenter.currentPage;
      this.page = this.currentPage;
   }

   private void buildList() {
      if (this.gameRows != null) {
         this.items.removeElement(this.gameRows);
      }

      this.gameRows = new ItemPanel();
      this.gameRows.setWidth(this.contentWidth);

      for (int i = 0; i < this.games.size(); ++i) {
         GameInfo game = (GameInfo)this.games.elementAt(i);
         ImageItem row = new ImageItem(0, this.gameRows.width);
         Image icon = GameCenter.getImage(game.imageUrl);
         // Games without a loaded icon show GameCenter.frameLarge instead.
         if (icon == null) {
            icon = GameCenter.frameLarge;
         }

         row.setIcon(icon);
         ListItem text = new ListItem();
         text.spacing = 2;
         text.selectable = false;
         text.highlighted = false;
         text.addLabel(game.productName, 0);
         text.addSubLabel("玩家:" + game.userCount, 0);
         row.setText(text);
         this.gameRows.addItem(row);
      }

      // An empty page gets a placeholder row; otherwise a pager row follows the games.
      if (this.games.size() == 0) {
         this.gameRows.addItem(ListLayouter.emptyItem(this.gameRows.width, (byte)(this.width / 40)));
      } else {
         ListLayouter.addPagerRow(this.gameRows, this.width, this.pageCount, this.currentPage);
      }

      this.gameRows.setBounds(this.contentX, this.contentY, this.contentWidth, this.contentHeight);
      this.addPanel(this.gameRows);
      this.gameRows.active = true;
      this.gameRows.reset();
      this.highlightRow();
   }

   /**
    * Icon rows are not list cells, so the selected one is marked here.
    */
   private void highlightRow() {
      for (int i = 0; i < this.gameRows.items.size(); ++i) {
         Object row = this.gameRows.items.elementAt(i);
         if (row instanceof ImageItem) {
            ((ImageItem)row).highlighted = i == this.gameRows.selectedIndex;
         }
      }
   }

   public final void update() {
      super.update();
      // Action 99 while the first soft key reads 下载 acts like fire on the selected row.
      if (GameCanvas.instance.lastAction == 99 && "下载".equals(this.softKeyLabels[0])) {
         this.handleCommand(this.gameRows, this.gameRows.selectedIndex);
      }

      // Runs after super.update so the highlight follows a selection it just moved.
      this.highlightRow();
   }

   public final void handleCommand(Object source, int index) {
      if (source != this.gameRows) {
         return;
      }

      TextLabel row = this.gameRows.getSelected();
      if (row instanceof ImageItem) {
         // Game rows come first and in list order, so the selected index is also the game's index.
         GameInfo game = (GameInfo)this.games.elementAt(this.gameRows.selectedIndex);
         try {
            // A failed request is only printed, and the page stays open.
            GameCenter.midlet.platformRequest(game.detailsUrl);
         } catch (Exception e) {
            e.printStackTrace();
         }
      } else if (row != null && row.action == 1) {
         ItemCell cell = (ItemCell)row;
         if (((TextLabel)cell.item.focusables.elementAt(cell.item.selectedIndex)).text.equals("上一页")) {
            --this.page;
         } else {
            ++this.page;
         }

         this.loadGames();
         this.buildList();
      }
   }
}
