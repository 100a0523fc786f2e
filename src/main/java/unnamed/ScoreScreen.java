/*
 * Shows one page of challenge rankings as a list: the constructor fetches up to ten entries for
 * the static challenge's id, turns each into a non-selectable row, then adds either an empty-list
 * placeholder or a pager row. update refreshes the list while it is marked dirty, and Back sets
 * GameCenter's next state.
 */
package unnamed;

import java.util.Vector;

public final class ScoreScreen extends BaseScreen {
   private int page = 1;
   private int pageSize = 10;
   private int pageCount;
   private int currentPage;
   private SelectableList rows;
   /**
    * Must be set before a ScoreScreen is constructed, because the constructor reads its
    * challengeId.
    */
   public static ChallengeInfo challenge;
   private Vector rankings;

   public ScoreScreen() {
	   this.title = "擂台战况";
	      this.layoutType = 2;
	      this.rankings = GameCenter.getChallengerSituationList(this.page, this.pageSize, challenge.challengeId);
	      
	      // These are read after the fetch, so they reflect GameCenter's static state at that
	      // moment, and page is then replaced by that current page.
	      this.pageCount = GameCenter.totalPages;
	      this.currentPage = GameCenter.currentPage;
	      this.page = this.currentPage;
	      this.rows = new ItemPanel();
	      this.rows.setWidth(this.width);
	      this.rows.circular = true;
	      this.rows.setBounds(this.x, this.y, this.width, this.height);
	      int count = this.rankings.size();

	      for(int i = 0; i < count; ++i) {
	    	 UserInfo userInfo = (UserInfo)this.rankings.elementAt(i);
	    			 
	         ItemCell cell = new ItemCell();
	         cell.width = this.rows.width;
	         ListItem item = new ListItem();
	         item.spacing = 5;
	         item.marginY = 2;
	         item.marginX = 2;
	         item.theme = UiTheme.defaultTheme;
	         item.highlighted = false;
	         cell.setItem(item);
	         
	         item.addLabel(userInfo.rank + ". " + userInfo.name, 0);
	         item.addLabel("分数:" + userInfo.score, 0);
			      
	         // Ranking rows are display-only, so selection is turned off.
	         item.selectable = false;
	         item.setAlign(0);
	         cell.setItem(item);
	         
	         this.rows.addItem(cell);
	         cell.setItem(item);
	      }

	      // With no rankings a single placeholder cell replaces the pager; its size argument is
	      // canvasWidth / 40, for example 6 on a 240-pixel canvas.
	      if(this.rankings.size() == 0) {
	         ItemCell emptyCell = ListLayouter.emptyItem(this.rows.width, (byte)(this.canvasWidth / 40));
	         this.rows.addItem(emptyCell);
	      } else {
	         ListLayouter.addPagerRow(this.rows, this.canvasWidth, this.pageCount, this.currentPage);
	      }

	      this.addPanel(this.rows);
	      this.rows.dirty = true;
	      this.rows.reset();
   }

   public final void update() {
      super.update();
      if(this.rows.dirty) {
         this.rows.refresh();
      }

   }

   public final void handleCommand(Object source, int index) {
      super.handleCommand(source, index);
   }

   public final void onBackPressed() {
      GameCenter.instance.nextState = 3;
   }
}
