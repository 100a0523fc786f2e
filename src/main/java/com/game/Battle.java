package com.game;

import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Animator;
import unnamed.DataLoader;
import unnamed.DisplayConfig;
import unnamed.NetClient;

/**
 * Full-screen canvas that draws one screen per paint, chosen by state and, inside state 5, by
 * mode. It is also the Runnable for the thread started at the end of the constructor.
 */
public final class Battle extends Canvas implements Runnable {
	public static GameMIDlet midlet;

	/**
	 * Selects the top-level screen drawn by paint. The constructor sets it to 1 so the intro logo
	 * is drawn first.
	 */
	private static int state;
	private static ButtonMap assets;
	/**
	 * Sub-screen of state 5. It is static, so every Battle instance shares it.
	 */
	public static byte mode;
	private boolean introDone;
	private short mWidth;
	private short mHeight;
	private Hero hero;
	public Hero enemyHero;
	public static boolean paused = false;
	public Vector attackCells;
	public Vector effects;
	public static Vector globalObjects;
	private Image background;
	private EnemyAi dialog2;
	private static Game gameData;
	private boolean terrain = false;
	private boolean hasKey = false;
	private DialogBox battleView;
	public static byte[][] mapGrid;
	public static MusicPlayer scene;
	private ScriptRunner dialog;
	private boolean loading;
	private int loadStep;

	public static byte turnPhase;
	public static boolean battleEnded2;

	private Image[] icons;
	private Image mpBarImage;
	private Image hpBarImage;
	private Image numberImage;
	private Image coverLogo;

	private Animator attackMarker;
	private Animator coverButton;
	private Animator itemMenu;
	private Animator actionMenu;
	private Animator commandMenu;
	private Animator hudMenu;
	private Animator subMenu;
	private Animator shopButtonA;
	private Animator shopButtonB;
	private Animator confirmPanel;
	private Animator equipMenu;
	private Animator equipPanel;
	private Animator hintMenu;

	private Image insertPageImage;
	private Image selectionImage;
	private Image[] barImages;
	private Image[] coverButtonImages;
	private Image[] loginImages;

	private Image buttonImage0;
	private Image buttonImage1;
	private Image buttonImage2;
	private Image buttonImage3;
	private Image buttonImage4;
	private Image helpImage0;
	private int activeIndex;

	public static Image iconImage;

	public static Image bannerImage;

	private String[] generalTitles = {"\u7834\u8d3c\u6821\u5c09", "\u6298\u51b2\u53c2\u519b", "\u864e\u5a01\u5c06\u519b",
			"\u5efa\u6b66\u5c06\u519b", "\u6a2a\u91ce\u5c06\u519b", "\u626c\u6b66\u5c06\u519b",
			"\u5e73\u72c4\u5c06\u519b", "\u8361\u5bc7\u5c06\u519b", "\u7834\u864f\u5c06\u519b",
			"\u5f81\u4e1c\u5c06\u519b", "\u524d\u5c06\u519b", "\u9aa0\u9a91\u5c06\u519b",
			"\u8f85\u56fd\u5927\u5c06\u519b"};
	private String[] mainMenuItems = {"\u7ee7\u7eed\u6e38\u620f", "\u4efb\u52a1\u63d0\u793a", "\u97f3\u91cf\u8bbe\u7f6e",
			"\u6e38\u620f\u5e2e\u52a9", "\u8fd4\u56de\u4e3b\u83dc\u5355"};

	private LogoScreen intro;

