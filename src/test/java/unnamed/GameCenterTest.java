/*
 * Runs the game center's modules end to end through the Gc helper: each test opens it from the
 * game's cover, moves with key codes, types into its text input and checks page texts and tips.
 * Several tests first put their own data on the local server with as(...) as user 10002 or 10004,
 * and read it back the same way to check what the server stored. Rows are found by their text with
 * row(...) rather than by fixed position, since earlier calls can add or remove rows.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Gc.*;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** The game-center jobs as the player runs them: opened from the game's cover, driven by keys. */
public class GameCenterTest {
	/**
	 * Runs after every test, so a session left open by a failed assertion does not carry its
	 * screens into the next test.
	 */
	@After
	public void closeTheGameCenter() throws Exception {
		Gc.close();
	}

	/** Login, the main page with the player's panel and news; the menu opens and closes. */
	@Test
	public void loginShowsTheMainPageAndTheMenu() throws Exception {
		MainPage main = open();
		assertEquals("10001", GameCenter.currentUser.uid);
		assertTrue(shown((TextLabel) main.items.elementAt(0)).indexOf("修改昵称") != -1);
		assertEquals("返回游戏", main.softKeyLabels[1]);
		// The left soft key toggles the menu overlay in screens[1], and the page's left label
		// switches between 返回 and 菜单 with it.
		key(LSOFT);
		assertTrue(GameCenter.screens[1] instanceof MainMenuScreen);
		assertEquals("返回", main.softKeyLabels[0]);
		key(LSOFT);
		assertEquals(null, GameCenter.screens[1]);
		assertEquals("菜单", main.softKeyLabels[0]);
	}

	/** 修改昵称: 3 characters and a special character are refused with the code's tips, 6 are saved. */
	@Test
	public void nicknameIsCheckedThenSaved() throws Exception {
		open();
		String name = GameCenter.currentUser.name;
		// Fire on the first item opens the nickname input; 3 characters fail the length rule and
		// ab#cd the character rule, and neither changes the name.
		key(FIRE);
		type("abc");
		assertEquals("输入的昵称长度请大于4,小于16", tip());
		key(FIRE);
		type("ab#cd");
		assertEquals("含有特殊字符", tip());
		assertEquals(name, GameCenter.currentUser.name);
		key(FIRE);
		type("hero66");
		assertEquals("昵称修改成功", tip());
		assertEquals("hero66", GameCenter.currentUser.name);
		MainPage main = (MainPage) GameCenter.screens[0];
		assertTrue(shown((TextLabel) main.selectedItem).startsWith("hero66|"));
		// Searching by name as user 10002 confirms that the server, not only the client, holds the
		// new nickname.
		assertTrue(as("10002", "/op/friend_requests/friend_query?name%3Dhero66").indexOf("hero66") != -1);
	}

	/** 排行: the board list, fire opens its scores, best first; back returns to the list. */
	@Test
	public void leaderboardShowsTheScores() throws Exception {
		open();
		BaseScreen boards = module(0, GameListScreen.class);
		assertTrue(shown((TextLabel) boards.items.elementAt(0)).startsWith("金币排行|"));
		key(FIRE);
		BaseScreen scores = page(LeaderboardScreen.class);
		assertEquals("金币排行", scores.title);
		String rows = shown((TextLabel) scores.items.elementAt(0));
		assertTrue(rows, rows.startsWith("1. "));
		Vector records = LeaderboardScreen.records;
		// Each record's score must be at least the next one's, so the list is ordered best first.
		for (int i = 1; i < records.size(); i++) {
			assertTrue(((UserInfo) records.elementAt(i - 1)).score >= ((UserInfo) records.elementAt(i)).score);
		}
		key(RSOFT);
		page(GameListScreen.class);
	}

	/** 成就: my achievements, then the ranking tab. */
	@Test
	public void achievementsAndTheirRanking() throws Exception {
		open();
		BaseScreen page = module(1, PageType2.class);
		String mine = shown((TextLabel) page.items.lastElement());
		assertTrue(mine, mine.startsWith("初入游戏中心 (10点)|已解锁"));
		assertTrue(mine.indexOf("擂主 (50点)|未解锁") != -1);
		// RIGHT switches from the player's own achievements to the ranking tab on the same page
		// object.
		key(RIGHT);
		String ranking = shown((TextLabel) page.items.lastElement());
		assertTrue(ranking, ranking.indexOf("1. ") != -1 && ranking.indexOf("成就点:") != -1);
	}

