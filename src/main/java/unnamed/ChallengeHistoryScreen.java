package unnamed;

/**
 * Message page of state 16: MessageArgs.message with its sender, time and text. A personal message
 * (mode 0) ends with a "回复" link that opens the reply page (state 17); the back key returns to the
 * message list (state 6).
 */
public final class ChallengeHistoryScreen extends BaseScreen {
   private SelectableList list;

   public ChallengeHistoryScreen() {
      // Mode 1 messages show the fixed sender 系统 instead of msg.sender.
      this.title = "消息";
      this.layoutType = 2;
      MessageInfo msg = MessageArgs.message;
      this.list = new ItemPanel();
      this.list.setWidth(this.contentWidth);
      ItemCell cell = new ItemCell();
      cell.width = this.list.width;
      ListItem item = new ListItem();
      item.spacing = 5;
      item.marginY = 2;
      item.marginX = 2;
      item.font = UiTheme.normal;
      item.selectable = false;
      item.highlighted = false;
      cell.setItem(item);
      if (MessageArgs.mode == 1) {
         item.addLabel("系统", 0);
      } else {
         item.addLabel(msg.sender, 0);
      }

      item.addSubLabel(ListLayouter.formatTime(msg.time), 0);
      item.addText(msg.content);
      cell.setItem(item);
      this.list.addItem(cell);
      if (MessageArgs.mode == 0) {
         ItemCell replyCell = new ItemCell();
         // Only the reply row has action 1, so handleCommand ignores fire on the message row.
         replyCell.action = 1;
         replyCell.width = this.list.width;
         ListItem replyItem = new ListItem();
         replyItem.spacing = 5;
         replyItem.marginY = 4;
         replyItem.marginX = 6;
         replyCell.setItem(replyItem);
         replyItem.addLabel("回复", 5876190);
         replyCell.setItem(replyItem);
         this.list.addItem(replyCell);
      }

      this.list.setBounds(this.contentX, this.contentY, this.contentWidth, this.contentHeight);
      this.addPanel(this.list);
      // The list is the page's only panel and takes the keys from the start.
      this.list.active = true;
      this.list.reset();
   }

   public final void handleCommand(Object source, int index) {
      if (source == this.list && this.list.getSelected().action == 1) {
         // The reply page writes to the sender of MessageScreen.selectedMsg.
         MessageScreen.selectedMsg = MessageArgs.message;
         GameCenter.instance.nextState = 17;
      }
   }

   public final void onBackPressed() {
      GameCenter.instance.nextState = 6;
   }
}
