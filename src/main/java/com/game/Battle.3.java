package com.game;

import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.Animator;
import unnamed.DataLoader;
import unnamed.DisplayConfig;
import unnamed.NetClient;

// Key-press handling for the game's screens and menus.
public final class Battle extends Canvas implements Runnable {

	public static GameMIDlet midlet;
	private static int state;
	public static byte mode;
	private boolean threadRunning;
	private short lerpProgress;
	private short lerpTime;
	private Stage stage;
	public static boolean gameStarted = false;
	public Vector dialogQueue;
	public Vector effectQueue;
	private Image backgroundImage;
	private static Game game;
	private boolean loaded = false;
	private Cutscene cutscene;
	public static MusicPlayer scene;
	public static byte turnPhase;
	public static boolean battleEnded2;
	private Image coverLogo;
	private Animator difficultyMenu;
	private Animator mainMenu;
	private Animator bgBar;
	private Animator campMenu;
	private Animator equipMenu;
	public static Image iconImage;
	private String[] mainMenuItems = { "继续游戏", "任务提示", "音量设置",
			"游戏帮助", "返回主菜单" };
	private LogoScreen logoScreen;
	private byte nextState;
	public static int count;
	private boolean confirmingNew = false;
	private boolean showCover = true;
	private boolean fromWorldMap = false;
	private String[] text1 = { "简单", "普通", "困难" };
	private int selectIndex;
	private boolean isMenu;
	private boolean bonusShown;
	private boolean uploadPending;
	private boolean showHint;
	private String hintText;
	private int[] mapData;
	private int cursorY;
	private int cursorX;
	private int returnState;
	private boolean argwave;
	private static boolean backBlocked = false;
	private boolean gamePaused;
	private byte frameCounter;
	private Image[] cachedImages;
	private int[] shopItems;
	private byte campCursor;
	private byte campTab;
	private byte visibleRows;
	private byte maxVisibleRows;
	private int equipFrame;
	private int listIndex;
	private int confirmIndex;
	private int subState;
	private int heroIndex;
	private Vector equipCandidates;
	private byte[] bagItems;
	public static boolean hidden = false;
	private InsertPage insertPage;
	private int insertPageIndex;