	private static void down(int rows) throws Exception {
		for (int i = 0; i < rows; i++) {
			key(DOWN);
		}
	}

	/** 挑战: stats; after the tabs went 查看战果 and back, 拒绝 deletes a duel; 查看 shows the standings; opens offline too. */
	@Test
	public void arenaRefusesAfterATabSwitchAndShowsStandings() throws Exception {
		// Before opening, user 10002 starts a duel against 10001, so the received list has a row
		// containing " 向 ".
		as("10002", "/op/games/0/challenger/user_sponsor_challenge?by_challenger_uid%3D10001&g_leaderboard_id%3D1");
		open();
		ArenaChallengeScreen arena = (ArenaChallengeScreen) module(2, ArenaChallengeScreen.class);
		assertTrue(shown((TextLabel) arena.items.elementAt(1)).startsWith("胜率:"));
		assertTrue(shown((TextLabel) arena.items.elementAt(2)).startsWith("荣誉点数:"));
		// RIGHT then LEFT goes to 查看战果 and back, then DOWN enters the received list; refusing must
		// still work after that switch.
		key(RIGHT, LEFT, DOWN);
		int duel = row(arena.receivedList, " 向 ");
		assertTrue(shown((TextLabel) arena.receivedList.items.elementAt(duel)).endsWith("应战|拒绝|"));
		// Moves onto the duel's row; RIGHT and fire refuse it, after which no row with " 向 " may
		// remain.
		down(duel);
		key(RIGHT, FIRE);
		assertEquals("挑战已删除", tip());
		assertEquals(-1, row(arena.receivedList, " 向 "));
		down(row(arena.receivedList, "擂台赛"));
		key(RIGHT, FIRE);
		BaseScreen standings = page(ScoreScreen.class);
		assertTrue(shown((TextLabel) standings.items.elementAt(0)).startsWith("1. 剑圣阿明|分数:900|"));
		key(RSOFT);
		page(ArenaChallengeScreen.class);
		key(RSOFT);
		page(MainPage.class);
		GameCenter.proxyHost = "127.0.0.1:1"; // the server is out of reach: the stats request fails
		// module(...) waits for the page, so this times out if the failed stats request keeps the
		// arena page from opening.
		module(2, ArenaChallengeScreen.class);
	}

	/** 参加 an arena: the game gets the level through its GameCallback; its next score is the challenge result. */
	@Test
	public void joiningHandsBackToTheGameWhichUploadsTheResult() throws Exception {
		open();
		ArenaChallengeScreen arena = (ArenaChallengeScreen) module(2, ArenaChallengeScreen.class);
		// Wraps the current callback to record the level id while still forwarding it, so the game
		// really starts the level.
		final String[] level = new String[1];
		final GameCallback game = GameCenter.gameCallback;
		GameCenter.gameCallback = new GameCallback() {
			public void startLevel(String levelId) {
				level[0] = levelId;
				game.startLevel(levelId);
			}
		};
		key(DOWN);
		down(row(arena.receivedList, "擂台赛"));
		// Fire on the arena row joins it, which ends the game-center session; the wait below is
		// for that.
		key(FIRE);
		waitFor(new Cond() {
			public boolean ok() {
				return !GameCenter.running;
			}
		});
		assertEquals("1", level[0]);
		assertEquals("101", GameCenter.selectedChallengeId);
		final DisplayConfig config = DisplayConfig.getInstance();
		// A score submitted while challenge 101 is selected is uploaded as the challenge result,
		// after which the selection resets to -1.
		config.submitScore(777);
		waitFor(new Cond() {
			public boolean ok() {
				return config.isFinished();
			}
		});
		assertTrue((String) get(config, "message"), ((String) get(config, "message")).indexOf("擂台分数为:777") != -1);
		assertEquals("-1", GameCenter.selectedChallengeId);
		config.handleKey(FIRE);
		// Reads the standings as user 10002 to confirm the server stored 777 for challenge 101.
		String standings = as("10002", "/op/games/0/challenger/challenge_situation?challenger_id%3D101");
		assertTrue(standings.indexOf("<challengeScore>777</challengeScore>") != -1);
	}

