/*
 * Keeps one state value that decides both which server query loadRows runs and how buildFriendList
 * draws each row, so every view change goes through setState. setState sets the title, fetches the
 * page, swaps a rebuilt friendList into items and gives it the focus. Paging is read from
 * GameCenter.totalPages and currentPage straight after each fetch. The application tab keeps its
 * own page counters and is fetched on ChallengeRefreshThread through the static
 * reloadApplications. A chosen option is read back from the selected cell's item.selectedIndex,
 * and its user from the row position index.
 */
package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Canvas;

/**
 * Friends page (state 5, menu "好友"). A "查找好友" button, then tab "我的好友" (friendList: the
 * friends, ten to a page, each with 动态, 游戏, 发消息 and 删除) and tab "好友申请" (applicationList: the
 * applications, with 接受 and 忽略, loaded by ChallengeRefreshThread on the first visit). friendList
 * also shows the search results (加为好友) and a friend's news or games; the back key returns from
 * those to the friends. Deleting a friend asks first: ConfirmCommand applies pendingState on OK.
 */
public final class ChallengeHubScreen extends BaseScreen {
   /**
    * Values of state; STATE_FRIENDS is also the default branch of loadRows, buildFriendList and
    * setState's title, so any other value behaves as the friends list.
    */
   static final int STATE_FRIENDS = 0;
   static final int STATE_SEARCH = 2;
   static final int STATE_MOVEMENTS = 3;
   static final int STATE_GAMES = 4;
   /** Deletes the chosen friend, then shows the friends. */
   static final int STATE_DELETE = 5;
   /** What the confirm dialog applies on OK. */
   static int pendingState;
   /** The friend EditScreen type 9 writes to. */
   static UserInfo selectedFriend;

   private Button searchButton;
   private SelectableList tabBar;
   public SelectableList friendList;
   public SelectableList applicationList;
   /**
    * Starts as STATE_FRIENDS, so the constructor's loadRows fetches the first page of friends.
    */
   private int state = STATE_FRIENDS;
   /**
    * Element type depends on state (UserInfo, MovementInfo or GameInfo); it must be refetched
    * whenever state changes, or buildFriendList casts the wrong type.
    */
   private Vector rows;
   private Vector applications;
   /**
    * Set in handleCommand before setState runs, because STATE_MOVEMENTS, STATE_GAMES and
    * STATE_DELETE all read its uid or name.
    */
   private UserInfo friend;
   private String searchName;
   /**
    * page is the page to request; loadRows overwrites it with the server's currentPage, so the
    * next turn steps from the page actually returned.
    */
   private int page = 1;
   private int pageSize = 10;
   private int pageCount;
   private int currentPage;
   /**
    * Same scheme for the application tab, kept apart so paging one tab leaves the other's page
    * alone.
    */
   private int applyPage = 1;
   private int applyPageCount;
   private int applyCurrentPage;
   /**
    * Running y during construction; afterwards it marks the top of both lists, which finishList
    * uses for their bounds.
    */
   private int cursorY;

   public ChallengeHubScreen() {
      this.title = "好友";
      this.layoutType = 2;
      this.loadRows();
      // Layout top to bottom: button, 2 px gap, 25 px tab bar, then the list fills the rest; the
      // tab bar holds the first focus.
      this.cursorY = this.contentY + 2;
      String label = "查找好友";
      this.searchButton = new Button(label, UiTheme.bold, UiTheme.bold.stringWidth(label));
      this.searchButton.align = 1;
      // Centres the button, e.g. contentWidth 240 and button width 60 give x = contentX + 90.
      this.searchButton.x = this.contentX + (this.contentWidth - this.searchButton.width) / 2;
      this.searchButton.y = this.cursorY;
      this.searchButton.height = 21;
      this.addItem(this.searchButton);
      this.cursorY += this.searchButton.height + 2;
      this.tabBar = this.createTabs("我的好友", "好友申请", this.contentX, this.cursorY, this.contentWidth, 25, 6);
      this.cursorY += 25;
      this.buildFriendList();
      this.addItem(this.friendList);
      this.tabBar.active = true;
   }

