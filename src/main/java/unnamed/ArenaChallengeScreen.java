/*
 * Shows the arena challenge screen: a hidden start-challenge button, win-rate and honor-point
 * labels, a two-tab bar, and below the tabs either the received-challenge list or the result list.
 * Focus belongs to the button while it is visible, else to the tab bar, else to whichever list is
 * active; update() passes each key to that one holder, and UP and DOWN move focus between them.
 * handleCommand reacts to the button, to tab switches and to list rows. Page fetches read
 * GameCenter.totalPages and currentPage straight after each call. Lists are rebuilt from the
 * fetched Vectors at the cursorY left by the constructor.
 */
package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Canvas;

public final class ArenaChallengeScreen extends BaseScreen {
    /**
     * Its visible flag doubles as the focus flag: update() treats a visible button as the focused
     * control.
     */
    private Button startButton;

    private String winRate = "";
    private String honorPoints = "";

    /**
     * Public so ReceivedRefreshThread can swap the rebuilt list in and out of items.
     */
    public SelectableList receivedList;
    public SelectableList resultList;

    /**
     * Holds ChallengeInfo objects in the same order as the rows of receivedList, so handleCommand
     * can index it with receivedList.selectedIndex; the empty or pager row always comes after
     * them.
     */
    private Vector receivedChallenges;
    private Vector results;
    private SelectableList tabBar;

    /**
     * The page to ask for next; after each fetch it is overwritten with the page GameCenter
     * reports, so it can differ from what was requested.
     */
    private int receivedPage = 1;
    private int receivedPageSize = 10;
    private int receivedPageCount;
    private int receivedCurrentPage;

    private int resultPage = 1;
    private int resultPageSize = 10;
    private int resultPageCount;
    private int resultCurrentPage;

    private int cursorY;

    public ArenaChallengeScreen() {
        this.title = "挑战";
        this.layoutType = 2;

        // Only entries 2 and 3 of the returned array are used, so it must hold at least four.
        String[] stats = GameCenter.getUserChallenger();
        winRate = stats[2];
        honorPoints = stats[3];
        // Must run before buildReceivedList below, which iterates receivedChallenges.
        loadReceivedChallenges();
        font = UiTheme.normal;
        // cursorY moves down as each row is placed; the lists later take everything from the
        // final cursorY to the bottom.
        cursorY = super.contentY;

        cursorY += 2;
        // 挑战按钮
        startButton = new Button("发起挑战", UiTheme.bold, UiTheme.bold.stringWidth("发起挑战"));
        startButton.selected = 1;
        // Centres the button, e.g. width 240 and button width 60 give contentX + 90.
        startButton.x = this.contentX + (this.width - startButton.width) / 2;
        startButton.y = cursorY;
        startButton.height = 21;
        startButton.visible = false;
        addItem(startButton);

        cursorY += startButton.height;
        cursorY += 2;
        // 胜率 , 荣誉点数
        TextLabel winRateLabel = new TextLabel(0, "胜率:" + winRate, UiTheme.normal);
        TextLabel honorLabel = new TextLabel(0, "荣誉点数:" + honorPoints, UiTheme.normal);
        winRateLabel.x = this.contentX + 6;
        winRateLabel.y = cursorY;
        // Right-aligns the honor label with the same 6-pixel margin the win-rate label has on the
        // left.
        honorLabel.x = this.contentX + this.width - honorLabel.width - 6;
        honorLabel.y = cursorY;
        addItem(winRateLabel);
        addItem(honorLabel);

        cursorY += winRateLabel.height;
        cursorY += 2;
        // 按钮菜单
        tabBar = createTabs("竞技场", "查看战果", contentX, cursorY, width, 25, 6);
        tabBar.active = true;
        tabBar.reset();
        // Worked layout with contentY 20 and label height 14: 22, then 43 after the button, 45, 59
        // after the labels, 61, and 86 here, where the list starts.
        cursorY += 25;
        // 收到的挑战
        buildReceivedList();
        // At first only the received list is in items; resultList stays null until tab 1 is
        // chosen.
        addItem(receivedList);
        startButton.visible = false;
        // Focus therefore starts on the tab bar.
        receivedList.active = false;

    }

    /**
     * GameCenter.totalPages goes into the page count and currentPage into the current page and the
     * page asked for next.
     */
    private void loadReceivedChallenges() {
        receivedChallenges = GameCenter
                .getChallengerArenaList(receivedPage, receivedPageSize);
        receivedPageCount = GameCenter.totalPages;
        receivedCurrentPage = GameCenter.currentPage;
        receivedPage = receivedCurrentPage;
    }

