/*
 * Shows the player's messages in two tabs, a personal list and a system list, below a send button,
 * with paging, reading, replying and deletion. Focus moves down from the send button to the tab
 * bar and into the selected tab's list, and back up from a list's first row; update routes keys to
 * whichever of these is active. Personal messages and their paging live in static fields filled by
 * loadMessages. System pages are fetched by loadPageData into static vectors, using per-screen
 * paging fields. Reloads run on RefreshThread or LoadMoreThread after rendering is paused, and the
 * rebuilt panels are swapped into the items vector.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;

public final class MessageScreen extends BaseScreen {
   /**
    * Rebuilt by buildMyMessages on every reload or switch to this tab, so older references to the
    * panel go stale.
    */
   public SelectableList myMessages;
   public SelectableList systemMessages;
   private SelectableList tabBar;
   /**
    * Static and shared with RefreshThread and removeMessage. Row i of myMessages corresponds to
    * element i.
    */
   public static Vector messages;
   /**
    * Holds the latest system messages. It stays null until the first fetch, which is how the
    * system tab decides whether to load.
    */
   public static Vector systemMsgList;
   /**
    * Holds older system messages and is only filled while showingHistory is true.
    */
   public static Vector systemMsgHistory;
   /**
    * Becomes true when "查看更多" is chosen. It selects which system vector is built, indexed and
    * fetched.
    */
   private boolean showingHistory = false;
   private Button sendMsgButton;
   /**
    * Unread-key map reloaded after every write so lookups in markRead see the current stored state.
    */
   private static Hashtable unreadMsgKeys;
   /**
    * The page to request next. It may be stepped past the valid range before loadMessages corrects
    * it.
    */
   private static int messagePage = 1;
   private static int messagePageSize = 10;
   /**
    * Total and current page as reported by the server at the last fetch; passed to the pager row.
    */
   private static int messagePageCount;
   private static int messageCurrentPage;
   /**
    * Static so that deleteSelected, which runs after the confirm dialog, can see the row chosen in
    * handleCommand.
    */
   public static MessageInfo selectedMsg = null;
   /**
    * Running y position during layout. After the constructor it is the top of both list panels.
    */
   private int cursorY;
   private int systemPage = 1;
   private int systemPageSize = 10;
   private int systemPageCount;
   private int systemCurrentPage;

   public MessageScreen() {
      this.layoutType = 2;
      this.title = "消息";
      // Must run before buildMyMessages, which reads the static messages vector and paging fields
      // filled here.
      loadMessages();
      this.font = UiTheme.normal;
      this.cursorY = this.contentY;
      // Example with contentY 25: the button sits at 27, the tabs at 50, and the lists start at
      // 75.
      this.cursorY += 2;
      String label = "发消息";
      this.sendMsgButton = new Button(label, UiTheme.bold, UiTheme.bold.stringWidth(label));
      this.sendMsgButton.align = 1;
      this.sendMsgButton.x = this.contentX + (this.contentWidth - this.sendMsgButton.width) / 2;
      this.sendMsgButton.y = this.cursorY;
      this.sendMsgButton.height = 21;
      this.sendMsgButton.active = false;
      this.addItem(this.sendMsgButton);
      this.cursorY += this.sendMsgButton.height;
      this.cursorY += 2;
      this.tabBar = this.createTabs("我的消息", "系统消息", this.contentX, this.cursorY, this.contentWidth, 25, 6);
      this.cursorY += 25;
      this.buildMyMessages();
      this.addItem(this.myMessages);
      this.myMessages.active = false;
   }

   static void reloadMessages() {
      loadMessages();
   }

   /**
    * Rebuilds the personal list from scratch; callers must remove the old panel from items
    * first or both stay attached.
    */
   public final void buildMyMessages() {
      this.myMessages = new ItemPanel();
      this.myMessages.setWidth(this.contentWidth);
      this.myMessages.circular = true;
      this.myMessages.active = false;
      this.myMessages.listener = this;

      for(int i = 0; i < messages.size(); ++i) {
         MessageInfo msg = (MessageInfo)messages.elementAt(i);
         ItemCell cell = new ItemCell();
         cell.width = this.myMessages.width;
         ListItem item = new ListItem();
         item.spacing = 5;
         item.marginY = 2;
         item.marginX = 2;
         item.font = UiTheme.normal;
         item.selectable = false;
         cell.setItem(item);
         // Status 1 marks an unread message; such rows get the arrow icon after the sender's name.
         if (msg.status == 1) {
            item.addLabel(msg.sender, 0);
            item.add(new IconItem(GameCenter.arrowIcon));
            item.addSubLabel(ListLayouter.formatTime(msg.time), 0);
            item.addLabel(ListLayouter.wrapText(msg.content, item.width, item.font), 0);
            TextLabel viewLabel = item.addLabel("查看", 5876190);
            // 查看 becomes focusable index 0 and 删除 index 1, the indices handleCommand tests.
            item.focusables.addElement(item.elements.lastElement());
            TextLabel deleteLabel = new TextLabel(5876190, "删除", item.font);
            item.add(deleteLabel);
            // 删除 is placed 10 pixels to the right of 查看 on the same line.
            deleteLabel.x = viewLabel.x + viewLabel.width + 10;
            item.focusables.addElement(item.elements.lastElement());
            item.active = false;
         } else {
            item.addLabel(msg.sender, 0);
            item.addSubLabel(ListLayouter.formatTime(msg.time), 0);
            item.addLabel(ListLayouter.wrapText(msg.content, item.width, item.font), 0);
            TextLabel viewLabel = item.addLabel("查看", 5876190);
            item.focusables.addElement(item.elements.lastElement());
            TextLabel deleteLabel = new TextLabel(5876190, "删除", item.font);
            item.add(deleteLabel);
            deleteLabel.x = viewLabel.x + viewLabel.width + 10;
            item.focusables.addElement(item.elements.lastElement());
            item.active = false;
         }

         item.layout(0);
         cell.setItem(item);
         this.myMessages.addItem(cell);
         cell.setItem(item);
      }

      // An empty page shows a placeholder row instead of the pager.
      if (messages.size() == 0) {
         this.myMessages.addItem(ListLayouter.emptyItem(this.myMessages.width, (byte)(this.width / 40)));
      } else {
         ListLayouter.addPagerRow(this.myMessages, this.width, messagePageCount, messageCurrentPage);
      }

      // The height is contentHeight + 25 - cursorY, so the panel's bottom lies at y =
      // contentHeight + 25.
      this.myMessages.setBounds(this.contentX, this.cursorY, this.contentWidth, this.contentHeight + 25 - this.cursorY);
      this.myMessages.active = false;
   }

   /**
    * Builds the system tab from systemMsgHistory when browsing history, else from systemMsgList;
    * the chosen vector must be non-null.
    */
   private void buildSystemMessages() {
      this.systemMessages = new ItemPanel();
      this.systemMessages.setWidth(this.contentWidth);
      this.systemMessages.circular = true;
      this.systemMessages.active = false;
      this.systemMessages.listener = this;
      Vector list;
      if (this.showingHistory) {
         list = systemMsgHistory;
      } else {
         list = systemMsgList;
      }

      int size = list.size();

      for(int i = 0; i < size; ++i) {
         MessageInfo msg = (MessageInfo)list.elementAt(i);
         ItemCell cell = new ItemCell();
         cell.width = this.systemMessages.width;
         ListItem item = new ListItem();
         item.spacing = 5;
         item.marginY = 2;
         item.marginX = 2;
         item.font = UiTheme.normal;
         // System rows get no focusable links, so choosing one reaches case 0 of handleCommand and
         // opens it.
         item.selectable = false;
         cell.setItem(item);
         item.addLabel("系统", 0);
         // The time is shown as received here, while personal rows pass it through
         // ListLayouter.formatTime.
         item.addSubLabel(msg.time, 0);
         item.addLabel(ListLayouter.wrapText(msg.content, item.width, item.font), 0);
         item.active = false;
         item.layout(0);
         cell.setItem(item);
         this.systemMessages.addItem(cell);
         cell.setItem(item);
      }

      // History mode gets the pager over systemPageCount and systemCurrentPage; the latest-batch mode instead
      // ends with a "查看更多" row that switches into history mode.
      if (this.showingHistory) {
         if (systemMsgHistory.size() == 0) {
            this.systemMessages.addItem(ListLayouter.emptyItem(this.systemMessages.width, (byte)(this.width / 40)));
         } else {
            ListLayouter.addPagerRow(this.systemMessages, this.width, this.systemPageCount, this.systemCurrentPage);
         }
      } else {
         if (systemMsgList.size() == 0) {
            this.systemMessages.addItem(ListLayouter.emptyItemWithText(this.systemMessages.width, (byte)(this.width / 40),
                  "没有最新的系统消息，请点击查看更多"));
         }

         // trailing "show more" row
         ItemCell moreCell = new ItemCell();
         // handleCommand treats action 1 as a link row and reads the text of the chosen focusable.
         moreCell.action = 1;
         moreCell.width = this.systemMessages.width;
         ListItem moreItem = new ListItem();
         // Spacing scales with the screen: a 240-wide screen gives 6.
         moreItem.spacing = (byte)(this.width / 40);
         moreItem.marginY = 2;
         moreItem.marginX = 2;
         moreItem.font = UiTheme.normal;
         moreItem.selectable = false;
         moreCell.setItem(moreItem);
         moreItem.addText("");
         moreItem.addLabel("查看更多", 5876190);
         moreItem.focusables.addElement(moreItem.elements.lastElement());
         moreCell.setItem(moreItem);
         this.systemMessages.addItem(moreCell);
         moreCell.setItem(moreItem);
      }

      this.systemMessages.setBounds(this.contentX, this.cursorY, this.contentWidth, this.contentHeight + 25 - this.cursorY);
      this.systemMessages.active = false;
   }

   /**
    * Fetches a page, then copies server paging state; messagePage is set to the page the server
    * actually returned, so out-of-range requests get corrected.
    */
   private static void loadMessages() {
      // The totals are read from GameCenter right after the fetch, so they describe this request.
      messages = GameCenter.getMessageList(messagePage, messagePageSize);
      messagePageCount = GameCenter.totalPages;
      messagePage = messageCurrentPage = GameCenter.currentPage;
      Vector list = messages;
      System.out.println("......handleMsgs..........1");
      unreadMsgKeys = ListLayouter.loadUnreadKeys();
      System.out.println("......handleMsgs..........2:" + unreadMsgKeys.size());
      int size = list.size();

      for(int i = 0; i < size; ++i) {
         MessageInfo msg = (MessageInfo)list.elementAt(i);
         // Status 1 rows store their id as unread; other rows become status 1 if their id is
         // still stored, so handleCommand treats them the same.
         if (msg.status == 1) {
            System.out.println("write...1:" + msg.id);
            ListLayouter.addUnreadKey(msg.id);
            System.out.println("write...2");
         } else if (unreadMsgKeys.containsKey(msg.id)) {
            msg.status = 1;
         }
      }

      unreadMsgKeys = ListLayouter.loadUnreadKeys();
   }

   public final void update() {
      super.update();
      // The key goes to the first active element in this order: send button, tab bar, then list.
      // Each branch returns once it has handled the key.
      if (this.sendMsgButton.active) {
         if (GameCanvas.instance.lastKey == Canvas.DOWN) {
            this.sendMsgButton.active = false;
            this.tabBar.active = true;
            return;
         }

         this.sendMsgButton.update();
         return;
      }

      if (this.tabBar.active) {
         if (GameCanvas.instance.lastKey == Canvas.UP) {
            this.tabBar.active = false;
            this.sendMsgButton.active = true;
            return;
         }

         if (GameCanvas.instance.lastKey == Canvas.DOWN) {
            // DOWN enters the selected tab's list and resets its selection.
            if (this.tabBar.selectedIndex == 0) {
               this.tabBar.active = false;
               this.myMessages.active = true;
               this.myMessages.reset();
               return;
            }

            if (this.tabBar.selectedIndex == 1) {
               this.tabBar.active = false;
               this.systemMessages.active = true;
               this.systemMessages.reset();
               return;
            }
         } else if (GameCanvas.instance.lastKey == Canvas.LEFT || GameCanvas.instance.lastKey == Canvas.RIGHT) {
            this.tabBar.update();
            return;
         }
      } else {
         if (this.myMessages != null && this.myMessages.active) {
            // UP on the first row, or any key in an empty list, hands focus back to the tab bar
            // and sets the row selection to -1.
            if (this.myMessages.selectedIndex == 0 && GameCanvas.instance.lastKey == Canvas.UP || this.myMessages.items.size() == 0) {
               this.tabBar.active = true;
               this.myMessages.active = false;
               ((ItemCell)this.myMessages.getSelected()).item.active = false;
               this.myMessages.selectedIndex = -1;
               this.myMessages.refresh();
               return;
            }

            this.myMessages.update();
            return;
         }

         if (this.systemMessages != null && this.systemMessages.active) {
            if (this.systemMessages.selectedIndex == 0 && GameCanvas.instance.lastKey == Canvas.UP || this.systemMessages.items.size() == 0) {
               this.tabBar.active = true;
               this.systemMessages.active = false;
               ((ItemCell)this.systemMessages.getSelected()).item.active = false;
               this.systemMessages.selectedIndex = -1;
               this.systemMessages.refresh();
               return;
            }

            this.systemMessages.update();
         }
      }
   }

   public final void handleCommand(Object source, int index) {
      super.handleCommand(source, index);
      // Cleared before each command, so it only holds a message chosen by this same call.
      selectedMsg = null;
      if (source == this.myMessages) {
         TextLabel selected = this.myMessages.getSelected();
         switch(selected.action) {
         case 0: {
            ItemCell cell = (ItemCell)this.myMessages.getSelected();
            // Row index matches the messages vector only because buildMyMessages adds rows in
            // vector order.
            selectedMsg = (MessageInfo)messages.elementAt(this.myMessages.selectedIndex);
            // Unread messages are marked read, both in the key store and locally, before they are
            // opened or answered.
            if (selectedMsg.status == 1) {
               if (cell.item.selectedIndex == 0) {
                  markRead(selectedMsg.id);
                  selectedMsg.status = 0;
                  MessageArgs.message = selectedMsg;
                  // Mode 0 opens a personal message and mode 1 a system one; both use state 16.
                  MessageArgs.mode = 0;
                  GameCenter.instance.nextState = 16;
                  return;
               }

               // New rows have only 查看 and 删除 too, so 删除 (index 1) goes on to the delete below
               // and this reply branch is not reached; replies start from the message page.
               if (cell.item.selectedIndex == 2) {
                  markRead(selectedMsg.id);
                  selectedMsg.status = 0;
                  NavArgs.target = 17;
                  NavArgs.source = 6;
                  GameCenter.instance.nextState = 17;
                  return;
               }

               this.confirmDelete();
               return;
            }

            if (cell.item.selectedIndex == 0) {
               MessageArgs.message = selectedMsg;
               MessageArgs.mode = 0;
               GameCenter.instance.nextState = 16;
               return;
            }

            // For read rows, index 1 is 删除; any other index does nothing.
            if (cell.item.selectedIndex == 1) {
               this.confirmDelete();
               break;
            }

            return;
         }
         case 1: {
            ItemCell cell = (ItemCell)selected;
            // On the pager row, any link other than 上一页 counts as next page. The refresh thread
            // then refetches using the new messagePage.
            if (cell.item.selectedIndex != -1) {
               if (((TextLabel)cell.item.focusables.elementAt(cell.item.selectedIndex)).text.equals("上一页")) {
                  System.out.println("...prePage");
                  --messagePage;
                  this.startRefreshThread();
                  return;
               }

               System.out.println("...nextPage");
               ++messagePage;
               this.startRefreshThread();
               return;
            }

            return;
         }
         default:
            break;
         }

         return;
      }

      // System rows map to whichever vector buildSystemMessages built from, chosen by the same
      // showingHistory flag.
      if (source == this.systemMessages) {
         TextLabel selected = this.systemMessages.getSelected();
         switch(selected.action) {
         case 0:
            // Only ItemCell rows open a message; other action-0 rows are ignored.
            if (selected instanceof ItemCell) {
               if (this.showingHistory) {
                  selectedMsg = (MessageInfo)systemMsgHistory.elementAt(this.systemMessages.selectedIndex);
               } else {
                  selectedMsg = (MessageInfo)systemMsgList.elementAt(this.systemMessages.selectedIndex);
               }

               MessageArgs.message = selectedMsg;
               MessageArgs.mode = 1;
               GameCenter.instance.nextState = 16;
               break;
            }

            return;
         case 1: {
            ItemCell cell = (ItemCell)selected;
            if (cell.item.selectedIndex != -1) {
               TextLabel link = (TextLabel)cell.item.focusables.elementAt(cell.item.selectedIndex);
               if (link.text.equals("上一页")) {
                  System.out.println("...prePage");
                  --this.systemPage;
                  this.startLoadMoreThread();
                  return;
               }

               if (link.text.equals("下一页")) {
                  System.out.println("...nextPage");
                  ++this.systemPage;
                  this.startLoadMoreThread();
                  return;
               }

               // Switching to history keeps systemPage as it is, and the thread fetches history
               // starting from that page.
               if (link.text.equals("查看更多")) {
                  this.showingHistory = true;
                  this.startLoadMoreThread();
                  return;
               }
            }

            return;
         }
         default:
            break;
         }

         return;
      }

      if (source == this.tabBar) {
         if (this.tabBar.selectedIndex == 0) {
            // Both panels are removed before the rebuilt one is added, so only one list is
            // attached at a time.
            this.items.removeElement(this.myMessages);
            this.items.removeElement(this.systemMessages);
            // Rebuilt from the cached messages vector; no new fetch happens here.
            this.buildMyMessages();
            this.items.addElement(this.myMessages);
            this.myMessages.active = false;
            if (this.systemMessages != null) {
               this.systemMessages.active = false;
               return;
            }
         } else if (this.tabBar.selectedIndex == 1) {
            // The first visit to the system tab fetches in the background instead of building from
            // a null vector.
            if (systemMsgList == null) {
               this.startLoadMoreThread();
               return;
            }

            this.items.removeElement(this.myMessages);
            this.items.removeElement(this.systemMessages);
            this.buildSystemMessages();
            this.items.addElement(this.systemMessages);
            this.systemMessages.active = false;
            this.myMessages.active = false;
            return;
         }
      } else if (source == this.sendMsgButton) {
         System.out.println("sendMsgBtn perss");
         GameCenter.instance.nextState = 5;
      }
   }

   private void startRefreshThread() {
      // Rendering is paused here and resumed by RefreshThread when it finishes.
      GameCenter.pauseRendering();
      new RefreshThread(this).start();
   }

   private void startLoadMoreThread() {
      GameCenter.pauseRendering();
      new LoadMoreThread(this).start();
   }

   public final void onStartDisplay() {
      super.onStartDisplay();
   }

   public final void onStop() {
      super.onStop();
   }

   /**
    * Requires key to exist in unreadMsgKeys; a missing id makes the Integer cast fail on null.
    */
   private static void markRead(String key) {
      ListLayouter.markKeyRead(((Integer)unreadMsgKeys.get(key)).intValue());
      unreadMsgKeys = ListLayouter.loadUnreadKeys();
   }

   public final void onBackPressed() {
      GameCenter.instance.nextState = 0;
   }

   private void confirmDelete() {
      ConfirmDialog dialog = new ConfirmDialog(this);
      dialog.setMessage("\u786e\u8ba4\u5220\u9664?");
      // Slot 1 of GameCenter.screens holds the dialog, which is shown over this screen.
      GameCenter.screens[1] = dialog;
   }

   public static void removeMessage(MessageInfo msg) {
      // Returns quietly while messages is null, as it is while a RefreshThread reload is running.
      if (messages == null) {
         return;
      }

      int size = messages.size();

      for(int i = 0; i < size; ++i) {
         String id = ((MessageInfo)messages.elementAt(i)).id;
         // Removes only the first entry with a matching id; msg.id must not be null.
         if (msg.id.equals(id)) {
            messages.removeElementAt(i);
            return;
         }
      }
   }

   static boolean isShowingHistory(MessageScreen screen) {
      return screen.showingHistory;
   }

   /**
    * Called from the loader thread; the server's reported page replaces systemPage so the next step
    * starts from a valid page.
    */
   static void loadPageData(MessageScreen screen) {
      // The vector not chosen by showingHistory keeps its previous contents.
      if (screen.showingHistory) {
         systemMsgHistory = GameCenter.getSysMessageList(screen.systemPage, screen.systemPageSize, screen.showingHistory);
      } else {
         systemMsgList = GameCenter.getSysMessageList(screen.systemPage, screen.systemPageSize, screen.showingHistory);
      }

      // These paging fields are shared by the latest view and the history view.
      screen.systemPageCount = GameCenter.totalPages;
      screen.systemCurrentPage = GameCenter.currentPage;
      screen.systemPage = screen.systemCurrentPage;
   }

   static void rebuildSystemList(MessageScreen screen) {
      screen.buildSystemMessages();
   }

   /**
    * Uses the static selectedMsg set by handleCommand; status 1 also clears its unread key on
    * success. When the page empties, the list is refetched so an earlier or later page shows.
    */
   static void deleteSelected(MessageScreen screen) {
      // If the server delete fails, messages stays unchanged, but the refresh below still starts.
      if (selectedMsg.status == 1) {
         if (GameCenter.deleteMessage(selectedMsg.id)) {
            markRead(selectedMsg.id);
            messages.removeElement(selectedMsg);
            screen.myMessages.refresh();
         }
      } else if (GameCenter.deleteMessage(selectedMsg.id)) {
         messages.removeElement(selectedMsg);
         screen.myMessages.refresh();
      }

      if (messages.size() == 0) {
         screen.startRefreshThread();
      }

      // A page that keeps rows is refetched as well, so the deleted row leaves the list.
      if (messages.size() > 0) {
         screen.startRefreshThread();
      }
   }
}