   /**
    * Fetches the page of what friendList shows in the current state.
    */
   private void loadRows() {
      switch(this.state) {
      case STATE_SEARCH:
         this.rows = GameCenter.findPlayers(this.searchName, null, this.page, this.pageSize);
         break;
      case STATE_MOVEMENTS:
         this.rows = GameCenter.getUserMovementList(this.friend.uid, this.page, this.pageSize);
         break;
      case STATE_GAMES:
         this.rows = GameCenter.getUserGameList(this.friend.uid, this.page, this.pageSize);
         break;
      default:
         this.rows = GameCenter.getFriendList(this.page, this.pageSize);
         break;
      }

      // GameCenter keeps the paging of its last query in shared statics, so they are copied right
      // after the fetch.
      this.pageCount = GameCenter.totalPages;
      this.currentPage = GameCenter.currentPage;
      this.page = this.currentPage;
   }

   /**
    * Empty cell at the list's width; callers fill cell.item, then call setItem again so the cell
    * takes the new size.
    */
   private ItemCell newRow(SelectableList list) {
      ItemCell cell = new ItemCell();
      cell.width = list.width;
      ListItem item = new ListItem();
      item.spacing = 5;
      item.marginY = 2;
      item.marginX = 2;
      item.font = UiTheme.normal;
      item.selectable = false;
      cell.setItem(item);
      return cell;
   }

   /**
    * Adds the row's options on one line; left and right step through them.
    */
   private static void addOptions(ListItem item, String[] options) {
      for (int i = 0; i < options.length; ++i) {
         TextLabel option = new TextLabel(5876190, options[i], item.font);
         if (i == 0) {
            item.addLabel(option);
         } else {
            // Later options sit beside the first, 5 px apart; their order in focusables fixes
            // item.selectedIndex, e.g. 0 动态, 1 游戏, 2 发消息, 3 删除, which handleCommand relies on.
            item.add(option);
            option.x += 5;
         }

         item.focusables.addElement(option);
      }
   }

   private SelectableList newList() {
      SelectableList list = new ItemPanel();
      list.setWidth(this.contentWidth);
      // Lists start without focus; setState or update hands it over.
      list.active = false;
      list.owner = this;
      return list;
   }

   private void finishList(SelectableList list, int size, int pages, int current) {
      // An empty page gets one placeholder row and no pager; otherwise the pager row goes last, as
      // the cell with action 1 that handleCommand sends to turnPage.
      if (size == 0) {
         list.addItem(ListLayouter.emptyItem(list.width, (byte)(this.width / 40)));
      } else {
         ListLayouter.addPagerRow(list, this.width, pages, current);
      }

      // Height runs from cursorY to the content bottom plus 25, e.g. contentHeight 280 and cursorY
      // 75 give 230.
      list.setBounds(this.contentX, this.cursorY, this.contentWidth, this.contentHeight + 25 - this.cursorY);
      list.active = false;
   }

   public void buildFriendList() {
      this.friendList = this.newList();

      // Rows are cast by the current state, so rows and state must come from the same loadRows.
      for (int i = 0; i < this.rows.size(); ++i) {
         ItemCell cell = this.newRow(this.friendList);
         ListItem item = cell.item;
         switch(this.state) {
         case STATE_MOVEMENTS:
            item.addText(((MovementInfo)this.rows.elementAt(i)).message);
            break;
         case STATE_GAMES:
            GameInfo game = (GameInfo)this.rows.elementAt(i);
            item.addLabel(game.productName, 0);
            item.addSubLabel("玩家:" + game.userCount, 0);
            break;
         case STATE_SEARCH:
            UserInfo player = (UserInfo)this.rows.elementAt(i);
            item.addLabel(player.name, 0);
            addOptions(item, new String[]{"加为好友"});
            break;
         default:
            UserInfo user = (UserInfo)this.rows.elementAt(i);
            item.addLabel(user.name, 0);
            item.addSubLabel("积分:" + user.score, 0);
            addOptions(item, new String[]{"动态", "游戏", "发消息", "删除"});
            break;
         }

         cell.setItem(item);
         this.friendList.addItem(cell);
      }

      this.finishList(this.friendList, this.rows.size(), this.pageCount, this.currentPage);
   }