    /**
     * Checks the button, then the tab bar, then each list; every branch returns, so only one
     * control handles a given frame's input.
     */
    public void update() {
        super.update();
        if (startButton.visible) {
            // The button branch reads lastKey, while the other branches read lastAction.
            switch (GameCanvas.instance.lastKey) {
                case Canvas.DOWN:
                    startButton.visible = false;
                    tabBar.active = true;
                    return;
                case Canvas.FIRE:
                    startButton.press();
                    break;
                default:
                    break;
            }
            return;
        }
        if (tabBar.active) {
            // The tab bar gets the key before the switch below, so it can change tabs on the same
            // press.
            tabBar.update();
            switch (GameCanvas.instance.lastAction) {
                case Canvas.UP:
                    // UP from the tabs is the only way the button becomes visible and takes focus.
                    startButton.visible = true;
                    tabBar.active = false;
                    return;
                case Canvas.DOWN:
                    // Action 6 moves focus into the selected tab's list; resultList is only built
                    // after the tab-switch action, so tab 1 needs that to have happened first.
                    if (tabBar.selectedIndex == 0) {
                        startButton.visible = false;
                        tabBar.active = false;
                        receivedList.active = true;
                        this.receivedList.reset();
                    } else if (tabBar.selectedIndex == 1) {
                        startButton.visible = false;
                        tabBar.active = false;
                        resultList.active = true;
                        this.resultList.reset();

                    }
                    return;
                default:
                    break;
            }
            return;
        }
        // 挑战者列表
        if (receivedList != null && receivedList.active) {
            // UP on the first row, or on an empty list, hands focus back to the tab bar. The row's
            // item is deactivated and the selection set to -1 so no row stays highlighted. Any
            // other key, including UP lower down, goes to the list itself.
            if (GameCanvas.instance.lastAction == Canvas.UP
                    && (receivedList.selectedIndex == 0 || receivedList.items.size() == 0)) {
                tabBar.active = true;
                receivedList.active = false;
                ItemCell cell = (ItemCell) this.receivedList.getSelected();
                cell.item.active = false;
                receivedList.selectedIndex = -1;
                receivedList.refresh();
            } else {
                receivedList.update();
            }
            return;
        }
        // 战果列表

        if (this.resultList != null && this.resultList.active) {
            // Same hand-back rule as for the received list.
            if (GameCanvas.instance.lastAction == Canvas.UP
                    && (resultList.selectedIndex == 0 || resultList.items.size() == 0)) {
                tabBar.active = true;
                resultList.active = false;
                ItemCell cell = (ItemCell) this.resultList.getSelected();
                cell.item.active = false;
                resultList.selectedIndex = -1;
                resultList.refresh();
            } else {
                resultList.update();
            }

            return;
        }
    }