	/** 好友: accept an application, delete that friend after confirming; a refused add shows the server's tip. */
	@Test
	public void friendsAcceptDeleteAndSearch() throws Exception {
		// User 10004 applies to 10001 before opening, so the application list holds 骑士老王.
		as("10004", "/op/friend_requests/friend_add?friendId%3D10001");
		open();
		ChallengeHubScreen friends = (ChallengeHubScreen) module(3, ChallengeHubScreen.class);
		assertTrue(shown(friends.friendList).indexOf("剑圣阿明|积分:") != -1);
		key(RIGHT);
		page(ChallengeHubScreen.class);
		down(row(friends.applicationList, "骑士老王"));
		key(FIRE);
		assertEquals("已添加为好友", tip());
		// UP, LEFT, DOWN leads back into the friend list, where the accepted friend must now
		// appear.
		key(UP, LEFT, DOWN);
		int row = row(friends.friendList, "骑士老王");
		down(row);
		// Three RIGHTs and fire pick the row's delete action, which opens a confirm dialog; the
		// left soft key confirms it.
		key(RIGHT, RIGHT, RIGHT, FIRE);
		assertTrue(GameCenter.screens[1] instanceof ConfirmDialog);
		key(LSOFT);
		assertEquals("已删除好友", tip());
		assertEquals(-1, row(friends.friendList, "骑士老王"));
		// Back up to the search item; 剑圣 finds a user who is already a friend, so adding is
		// refused with the server's tip.
		key(UP, UP, FIRE);
		type("剑圣");
		page(ChallengeHubScreen.class);
		assertEquals("查找好友", friends.title);
		assertTrue(shown(friends.friendList).startsWith("剑圣阿明|加为好友|"));
		key(FIRE);
		assertEquals("你们已经是好友了", tip());
	}

	/** 消息: a new message stays unread (RMS) until viewed; reply from its page; 删除 asks first, on an unread one too; pages of ten. */
	@Test
	public void messagesReadFlagsReplyAndDelete() throws Exception {
		// Ten filler messages come before T3hello, so the inbox exceeds one page of ten, ends in a
		// 下一页 row and shows T3hello first.
		for (int i = 0; i < 10; i++) {
			as("10002", "/op/message/send_message?friendId%3D10001&message%3Dfill" + i);
		}
		as("10002", "/op/message/send_message?friendId%3D10001&message%3DT3hello");
		open();
		MessageScreen page = (MessageScreen) module(5, MessageScreen.class);
		assertEquals("下一页|", shown((TextLabel) page.myMessages.items.lastElement()));
		MessageInfo msg = (MessageInfo) MessageScreen.messages.elementAt(0);
		assertEquals("T3hello", msg.content);
		// The unread message's id is kept in the record store through ListLayouter until the
		// message is viewed.
		assertTrue(ListLayouter.loadUnreadKeys().containsKey(msg.id));
		key(RSOFT);
		page(MainPage.class);
		module(5, MessageScreen.class);
		// Reopened, the message still counts as new (status 1) because its unread key outlasts the
		// first delivery.
		assertEquals(1, ((MessageInfo) MessageScreen.messages.elementAt(0)).status);
		key(DOWN, FIRE);
		BaseScreen view = page(ChallengeHistoryScreen.class);
		assertTrue(shown((TextLabel) view.items.elementAt(0)).endsWith("T3hello|回复|"));
		assertFalse(ListLayouter.loadUnreadKeys().containsKey(msg.id));
		// The reply link opens an edit screen; fire opens its input, and the left soft key sends
		// the typed text.
		key(DOWN, FIRE);
		page(EditScreen.class);
		key(FIRE);
		type("T3reply");
		key(LSOFT);
		assertEquals("消息发送成功", tip());
		page = (MessageScreen) page(MessageScreen.class);
		// After it was viewed, the first message is no longer marked new.
		assertEquals(0, ((MessageInfo) MessageScreen.messages.elementAt(0)).status);
		assertTrue(as("10002", "/op/message/receive_messages?pageNo%3D1&pageSize%3D10").indexOf("T3reply") != -1);
		// DOWN, RIGHT and fire pick the delete action of the viewed message, which asks for
		// confirmation first.
		key(DOWN, RIGHT, FIRE);
		assertTrue(GameCenter.screens[1] instanceof ConfirmDialog);
		key(LSOFT);
		assertEquals("消息已删除", tip());
		page(MessageScreen.class);
		assertEquals(-1, row(page.myMessages, "T3hello"));
		// The next first message is still unread, and deleting it also asks for confirmation.
		assertEquals(1, ((MessageInfo) MessageScreen.messages.elementAt(0)).status);
		key(RIGHT, FIRE);
		assertTrue(GameCenter.screens[1] instanceof ConfirmDialog);
		key(LSOFT);
		assertEquals("消息已删除", tip());
	}