   /**
    * Builds the application list from the page reloadApplications fetched.
    */
   public void buildApplicationList() {
      this.applicationList = this.newList();

      for (int i = 0; i < this.applications.size(); ++i) {
         UserInfo user = (UserInfo)this.applications.elementAt(i);
         ItemCell cell = this.newRow(this.applicationList);
         ListItem item = cell.item;
         item.addLabel(user.name, 0);
         addOptions(item, new String[]{"接受", "忽略"});
         cell.setItem(item);
         this.applicationList.addItem(cell);
      }

      this.finishList(this.applicationList, this.applications.size(), this.applyPageCount, this.applyCurrentPage);
   }

   /**
    * Static entry point so the refresh thread can fetch the applications off the UI thread.
    */
   static void reloadApplications(ChallengeHubScreen screen) {
      // Shares pageSize with the friends and settles applyPage on the server's currentPage, as
      // loadRows does.
      screen.applications = GameCenter.getFriendApplyList(screen.applyPage, screen.pageSize);
      screen.applyPageCount = GameCenter.totalPages;
      screen.applyCurrentPage = GameCenter.currentPage;
      screen.applyPage = screen.applyCurrentPage;
   }

   /**
    * Shows state (deleting the chosen friend first for STATE_DELETE) in friendList, with the focus.
    */
   static void setState(ChallengeHubScreen screen, int state) {
      // STATE_DELETE is never stored: the friend is deleted on the server and the friends shown
      // instead, keeping the current page if the friends were already shown.
      if (state == STATE_DELETE) {
         GameCenter.deleteFriend(screen.friend.uid);
         state = STATE_FRIENDS;
      }

      // Only a change of state restarts at page 1, so turnPage can reload the current state with
      // another page.
      if (state != screen.state) {
         screen.page = 1;
      }

      screen.state = state;
      switch(state) {
      case STATE_SEARCH:
         screen.title = "查找好友";
         break;
      case STATE_MOVEMENTS:
         screen.title = screen.friend.name + "的动态";
         break;
      case STATE_GAMES:
         screen.title = screen.friend.name + "的游戏";
         break;
      default:
         screen.title = "好友";
         break;
      }

      screen.loadRows();
      // Both lists leave items, so whichever tab was shown only the new friendList is added back;
      // the tab bar is set back to the first tab to match.
      screen.items.removeElement(screen.friendList);
      screen.items.removeElement(screen.applicationList);
      screen.buildFriendList();
      screen.addItem(screen.friendList);
      screen.tabBar.selectedIndex = 0;
      screen.tabBar.refresh();
      screen.tabBar.active = false;
      screen.searchButton.active = false;
      screen.friendList.active = true;
      screen.friendList.reset();
   }

   /**
    * Called by GameCenter with the name typed in input mode 4.
    */
   public final void search(String name) {
      // page is reset here because setState keeps the page when a search follows a search.
      this.searchName = name;
      this.page = 1;
      setState(this, STATE_SEARCH);
   }

   private void refreshApplicationsAsync() {
      GameCenter.pauseRendering();
      new ChallengeRefreshThread(this).start();
   }

   private SelectableList shownList() {
      // applicationList stays null until its first fetch, so callers check for null.
      return this.tabBar.selectedIndex == 1 ? this.applicationList : this.friendList;
   }

   /**
    * Focus runs button, tabs, list with up and down; each branch returns so a key is handled once.
    */
   public final void update() {
      super.update();
      int action = GameCanvas.instance.lastAction;
      if (this.searchButton.active) {
         // Only DOWN leaves the button; any other key goes to the button itself.
         if (action == Canvas.DOWN) {
            this.searchButton.active = false;
            this.tabBar.active = true;
            return;
         }

         this.searchButton.update();
         return;
      }

      if (this.tabBar.active) {
         SelectableList list = this.shownList();
         if (action == Canvas.UP) {
            this.tabBar.active = false;
            this.searchButton.active = true;
         } else if (action == Canvas.DOWN && list != null) {
            this.tabBar.active = false;
            list.active = true;
            list.reset();
         } else if (action == Canvas.LEFT || action == Canvas.RIGHT) {
            this.tabBar.update();
         }

         return;
      }

      SelectableList list = this.shownList();
      if (list != null && list.active) {
         // UP on the first row, or with nothing selected (-1), clears the selection and returns
         // focus to the tab bar.
         if (action == Canvas.UP && list.selectedIndex <= 0) {
            list.active = false;
            list.selectedIndex = -1;
            list.refresh();
            this.tabBar.active = true;
            return;
         }

         list.update();
      }
   }

