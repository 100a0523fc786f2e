package unnamed;

import java.util.Vector;

public final class ScoreScreen extends BaseScreen {
   private int scrollStart = 1;
   private int itemsPerPage = 10;
   private int screenWidth;
   private int screenHeight;
   private SelectableList menu;
   public static ChallengeInfo font;
   private Vector rankings;

   public ScoreScreen() {
	   this.title = "擂台战况";
	      this.layoutType = 2;
	      // The request for the first page must finish before the page counters below are read.
	      // Those counters hold the server's reply.
	      this.rankings = GameCenter.getChallengerSituationList(this.scrollStart, this.itemsPerPage, font.challengeId);
	      
	      this.screenWidth = GameCenter.totalPages;
	      this.screenHeight = GameCenter.currentPage;
	      // The current page replaces the starting value of 1 for later requests.
	      this.scrollStart = this.screenHeight;
	      this.menu = new ItemPanel();
	      this.menu.setWidth(this.width);
	      this.menu.circular = true;
	      this.menu.setBounds(this.x, this.y, this.width, this.height);
	      int count = this.rankings.size();

	      for(int i = 0; i < count; ++i) {
	    	 UserInfo userInfo = (UserInfo)this.rankings.elementAt(i);
	    			 
	         ItemCell item = new ItemCell();
	         item.width = this.menu.width;
	         ListItem label = new ListItem();
	         label.spacing = 5;
	         label.marginY = 2;
	         label.marginX = 2;
	         label.theme = UiTheme.defaultTheme;
	         label.highlighted = false;
	         item.setItem(label);
	         
	         label.addLabel(new StringBuffer(String.valueOf(userInfo.rank)).append(". ").append(userInfo.name).toString(), 0);
	         label.addLabel(new StringBuffer("分数:").append(userInfo.score).toString(), 0);
			      
	         label.selectable = false;
	         label.setAlign(0);
	         item.setItem(label);
	         
	         this.menu.addItem(item);
	         item.setItem(label);
	      }

	      // An empty result shows one placeholder cell, and the paging layout is skipped.
	      if(this.rankings.size() == 0) {
	         ItemCell emptyCell = ListLayouter.emptyItem(this.menu.width, (byte)(this.canvasWidth / 40));
	         this.menu.addItem(emptyCell);
	      } else {
	         ListLayouter.layoutList(this.menu, this.canvasWidth, this.screenWidth, this.screenHeight);
	      }

	      this.addPanel(this.menu);
	      this.menu.dirty = true;
	      this.menu.reset();
   }

   public final void update() {
      super.update();
      if(this.menu.dirty) {
         this.menu.refresh();
      }

   }

   public final void handleCommand(Object source, int command) {
      super.handleCommand(source, command);
   }

   public final void onBackPressed() {
      GameCenter.instance.nextState = 3;
   }
}
