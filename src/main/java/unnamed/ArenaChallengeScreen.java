package unnamed;

import java.util.Vector;

/**
 * Challenge screen with two switchable lists (received challenges and results), a tab menu and a
 * hidden start button; only one of button, menu or a list takes input at a time.
 */
public final class ArenaChallengeScreen extends BaseScreen {
    private Button startButton;

    private String winRate = "";
    private String honorPoints = "";

    public SelectableList receivedList;
    public SelectableList sentList;

    private Vector receivedChallenges;
    private Vector sentChallenges;
    private SelectableList actionMenu;

    /**
     * Page numbers start at 1; the loaders overwrite this with the page number GameCenter reports
     * back.
     */
    private int receivedPage = 1;
    private int receivedPageSize = 10;
    private int receivedRecordCount;
    private int receivedPageCount;

    private int sentPage = 1;
    private int sentPageSize = 10;
    private int sentRecordCount;
    private int sentPageCount;

    private int contentY;

    /**
     * Fetches the first page of received challenges before building the layout, because
     * buildReceivedList reads receivedChallenges.
     */
    public ArenaChallengeScreen() {
        this.title = "挑战";
        this.layoutType = 2;

        // Index 2 is shown as the win rate and index 3 as honor points, so the returned array
        // needs at least four elements.
        String[] arr = GameCenter.getUserChallenger();
        winRate = arr[2];
        honorPoints = arr[3];
        loadReceivedChallenges();
        font = UiTheme.normal;
        // contentY moves down as each row is placed; the lists later take everything from the
        // final contentY to the bottom.
        contentY = super.contentY;

        contentY += 2;
        // 挑战按钮
        startButton = new Button("发起挑战", UiTheme.bold, UiTheme.bold.stringWidth("发起挑战"));
        startButton.selected = 1;
        startButton.x = this.contentX + (this.width - startButton.width) / 2;
        startButton.y = contentY;
        startButton.height = 21;
        // The button starts hidden; pressing action 1 in the tab menu reveals it.
        startButton.visible = false;
        addItem(startButton);

        contentY += startButton.height;
        contentY += 2;
        // 胜率 , 荣誉点数
        TextLabel winRateLabel = new TextLabel(0, "胜率:" + winRate, UiTheme.normal);
        TextLabel honorLabel = new TextLabel(0, "荣誉点数:" + honorPoints, UiTheme.normal);
        winRateLabel.x = this.contentX + 6;
        winRateLabel.y = contentY;
        honorLabel.x = this.contentX + this.width - honorLabel.width - 6;
        honorLabel.y = contentY;
        addItem(winRateLabel);
        addItem(honorLabel);

        contentY += winRateLabel.height;
        contentY += 2;
        // 按钮菜单
        actionMenu = createTabs("竞技场", "查看战果", contentX, contentY, width, 25, 6);
        actionMenu.active = true;
        actionMenu.reset();
        contentY += 25;
        // 收到的挑战
        buildReceivedList();
        addItem(receivedList);
        startButton.visible = false;
        receivedList.active = false;

    }

    /**
     * GameCenter.totalPages goes into the record count and currentPage into the page count and the
     * current page, as these assignments show.
     */
    private void loadReceivedChallenges() {
        receivedChallenges = GameCenter
                .getChallengerArenaList(receivedPage, receivedPageSize);
        receivedRecordCount = GameCenter.totalPages;
        receivedPageCount = GameCenter.currentPage;
        receivedPage = receivedPageCount;
    }