   public final void handleCommand(Object source, int index) {
      if (source == this.searchButton) {
         GameCenter.getTextInput().show((byte)4);
      } else if (source == this.tabBar) {
         // Both lists come out of items first, so only the chosen tab's list is added back.
         this.items.removeElement(this.friendList);
         this.items.removeElement(this.applicationList);
         if (this.tabBar.selectedIndex == 1) {
            // First visit to the applications: nothing is added yet; the tab bar gives up focus
            // while the list is fetched on the thread.
            if (this.applicationList == null) {
               this.tabBar.active = false;
               this.refreshApplicationsAsync();
               return;
            }

            this.addItem(this.applicationList);
         } else {
            // Returning to the first tab always shows page 1 of the friends, leaving any search,
            // news or games view.
            this.page = 1;
            this.state = STATE_FRIENDS;
            this.title = "好友";
            this.loadRows();
            this.buildFriendList();
            this.addItem(this.friendList);
         }
      } else if (source == this.friendList) {
         TextLabel row = this.friendList.getSelected();
         if (row.action == 1) {
            this.turnPage((ItemCell)row, false);
         } else if (row.action == 0 && (this.state == STATE_FRIENDS || this.state == STATE_SEARCH)) {
            // index is the row position, which matches rows because the pager row comes last and
            // has action 1.
            UserInfo user = (UserInfo)this.rows.elementAt(index);
            int option = ((ItemCell)row).item.selectedIndex;
            if (this.state == STATE_SEARCH) {
               // A search row has one option, so any press sends the friend request.
               GameCenter.addFriend(user.uid);
            } else if (option == 0) {
               this.friend = user;
               setState(this, STATE_MOVEMENTS);
            } else if (option == 1) {
               this.friend = user;
               setState(this, STATE_GAMES);
            } else if (option == 2) {
               selectedFriend = user;
               GameCenter.instance.nextState = 9;
            } else if (option == 3) {
               this.friend = user;
               // friend is set before the dialog so the delete hits this user; the dialog goes
               // into overlay slot 1.
               pendingState = STATE_DELETE;
               ConfirmDialog dialog = new ConfirmDialog(new ConfirmCommand(this));
               dialog.setMessage("确认删除好友" + user.name + "?");
               GameCenter.screens[1] = dialog;
            }
         }
      } else if (source == this.applicationList) {
         TextLabel row = this.applicationList.getSelected();
         if (row.action == 1) {
            this.turnPage((ItemCell)row, true);
         } else if (row.action == 0) {
            UserInfo user = (UserInfo)this.applications.elementAt(index);
            // Option 0 is 接受, anything else 忽略; the page is then fetched again to drop the handled
            // application.
            if (((ItemCell)row).item.selectedIndex == 0) {
               GameCenter.acceptFriend(user.uid);
            } else {
               GameCenter.ignoreFriend(user.uid);
            }

            this.refreshApplicationsAsync();
         }
      }
   }

   /**
    * The pager row: "上一页" steps back, anything else forward.
    */
   private void turnPage(ItemCell cell, boolean applications) {
      // Steps by the label of the chosen pager option: 上一页 gives -1, any other label +1.
      int step = ((TextLabel)cell.item.focusables.elementAt(cell.item.selectedIndex)).text.equals("上一页") ? -1 : 1;
      if (applications) {
         this.applyPage += step;
         this.refreshApplicationsAsync();
      } else {
         this.page += step;
         // Same state, so setState keeps the stepped page.
         setState(this, this.state);
      }
   }

   /**
    * From search results or a friend's news or games back to the friends; from the friends to the
    * main page.
    */
   public final void onBackPressed() {
      if (this.state != STATE_FRIENDS) {
         setState(this, STATE_FRIENDS);
         return;
      }

      GameCenter.instance.nextState = 0;
   }
}