	/**
	 * A paused game spends the first key only on resuming, so count is not updated for it. While a
	 * script runs, every key only skips the cutscene, and the state dispatch below is never
	 * reached.
	 */
	public final void keyPressed(int keyCode) {
		if (gamePaused) {
			gamePaused = false;
			resumeGame();
			return;
		}
		count = keyCode;
		if (ScriptRunner.running) {
			if (cutscene != null) {
				cutscene.skip();
			}
			return;
		}

		switch (state) {
		case 0:
			// Either choice replaces scene with a new MusicPlayer. Code -7 leaves sound off
			// (autoStart 0), and the select keys turn it on and start track 0.
			switch (keyCode) {
			case -7:
				(scene = new MusicPlayer()).autoStart = 0;
				return;
			case -6:
			case -5:
			case 53:
				(scene = new MusicPlayer()).autoStart = 1;
				scene.play(0);
				scene.start();
				return;
			default:
				return;
			}

		case 1:
			// Keys act only while LogoScreen.state is 1. Both choices move it to 2 and restart its
			// animation counter, so the logo cannot be answered twice.
			if (LogoScreen.state == 1) {
				switch (keyCode) {
				case -7:
					(scene = new MusicPlayer()).autoStart = 0;
					LogoScreen.state = 2;
					logoScreen.animCounter = 0;
					return;
				case -6:
					(scene = new MusicPlayer()).autoStart = 1;
					scene.play(5);
					LogoScreen.state = 2;
					logoScreen.animCounter = 0;
					return;
				default:
					return;
				}
			}
			return;

		case 2:
			// The first key on the menu only closes the cover and drops its image; it never also
			// moves the selection.
			if (showCover) {
				showCover = false;
				coverLogo = null;
				return;
			}
			// difficulty selection before a new game
			if (confirmingNew) {
				switch (keyCode) {
				case -7:
					confirmingNew = false;
					selectIndex = 0;
					break;
				case -5:
				case 53:
					System.out.println("新游戏");
					// selectIndex holds the chosen difficulty, so it is copied into
					// Game.difficulty before applyDifficulty and only reset afterwards.
					Game.init();
					turnPhase = 0;
					showInsertPage(0);
					Game.difficulty = (byte) selectIndex;
					Game.applyDifficulty();
					confirmingNew = false;
					selectIndex = 0;
					break;
				case -2:
				case 56:
					// Wraps over text1, for example with three levels: 2 goes down to 0 and 0 goes
					// up to 2. The animator frame follows the index.
					if (selectIndex < text1.length - 1) {
						selectIndex++;
					} else {
						selectIndex = 0;
					}
					difficultyMenu.setFrame(selectIndex);
					break;
				case -1:
				case 50:
					if (selectIndex > 0) {
						selectIndex--;
					} else {
						selectIndex = text1.length - 1;
					}
					difficultyMenu.setFrame(selectIndex);
					break;
				default:
					break;
				}
				return;
			}

			switch (keyCode) {
			case -5:
			case 53:
				switch (selectIndex) {
				case 0:
					// An existing record is loaded even here. Only when difficultyEnabled is set
					// does the difficulty choice come next; otherwise the game goes straight to
					// state 12 with track 2.
					if (hasSaveRecord(Game.recordStore, Game.gameTag)) {
						Game.loadRecord(Game.recordStore, Game.gameTag);
						System.out.println("此时istb的值是：" + Game.gameOver);
					}
					if (Game.difficultyEnabled) {
						confirmingNew = true;
						selectIndex = 0;
						break;
					}
					state = 12;
					scene.close();
					scene.play(2);
					selectIndex = 0;
					break;
				case 1:
					System.out.println("此时istb的值是：" + Game.gameOver);
					// Continue does nothing when no save record exists.
					if (hasSaveRecord(Game.recordStore, Game.gameTag)) {
						System.out.println("继续游戏");
						loadGame(Game.recordStore, Game.gameTag);
						enterState(2, 14);
						ScriptRunner.running = false;
						selectIndex = 0;
					}
					break;
				case 2:
					try {
						((MIDlet) midlet).platformRequest(Game.portalUrl);
					} catch (ConnectionNotFoundException e) {
						e.printStackTrace();
					}
					break;
				case 3:
					DisplayConfig.getInstance().openLeaderboard();
					state = 17;
					break;
				case 4:
					DisplayConfig.getInstance().openMoreGames();
					state = 16;
					break;
				case 5:
					state = 10;
					break;
				case 6:
					setText(Game.gameData.helpTexts[0], "游戏帮助");
					state = 9;
					break;
				case 7:
					setText(Game.gameData.helpTexts[1], "游戏关于");
					state = 11;
					break;
				case 8:
					System.out.println("退出游戏");
					// The two exit images a_0 and a_1 are loaded before switching to state 6, and
					// frameCounter restarts the exit sequence.
					cachedImages = new Image[2];
					for (int i = 0; i < cachedImages.length; i++) {
						cachedImages[i] = UiGraphics.loadImage("/logo/a_" + i
								+ ".png");
					}
					state = 6;
					frameCounter = 0;
					break;
				default:
					break;
				}
				break;
			case -2:
			case 56:
				// Wraps using the animator's item count rather than a fixed array length.
				if (selectIndex < mainMenu.getItemCount() - 1) {
					selectIndex++;
				} else {
					selectIndex = 0;
				}
				break;
			case -1:
			case 50:
				if (selectIndex > 0) {
					selectIndex--;
				} else {
					selectIndex = mainMenu.getItemCount() - 1;
				}
				break;
			default:
				break;
			}
			if (mainMenu != null) {
				mainMenu.setFrame(selectIndex);
			}
			return;

		case 3:
			return;

		case 4:
			System.out.println("selectindex:" + selectIndex);
			switch (keyCode) {
			case -7:
				// Backing out is refused while backBlocked is set, and otherwise returns to
				// whichever state stored returnState.
				if (!backBlocked) {
					System.out.println("back" + returnState);
					selectIndex = 0;
					state = returnState;
				}
				break;
			case -6:
			case -5:
			case 53:
				// nextState is set to 1 before entering state 3, so the following screen knows
				// where to go.
				scene.close();
				scene.play(1);
				selectIndex = 0;
				nextState = 1;
				enterState(4, 3);
				break;
			case -4:
			case 54:
				// Left and right keys cycle over Game.enemies, wrapping at both ends.
				if (selectIndex < Game.enemies.length - 1) {
					selectIndex++;
				} else {
					selectIndex = 0;
				}
				break;
			case -3:
			case 52:
				if (selectIndex > 0) {
					selectIndex--;
				} else {
					selectIndex = Game.enemies.length - 1;
				}
				break;
			default:
				break;
			}
			return;

		case 5:
			switch (mode) {
			case 0:
				// Movement keys are ignored while argwave is set, or once the battle has ended
				// with no script running.
				if (battleEnded2 && !ScriptRunner.running || argwave) {
					return;
				}
				handleMoveKey(keyCode);
				return;
			case 1:
				handleActionMenuKey(keyCode);
				return;
			case 2:
				handleMoveConfirmKey(keyCode);
				return;
			case 4:
				handleActionKey(keyCode);
				return;
			case 5:
				handleAttackKey(keyCode);
				return;
			case 9:
				// Layers are checked in order: the sound dialog first, then an open text page, and
				// only then the menu list.
				if (showHint) {
					// sound on/off dialog
					switch (keyCode) {
					case -7:
						System.out.println("此时up值::::" + Game.battleStarted);
						showHint = false;
						break;
					case -6:
					case -5:
					case 53:
						if (scene.autoStart == 0) {
							scene.autoStart = 1;
							scene.start();
							hintText = "声音 开";
						} else {
							scene.autoStart = 0;
							scene.stop();
							hintText = "声音 关";
						}
						break;
					default:
						break;
					}
					return;
				}
				if (isMenu || bonusShown) {
					handleTextPageKey(keyCode);
					return;
				}
				switch (keyCode) {
				case -7:
					mode = 0;
					selectIndex = 0;
					break;
				case -5:
				case 53:
					switch (selectIndex) {
					case 0:
						mode = 0;
						selectIndex = 0;
						break;
					case 1:
						isMenu = true;
						setText(Game.gameData.missionHints[turnPhase], "任务提示");
						break;
					case 2:
						showHint = true;
						if (scene.autoStart == 0) {
							hintText = "声音 关";
						} else {
							hintText = "声音 开";
						}
						break;
					case 3:
						bonusShown = true;
						setText(Game.gameData.helpTexts[0], "任务提示");
						break;
					case 4:
						// The score is submitted only once per battleStarted cycle. Mode 19 then
						// takes keys until the score UI finishes.
						if (!Game.battleStarted) {
							mode = 19;
							DisplayConfig.getInstance().submitScore(Game.gold);
							System.out.println("上传：" + Game.gold);
							Game.battleStarted = true;
						}
						break;
					default:
						break;
					}
					break;
				case -2:
				case 56:
					if (selectIndex < mainMenuItems.length - 1) {
						selectIndex++;
					} else {
						selectIndex = 0;
					}
					break;
				case -1:
				case 50:
					if (selectIndex > 0) {
						selectIndex--;
					} else {
						selectIndex = mainMenuItems.length - 1;
					}
					break;
				default:
					break;
				}
				return;
			case 12:
				returnToMenu();
				return;
			case 13:
				handleItemKey(keyCode);
				return;
			case 14:
				handleSkillKey(keyCode);
				return;
			case 16:
				switch (keyCode) {
				case -7:
					mode = 0;
					// Cancelling here clears battleStarted, so menu item 4 will submit again the
					// next time it is picked.
					Game.battleStarted = false;
					selectIndex = 0;
					break;
				case -6:
				case -5:
				case 53:
					returnToMenu();
					break;
				default:
					break;
				}
				return;
			case 19:
				DisplayConfig.getInstance().handleKey(keyCode);
				if (DisplayConfig.getInstance().isFinished()) {
					mode = 16;
				}
				// uploadPending is cleared on every key in this mode, whether or not the score UI
				// has finished.
				uploadPending = false;
				return;
			default:
				return;
			}

		case 6:
			handleExitKey(keyCode);
			return;

		case 8:
			// world map selection
			System.out.println("selectIndex:" + selectIndex);
			switch (keyCode) {
			case -7:
				selectIndex = 0;
				state = 12;
				break;
			case -5:
			case 53:
				System.out.println("切换到第" + selectIndex + "张图");
				if (cursorX + cursorY <= 0) {
					turnPhase = (byte) (cursorX + cursorY);
					returnState = state;
					state = 4;
					selectIndex = 0;
					scene.close();
					fromWorldMap = true;
					ScriptRunner.running = false;
					selectIndex = 0;
					if (selectIndex == 0) {
						nextState = 1;
						state = 3;
					} else {
						scene.play(2);
					}
					mapData = ((DataLoader) null).loadInts(0);
					state = 4;
				}
				break;
			case -2:
			case 56:
				if (selectIndex < 10) {
					selectIndex++;
				} else {
					selectIndex = 0;
				}
				// Down fills cursorX up to 3 before cursorY grows to 12. Up empties cursorX first,
				// then cursorY.
				if (cursorX < 3) {
					cursorX++;
				} else if (cursorY < 12) {
					cursorY++;
				}
				break;
			case -1:
			case 50:
				// Going up from 0 jumps to turnPhase rather than to the top index of 10.
				if (selectIndex > 0) {
					selectIndex--;
				} else {
					selectIndex = turnPhase;
				}
				if (cursorX > 0) {
					cursorX--;
				} else if (cursorY > 0) {
					cursorY--;
				}
				break;
			default:
				break;
			}
			return;

		case 9:
		case 11:
			handleTextPageKey(keyCode);
			return;

		case 10:
			switch (keyCode) {
			case -7:
				state = 2;
				break;
			case -6:
			case -5:
			case 53:
				if (scene.autoStart == 0) {
					scene.autoStart = 1;
					scene.start();
				} else {
					scene.autoStart = 0;
					scene.stop();
				}
				break;
			default:
				break;
			}
			return;

		case 13:
			// Only code -7 acts. Return target 0 moves on to the next insert page; any other
			// target leaves state 13.
			if (keyCode == -7) {
				System.out.println("跳过");
				if (insertPage.returnTarget == 0) {
					insertPageIndex++;
					showInsertPage(insertPageIndex);
				} else if (insertPage.returnTarget == 14) {
					enterState(13, 2);
				} else {
					enterState(13, 14);
				}
			}
			return;

		case 14:
			handleCampKey(keyCode);
			return;

		case 15:
			NetClient.getInstance().handleKey(keyCode);
			if (NetClient.getInstance().isSuccess()) {
				// Once the network step succeeds, key -6 sets gameOver and saves. The gameOver
				// check makes this happen only once.
				if (keyCode == -6 && !Game.gameOver) {
					Game.gameOver = true;
					saveGame();
				}
			} else if (keyCode == -7) {
				enterState(15, 2);
			}
			return;

		case 16:
		case 17:
			DisplayConfig.getInstance().handleKey(keyCode);
			return;
		case 18:
			DisplayConfig.getInstance().handleKey(keyCode);
			return;
		default:
			return;
		}
	}