    /**
     * Input is routed by priority: the visible start button first, then the tab menu, then
     * whichever list is active; each branch returns so a key is handled once.
     */
    public void update() {
        super.update();
        // While the button shows, key 6 hands focus back to the menu and key 8 presses the button;
        // any other key is swallowed.
        if (startButton.visible) {
            switch (GameCanvas.instance.lastKey) {
                case 6:
                    startButton.visible = false;
                    actionMenu.active = true;
                    return;
                case 8:
                    startButton.press();
                    break;
                default:
                    break;
            }
            return;
        }
        if (actionMenu.active) {
            actionMenu.update();
            switch (GameCanvas.instance.lastAction) {
                case 1:
                    startButton.visible = true;
                    actionMenu.active = false;
                    return;
                case 6:
                    // Action 6 moves focus into the selected tab's list; sentList is only built
                    // after the tab-switch action, so tab 1 needs that to have happened first.
                    if (actionMenu.selectedIndex == 0) {
                        startButton.visible = false;
                        actionMenu.active = false;
                        receivedList.active = true;
                        this.receivedList.reset();
                    } else if (actionMenu.selectedIndex == 1) {
                        startButton.visible = false;
                        actionMenu.active = false;
                        sentList.active = true;
                        this.sentList.reset();

                    }
                    return;
                default:
                    break;
            }
            return;
        }
        // 挑战者列表
        if (receivedList != null && receivedList.active) {
            // Action 1 on the first row or on an empty list returns focus to the menu and clears
            // the selection to -1.
            if (GameCanvas.instance.lastAction == 1
                    && (receivedList.selectedIndex == 0 || receivedList.items.size() == 0)) {
                actionMenu.active = true;
                receivedList.active = false;
                ItemCell item = (ItemCell) this.receivedList.getSelected();
                item.item.active = false;
                receivedList.selectedIndex = -1;
                receivedList.refresh();
            } else {
                receivedList.update();
            }
            return;
        }
        // 战果列表

        if (this.sentList != null && this.sentList.active) {
            if (GameCanvas.instance.lastAction == 1
                    && (sentList.selectedIndex == 0 || sentList.items.size() == 0)) {
                actionMenu.active = true;
                sentList.active = false;
                ItemCell item = (ItemCell) this.sentList.getSelected();
                item.item.active = false;
                sentList.selectedIndex = -1;
                sentList.refresh();
            } else {
                sentList.update();
            }

            return;
        }
    }

    /**
     * Starting a level stores the challenge id and level id in GameCenter before stopping it and
     * calling startLevel.
     */
    public void handleCommand(Object item, int type) {
        super.handleCommand(item, type);
        // 点击发起挑战按钮
        if (item == startButton) {
            // 切换屏幕
            GameCenter.instance.nextState=1;
            return;
        }
        // 切换挑战页面菜单
        else if (item == actionMenu) {
            if (actionMenu.selectedIndex == 0) {
                items.removeElement(sentList);
                items.removeElement(receivedList);
                buildReceivedList();
                items.addElement(receivedList);
                receivedList.active = false;
                if (sentList != null) {
                    sentList.active = false;
                }
            } else if (actionMenu.selectedIndex == 1) {
                if (this.sentList == null) {
                    refreshSentAsync();

                } else {
                    items.removeElement(receivedList);
                    items.removeElement(sentList);
                    buildSentList();
                    items.addElement(sentList);
                    if (receivedList != null) {
                        receivedList.active = false;
                    }
                    sentList.active = false;
                    sentList.setSelected(-1);
                }
            }

            return;
        } else if (item == receivedList) {
            TextLabel cell = this.receivedList.getSelected();
            switch (cell.action) {
                case 0:
                    ItemCell item1 = (ItemCell) this.receivedList
                            .getSelected();
                    // receivedList.selected indexes receivedChallenges directly, so rows must
                    // match the vector's order; the pager row sits after the challenge rows.
                    ChallengeInfo challenge = (ChallengeInfo) receivedChallenges
                            .elementAt(receivedList.selectedIndex);
                    // Panel option 0 is the left label (join, continue or accept); option 1 is the
                    // right one (view, delete or refuse).
                    if (item1.item.selectedIndex == 0) {
                        if (challenge.type == 5) {
                            GameCenter.challengerId = challenge.challengeId;
                            GameCenter.stop();
                            // 获取level
                            GameCenter.leaderboardId = challenge.levelId;
                            String levelId = challenge.levelId;
                            System.out.println("....................levelId:" + levelId);
                            GameCenter.gameCallback
                                    .startLevel(levelId);
                            return;
                        } else if (challenge.type == 0) {
                            GameCenter.challengerId = challenge.challengeId;
                            GameCenter.stop();
                            // 获取level
                            GameCenter.leaderboardId = challenge.levelId;
                            String levelId = challenge.levelId;
                            System.out.println("....................levelId:" + levelId);
                            GameCenter.gameCallback
                                    .startLevel(levelId);;
                        }
                    } else if (item1.item.selectedIndex == 1) {

                        System.out.println("...............xiang xi ye............");
                        if (challenge.type == 5) {
                            System.out.println("this is  challengerType55555555555555555");
                            ScoreScreen.font = challenge;
                            GameCenter.instance.nextState = 112;

                            return;
                        } else if (challenge.type == 0) {
                            // For type 0 the right option deletes the challenge on the server,
                            // then drops it locally without a reload.
                            GameCenter.deleteChallenger(challenge.challengeId);
                            receivedChallenges.removeElementAt(receivedList.selectedIndex);
                            receivedList.refresh();
                            // When the last row on a page is deleted, step back one page (never
                            // below 1) and refetch, then rebuild with focus on the first row.
                            if (receivedChallenges.size() == 0) {
                                if (receivedPage > 1) {
                                    receivedPage--;
                                }
                                loadReceivedChallenges();
                            }
                            // Either way the list is rebuilt, so the deleted row goes.
                                items.removeElement(receivedList);
                                buildReceivedList();
                                addItem(receivedList);
                                receivedList.setSelected(0);
                                receivedList.active = true;
                                return;
                        }
                        return;
                    }

                    break;
                // actionType 1 marks the pager row; its label text tells previous from next,
                // anything else counts as next.
                case 1:
                    ItemCell item2 = (ItemCell) cell;
                    TextLabel pageLabel = item2.item.selectedIndex == -1 ? null : (TextLabel) item2.item.focusables
                            .elementAt(item2.item.selectedIndex);
                    if (item2.item.selectedIndex != -1) {
                        if (pageLabel.text.equals("上一页")) {
                            System.out.println("...prePage");
                            receivedPage--;
                            refreshReceivedAsync();
                            return;
                        } else {
                            System.out.println("...nextPage");
                            receivedPage++;
                            refreshReceivedAsync();
                            return;
                        }
                    }
                    break;
                default:
                    break;
            }
        } else if (item == sentList) {
            TextLabel cell = this.sentList.getSelected();
            switch (cell.action) {
                case 0:
                    this.sentList.getSelected();
                    ChallengeInfo challenge = (ChallengeInfo) sentChallenges
                            .elementAt(sentList.selectedIndex);
                    if (challenge.type == 5) {
                        ScoreScreen.font = challenge;
                        GameCenter.instance.nextState = 112;
                    }
                    break;
                case 1:
                    ItemCell item2 = (ItemCell) cell;
                    TextLabel pageLabel = item2.item.selectedIndex == -1 ? null : (TextLabel) item2.item.focusables
                            .elementAt(item2.item.selectedIndex);
                    if (item2.item.selectedIndex != -1) {
                        if (pageLabel.text.equals("上一页")) {
                            System.out.println("...prePage");
                            this.sentPage--;
                            refreshSentAsync();
                        } else {
                            System.out.println("...nextPage");
                            this.sentPage++;
                            refreshSentAsync();
                        }
                    }
                    break;
                default:
                    break;
            }
            return;
        }

    }