    public void handleCommand(Object source, int index) {
        // The base class handles the event first; the checks below then dispatch on the identity
        // of the source.
        super.handleCommand(source, index);
        // 点击发起挑战按钮
        if (source == startButton) {
            // 切换屏幕
            GameCenter.instance.nextState=1;
            return;
        }
        // 切换挑战页面菜单
        else if (source == tabBar) {
            // Tab 0 rebuilds the list from the already loaded receivedChallenges without fetching
            // again; both lists are removed first so items never holds two.
            if (tabBar.selectedIndex == 0) {
                items.removeElement(resultList);
                items.removeElement(receivedList);
                buildReceivedList();
                items.addElement(receivedList);
                receivedList.active = false;
                if (resultList != null) {
                    resultList.active = false;
                }
            } else if (tabBar.selectedIndex == 1) {
                // The first visit to tab 1 fetches in the background; later visits rebuild from
                // the cached results without a fetch.
                if (this.resultList == null) {
                    refreshResultsAsync();

                } else {
                    items.removeElement(receivedList);
                    items.removeElement(resultList);
                    buildResultList();
                    items.addElement(resultList);
                    if (receivedList != null) {
                        receivedList.active = false;
                    }
                    resultList.active = false;
                    // Leaves no row highlighted until focus moves into the list.
                    resultList.setSelected(-1);
                }
            }

            return;
        } else if (source == receivedList) {
            TextLabel cell = this.receivedList.getSelected();
            // Action 0 is a challenge row; the item's selectedIndex picks between the two option
            // labels buildReceivedList added, 0 for the left and 1 for the right.
            switch (cell.action) {
                case 0:
                    ItemCell challengeCell = (ItemCell) this.receivedList
                            .getSelected();
                    ChallengeInfo challenge = (ChallengeInfo) receivedChallenges
                            .elementAt(receivedList.selectedIndex);
                    // The left option behaves the same for types 5 and 0: it stores the challenge
                    // and level ids in GameCenter, calls stop, then starts the level through
                    // gameCallback.
                    if (challengeCell.item.selectedIndex == 0) {
                        if (challenge.type == 5) {
                            GameCenter.selectedChallengeId = challenge.challengeId;
                            GameCenter.stop();
                            // 获取level
                            GameCenter.leaderboardId = challenge.levelId;
                            String levelId = challenge.levelId;
                            System.out.println("....................levelId:" + levelId);
                            GameCenter.gameCallback
                                    .startLevel(levelId);
                            return;
                        } else if (challenge.type == 0) {
                            GameCenter.selectedChallengeId = challenge.challengeId;
                            GameCenter.stop();
                            // 获取level
                            GameCenter.leaderboardId = challenge.levelId;
                            String levelId = challenge.levelId;
                            System.out.println("....................levelId:" + levelId);
                            GameCenter.gameCallback
                                    .startLevel(levelId);
                        }
                    } else if (challengeCell.item.selectedIndex == 1) {

                        System.out.println("...............xiang xi ye............");
                        // The right option opens the score screen for type 5 and deletes the
                        // challenge for type 0.
                        if (challenge.type == 5) {
                            System.out.println("this is  challengerType55555555555555555");
                            ScoreScreen.challenge = challenge;
                            GameCenter.instance.nextState = 112;

                            return;
                        } else if (challenge.type == 0) {
                            // Deletes on the server, then drops the same index locally so the
                            // Vector stays aligned with the rows. If the page is now empty it
                            // steps back one page, never below 1, and refetches, e.g. deleting the
                            // only row on page 3 loads page 2.
                            GameCenter.deleteChallenger(challenge.challengeId);
                            receivedChallenges.removeElementAt(receivedList.selectedIndex);
                            receivedList.refresh();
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
                                // Selects the first row and keeps focus in the list.
                                receivedList.setSelected(0);
                                receivedList.active = true;
                                return;
                        }
                        return;
                    }

                    break;
                // action 1 marks the pager row; its label text tells previous from next,
                // anything else counts as next.
                case 1:
                    ItemCell pagerCell = (ItemCell) cell;
                    TextLabel pageLabel = pagerCell.item.selectedIndex == -1 ? null : (TextLabel) pagerCell.item.focusables
                            .elementAt(pagerCell.item.selectedIndex);
                    if (pagerCell.item.selectedIndex != -1) {
                        if (pageLabel.text.equals("上一页")) {
                            System.out.println("...prePage");
                            // Stepping the page and refetching in the background;
                            // loadReceivedChallenges then replaces receivedPage with the page
                            // GameCenter reports.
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
        } else if (source == resultList) {
            TextLabel cell = this.resultList.getSelected();
            switch (cell.action) {
                case 0:
                    // Only type 5 result rows react, by handing the challenge to ScoreScreen.
                    ChallengeInfo challenge = (ChallengeInfo) results
                            .elementAt(resultList.selectedIndex);
                    if (challenge.type == 5) {
                        ScoreScreen.challenge = challenge;
                        GameCenter.instance.nextState = 112;
                    }
                    break;
                case 1:
                    ItemCell pagerCell = (ItemCell) cell;
                    TextLabel pageLabel = pagerCell.item.selectedIndex == -1 ? null : (TextLabel) pagerCell.item.focusables
                            .elementAt(pagerCell.item.selectedIndex);
                    if (pagerCell.item.selectedIndex != -1) {
                        if (pageLabel.text.equals("上一页")) {
                            System.out.println("...prePage");
                            this.resultPage--;
                            refreshResultsAsync();
                        } else {
                            System.out.println("...nextPage");
                            this.resultPage++;
                            refreshResultsAsync();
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
     * Makes a new panel on each call, adds one row per challenge, then either an empty placeholder
     * or a pager row. Callers remove the old list from items and add the new one.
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

            ListItem item = new ListItem();
            item.spacing = 5;
            item.marginY = 2;
            item.marginX = 2;
            item.font = UiTheme.normal;
            item.selectable = false;
            cell.setItem(item);

            ListLayouter.layout(item, challenge.name, item.height, 0);
            System.out.println("challenge.challengerUid"
                    + challenge.challengerUid);
            System.out.println("GameCommunity.user.UID"
                    + GameCenter.currentUser.uid);
            TextLabel leftLabel;
            TextLabel rightLabel;
            String leftOption = "";
            String rightOption = "";
            // For type 0 the pair depends on whether the current user is the challenger, but
            // handleCommand treats both pairs alike: index 0 starts the level and index 1 calls
            // deleteChallenger. Other types get no option labels.
            switch (challenge.type) {
                case 0:
                    if (challenge.challengerUid.equals(GameCenter.currentUser.uid)) {
                        leftOption = "继续";
                        rightOption = "删除";
                    } else {
                        leftOption = "应战";
                        rightOption = "拒绝";

                    }
                    leftLabel = new TextLabel(5876190,
                            leftOption, item.font);
                    rightLabel = new TextLabel(5876190,
                            rightOption, item.font);
                    item.addLabel(leftLabel);
                    leftLabel.x += 6;
                    item.addRightLabel(rightLabel);
                    rightLabel.x += 10;
                    // The order of focusables sets the indexes: left label 0, right label 1.
                    item.focusables.addElement(leftLabel);
                    item.focusables.addElement(rightLabel);
                    break;
                case 5:
                    leftOption = "参加";
                    rightOption = "查看";
                    leftLabel = new TextLabel(5876190,
                            leftOption, item.font);
                    rightLabel = new TextLabel(5876190,
                            rightOption, item.font);
                    item.addLabel(leftLabel);
                    leftLabel.x += 6;
                    item.addRightLabel(rightLabel);
                    rightLabel.x += 10;
                    item.focusables.addElement(leftLabel);
                    item.focusables.addElement(rightLabel);
                    break;
                default:
                    break;
            }
            item.active = false;
            item.setSelectedIndex(0);
            cell.setItem(item);
            receivedList.addItem(cell);
            cell.setItem(item);
        }

        if (receivedChallenges.size() == 0) {
            // Placeholder height argument, e.g. a screen height of 320 gives 8.
            receivedList.addItem(ListLayouter.emptyItem(receivedList.width,
                    (byte) (this.height / 40)));
        } else {
            ListLayouter.addPagerRow(receivedList, width, receivedPageCount,
                    receivedCurrentPage);
        }
        // Height runs from cursorY to 25 below bottom.
        receivedList.setBounds(contentX, cursorY, width, contentHeight + 25 - cursorY);
        receivedList.active = false;
    }

    /**
     * Mirrors buildReceivedList for results, with one view label and only on type 5 rows.
     */
    public void buildResultList() {
        resultList = new ItemPanel();
        resultList.setWidth(width);
        resultList.circular = true;
        resultList.active = false;
        resultList.owner = this;

        for (int i = 0; i < results.size(); i++) {
            ChallengeInfo challenge = (ChallengeInfo) results
                    .elementAt(i);

            ItemCell cell = new ItemCell();
            cell.width = resultList.width;

            ListItem item = new ListItem();
            item.spacing = 5;
            item.marginY = 2;
            item.marginX = 2;
            item.font = UiTheme.normal;
            item.selectable = false;
            cell.setItem(item);

            ListLayouter.layout(item, challenge.name, item.height, 0);

            String option = "";
            TextLabel label;
            switch (challenge.type) {
                case 5:
                    option = "查看";
                    label = new TextLabel(5876190, option,
                            item.font);
                    label.x += 6;
                    item.addLabel(label);
                    item.focusables.addElement(label);
                    break;
                default:
                    break;
            }
            item.active = false;
            item.setSelectedIndex(0);
            cell.setItem(item);
            resultList.addItem(cell);
            cell.setItem(item);
            resultList.owner = this;
        }
        if (results.size() == 0) {
            resultList.addItem(ListLayouter.emptyItem(resultList.width,
                    (byte) (this.height / 40)));
        } else {
            ListLayouter.addPagerRow(resultList, width, resultPageCount,
                    resultCurrentPage);
        }
        resultList.setBounds(contentX, cursorY, width, contentHeight + 25 - cursorY);
        resultList.active = false;
    }

    /**
     * Static so the refresh thread can trigger the fetch; it runs on the caller's thread.
     */
    static void reloadReceivedList(ArenaChallengeScreen screen) {
        screen.loadReceivedChallenges();
    }

    /**
     * Same fetch pattern as loadReceivedChallenges, applied to the result page fields.
     */
    static void reloadResults(ArenaChallengeScreen screen) {
        screen.results = GameCenter.getChallengerResultList(
                screen.resultPage, screen.resultPageSize);
        screen.resultPageCount = GameCenter.totalPages;
        screen.resultCurrentPage = GameCenter.currentPage;
        screen.resultPage = screen.resultCurrentPage;
    }

    private void refreshReceivedAsync() {
        // Rendering is paused first; ReceivedRefreshThread calls resumeRendering once the new list
        // is in place.
        GameCenter.pauseRendering();
        new ReceivedRefreshThread(this).start();
    }

    private void refreshResultsAsync() {
        GameCenter.pauseRendering();
        // Pauses rendering, then starts a SentRefreshThread for this screen.
        new SentRefreshThread(this).start();

    }

    public void onBackPressed() {
        // Back only sets nextState to 0.
        GameCenter.instance.nextState = 0;
    }

}
