package unnamed;

/**
 * Message writing page. type 17 replies to the sender of MessageScreen.selectedMsg, type 9 writes to
 * the friend ChallengeHubScreen.selectedFriend; returnState is the state it returns to (6 messages, 5
 * friends). Fire on the text box opens the text input (mode 11), whose text GameCenter puts into
 * input; the left soft key sends it.
 */
public final class EditScreen extends BaseScreen {
   public static int returnState;
   public static int type;
   public ListItem input;
   private ItemCell inputCell;
   private SelectableList list;
   private String recipientId;

   public EditScreen() {
      this.layoutType = 2;
      this.softKeyLabels = new String[]{"发送", "上一级"};
      String recipientName;
      // Any type but 17 reads selectedFriend, which must be set before this page opens.
      if (type == 17) {
         this.title = "回复";
         // ChallengeHistoryScreen sets selectedMsg before opening state 17.
         this.recipientId = MessageScreen.selectedMsg.fromId;
         recipientName = MessageScreen.selectedMsg.sender;
      } else {
         this.title = "发消息";
         this.recipientId = ChallengeHubScreen.selectedFriend.uid;
         recipientName = ChallengeHubScreen.selectedFriend.name;
      }

      int cursorY = this.contentY + 4;
      TextLabel toLabel = new TextLabel(0, "收信人:" + recipientName, UiTheme.normal);
      toLabel.x = this.contentX + 6;
      toLabel.y = cursorY;
      this.addItem(toLabel);
      cursorY += toLabel.height + 4;
      this.list = new ItemPanel();
      this.list.setWidth(this.contentWidth);
      this.inputCell = new ItemCell();
      this.inputCell.width = this.list.width;
      this.input = new ListItem();
      this.input.spacing = 1;
      this.input.marginX = 6;
      this.input.marginY = 4;
      this.input.selectable = false;
      this.inputCell.setItem(this.input);
      this.input.setText("");
      // Set again after setText so the cell takes the text's height.
      this.inputCell.setItem(this.input);
      this.list.addItem(this.inputCell);
      this.list.setBounds(this.contentX, cursorY, this.contentWidth, this.contentHeight + 25 - cursorY);
      this.addPanel(this.list);
      this.list.active = true;
      this.list.reset();
   }

   public final void update() {
      super.update();
      // The row takes the height of the text GameCenter put in.
      if (this.inputCell.height != this.input.height) {
         this.inputCell.setItem(this.input);
      }

      if (GameCanvas.instance.lastAction == 99) {
         // An empty or null text keeps the page open with a tip; nothing is sent.
         if (this.input.text == null || this.input.text.length() == 0) {
            GameCenter.showTip("不能为空!");
            return;
         }

         GameCenter.sendMessage(this.recipientId, this.input.text);
         GameCenter.instance.nextState = returnState;
      }
   }

   public final void handleCommand(Object source, int index) {
      if (source == this.list) {
         // The current text goes to the input, so it opens ready for editing.
         InputScreen.inputText = this.input.text;
         GameCenter.getTextInput().show((byte)11);
      }
   }

   public final void onBackPressed() {
      GameCenter.instance.nextState = returnState;
   }
}
