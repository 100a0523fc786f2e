package unnamed;

import java.util.Vector;

/**
 * The game's leaderboards (state 1, menu "排行"). GameCenter.loadLeaderboardTypes fills leaderboards,
 * or, for a game with one board, LeaderboardScreen.records and goes on to state 12 itself. Fire on
 * a board opens its scores.
 */
public final class GameListScreen extends BaseScreen {
   public static Vector leaderboards;
   private SelectableList boards;

   public GameListScreen() {
      this.title = "排行";
      this.layoutType = 2;
      LeaderboardScreen.board = null;
      GameCenter.loadLeaderboardTypes();
      this.boards = new ItemPanel();
      this.boards.setWidth(this.contentWidth);
      int count = GameCenter.leaderboardMode && leaderboards != null ? leaderboards.size() : 0;

      for (int i = 0; i < count; ++i) {
         LeaderboardInfo board = (LeaderboardInfo)leaderboards.elementAt(i);
         ItemCell cell = new ItemCell();
         cell.width = this.boards.width;
         ListItem item = new ListItem();
         item.spacing = 5;
         item.marginY = 4;
         item.marginX = 6;
         item.font = UiTheme.normal;
         item.selectable = false;
         cell.setItem(item);
         item.addLabel(board.title, 0);
         cell.setItem(item);
         this.boards.addItem(cell);
      }

      if (count == 0) {
         this.boards.addItem(ListLayouter.emptyItem(this.boards.width, (byte)(this.width / 40)));
      }

      this.boards.setBounds(this.contentX, this.contentY, this.contentWidth, this.contentHeight);
      this.addPanel(this.boards);
      this.boards.active = true;
      this.boards.reset();
   }

   public final void handleCommand(Object source, int index) {
      if (source == this.boards && this.boards.getSelected().action == 0) {
         LeaderboardScreen.board = (LeaderboardInfo)leaderboards.elementAt(index);
         LeaderboardScreen.records = null;
         GameCenter.instance.nextState = 12;
      }
   }
}