    /**
     * Builds a fresh list and replaces receivedList; the caller removes the old one from items and
     * adds the new one.
     */
    public void buildReceivedList() {
        receivedList = new ItemPanel();
        receivedList.setWidth(width);
        receivedList.circular = true;
        receivedList.active = false;
        receivedList.owner = this;

        for (int i = 0; i < receivedChallenges.size(); i++) {
            ChallengeInfo challenge = (ChallengeInfo) receivedChallenges
                    .elementAt(i);

            ItemCell cell = new ItemCell();
            cell.width = receivedList.width;

            ListItem panel = new ListItem();
            panel.spacing = 5;
            panel.marginY = 2;
            panel.marginX = 2;
            panel.font = UiTheme.normal;
            panel.selectable = false;
            cell.setItem(panel);

            ListLayouter.layout(panel, challenge.name, panel.height, 0);
            System.out.println("challenge.challengerUid"
                    + challenge.challengerUid);
            System.out.println("GameCommunity.user.UID"
                    + GameCenter.currentUser.uid);
            TextLabel label0;
            TextLabel label1;
            String option0 = "";
            String option1 = "";
            // Type 0 shows continue/delete to the challenge's creator and accept/refuse to others;
            // type 5 shows join/view; other types get no options.
            switch (challenge.type) {
                case 0:
                    if (challenge.challengerUid.equals(GameCenter.currentUser.uid)) {
                        option0 = "继续";
                        option1 = "删除";
                    } else {
                        option0 = "应战";
                        option1 = "拒绝";

                    }
                    label0 = new TextLabel(5876190,
                            option0, panel.font);
                    label1 = new TextLabel(5876190,
                            option1, panel.font);
                    panel.addLabel(label0);
                    label0.x += 6;
                    panel.addRightLabel(label1);
                    label1.x += 10;
                    panel.focusables.addElement(label0);
                    panel.focusables.addElement(label1);
                    break;
                case 5:
                    option0 = "参加";
                    option1 = "查看";
                    label0 = new TextLabel(5876190,
                            option0, panel.font);
                    label1 = new TextLabel(5876190,
                            option1, panel.font);
                    panel.addLabel(label0);
                    label0.x += 6;
                    panel.addRightLabel(label1);
                    label1.x += 10;
                    panel.focusables.addElement(label0);
                    panel.focusables.addElement(label1);
                    break;
                default:
                    break;
            }
            panel.active = false;
            panel.setSelectedIndex(0);
            cell.setItem(panel);
            receivedList.addItem(cell);
            cell.setItem(panel);
        }

        // An empty page gets a placeholder row; otherwise the pager row is added from the record
        // and page counts.
        if (receivedChallenges.size() == 0) {
            receivedList.addItem(ListLayouter.emptyItem(receivedList.width,
                    (byte) (this.height / 40)));
        } else {
            ListLayouter.layoutList(receivedList, width, receivedRecordCount,
                    receivedPageCount);
        }
        // Height runs from contentY to 25 below bottom.
        receivedList.setBounds(contentX, contentY, width, contentHeight + 25 - contentY);
        receivedList.active = false;
    }