	private static byte lastMenuIndex = -1;
	private byte nextState;
	private boolean loaded;
	private int count2;
	private int key = 9999;
	public static int count;
	private boolean confirmingNew = false;
	private boolean showIntro = true;
	private byte loadProgress;
	private int frameCount;
	private String[] messageLines;
	private static int cursorCol = 0;
	private static int cursorRow = 0;
	private byte actionStep;
	private byte introTimer;
	private boolean confirming = false;
	private Hero selectedUnit;
	private byte moveStep;
	private boolean exitRequested = false;
	private String[] difficultyNames = {"\u7b80\u5355", "\u666e\u901a", "\u56f0\u96be"};
	private int actionResult;
	private boolean isItem;
	private Hero specialTarget;
	private boolean showMenu;
	private boolean showHint;
	private boolean itemSelected;
	private boolean cameraLocked;
	private String hintText;
	private int[] serverData;
	private int cursorY;
	private int cursorX;
	private int moveDistance;
	public boolean isAttack;
	private int focusX;
	private byte pendingEventId;
	private byte terrainCode;
	private int focusY;
	private Actor[] items;
	private int unitCount;
	private int sortKey;
	private Actor currentActor;
	private short damage;
	private static short objectiveId = 0;
	private static short completedObjective = -1;
	private static byte hoverIndex = -1;
	private boolean dialogOpen;
	private boolean locked;
	private boolean awaitingTarget;
	private short pendingX;
	private short pendingY;
	private byte nextMode;
	private short pendingCol;
	private short pendingFromY;
	private byte pendingKind;
	private static int deadEnemyId = -1;
	private static byte deadTaskId;
	private static boolean deadEnemyPending;
	private byte savedState;
	private boolean awaitingInput;
	private int introTimer0;
	private int introTimer1;
	private int scrollY;
	private int cameraX2;
	private int cameraY2;
	private int x2;
	private int y2;
	private static boolean backBlocked = false;
	private byte logoIndex;
	private boolean suspended;
	private byte prevMode;
	private Image[] cachedImages;
	private int[] itemIds;
	private byte itemIndex;
	private byte itemTop;
	private byte itemRows;
	private byte maxPageSize;
	private int itemWindowSize;
	private int itemSelectedId;
	private int itemMaxCount;
	private int equipCount;
	private int itemIndex2;
	private int optionIndex;
	private int[] portraitFrames;
	private static String messageText = null;
	private static int messageType = 0;
	private Vector bagList;
	private byte[] bagItemIds;
	private String[] bagMessages;
	private int textScroll;
	private int textVisibleLines;
	private String textTitle;
	private int cursorRow2;
	private int nameCursor;
	public static boolean autoAdvance = false;
	private boolean battleEnded;
	private Image insertImage;
	private HeroData battle;
	private int tabIndex;

	/**
	 * Resets shared static state on every construction. The thread is started last so run() sees
	 * every field already set.
	 */
	public Battle(GameMIDlet midlet) {
		String[] prompts = {"\u786e\u8ba4", "\u7ee7\u7eed", "\u662f\u5426\u5f00\u542f\u5f31\u8054\u7f51\u6a21\u5f0f"};
		isItem = false;
		showMenu = false;
		showHint = false;
		itemSelected = false;
		cameraLocked = false;
		isAttack = false;
		awaitingInput = false;
		suspended = false;
		itemIndex = 0;
		itemTop = 0;
		itemRows = 5;
		maxPageSize = 5;
		itemWindowSize = 4;
		itemSelectedId = 0;
		itemMaxCount = 0;
		equipCount = 0;
		itemIndex2 = 0;
		optionIndex = 0;
		portraitFrames = new int[]{55, 56, 55, 57, 58, 59, 55, 56, 57, 58, 59, 60};
		textScroll = 0;
		textVisibleLines = 14;
		cursorRow2 = 0;
		nameCursor = -1;
		battleEnded = false;
		Battle.midlet = midlet;
		setFullScreenMode(true);
		assets = new ButtonMap();

		// In mode 0, true makes paint show the objective banner instead of the cursor view. The
		// banner timer sets it back to false.
		Battle.battleEnded2 = true;
		nextState = 0;
		mode = 0;
		turnPhase = 0;

		Game.init();
		// These two values are exactly the condition that lets the mode-0 banner run.
		ScriptRunner.running = false;
		ScriptRunner.waiting = true;
		intro = new LogoScreen(this);
		state = 1;
		System.out.println(new StringBuffer("此时istb的值是：").append(Game.gameOver).toString());
		introDone = true;

		new Thread(this).start();
	}

