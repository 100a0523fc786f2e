/*
 * Builds the achievements page from two server lists behind a tab bar. The constructor fetches the
 * own achievements once, and buildRows swaps in a fresh panel for the selected tab. update moves
 * focus between the tab bar and the rows, and handleCommand reacts to tab changes and pager rows.
 * The ranking is fetched lazily on its first view and again on each page turn. Because the lists,
 * the tab and the page number are static, a new instance reopens where the last one was.
 */
package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Canvas;

/**
 * Achievements (state 2, menu "成就"): tab "我的成就" lists the game's achievements with their
 * state, tab "成就排行" the players ranked by achievements, ten to a page. The lists are kept
 * (achievements, achievementRanking) and so is the tab last shown (lastTab) until start2 clears them.
 */
public final class PageType2 extends BaseScreen {
   public static Vector achievements;
   public static Vector achievementRanking;
   /**
    * Boxed so that null can mean no tab chosen yet, which leaves the tab bar as created.
    */
   public static Integer lastTab;
   private SelectableList tabBar;
   private SelectableList rows;
   private static int rankPage = 1;
   private static int rankPageCount;
   private static int rankCurrentPage;
   private int cursorY;

   public PageType2() {
      this.title = "成就";
      this.layoutType = 2;
      // Fetched only while null, so later instances share the list.
      if (achievements == null) {
         achievements = GameCenter.getAchievementList();
      }

      this.cursorY = this.contentY;
      this.tabBar = this.createTabs("我的成就", "成就排行", this.contentX, this.cursorY, this.contentWidth, 25, 6);
      this.cursorY += 25;
      // Restored before buildRows, which picks the list from the selected tab.
      if (lastTab != null) {
         this.tabBar.setSelected(lastTab.intValue());
      }

      this.buildRows();
      this.tabBar.active = true;
   }

   /**
    * rankPage is replaced by the page the server reports as current, so the next page turn counts
    * from the page actually shown.
    */
   private static void loadRanking() {
      achievementRanking = GameCenter.getAchievementRankList("0", rankPage, 10);
      rankPageCount = GameCenter.totalPages;
      rankCurrentPage = GameCenter.currentPage;
      rankPage = rankCurrentPage;
   }

   private void buildRows() {
      // Drops the previous panel so repeated rebuilds do not stack panels.
      if (this.rows != null) {
         this.items.removeElement(this.rows);
      }

      this.rows = new ItemPanel();
      this.rows.setWidth(this.contentWidth);
      Vector list;
      if (this.tabBar.selectedIndex == 1) {
         // The first view of the ranking tab loads page 1.
         if (achievementRanking == null) {
            rankPage = 1;
            loadRanking();
         }

         list = achievementRanking;
      } else {
         list = achievements;
      }

      for (int i = 0; i < list.size(); ++i) {
         ItemCell cell = new ItemCell();
         cell.width = this.rows.width;
         ListItem item = new ListItem();
         item.spacing = 2;
         item.marginY = 2;
         item.marginX = 2;
         item.font = UiTheme.normal;
         item.selectable = false;
         cell.setItem(item);
         if (this.tabBar.selectedIndex == 1) {
            UserInfo user = (UserInfo)list.elementAt(i);
            item.addLabel(user.rank + ". " + user.name, 0);
            item.addLabel("成就:" + user.achievementNum + "  成就点:" + user.feint, 0);
         } else {
            AchievementInfo achievement = (AchievementInfo)list.elementAt(i);
            item.addLabel(achievement.title + " (" + achievement.feint + "点)", 0);
            if (achievement.unlocked) {
               item.addSubLabel("已解锁 " + ListLayouter.formatTime(achievement.unlockDate), 5876190);
            } else {
               item.addSubLabel("未解锁", 10066329);
            }

            item.addText(achievement.description);
         }

         cell.setItem(item);
         this.rows.addItem(cell);
      }

      // An empty list gets a placeholder row; only a non-empty ranking gets a pager row.
      if (list.size() == 0) {
         this.rows.addItem(ListLayouter.emptyItem(this.rows.width, (byte)(this.width / 40)));
      } else if (this.tabBar.selectedIndex == 1) {
         ListLayouter.addPagerRow(this.rows, this.width, rankPageCount, rankCurrentPage);
      }

      this.rows.setBounds(this.contentX, this.cursorY, this.contentWidth, this.contentHeight + 25 - this.cursorY);
      this.addItem(this.rows);
   }

   public final void update() {
      super.update();
      int action = GameCanvas.instance.lastAction;
      // While the tab bar has focus, down hands focus to the rows, left and right switch tabs, and
      // every other action is ignored.
      if (this.tabBar.active) {
         if (action == Canvas.DOWN) {
            this.tabBar.active = false;
            this.rows.active = true;
            this.rows.reset();
         } else if (action == Canvas.LEFT || action == Canvas.RIGHT) {
            this.tabBar.update();
         }

         return;
      }

      // Up on the first row, or with nothing selected, clears the selection and gives focus back
      // to the tab bar; refresh keeps -1 because the list is no longer active.
      if (action == Canvas.UP && this.rows.selectedIndex <= 0) {
         this.rows.active = false;
         this.rows.selectedIndex = -1;
         this.rows.refresh();
         this.tabBar.active = true;
         return;
      }

      this.rows.update();
   }

   public final void handleCommand(Object source, int index) {
      if (source == this.tabBar) {
         lastTab = new Integer(this.tabBar.selectedIndex);
         this.buildRows();
      } else if (source == this.rows && this.rows.getSelected().action == 1) {
         ItemCell cell = (ItemCell)this.rows.getSelected();
         // The focused label of the pager row decides the direction: 上一页 goes back, any other
         // label goes forward.
         if (((TextLabel)cell.item.focusables.elementAt(cell.item.selectedIndex)).text.equals("上一页")) {
            --rankPage;
         } else {
            ++rankPage;
         }

         loadRanking();
         this.buildRows();
         // The rebuilt panel takes focus with its first row selected.
         this.rows.active = true;
         this.rows.reset();
      }
   }
}
