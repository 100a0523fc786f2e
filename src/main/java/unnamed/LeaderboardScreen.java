package unnamed;

import java.util.Vector;

/**
 * Scores of one leaderboard (state 12), ten to a page. records holds the page currentPage of
 * totalPages; rankPage is the page to ask for next. board is the board chosen in GameListScreen, or
 * null for the game's only board that loadLeaderboardTypes loaded.
 */
public final class LeaderboardScreen extends BaseScreen {
   public static Vector records;
   public static int totalPages;
   public static int rankPage;
   public static int currentPage;
   static LeaderboardInfo board;
   private SelectableList rows;

   public LeaderboardScreen() {
      this.layoutType = 2;
      this.title = board != null ? board.title : "排行";
      if (records == null) {
         rankPage = 1;
         loadRecords();
      }

      this.buildRows();
   }

   private static void loadRecords() {
      if (board == null) {
         records = GameCenter.getHighScores(rankPage, 10);
      } else {
         records = GameCenter.getLeaderboardScores(board.leaderboardId, board.type, rankPage, 10);
      }

      totalPages = GameCenter.totalPages;
      currentPage = GameCenter.currentPage;
      rankPage = currentPage;
   }

   private void buildRows() {
      if (this.rows != null) {
         this.items.removeElement(this.rows);
      }

      this.rows = new ItemPanel();
      this.rows.setWidth(this.contentWidth);

      for (int i = 0; i < records.size(); ++i) {
         UserInfo user = (UserInfo)records.elementAt(i);
         ItemCell cell = new ItemCell();
         cell.width = this.rows.width;
         ListItem item = new ListItem();
         item.spacing = 5;
         item.marginY = 2;
         item.marginX = 2;
         item.font = UiTheme.normal;
         item.selectable = false;
         cell.setItem(item);
         item.addLabel(user.rank + ". " + user.name, 0);
         item.addLabel("分数:" + user.score, 0);
         cell.setItem(item);
         this.rows.addItem(cell);
      }

      if (records.size() == 0) {
         this.rows.addItem(ListLayouter.emptyItem(this.rows.width, (byte)(this.width / 40)));
      } else {
         ListLayouter.addPagerRow(this.rows, this.width, totalPages, currentPage);
      }

      this.rows.setBounds(this.contentX, this.contentY, this.contentWidth, this.contentHeight);
      this.addPanel(this.rows);
      this.rows.active = true;
      this.rows.reset();
   }

   public final void handleCommand(Object source, int index) {
      if (source != this.rows || this.rows.getSelected().action != 1) {
         return;
      }

      ItemCell cell = (ItemCell)this.rows.getSelected();
      if (((TextLabel)cell.item.focusables.elementAt(cell.item.selectedIndex)).text.equals("上一页")) {
         rankPage = currentPage - 1;
      } else {
         rankPage = currentPage + 1;
      }

      loadRecords();
      this.buildRows();
   }

   /**
    * Back to the board list, or to the main page when the game has only one board.
    */
   public final void onBackPressed() {
      GameCenter.instance.nextState = GameCenter.leaderboardMode ? 1 : 0;
   }
}