	// camp screen: tab 0 picks a page, 1 shop, 2 bag, 3 equipment
	private void handleCampKey(int keyCode) {
		switch (campTab) {
		case 0:
			switch (keyCode) {
			case -7:
				enterState(14, 2);
				break;
			case -6:
			case -5:
			case 53:
				if (campCursor < 3) {
					campTab = (byte) (campCursor + 1);
					subState = 0;
					campCursor = 0;
					if (campTab == 1) {
						// visibleRows is the smaller of the shop size and maxVisibleRows, for
						// example 3 items with a limit of 5 shows 3 rows.
						if (shopItems.length < maxVisibleRows) {
							visibleRows = (byte) shopItems.length;
						} else {
							visibleRows = maxVisibleRows;
						}
					}
					if (campTab == 2) {
						refreshBag();
					}
				} else if (campCursor == 3) {
					System.out.println("进入战场");
					// At turnPhase 23, battle goes through the network state 15 until gameOver is
					// set, and directly to state 3 afterwards.
					if (turnPhase == 23) {
						if (!Game.gameOver) {
							enterState(14, 15);
							nextState = 1;
							System.out.println("此时istb的值是：" + Game.gameOver);
						} else {
							enterState(14, 3);
							nextState = 1;
							System.out.println("此时istb的值是：" + Game.gameOver);
						}
					} else {
						enterState(14, 3);
						nextState = 1;
					}
				}
				break;
			case -4:
			case 54:
				if (campCursor < (byte) (campMenu.getItemCount() - 1)) {
					campCursor++;
				} else {
					campCursor = 0;
				}
				break;
			case -3:
			case 52:
				if (campCursor > 0) {
					campCursor--;
				} else {
					campCursor = (byte) (campMenu.getItemCount() - 1);
				}
				break;
			default:
				break;
			}
			return;

		case 1:
			if (subState == 0) {
				switch (keyCode) {
				case -7:
					campTab = 0;
					subState = 0;
					campCursor = 0;
					listIndex = 0;
					System.out.println("返回");
					break;
				case -6:
				case -5:
				case 53:
					subState = 1;
					confirmIndex = 0;
					break;
				case -2:
				case 56:
					// The bound is cast to byte, so the wrap holds only for lists of up to 128
					// entries.
					if (listIndex < (byte) (shopItems.length - 1)) {
						listIndex++;
					} else {
						listIndex = 0;
					}
					break;
				case -1:
				case 50:
					if (listIndex > 0) {
						listIndex--;
					} else {
						listIndex = (byte) (shopItems.length - 1);
					}
					break;
				default:
					break;
				}
			} else if (subState == 1) {
				handleConfirmKey(keyCode, true);
			}
			return;

		case 2:
			if (subState == 0) {
				switch (keyCode) {
				case -7:
					campTab = 0;
					subState = 0;
					campCursor = 0;
					System.out.println("返回");
					listIndex = 0;
					break;
				case -6:
				case -5:
				case 53:
					// An empty bag shows a message instead of opening the confirm step.
					if (bagItems.length > 0) {
						subState = 1;
						confirmIndex = 0;
					} else {
						showMessage("背包空！", 6);
					}
					break;
				case -2:
				case 56:
					if (listIndex < (byte) (bagItems.length - 1)) {
						listIndex++;
					} else {
						listIndex = 0;
					}
					break;
				case -1:
				case 50:
					if (listIndex > 0) {
						listIndex--;
					} else {
						listIndex = (byte) (bagItems.length - 1);
					}
					break;
				default:
					break;
				}
			} else if (subState == 1) {
				handleConfirmKey(keyCode, false);
			}
			return;

		case 3:
			if (subState == 0) {
				switch (keyCode) {
				case -7:
					campTab = 0;
					subState = 0;
					campCursor = 0;
					System.out.println("返回");
					heroIndex = 0;
					break;
				case -5:
				case 53:
					subState = 1;
					confirmIndex = 0;
					// The equip animator starts on its last frame, and candidates are loaded for
					// the selected hero's id.
					equipFrame = equipMenu.getFrameCount() - 1;
					loadEquipCandidates(Game.enemies[heroIndex].id);
					break;
				case -4:
				case 54:
					if (heroIndex < (byte) (Game.enemies.length - 1)) {
						heroIndex++;
					} else {
						heroIndex = 0;
					}
					break;
				case -3:
				case 52:
					if (heroIndex > 0) {
						heroIndex--;
					} else {
						heroIndex = (byte) (Game.enemies.length - 1);
					}
					break;
				default:
					break;
				}
				// Every key on the hero list resets the current hero's sprite to frame 5.
				Game.enemies[heroIndex].sprite.setFrame(5);
			} else if (subState == 1) {
				switch (keyCode) {
				case -7:
					subState = 0;
					confirmIndex = 0;
					System.out.println("返回");
					break;
				case -6:
				case -5:
				case 53:
					if (equipCandidates.size() != 0) {
						equipSelected(confirmIndex);
						// Candidates are reloaded after a swap because the list has changed, and
						// confirmIndex is reset so it stays within the new list.
						loadEquipCandidates(Game.enemies[heroIndex].id);
						confirmIndex = 0;
						showMessage("更换成功！", 6);
					} else {
						showMessage("没有可换装备！", 6);
					}
					break;
				case -2:
				case 56:
					if (confirmIndex < (byte) (equipCandidates.size() - 1)) {
						confirmIndex++;
					} else {
						confirmIndex = 0;
					}
					break;
				case -1:
				case 50:
					if (confirmIndex > 0) {
						confirmIndex--;
					} else {
						confirmIndex = (byte) (equipCandidates.size() - 1);
					}
					break;
				default:
					break;
				}
			}
			return;

		default:
			return;
		}
	}

	// yes/no choice for buying a shop item or using a bag item
	private void handleConfirmKey(int keyCode, boolean shop) {
		switch (keyCode) {
		case -6:
		case -5:
		case 53:
			if (confirmIndex == 0) {
				if (shop) {
					buyItem(shopItems[listIndex]);
				} else {
					useItem(bagItems[listIndex]);
					// The bag is rebuilt after use because the used item may have changed or left
					// bagItems.
					refreshBag();
				}
				subState = 0;
				confirmIndex = 0;
				listIndex = 0;
			} else if (confirmIndex == 1) {
				subState = 0;
				confirmIndex = 0;
				listIndex = 0;
			}
			break;
		case -2:
		case 56:
			if (confirmIndex < 1) {
				confirmIndex++;
			} else {
				confirmIndex = 0;
			}
			break;
		case -1:
		case 50:
			if (confirmIndex > 0) {
				confirmIndex--;
			} else {
				confirmIndex = 1;
			}
			break;
		default:
			break;
		}
	}
}