	protected final void paint(Graphics g) {
		// Clears the whole physical screen to black so the area outside the centred canvas stays
		// black.
		g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);

		// Centres the logical canvas on the screen. For example, a 240x400 screen with a 240x320
		// canvas gives an offset of (0,40). Every exit from paint must undo this translation.
		g.translate((Game.screenWidth - Game.canvasWidth) / 2, (Game.screenHeight - Game.canvasHeight) / 2);
		g.setClip(0, 0, Game.canvasWidth, Game.canvasHeight);

		if (suspended) {
			g.setColor(0);
			g.fillRect(0, 0, Game.canvasWidth, Game.canvasHeight);
			g.setColor(0xffffff);
			UiGraphics.drawText(g, "按任意键继续", Game.canvasWidth >> 1, Game.canvasHeight >> 1, 0x21);
			// Undoes the centring translation before the early return, as at the end of paint.
			g.translate((Game.canvasWidth - Game.screenWidth) / 2, (Game.canvasHeight - Game.screenHeight) / 2);
			g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
			return;
		}

		switch (state) {
			case 0:
				// ask whether music should be turned on
				g.setColor(0);
				g.fillRect(0, 0, Game.canvasWidth, Game.canvasHeight);
				g.setColor(0xffffff);
				UiGraphics.drawText(g, "是否开启音乐？", Game.canvasWidth >> 1, Game.canvasHeight >> 1, 0x21);
				// Anchors: 36 is BOTTOM|LEFT, 40 is BOTTOM|RIGHT, 0x21 is BOTTOM|HCENTER and 0x11
				// is TOP|HCENTER.
				UiGraphics.drawText(g, "是", 0, Game.canvasHeight, 36);
				UiGraphics.drawText(g, "否", Game.canvasWidth, Game.canvasHeight, 40);
				break;
			case 1:
				intro.paint(g);
				break;
			case 2:
				// These three views are exclusive. The logo shows while showIntro is set, then the
				// difficulty dialog while confirmingNew is set, otherwise the cover button
				// animation.
				if (showIntro) {
					g.drawImage(coverLogo, Game.canvasWidth >> 1, 0, 0x11);
				} else if (confirmingNew) {
					int centerX = Game.canvasWidth >> 1;
					int centerY = Game.canvasHeight >> 1;
					attackMarker.setX(centerX);
					attackMarker.setY(centerY);
					attackMarker.paint(g);
					attackMarker.nextFrame();

					// Rects 0 to 2 hold the labels. The bound 3 must match the length of
					// difficultyNames.
					for (int index = 0; index < 3; index++) {
						int[] rect = attackMarker.getRect(index);
						g.setColor(0xffffff);
						UiGraphics.drawText(g, difficultyNames[index], rect[0] + rect[2] / 2, rect[1] + 3, 0x11);
					}

					// buttonImage3 is a strip of three equal-width frames. The right key uses the
					// middle third and the left key the first third. For a width of 90, the middle
					// frame starts at x=30.
					int[] rightRect = attackMarker.getRect(4);
					g.drawRegion(buttonImage3, buttonImage3.getWidth() / 3, 0, buttonImage3.getWidth() / 3,
							buttonImage3.getHeight(), 0, rightRect[0], rightRect[1], 20);

					int[] leftRect = attackMarker.getRect(3);
					g.drawRegion(buttonImage3, 0, 0, buttonImage3.getWidth() / 3, buttonImage3.getHeight(),
							0, leftRect[0], leftRect[1], 20);
				} else {
					coverButton.paint(g);
					coverButton.nextFrame();
				}
				break;
			case 3:
				// A nextState other than 0, 1 or 2 draws nothing over the cleared screen.
				switch (nextState) {
					case 0:
						g.setColor(0);
						g.fillRect(0, 0, Game.canvasWidth, Game.canvasHeight);
						g.setColor(0xffffff);
						g.drawString(new StringBuffer(String.valueOf(loadProgress)).append("%").toString(),
								Game.canvasWidth >> 1, Game.canvasHeight - 30, 0x11);
						break;
					case 1:
					case 2:
						drawLoadingBar(g, loadProgress);
						break;
				}
				break;
			case 4:
				g.setColor(0);
				g.fillRect(0, 0, Game.canvasWidth, Game.canvasHeight);
				((DataLoader) null).paint(g);
				((DataLoader) null).nextFrame();

				Game.enemies[actionResult].animator.setPosition(serverData[0] + serverData[2] / 2,
						serverData[1] + serverData[3] / 2);
				Game.enemies[actionResult].animator.paint(g);
				Game.enemies[actionResult].animator.nextFrame();
				break;
			case 5:
				Game.saveData.paint(g);
				// Overlays are drawn over the map and under the menu. Later draws appear on top,
				// so keep this order.
				if (mode == 2)
					drawMoveCells(g);
				if (mode == 8) {
					switch (moveStep) {
						case 1:
							dialog2.drawRanges(g, this);
							break;
					}
				}
				drawMenu(g);
				g.setColor(0);
				switch (mode) {
					case 0:
						if (!battleEnded2) {
							drawCursor(g);
							drawMessageBox(g);
							if (confirming) {
								equipPanel.paint(g);
								equipPanel.nextFrame();

								int[] titleRect = equipPanel.getRect(0);
								g.setColor(0xffff00);
								UiGraphics.drawText(g, "属      性", titleRect[0] + titleRect[2] / 2,
										titleRect[1] + titleRect[3], 0x21);

								g.setColor(0x7fff00);
								int[] nameRect = equipPanel.getRect(1);
								UiGraphics.drawText(g, selectedUnit.name, nameRect[0] + nameRect[2] / 2,
										nameRect[1] + nameRect[3], 0x21);

								int[] typeRect = equipPanel.getRect(2);
								// type and rank index tables directly. rank must be 0 to 12, the
								// size of generalTitles, or the lookup throws.
								UiGraphics.drawText(g, Game.gameData.typeNames[selectedUnit.type],
										typeRect[0] + typeRect[2] / 2, typeRect[1] + typeRect[3], 0x21);

								int[] rankRect = equipPanel.getRect(3);
								UiGraphics.drawText(g, generalTitles[selectedUnit.rank],
										rankRect[0] + rankRect[2] / 2, rankRect[1] + rankRect[3], 0x21);

								int[] hpRect = equipPanel.getRect(4);
								UiGraphics.drawText(g,
										new StringBuffer("血量:").append(selectedUnit.hp).append("/")
												.append(selectedUnit.maxHp).toString(),
										hpRect[0] + hpRect[2] / 2, hpRect[1] + hpRect[3], 0x21);

								int[] strengthRect = equipPanel.getRect(5);
								UiGraphics.drawText(g, new StringBuffer("力量:").append(selectedUnit.strength).toString(),
										strengthRect[0] + strengthRect[2] / 2, strengthRect[1] + strengthRect[3], 0x21);

								int[] staminaRect = equipPanel.getRect(6);
								UiGraphics.drawText(g, new StringBuffer("体力:").append(selectedUnit.stamina).toString(),
										staminaRect[0] + staminaRect[2] / 2, staminaRect[1] + staminaRect[3], 0x21);

								int[] spRect = equipPanel.getRect(7);
								UiGraphics.drawText(g,
										new StringBuffer("技力:").append(selectedUnit.sp).append("/")
												.append(selectedUnit.maxSp).toString(),
										spRect[0] + spRect[2] / 2, spRect[1] + spRect[3], 0x21);

								int[] intelligenceRect = equipPanel.getRect(8);
								UiGraphics.drawText(g,
										new StringBuffer("智力:").append(selectedUnit.intelligence).toString(),
										intelligenceRect[0] + intelligenceRect[2] / 2,
										intelligenceRect[1] + intelligenceRect[3], 0x21);

								int[] spiritRect = equipPanel.getRect(9);
								UiGraphics.drawText(g, new StringBuffer("精神:").append(selectedUnit.spirit).toString(),
										spiritRect[0] + spiritRect[2] / 2, spiritRect[1] + spiritRect[3], 0x21);

								int[] iconRect = equipPanel.getRect(10);
								if (subMenu != null) {
									subMenu.setX(iconRect[0] + iconRect[2] / 2);
									subMenu.setY(iconRect[1] + iconRect[3]);
									subMenu.paint(g);
									subMenu.nextFrame();
								}
								g.setColor(0xcc44);
								int[] itemsRect = equipPanel.getRect(11);
								// String.valueOf turns a null name into "null". new
								// StringBuffer(null) would throw.
								UiGraphics.drawText(g,
										new StringBuffer(String.valueOf(Game.gameData.items[selectedUnit.firstItem].name))
												.append("  ").append(Game.gameData.items[selectedUnit.secondItem].name)
												.toString(),
										itemsRect[0] + itemsRect[2] / 2, itemsRect[1] + itemsRect[3], 0x21);
							}
						} else if (!ScriptRunner.running && ScriptRunner.waiting) {
							// intro banner showing the current objective number, then a second banner
							if (introTimer < 10) {
								g.setFont(Game.smallFont);
								battleView.drawFrame(g, 0, Game.canvasHeight >> 1, Game.canvasWidth, 50);
								g.drawImage(icons[2], Game.canvasWidth / 2 - 15,
										Game.canvasHeight / 2 + 17, 0x11);
								UiGraphics.drawNumber(g, objectiveId, Game.canvasWidth / 2 + 35,
										Game.canvasHeight / 2 + 18, numberImage, 11, 13, 0x11);
								introTimer++;
							} else if (introTimer < 20 && introTimer >= 10) {
								g.setFont(Game.smallFont);
								battleView.drawFrame(g, 0, Game.canvasHeight >> 1, Game.canvasWidth, 50);
								g.drawImage(icons[0], Game.canvasWidth >> 1,
										Game.canvasHeight / 2 + 17, 0x11);
								introTimer++;
							} else {
								introTimer = 0;
								battleEnded2 = false;
							}
						}
						break;
					case 1:
						actionMenu.paint(g);
						actionMenu.nextFrame();
						break;
					case 2:
						drawMessageBox(g);
						drawCursor(g);
						break;
					case 4:
						// The action menu is hidden once the hero has finished acting.
						if (!hero.finished) {
							actionMenu.paint(g);
							actionMenu.nextFrame();
						}
						break;
					case 5:
						drawAttackCells(g);
						drawCursor(g);
						drawMessageBox(g);
						break;
					case 6:
						updateTurn(g);
						break;
					case 7:
						drawResultPanel(g);
						break;
					case 9:
						runBattleStep(g);
						break;
					case 10:
						drawStatusPanel(g);
						break;
					case 12:
						g.setFont(Game.smallFont);
						g.drawImage(buttonImage0, Game.canvasWidth >> 1,
								Game.canvasHeight >> 1, Graphics.HCENTER
										| Graphics.VCENTER);
						g.setColor(0xffff00);
						UiGraphics.drawText(g, "提 示",
								Game.canvasWidth >> 1,
								(Game.canvasHeight >> 1) - 25, 0x21);
						g.setColor(0xff4040);
						UiGraphics.drawText(g, " 游戏失败！",
								Game.canvasWidth >> 1,
								Game.canvasHeight >> 1, 0x21);
						break;
					case 13:
						drawCredits(g);
						break;
					case 14:
						paintSkillMenu(g);
						break;
					case 16:
						g.drawImage(buttonImage0, Game.canvasWidth >> 1, Game.canvasHeight >> 1, 3);
						g.setColor(0xFFFF00);
						UiGraphics.drawText(g, "提 示", Game.canvasWidth >> 1, (Game.canvasHeight >> 1) - 25, 33);
						g.setColor(0xFFFF00);
						UiGraphics.drawText(g, "确定返回主菜单？", Game.canvasWidth >> 1, Game.canvasHeight >> 1, 33);
						g.drawRegion(buttonImage3, 0, 0, buttonImage3.getWidth() / 3, buttonImage3.getHeight(), 0,
								Game.canvasWidth - buttonImage0.getWidth() >> 1,
								(Game.canvasHeight) / 2 + buttonImage0.getHeight() / 2, 36);
						g.drawRegion(buttonImage3, buttonImage3.getWidth() / 3, 0, buttonImage3.getWidth() / 3,
								buttonImage3.getHeight(), 0, Game.canvasWidth + buttonImage0.getWidth() >> 1,
								(Game.canvasHeight) / 2 + buttonImage0.getHeight() / 2, 40);
						break;
					case 19:
						DisplayConfig.getInstance().paint(g);
						DisplayConfig.getInstance();
						break;
				}
				break;
			case 6:
				g.setColor(0);
				g.fillRect(0, 0, Game.canvasWidth, Game.canvasHeight);
				g.setColor(0xffffff);
				g.setFont(Game.smallFont);
				g.drawString("确认退出?", Game.canvasWidth >> 1, Game.canvasHeight >> 1, 0x21);
				g.drawImage(cachedImages[0], 0, Game.canvasHeight, 36);
				g.drawImage(cachedImages[1], Game.canvasWidth, Game.canvasHeight, 40);
				break;
			case 8: {
				g.setColor(0);
				g.fillRect(0, 0, Game.canvasWidth, Game.canvasHeight);
				((DataLoader) null).paint(g);
				((DataLoader) null).nextFrame();
				int[] rect = ((DataLoader) null).getRect(actionResult);
				g.drawImage(null, rect[0], rect[1], 0);
				break;
			}
			case 9:
			case 11:
				drawSettings(g);
				break;
			case 10:
				g.drawImage(coverButtonImages[0], 0, 0, 0);
				g.setFont(Game.smallFont);
				g.setColor(0xffffff);
				UiGraphics.drawTextLine(g, "游戏设置", Game.canvasWidth >> 1, 10, 0x11);
				g.drawRegion(buttonImage3, 0, 0, buttonImage3.getWidth() / 3, buttonImage3.getHeight(), 0, 11, 304,
						36);
				g.drawRegion(buttonImage3, buttonImage3.getWidth() / 3, 0, buttonImage3.getWidth() / 3,
						buttonImage3.getHeight(), 0, 217, 304, 40);
				// autoStart 0 is shown as sound off. Any other value is shown as on.
				if (scene.autoStart == 0) {
					UiGraphics.drawTextLine(g, "声音  关", Game.canvasWidth >> 1, 100, 0x21);
				} else {
					UiGraphics.drawTextLine(g, "声音  开", Game.canvasWidth >> 1, 100, 0x21);
				}
				break;
			case 12:
				g.setColor(0x5939a8);
				g.fillRect(0, 0, Game.canvasWidth, Game.canvasHeight);
				break;
			case 13:
				// picture with a skip hint and scrolling text below it
				if (insertImage != null) {
					g.fillRect(0, 0, Game.canvasWidth, Game.canvasHeight);
					g.drawImage(insertImage, 0, 0, 0);
					g.setColor(0xffffff);
					UiGraphics.drawText(g, "跳过", Game.canvasWidth, Game.canvasHeight, 40);
					// row picks the text style: 0 is white over the space below the picture, 1 is
					// black over half the screen. Other values show only the picture.
					if (battle.row == 0) {
						g.setColor(0xffffff);
						UiGraphics.drawWrappedScrolling(g, battle.name, 0, insertImage.getHeight() + 10,
								Game.canvasWidth - 10, Game.canvasHeight - insertImage.getHeight() - 30);
					} else if (battle.row == 1) {
						g.setColor(0x000000);
						UiGraphics.drawWrappedScrolling(g, battle.name, 0, insertImage.getHeight() + 10,
								Game.canvasWidth - 10, Game.canvasHeight >> 1);
					}
				}
				break;
			case 14:
				drawShopPanels(g);
				break;
			case 15:
				state = 15;
				NetClient.getInstance().init(Game.canvasWidth, Game.canvasHeight, Font.getDefaultFont());
				NetClient.getInstance();
				NetClient.setKeyCodes(-6, -7, 50, 56);
				NetClient.getInstance().update();
				// Game.gameOver is set once the client reports finished, so this network screen
				// completes only once and then returns to state 3.
				if (!Game.gameOver) {
					NetClient.getInstance().paint(g);
					NetClient.getInstance();
					if (NetClient.isFinished()) {
						Game.gameOver = true;
						state = 3;
						System.out.println(new StringBuffer("此时istb的值是：").append(Game.gameOver).toString());
					}
				}
				break;
			case 16:
			case 17:
				DisplayConfig.getInstance().paint(g);
				if (DisplayConfig.getInstance().isFinished()) {
					enterState(5, 2);
				}
				break;
			case 18:
				System.out.println("draw--State_WW");
				DisplayConfig.getInstance().paint(g);
				if (DisplayConfig.getInstance().isFinished()) {
					state = 3;
				}
				break;
		}