    public void buildSentList() {
        sentList = new ItemPanel();
        sentList.setWidth(width);
        sentList.circular = true;
        sentList.active = false;
        sentList.owner = this;

        for (int i = 0; i < sentChallenges.size(); i++) {
            ChallengeInfo challenge = (ChallengeInfo) sentChallenges
                    .elementAt(i);

            ItemCell cell = new ItemCell();
            cell.width = sentList.width;

            ListItem panel = new ListItem();
            panel.spacing = 5;
            panel.marginY = 2;
            panel.marginX = 2;
            panel.font = UiTheme.normal;
            panel.selectable = false;
            cell.setItem(panel);

            ListLayouter.layout(panel, challenge.name, panel.height, 0);

            String option = "";
            TextLabel label;
            switch (challenge.type) {
                case 5:
                    option = "查看";
                    label = new TextLabel(5876190, option,
                            panel.font);
                    label.x += 6;
                    panel.addLabel(label);
                    panel.focusables.addElement(label);
                    break;
                default:
                    break;
            }
            panel.active = false;
            panel.setSelectedIndex(0);
            cell.setItem(panel);
            sentList.addItem(cell);
            cell.setItem(panel);
            sentList.owner = this;
        }
        if (sentChallenges.size() == 0) {
            sentList.addItem(ListLayouter.emptyItem(sentList.width,
                    (byte) (this.height / 40)));
        } else {
            ListLayouter.layoutList(sentList, width, sentRecordCount,
                    sentPageCount);
        }
        sentList.setBounds(contentX, contentY, width, contentHeight + 25 - contentY);
        sentList.active = false;
    }

    /**
     * Static entry point so the refresh thread can run the network fetch off the UI thread.
     */
    static void reloadReceivedList(ArenaChallengeScreen m) {
        m.loadReceivedChallenges();
    }

    /**
     * Fetches a page of results and takes the counts back from GameCenter the same way the
     * received loader does.
     */
    static void reloadSentList(ArenaChallengeScreen m) {
        m.sentChallenges = GameCenter.getChallengerResultList(
                m.sentPage, m.sentPageSize);
        m.sentRecordCount = GameCenter.totalPages;
        m.sentPageCount = GameCenter.currentPage;
        m.sentPage = m.sentPageCount;
    }

    /**
     * Rendering pauses until the thread rebuilds the list and resumes it, so no frame draws a
     * half-built list.
     */
    private void refreshReceivedAsync() {
        GameCenter.pauseRendering();
        new ReceivedRefreshThread(this).start();
    }

    private void refreshSentAsync() {
        GameCenter.pauseRendering();
        new SentRefreshThread(this).start();

    }

    public void onBackPressed() {
        // Screen 0 is the exit target; the start button uses 1 and the detail page 112.
        GameCenter.instance.nextState = 0;
    }

}