	/** 系统消息: the latest ones, one viewed (no reply link), then 查看更多 the history. */
	@Test
	public void systemMessagesAndTheirHistory() throws Exception {
		open();
		MessageScreen page = (MessageScreen) module(5, MessageScreen.class);
		// RIGHT switches to the system-message tab, whose latest list ends in a 查看更多 row.
		key(RIGHT);
		page(MessageScreen.class);
		assertTrue(shown(page.systemMessages).endsWith("查看更多|"));
		key(DOWN, FIRE);
		BaseScreen view = page(ChallengeHistoryScreen.class);
		String text = shown((TextLabel) view.items.elementAt(0));
		assertTrue(text, text.startsWith("系统|") && text.indexOf("回复") == -1);
		key(RSOFT);
		page = (MessageScreen) page(MessageScreen.class);
		// Back on the system list, the keys move down to its 查看更多 row; firing it shows the
		// history, which has no such row and holds the first history entry.
		key(RIGHT, DOWN);
		down(row(page.systemMessages, "查看更多"));
		key(FIRE);
		page(MessageScreen.class);
		assertTrue(MessageScreen.isShowingHistory(page));
		assertTrue(shown(page.systemMessages).indexOf("查看更多") == -1);
		assertTrue(shown(page.systemMessages).indexOf(((MessageInfo) MessageScreen.systemMsgHistory.elementAt(0)).content) != -1);
	}

	/** More games: the recommended games without the main page; fire and 下载 ask the phone to open the game's page. */
	@Test
	public void moreGamesOpenTheGamePage() throws Exception {
		// Collects the texts the emulator reports through its message listeners; fire and 下载 each
		// add one, and the second must name the game's details page.
		final Vector seen = new Vector();
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable e) {
				seen.addElement(String.valueOf(text));
			}
		});
		// Cover item 4 opens the recommended games directly, with no main page behind them.
		openFromCover(4);
		BaseScreen games = page(SecondPage.class);
		assertEquals("下载", games.softKeyLabels[0]);
		assertEquals("返回游戏", games.softKeyLabels[1]);
		assertTrue(shown((TextLabel) games.items.elementAt(0)).startsWith("三国群英|玩家:402|水浒外传|"));
		key(DOWN, FIRE, LSOFT);
		waitFor(new Cond() {
			public boolean ok() {
				return seen.size() == 2;
			}
		});
		assertTrue(seen.toString(), ((String) seen.elementAt(1)).indexOf("http://gamecenter.example/cmgcenter/games/3") != -1);
	}

	/** 设置: fire switches a setting, the server keeps it; fire again switches it back. */
	@Test
	public void settingsAreSwitchedAndSaved() throws Exception {
		open();
		BaseScreen settings = module(7, PageType8.class);
		assertTrue(shown((TextLabel) settings.items.elementAt(0)).startsWith("允许陌生人加我为好友|开启|"));
		// Fire on the first setting switches it from 开启 to 关闭 and saves it on the server.
		key(FIRE);
		assertEquals("设置已保存", tip());
		assertTrue(shown((TextLabel) settings.items.elementAt(0)).startsWith("允许陌生人加我为好友|关闭|"));
		// Reads the stored settings as user 10001 to see the value 0 kept by the server.
		assertTrue(as("10001", "/op/user/user_cfgDetails_list").indexOf("<configValue>0</configValue>") != -1);
		key(FIRE);
		assertEquals("设置已保存", tip());
		assertTrue(shown((TextLabel) settings.items.elementAt(0)).startsWith("允许陌生人加我为好友|开启|"));
	}
}