		// This overlay is drawn after every state, so it always sits above the screen content.
		if (battleView != null) {
			battleView.paint(g);
		}

		// timed hint box
		if (messageText != null) {
			// messageType is a countdown in paint calls. A value of 30 shows the hint 30 times,
			// and the next paint clears both fields.
			if (messageType > 0) {
				g.drawImage(buttonImage0, Game.canvasWidth >> 1, Game.canvasHeight >> 1, 3);
				g.setColor(0xffff00);
				UiGraphics.drawText(g, "提 示", Game.canvasWidth >> 1, (Game.canvasHeight >> 1) - 25, 0x21);
				g.setColor(0xffff00);
				UiGraphics.drawText(g, messageText, Game.canvasWidth >> 1, Game.canvasHeight >> 1, 0x21);
				messageType--;
			} else {
				messageType = 0;
				messageText = null;
			}
		}
		// pendingY gives the column and pendingX the row. With tileSize 24, pendingY 3 and offsetX
		// 10, x = 72 + 12 - 10 = 74.
		if (locked) {
			Game.effectAnimator.setX(
					pendingY * Game.tileSize + Game.tileSize / 2 - Game.saveData.offsetX);
			Game.effectAnimator.setY(
					pendingX * Game.tileSize + Game.tileSize / 2 - Game.saveData.offsetY);
			Game.effectAnimator.paint(g);
			Game.effectAnimator.nextFrame();
			if (Game.effectAnimator.isFinished()) {
				// Rewinding to frame 0 makes the next locked effect start from its beginning.
				// awaitingTarget takes over from locked.
				locked = false;
				awaitingTarget = true;
				Game.effectAnimator.setFrame(0);
			}
		}
		// red screen flash over three frames
		if(Game.loggedIn){
			// The phase comes from Game.turnCounter, which is not reset here. The flash ends on
			// the first frame whose counter mod 3 is 2, so it can last fewer than three frames.
			if(Game.turnCounter%3==0) {
			g.setColor(0xFF0000);
			g.fillRect(0, 0, 240, 320);
			} else if ( Game.turnCounter%3==1) {
			g.setColor(0x000000);
			g.fillRect(0, 0,  240, 320);
			} else if ( Game.turnCounter%3==2) {
			g.setColor(0xFF0000);
			g.fillRect(0, 0, 240, 320);
			Game.loggedIn = false;
			}
			Game.turnCounter++;
		}
		// Reverses the translation applied at the start of paint.
		g.translate((Game.canvasWidth - Game.screenWidth) / 2, (Game.canvasHeight - Game.screenHeight) / 2);
		g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
	}

}
