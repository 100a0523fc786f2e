/*
 * Runs the game on one full-screen canvas: a thread from the constructor loops in run(), advancing
 * logic, repainting and sleeping out each frame, while paint() and keyPressed() dispatch on the
 * static state and, for state 5, on the static mode. While ScriptRunner.running is set, run()
 * steps the script and keys only feed the dialog box; script commands here set
 * ScriptRunner.commandDone when finished. enterState() loads the entered screen's resources,
 * resets its data, then releases the left screen's. Turns pass between Game.heroes and Game.foes;
 * moves use a flood fill over mapGrid, attacks use shape masks, and combat advances one step per
 * frame.
 */
package com.game;

import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import unnamed.Animator;
import unnamed.DisplayConfig;
import unnamed.NetClient;
import javax.microedition.io.ConnectionNotFoundException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.rms.RecordStore;
import javax.microedition.midlet.MIDletStateChangeException;



/**
 * Extends Canvas for full-screen drawing and key events, and implements Runnable so the
 * constructor can run the frame loop on a thread of its own. Paint and key callbacks arrive on the
 * platform's event thread, so both threads read and write the same fields shown below.
 */
public final class Battle extends Canvas implements Runnable {
	/**
	 * Set by the constructor; used to open the portal URL from the cover menu and to destroy the
	 * application from the exit screen.
	 */
	public static GameMIDlet midlet;

	/**
	 * Current screen number read by run, paint and keyPressed. Screens that need loaded images are
	 * entered through enterState, which loads them before it assigns this field; several places
	 * assign it directly instead, so such a target screen must not need new resources.
	 */
	private static int state;
	/**
	 * Turns a touch position into a key code for pointerPressed. It is rebuilt at load step 15 of
	 * the first loading pass.
	 */
	private static ButtonMap buttonMap;
	/**
	 * Battle sub-screen, read only while state is 5. run drives mode 3 (unit walking), 7 (end of
	 * action), 8 (enemy turn) and 11 (camera pan); paint draws the menus and ranges of the others;
	 * keyPressed routes each mode to its handler. Cancelling usually restores a mode saved in
	 * returnMode, returnState or prevMode.
	 */
	public static byte mode;
	/**
	 * run loops only while this is true; it is set just before the thread starts.
	 */
	private boolean gameLoopRunning;
	private short mWidth;
	private short mHeight;
	// 当前行动的角色
	private Hero hero;
	/**
	 * Cells from the latest collectTargets call, as Points with x = row and y = col. Range checks,
	 * target pickers, skills and the AI helpers all refill this one Vector, so each call replaces
	 * the previous range and callers must read it before the next call.
	 */
	public Vector attackCells;
	/**
	 * Cells the selected unit may move to, as Points with x = row and y = col. showRoleMoveRange
	 * rebuilds it, paint highlights it in mode 2, and a move is accepted only onto one of these
	 * cells.
	 */
	public Vector moveCells;
	/**
	 * Path built by findPath, ordered from the moving unit's cell to the destination; startMove
	 * clears and replaces it before each move.
	 */
	public static Vector movePath;
	private Image background;
	private EnemyAi enemyAi;
	private static Game gameData;
	private boolean terrain = false;
	private boolean hasKey = false;
	private DialogBox dialogBox;
	/**
	 * Movement budget per cell, indexed [row][col]. showRoleMoveRange fills every cell with -1,
	 * then floodFillRange writes the largest remaining budget that reaches each cell, so the
	 * mover's own cell holds the highest value and findPath can climb back toward it.
	 */
	public static byte[][] mapGrid;
	/**
	 * Static music player. The music prompts in states 0 and 1 replace it with a new player;
	 * soundOn 0 means sound off and any other value means on.
	 */
	public static MusicPlayer music;
	/**
	 * Created at load step 85 of the boot load; run calls step when the previous command has
	 * finished and dispatch while it has not.
	 */
	private ScriptRunner scriptRunner;
	/**
	 * True while a wait started by startWait counts down in run.
	 */
	private boolean scriptWait;
	private int loadStep;

	/**
	 * Current gate number. It picks the map file and script in enterGate, the shop and the task
	 * text, limits the world-map choice, decides whether the camp rebuilds the heroes, and is the
	 * first byte of the save record.
	 */
	public static byte turnPhase;
	/**
	 * While true in mode 0, paint shows the round banner instead of the cursor and cursor keys are
	 * ignored; paint clears it after 20 banner frames.
	 */
	public static boolean showRoundBanner;

	/**
	 * Five battle icons loaded on entering state 5 and released when it is left. Index 2 precedes
	 * the round number, 0 and 1 are banner images, 3 sits in the bottom-right corner and 4 in the
	 * bottom-left when a unit is under the cursor.
	 */
	private Image[] icons;
	/**
	 * mpNumberImage and hpNumberImage are digit strips drawn at 6x7 pixels per glyph under the
	 * unit bars; numberImage is drawn at 11x13 in the round banner.
	 */
	private Image mpNumberImage;
	private Image hpNumberImage;
	private Image numberImage;
	/**
	 * Title picture shown first in state 2; the first key drops it.
	 */
	private Image coverLogo;

	/**
	 * Loaded only when Game.difficultyEnabled is set. Its frame follows selectIndex, bounds 0 to 2
	 * hold the three names and bounds 3 and 4 the soft-key frames.
	 */
	private Animator difficultyMenu;
	/**
	 * Cover menu animation: its item count bounds selectIndex and its frame follows it.
	 */
	private Animator coverButton;
	/**
	 * Panel used by drawUnitBars, with bounds 0 for the name, 1 for the hp bar and 2 for the mp
	 * bar.
	 */
	private Animator unitPanel;
	/**
	 * Five-option action menu for modes 1 and 4; its frame is set to selectedIndex after every
	 * key.
	 */
	private Animator actionMenu;
	/**
	 * Effect played before a skill lands. The target picker replaces it for every target, and it
	 * stays null when the skill's effectId is negative.
	 */
	private Animator skillEffect;
	private Animator hudMenu;
	/**
	 * A separate Animator built from the inspected unit's sprite and held at frame 5 inside the
	 * stats panel.
	 */
	private Animator unitPortrait;
	/**
	 * Camp tab bar; its action follows campCursor, bounds 0 hold the title and bounds 1 the top of
	 * the background picture.
	 */
	private Animator campTabBar;
	/**
	 * Camp list panel: bounds 0 to 4 are list rows, 5 the page title and 6 the description box.
	 */
	private Animator campListPanel;
	/**
	 * Yes/no panel anchored at the selected camp row; its action follows choiceIndex.
	 */
	private Animator confirmPanel;
	/**
	 * Equipment candidate popup: bounds 0 hold its title and bounds 1 to 4 the rows.
	 */
	private Animator equipMenu;
	/**
	 * Twelve-slot stats layout used for unit inspection in battle and for the camp equipment page:
	 * 0 title, 1 name, 2 troop type, 3 rank, 4 to 9 stats, 10 portrait and 11 weapon and armour.
	 */
	private Animator statsPanel;
	/**
	 * Layout for states 4 and 8; paint draws only black in those states while it is null.
	 */
	private Animator hintMenu;

	/**
	 * Picture drawn behind the camp tab bar from the bar's second bounds.
	 */
	private Image campBackground;
	/**
	 * Highlight drawn behind the selected row of the shop and bag lists.
	 */
	private Image selectionImage;
	/**
	 * Bar images, 0 for hp and 1 for mp, clipped to a width in proportion to the current value.
	 */
	private Image[] barImages;
	/**
	 * Cover images; index 0 also serves as the background of the settings screen.
	 */
	private Image[] coverButtonImages;
	private Image[] loginImages;

	/**
	 * Centred box behind every timed hint, confirm prompt and sound dialog.
	 */
	private Image tipBoxImage;
	/**
	 * Box behind the potion and skill lists; its height positions the first row.
	 */
	private Image listBoxImage;
	/**
	 * Row highlight of the pause menu and the potion and skill lists.
	 */
	private Image menuCursorImage;
	/**
	 * Strip of three equal frames: the first third is drawn at the left soft key and the middle
	 * third at the right.
	 */
	private Image softKeyImage;
	private Image buttonImage4;
	/**
	 * Full-screen background of the help, about and task text pages.
	 */
	private Image textPageImage;
	private int activeIndex;

	/**
	 * Map cursor image, static and loaded when state 5 is entered.
	 */
	public static Image cursorImage;

	/**
	 * Static battle image, loaded and released with the other state 5 resources.
	 */
	public static Image bannerImage;

	/**
	 * Indexed by Hero.rank when the stats panel is drawn, so ranks run from 0 to 12.
	 */
	private String[] generalTitles = {"\u7834\u8d3c\u6821\u5c09", "\u6298\u51b2\u53c2\u519b", "\u864e\u5a01\u5c06\u519b",
			"\u5efa\u6b66\u5c06\u519b", "\u6a2a\u91ce\u5c06\u519b", "\u626c\u6b66\u5c06\u519b",
			"\u5e73\u72c4\u5c06\u519b", "\u8361\u5bc7\u5c06\u519b", "\u7834\u864f\u5c06\u519b",
			"\u5f81\u4e1c\u5c06\u519b", "\u524d\u5c06\u519b", "\u9aa0\u9a91\u5c06\u519b",
			"\u8f85\u56fd\u5927\u5c06\u519b"};
	/**
	 * Its length bounds the pause cursor in keyPressed; the labels drawn come from pauseMenuItems,
	 * which holds the same five strings.
	 */
	private String[] pauseMenuChoices = {"\u7ee7\u7eed\u6e38\u620f", "\u4efb\u52a1\u63d0\u793a", "\u97f3\u91cf\u8bbe\u7f6e",
			"\u6e38\u620f\u5e2e\u52a9", "\u8fd4\u56de\u4e3b\u83dc\u5355"};

	/**
	 * Logo sequence painted in state 1; run advances its static state and its frame counter.
	 */
	private LogoScreen intro;

	/**
	 * Script started when Game.foes becomes empty; -1 means none is queued.
	 */
	private static byte victoryTaskId = -1;
	/**
	 * Which loading pass state 3 runs: 0 is the boot load, 1 loads a battle and 2 tears one down.
	 */
	private byte nextState;
	private boolean loaded;
	private int key = 9999;
	/**
	 * Last key seen outside the resume key of a suspended game.
	 */
	public static int lastKeyCode;
	/**
	 * True while the difficulty dialog is open over the cover menu.
	 */
	private boolean choosingDifficulty = false;
	private boolean showIntro = true;
	/**
	 * Loading percentage, raised by 5 per frame in state 3, so a full pass takes 20 frames; each
	 * loader runs on the frame whose new value matches its case.
	 */
	private byte loadProgress;
	/**
	 * Frames run since start, counted once per loop pass.
	 */
	private int frameCount;
	private String[] messageLines;
	/**
	 * Map cursor column and row in tiles. The handlers clamp them to the map and setCursor places
	 * them directly.
	 */
	private static int cursorCol = 0;
	private static int cursorRow = 0;
	/**
	 * Step counter shared by updateCombat and updateScriptedAttack; each returns it to 0 when its
	 * sequence ends.
	 */
	private byte actionStep;
	/**
	 * Counts banner frames: up to 20 for the round banner, up to 10 at the start of the enemy turn.
	 */
	private byte bannerTimer;
	/**
	 * True while the stats panel of selectedUnit is open in mode 0.
	 */
	private boolean showUnitInfo = false;
	/**
	 * Unit shown in the stats panel, either a hero or a foe found under the cursor.
	 */
	private Hero selectedUnit;
	private byte moveStep;
	/**
	 * Chooses between the two endings of the battle load; both load the gate and enter state 5.
	 */
	private boolean exitRequested = false;
	/**
	 * Labels drawn in the difficulty dialog, indexed 0 to 2 like Game.difficulty.
	 */
	private String[] difficultyNames = {"\u7b80\u5355", "\u666e\u901a", "\u56f0\u96be"};
	/**
	 * Cursor shared by the action menus, the hero preview and the item lists; entering the cover
	 * sets it to 1 when a save exists and 0 otherwise.
	 */
	private int selectedIndex;
	private boolean isItem;
	/**
	 * Receiver of a single-cell skill whose target is 4; other single-cell skills use enemy.
	 */
	private Hero allyTarget;
	/**
	 * Open task text page over the pause menu.
	 */
	private boolean showTaskPage;
	/**
	 * Open sound on/off dialog over the pause menu.
	 */
	private boolean showSoundDialog;
	private boolean itemSelected;
	/**
	 * Set once followCamera has computed its target and cleared when the pan arrives, so the
	 * target is computed only once per pan.
	 */
	private boolean cameraLocked;
	/**
	 * Text of the sound dialog, refreshed each time sound is toggled.
	 */
	private String soundText;
	/**
	 * Bounds of the first hintMenu slot, where the hero preview sprite is centred in state 4.
	 */
	private int[] hintRect;
	/**
	 * World-map selection: cursorX runs 0 to 3 and cursorY grows after it, and their sum is the
	 * gate.
	 */
	private int cursorY;
	private int cursorX;
	private int moveDistance;
	public boolean isAttack;
	/**
	 * Map centre when followCamera starts a pan; scrollToFocus pans back to it.
	 */
	private int focusX;
	private byte pendingEventId;
	/**
	 * Terrain code last read by getMoveCost.
	 */
	private int terrainCode;
	private int focusY;
	private Actor[] items;
	private int unitCount;
	private int sortKey;
	private Actor currentActor;
	/**
	 * Damage rolled once per scripted area attack.
	 */
	private short damage;
	/**
	 * Round counter shown in the round banner, compared with taskRound for round tasks and with
	 * Game.turnLimit in advanceTurn.
	 */
	private static short round = 0;
	/**
	 * Round at which roundTaskId starts; -1 when none is queued.
	 */
	private static short taskRound = -1;
	/**
	 * Script id run when round reaches taskRound; cleared to -1 as it starts.
	 */
	private static byte roundTaskId = -1;
	/**
	 * Set by the first call of showDialog or showText so later polls do not open the box again.
	 */
	private boolean dialogOpen;
	/**
	 * True while paint plays Game.effectAnimator at effectRow and effectCol; paint clears it and
	 * sets effectDone when the animation finishes.
	 */
	private boolean effectPlaying;
	/**
	 * Set by paint when an effect finishes; the two-phase script commands see it on their next
	 * call, do their work and clear it.
	 */
	private boolean effectDone;
	/**
	 * Tile of the script effect: row and column, turned into pixels by paint.
	 */
	private short effectRow;
	private short effectCol;
	/**
	 * Mode to restore when a target picker, skill list or scripted attack is left.
	 */
	private byte returnMode;
	private short pendingCol;
	private short pendingFromY;
	private byte pendingKind;
	/**
	 * roleId whose disappearance from Game.foes starts deadTaskId.
	 */
	private static int deadEnemyId = -1;
	private static byte deadTaskId;
	/**
	 * True while a death task waits; run checks every frame and clears it when the foe is gone.
	 */
	private static boolean deadEnemyPending;
	/**
	 * Track playing when the game was suspended, replayed on resume.
	 */
	private byte savedTrack;
	/**
	 * Keeps the round task from starting twice in one battle; cleared whenever a battle is loaded.
	 */
	private boolean roundTaskStarted;
	private int scrollY;
	/**
	 * Cell the hero left on its last move, so cancelling the post-move menu can put it back; -1 in
	 * either field skips the undo.
	 */
	private short moveFromRow;
	private short moveFromCol;
	/**
	 * While true, the back key on the hero preview screen does nothing.
	 */
	private static boolean backBlocked = false;
	private byte logoIndex;
	/**
	 * Set when the canvas is hidden; paint shows only the resume prompt and the next key resumes.
	 */
	private boolean suspended;
	/**
	 * Mode saved before a camera pan (mode 11) and restored when the pan ends.
	 */
	private byte prevMode;
	/**
	 * Two labels of the exit screen, loaded when exit is chosen and dropped when it is cancelled.
	 */
	private Image[] exitImages;
	/**
	 * Item ids sold by the shop of the current gate, set on entering the camp.
	 */
	private int[] shopItemIds;
	private int itemIndex;
	private byte itemTop;
	private byte itemRows;
	/**
	 * Most rows any list shows at once.
	 */
	private byte maxPageSize;
	private int itemWindowSize;
	private int itemSelectedId;
	private int itemMaxCount;
	/**
	 * Rows shown in the equipment candidate popup, up to 4, set by filterBag.
	 */
	private int equipCount;
	private int optionIndex;
	/**
	 * Ids of the potions in the bag, rebuilt by collectPotions each time the potion list opens or
	 * a potion is used.
	 */
	private int[] potionIds;
	/**
	 * Text and remaining paint count of the timed hint box; showMessage sets both.
	 */
	private static String messageText = null;
	private static int messageTimer = 0;
	/**
	 * Item2 entries the selected hero may equip, rebuilt by filterBag.
	 */
	private Vector equipCandidates;
	/**
	 * Ids of the non-empty bag slots, in slot order, rebuilt by collectBagItems.
	 */
	private byte[] bagItemIds;
	private String[] bagMessages;
	/**
	 * First visible line of the text page.
	 */
	private int textScroll;
	/**
	 * Lines that fit on one text page; longer texts scroll.
	 */
	private int textVisibleLines;
	/**
	 * Title drawn at the top of the text page.
	 */
	private String textTitle;
	/**
	 * Cursor of the potion and skill lists.
	 */
	private int listCursor;
	private int nameCursor;
	/**
	 * True while a tutorial step is active; it restricts the action menu and cancel.
	 */
	public static boolean tutorial = false;
	/**
	 * Set by an action handler when the current tutorial step's action is done; run then starts
	 * tutorialScriptId.
	 */
	private boolean tutorialStepDone;
	/**
	 * Picture and data of the insert page shown in state 13.
	 */
	private Image insertImage;
	private HeroData insertPage;
	private int tabIndex;

	/**
	 * Sets list-paging defaults, switches to full screen, initialises Game, leaves scripts idle
	 * and starts on the logo screen (state 1). The loop thread starts last, so every field above
	 * is already set when run first reads it.
	 */
	public Battle(GameMIDlet midlet) {
		String[] prompts = {"\u786e\u8ba4", "\u7ee7\u7eed", "\u662f\u5426\u5f00\u542f\u5f31\u8054\u7f51\u6a21\u5f0f"};
		isItem = false;
		showTaskPage = false;
		showSoundDialog = false;
		itemSelected = false;
		cameraLocked = false;
		isAttack = false;
		roundTaskStarted = false;
		suspended = false;
		listIndex = 0;
		itemTop = 0;
		itemRows = 5;
		maxPageSize = 5;
		itemWindowSize = 4;
		itemSelectedId = 0;
		itemMaxCount = 0;
		equipCount = 0;
		optionIndex = 0;
		// collectPotions replaces this array with the potions in the bag before the potion list
		// opens.
		potionIds = new int[]{55, 56, 55, 57, 58, 59, 55, 56, 57, 58, 59, 60};
		textScroll = 0;
		textVisibleLines = 14;
		listCursor = 0;
		nameCursor = -1;
		tutorialStepDone = false;
		Battle.midlet = midlet;
		// Full-screen mode lets paint use the whole display; paint still centres the fixed canvas
		// area inside it.
		setFullScreenMode(true);
		buttonMap = new ButtonMap();

		// The first round of a battle opens with the banner.
		Battle.showRoundBanner = true;
		nextState = 0;
		mode = 0;
		turnPhase = 0;

		// Game data is set up before the first frame; the boot load later runs Game.init again
		// with a fresh Game object.
		Game.init();
		// Scripts start idle so run goes straight to the logo logic.
		ScriptRunner.running = false;
		ScriptRunner.commandDone = true;
		intro = new LogoScreen(this);
		// The logo screen comes first; the intro object was created just above for it.
		state = 1;
		System.out.println("此时istb的值是：" + Game.gameOver);
		gameLoopRunning = true;

		// Starting the thread here means run may execute before the constructor's caller
		// continues.
		new Thread(this).start();
	}

	/**
	 * Clears the whole screen, then shifts the origin so the canvas area is centred: a 240x320
	 * canvas on a 240x400 screen is drawn 40 pixels down. After the current state's screen come
	 * the shared overlays, in the order dialog box, timed hint, script effect and red flash, so
	 * the flash covers everything; the last translate undoes the first.
	 */
	protected final void paint(Graphics g) {
		g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);

		g.translate((Game.screenWidth - Game.canvasWidth) / 2, (Game.screenHeight - Game.canvasHeight) / 2);
		g.setClip(0, 0, Game.canvasWidth, Game.canvasHeight);

		// While suspended only the resume prompt is drawn; this branch translates back itself
		// because its return skips the restore at the end.
		if (suspended) {
			g.setColor(0);
			g.fillRect(0, 0, Game.canvasWidth, Game.canvasHeight);
			g.setColor(0xffffff);
			UiGraphics.drawText(g, "按任意键继续", Game.canvasWidth >> 1, Game.canvasHeight >> 1, 0x21);
			g.translate((Game.canvasWidth - Game.screenWidth) / 2, (Game.canvasHeight - Game.screenHeight) / 2);
			g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
			return;
		}

		// Anchor values used below are Graphics flags: 0x11 (17) is HCENTER|TOP, 0x21 (33)
		// HCENTER|BOTTOM, 36 LEFT|BOTTOM, 40 RIGHT|BOTTOM, 20 TOP|LEFT and 3 HCENTER|VCENTER.
		switch (state) {
			case 0:
				// ask whether music should be turned on
				g.setColor(0);
				g.fillRect(0, 0, Game.canvasWidth, Game.canvasHeight);
				g.setColor(0xffffff);
				UiGraphics.drawText(g, "是否开启音乐？", Game.canvasWidth >> 1, Game.canvasHeight >> 1, 0x21);
				// The yes label sits at the bottom-left corner and the no label at the
				// bottom-right.
				UiGraphics.drawText(g, "是", 0, Game.canvasHeight, 36);
				UiGraphics.drawText(g, "否", Game.canvasWidth, Game.canvasHeight, 40);
				break;
			case 1:
				// The logo screen draws itself; run advances its timing.
				intro.paint(g);
				break;
			case 2:
				// These three views are exclusive. The logo shows while showCover is set, then the
				// difficulty dialog while choosingDifficulty is set, otherwise the cover button
				// animation.
				if (showCover) {
					g.drawImage(coverLogo, Game.canvasWidth >> 1, 0, 0x11);
				} else if (choosingDifficulty) {
					int centerX = Game.canvasWidth >> 1;
					int centerY = Game.canvasHeight >> 1;
					difficultyMenu.setX(centerX);
					difficultyMenu.setY(centerY);
					difficultyMenu.paint(g);
					// update after paint advances the animation one frame per paint call, as for
					// every animator drawn here.
					difficultyMenu.update();

					// Only the three names are labelled; bounds 3 and 4 hold the soft-key frames
					// drawn below.
					for (int index = 0; index < 3; index++) {
						int[] rect = difficultyMenu.getBounds(index);
						g.setColor(0xffffff);
						UiGraphics.drawText(g, difficultyNames[index], rect[0] + rect[2] / 2, rect[1] + 3, 0x11);
					}

					// softKeyImage is a strip of three equal-width frames. The right key uses the
					// middle third and the left key the first third. For a width of 90, the middle
					// frame starts at x=30.
					int[] rightRect = difficultyMenu.getBounds(4);
					g.drawRegion(softKeyImage, softKeyImage.getWidth() / 3, 0, softKeyImage.getWidth() / 3,
							softKeyImage.getHeight(), 0, rightRect[0], rightRect[1], 20);

					int[] leftRect = difficultyMenu.getBounds(3);
					g.drawRegion(softKeyImage, 0, 0, softKeyImage.getWidth() / 3, softKeyImage.getHeight(),
							0, leftRect[0], leftRect[1], 20);
				} else {
					coverButton.paint(g);
					coverButton.update();
				}
				break;
			case 3:
				// nextState 0 is the boot load, before the loading images exist, so it shows a
				// bare percentage; the battle and teardown loads use the drawn bar.
				switch (nextState) {
					case 0:
						g.setColor(0);
						g.fillRect(0, 0, Game.canvasWidth, Game.canvasHeight);
						g.setColor(0xffffff);
						g.drawString(loadProgress + "%",
								Game.canvasWidth >> 1, Game.canvasHeight - 30, 0x11);
						break;
					case 1:
					case 2:
						drawLoading(g, loadProgress);
						break;
				}
				break;
			case 4:
				g.setColor(0);
				g.fillRect(0, 0, Game.canvasWidth, Game.canvasHeight);
				if (hintMenu == null) {
					break;
				}
				hintMenu.paint(g);
				hintMenu.update();

				// The hero picked with the left and right keys is centred in hintRect, the first
				// hintMenu slot.
				Game.heroes[selectedIndex].sprite.setPosition(hintRect[0] + hintRect[2] / 2,
						hintRect[1] + hintRect[3] / 2);
				Game.heroes[selectedIndex].sprite.paint(g);
				Game.heroes[selectedIndex].sprite.update();
				break;
			case 5:
				// Drawing order gives the layering: map, move or AI ranges, units sorted by y,
				// then the overlay for the current mode.
				Game.map.paint(g);
				if (mode == 2)
					drawMoveRange(g);
				// On the enemy turn the AI's ranges are drawn only while a foe is acting
				// (enemyStep 1).
				if (mode == 8) {
					switch (enemyStep) {
						case 1:
							enemyAi.drawRanges(g, this);
							break;
					}
				}
				drawActors(g);
				g.setColor(0);
				switch (mode) {
					case 0:
						if (!showRoundBanner) {
							drawCursor(g);
							drawUnitInfo(g);
							// The panel reads selectedUnit, set when the inspect key found a unit
							// under the cursor.
							if (showUnitInfo) {
								statsPanel.paint(g);
								statsPanel.update();

								int[] titleRect = statsPanel.getBounds(0);
								g.setColor(0xffff00);
								UiGraphics.drawText(g, "属      性", titleRect[0] + titleRect[2] / 2,
										titleRect[1] + titleRect[3], 0x21);

								g.setColor(0x7fff00);
								int[] nameRect = statsPanel.getBounds(1);
								UiGraphics.drawText(g, selectedUnit.name, nameRect[0] + nameRect[2] / 2,
										nameRect[1] + nameRect[3], 0x21);

								int[] typeRect = statsPanel.getBounds(2);
								UiGraphics.drawText(g, Game.gameData.troopNames[selectedUnit.kind],
										typeRect[0] + typeRect[2] / 2, typeRect[1] + typeRect[3], 0x21);

								int[] rankRect = statsPanel.getBounds(3);
								UiGraphics.drawText(g, generalTitles[selectedUnit.rank],
										rankRect[0] + rankRect[2] / 2, rankRect[1] + rankRect[3], 0x21);

								int[] hpRect = statsPanel.getBounds(4);
								UiGraphics.drawText(g,
										"血量:" + selectedUnit.hp + "/" +
												selectedUnit.maxHp,
										hpRect[0] + hpRect[2] / 2, hpRect[1] + hpRect[3], 0x21);

								int[] strengthRect = statsPanel.getBounds(5);
								UiGraphics.drawText(g, "力量:" + selectedUnit.attack,
										strengthRect[0] + strengthRect[2] / 2, strengthRect[1] + strengthRect[3], 0x21);

								int[] staminaRect = statsPanel.getBounds(6);
								UiGraphics.drawText(g, "体力:" + selectedUnit.defense,
										staminaRect[0] + staminaRect[2] / 2, staminaRect[1] + staminaRect[3], 0x21);

								int[] spRect = statsPanel.getBounds(7);
								UiGraphics.drawText(g,
										"技力:" + selectedUnit.mp + "/" +
												selectedUnit.maxMp,
										spRect[0] + spRect[2] / 2, spRect[1] + spRect[3], 0x21);

								int[] intelligenceRect = statsPanel.getBounds(8);
								UiGraphics.drawText(g,
										"智力:" + selectedUnit.magic,
										intelligenceRect[0] + intelligenceRect[2] / 2,
										intelligenceRect[1] + intelligenceRect[3], 0x21);

								int[] spiritRect = statsPanel.getBounds(9);
								UiGraphics.drawText(g, "精神:" + selectedUnit.spirit,
										spiritRect[0] + spiritRect[2] / 2, spiritRect[1] + spiritRect[3], 0x21);

								int[] iconRect = statsPanel.getBounds(10);
								if (unitPortrait != null) {
									unitPortrait.setX(iconRect[0] + iconRect[2] / 2);
									unitPortrait.setY(iconRect[1] + iconRect[3]);
									unitPortrait.paint(g);
									unitPortrait.update();
								}
								g.setColor(0xcc44);
								int[] itemsRect = statsPanel.getBounds(11);
								// A null name is drawn as "null".
								UiGraphics.drawText(g,
										Game.gameData.items[selectedUnit.weapon].name +
												"  " + Game.gameData.items[selectedUnit.armorId].name,
										itemsRect[0] + itemsRect[2] / 2, itemsRect[1] + itemsRect[3], 0x21);
							}
						} else if (!ScriptRunner.running && ScriptRunner.commandDone) {
							// intro banner showing the current round number, then a second banner
							if (bannerTimer < 10) {
								g.setFont(Game.smallFont);
								dialogBox.drawFrame(g, 0, Game.canvasHeight >> 1, Game.canvasWidth, 50);
								g.drawImage(icons[2], Game.canvasWidth / 2 - 15,
										Game.canvasHeight / 2 + 17, 0x11);
								UiGraphics.drawNumber(g, round, Game.canvasWidth / 2 + 35,
										Game.canvasHeight / 2 + 18, numberImage, 11, 13, 0x11);
								// bannerTimer rises once per paint call, so the round banner lasts
								// ten paints and the second banner ten more.
								bannerTimer++;
							} else if (bannerTimer < 20 && bannerTimer >= 10) {
								g.setFont(Game.smallFont);
								dialogBox.drawFrame(g, 0, Game.canvasHeight >> 1, Game.canvasWidth, 50);
								g.drawImage(icons[0], Game.canvasWidth >> 1,
										Game.canvasHeight / 2 + 17, 0x11);
								bannerTimer++;
							} else {
								// At 20 the banner ends and cursor keys work again in mode 0.
								bannerTimer = 0;
								showRoundBanner = false;
							}
						}
						break;
					case 1:
						actionMenu.paint(g);
						actionMenu.update();
						break;
					case 2:
						drawUnitInfo(g);
						drawCursor(g);
						break;
					case 4:
						// The post-move menu is hidden once the hero has acted.
						if (!hero.acted) {
							actionMenu.paint(g);
							actionMenu.update();
						}
						break;
					case 5:
						drawAttackRange(g);
						drawCursor(g);
						drawUnitInfo(g);
						break;
					case 6:
						// Combat is stepped from paint, one step per paint call; updateCombat
						// takes the Graphics because it also draws the skill effect.
						updateCombat(g);
						break;
					case 7:
						// While run calls endAction in mode 7, paint calls startEnemyTurn, which
						// waits until endAction has set enemyTurn.
						startEnemyTurn(g);
						break;
					case 9:
						drawPauseMenu(g);
						break;
					case 10:
						// The scripted area attack is also stepped from paint for the same reason
						// as combat.
						updateScriptedAttack(g);
						break;
					case 12:
						// Defeat notice; any key in mode 12 returns to the menu.
						g.setFont(Game.smallFont);
						g.drawImage(tipBoxImage, Game.canvasWidth >> 1,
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
						// Potion and skill lists share the same paging layout.
						drawPotionList(g);
						break;
					case 14:
						drawSkillList(g);
						break;
					case 16:
						// Confirm box for returning to the main menu, with soft keys below its
						// corners.
						g.drawImage(tipBoxImage, Game.canvasWidth >> 1, Game.canvasHeight >> 1, 3);
						g.setColor(0xFFFF00);
						UiGraphics.drawText(g, "提 示", Game.canvasWidth >> 1, (Game.canvasHeight >> 1) - 25, 33);
						g.setColor(0xFFFF00);
						UiGraphics.drawText(g, "确定返回主菜单？", Game.canvasWidth >> 1, Game.canvasHeight >> 1, 33);
						// Shift binds after subtraction, so x is (canvasWidth - boxWidth) >> 1,
						// the box's left edge: a 240-wide canvas and a 200-wide box give 20 here
						// and (240 + 200) >> 1 = 220 for the right key.
						g.drawRegion(softKeyImage, 0, 0, softKeyImage.getWidth() / 3, softKeyImage.getHeight(), 0,
								Game.canvasWidth - tipBoxImage.getWidth() >> 1,
								(Game.canvasHeight) / 2 + tipBoxImage.getHeight() / 2, 36);
						g.drawRegion(softKeyImage, softKeyImage.getWidth() / 3, 0, softKeyImage.getWidth() / 3,
								softKeyImage.getHeight(), 0, Game.canvasWidth + tipBoxImage.getWidth() >> 1,
								(Game.canvasHeight) / 2 + tipBoxImage.getHeight() / 2, 40);
						break;
					case 19:
						// Score submission UI, entered from pause item 4.
						DisplayConfig.getInstance().paint(g);
						break;
				}
				break;
			case 6:
				// Exit confirm screen; its labels were loaded when exit was chosen.
				g.setColor(0);
				g.fillRect(0, 0, Game.canvasWidth, Game.canvasHeight);
				g.setColor(0xffffff);
				g.setFont(Game.smallFont);
				g.drawString("确认退出?", Game.canvasWidth >> 1, Game.canvasHeight >> 1, 0x21);
				g.drawImage(exitImages[0], 0, Game.canvasHeight, 36);
				g.drawImage(exitImages[1], Game.canvasWidth, Game.canvasHeight, 40);
				break;
			case 8: {
				g.setColor(0);
				g.fillRect(0, 0, Game.canvasWidth, Game.canvasHeight);
				if (hintMenu == null) {
					break;
				}
				hintMenu.paint(g);
				hintMenu.update();
				int[] rect = hintMenu.getBounds(selectedIndex);
				g.drawImage(null, rect[0], rect[1], 0);
				break;
			}
			case 9:
			case 11:
				// Help and about pages share drawTextPage.
				drawTextPage(g);
				break;
			case 10:
				// Settings screen: one sound line toggled by the fire keys.
				g.drawImage(coverButtonImages[0], 0, 0, 0);
				g.setFont(Game.smallFont);
				g.setColor(0xffffff);
				UiGraphics.drawTextLine(g, "游戏设置", Game.canvasWidth >> 1, 10, 0x11);
				g.drawRegion(softKeyImage, 0, 0, softKeyImage.getWidth() / 3, softKeyImage.getHeight(), 0, 11, 304,
						36);
				g.drawRegion(softKeyImage, softKeyImage.getWidth() / 3, 0, softKeyImage.getWidth() / 3,
						softKeyImage.getHeight(), 0, 217, 304, 40);
				// soundOn 0 is shown as sound off. Any other value is shown as on.
				if (music.soundOn == 0) {
					UiGraphics.drawTextLine(g, "声音  关", Game.canvasWidth >> 1, 100, 0x21);
				} else {
					UiGraphics.drawTextLine(g, "声音  开", Game.canvasWidth >> 1, 100, 0x21);
				}
				break;
			case 12:
				// Plain background only.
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
					// textStyle picks the text style: 0 is white over the space below the picture, 1 is
					// black over half the screen. Other values show only the picture.
					if (insertPage.textStyle == 0) {
						g.setColor(0xffffff);
						UiGraphics.drawWrappedScrolling(g, insertPage.text, 0, insertImage.getHeight() + 10,
								Game.canvasWidth - 10, Game.canvasHeight - insertImage.getHeight() - 30);
					} else if (insertPage.textStyle == 1) {
						g.setColor(0x000000);
						UiGraphics.drawWrappedScrolling(g, insertPage.text, 0, insertImage.getHeight() + 10,
								Game.canvasWidth - 10, Game.canvasHeight >> 1);
					}
				}
				break;
			case 14:
				drawShopPanels(g);
				break;
			case 15:
				state = 15;
				// The network client is set up and updated every paint call while state 15 lasts.
				NetClient.getInstance().init(Game.canvasWidth, Game.canvasHeight, Font.getDefaultFont());
				NetClient.getInstance();
				// -6 and -7 are the soft keys, 50 and 56 the key codes of digits 2 and 8.
				NetClient.setKeyCodes(-6, -7, 50, 56);
				NetClient.getInstance().update();
				if (!Game.gameOver) {
					NetClient.getInstance().paint(g);
					NetClient.getInstance();
					if (NetClient.isFinished()) {
						Game.gameOver = true;
						// The camp sets nextState to 1 before it enters state 15, so the loading
						// screen entered here runs the battle load.
						enterState(15, 3);
						System.out.println("此时istb的值是：" + Game.gameOver);
					}
				}
				break;
			case 16:
			case 17:
				DisplayConfig.getInstance().paint(g);
				// enterState(5, 2) releases the battle-screen resources on the way back to the
				// cover.
				if (DisplayConfig.getInstance().isFinished()) {
					enterState(5, 2);
				}
				break;
			case 18:
				System.out.println("draw--State_WW");
				DisplayConfig.getInstance().paint(g);
				if (DisplayConfig.getInstance().isFinished()) {
					// Assigned directly: nextState is still 0 from the constructor, so state 3
					// shows only a percentage and needs no loading images.
					state = 3;
				}
				break;
		}

		// The dialog box is drawn over every screen, including cutscene text during scripts.
		if (dialogBox != null) {
			dialogBox.paint(g);
		}

		// timed hint box
		if (messageText != null) {
			// messageTimer is a countdown in paint calls. A value of 30 shows the hint 30 times,
			// and the next paint clears both fields.
			if (messageTimer > 0) {
				g.drawImage(tipBoxImage, Game.canvasWidth >> 1, Game.canvasHeight >> 1, 3);
				g.setColor(0xffff00);
				UiGraphics.drawText(g, "提 示", Game.canvasWidth >> 1, (Game.canvasHeight >> 1) - 25, 0x21);
				g.setColor(0xffff00);
				UiGraphics.drawText(g, messageText, Game.canvasWidth >> 1, Game.canvasHeight >> 1, 0x21);
				messageTimer--;
			} else {
				messageTimer = 0;
				messageText = null;
			}
		}
		// effectCol gives the column and effectRow the row. With tileWidth 24, effectCol 3 and offsetX
		// 10, x = 72 + 12 - 10 = 74.
		if (effectPlaying) {
			Game.effectAnimator.setX(
					effectCol * Game.tileWidth + Game.tileWidth / 2 - Game.map.offsetX);
			Game.effectAnimator.setY(
					effectRow * Game.tileWidth + Game.tileWidth / 2 - Game.map.offsetY);
			Game.effectAnimator.paint(g);
			Game.effectAnimator.update();
			if (Game.effectAnimator.isFinished()) {
				// Rewinding to frame 0 makes the next effect start from its beginning.
				// effectDone takes over from effectPlaying.
				effectPlaying = false;
				effectDone = true;
				Game.effectAnimator.setFrame(0);
			}
		}
		// red screen flash over three frames
		if(Game.flashing){
			// The phase comes from Game.flashFrame, which is not reset here. The flash ends on
			// the first frame whose counter mod 3 is 2, so it can last fewer than three frames.
			if(Game.flashFrame%3==0) {
			// The fill covers a fixed 240x320 area in canvas coordinates, not the canvas size.
			g.setColor(0xFF0000);
			g.fillRect(0, 0, 240, 320);
			} else if ( Game.flashFrame%3==1) {
			g.setColor(0x000000);
			g.fillRect(0, 0,  240, 320);
			} else if ( Game.flashFrame%3==2) {
			g.setColor(0xFF0000);
			g.fillRect(0, 0, 240, 320);
			Game.flashing = false;
			}
			Game.flashFrame++;
		}
		// Undoes the centring translate so the next paint starts from the screen origin.
		g.translate((Game.canvasWidth - Game.screenWidth) / 2, (Game.canvasHeight - Game.screenHeight) / 2);
		g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
	}


	private Image scrollThumbImage;
	private Image attackIcon;
	private int pressedKey = 9999;
	private int scriptWaitFrames;
	private int returnState;
	private int cameraTargetY;
	private int cameraTargetX;
	public static boolean objectiveDone;
	private int tutorialScriptId;
	private int cameraSteps;
	

	/**
	 * Frame loop. Each pass either runs game logic, when no script is active, or steps the script;
	 * then it counts the frame, ticks the script wait, requests a repaint and sleeps out the
	 * frame. Game logic first checks the battle screen's scripted triggers in the order round
	 * task, tutorial, victory and enemy death, then advances the current state. An
	 * InterruptedException from the sleep is printed and the loop carries on.
	 */
	public final void run() {
		// Game Loop
		while (gameLoopRunning)
			try {
				long startTime = System.currentTimeMillis();
				Battle battle = this;
				if (!ScriptRunner.running) {

					// Scripted triggers are checked only on the battle screen.
					if (state == 5) {
						// 剧情加载
						if (round == taskRound && !battle.roundTaskStarted && roundTaskId != -1) {
							// 打印场景ID：
							System.out.println("obj_huihe=" + taskRound + "obj_taskId=" + roundTaskId);
							// 执行完这个shceme 之后roundTaskId=-1;
							battle.scriptRunner.initScript(roundTaskId);
							// Cleared before the script starts so this trigger fires only once;
							// roundTaskStarted keeps it from firing again.
							roundTaskId = -1;
							taskRound = -1;
							ScriptRunner.running = true;
							ScriptRunner.commandDone = true;
							battle.roundTaskStarted = true;
						}
						// The tutorial script starts only after an action handler has set
						// tutorialStepDone for the current tutorialStep.
						if (tutorial && Game.tutorialEnabled && battle.tutorialStepDone) {
							// tutorialScriptId of -1 means no script is queued; the hero must have
							// stopped moving first.
							if (battle.tutorialScriptId != -1 && !battle.hero.moving) {
								battle.scriptRunner.initScript((byte) battle.tutorialScriptId);
								battle.tutorialStepDone = false;
								tutorial = false;
								battle.tutorialScriptId = -1;
								ScriptRunner.running = true;
								ScriptRunner.commandDone = true;
							}
						}
						// Victory starts once, when the last foe is gone, and switches to music
						// track 3.
						if (Game.foes.length == 0 && victoryTaskId != -1) {
							battle.scriptRunner.initScript(victoryTaskId);
							music.close();
							music.play(3);
							victoryTaskId = -1;
							ScriptRunner.running = true;
							ScriptRunner.commandDone = true;
                        }
                        
						// The death script waits until no foe's roleId equals deadEnemyId;
						// until then the flag stays set and is checked again every frame.
						if (deadEnemyPending) {
							// targetGone stays true unless a foe still carries deadEnemyId.
							boolean targetGone = true;
                            for (int k = 0; k < Game.foes.length; k++) {
                                if (Game.foes[k].roleId == deadEnemyId) {
                                    targetGone = false;
                                    break;
                                }
                            }

							if (targetGone) {
                               System.out.println("ifDeadEnemyId:" + deadEnemyId + "ifDeadTaskId:" + deadTaskId);
								battle.scriptRunner.initScript(deadTaskId);
								deadEnemyId = -1;
								ScriptRunner.running = true;
								ScriptRunner.commandDone = true;
								deadEnemyPending = false;
							}
						}
					}
//                  游戏逻辑模块
					switch (state) {
						// Logo timing: logo state 0 holds 10 frames, 2 holds 20, 3 holds 38 and 5
						// holds 30 before moving on; state 1 waits for keyPressed.
						case 1: {
							LogoScreen anim = battle.intro;
							switch (LogoScreen.state) {
								case 0:
									if (anim.frameCounter < 10) {
										anim.frameCounter++;
									} else {
										LogoScreen.state = 1;
										anim.frameCounter = 0;
									}
									break;
								case 2:
									if (anim.frameCounter < 20) {
										anim.frameCounter++;
									} else {
										LogoScreen.state = 3;
										anim.frameCounter = 0;
									}
									break;
								case 3:
									if (anim.frameCounter < 38) {
										anim.frameCounter++;
									} else {
										LogoScreen.state = 4;
										anim.frameCounter = 0;
									}
									break;
								case 4:
									if (anim.frameCounter < 20) {
										// frameCounter was reset to 0 on the way into logo state
										// 4, so this runs on its first frame; enterState(1, 18)
										// leaves state 1, so it runs once.
										anim.owner.enterState(1, 18);
									}
									break;
								case 5:
									if (anim.frameCounter < 30) {
										anim.frameCounter++;
									} else {
										LogoScreen.state = 4;
										anim.frameCounter = 0;
									}
							}
							break;
						}
						// Loading passes, chosen by nextState: 0 boot, 1 battle, 2 teardown.
						case 3:
							Battle self = battle;
							switch (battle.nextState) {
								case 0:
									// Each pass runs 20 frames; the inner switch acts only on the
									// frame whose new value matches a case.
									if (self.loadProgress < 100) {
										self.loadProgress += 5;
										switch (self.loadProgress) {
											case 5:
												// font和字符
												MatrixFont.getInstance().load("font");
												// Holds equipment candidates for filterBag from then
												// on.
												Battle.this.equipCandidates = new Vector();
												break;

											case 15:
												// A new touch map, Game object and Game.init replace
												// the ones made by the constructor.
												buttonMap = new ButtonMap();
												gameData = new Game();
												Game.init();
												break;
											case 45:
												// Movement and path vectors exist from here on; the
												// move handlers fill them.
												self.moveCells = new Vector();
												Battle.movePath = new Vector();
												// Starts with room for 5 cells and grows by 2 at a
												// time.
												self.attackCells = new Vector(5, 2);

												break;
											case 55:
												// The shared UI images are loaded once and kept for
												// the whole run.
												self.tipBoxImage = UiGraphics.loadImage("/uisp/b0.png");
												self.listBoxImage = UiGraphics.loadImage("/uisp/b1.png");
												self.menuCursorImage = UiGraphics.loadImage("/uisp/b2.png");
												self.softKeyImage = UiGraphics.loadImage("/uisp/b3.png");

												self.textPageImage = UiGraphics.loadImage("/uisp/help0.png");
												self.scrollThumbImage = UiGraphics.loadImage("/uisp/help1.png");

												break;

											case 85:
												// The script runner is created last, after the data
												// it reads.
												self.scriptRunner = new ScriptRunner(self);
												break;
										}
									} else {
										// Leaving for the cover; enterState releases the loading
										// images and plays track 0.
										self.enterState(3, 2);
										self.loadProgress = 0;
									}
									break;
								case 1:
									if (self.loadProgress < 100) {
										self.loadProgress += 5;
										switch (self.loadProgress) {
											case 5:
												// EnemyAi 敌人人工智能
												Battle.this.enemyAi = new EnemyAi();
												break;
											case 10:
												// DialogBox 对话框
												Battle.this.dialogBox = new DialogBox(self);
												break;
											case 15:
												// Background picture for the hero selection screens.
												self.background = UiGraphics.loadImage("/select.png");
												break;

											case 55:
												// Digit strips for the unit bars and the round
												// banner.
												self.mpNumberImage = UiGraphics.loadImage("/ui/num1.png");
												self.hpNumberImage = UiGraphics.loadImage("/ui/num2.png");
												self.numberImage = UiGraphics.loadImage("/ui/num3.png");
												break;

										}
										// This break leaves the nextState switch, so the music
										// lines after the if chain run only on the frame loading
										// ends.
										break;
									} else if (!self.exitRequested) {
										self.returnState = state;
										state = 4;
										mode = 0;
										self.loadProgress = 0;
										// enterGate clears ScriptRunner.running; setting it again
										// below makes the gate's script start on the next frame.
										self.enterGate(turnPhase);
										// enterState(3, 5) resets round and the task triggers,
										// loads the battle UI and starts track 1.
										self.enterState(3, 5);
										self.roundTaskStarted = false;
										battle.deadEnemyPending = false;
										ScriptRunner.running = true;
									} else {
										self.enterGate(turnPhase);
										self.enterState(3, 5);
										mode = 0;
										self.loadProgress = 0;
										self.roundTaskStarted = false;
										battle.deadEnemyPending = false;
										ScriptRunner.running = true;

									}

									// Track 1 is restarted once more after enterState has started
									// it.
									Battle.music.close();
									System.out.println("播放音乐1");
									Battle.music.play(1);
									break;
								case 2:
									if (self.loadProgress < 100) {
										self.loadProgress += 5;
										switch (self.loadProgress) {
										}
									} else {
										self.loadProgress = 0;
										// After 20 empty frames the battle is torn down and the
										// cover shown.
										self.resetBattle();
									}
									break;
							}
							break;
						case 5:
							switch (mode) {
								// Mode 3 walks the hero one update per frame along its path.
								case 3:
									battle.hero.updateMove();
									break;
								case 7:
									// Mode 7 ends the current action each frame until a new mode
									// is chosen.
									battle.endAction();
									break;
								case 8:
									// Mode 8 runs the enemy turn state machine.
									battle.updateEnemyTurn();
									break;

								case 11:

									// 目标相机 X/Y，相机移动步数
									battle.followCamera(battle.scrollTargetX, battle.scrollTargetY, battle.scrollSpeed);
									break;

							}
						// Case 5 falls through to here; default does nothing.
						default:
							break;
					}
				} else {
					// A finished command lets the runner step to the next one; an unfinished
					// command is dispatched again so it can poll its condition.
					if (ScriptRunner.commandDone) {
						battle.scriptRunner.step();
					} else {
						battle.scriptRunner.dispatch();
					}

					if (battle.dialogBox != null) {
						// The dialog box ticks only while a script runs.
						battle.dialogBox.tick();
					}
				}

				battle.frameCount++;
				// scriptWaitFrames counts run passes, not paints.
				if (battle.scriptWait) {
					Battle self = battle;
					// A scriptWaitFrames of -1 keeps scriptWait on indefinitely; otherwise it counts down
					// to zero and then clears scriptWait.
					if (battle.scriptWaitFrames != -1) {
						if (self.scriptWaitFrames > 0) {
							self.scriptWaitFrames--;
						} else {
							self.scriptWait = false;

						}
					}
				}

				// repaint only queues the paint; it runs on the event thread.
				this.repaint();
				long elapsed = System.currentTimeMillis() - startTime;
				// Game.frameMillis is the frame period in milliseconds. Sleep only for what is left of
				// it, e.g. frameMillis 80 with 30 ms of work sleeps 50; a slow frame does not sleep.
				if (elapsed < Game.frameMillis) {
					// Game.frameMillis minus the work time keeps frames evenly spaced.
					Thread.sleep(Game.frameMillis - elapsed);
				}
			} catch (InterruptedException e) {
				// The loop continues after an interrupt; only gameLoopRunning ends it.
				e.printStackTrace();
			}
	}

	/**
	 * Touch input becomes key input: the button under the point is sent to keyPressed and
	 * remembered so pointerReleased releases the same key even if the finger moved.
	 */
	protected final void pointerPressed(int x, int y) {
		System.out.println("触摸屏");
		keyPressed(buttonMap.getButtonAt(x, y));
		this.pressedKey = buttonMap.getButtonAt(x, y);
	}

	/**
	 * 9999 marks that no touch key is held.
	 */
	protected final void pointerReleased(int x, int y) {
		this.keyReleased(this.pressedKey);
		this.pressedKey = 9999;
	}




	private boolean threadRunning;
	private short lerpProgress;
	private short lerpTime;
	public static boolean gameStarted = false;
	public Vector dialogQueue;
	public Vector effectQueue;
	private Image backgroundImage;
	private static Game game;
	private DialogBox cutscene;
	private Animator mainMenu;
	private Animator bgBar;
	private Animator campMenu;
	private LogoScreen logoScreen;
	/**
	 * The cover logo shows first in state 2 until any key hides it.
	 */
	private boolean showCover = true;
	/**
	 * Set when a gate is chosen from the world map.
	 */
	private boolean fromWorldMap = false;
	/**
	 * Only its length is used, to wrap the difficulty cursor; the drawn names come from
	 * difficultyNames.
	 */
	private String[] difficultyChoices = { "简单", "普通", "困难" };
	/**
	 * Cursor of the cover menu, the difficulty dialog and the pause menu, separate from
	 * selectedIndex.
	 */
	private int selectIndex;
	private boolean isMenu;
	/**
	 * Open help page over the pause menu.
	 */
	private boolean showHelpPage;
	private boolean uploadPending;
	private int[] mapData;
	/**
	 * While true, mode 0 ignores every key.
	 */
	private boolean cursorBlocked;
	private boolean gamePaused;
	private int[] shopItems;
	/**
	 * Camp tab-bar cursor: 0 to 2 open pages 1 to 3 and 3 enters battle.
	 */
	private byte campCursor;
	/**
	 * Open camp page: 0 tab bar, 1 shop, 2 bag, 3 equipment.
	 */
	private byte campTab;
	private byte visibleRows;
	private byte maxVisibleRows;
	private int equipFrame;
	/**
	 * Selection in the shop or bag list.
	 */
	private int listIndex;
	/**
	 * yes/no choice (0 yes, 1 no) or index into equipCandidates.
	 */
	private int choiceIndex;
	/**
	 * 0 while browsing a camp page, 1 while its confirm or candidate popup is open.
	 */
	private int subState;
	private int heroIndex;
	private byte[] bagItems;
	public static boolean hidden = false;
	private int insertPageIndex;

	/**
	 * A suspended game spends the first key only on resuming, so lastKeyCode is not updated for it. While a
	 * script runs, every key only skips the cutscene, and the state dispatch below is never
	 * reached.
	 */
	public final void keyPressed(int keyCode) {
		if (suspended) {
			suspended = false;
			resumeGame();
			return;
		}
		lastKeyCode = keyCode;
		if (ScriptRunner.running) {
			if (dialogBox != null) {
				dialogBox.update();
			}
			return;
		}

		// Key codes: -1 to -4 are up, down, left and right, -5 is fire, -6 and -7 the soft keys;
		// KEY_NUM2, 4, 5, 6 and 8 mirror them.
		switch (state) {
		case 0:
			// Either choice replaces music with a new MusicPlayer. Code -7 leaves sound off
			// (soundOn 0), and the select keys turn it on and start track 0.
			switch (keyCode) {
			case -7:
				(music = new MusicPlayer()).soundOn = 0;
				return;
			case -6:
			case -5:
			// KEY_NUM5 acts as fire on every screen below.
			case KEY_NUM5:
				(music = new MusicPlayer()).soundOn = 1;
				music.play(0);
				music.resume();
				return;
			default:
				return;
			}

		// Only logo state 1 takes keys: -7 leaves sound off and -6 turns it on with track 5; both
		// move the logo on to state 2.
		case 1:
			if (LogoScreen.state == 1) {
				switch (keyCode) {
				case -7:
					(music = new MusicPlayer()).soundOn = 0;
					LogoScreen.state = 2;
					intro.frameCounter = 0;
					return;
				case -6:
					(music = new MusicPlayer()).soundOn = 1;
					music.play(5);
					LogoScreen.state = 2;
					intro.frameCounter = 0;
					return;
				default:
					return;
				}
			}
			return;

		// The first key on the cover only hides the logo.
		case 2:
			if (showCover) {
				showCover = false;
				coverLogo = null;
				return;
			}
			// difficulty selection before a new game
			if (choosingDifficulty) {
				switch (keyCode) {
				// -7 closes the dialog back to the cover menu with the first item selected.
				case -7:
					choosingDifficulty = false;
					selectIndex = 0;
					break;
				case -5:
				case KEY_NUM5:
					System.out.println("新游戏");
					// New game: Game.init resets the data, turnPhase goes to 0, the first insert
					// page opens (state 13), and the chosen difficulty is applied.
					Game.init();
					turnPhase = 0;
					showInsertPage(0);
					Game.difficulty = (byte) selectIndex;
					Game.applyDifficulty();
					choosingDifficulty = false;
					selectIndex = 0;
					break;
				case -2:
				case KEY_NUM8:
					// Wraps over difficultyChoices, for example with three levels: 2 goes down to 0 and 0 goes
					// up to 2. The animator frame follows the index.
					if (selectIndex < difficultyChoices.length - 1) {
						selectIndex++;
					} else {
						selectIndex = 0;
					}
					difficultyMenu.setFrame(selectIndex);
					break;
				case -1:
				case KEY_NUM2:
					if (selectIndex > 0) {
						selectIndex--;
					} else {
						selectIndex = difficultyChoices.length - 1;
					}
					difficultyMenu.setFrame(selectIndex);
					break;
				default:
					break;
				}
				return;
			}

			// Cover menu items by selectIndex: 0 new game, 1 continue, 2 portal, 3 leaderboard, 4
			// more games, 5 settings, 6 help, 7 about, 8 exit.
			switch (keyCode) {
			case -5:
			case KEY_NUM5:
				switch (selectIndex) {
				case 0:
					// An existing save is loaded even for a new game, so settings such as
					// difficultyEnabled come from it.
					if (hasSaveRecord(Game.recordStore, Game.gameTag)) {
						loadGame(Game.recordStore, Game.gameTag);
						System.out.println("此时istb的值是：" + Game.gameOver);
					}
					if (Game.difficultyEnabled) {
						choosingDifficulty = true;
						selectIndex = 0;
						break;
					}
					// Without the difficulty dialog, item 0 goes to state 12 with track 2.
					state = 12;
					music.close();
					music.play(2);
					selectIndex = 0;
					break;
				case 1:
					System.out.println("此时istb的值是：" + Game.gameOver);
					// Continue does nothing without a save record.
					if (hasSaveRecord(Game.recordStore, Game.gameTag)) {
						System.out.println("继续游戏");
						loadGame(Game.recordStore, Game.gameTag);
						// Continuing goes straight to the camp with the loaded turnPhase.
						enterState(2, 14);
						ScriptRunner.running = false;
						selectIndex = 0;
					}
					break;
				case 2:
					// A ConnectionNotFoundException from the platform request is printed and the
					// cover stays.
					try {
						midlet.platformRequest(Game.portalUrl);
					} catch (ConnectionNotFoundException e) {
						e.printStackTrace();
					}
					break;
				case 3:
					// The leaderboard and more-games screens are driven by DisplayConfig until it
					// reports finished.
					DisplayConfig.getInstance().openLeaderboard();
					state = 17;
					break;
				case 4:
					DisplayConfig.getInstance().openMoreGames();
					state = 16;
					break;
				case 5:
					// Settings screen, left with -7.
					state = 10;
					break;
				case 6:
					// helps[0] and helps[1] are the help and about pages; the loading screen takes
					// its tips from index 2 on.
					setTextPage(Game.gameData.helps[0], "游戏帮助");
					state = 9;
					break;
				case 7:
					setTextPage(Game.gameData.helps[1], "游戏关于");
					state = 11;
					break;
				case 8:
					System.out.println("退出游戏");
					// The two exit images a_0 and a_1 are loaded before switching to state 6, and
					// the script-wait count is cleared.
					exitImages = new Image[2];
					for (int i = 0; i < exitImages.length; i++) {
						exitImages[i] = UiGraphics.loadImage("/logo/a_" + i
								+ ".png");
					}
					state = 6;
					scriptWaitFrames = 0;
					break;
				default:
					break;
				}
				break;
			case -2:
			case KEY_NUM8:
				// Down and up wrap over the cover animation's item count.
				if (selectIndex < coverButton.getItemCount() - 1) {
					selectIndex++;
				} else {
					selectIndex = 0;
				}
				break;
			case -1:
			case KEY_NUM2:
				if (selectIndex > 0) {
					selectIndex--;
				} else {
					selectIndex = coverButton.getItemCount() - 1;
				}
				break;
			default:
				break;
			}
			// The cover frame follows the selection after every key.
			if (coverButton != null) {
				coverButton.setFrame(selectIndex);
			}
			return;

		// Keys are ignored while loading.
		case 3:
			return;

		case 4:
			// Hero preview: back returns to returnState, fire starts the battle load, left and
			// right change the hero shown.
			System.out.println("selectindex:" + selectIndex);
			switch (keyCode) {
			case -7:
				// backBlocked keeps the player on this screen.
				if (!backBlocked) {
					System.out.println("back" + returnState);
					selectIndex = 0;
					state = returnState;
				}
				break;
			case -6:
			case -5:
			case KEY_NUM5:
				// enterState closes music again at once; the battle load starts track 1 when it
				// finishes.
				music.close();
				music.play(1);
				selectIndex = 0;
				// nextState 1 makes state 3 run the battle load.
				nextState = 1;
				enterState(4, 3);
				break;
			case -4:
			case KEY_NUM6:
				// Left and right keys cycle over Game.heroes, wrapping at both ends.
				if (selectIndex < Game.heroes.length - 1) {
					selectIndex++;
				} else {
					selectIndex = 0;
				}
				break;
			case -3:
			case KEY_NUM4:
				if (selectIndex > 0) {
					selectIndex--;
				} else {
					selectIndex = Game.heroes.length - 1;
				}
				break;
			default:
				break;
			}
			return;

		// Battle keys go to the handler for the current mode.
		case 5:
			switch (mode) {
			case 0:
				// Movement keys are ignored while cursorBlocked is set, or while the round banner is due
				// and no script is running.
				if (showRoundBanner && !ScriptRunner.running || cursorBlocked) {
					return;
				}
				handleCursorKey(keyCode);
				return;
			case 1:
				handleActionMenuKey(keyCode);
				return;
			case 2:
				handleMoveConfirmKey(keyCode);
				return;
			case 4:
				handleMovedMenuKey(keyCode);
				return;
			case 5:
				handleAttackKey(keyCode);
				return;
			case 9:
				// The sound dialog takes all keys while open: back closes it and fire toggles
				// sound.
				if (showSoundDialog) {
					// sound on/off dialog
					switch (keyCode) {
					case -7:
						System.out.println("此时up值::::" + Game.scoreUploaded);
						showSoundDialog = false;
						break;
					case -6:
					case -5:
					case KEY_NUM5:
						// Toggling also starts or stops the player so the change is heard at once.
						if (music.soundOn == 0) {
							music.soundOn = 1;
							music.resume();
							soundText = "声音 开";
						} else {
							music.soundOn = 0;
							music.stop();
							soundText = "声音 关";
						}
						break;
					default:
						break;
					}
					return;
				}
				// An open text page takes the scroll and back keys.
				if (showTaskPage || showHelpPage) {
					handleTextKey(keyCode);
					return;
				}
				// Pause menu: back or item 0 resumes, 1 opens the task text, 2 the sound dialog, 3
				// the help page, 4 the score submission.
				switch (keyCode) {
				case -7:
					mode = 0;
					selectIndex = 0;
					break;
				case -5:
				case KEY_NUM5:
					switch (selectIndex) {
					case 0:
						mode = 0;
						selectIndex = 0;
						break;
					case 1:
						showTaskPage = true;
						// The task text is chosen by the current gate.
						setTextPage(Game.gameData.tasks[turnPhase], "任务提示");
						break;
					case 2:
						showSoundDialog = true;
						if (music.soundOn == 0) {
							soundText = "声音 关";
						} else {
							soundText = "声音 开";
						}
						break;
					case 3:
						showHelpPage = true;
						setTextPage(Game.gameData.helps[0], "游戏帮助");
						break;
					case 4:
						// The score is submitted only once per scoreUploaded cycle. Mode 19 then
						// takes keys until the score UI finishes.
						if (!Game.scoreUploaded) {
							mode = 19;
							DisplayConfig.getInstance().submitScore(Game.gold);
							System.out.println("上传：" + Game.gold);
							Game.scoreUploaded = true;
						}
						break;
					default:
						break;
					}
					break;
				case -2:
				case KEY_NUM8:
					if (selectIndex < pauseMenuChoices.length - 1) {
						selectIndex++;
					} else {
						selectIndex = 0;
					}
					break;
				case -1:
				case KEY_NUM2:
					if (selectIndex > 0) {
						selectIndex--;
					} else {
						selectIndex = pauseMenuChoices.length - 1;
					}
					break;
				default:
					break;
				}
				return;
			// Any key on the defeat notice returns to the menu.
			case 12:
				returnToMenu();
				return;
			case 13:
				handleItemKey(keyCode);
				return;
			case 14:
				handleSkillKey(keyCode);
				return;
			// Return confirm: back resumes the battle, the other keys leave to the cover.
			case 16:
				switch (keyCode) {
				case -7:
					mode = 0;
					// Cancelling here clears scoreUploaded, so menu item 4 will submit again the
					// next time it is picked.
					Game.scoreUploaded = false;
					selectIndex = 0;
					break;
				case -6:
				case -5:
				case KEY_NUM5:
					returnToMenu();
					break;
				default:
					break;
				}
				return;
			case 19:
				// Keys go to the score UI; once it reports finished, the return confirm (mode 16)
				// takes over.
				DisplayConfig.getInstance().handleKey(keyCode);
				if (DisplayConfig.getInstance().isFinished()) {
					mode = 16;
				}
				uploadPending = false;
				return;
			default:
				return;
			}

		// Exit screen keys are handled by handleExitKey.
		case 6:
			handleExitKey(keyCode);
			return;

		case 8:
			// world map selection
			System.out.println("selectIndex:" + selectIndex);
			// World map: back goes to state 12, fire picks a gate, up and down move the selection.
			switch (keyCode) {
			case -7:
				selectIndex = 0;
				state = 12;
				break;
			case -5:
			case KEY_NUM5:
				System.out.println("切换到第" + selectIndex + "张图");
				// The gate is cursorX + cursorY: cursorX walks 0 to 3 before cursorY grows, so
				// cursorX 3 and cursorY 2 pick gate 5. Only gates up to the current turnPhase can
				// be chosen.
				if (cursorX + cursorY <= turnPhase) {
					turnPhase = (byte) (cursorX + cursorY);
					returnState = state;
					state = 4;
					selectIndex = 0;
					music.close();
					fromWorldMap = true;
					ScriptRunner.running = false;
					selectIndex = 0;
					if (selectIndex == 0) {
						nextState = 1;
						state = 3;
					} else {
						music.play(2);
					}
					hintRect = hintMenu.getBounds(0);
					state = 4;
				}
				break;
			case -2:
			case KEY_NUM8:
				// selectIndex wraps after 10 and is printed; the gate itself comes from cursorX
				// and cursorY.
				if (selectIndex < 10) {
					selectIndex++;
				} else {
					selectIndex = 0;
				}
				if (cursorX < 3) {
					cursorX++;
				} else if (cursorY < 12) {
					cursorY++;
				}
				break;
			case -1:
			case KEY_NUM2:
				if (selectIndex > 0) {
					selectIndex--;
				} else {
					// Moving up from 0 wraps selectIndex to the current turnPhase.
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
			handleTextKey(keyCode);
			return;

		case 10:
			// Settings: back returns to the cover, fire toggles sound.
			switch (keyCode) {
			case -7:
				state = 2;
				break;
			case -6:
			case -5:
			case KEY_NUM5:
				if (music.soundOn == 0) {
					music.soundOn = 1;
					music.resume();
				} else {
					music.soundOn = 0;
					music.stop();
				}
				break;
			default:
				break;
			}
			return;

		case 13:
			// Only -7 leaves an insert page.
			if (keyCode == -7) {
				System.out.println("跳过");
				// returnTarget 0 chains to the next insert page, 14 opens the camp, and any other
				// value returns to the cover.
				if (insertPage.returnTarget == 0) {
					insertIndex++;
					showInsertPage(insertIndex);
				} else if (insertPage.returnTarget == 14) {
					enterState(13, 14);
				} else {
					enterState(13, 2);
				}
			}
			return;

		case 14:
			handleCampKey(keyCode);
			return;

		case 15:
			// Keys go to the network client; after success the first -6 marks gameOver and saves,
			// and -7 before success returns to the cover.
			NetClient.getInstance().handleKey(keyCode);
			if (NetClient.getInstance().isSuccess()) {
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
			// The leaderboard and more-games screens take keys until DisplayConfig finishes; paint
			// then switches state.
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
		// campTab is the open page; subState 0 browses its list and 1 is its yes/no or candidate
		// popup.
		switch (campTab) {
		case 0:
			switch (keyCode) {
			case -7:
				enterState(14, 2);
				break;
			case -6:
			case -5:
			// 53 is the key code of KEY_NUM5.
			case 53:
				// Tabs 0 to 2 open pages 1 to 3 and reset the popup state; tab 3 leaves for
				// battle.
				if (campCursor < 3) {
					campTab = (byte) (campCursor + 1);
					subState = 0;
					campCursor = 0;
					if (campTab == 1) {
						// pageSize is the smaller of the shop size and maxPageSize, for
						// example 3 items with a limit of 5 shows 3 rows.
						if (shopItemIds.length < maxPageSize) {
							pageSize = (byte) shopItemIds.length;
						} else {
							pageSize = maxPageSize;
						}
					}
					// The bag list is rebuilt each time the page opens, which also sets pageSize.
					if (campTab == 2) {
						collectBagItems();
					}
				} else if (campCursor == 3) {
					System.out.println("进入战场");
					// Gate 23 passes through the network screen first unless gameOver is already
					// set.
					if (turnPhase == 23) {
						if (!Game.gameOver) {
							enterState(14, 15);
							// nextState is set after enterState; the loading screen reads it on
							// later frames, so the order does not matter here.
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
			// campCursor wraps over the tab bar's items.
			case -4:
			case KEY_NUM6:
				if (campCursor < (byte) (campTabBar.getItemCount() - 1)) {
					campCursor++;
				} else {
					campCursor = 0;
				}
				break;
			case -3:
			case KEY_NUM4:
				if (campCursor > 0) {
					campCursor--;
				} else {
					campCursor = (byte) (campTabBar.getItemCount() - 1);
				}
				break;
			default:
				break;
			}
			return;

		case 1:
			// Shop list: back returns to the tab bar, fire opens the buy confirm, up and down wrap
			// the selection.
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
				case KEY_NUM5:
					// The confirm popup opens with yes selected.
					subState = 1;
					choiceIndex = 0;
					break;
				case -2:
				case KEY_NUM8:
					// listIndex wraps over every shop item, not only the visible page.
					if (listIndex < (byte) (shopItemIds.length - 1)) {
						listIndex++;
					} else {
						listIndex = 0;
					}
					break;
				case -1:
				case KEY_NUM2:
					if (listIndex > 0) {
						listIndex--;
					} else {
						listIndex = (byte) (shopItemIds.length - 1);
					}
					break;
				default:
					break;
				}
			} else if (subState == 1) {
				// true selects buying in handleConfirmKey.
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
				case KEY_NUM5:
					// An empty bag shows a hint instead of the confirm.
					if (bagItemIds.length > 0) {
						subState = 1;
						choiceIndex = 0;
					} else {
						showMessage("背包空！", 6);
					}
					break;
				case -2:
				case KEY_NUM8:
					if (listIndex < (byte) (bagItemIds.length - 1)) {
						listIndex++;
					} else {
						listIndex = 0;
					}
					break;
				case -1:
				case KEY_NUM2:
					if (listIndex > 0) {
						listIndex--;
					} else {
						listIndex = (byte) (bagItemIds.length - 1);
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
			// Equipment page: left and right pick the hero, fire opens the candidate popup.
			if (subState == 0) {
				switch (keyCode) {
				case -7:
					campTab = 0;
					subState = 0;
					campCursor = 0;
					System.out.println("返回");
					equipIndex = 0;
					break;
				case -5:
				case KEY_NUM5:
					subState = 1;
					choiceIndex = 0;
					// equipFrame is set to the popup animation's last frame.
					equipFrame = equipMenu.getFrameCount() - 1;
					// filterBag takes the hero's roleId as its category, so the role picks the
					// item kind listed, with all armour added after it.
					filterBag(Game.heroes[equipIndex].roleId);
					break;
				case -4:
				case KEY_NUM6:
					if (equipIndex < (byte) (Game.heroes.length - 1)) {
						equipIndex++;
					} else {
						equipIndex = 0;
					}
					break;
				case -3:
				case KEY_NUM4:
					if (equipIndex > 0) {
						equipIndex--;
					} else {
						equipIndex = (byte) (Game.heroes.length - 1);
					}
					break;
				default:
					break;
				}
				// The preview sprite is reset to frame 5 after every key on this page, including a
				// hero change.
				Game.heroes[equipIndex].sprite.setFrame(5);
			} else if (subState == 1) {
				// Candidate popup: back closes it, fire equips the highlighted item, up and down
				// wrap over the candidates.
				switch (keyCode) {
				case -7:
					subState = 0;
					choiceIndex = 0;
					System.out.println("返回");
					break;
				case -6:
				case -5:
				case KEY_NUM5:
					if (equipCandidates.size() != 0) {
						equipFromBag(choiceIndex);
						// Candidates are reloaded after a swap because the list has changed, and
						// choiceIndex is reset so it stays within the new list.
						filterBag(Game.heroes[equipIndex].roleId);
						choiceIndex = 0;
						showMessage("更换成功！", 6);
					} else {
						showMessage("没有可换装备！", 6);
					}
					break;
				case -2:
				case KEY_NUM8:
					if (choiceIndex < (byte) (equipCandidates.size() - 1)) {
						choiceIndex++;
					} else {
						choiceIndex = 0;
					}
					break;
				case -1:
				case KEY_NUM2:
					if (choiceIndex > 0) {
						choiceIndex--;
					} else {
						choiceIndex = (byte) (equipCandidates.size() - 1);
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
		// choiceIndex 0 confirms and 1 cancels; either way the page returns to its list with the
		// first row selected.
		switch (keyCode) {
		case -6:
		case -5:
		case KEY_NUM5:
			if (choiceIndex == 0) {
				if (shop) {
					// buyItem checks money and bag space and shows its own hint.
					buyItem(shopItemIds[listIndex]);
				} else {
					// sellItem is used for the bag page's confirm.
					sellItem(bagItemIds[listIndex]);
					// The bag is rebuilt after use because the used item may have changed or left
					// bagItemIds.
					collectBagItems();
				}
				subState = 0;
				choiceIndex = 0;
				listIndex = 0;
			} else if (choiceIndex == 1) {
				subState = 0;
				choiceIndex = 0;
				listIndex = 0;
			}
			break;
		case -2:
		case KEY_NUM8:
			// Up and down toggle between the two choices.
			if (choiceIndex < 1) {
				choiceIndex++;
			} else {
				choiceIndex = 0;
			}
			break;
		case -1:
		case KEY_NUM2:
			if (choiceIndex > 0) {
				choiceIndex--;
			} else {
				choiceIndex = 1;
			}
			break;
		default:
			break;
		}
	}






    /**
     * Map offset followCamera is panning to, clamped to the map; endAction sets both to -1.
     */
    private int cameraX;

    private int cameraY;

    // 当前目标（或正在行动的敌人）
    public Hero enemy;

    // 是否为敌方回合
    public static boolean enemyTurn = false;





    private DialogBox turnBanner;



    private ScriptRunner taskManager;


    public static boolean playerTurnStarted;









    /**
     * Sprite drawn at the leading edge of the loading bar.
     */
    private Animator progressSpark;

    /**
     * Pause menu animation; its bounds place the five item labels.
     */
    private Animator pauseMenu;

    /**
     * Loading images by use in drawLoading: 0 background tile, 1 border strip, 2 bar end cap, 3
     * filled end cap, 4 filled segment, 5 empty segment.
     */
    private Image[] loadingImages;




    /**
     * Index into Game.gameData.skills for the skill being cast.
     */
    private int selectedSkill;



    /**
     * Labels drawn in the pause menu.
     */
    private String[] pauseMenuItems = {"\u7ee7\u7eed\u6e38\u620f", "\u4efb\u52a1\u63d0\u793a", "\u97f3\u91cf\u8bbe\u7f6e",
            "\u6e38\u620f\u5e2e\u52a9", "\u8fd4\u56de\u4e3b\u83dc\u5355"};

    private boolean actionMenuShown;

    public static int gameTick;

    /**
     * Number of empty bar segments between the end caps, computed on entering state 3; the bar
     * draws two more.
     */
    private int barSegments;
    /**
     * Lines of a random help text shown on the loading screen.
     */
    private String[] loadingTips;



    // 敌方回合步骤：0=挑选下一个敌人、1=等待其行动完毕
    private byte enemyStep;

    private int menuIndex;


    private boolean showVolume;
    private boolean showHelp;




    /**
     * Scratch fields of the insertion sort in drawActors.
     */
    private int actorCount;

    private Actor[] drawOrder;

    private int sortPos;

    private int sortIndex;

    private Actor sortActor;

    private static short roundCount = 0;

    /**
     * Arrival task: when unit eventUnitId ends an action on (eventRow, eventCol), endAction starts
     * eventTaskId.
     */
    private byte eventUnitId;

    private short eventRow;

    private short eventCol;

    private byte eventTaskId;

    /**
     * Pixel target and speed of the camera pan to the next acting foe.
     */
    private int scrollTargetX;

    private int scrollTargetY;

    private int scrollSpeed;




    /**
     * Draws the loading screen: a tiled background between top and bottom border strips, a bar of
     * barSegments + 2 empty segments between two end caps, filled segments for the percentage, a
     * spark at the fill's leading edge, the tips and the percentage text.
     */
    private void drawLoading(Graphics graphics, int percent) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
        // One extra column covers a partial strip at the right edge.
        for (int col = 0; col < Game.screenWidth / loadingImages[1].getWidth() + 1; col++) {
            // Transform 3 is Sprite.TRANS_ROT180, so the top strip is the bottom one turned over.
            graphics.drawRegion(loadingImages[1], 0, 0, loadingImages[1].getWidth(), loadingImages[1].getHeight(), 3,
                    loadingImages[1].getWidth() * col, 0, 20);
        }
        // The clip keeps the tiles between the two strips.
        graphics.setClip(0, loadingImages[1].getHeight(), Game.screenWidth,
                Game.screenHeight - 2 * loadingImages[1].getHeight());
        // Rows and columns again get one extra tile to cover partial edges.
        for (int row = 0; row < (Game.screenHeight - (loadingImages[1].getHeight() << 1)) / loadingImages[0].getHeight() + 1; row++) {
            for (int col = 0; col < Game.screenWidth / loadingImages[0].getWidth() + 1; col++) {
                graphics.drawImage(loadingImages[0], 0 + loadingImages[0].getWidth() * col,
                        loadingImages[1].getHeight() + loadingImages[0].getHeight() * row, 20);
            }
        }
        graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        for (int col = 0; col < Game.screenWidth / loadingImages[1].getWidth() + 1; col++) {
            graphics.drawRegion(loadingImages[1], 0, 0, loadingImages[1].getWidth(), loadingImages[1].getHeight(), 0,
                    loadingImages[1].getWidth() * col, Game.screenHeight - loadingImages[1].getHeight(), 20);
        }
        // 进度条左端
        graphics.drawRegion(loadingImages[2], 0, 0, loadingImages[2].getWidth(), loadingImages[2].getHeight(), 0, 10,
                Game.screenHeight - loadingImages[2].getHeight() - 49, 20);
        // Empty segments are drawn first so the filled ones cover them.
        for (int seg = 0; seg < barSegments + 2; seg++) {
            graphics.drawRegion(loadingImages[5], 0, 0, loadingImages[5].getWidth(), loadingImages[5].getHeight(), 0,
                    10 + loadingImages[2].getWidth() + loadingImages[5].getWidth() * seg,
                    Game.screenHeight - loadingImages[2].getHeight() - 49, 20);
        }
        // From 5 percent the left cap is drawn filled and the spark starts there.
        if (percent >= 5) {
            graphics.drawRegion(loadingImages[3], 0, 0, loadingImages[3].getWidth(), loadingImages[3].getHeight(), 0,
                    5 + loadingImages[2].getWidth(), Game.screenHeight - loadingImages[2].getHeight() - 49, 20);
            progressSpark.setPosition(5 + loadingImages[2].getWidth(), Game.screenHeight - loadingImages[2].getHeight() - 55);
        }
        // 已完成的进度段
        for (int seg = 0; seg < percent / (100 / (barSegments + 2)); seg++) {
            // Each filled segment stands for 100 / (barSegments + 2) percent, rounded down: with 8
            // segments that is 10, so 45 percent fills 4. The spark moves to the last one drawn.
            graphics.drawRegion(loadingImages[4], 0, 0, loadingImages[4].getWidth(), loadingImages[4].getHeight(), 0,
                    10 + loadingImages[2].getWidth() + loadingImages[4].getWidth() * seg,
                    Game.screenHeight - loadingImages[2].getHeight() - 49, 20);
            progressSpark.setPosition(10 + loadingImages[2].getWidth() + loadingImages[4].getWidth() * seg,
                    Game.screenHeight - loadingImages[2].getHeight() - 55);
        }
        graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        // 进度条右端
        graphics.drawRegion(loadingImages[2], 0, 0, loadingImages[2].getWidth(), loadingImages[2].getHeight(), 2,
                Game.screenWidth - loadingImages[2].getWidth() - 10,
                Game.screenHeight - loadingImages[2].getHeight() - 49, 20);
        // From 95 percent the right cap is drawn filled.
        if (percent >= 95) {
            // Transform 2 is Sprite.TRANS_MIRROR, so the right cap mirrors the left.
            graphics.drawRegion(loadingImages[3], 0, 0, loadingImages[3].getWidth(), loadingImages[3].getHeight(), 2,
                    Game.screenWidth - loadingImages[2].getWidth() - 10,
                    Game.screenHeight - loadingImages[2].getHeight() - 49, 20);
            progressSpark.setPosition(Game.screenWidth - loadingImages[2].getWidth() - 10,
                    Game.screenHeight - loadingImages[2].getHeight() - 55);
        }
        // The spark is drawn where the last setPosition put it.
        progressSpark.paint(graphics);
        progressSpark.update();
        graphics.setColor(16777215);
        // Tips start at y 35 with 18 pixels per line.
        if (loadingTips != null) {
            for (int line = 0; line < loadingTips.length; line++) {
                UiGraphics.drawText(graphics, loadingTips[line], 10, 35 + line * 18, 0);
            }
        }
        graphics.setColor(16777215);
        UiGraphics.drawText(graphics, percent + "%",
                Game.screenWidth >> 1, Game.screenHeight - 50, 17);
    }

    /**
     * Draws every hero, foe and map object in one pass ordered by y, so units lower on the map are
     * drawn later and overlap those above.
     */
    private void drawActors(Graphics graphics) {
        // The draw list is rebuilt each frame, so units added or removed by scripts show at once.
        actorCount = Game.heroes.length + Game.foes.length + Game.map.objects.length;
        drawOrder = new Actor[actorCount];
        for (int i = 0; i < Game.heroes.length; i++) {
            drawOrder[i] = Game.heroes[i];
        }
        for (int i = 0; i < Game.foes.length; i++) {
            drawOrder[Game.heroes.length + i] = Game.foes[i];
        }
        for (int i = 0; i < Game.map.objects.length; i++) {
            drawOrder[Game.heroes.length + Game.foes.length + i] = Game.map.objects[i];
        }
        // 按纵坐标插入排序，保证前后遮挡正确
        sortIndex = 1;
        // Insertion sort by y: ys 40, 10, 25 become 10, 25, 40. The strict > keeps equal ys in
        // order, so at the same y heroes stay ahead of foes and foes ahead of objects.
        while (sortIndex < actorCount) {
            sortPos = sortIndex;
            sortActor = drawOrder[sortIndex];
            try {
                while (sortPos > 0 && drawOrder[sortPos - 1].y > sortActor.y) {
                    drawOrder[sortPos] = drawOrder[sortPos - 1];
                    sortPos--;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            drawOrder[sortPos] = sortActor;
            sortActor = null;
            sortIndex++;
        }
        for (int i = 0; i < actorCount; i++) {
            // Each actor draws itself shifted by the map scroll offset.
            drawOrder[i].draw(graphics, (short) Game.map.offsetX, (short) Game.map.offsetY);
        }
    }

    /**
     * The cursor is drawn 3 pixels up and left of its tile's top-left corner in screen space, with
     * icons[3] in the bottom-right corner.
     */
    private void drawCursor(Graphics graphics) {
        graphics.drawImage(cursorImage, cursorCol * Game.tileWidth - Game.map.offsetX - 3,
                cursorRow * Game.tileHeight - Game.map.offsetY - 3, 0);
        graphics.drawImage(icons[3], Game.screenWidth, Game.screenHeight, 40);
    }

    /**
     * Highlights every cell of moveCells with the move-cell image.
     */
    private void drawMoveRange(Graphics graphics) {
        graphics.setColor(99, 66, 57);
        for (int i = 0; i < moveCells.size(); i++) {
            Point cell = (Point) moveCells.elementAt(i);
            drawMoveCell(graphics, cell.x, cell.y);
        }
    }

    /**
     * Highlights every cell of attackCells with the attack-cell image.
     */
    private void drawAttackRange(Graphics graphics) {
        for (int i = 0; i < attackCells.size(); i++) {
            graphics.setColor(255, 0, 0);
            drawAttackCell(graphics, ((Point) attackCells.elementAt(i)).x, ((Point) attackCells.elementAt(i)).y);
        }
    }

    /**
     * Steps the current fight once per paint call in mode 6 and removes dead foes after every step
     * except the wait for hit numbers. A plain attack runs strike, check, counterattack and settle
     * steps; a skill runs pose, effect and cast, wait, death check and finish steps. enemyTurn
     * decides which side struck: hero and enemy swap attacker and defender roles.
     */
    private void updateCombat(Graphics graphics) {
        if (!castingSkill) {
            // 普通攻击：出手 -> 判定 -> 反击 -> 结算
            switch (actionStep) {
                // Step 0 turns the attacker toward the defender.
                case 0:
                    if (!enemyTurn) {
                        hero.faceTowards(enemy.x, enemy.y);
                    } else {
                        enemy.faceTowards(hero.x, hero.y);
                    }
                    actionStep++;
                    break;
                case 1:
                    if (!enemyTurn) {
                        if (hero.sprite.isFinished()) {
                            // Action numbers from 8 up are taken back down by 8 before the strike,
                            // and the loop count is set to 0.
                            if (hero.sprite.getAction() >= 8) {
                                hero.sprite.setAction(hero.sprite.getAction() - 8);
                            }
                            hero.sprite.setLoop(0);
                            // The last argument is 0 for the first strike and 1 for the
                            // counterattack.
                            hero.attack(hero.weapon, enemy, 0);
                            actionStep++;
                        }
                        break;
                    }
                    // On the enemy turn the roles swap: enemy is the attacker and hero the defender.
                    if (enemy.sprite.isFinished()) {
                        if (enemy.sprite.getAction() >= 8) {
                            enemy.sprite.setAction(enemy.sprite.getAction() - 8);
                        }
                        enemy.sprite.setLoop(0);
                        enemy.attack(enemy.weapon, hero, 0);
                        actionStep++;
                    }
                    break;
                case 2:
                    // Nothing is judged until both units have finished showing their numbers.
                    if (!enemy.showingNumber && !hero.showingNumber) {
                        if (!enemyTurn) {
                            // A defender killed by the first strike ends the fight with no
                            // counterattack.
                            if (enemy.hp <= 0) {
                                enemy.dying = true;
                                enemy.die();
                                mode = 7;
                                actionStep = 0;
                                // In tutorial step 2 the action menu comes back and
                                // tutorialStepDone lets run start the next tutorial script.
                                if (tutorial && tutorialStep == 2) {
                                    tutorialStepDone = true;
                                    mode = 1;
                                }
                                break;
                            }
                            // isInRange uses the defender's base-skill range: a counterattack
                            // happens only when the attacker stands inside it.
                            if (isInRange(enemy, hero)) {
                                enemy.faceTowards(hero.x, hero.y);
                                actionStep++;
                                break;
                            }
                            // No counterattack: the hero is done and mode 7 ends its action.
                            hero.acted = true;
                            mode = 7;
                            actionStep = 0;
                            if (tutorial && tutorialStep == 2) {
                                tutorialStepDone = true;
                                mode = 1;
                            }
                            break;
                        }
                        // Enemy turn: the hero is the defender.
                        if (hero.hp <= 0) {
                            hero.dying = true;
                            actionStep = 0;
                            hero.die();
                            // enemy.acted must be set on every enemy-side exit, or updateEnemyTurn
                            // keeps handing this unit back to the AI.
                            enemy.acted = true;
                            mode = 8;
                            break;
                        }
                        // The hero counters only when the enemy stands in its range.
                        if (isInRange(hero, enemy)) {
                            hero.faceTowards(enemy.x, enemy.y);
                            actionStep++;
                            break;
                        }
                        actionStep = 0;
                        enemy.acted = true;
                        mode = 8;
                    }
                    break;
                // Step 3 waits for the defender's number to finish.
                case 3:
                    if (!enemyTurn) {
                        if (!enemy.showingNumber) {
                            actionStep++;
                        }
                        break;
                    }
                    if (!hero.showingNumber) {
                        actionStep++;
                    }
                    break;
                // The defender's counterattack, again waiting for its sprite to finish first.
                case 4:
                    // 反击
                    if (!enemyTurn) {
                        if (enemy.sprite.isFinished()) {
                            if (enemy.sprite.getAction() >= 8) {
                                enemy.sprite.setAction(enemy.sprite.getAction() - 8);
                            }
                            enemy.sprite.setLoop(0);
                            enemy.attack(enemy.weapon, hero, 1);
                            actionStep++;
                        }
                        break;
                    }
                    if (hero.sprite.isFinished()) {
                        if (hero.sprite.getAction() >= 8) {
                            hero.sprite.setAction(hero.sprite.getAction() - 8);
                        }
                        hero.sprite.setLoop(0);
                        hero.attack(hero.weapon, enemy, 1);
                        actionStep++;
                    }
                    break;
                case 5:
                    // Both sides are checked because either could have fallen in the exchange.
                    if (!hero.showingNumber && !enemy.showingNumber) {
                        actionStep = 0;
                        if (enemy.hp <= 0) {
                            enemy.dying = true;
                            enemy.die();
                        }
                        if (hero.hp <= 0) {
                            hero.dying = true;
                            hero.die();
                        }
                        if (!enemyTurn) {
                            mode = 7;
                            if (tutorial && tutorialStep == 2) {
                                tutorialStepDone = true;
                                mode = 1;
                            }
                            break;
                        }
                        enemy.acted = true;
                        mode = 8;
                    }
                    break;
                default:
                    break;
            }
        } else {
            // 技能：起手 -> 特效 -> 等待 -> 结算
            switch (actionStep) {
                // Pose: a single-cell skill (area 0) faces the cursor with actions 14, 15, 12 and
                // 13, checking columns before rows; a hero at x 96 with tileWidth 24 is in column
                // 4, so cursor column 2 gives action 14. An area skill adds 12 to the current
                // action.
                case 0:
                    if (Game.gameData.skills[selectedSkill].area == 0) {
                        if (hero.x / Game.tileWidth > cursorCol) {
                            hero.sprite.setAction(14);
                            hero.sprite.setLoop(-1);
                        } else if (hero.x / Game.tileWidth < cursorCol) {
                            hero.sprite.setAction(15);
                            hero.sprite.setLoop(-1);
                        } else if (hero.y / Game.tileHeight > cursorRow) {
                            hero.sprite.setAction(12);
                            hero.sprite.setLoop(-1);
                        } else if (hero.y / Game.tileHeight < cursorRow) {
                            hero.sprite.setAction(13);
                            hero.sprite.setLoop(-1);
                        }
                    } else {
                        hero.sprite.setAction(hero.sprite.getAction() + 12);
                        hero.sprite.setLoop(-1);
                    }
                    actionStep++;
                    break;
                case 1:
                    // While the effect plays it is drawn and the step repeats; once it finishes
                    // the skill lands.
                    if (skillEffect != null) {
                        if (!skillEffect.isFinished()) {
                            skillEffect.paint(graphics);
                            skillEffect.update();
                            break;
                        }
                        // area 0 hits one unit; area 1 hits every unit on an attackCells cell,
                        // heroes other than the caster for target 4 and foes otherwise.
                        if (Game.gameData.skills[selectedSkill].area == 0) {
                            if (Game.gameData.skills[selectedSkill].target == 4) {
                                hero.castSkill(selectedSkill, allyTarget, 0);
                            } else {
                                hero.castSkill(selectedSkill, enemy, 0);
                            }
                        } else if (Game.gameData.skills[selectedSkill].area == 1) {
                            if (Game.gameData.skills[selectedSkill].target == 4) {
                                for (int c = 0; c < attackCells.size(); c++) {
                                    Point cell = (Point) attackCells.elementAt(c);
                                    for (int u = 0; u < Game.heroes.length; u++) {
                                        if (hero.roleId != Game.heroes[u].roleId && cell.x == Game.heroes[u].row
                                                && cell.y == Game.heroes[u].col) {
                                            hero.castSkill(selectedSkill, Game.heroes[u], 0);
                                        }
                                    }
                                }
                            } else {
                                for (int c = 0; c < attackCells.size(); c++) {
                                    Point cell = (Point) attackCells.elementAt(c);
                                    for (int u = 0; u < Game.foes.length; u++) {
                                        if (cell.x == Game.foes[u].row && cell.y == Game.foes[u].col) {
                                            hero.castSkill(selectedSkill, Game.foes[u], 0);
                                        }
                                    }
                                }
                            }
                        }
                        // The pose offset of 12 is removed and the cost paid, with mp floored at
                        // 0.
                        hero.sprite.setAction(hero.sprite.getAction() - 12);
                        hero.sprite.setLoop(0);
                        hero.mp -= Game.gameData.skills[selectedSkill].mpCost;
                        if (hero.mp < 0) {
                            hero.mp = 0;
                        }
                        actionStep++;
                        break;
                    }
                    // With no effect loaded, the skill lands on the first frame of this step.
                    if (Game.gameData.skills[selectedSkill].area == 0) {
                        if (Game.gameData.skills[selectedSkill].target == 4) {
                            hero.castSkill(selectedSkill, allyTarget, 0);
                        } else {
                            hero.castSkill(selectedSkill, enemy, 0);
                        }
                    } else if (Game.gameData.skills[selectedSkill].area == 1) {
                        if (Game.gameData.skills[selectedSkill].target == 4) {
                            for (int c = 0; c < attackCells.size(); c++) {
                                Point cell = (Point) attackCells.elementAt(c);
                                for (int u = 0; u < Game.heroes.length; u++) {
                                    if (hero.roleId != Game.heroes[u].roleId && cell.x == Game.heroes[u].row
                                            && cell.y == Game.heroes[u].col) {
                                        hero.castSkill(selectedSkill, Game.heroes[u], 0);
                                    }
                                }
                            }
                        } else {
                            for (int c = 0; c < attackCells.size(); c++) {
                                Point cell = (Point) attackCells.elementAt(c);
                                for (int u = 0; u < Game.foes.length; u++) {
                                    if (cell.x == Game.foes[u].row && cell.y == Game.foes[u].col) {
                                        hero.castSkill(selectedSkill, Game.foes[u], 0);
                                    }
                                }
                            }
                        }
                    }
                    hero.sprite.setAction(hero.sprite.getAction() - 12);
                    hero.sprite.setLoop(0);
                    hero.mp -= Game.gameData.skills[selectedSkill].mpCost;
                    actionStep++;
                    break;
                case 2:
                    for (int u = 0; u < Game.foes.length; u++) {
                        if (Game.foes[u].showingNumber) {
                            // Returning here instead of breaking skips removeDeadTargets at the end of
                            // the method, so units are not refreshed while any enemy is still
                            // animating a skill hit.
                            return;
                        }
                    }
                    actionStep++;
                    break;
                case 3:
                    // Every foe at or below zero hp is started on its death, then the caster.
                    for (int u = 0; u < Game.foes.length; u++) {
                        if (Game.foes[u].hp <= 0) {
                            Game.foes[u].dying = true;
                            Game.foes[u].die();
                        }
                    }
                    if (hero.hp <= 0) {
                        hero.dying = true;
                        hero.die();
                    }
                    actionStep++;
                    break;
                case 4:
                    // Step 4 ends the skill and clears castingSkill so the next attack is plain.
                    actionStep = 0;
                    castingSkill = false;
                    mode = 7;
                    if (tutorial && tutorialStep == 3) {
                        tutorialStepDone = true;
                        mode = 1;
                    }
                    break;
                default:
                    break;
            }
        }
        removeDeadTargets();
    }

    /**
     * Called by paint each frame in mode 7; it acts only after endAction has set enemyTurn. It
     * then heals heroes standing on terrain 14 once, shows the enemy-turn banner for ten frames,
     * and finally counts the round, thaws heroes by one turn and switches to mode 8.
     */
    private void startEnemyTurn(Graphics graphics) {
        if (enemyTurn) {
            // 站在军营(地形14)上的我方角色回复20%兵力
            for (int i = 0; i < Game.heroes.length; i++) {
                // healed stops the heal from repeating on each of the ten banner frames; it is
                // cleared when the banner ends.
                if (Game.map.getTerrain(Game.heroes[i].row, Game.heroes[i].col) == 14 && !Game.heroes[i].healed) {
                    if (!tutorial) {
                        scrollMap(Game.heroes[i].x, Game.heroes[i].y);
                    }
                    // The heal is 20 percent of maxHp, rounded down and capped: maxHp 150 heals
                    // 30, and hp 140 of 150 ends at 150.
                    Game.heroes[i].showEffect(Game.heroes[i].maxHp * 20 / 100, (byte) 1);
                    Game.heroes[i].hp += Game.heroes[i].maxHp * 20 / 100;
                    if (Game.heroes[i].hp > Game.heroes[i].maxHp) {
                        Game.heroes[i].hp = Game.heroes[i].maxHp;
                    }
                    Game.heroes[i].healed = true;
                    System.out.println("\u519b\u8425\u52a0\u8840");
                }
            }
            if (bannerTimer < 10) {
                graphics.setFont(Game.smallFont);
                dialogBox.drawFrame(graphics, 0, Game.screenHeight >> 1, Game.screenWidth, 50);
                graphics.drawImage(icons[1], Game.screenWidth >> 1, Game.screenHeight / 2 + 17, 17);
                bannerTimer++;
                return;
            }
            // round is static and rises once per enemy turn, so it carries across Battle
            // instances.
            round++;
            actionMenuShown = false;
            // frozenTurns counts down once per round for heroes here and for foes when the enemy
            // turn ends.
            for (int i = 0; i < Game.heroes.length; i++) {
                Game.heroes[i].healed = false;
                if (Game.heroes[i].frozenTurns > 0) {
                    Game.heroes[i].frozenTurns--;
                }
                hero.acted = true;
            }
            // mode 8 with enemyStep 0 makes run pick the first ready foe on the next frame.
            bannerTimer = 0;
            mode = 8;
            enemyStep = 0;
        }
    }

    /**
     * Shows the bars of whichever unit sits under the cursor; foes are checked first, then heroes
     * that are not dying.
     */
    private void drawUnitInfo(Graphics graphics) {
        for (int i = 0; i < Game.foes.length; i++) {
            if (Game.foes[i].row == cursorRow && Game.foes[i].col == cursorCol) {
                drawUnitBars(graphics, Game.foes[i]);
                graphics.drawImage(icons[4], 0, Game.screenHeight, 36);
            }
        }
        for (int i = 0; i < Game.heroes.length; i++) {
            if (!Game.heroes[i].dying && Game.heroes[i].row == cursorRow && Game.heroes[i].col == cursorCol) {
                drawUnitBars(graphics, Game.heroes[i]);
                graphics.drawImage(icons[4], 0, Game.screenHeight, 36);
            }
        }
    }

    /**
     * Draws the five pause items at their animator slots with the cursor image on selectIndex,
     * then any open text page or the sound dialog above them.
     */
    private void drawPauseMenu(Graphics graphics) {
        pauseMenu.paint(graphics);
        pauseMenu.update();
        for (int i = 0; i < pauseMenuItems.length; i++) {
            int[] box = pauseMenu.getBounds(i);
            if (i == selectIndex) {
                graphics.drawImage(menuCursorImage, box[0], box[1], 0);
            }
            graphics.setColor(16776960);
            UiGraphics.drawText(graphics, pauseMenuItems[i], box[0] + box[2] / 2, box[1] + box[3], 33);
        }
        if (showTaskPage || showHelpPage) {
            drawTextPage(graphics);
        }
        if (showSoundDialog) {
            graphics.drawImage(tipBoxImage, Game.screenWidth >> 1, Game.screenHeight >> 1, 3);
            graphics.setColor(16776960);
            UiGraphics.drawText(graphics, "\u63d0 \u793a", Game.screenWidth >> 1, (Game.screenHeight >> 1) - 25, 33);
            graphics.setColor(16776960);
            UiGraphics.drawText(graphics, soundText, Game.screenWidth >> 1, Game.screenHeight >> 1, 33);
            // Soft-key frames sit below the tip box's two bottom corners, as in the return
            // confirm.
            graphics.drawRegion(softKeyImage, 0, 0, softKeyImage.getWidth() / 3, softKeyImage.getHeight(), 0,
                    Game.screenWidth - tipBoxImage.getWidth() >> 1, Game.screenHeight / 2 + tipBoxImage.getHeight() / 2, 36);
            graphics.drawRegion(softKeyImage, softKeyImage.getWidth() / 3, 0, softKeyImage.getWidth() / 3,
                    softKeyImage.getHeight(), 0, Game.screenWidth + tipBoxImage.getWidth() >> 1,
                    Game.screenHeight / 2 + tipBoxImage.getHeight() / 2, 40);
        }
    }

    /**
     * Finishes the current hero's action: starts the arrival task when its unit stands on the
     * event cell, marks the hero as acted, then either moves the cursor to the next ready hero
     * (mode 0) or, when none is left, opens the enemy turn.
     */
    private void endAction() {
        Hero eventUnit = findRoleById(eventUnitId);
        // -1 leaves no pan target from this action.
        cameraX = -1;
        cameraY = -1;
        // 指定角色到达事件格时完成任务
        if (eventUnit != null && eventUnit.row == eventRow && eventUnit.col == eventCol) {
            System.out.println("eventTaskId:" + eventTaskId);
            // The event fields are not cleared, so the task can start again whenever that unit
            // ends an action on that cell.
            scriptRunner.initScript(eventTaskId);
            ScriptRunner.running = true;
            ScriptRunner.commandDone = true;
        }
        selectIndex = 0;
        showTaskPage = false;
        hero.acted = true;
        // State 8 is set by defend and kept; other heroes go to state 6.
        if (hero.state != 8) {
            hero.setState((byte) 6);
        }
        // A ready hero has not acted, is not frozen and is not dying; the first in array order
        // gets the cursor and the map centres on it.
        for (int i = 0; i < Game.heroes.length; i++) {
            if (!Game.heroes[i].acted && Game.heroes[i].frozenTurns == 0 && !Game.heroes[i].dying) {
                setCursor(Game.heroes[i].row, Game.heroes[i].col);
                centerOnCursor();
                mode = 0;
                return;
            }
        }
        // 我方全部行动完毕，进入敌方回合
        enemyTurn = true;
        // mode stays 7 here; startEnemyTurn in paint sees enemyTurn and plays the banner. All foes
        // are made ready and the first becomes enemy.
        for (int i = 0; i < Game.foes.length; i++) {
            Game.foes[i].acted = false;
        }
        if (Game.foes.length != 0) {
            selectTargetById(Game.foes[0].roleId);
        }
    }

    /**
     * Runs the enemy side one foe at a time. Step 0 picks the first ready foe, pans the camera to
     * it (mode 11 returns to mode 8 through prevMode) and moves to step 1; step 1 lets the AI act
     * until the foe is marked acted. When no foe is ready, play passes back to the player.
     */
    private void updateEnemyTurn() {
        switch (enemyStep) {
            case 0:
                {
                    for (int i = 0; i < Game.foes.length; i++) {
                        if (Game.foes[i].acted || Game.foes[i].frozenTurns != 0 || Game.foes[i].dying) {
                            continue;
                        }
                        selectTargetById(Game.foes[i].roleId);
                        // prevMode lets followCamera return to mode 8 when the pan ends.
                        prevMode = mode;
                        if (enemy != null) {
                            // 镜头滚动到该敌人，速度随距离增大
                            scrollTargetX = enemy.x;
                            scrollTargetY = enemy.y;
                            // Pan speed is 24 pixels per frame, or an eighth of the larger gap
                            // between target and map offset: a target 800 pixels right of offset 0
                            // pans at 100.
                            int speedX = 24;
                            scrollSpeed = 24;
                            if (Math.abs((scrollTargetX - Game.map.offsetX) / 8) > 24) {
                                speedX = Math.abs((scrollTargetX - Game.map.offsetX) / 8);
                            }
                            if (Math.abs((scrollTargetY - Game.map.offsetY) / 8) > 24) {
                                scrollSpeed = Math.abs((scrollTargetY - Game.map.offsetY) / 8);
                            }
                            if (speedX > scrollSpeed) {
                                scrollSpeed = speedX;
                            }
                            mode = 11;
                        }
                        enemyStep = 1;
                        break;
                    }
                    // No ready foe is left, so the round passes back to the player.
                    if (enemyStep == 0) {
                        // 敌方全部行动完毕，回到我方回合
                        for (int i = 0; i < Game.foes.length; i++) {
                            if (Game.foes[i].frozenTurns > 0) {
                                Game.foes[i].frozenTurns--;
                            }
                        }
                        // Heroes become ready again with state 0.
                        for (int i = 0; i < Game.heroes.length; i++) {
                            Game.heroes[i].acted = false;
                            Game.heroes[i].setState((byte) 0);
                            enemyTurn = false;
                        }
                        // The cursor goes to the first living hero and the round banner opens the
                        // new round.
                        for (int i = 0; i < Game.heroes.length; i++) {
                            if (!Game.heroes[i].dying) {
                                selectRoleById(Game.heroes[i].roleId);
                                setCursor(hero.row, hero.col);
                                centerOnCursor();
                                mode = 0;
                                showRoundBanner = true;
                                return;
                            }
                        }
                        System.out.println("\u8fd9\u91cc\u8fd0\u884c\u4e86\u5417");
                        // With every hero dying, mode 7 is entered instead.
                        mode = 7;
                        return;
                    }
                    break;
                }
            case 1:
                // The AI is called on every update until enemy.acted turns true. updateCombat sets
                // it whenever an enemy attack finishes. Any other enemy action must also end with
                // it set, or this unit is handed to the AI again on each call.
                if (!enemy.acted) {
                    enemyAi.takeTurn(enemy.roleId, this);
                    return;
                }
                enemyStep = 0;
                break;
            default:
                break;
        }
    }



    /**
     * True while the target picker and combat handle a skill instead of a plain attack; set by
     * handleSkillKey and cleared on cancel or when the skill ends.
     */
    private boolean castingSkill;
    private boolean inBattle;
    /**
     * Chooses the range source in collectTargets: false for the hero's base skill, true for
     * selectedSkill.
     */
    public boolean useSkillRange;
    /**
     * Visible rows of the list open now, the smaller of its length and maxPageSize.
     */
    private byte pageSize;
    /**
     * Tutorial stage that gates the action menu: 1 move, 2 attack, 3 skill, 4 item.
     */
    private int tutorialStep;

    /**
     * Key handler for free cursor browsing. While showUnitInfo is set, only -7 does anything, and it
     * only closes the unit view.
     */
    private void handleCursorKey(int keyCode)
    {
        // Negative key codes are the device's soft keys (-6, -7), fire (-5) and directions (-1 to -4)
        if (!showUnitInfo)
        {
            switch (keyCode)
            {
                // -7 opens the pause menu.
                case -7:
                    mode = 9;
                    return;
               
                // -6 inspects the unit under the cursor; a fresh Animator is made so the panel's
                // frame does not change the unit's own sprite.
                case -6:
                    // Heroes are checked before foes and neither loop stops early, so
                    // the last unit found on the cursor cell is the one shown.
                    for (int idx = 0; idx < Game.heroes.length; idx++)
                    {
                        if (!Game.heroes[idx].dying
                                && Game.heroes[idx].col == cursorCol
                                && Game.heroes[idx].row == cursorRow)
                        {
                            selectedUnit = Game.heroes[idx];
                            showUnitInfo = true;
                            unitPortrait = new Animator(selectedUnit.sprite);
                            unitPortrait.setFrame(5);
                        }
                    }

                    for (int idx = 0; idx < Game.foes.length; idx++)
                    {
                        if (Game.foes[idx].col == cursorCol
                                && Game.foes[idx].row == cursorRow)
                        {
                            selectedUnit = Game.foes[idx];
                            showUnitInfo = true;
                            unitPortrait = new Animator(selectedUnit.sprite);
                            unitPortrait.setFrame(5);
                        }
                    }

                    return;
                case -5:
                case KEY_NUM5:
                    // Only heroes that have not acted, have frozenTurns at 0 and are not dying
                    // can be picked here.
                    if (Game.heroes != null)
                    {
                        for (int idx = 0; idx < Game.heroes.length; idx++)
                        {
                            if (!Game.heroes[idx].acted
                                    && (Game.heroes[idx].frozenTurns == 0)
                                    && !Game.heroes[idx].dying
                                    && Game.heroes[idx].col == cursorCol
                                    && Game.heroes[idx].row == cursorRow)
                            {
                                // There is no break, so the last ready hero on the cell is the one
                                // selected; its state is set to 1 and the action menu opens.
                                selectRoleById(Game.heroes[idx].roleId);
                                mode = 1;

                                hero.setState((byte) 1);
                            }
                        }
                    }
                    return;
                case -4:
                case KEY_NUM6:
                    // Cursor moves clamp at the map edges instead of wrapping, and the map
                    // re-centres on the cursor after each move.
                    if (cursorCol < (Game.map.getColumns() - 1))
                    {
                        cursorCol++;
                    }
                    else
                    {
                        cursorCol = (Game.map.getColumns() - 1);
                    }

                    centerOnCursor();
                    return;
                case -3:
                case KEY_NUM4:
                    if (cursorCol > 0)
                    {
                        cursorCol--;
                    }
                    else
                    {
                        cursorCol = 0;
                    }

                    System.out.println("seletcol:" + cursorCol);

                    centerOnCursor();
                    return;
                case -2:
                case KEY_NUM8:
                    if (cursorRow < (Game.map.getRows() - 1))
                    {
                        cursorRow++;
                    }
                    else
                    {
                        cursorRow = (Game.map.getRows() - 1);
                    }

                    centerOnCursor();
                    return;
                case -1:
                case KEY_NUM2:
                    if (cursorRow > 0)
                    {
                        cursorRow--;
                    }
                    else
                    {
                        cursorRow = 0;
                    }

                    centerOnCursor();
                    return;
                // Keys 7 and 9 are swallowed in mode 0.
                case KEY_NUM7:
                    return;
                case KEY_NUM9:
                    return;
            }
        }
        else
        {
            switch (keyCode)
            {
                case -7:
                    showUnitInfo = false;
                    break;
            }
        }
    }

    /**
     * Action menu for the chosen unit, with indices 0 move, 1 attack, 2 skill, 3 item and 4
     * defend. When tutorial is set, each option is only allowed in its matching tutorialStep:
     * attack in 2, skill in 3 and item in 4. Move is allowed in any state but 4, and defend is
     * never allowed.
     */
    private void handleActionMenuKey(int keyCode)
    {
        switch (keyCode)
        {
            case -7:
                // Cancelling back to free browsing is only possible outside tutorial and only
                // from mode 1.
                if (!tutorial && mode == 1)
                {
                    mode = 0;
                    hero.setState((byte) 0);
                    selectedIndex = 0;
                }

                break;
            case -6:
            case -5:
            case KEY_NUM5:
                System.out.println("selctIndex:" + selectedIndex);

                switch (selectedIndex)
                {
                    case 0:
                        if (!tutorial)
                        {
                            // Move: the range is computed for the hero, then mode 2 lets the
                            // cursor pick a cell in it.
                            showRoleMoveRange(hero);
                            mode = 2;
                        }
                        else
                        {
                            if (tutorialStep == 4)
                            {
                                showMessage("请选择吃药！", 6);
                            }
                            else
                            {
                                showRoleMoveRange(hero);
                                mode = 2;
                            }
                        }

                        break;
                    case 1:
                        if (!tutorial
                                || (tutorial && tutorialStep == 2))
                        {
                            useSkillRange = false;
                            // returnMode records mode 1 so cancelling the target picker comes back
                            // to this menu.
                            returnMode = mode;
                            // Attack range comes from the hero's base skill, since useSkillRange
                            // was just cleared.
                            collectTargets(hero);

                            // Attack opens only if at least one foe stands on a cell in
                            // range. Points hold the row in x and the column in y.
                            for (int idx = 0; idx < attackCells.size(); idx++)
                            {
                                Point point = (Point) attackCells.elementAt(idx);

                                for (int foeIdx = 0; foeIdx < Game.foes.length; foeIdx++)
                                {
                                    if ((Game.foes[foeIdx].row == point.x)
                                            && (Game.foes[foeIdx].col == point.y))
                                    {
                                        selectedIndex = 0;
                                        scrollMap(point.x, point.y);
                                        mode = 5;
                                        scrollMap(point.x, point.y);

                                        // Returning here skips the reset and actionMenu.setFrame
                                        // below, so selectedIndex is zeroed before leaving.
                                        return;
                                    }
                                }
                            }

                            showMessage("没有攻击目标!", 5);
                        }
                        else
                        {
                            showMessage("不是攻击的时候!", 5);
                        }

                        break;
                    case 2:
                        if (!tutorial
                                || (tutorial && tutorialStep == 3))
                        {
                            // returnMode records where cancelling the target picker returns to.
                            returnMode = mode;

                            // Skill list rows: at most maxPageSize, fewer for a short list.
                            if (hero.skillIds.length < maxPageSize)
                            {
                                pageSize = (byte) hero.skillIds.length;
                            }
                            else
                            {
                                pageSize = maxPageSize;
                            }

                            // This makes collectTargets use selectedSkill instead of
                            // the base skill.
                            useSkillRange = true;

                            listCursor = 0;

                            for (int idx = 0; idx < hero.skillIds.length; idx++)
                            {
                                System.out.println("skill:" + hero.skillIds[idx]);
                            }

                            mode = 14;
                        }
                        else
                        {
                            showMessage("不是用技能的时候!", 5);
                        }

                        break;
                    case 3:
                        if (!tutorial
                                || (tutorial && tutorialStep == 4))
                        {
                            System.out.println("药");

                            // returnState keeps the mode the potion list returns to on cancel.
                            returnState = mode;

                            mode = 13;

                            collectPotions();

                            selectedIndex = 0;
                        }
                        else
                        {
                            showMessage("不是吃药的时候!", 5);
                        }

                        break;
                    case 4:
                        if (!tutorial)
                        {
                            selectedIndex = 0;
                            // Defend: state 8 survives endAction, which mode 7 runs next.
                            mode = 7;

                            hero.setState((byte) 8);
                        }
                        else
                        {
                            showMessage("不是防守的时候!", 5);
                        }

                        break;
                    default:
                        break;
                }
                // The menu cursor goes back to the first option after any choice.
                selectedIndex = 0;
                break;
            case -4:
            case KEY_NUM6:

                // The menu is a grid: right and left cycle 0, 1, 2 and send 3, 4 or 5 to 1 or 2.
                // Down sends 0 to 2 to 4, then 4 to 3 and 3 to 0; up sends 0 to 2 to 3, then 3 to
                // 4 and 4 to 0. From 0, down three times gives 4, 3, 0.
                if (selectedIndex == 0)
                {
                    selectedIndex = 1;
                }
                else if (selectedIndex == 1)
                {
                    selectedIndex = 2;
                }
                else if (selectedIndex == 2)
                {
                    selectedIndex = 0;
                }
                else if (selectedIndex == 3)
                {
                    selectedIndex = 1;
                }
                else if (selectedIndex == 4)
                {
                    selectedIndex = 1;
                }
                else if (selectedIndex == 5)
                {
                    selectedIndex = 1;
                }

                break;
            case -3:
            case KEY_NUM4:

                if (selectedIndex == 0)
                {
                    selectedIndex = 2;
                }
                else if (selectedIndex == 1)
                {
                    selectedIndex = 0;
                }
                else if (selectedIndex == 2)
                {
                    selectedIndex = 1;
                }
                else if (selectedIndex == 3)
                {
                    selectedIndex = 2;
                }
                else if (selectedIndex == 4)
                {
                    selectedIndex = 2;
                }
                else if (selectedIndex == 5)
                {
                    selectedIndex = 2;
                }

                break;
            case -2:
            case KEY_NUM8:

                if (selectedIndex == 0)
                {
                    selectedIndex = 4;
                }
                else if (selectedIndex == 1)
                {
                    selectedIndex = 4;
                }
                else if (selectedIndex == 2)
                {
                    selectedIndex = 4;
                }
                else if (selectedIndex == 3)
                {
                    selectedIndex = 0;
                }
                else if (selectedIndex == 4)
                {
                    selectedIndex = 3;
                }
                else if (selectedIndex == 5)
                {
                    selectedIndex = 3;
                }

                break;
            case -1:
            case KEY_NUM2:

                if (selectedIndex == 0)
                {
                    selectedIndex = 3;
                }
                else if (selectedIndex == 1)
                {
                    selectedIndex = 3;
                }
                else if (selectedIndex == 2)
                {
                    selectedIndex = 3;
                }
                else if (selectedIndex == 3)
                {
                    selectedIndex = 4;
                }
                else if (selectedIndex == 4)
                {
                    selectedIndex = 0;
                }
                else if (selectedIndex == 5)
                {
                    selectedIndex = 4;
                }

                break;
        }

        // The menu animation follows the cursor after every key.
        actionMenu.setFrame(selectedIndex);
    }

    /**
     * Handles the move-target cursor (mode 2). moveCells holds the reachable cells as Point(row,
     * col), and fire only acts when the cursor is on one of them.
     */
    private void handleMoveConfirmKey(int keyCode)
    {
        switch (keyCode)
        {
            // Cancel returns to the action menu with the first option selected.
            case -7:
                mode = 1;
                selectedIndex = 0;

                return;
            case -5:
            case KEY_NUM5:
                for (int idx = 0; idx < moveCells.size(); idx++)
                {
                    if ((((Point) moveCells.elementAt(idx)).x == cursorRow)
                            && (((Point) moveCells.elementAt(idx)).y == cursorCol))
                    {
                        // The starting cell is kept so the post-move menu can undo the move.
                        moveFromRow = hero.row;
                        moveFromCol = hero.col;

                        // findPath walks from the cursor cell up the budget values in mapGrid
                        // toward the hero and returns the cells from the hero's cell to the
                        // cursor; startMove then rebuilds the same path.
                        movePath = findPath(hero.row, hero.col, cursorRow, cursorCol);

                        startMove(hero.roleId, hero.row, hero.col, cursorRow,
                                cursorCol);

                        // Mode 3 makes run update the walking hero each frame.
                        mode = 3;

                        // Under tutorial in tutorialStep 1, a confirmed move sets tutorialStepDone.
                        if (tutorial && (tutorialStep == 1))
                        {
                            tutorialStepDone = true;
                        }

                        // The break leaves the cell search once the move has started.
                        break;
                    }
                }

                break;
            // Arrow keys move the cursor here without re-centring the map.
            case -4:
            case KEY_NUM6:

                if (cursorCol < (Game.map.getColumns() - 1))
                {
                    cursorCol++;
                }
                else
                {
                    cursorCol = (Game.map.getColumns() - 1);
                }

                break;
            case -3:
            case KEY_NUM4:

                if (cursorCol > 0)
                {
                    cursorCol--;
                }
                else
                {
                    cursorCol = 0;
                }

                break;
            case -2:
            case KEY_NUM8:

                if (cursorRow < (Game.map.getRows() - 1))
                {
                    cursorRow++;
                }
                else
                {
                    cursorRow = (Game.map.getRows() - 1);
                }

                break;
            case -1:
            case KEY_NUM2:

                if (cursorRow > 0)
                {
                    cursorRow--;
                }
                else
                {
                    cursorRow = 0;
                }

                break;
        }
    }

    /**
     * Action menu shown after a move (mode 4). Its layout and cursor keys match
     * handleActionMenuKey, but no option is gated by tutorial.
     */
    private void handleMovedMenuKey(int keyCode)
    {
        switch (keyCode)
        {
            case -7:
                // Cancel puts the hero back on its starting cell and returns to free browsing; the
                // hero has not acted, so it can be picked again.
                if ((moveFromRow != -1) && (moveFromCol != -1))
                {
                    hero.setPixelPos(moveFromRow, moveFromCol);
                    setCursor(moveFromRow, moveFromCol);
                }

                mode = 0;
                selectedIndex = 0;

                break;
            case -5:
            case KEY_NUM5:
                // returnMode 4 makes cancels in the target picker and skill list come back to this
                // menu.
                returnMode = 4;

                switch (selectedIndex)
                {
                    case 0:
                        // The unit has already moved, so option 0 only shows a hint.
                        showMessage("已经移动过了!", 5);

                        break;
                    case 1:
                        useSkillRange = false;
                        collectTargets(hero);

                        for (int idx = 0; idx < attackCells.size(); idx++)
                        {
                            Point point = (Point) attackCells.elementAt(idx);

                            for (int foeIdx = 0; foeIdx < Game.foes.length; foeIdx++)
                            {
                                if ((Game.foes[foeIdx].row == point.x)
                                        && (Game.foes[foeIdx].col == point.y))
                                {
                                    selectedIndex = 0;

                                    scrollMap(point.x, point.y);

                                    mode = 5;

                                    scrollMap(point.x, point.y);

                                    return;
                                }
                            }
                        }

                        showMessage("没有攻击目标!", 5);

                        break;
                    case 2:
                        returnMode = mode;

                        for (int idx = 0; idx < hero.skillIds.length; idx++)
                        {
                            System.out.println("name:" + hero.name + "skill:" + hero.skillIds[idx]);
                        }

                        if (hero.skillIds.length < maxPageSize)
                        {
                            pageSize = (byte) hero.skillIds.length;
                        }
                        else
                        {
                            pageSize = maxPageSize;
                        }

                        listCursor = 0;

                        mode = 14;

                        break;
                    case 3:
                        System.out.println("药");
                        collectPotions();
                        // returnState keeps mode 4 for the potion list's cancel.
                        returnState = mode;
                        mode = 13;

                        break;
                    case 4:
                        selectedIndex = 0;
                        mode = 7;

                        hero.setState((byte) 8);

                        break;
                    default:
                        break;
                }

                selectedIndex = 0;
                actionMenu.setFrame(selectedIndex);

                break;
            case -4:
            case KEY_NUM6:

                if (selectedIndex == 0)
                {
                    selectedIndex = 1;
                }
                else if (selectedIndex == 1)
                {
                    selectedIndex = 2;
                }
                else if (selectedIndex == 2)
                {
                    selectedIndex = 0;
                }
                else if (selectedIndex == 3)
                {
                    selectedIndex = 1;
                }
                else if (selectedIndex == 4)
                {
                    selectedIndex = 1;
                }
                else if (selectedIndex == 5)
                {
                    selectedIndex = 1;
                }

                break;
            case -3:
            case KEY_NUM4:

                if (selectedIndex == 0)
                {
                    selectedIndex = 2;
                }
                else if (selectedIndex == 1)
                {
                    selectedIndex = 0;
                }
                else if (selectedIndex == 2)
                {
                    selectedIndex = 1;
                }
                else if (selectedIndex == 3)
                {
                    selectedIndex = 2;
                }
                else if (selectedIndex == 4)
                {
                    selectedIndex = 2;
                }
                else if (selectedIndex == 5)
                {
                    selectedIndex = 2;
                }

                break;
            case -2:
            case KEY_NUM8:

                if (selectedIndex == 0)
                {
                    selectedIndex = 4;
                }
                else if (selectedIndex == 1)
                {
                    selectedIndex = 4;
                }
                else if (selectedIndex == 2)
                {
                    selectedIndex = 4;
                }
                else if (selectedIndex == 3)
                {
                    selectedIndex = 0;
                }
                else if (selectedIndex == 4)
                {
                    selectedIndex = 3;
                }
                else if (selectedIndex == 5)
                {
                    selectedIndex = 3;
                }

                break;
            case -1:
            case KEY_NUM2:

                if (selectedIndex == 0)
                {
                    selectedIndex = 3;
                }
                else if (selectedIndex == 1)
                {
                    selectedIndex = 3;
                }
                else if (selectedIndex == 2)
                {
                    selectedIndex = 3;
                }
                else if (selectedIndex == 3)
                {
                    selectedIndex = 4;
                }
                else if (selectedIndex == 4)
                {
                    selectedIndex = 0;
                }
                else if (selectedIndex == 5)
                {
                    selectedIndex = 4;
                }

                break;
        }

        actionMenu.setFrame(selectedIndex);
    }

    /**
     * Target picker. With castingSkill false it picks a foe for a plain attack; with castingSkill true it
     * picks for selectedSkill. Either way, fire only acts when the cursor is on a cell
     * in attackCells that also holds a unit.
     */
    private void handleAttackKey(int keyCode)
    {
        System.out.println("attack key!");

        if (!castingSkill)
        {
            switch (keyCode)
            {
                case -7:
                    // Cancel clears the highlighted range before leaving.
                    attackCells.removeAllElements();

                    // returnMode 1 returns to the first action menu with option 0 highlighted; any
                    // other value returns to the post-move menu (mode 4).
                    if (returnMode == 1)
                    {
                        setCursor(hero.row, hero.col);
                        mode = 1;
                        selectedIndex = 0;
                    }
                    else
                    {
                        setCursor(hero.row, hero.col);
                        mode = 4;
                    }

                    break;
                case -5:
                case KEY_NUM5:
                    // Fire acts only on a highlighted cell holding a foe; that foe becomes enemy
                    // and mode 6 starts combat at step 0.
                    for (int idx = 0; idx < attackCells.size(); idx++)
                    {
                        if ((cursorRow == ((Point) attackCells.elementAt(idx)).x)
                                && (cursorCol == ((Point) attackCells.elementAt(idx)).y))
                        {
                            for (int foeIdx = 0; foeIdx < Game.foes.length; foeIdx++)
                            {
                                if ((cursorRow == Game.foes[foeIdx].row)
                                        && (cursorCol == Game.foes[foeIdx].col))
                                {
                                    selectTargetById(Game.foes[foeIdx].roleId);

                                    selectedIndex = 0;

                                    mode = 6;

                                    actionStep = 0;
                                }
                            }
                        }
                    }

                    break;
                case -4:
                case KEY_NUM6:

                    if (cursorCol < (Game.map.getColumns() - 1))
                    {
                        cursorCol++;
                    }
                    else
                    {
                        cursorCol = (Game.map.getColumns() - 1);
                    }

                    centerOnCursor();

                    break;
                case -3:
                case KEY_NUM4:

                    if (cursorCol > 0)
                    {
                        cursorCol--;
                    }
                    else
                    {
                        cursorCol = 0;
                    }

                    centerOnCursor();

                    break;
                case -2:
                case KEY_NUM8:

                    if (cursorRow < (Game.map.getRows() - 1))
                    {
                        cursorRow++;
                    }
                    else
                    {
                        cursorRow = (Game.map.getRows() - 1);
                    }

                    centerOnCursor();

                    break;
                case -1:
                case KEY_NUM2:

                    if (cursorRow > 0)
                    {
                        cursorRow--;
                    }
                    else
                    {
                        cursorRow = 0;
                    }

                    centerOnCursor();

                    break;
            }
        }
        else
        {
            switch (keyCode)
            {
                case -7:
                    if (returnMode == 1)
                    {
                        setCursor(hero.row, hero.col);
                        mode = 1;
                        selectedIndex = 0;
                    }
                    else
                    {
                        setCursor(hero.row, hero.col);
                        mode = 4;
                    }

                    // Cancelling a skill target also clears castingSkill, so the next entry is a plain
                    // attack unless castingSkill is set again.
                    castingSkill = false;

                    break;
                case -5:
                case KEY_NUM5:
                    // Skills with target 4 aim at Game.heroes; all others aim at Game.foes.
                    if (Game.gameData.skills[selectedSkill].target == 4)
                    {
                        for (int idx = 0; idx < attackCells.size(); idx++)
                        {
                            if ((cursorRow == ((Point) attackCells.elementAt(idx)).x)
                                    && (cursorCol == ((Point) attackCells.elementAt(idx)).y))
                            {
                                for (int heroIdx = 0; heroIdx < Game.heroes.length; heroIdx++)
                                {
                                    if ((cursorRow == Game.heroes[heroIdx].row)
                                            && (cursorCol == Game.heroes[heroIdx].col))
                                    {
                                        allyTarget = Game.heroes[heroIdx];

                                        selectedIndex = 0;

                                        mode = 6;

                                        actionStep = 0;

                                        if (skillEffect != null)
                                        {
                                            skillEffect = null;
                                        }

                                        // A negative effectId loads no effect, so updateCombat
                                        // casts at once; otherwise the effect is placed at the
                                        // target's screen position.
                                        if (Game.gameData.skills[selectedSkill].effectId >= 0)
                                        {
                                            skillEffect = UiGraphics.loadSpriteAt("skill",
                                                    Game.gameData.skills[selectedSkill].effectId,
                                                    0,
                                                    (Game.heroes[heroIdx].x - Game.map.offsetX),
                                                    (Game.heroes[heroIdx].y - Game.map.offsetY));

                                            skillEffect.setLoop(-1);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        for (int idx = 0; idx < attackCells.size(); idx++)
                        {
                            if ((cursorRow == ((Point) attackCells.elementAt(idx)).x)
                                    && (cursorCol == ((Point) attackCells.elementAt(idx)).y))
                            {
                                for (int foeIdx = 0; foeIdx < Game.foes.length; foeIdx++)
                                {
                                    if ((cursorRow == Game.foes[foeIdx].row)
                                            && (cursorCol == Game.foes[foeIdx].col))
                                    {
                                        selectTargetById(Game.foes[foeIdx].roleId);

                                        selectedIndex = 0;

                                        mode = 6;

                                        actionStep = 0;

                                        if (skillEffect != null)
                                        {
                                            skillEffect = null;
                                        }

                                        if (Game.gameData.skills[selectedSkill].effectId >= 0)
                                        {
                                            skillEffect = UiGraphics.loadSpriteAt("skill",
                                                    Game.gameData.skills[selectedSkill].effectId,
                                                    0,
                                                    (Game.foes[foeIdx].x - Game.map.offsetX),
                                                    (Game.foes[foeIdx].y - Game.map.offsetY));

                                            // Loop -1 is set on the effect the same way for ally
                                            // and foe targets.
                                            skillEffect.setLoop(-1);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    break;
                case -4:
                case KEY_NUM6:

                    if (cursorCol < (Game.map.getColumns() - 1))
                    {
                        cursorCol++;
                    }
                    else
                    {
                        cursorCol = (Game.map.getColumns() - 1);
                    }

                    centerOnCursor();

                    break;
                case -3:
                case KEY_NUM4:

                    if (cursorCol > 0)
                    {
                        cursorCol--;
                    }
                    else
                    {
                        cursorCol = 0;
                    }

                    centerOnCursor();

                    break;
                case -2:
                case KEY_NUM8:

                    if (cursorRow < (Game.map.getRows() - 1))
                    {
                        cursorRow++;
                    }
                    else
                    {
                        cursorRow = (Game.map.getRows() - 1);
                    }

                    centerOnCursor();

                    break;
                case -1:
                case KEY_NUM2:

                    if (cursorRow > 0)
                    {
                        cursorRow--;
                    }
                    else
                    {
                        cursorRow = 0;
                    }

                    centerOnCursor();

                    break;
            }
        }

        // The menu frame follows selectedIndex when the picker returns to a menu.
        actionMenu.setFrame(selectedIndex);
    }

    /**
     * Tears down the current battle. It drops every unit, resets turn and selection state, then
     * plays music from 0 and sets state 2.
     */
    private void resetBattle()
    {
        music.close();


        if (Game.heroes != null)
        {
            for (int idx = 0; idx < Game.heroes.length; idx++)
            {
                // Entries are cleared before the array is dropped.
                Game.heroes[idx] = null;
            }
        }

        Game.heroes = null;

        if (Game.foes != null)
        {
            for (int idx = 0; idx < Game.foes.length; idx++)
            {
                Game.foes[idx] = null;
            }
        }

        Game.foes = null;
        selectedIndex = 0;
        turnPhase = 0;
        roundTaskStarted = false;


        deadEnemyPending = false;

        // Round and every trigger are reset so the next battle starts clean.
        round = 0;

        taskRound = -1;

        roundTaskId = -1;

        victoryTaskId = -1;

        deadEnemyId = -1;

        deadTaskId = -1;

        // Track 0 starts, and state 2 is set directly without enterState.
        music.play(0);

        state = 2;
    }

    /**
     * Clears the battle flags and closes music before calling enterState(5, 2).
     */
    private void returnToMenu()
    {
        inBattle = false;
        Game.scoreUploaded = false;
        turnPhase = 0;

        music.close();

        enterState(5, 2);
    }

    /**
     * Recursive flood fill of move budget. A cell is written only when the budget reaching it is
     * larger than the stored value, and the budget passed on is already reduced by the next cell's
     * cost. fromDir blocks the step straight back: up passes 2, down 1, left 8 and right 4. With
     * range 4, a cost-1 cell gets 3 and a cost-2 cell beyond it gets 1.
     */
    private void floodFillRange(byte[][] cells, int row, int col, int cost,
            int fromDir)
    {
        // Only the upper bounds are checked here; callers check the lower ones.
        if ((row >= cells.length) || (col >= cells[0].length))
        {
            return;
        }

        // Stopping when the budget is not larger prunes paths already covered by a cheaper route.
        // The upward call skips the >= 0 test, but a negative budget is never above the starting
        // -1, so it returns here.
        if (cost > cells[row][col])
        {
            cells[row][col] = (byte) cost;
        }
        else
        {
            return;
        }

        if (fromDir != 1)
        {
            if ((row - 1) >= 0)
            {
                floodFillRange(cells, row - 1, col,
                        cost - getMoveCost(row - 1, col), 2);
            }
        }

        if (fromDir != 2)
        {
            if ((row + 1) < Game.map.getRows())
            {
                int downCost;

                if ((downCost = cost - getMoveCost(row + 1, col)) >= 0)
                {
                    floodFillRange(cells, row + 1, col, downCost, 1);
                }
            }
        }

        if (fromDir != 4)
        {
            if ((col - 1) >= 0)
            {
                int leftCost;

                if ((leftCost = cost - getMoveCost(row, col - 1)) >= 0)
                {
                    floodFillRange(cells, row, col - 1, leftCost, 8);
                }
            }
        }

        if (fromDir != 8)
        {
            if ((col + 1) < Game.map.getColumns())
            {
                int rightCost;

                if ((rightCost = cost - getMoveCost(row, col + 1)) >= 0)
                {
                    floodFillRange(cells, row, col + 1, rightCost, 4);
                }
            }
        }
    }

    /**
     * Fills attackCells with the map cells covered by a range mask centred on hero: the base
     * skill's mask when useSkillRange is false, selectedSkill's when true. A radius 1 cross at
     * (5,5) gives (4,5), (5,4), (5,6) and (6,5).
     */
    public final void collectTargets(Hero hero)
    {
        byte[][] mask = null;

        // With useSkillRange false the range comes from the hero's base skill; with useSkillRange true it
        // comes from selectedSkill.
        if (!useSkillRange)
        {
            mask = buildRangeMask(Game.gameData.skills[hero.baseSkill].rangeShape, Game.gameData.skills[hero.baseSkill].rangeRadius);
        }
        else if (useSkillRange)
        {
            mask = buildRangeMask(Game.gameData.skills[this.selectedSkill].rangeShape, Game.gameData.skills[this.selectedSkill].rangeRadius);
        }

        short row = hero.row;
        short col = hero.col;
        short centerRow = row;

        // attackCells is cleared before the checks, so an unusable mask leaves it empty.
        attackCells.removeAllElements();

        // The mask needs an odd size so the hero sits at its centre.
        if ((mask == null) || ((mask.length % 2) == 0)
                || ((mask[0].length % 2) == 0))
        {
            return;
        }

        for (int r = centerRow - (mask.length / 2); r <= (centerRow + (mask.length / 2)); r++)
        {
            // Columns use mask.length as well, since the mask is square.
            for (int c = col - (mask.length / 2); c <= (col + (mask.length / 2)); c++)
            {
                if ((r >= 0) && (r < Game.map.getRows()) && (c >= 0)
                        && (c < Game.map.getColumns()))
                {
                    if (mask[(r - centerRow) + (mask.length / 2)][(c - col) + (mask.length / 2)] == 0x01)
                    {
                        attackCells.addElement(new Point(r, c));
                    }
                }
            }
        }

        return;
    }

    // Shape 0: cross, 1: diamond, 2: full square, 3: diamond without the cells next to the centre
    private static byte[][] buildRangeMask(int shape, int radius)
    {
        // The mask is (2*radius+1) square with the caster at [radius][radius]; 1 marks a cell in
        // range and the centre is never in range.
        byte[][] mask = new byte[(radius << 1) + 1][(radius << 1) + 1];

        // Shape 0, cross: the centre row and column; radius 2 gives 8 cells.
        if (shape == 0)
        {
            for (int row = 0; row < ((radius << 1) + 1); row++)
            {
                for (int col = 0; col < ((radius << 1) + 1); col++)
                {
                    if ((row == radius) && (col == radius))
                    {
                        continue;
                    }

                    if ((row == radius) || (col == radius))
                    {
                        mask[row][col] = 0x01;
                    }
                }
            }

            return mask;
        }

        // Shape 1, diamond: cells whose row and column distances sum to at most radius; radius 2
        // gives 12 cells.
        if (shape == 1)
        {
            for (int row = 0; row < ((radius << 1) + 1); row++)
            {
                for (int col = 0; col < ((radius << 1) + 1); col++)
                {
                    if (row < radius)
                    {
                        if ((col >= (radius - row)) && (col <= (radius + row)))
                        {
                            mask[row][col] = 0x01;
                        }
                    }
                    else if ((col >= (row - radius))
                            && (col <= (((radius << 1) - row) + radius)))
                    {
                        mask[row][col] = 0x01;
                    }

                    if ((row == radius) && (col == radius))
                    {
                        mask[row][col] = 0;
                    }
                }
            }

            return mask;
        }

        // Shape 2, square: every cell but the centre; radius 1 gives 8 cells.
        if (shape == 2)
        {
            for (int row = 0; row < ((radius << 1) + 1); row++)
            {
                for (int col = 0; col < ((radius << 1) + 1); col++)
                {
                    if ((row == radius) && (col == radius))
                    {
                        continue;
                    }

                    mask[row][col] = 0x01;
                }
            }

            return mask;
        }

        // Shape 3 is the diamond with the four neighbours of the centre removed; radius 2 gives 8
        // cells.
        if (shape == 3)
        {
            for (int row = 0; row < ((radius << 1) + 1); row++)
            {
                for (int col = 0; col < ((radius << 1) + 1); col++)
                {
                    if (row < radius)
                    {
                        if ((col >= (radius - row)) && (col <= (radius + row)))
                        {
                            mask[row][col] = 0x01;
                        }
                    }
                    else if ((col >= (row - radius))
                            && (col <= (((radius << 1) - row) + radius)))
                    {
                        mask[row][col] = 0x01;
                    }

                    if ((row == radius) && (col == radius))
                    {
                        mask[row][col] = 0x00;

                        continue;
                    }

                    if ((row == radius)
                            && ((col == (radius - 1)) || (col == (radius + 1))))
                    {
                        mask[row][col] = 0x00;

                        continue;
                    }

                    if ((col == radius)
                            && ((row == (radius - 1)) || (row == (radius + 1))))
                    {
                        mask[row][col] = 0x00;

                        continue;
                    }
                }
            }

            return mask;
        }

        // Other shapes return an all-zero mask, so collectTargets finds no cells.
        return mask;
    }





    private short markRow;
    private short markCol;

    public static int counter;
    public boolean active;
    private byte moveCost;
    private int storedValue;
    public static boolean enabled = false;

    private int getMoveCost(int row, int col) {
        terrainCode = Game.map.getTerrain(row, col);

        // Terrain costs: 0, 1, 4 and unknown codes cost 1, 2 costs 2, 3 costs 3, and 5 and 6 cost
        // 10.
        switch (terrainCode) {
            case 0:   moveCost = 1; break;
            case 1:   moveCost = 1; break;
            case 2:   moveCost = 2; break;
            case 3:   moveCost = 3; break;
            case 4:   moveCost = 1; break;
            case 5:   moveCost = 10;  break;
            case 6:   moveCost = 10; break;
            default:  moveCost = 1; break;
        }

        // When not enemyTurn, foes block the mover held in hero; on the enemy turn, heroes
        // block enemy. A cell costs 10 if it lies beyond a blocking unit on the mover's row or
        // column. For example, with hero at col 2 and a unit at col 4 on that row, target col 6
        // gives 10, while col 3 keeps its terrain cost.
        if (!enemyTurn) {
            for (int i = 0; i < Game.foes.length; i++) {
                if (row == Game.foes[i].row && hero.row == Game.foes[i].row) {
                    if (hero.col < Game.foes[i].col && col > Game.foes[i].col) {
                        moveCost = 10;
                        return moveCost;
                    } else if (hero.col > Game.foes[i].col && col < Game.foes[i].col) {
                        moveCost = 10;
                        return moveCost;
                    }
                }
                if (col == Game.foes[i].col && hero.col == Game.foes[i].col) {
                    if (hero.row < Game.foes[i].row && row > Game.foes[i].row) {
                        moveCost = 10;
                        return moveCost;
                    } else if (hero.row > Game.foes[i].row && row < Game.foes[i].row) {
                        moveCost = 10;
                        return moveCost;
                    }
                }
                if (row == Game.foes[i].row && col == Game.foes[i].col) {
                    moveCost = 10;
                    return moveCost;
                }
            }
        }else{
            for (int i = 0; i < Game.heroes.length; i++) {
                if (row == Game.heroes[i].row && enemy.row== Game.heroes[i].row) {
                    if (enemy.col < Game.heroes[i].col && col > Game.heroes[i].col) {
                        moveCost = 10;
                        return moveCost;
                    } else if (enemy.col > Game.heroes[i].col && col < Game.heroes[i].col) {
                        moveCost = 10;
                        return moveCost;
                    }
                }
                if (col == Game.heroes[i].col && enemy.col == Game.heroes[i].col) {
                    if (enemy.row < Game.heroes[i].row && row > Game.heroes[i].row) {
                        moveCost = 10;
                        return moveCost;
                    } else if (enemy.row > Game.heroes[i].row && row < Game.heroes[i].row) {
                        moveCost = 10;
                        return moveCost;
                    }
                }
                if (row == Game.heroes[i].row && col == Game.heroes[i].col) {
                    moveCost = 10;
                    return moveCost;
                }
            }
        }
        return moveCost;
    }

    // 寻路处理
    private Vector findPath(int dstRow, int dstCol, int srcRow, int srcCol) {

        // Recursive path from (srcRow, srcCol) to (dstRow, dstCol): each step moves to the
        // neighbour with the highest mapGrid value, which climbs toward the mover's cell. With row
        // values 4, 3, 2, a source in column 2 and a destination in column 0, the path is column
        // 0, 1, 2.
        Vector path = null;
        Point current = new Point((short) srcRow, (short) srcCol);

        // 当前点四周的值都为10时，把目标设为当前位置
        if (srcRow > 0 && srcCol > 0 &&
            srcRow < Game.map.getRows() - 1 && srcCol < Game.map.getColumns() - 1 &&
            mapGrid[srcRow][srcCol - 1] == 10 &&
            mapGrid[srcRow][srcCol + 1] == 10 &&
            mapGrid[srcRow - 1][srcCol] == 10 &&
            mapGrid[srcRow + 1][srcCol] == 10) {
            dstRow = srcRow;
            dstCol = srcCol;
        }

        // 已到达目标
        if (dstRow == srcRow && dstCol == srcCol) {
            // The destination starts the vector; every caller then appends its own cell, so the
            // path runs from destination to source.
            Vector cache = new Vector();
            cache.addElement(current);
            return cache;
        }

        // 计算四个方向的评分
        byte leftScore = 0;
        byte rightScore = 0;
        byte upScore = 0;
        byte downScore = 0;

        if (srcCol > 0 && srcRow >= 0)
            leftScore = mapGrid[srcRow][srcCol - 1];
        if (srcCol < Game.map.getColumns() - 1 && srcRow >= 0)
            rightScore = mapGrid[srcRow][srcCol + 1];
        if (srcRow > 0 && srcCol >= 0)
            upScore = mapGrid[srcRow - 1][srcCol];
        if (srcRow < Game.map.getRows() - 1 && srcCol >= 0)
            downScore = mapGrid[srcRow + 1][srcCol];

        // 找最大分值的方向递归
        int maxScore = Math.max(Math.max(leftScore, rightScore),
                                Math.max(upScore, downScore));
        // Ties go left, then right, then up, then down.
        if (maxScore == leftScore) {
            path = findPath(dstRow, dstCol, srcRow, srcCol - 1);
        } else if (maxScore == rightScore) {
            path = findPath(dstRow, dstCol, srcRow, srcCol + 1);
        } else if (maxScore == upScore) {
            path = findPath(dstRow, dstCol, srcRow - 1, srcCol);
        } else if (maxScore == downScore) {
            path = findPath(dstRow, dstCol, srcRow + 1, srcCol);
        }

        // The current cell goes after the rest of the path.
        path.addElement(current);
        return path;
    }

    // 场景渲染
    public static void drawMoveCell(Graphics g, int row, int col) {
    	// tileWidth is used for both axes here, so tiles are square.
    	g.drawImage(Game.moveCellImage,col * Game.tileWidth- Game.map.offsetX,row * Game.tileWidth- Game.map.offsetY,0);
    }
    public static void drawAttackCell(Graphics g, int row, int col) {
    	g.drawImage(Game.attackCellImage,col * Game.tileWidth- Game.map.offsetX,row * Game.tileWidth- Game.map.offsetY,0);
    }



    /**
     * Removes every hero whose roleId equals id, keeping the order of the rest.
     */
    private static void removeRolesById(byte id) {
    	Vector temp = new Vector();
    	for(int i = 0; i < Game.heroes.length; i++) {
    		if(Game.heroes[i].roleId != id) {
    			temp.addElement(Game.heroes[i]);
    		}
    	}
    	Game.heroes = new Hero[temp.size()];
    	for(int i = 0; i < Game.heroes.length; i++) {
    		Game.heroes[i] = (Hero) temp.elementAt(i);
    	}

	}

	/**
	 * Same as removeRolesById over Game.foes.
	 */
	private static void removeTargetsById(int id) {
		Vector temp = new Vector();
    	for(int i = 0; i < Game.foes.length; i++) {
    		if(Game.foes[i].roleId != id) {
    			temp.addElement(Game.foes[i]);
    		}
    	}
    	Game.foes = new Hero[temp.size()];
    	for(int i = 0; i < Game.foes.length; i++) {
    		Game.foes[i] = (Hero) temp.elementAt(i);
    	}
	}
	// 将视野移到光标所在格
	private  static void centerOnCursor() {
		// Centres the map on the cursor tile's top-left pixel, with tileWidth used for both axes.
		Game.map.centerOn(cursorCol * Game.tileWidth, cursorRow * Game.tileWidth);
	}
    /**
     * Places the cursor without moving the map.
     */
    public static void setCursor(short row, short col) {
        cursorRow = row;
        cursorCol = col;
    }

    /**
     * Rebuilds mapGrid and moveCells for the role's move range. Every cell starts at -1,
     * floodFillRange marks the reachable ones, and each cell above -1 becomes a Point with x = row
     * and y = col. hero.moveRange is used as the range.
     */
    public final void showRoleMoveRange(Hero hero) {
    	for(int row=0;row<Game.map.getRows();row++) {
        	for(int col=0;col<Game.map.getColumns();col++) {
        		mapGrid[row][col] = -1;
        	}
        }
        System.out.println("name:"+hero.name+"rangle:"+hero.moveRange);
        // The fill starts with the whole moveRange on the unit's own cell.
        floodFillRange(mapGrid, hero.row, hero.col, hero.moveRange, 0);

        moveCells.removeAllElements();
        for (int r = 0; r < Game.map.getRows(); r++) {
            for (int c = 0; c < Game.map.getColumns(); c++) {
                if (mapGrid[r][c] > -1) {
                    moveCells.addElement(new Point(r, c));
                }
            }
        }

        // Cells held by units are dropped: living heroes when not enemyTurn, all foes
        // on the enemy turn.
        if(!enemyTurn) {
	        // The mover's own cell is dropped too, since it is one of the unit cells removed.
	        for (int i = 0; i < Game.heroes.length; i++) {
	            if (!Game.heroes[i].dying) {
	                for (int j = 0; j < moveCells.size(); j++) {
	                    Point cell = (Point) moveCells.elementAt(j);
	                    if (cell.x == Game.heroes[i].row && cell.y == Game.heroes[i].col) {
	                        moveCells.removeElementAt(j);
	                    }
	                }
	            }
	        }
	        return;
        }
        for (int i = 0; i < Game.foes.length; i++) {
            for (int j = 0; j < moveCells.size(); j++) {
                Point cell = (Point) moveCells.elementAt(j);
                if (cell.x == Game.foes[i].row && cell.y == Game.foes[i].col) {
                    moveCells.removeElementAt(j);
                }
            }
        }
    }

    /**
     * Tests whether role roleId would be hit if target foeId stood at (row, col). attackCells are
     * built around the target's current cell, so each one is shifted by (row - target.row, col -
     * target.col). For example, with the target at (5,5), pattern cell (5,7) and candidate (3,3),
     * a role at (3,5) matches. A role in state 7 never qualifies.
     */
    public final boolean canAttackFrom(int row, int col, int foeId, int roleId) {
        if (findRoleById(roleId).state == 7) {
            return false;
        }
        // The range is built around the target, so the check is done from the target's side.
        collectTargets(findTargetById(foeId));
        for (int i = 0; i < attackCells.size(); i++) {
            Point cell = (Point) attackCells.elementAt(i);
            if (findRoleById(roleId).row ==cell.x+ row - findTargetById(foeId).row
                && findRoleById(roleId).col == cell.y+ col- findTargetById(foeId).col) {
            	return true;
            }
        }
        return false;
    }

    /**
     * True if (row, col) is in the attackCells built for hero roleId.
     */
    public final boolean isInAttackRangeOf(short row, short col, int roleId){
    	collectTargets(findRoleById(roleId));
        for (int i = 0; i < attackCells.size(); i++) {
            Point cell = (Point) attackCells.elementAt(i);
            if (row==cell.x&&col== cell.y) {
            	return true;
            }
        }
        return false;
    }
    /**
     * (toRow, toCol) goes to findPath as the source cell, and (fromRow, fromCol) as the
     * destination. The mover is taken from the heroes when not enemyTurn and from the foes when
     * enemyTurn.
     */
    public final void startMove(int roleId, int fromRow, int fromCol, int toRow, int toCol) {
        movePath.removeAllElements();
        // findPath takes (fromRow, fromCol) as destination and (toRow, toCol) as source, so the
        // path runs from the starting cell to the goal.
        movePath = findPath(fromRow, fromCol, toRow,toCol);
        if(!enemyTurn) {
        	findRoleById(roleId).startMove(toRow, toCol);
        	return;
        }
        findTargetById(roleId).startMove(toRow, toCol);
    }

    /**
     * Foes with hp at or below 0 lose their animator and are removed by roleId, which
     * also removes any other member sharing that roleId.
     */
    public static void removeDeadTargets() {
        for (int i = 0; i < Game.foes.length; i++) {
            if (Game.foes[i].hp<=0) {
            	Game.foes[i].sprite=null;
            	removeTargetsById(Game.foes[i].roleId);
            	// The index steps back because the array was rebuilt one shorter.
            	i--;
            }
        }
    }
  	/**
  	 * Sets hero to the first living hero with this roleId; hero is left unchanged when none
  	 * matches.
  	 */
  	public final void selectRoleById(int id) {
  		for(int i = 0; i < Game.heroes.length; i++) {  		
  	        if (Game.heroes[i].roleId == id&&!Game.heroes[i].dying) {
  	        	hero = Game.heroes[i];
  	            return;
  	        }
  	    }
  	}

    /**
     * First hero with this roleId that is not dying; null when none.
     */
    public static Hero findRoleById(int id) {
        for (int i = 0; i < Game.heroes.length; i++) {
            if (Game.heroes[i].roleId == id&&!Game.heroes[i].dying) {
                return Game.heroes[i];
            }
        }
        return null;
    }
    /**
     * Sets enemy to the first living foe with this roleId; enemy is unchanged when none matches.
     */
    public final void selectTargetById(int id) {
  		for(int i = 0; i < Game.foes.length; i++) {  		
  	        if (Game.foes[i].roleId == id&&!Game.foes[i].dying) {
  	        	enemy = Game.foes[i];
  	            return;
  	        }
  	    }
  	}

    /**
     * Same rule as findRoleById, over the foes.
     */
    public static Hero findTargetById(int id) {
        for (int i = 0; i < Game.foes.length; i++) {
            if (Game.foes[i].roleId == id&&!Game.foes[i].dying) {
                return Game.foes[i];
            }
        }
        return null;
    }
    // 设置生效回合
    public static void setRoundTask(int atRound, byte taskId) {
    		System.out.println("设置回合");
            // run starts roundTaskId on the first frame where round equals taskRound and the round
            // task has not started in this battle.
            taskRound=(short)atRound;
            roundTaskId=taskId;
            System.out.println("obj_huihe:"+taskRound+"obj_taskId:"+roundTaskId);
            ScriptRunner.commandDone = true;
 
    }




    /**
     * Meant to be called repeatedly. The first call opens the dialog and later calls only poll.
     * Once the box has no text, ScriptRunner.commandDone is set and the next call can open a new dialog.
     */
    public final void showDialog(byte dialogType, byte option1, String title, String message) {
    	if(!dialogOpen) {
			// The dialog opens once and the later calls only poll it.
			dialogBox.showDialog(dialogType, option1, title, message,false);
			dialogOpen=true;
		}
		 if (!dialogBox.hasText()) {
			 ScriptRunner.commandDone = true;
			 dialogOpen=false;
		 }
    }

    /**
     * Passing the turn limit switches to mode 12 and music track 4, but the method still goes on
     * to the hero check. Page 5 is shown only when every hero is dying.
     */
    public final void advanceTurn()  {
       // round above the limit switches to the defeat notice and track 4.
       if(round>Game.turnLimit){
	   mode = 12;
       music.close();
       music.play(4);
       }   
       for(int i=0;i<Game.heroes.length;i++){
        if(!Game.heroes[i].dying){
          return;
          }
       }
        music.close();
        music.play(4);
        showInsertPage(5);
   }
    /**
     * Same one-open, then-poll pattern as showDialog, using the box's visibility.
     */
    public final void showText(String text) {
    	if(!dialogOpen) {
			dialogBox.showMessage(text);
			dialogOpen=true;
		}
    	if(!dialogBox.isVisible()) {
    		dialogOpen=false;
			 ScriptRunner.commandDone = true;
    	}
	}

    /**
     * index here is an array index into Game.heroes (type 0) or Game.foes (type 1), not a roleId.
     */
    public static void moveRole(byte mobType, byte index, int row, int col, byte facing) {
        if (mobType == 0) {
            // stepAuto receives the row, column and facing as given.
            Game.heroes[index].stepAuto( row, col, facing);
        } else if (mobType == 1) {
        	Game.foes[index].stepAuto( row, col, facing);
        }
    }
    /**
     * Centres the map on a pixel point and finishes the command at once.
     */
    public static void scrollMap(int x, int y) {
    	Game.map.centerOn(x, y);
		ScriptRunner.commandDone = true;
    }
    /**
     * Two-phase: the first call, with effectDone false, only records the position and sets
     * effectPlaying. The unit is added on a later call once effectDone is true.
     */
    public final void addRoleAt(byte roleId, byte typeId, int row, int col) {
        if (!effectDone) {
            effectRow = (short) row;
            effectCol = (short) col;
            effectPlaying = true;
            return;
        }
        
            Vector holder = new Vector();
            Hero newRole = null;
                    // The stored unit object itself is used, with roleId and typeId set.
                    newRole = Game.gameData.units[typeId];
                    // The unit object is given its roleId and typeId and reused as it is.
                    newRole.roleId = roleId;
                    newRole.typeId = typeId;
                    newRole.initAnimation(1);
                    newRole.setPixelPos((short) row, (short) col);
        	// The heroes array is rebuilt one longer with the new unit at the end, then sorted.
        	for(int i = 0; i < Game.heroes.length; i++) {
        		holder.addElement(Game.heroes[i]);
        	}
        	if(newRole != null) {
        		holder.addElement(newRole);
        	}
        	Game.heroes = new Hero[holder.size()];
        	for(int i = 0; i < Game.heroes.length; i++) {
        		Game.heroes[i] = (Hero) holder.elementAt(i);
        	}
        // Heroes are kept ordered by speed after each insertion.
        Game.sortBySpeed(Game.heroes);
        effectDone = false;

        ScriptRunner.commandDone = true;

    }
    /**
     * Same two-phase pattern as addRoleAt, for the foes. The template is the last
     * gameData.enemies entry whose roleId equals the given roleId. If none matches, the foes are unchanged but
     * are still resorted and effectDone is cleared.
     */
    public final void addTargetAt(byte mobType, byte roleId, int row, int col) {
        if (!effectDone) {
            effectRow = (short) row;
            effectCol = (short) col;
            effectPlaying = true;
            return;
        }
        	Vector holder = new Vector();
            Hero newRole = null; 
            for(int i = 0; i < Game.gameData.enemies.length; i++) {
            	if(roleId == Game.gameData.enemies[i].roleId) {
            		// A new Hero is made from the template, so several foes can share one
            		// template.
            		newRole = new Hero(Game.gameData.enemies[i], 1);
                    newRole.roleId = roleId;
            	}
            }
            if(newRole != null) {
            	//赋值
                newRole.kind = 0;
                newRole.initAnimation(1);
                newRole.setPixelPos((short) row, (short) col);          		
            	for(int i = 0; i < Game.foes.length; i++) {
            		holder.addElement(Game.foes[i]);
            	}
            	if(newRole != null) {
            		holder.addElement(newRole);
            	}
            	Game.foes = new Hero[holder.size()];
            	for(int i = 0; i < Game.foes.length; i++) {
            		Game.foes[i] = (Hero) holder.elementAt(i);
            	}
            }       
       
        Game.sortBySpeed(Game.foes);
        effectDone = false;
        ScriptRunner.commandDone = true;

    }
    /**
     * The first call records the unit's cell and marks it dying. A later call, with effectDone
     * or effectPlaying set, removes every unit with that roleId from its side.
     */
    public final void removeUnit(byte mobType, byte roleId) {
        System.out.println("roleid:" + roleId);
        if (!effectDone && !effectPlaying) {
            System.out.println("roleType:" + mobType);
            // findUnitPosition is called twice and gives the last unit with that roleId.
            effectRow = findUnitPosition(mobType,roleId).x;
            effectCol = findUnitPosition(mobType,roleId).y;
            effectPlaying = true;
	            if(mobType==0){
                findRoleById(roleId).dying = true;
                return;
            }
            if(mobType==1){
                findTargetById(roleId).dying = true;
                return;
            }   
        } else {
        	 if(mobType==0){
                 removeRolesById(roleId);
             }else if(mobType==1){
                 removeTargetsById(roleId);
              
             }  
         
            ScriptRunner.commandDone = true;
            effectDone = false;
        }
    }

    /**
     * Row and column of the last unit with this roleId on the given side; (0, 0) when none or when
     * the type is neither 0 nor 1.
     */
    private static Point findUnitPosition(byte mobType, byte roleId) {
    	Point xy = new Point();

        if (mobType == 0) {
            for (int i = 0; i < Game.heroes.length; i++) {
                if (Game.heroes[i].roleId == roleId) {
                    xy.x = Game.heroes[i].row;
                    xy.y = Game.heroes[i].col;
                }
            }    
            return xy;
        } else if (mobType == 1) {
            for (int i = 0; i < Game.foes.length; i++) {
                if (Game.foes[i].roleId == roleId) {
                    xy.x = Game.foes[i].row;
                    xy.y = Game.foes[i].col;
                }
            }
            return xy;
        }
        return xy;
    }
  //任务等待
    public final void startWait(int frames) {
        // Only the first call starts a wait; run counts scriptWaitFrames down and then clears
        // scriptWait.
        if (!scriptWait) {
            scriptWait = true;
            scriptWaitFrames = frames;
            ScriptRunner.commandDone = true;
        }
    }

    /**
     * Starts the red flash in paint from phase 0 and finishes the command at once.
     */
    public static void startFlash() {
        Game.flashing = true;
        Game.flashFrame = 0;
        ScriptRunner.commandDone = true;
    }

    /**
     * Nothing is saved once turnPhase is above 12. Record 1 layout, in order: turnPhase, unit
     * count (byte), per unit rank, maxHp and maxMp (shorts), each slot state (short), coins, gold,
     * hero count (byte), per hero typeId and roleId (shorts), then difficultyEnabled, difficulty
     * and difficultyBonus. With 2 units, 3 slots and 1 hero that is 32 bytes. Record 2 holds only
     * the gameOver flag.
     */
    private static void saveGame() {
        // Later gates are never saved.
        if (turnPhase > 12) {
            return;
        }
        try {
            // The store is created if it does not exist.
            Game.recordStore = RecordStore.openRecordStore(Game.gameTag, true);

            // === 记录1：游戏主存档数据 ===
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            dos.writeByte(turnPhase);
            dos.writeByte(Game.gameData.units.length);
            for (int i = 0; i < Game.gameData.units.length; i++) {
                dos.writeShort(Game.gameData.units[i].rank);
                dos.writeShort(Game.gameData.units[i].maxHp);
                dos.writeShort(Game.gameData.units[i].maxMp);
            }
            for (int i = 0; i < Game.bag.length; i++) {
                dos.writeShort(Game.bag[i]);
            }
            dos.writeShort(Game.money);
            dos.writeShort(Game.gold);
            dos.writeByte(Game.heroes.length);
            for (int i = 0; i < Game.heroes.length; i++) {
                dos.writeShort(Game.heroes[i].typeId);
                dos.writeShort(Game.heroes[i].roleId);
            }
            dos.writeBoolean(Game.difficultyEnabled);
            dos.writeByte(Game.difficulty);
            dos.writeByte(Game.difficultyBonus);

            byte[] data = baos.toByteArray();
            baos.close();

            // === 记录2：flag 数据 ===
            ByteArrayOutputStream baos2 = new ByteArrayOutputStream();
            DataOutputStream dos2 = new DataOutputStream(baos2);
            dos2.writeBoolean(Game.gameOver);
            byte[] flagData = baos2.toByteArray();
            baos2.close();

            // Records 1 and 2 are overwritten when any record exists; a new store takes two adds,
            // which get ids 1 and 2.
            if (Game.recordStore.getNumRecords() != 0) {
                Game.recordStore.setRecord(1, data, 0, data.length);
                Game.recordStore.setRecord(2, flagData, 0, flagData.length);
            } else {
                Game.recordStore.addRecord(data, 0, data.length);
                Game.recordStore.addRecord(flagData, 0, flagData.length);
            }
            Game.recordStore.closeRecordStore();
        } catch (Exception e) {
            // The store is closed on failure too; a failure while closing is ignored.
            e.printStackTrace();
            try {
                Game.recordStore.closeRecordStore();
            } catch (Exception closed) {
            }
        }
    }

    /**
     * Opens the store, creating it when missing, and reports whether it has any record; any
     * exception counts as no save.
     */
    private static boolean hasSaveRecord(RecordStore rs, String gameTag) {
        try {
            rs = RecordStore.openRecordStore(gameTag, true);
            int records = rs.getNumRecords();
            rs.closeRecordStore();
            if (records == 0) {
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    /**
     * Reads record 1 in the order saveGame wrote it, then the flag in record 2.
     */
    private static void loadGame(RecordStore rs, String gameTag){
    	 try {
            rs = RecordStore.openRecordStore(gameTag, true);
            if(rs.getNumRecords() != 0) {
            	byte[] data = rs.getRecord(1);
            	
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                try {
                	turnPhase = dis.readByte();
                	System.out.println("gate:"+turnPhase);
                	System.out.println("主角配置数组长度：" + Game.gameData.units.length);
 	                // The stored unit count is read and dropped; the loop uses the current units
 	                // array, so the counts must match.
 	                dis.readByte();
                	System.out.println("主角配置数组长度0：" + Game.gameData.units.length);
                	for(int i=0;i<Game.gameData.units.length;i++) {
                		Game.gameData.units[i].rank= dis.readShort();
                		// The saved maxHp and maxMp also refill the current hp and mp.
                		short hp = dis.readShort();
     	             	short mp = dis.readShort();
                		// maxHp and maxMp are assigned after applyLevelBonus, so the
                		// stored values are the ones kept.
                		Game.gameData.units[i].applyLevelBonus();
     	             	Game.gameData.units[i].hp = hp;
     	              	Game.gameData.units[i].mp = mp;
     	            	Game.gameData.units[i].maxHp = hp;
     	            	Game.gameData.units[i].maxMp = mp;
                		System.out.println("name:"+Game.gameData.units[i].name+"mp:"+Game.gameData.units[i].mp);
                	}
                    for (int i = 0; i < Game.bag.length; i++) {
                        // Slots were written as shorts and are narrowed back to bytes.
                        Game.bag[i] = (byte)dis.readShort();
                    }
                   Game.money = dis.readShort();
                   Game.gold= dis.readShort();
                   // The hero array takes the saved size.
                   Game.heroes = new Hero[dis.readByte()];
                   for (int i = 0; i < Game.heroes.length; i++) {
                    // Heroes are the shared unit objects picked by stored typeId, with their
                    // roleId replaced.
                    Game.heroes[i] = Game.gameData.units[dis.readShort()];
                    Game.heroes[i].roleId = dis.readShort();
                    
                    Game.heroes[i].initAnimation(1);
                    }	
                   Game.difficultyEnabled = dis.readBoolean();
                   Game.difficulty = dis.readByte();
                   Game.difficultyBonus = dis.readByte();
                   // The saved difficulty is applied once every field is read.
                   Game.applyDifficulty();
                } catch (Exception e) {
                	e.printStackTrace();
                }
            	loadFlag(rs.getRecord(2));
            }else {
            	System.out.println("没有记录");
            }	
            rs.closeRecordStore();
           } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * The task is checked by endAction after every hero action.
     */
    public final void setArrivalTask(byte unitId, int row, int col, byte taskId) {
        eventUnitId = unitId;
        eventRow = (short) row;
        eventCol = (short) col;
        eventTaskId = taskId;
        ScriptRunner.commandDone = true;
	}




    /**
     * run starts the task once no foe has this roleId.
     */
    public static void setDeathTask(int roleId, byte taskId) {
        deadEnemyId = roleId;
        deadTaskId = taskId;
        deadEnemyPending = true;
        ScriptRunner.commandDone = true;
    }



	/**
	 * Does nothing in mode 10. If the role is found, the skill effect is placed at its screen
	 * position, the current mode is saved and mode 10 is entered. Otherwise the action state is
	 * reset and the mode stays as it was.
	 */
	public final void startScriptedAttack(int roleId) {
		// startScriptedAttack waits while a scripted attack is already running.
		if(mode != 10) {
		hero = findRoleById(roleId);
		returnMode = mode;
				if (hero != null) {
	            skillEffect.setX(hero.x-Game.map.offsetX); 
	            skillEffect.setY(hero.y-Game.map.offsetY); 
	            skillEffect.setFrame(-1);
	            returnMode = mode;
	            mode = 10;
	            return;
	        }
	        actionStep = 0;
	        castingSkill = false;
	        mode = returnMode;
	        ScriptRunner.commandDone = true;
		}
    }



    private byte itemCursor;
    private byte itemPage;
    private int actionIndex;
    private int actionMode;
    /**
     * Hero shown on the camp equipment page.
     */
    private int equipIndex;

    // Advances the area attack one step per frame: face the target, play the effect,
    // deal damage, wait for the hit effects, then mark fallen units.
    private void updateScriptedAttack(Graphics graphics) {
        switch (actionStep) {
            case 0: {
                // When the stage flag is 0 the hero turns toward the target tile. Its tile is its
                // pixel x over tileWidth and y over tileHeight, compared with cursorCol and cursorRow.
                // Horizontal offsets are checked before vertical ones. If the hero already stands
                // on the target tile, no animation index is set.
                if (Game.gameData.skills[selectedSkill].area == 0) {
                    if (hero.x / Game.tileWidth > cursorCol) {
                        // Facing uses actions 10, 11, 8 and 9 here, and the area pose adds 8,
                        // where updateCombat uses 14, 15, 12, 13 and 12.
                        hero.sprite.setAction(10);
                        hero.sprite.setLoop(-1);
                    } else if (hero.x / Game.tileWidth < cursorCol) {
                        hero.sprite.setAction(11);
                        hero.sprite.setLoop(-1);
                    } else if (hero.y / Game.tileHeight > cursorRow) {
                        hero.sprite.setAction(8);
                        hero.sprite.setLoop(-1);
                    } else if (hero.y / Game.tileHeight < cursorRow) {
                        hero.sprite.setAction(9);
                        hero.sprite.setLoop(-1);
                    }
                } else {
                    hero.sprite.setAction(8 + hero.sprite.getAction());
                    hero.sprite.setLoop(-1);
                }
                ++this.actionStep;
                break;
            }
            case 1: {
                // While skillEffect has not finished, this step only paints and updates the effect and
                // stays at step 1. Damage is applied on the first frame where the effect is null or
                // not done. The two damage blocks below do the same work.
                if (this.skillEffect != null) {
                    if (!this.skillEffect.isFinished()) {
                        // During the effect the pose offset of 8 is removed once the hero's
                        // animation finishes.
                        if (hero.sprite.isFinished()) {
                            hero.sprite.setAction(hero.sprite.getAction() - 8);
                            hero.sprite.setLoop(0);
                        }
                        this.skillEffect.paint(graphics);
                        this.skillEffect.update();
                        break;
                    }
                    // Damage is rolled once per action, between 2000 and 2500. That same value is
                    // taken from every foe standing on any attack cell.
                    this.damage = (short)UiGraphics.randomInt(2000, 2500);
                    int i = 0;
                    while (i < this.attackCells.size()) {
                        Point point = (Point)this.attackCells.elementAt(i);
                        int j = 0;
                        while (j < Game.foes.length) {
                            if (point.x == Game.foes[j].row && point.y == Game.foes[j].col) {
                                Game.foes[j].hp -= this.damage;
                                Game.foes[j].showEffect(this.damage, (byte) 0);
                            }
                            ++j;
                        }
                        ++i;
                    }
                    // The scripted attack costs a flat 20 mp.
                    this.hero.mp -= 20;
                    ++this.actionStep;
                    break;
                }
                this.damage = (short)UiGraphics.randomInt(2000, 2500);
                int i = 0;
                while (i < this.attackCells.size()) {
                    Point point = (Point)this.attackCells.elementAt(i);
                    int j = 0;
                    while (j < Game.foes.length) {
                        if (point.x == Game.foes[j].row && point.y == Game.foes[j].col) {
                            Game.foes[j].hp -= this.damage;
                            Game.foes[j].showEffect(this.damage, (byte) 0);
                        }
                        ++j;
                    }
                    ++i;
                }
                this.hero.mp -= 20;
                ++this.actionStep;
                break;
            }
            case 2: {
                int i = 0;
                while (i < Game.foes.length) {
                    // Returning without advancing holds the sequence at step 2 until no foe
                    // is still showing its hit effect.
                    if (Game.foes[i].showingNumber) return;
                    ++i;
                }
                ++this.actionStep;
                break;
            }
            case 3: {
                int i = 0;
                while (i < Game.foes.length) {
                    // This checks every foe, not only those hit by this action. Any unit
                    // at zero or below is flagged and started on its exit.
                    if (Game.foes[i].hp <= 0) {
                        Game.foes[i].dying = true;
                        Game.foes[i].die();
                    }
                    ++i;
                }
                ++this.actionStep;
                break;
            }
            case 4: {
                // The sequence stays at step 4 while enemy is exiting. Once it has finished,
                // actionStep returns to 0 so the next area attack starts again from the facing
                // step.
                if (!this.enemy.exiting) {
                    this.actionStep = 0;
                    this.castingSkill = false;
                    mode = this.returnMode;
                    ScriptRunner.commandDone = true;
                    break;
                }
            }
        }
    }

    // Pans the map toward the target by at most speed pixels per call; once there,
    // hands control back to the script or the previous mode.
    public final void followCamera(int targetX, int targetY, int speed) {
        if (!this.cameraLocked) {
            // The pan's start centre is stored so scrollToFocus can return to it.
            this.focusX = Game.map.offsetX + Game.canvasWidth / 2;
            this.focusY = Game.map.offsetY + Game.canvasHeight / 2;
            // The target offset puts the point at the canvas centre, clamped to the map: x 100 on
            // a 240-wide canvas gives -20, clamped to 0.
            this.cameraX = targetX - (Game.canvasWidth >> 1);
            this.cameraY = targetY - (Game.canvasHeight >> 1);
            if (this.cameraX < 0) {
                this.cameraX = 0;
            } else if (this.cameraX > Game.map.getPixelWidth() - Game.canvasWidth) {
                this.cameraX = Game.map.getPixelWidth() - Game.canvasWidth;
            }
            if (this.cameraY < 0) {
                this.cameraY = 0;
            } else if (this.cameraY > Game.map.getPixelHeight() - Game.canvasHeight) {
                this.cameraY = Game.map.getPixelHeight() - Game.canvasHeight;
            }
            this.cameraLocked = true;
        }
        // X is panned fully before Y; each call moves at most speed pixels on one axis.
        if (Game.map.offsetX > this.cameraX) {
            if (Game.map.offsetX - this.cameraX >= speed) {
                Game.map.scroll(-speed, 0);
                return;
            }
            Game.map.scroll(-(Game.map.offsetX - this.cameraX), 0);
            return;
        }
        if (Game.map.offsetX < this.cameraX) {
            if (this.cameraX - Game.map.offsetX >= speed) {
                Game.map.scroll(speed, 0);
                return;
            }
            Game.map.scroll(this.cameraX - Game.map.offsetX, 0);
            return;
        }
        if (Game.map.offsetY > this.cameraY) {
            if (Game.map.offsetY - this.cameraY >= speed) {
                Game.map.scroll(0, -speed);
                return;
            }
            Game.map.scroll(0, -(Game.map.offsetY - this.cameraY));
            return;
        }
        if (Game.map.offsetY < this.cameraY) {
            if (this.cameraY - Game.map.offsetY >= speed) {
                Game.map.scroll(0, speed);
                return;
            }
            Game.map.scroll(0, this.cameraY - Game.map.offsetY);
            return;
        }
        // A script pan finishes its command; an enemy-turn pan (mode 11) returns to prevMode.
        if (mode != 11) {
            ScriptRunner.commandDone = true;
        } else {
            mode = this.prevMode;
        }
        // Unlocking lets the next pan compute a new target.
        this.cameraLocked = false;
    }

    /**
     * Pans back to the centre stored when the last pan started.
     */
    public final void scrollToFocus(int speed) {
        this.followCamera(this.focusX, this.focusY, speed);
    }

    private void enterGate(byte gate) {
        // turnPhase is set first, and the script, map, heroes and foes are then loaded for this
        // gate. The map path is built from the gate number.
        turnPhase = gate;
        System.out.println("此时关卡是>>>>>>>>>>>>>:" + gate);
        System.out.println("gate2:" + turnPhase);
        // The script and map for the gate are loaded before the units are placed.
        this.scriptRunner.loadScript((int)gate);
        Game.map.load("/map/" + gate + ".map");
        Game.placeHeroes();
        Game.loadFoes();
        Game.map.offsetX = 0;
        Game.map.offsetY = 0;
        // This requires placeHeroes to have run first, since the hero is taken from the freshly
        // loaded heroes array.
        this.hero = Game.heroes[0];
        this.scrollMap(this.hero.row, this.hero.col);
        enemyTurn = false;
        ScriptRunner.running = false;
        ScriptRunner.commandDone = true;
    }

    /**
     * Stores the value in victoryTaskId and releases the script wait.
     */
    public static void setVictoryTask(byte taskId) {
        // run starts it once Game.foes is empty.
        System.out.println("taskID:" + taskId);
        victoryTaskId = taskId;
        ScriptRunner.commandDone = true;
    }

    /**
     * Returns to the cover without enterState and finishes the command.
     */
    public static void resetToStart() {
        mode = 0;
        state = 2;
        ScriptRunner.commandDone = true;
    }

    /**
     * Flag 0 sets foesAlwaysAct and moveMode 0; flag 1 clears foesAlwaysAct and sets moveMode 1.
     */
    public static void setMoveMode(byte flag) {
        // Flags other than 0 and 1 leave foesAlwaysAct and moveMode unchanged.
        if (flag == 0) {
            Game.foesAlwaysAct = true;
            Game.moveMode = 0;
        } else if (flag == 1) {
            Game.foesAlwaysAct = false;
            Game.moveMode = 1;
        }
    }

    /**
     * Both row and column distances must be strictly less than range. range 1 therefore matches
     * only the same tile, and range 0 or below never matches. A unit that is itself listed in
     * Game.heroes matches itself whenever range is positive.
     */
    public static boolean isNearAnyHero(Hero hero, int range) {
        int i = 0;
        while (i < Game.heroes.length) {
            if (Math.abs(hero.row - Game.heroes[i].row) < range && Math.abs(hero.col - Game.heroes[i].col) < range) {
                return true;
            }
            ++i;
        }
        return false;
    }

    /**
     * Draws the unit's name, bars and numbers; the hp bar is width * hp / maxHp pixels, so width
     * 60, hp 30 and maxHp 120 give 15.
     */
    private void drawUnitBars(Graphics graphics, Hero hero) {
        graphics.setClip(0, 0, 240, 320);
        this.unitPanel.paint(graphics);
        this.unitPanel.update();
        int[] nameBounds = this.unitPanel.getBounds(0);
        UiGraphics.drawTextLine(graphics, hero.name, nameBounds[0] + nameBounds[2] / 2, nameBounds[1] + nameBounds[3], 33);
        int[] hpBounds = this.unitPanel.getBounds(1);
        // The hp bar is skipped when maxHp is 0 or hp is outside 1 to maxHp; the numbers are still
        // drawn.
        if (hero.maxHp == 0 || hero.hp > hero.maxHp || hero.hp <= 0) {
            System.out.println("hp:" + hero.hp + "maxhp:" + hero.maxHp);
        } else {
            graphics.drawRegion(this.barImages[0], 0, 0, this.barImages[0].getWidth() * hero.hp / hero.maxHp, this.barImages[0].getHeight(), 0, hpBounds[0], hpBounds[1] - 1, 0);
        }
        UiGraphics.drawNumber(graphics, hero.hp, hpBounds[0] + hpBounds[2] / 2, hpBounds[1] + 1, this.hpNumberImage, 6, 7, 33);
        int[] mpBounds = this.unitPanel.getBounds(2);
        if (hero.maxMp != 0) {
            graphics.drawRegion(this.barImages[1], 0, 0, this.barImages[1].getWidth() * hero.mp / hero.maxMp, this.barImages[1].getHeight(), 0, mpBounds[0], mpBounds[1] - 1, 0);
        }
        UiGraphics.drawNumber(graphics, hero.mp, mpBounds[0] + mpBounds[2] / 2, mpBounds[1] + 1, this.mpNumberImage, 6, 7, 33);
    }

    /**
     * The track is recorded after closing, so resume knows what to play.
     */
    public final void suspendGame() {
        this.suspended = true;
        music.close();
        this.savedTrack = (byte)music.currentTrack;
    }

    /**
     * keyPressed clears suspended before calling this, so the saved track plays again when music
     * exists.
     */
    public final void resumeGame() {
        if (!this.suspended) {
            if (music != null) {
                music.play(this.savedTrack);
            }
        }
    }

    /**
     * Hiding the canvas suspends the game and its music.
     */
    protected final void hideNotify() {
        super.hideNotify();
        this.suspendGame();
    }

    /**
     * -7 destroys the application; -5 and -6 return to the cover and drop the exit labels.
     */
    private void handleExitKey(int key) {
        switch (key) {
            case -7: {
                try {
                    midlet.destroyApp(true);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                midlet.notifyDestroyed();
                break;
            }
            case -5: 
            case -6: {
                // Clearing the entries and the array lets the cached images be garbage-collected.
                // exitImages is null afterwards, so nothing may read it until it is rebuilt.
                state = 2;
                int i = 0;
                while (i < this.exitImages.length) {
                    this.exitImages[i] = null;
                    ++i;
                }
                this.exitImages = null;
                return;
            }
        }
    }

    /**
     * Draws the camp: the tab bar with its background and title, then the open page's list or
     * stats with its popup.
     */
    private void drawShopPanels(Graphics graphics) {
        int slot;
        int[] bounds;
        if (this.campTabBar != null) {
            bounds = this.campTabBar.getBounds(1);
            if (this.campBackground != null) {
                graphics.drawImage(this.campBackground, 0, bounds[1], 0);
            }
            // campCursor picks the animation frame and is applied before painting.
            this.campTabBar.setAction(this.campCursor);
            this.campTabBar.paint(graphics);
            this.campTabBar.update();
            bounds = this.campTabBar.getBounds(0);
            graphics.setColor(16776960);
            if (bounds != null) {
                // Title label of the tab bar.
                UiGraphics.drawText(graphics, "\u519b      \u8425", bounds[0] + bounds[2] / 2, bounds[1] + bounds[3], 33);
            }
        }
        // Page 1 lists shopItemIds with prices, page 2 lists bagItemIds, and page 3 shows the unit at
        // equipIndex.
        switch (this.campTab) {
            case 1: {
                if (this.campListPanel != null) {
                    this.campListPanel.setAction(this.campCursor);
                    this.campListPanel.paint(graphics);
                    this.campListPanel.update();
                    bounds = this.campListPanel.getBounds(5);
                    graphics.setColor(16776960);
                    if (bounds != null) {
                        UiGraphics.drawText(graphics, "\u4e70      \u5165", bounds[0] + bounds[2] / 2, bounds[1] + bounds[3], 33);
                    }
                    bounds = this.campListPanel.getBounds(0);
                    // The coin count sits above the first row.
                    UiGraphics.drawText(graphics, "\u91d1\u5e01\uff1a" + Game.money, bounds[0] + bounds[2] / 2, bounds[1] - bounds[3], 17);
                    slot = 0;
                    while (slot < this.pageSize) {
                        int[] slotBounds = this.campListPanel.getBounds(slot);
                        // While listIndex is below pageSize, slot s shows entry s and the selected
                        // slot is highlighted. Past that, the list scrolls so the selection sits
                        // in the last slot, with slot s showing entry listIndex - pageSize + s +
                        // 1. For pageSize 5 and listIndex 7, the slots show entries 3 to 7 and 7
                        // is highlighted. The list must hold at least pageSize entries.
                        if (this.listIndex < this.pageSize) {
                            if (slot == this.listIndex) {
                                graphics.drawImage(this.selectionImage, slotBounds[0], slotBounds[1], 0);
                                graphics.setColor(16776960);
                                UiGraphics.drawText(graphics, Game.gameData.items[this.shopItemIds[slot]].name, slotBounds[0] + slotBounds[2] / 4, slotBounds[1] + slotBounds[3], 33);
                                UiGraphics.drawText(graphics, String.valueOf(Game.gameData.items[this.shopItemIds[slot]].price), slotBounds[0] + 3 * slotBounds[2] / 4, slotBounds[1] + slotBounds[3], 33);
                            } else {
                                graphics.setColor(52292);
                                UiGraphics.drawText(graphics, Game.gameData.items[this.shopItemIds[slot]].name, slotBounds[0] + slotBounds[2] / 4, slotBounds[1] + slotBounds[3], 33);
                                UiGraphics.drawText(graphics, String.valueOf(Game.gameData.items[this.shopItemIds[slot]].price), slotBounds[0] + 3 * slotBounds[2] / 4, slotBounds[1] + slotBounds[3], 33);
                            }
                        } else if (slot == this.pageSize - 1) {
                            graphics.drawImage(this.selectionImage, slotBounds[0], slotBounds[1], 0);
                            graphics.setColor(16776960);
                            UiGraphics.drawText(graphics, Game.gameData.items[this.shopItemIds[this.listIndex - this.pageSize + slot + 1]].name, slotBounds[0] + slotBounds[2] / 4, slotBounds[1] + slotBounds[3], 33);
                            UiGraphics.drawText(graphics, String.valueOf(Game.gameData.items[this.shopItemIds[this.listIndex - this.pageSize + slot + 1]].price), slotBounds[0] + 3 * slotBounds[2] / 4, slotBounds[1] + slotBounds[3], 33);
                        } else {
                            graphics.setColor(52292);
                            UiGraphics.drawText(graphics, Game.gameData.items[this.shopItemIds[this.listIndex - this.pageSize + slot + 1]].name, slotBounds[0] + slotBounds[2] / 4, slotBounds[1] + slotBounds[3], 33);
                            UiGraphics.drawText(graphics, String.valueOf(Game.gameData.items[this.shopItemIds[this.listIndex - this.pageSize + slot + 1]].price), slotBounds[0] + 3 * slotBounds[2] / 4, slotBounds[1] + slotBounds[3], 33);
                        }
                        ++slot;
                    }
                    bounds = this.campListPanel.getBounds(6);
                    graphics.setColor(52292);
                    // The description is drawn only when the list is non-empty, because listIndex
                    // would have nothing to point at otherwise.
                    if (this.shopItemIds.length > 0) {
                        UiGraphics.drawScrollingText(graphics, Game.gameData.items[this.shopItemIds[this.listIndex]].description, 3, bounds[0], bounds[1], bounds[2] - 3, bounds[3]);
                    }
                }
                // The confirm panel is anchored at the selected row. That row is slot listIndex on
                // the first page, otherwise the last slot.
                if (this.subState == 1) {
                    if (this.listIndex < this.pageSize) {
                        bounds = this.campListPanel.getBounds(this.listIndex);
                        this.confirmPanel.setAction(this.choiceIndex);
                        this.confirmPanel.setX(bounds[0] + bounds[2] / 2);
                        this.confirmPanel.setY(bounds[1]);
                        this.confirmPanel.paint(graphics);
                        this.confirmPanel.update();
                        int[] okBounds = this.confirmPanel.getBounds(0);
                        UiGraphics.drawText(graphics, "\u786e\u5b9a", okBounds[0] + okBounds[2] / 2, 1 + okBounds[1] + okBounds[3], 33);
                        int[] cancelBounds = this.confirmPanel.getBounds(1);
                        UiGraphics.drawText(graphics, "\u53d6\u6d88", cancelBounds[0] + cancelBounds[2] / 2, 1 + cancelBounds[1] + cancelBounds[3], 33);
                    } else {
                        bounds = this.campListPanel.getBounds(this.pageSize - 1);
                        this.confirmPanel.setAction(this.choiceIndex);
                        this.confirmPanel.setX(bounds[0] + bounds[2] / 2);
                        this.confirmPanel.setY(bounds[1]);
                        this.confirmPanel.paint(graphics);
                        this.confirmPanel.update();
                        int[] okBounds = this.confirmPanel.getBounds(0);
                        UiGraphics.drawText(graphics, "\u786e\u5b9a", okBounds[0] + okBounds[2] / 2, 1 + okBounds[1] + okBounds[3], 33);
                        int[] cancelBounds = this.confirmPanel.getBounds(1);
                        UiGraphics.drawText(graphics, "\u53d6\u6d88", cancelBounds[0] + cancelBounds[2] / 2, 1 + cancelBounds[1] + cancelBounds[3], 33);
                    }
                    break;
                }
                break;
            }
            case 2: {
                if (this.campListPanel != null) {
                    this.campListPanel.setAction(this.campCursor);
                    this.campListPanel.paint(graphics);
                    this.campListPanel.update();
                    bounds = this.campListPanel.getBounds(5);
                    graphics.setColor(16776960);
                    if (bounds != null) {
                        UiGraphics.drawText(graphics, "\u5356      \u51fa", bounds[0] + bounds[2] / 2, bounds[1] + bounds[3], 33);
                    }
                    bounds = this.campListPanel.getBounds(0);
                    UiGraphics.drawText(graphics, "\u91d1\u5e01\uff1a" + Game.money, bounds[0] + bounds[2] / 2, bounds[1] - bounds[3], 17);
                    slot = 0;
                    while (slot < this.pageSize) {
                        int[] slotBounds = this.campListPanel.getBounds(slot);
                        graphics.setColor(0);
                        // Bag rows show only the name, centred; shop rows put the name at a
                        // quarter width and the price at three quarters.
                        if (this.listIndex < this.pageSize) {
                            if (slot == this.listIndex) {
                                graphics.drawImage(this.selectionImage, slotBounds[0], slotBounds[1], 0);
                                graphics.setColor(16776960);
                                UiGraphics.drawText(graphics, Game.gameData.items[this.bagItemIds[slot]].name, slotBounds[0] + slotBounds[2] / 2, slotBounds[1] + slotBounds[3], 33);
                            } else {
                                graphics.setColor(52292);
                                UiGraphics.drawText(graphics, Game.gameData.items[this.bagItemIds[slot]].name, slotBounds[0] + slotBounds[2] / 2, slotBounds[1] + slotBounds[3], 33);
                            }
                        } else if (slot == this.pageSize - 1) {
                            graphics.drawImage(this.selectionImage, slotBounds[0], slotBounds[1], 0);
                            graphics.setColor(16776960);
                            UiGraphics.drawText(graphics, Game.gameData.items[this.bagItemIds[this.listIndex - this.pageSize + slot + 1]].name, slotBounds[0] + slotBounds[2] / 2, slotBounds[1] + slotBounds[3], 33);
                        } else {
                            graphics.setColor(52292);
                            UiGraphics.drawText(graphics, Game.gameData.items[this.bagItemIds[this.listIndex - this.pageSize + slot + 1]].name, slotBounds[0] + slotBounds[2] / 2, slotBounds[1] + slotBounds[3], 33);
                        }
                        ++slot;
                    }
                    bounds = this.campListPanel.getBounds(6);
                    graphics.setColor(52292);
                    if (this.bagItemIds.length > 0) {
                        UiGraphics.drawScrollingText(graphics, Game.gameData.items[this.bagItemIds[this.listIndex]].description, 3, bounds[0], bounds[1], bounds[2] - 3, bounds[3]);
                    }
                }
                if (this.subState == 1) {
                    if (this.listIndex < this.pageSize) {
                        bounds = this.campListPanel.getBounds(this.listIndex);
                        this.confirmPanel.setAction(this.choiceIndex);
                        this.confirmPanel.setX(bounds[0] + bounds[2] / 2);
                        this.confirmPanel.setY(bounds[1]);
                        this.confirmPanel.paint(graphics);
                        this.confirmPanel.update();
                        int[] okBounds = this.confirmPanel.getBounds(0);
                        UiGraphics.drawText(graphics, "\u786e\u5b9a", okBounds[0] + okBounds[2] / 2, 1 + okBounds[1] + okBounds[3], 33);
                        int[] cancelBounds = this.confirmPanel.getBounds(1);
                        UiGraphics.drawText(graphics, "\u53d6\u6d88", cancelBounds[0] + cancelBounds[2] / 2, 1 + cancelBounds[1] + cancelBounds[3], 33);
                    } else {
                        bounds = this.campListPanel.getBounds(this.pageSize - 1);
                        this.confirmPanel.setAction(this.choiceIndex);
                        this.confirmPanel.setX(bounds[0] + bounds[2] / 2);
                        this.confirmPanel.setY(bounds[1]);
                        this.confirmPanel.paint(graphics);
                        this.confirmPanel.update();
                        int[] okBounds = this.confirmPanel.getBounds(0);
                        UiGraphics.drawText(graphics, "\u786e\u5b9a", okBounds[0] + okBounds[2] / 2, 1 + okBounds[1] + okBounds[3], 33);
                        int[] cancelBounds = this.confirmPanel.getBounds(1);
                        UiGraphics.drawText(graphics, "\u53d6\u6d88", cancelBounds[0] + cancelBounds[2] / 2, 1 + cancelBounds[1] + cancelBounds[3], 33);
                    }
                    break;
                }
                break;
            }
            case 3: {
                this.statsPanel.paint(graphics);
                this.statsPanel.update();
                graphics.setColor(16776960);
                bounds = this.statsPanel.getBounds(0);
                UiGraphics.drawText(graphics, "\u6574      \u5907", bounds[0] + bounds[2] / 2, bounds[1] + bounds[3], 33);
                graphics.setColor(8388352);
                bounds = this.statsPanel.getBounds(1);
                // The equipment page shows the stats of the hero at equipIndex, drawn with its own
                // sprite.
                UiGraphics.drawText(graphics, Game.heroes[this.equipIndex].name, bounds[0] + bounds[2] / 2, bounds[1] + bounds[3], 33);
                bounds = this.statsPanel.getBounds(2);
                UiGraphics.drawText(graphics, Game.gameData.troopNames[Game.heroes[this.equipIndex].kind], bounds[0] + bounds[2] / 2, bounds[1] + bounds[3], 33);
                bounds = this.statsPanel.getBounds(3);
                UiGraphics.drawText(graphics, this.generalTitles[Game.heroes[this.equipIndex].rank], bounds[0] + bounds[2] / 2, bounds[1] + bounds[3], 33);
                bounds = this.statsPanel.getBounds(4);
                UiGraphics.drawText(graphics, "血量:" + Game.heroes[this.equipIndex].hp + "/" + Game.heroes[this.equipIndex].maxHp, bounds[0] + bounds[2] / 2, bounds[1] + bounds[3], 33);
                bounds = this.statsPanel.getBounds(5);
                UiGraphics.drawText(graphics, "力量:" + Game.heroes[this.equipIndex].attack, bounds[0] + bounds[2] / 2, bounds[1] + bounds[3], 33);
                bounds = this.statsPanel.getBounds(6);
                UiGraphics.drawText(graphics, "体力:" + Game.heroes[this.equipIndex].defense, bounds[0] + bounds[2] / 2, bounds[1] + bounds[3], 33);
                bounds = this.statsPanel.getBounds(7);
                UiGraphics.drawText(graphics, "技力:" + Game.heroes[this.equipIndex].mp + "/" + Game.heroes[this.equipIndex].maxMp, bounds[0] + bounds[2] / 2, bounds[1] + bounds[3], 33);
                bounds = this.statsPanel.getBounds(8);
                UiGraphics.drawText(graphics, "智力:" + Game.heroes[this.equipIndex].magic, bounds[0] + bounds[2] / 2, bounds[1] + bounds[3], 33);
                bounds = this.statsPanel.getBounds(9);
                UiGraphics.drawText(graphics, "精神:" + Game.heroes[this.equipIndex].spirit, bounds[0] + bounds[2] / 2, bounds[1] + bounds[3], 33);
                bounds = this.statsPanel.getBounds(10);
                if (Game.heroes[this.equipIndex].sprite != null) {
                    Game.heroes[this.equipIndex].sprite.setX(bounds[0] + bounds[2] / 2);
                    Game.heroes[this.equipIndex].sprite.setY(bounds[1] + bounds[3]);
                    Game.heroes[this.equipIndex].sprite.paint(graphics);
                    Game.heroes[this.equipIndex].sprite.update();
                }
                bounds = this.statsPanel.getBounds(11);
                UiGraphics.drawText(graphics, Game.gameData.items[Game.heroes[this.equipIndex].weapon].name + "  " + Game.gameData.items[Game.heroes[this.equipIndex].armorId].name, bounds[0] + bounds[2] / 2, bounds[1] + bounds[3], 33);
                if (this.subState == 1) {
                    this.equipMenu.setX(Game.canvasWidth >> 1);
                    this.equipMenu.setY(Game.canvasHeight >> 1);
                    this.equipMenu.paint(graphics);
                    this.equipMenu.update();
                    graphics.setColor(52292);
                    int[] equipButtonBounds = this.equipMenu.getBounds(0);
                    UiGraphics.drawText(graphics, "装备", equipButtonBounds[0] + equipButtonBounds[2] / 2, equipButtonBounds[1] + equipButtonBounds[3] - 3, 33);
                    int i2 = 0;
                    while (i2 < this.equipCount) {
                        int[] equipSlotBounds = this.equipMenu.getBounds(i2 + 1);
                        // This uses the same paging as the shop lists, with choiceIndex as the
                        // selection and equipCount as the page size. A non-empty equipCandidates needs at
                        // least equipCount entries.
                        if (this.choiceIndex < this.equipCount) {
                            if (i2 == this.choiceIndex) {
                                graphics.setColor(8536146);
                                graphics.fillRect(equipSlotBounds[0], equipSlotBounds[1], equipSlotBounds[2], equipSlotBounds[3]);
                            }
                            graphics.setColor(52292);
                            if (this.equipCandidates.size() > 0) {
                                Item2 bagItem = (Item2)this.equipCandidates.elementAt(i2);
                                if (bagItem != null) {
                                    UiGraphics.drawText(graphics, bagItem.name, equipSlotBounds[0] + equipSlotBounds[2] / 2, equipSlotBounds[1] + equipSlotBounds[3], 33);
                                }
                            }
                        } else {
                            if (i2 == this.equipCount - 1) {
                                graphics.setColor(8536146);
                                graphics.fillRect(equipSlotBounds[0], equipSlotBounds[1], equipSlotBounds[2], equipSlotBounds[3]);
                            }
                            graphics.setColor(52292);
                            if (this.equipCandidates.size() > 0) {
                                UiGraphics.drawText(graphics, ((Item2)this.equipCandidates.elementAt(this.choiceIndex - this.equipCount + i2 + 1)).name, equipSlotBounds[0] + equipSlotBounds[2] / 2, equipSlotBounds[1] + equipSlotBounds[3], 33);
                            }
                        }
                        ++i2;
                    }
                    break;
                }
                break;
            }
        }
    }



    private boolean currState;
    private Animator optionMenu;
    private int columnCount;
    private String[] textLines;
    private int insertIndex;

    /**
     * Switches screens: stops music, loads the new screen's resources, resets its data, releases
     * the old screen's resources and only then assigns state, so paint never sees the new state
     * without its images.
     */
    public final void enterState(int oldState, int newState) {
        // Any playing track is stopped first. Cases 2, 5 and 14 then call music.play without a
        // null check, so music must be set before entering them.
        if (music != null) {
            music.close();
        }
        // load the resources of the state being entered
        switch (newState) {
            case 2:
                // Cover: menu animation, logo, cover images and, when enabled, the difficulty
                // dialog.
                coverButton = UiGraphics.loadSpriteAt("cover", 0,
                        0, Game.canvasWidth >> 1, Game.canvasHeight >> 1);
                coverLogo = UiGraphics.loadImage("/cover/c0.png");
                coverButtonImages = new Image[2];

                for (int i = 0; i < coverButtonImages.length; ++i) {
                    coverButtonImages[i] = UiGraphics.loadImage("/cover/" + "b" +
                            i + ".png");
                }

                if (Game.difficultyEnabled) {
                    difficultyMenu = UiGraphics.loadSprite("diff", 0, 0);
                }

                break;

            case 3:
                // Six loading images and the spark sprite.
                loadingImages = new Image[6];

                for (int i = 0; i < loadingImages.length; ++i) {
                    loadingImages[i] = UiGraphics.loadImage("/login/" + i + ".png");
                }

                progressSpark = UiGraphics.loadSprite("role", 0, 0);
                progressSpark.setAction(7);
                // barSegments is the room between caps and margins over the segment width: a 240
                // canvas with 20-wide caps, 10-wide filled end and 10-wide segments gives (240 -
                // 20 - 10 - 10 - 10 - 20) / 10 = 17.
                barSegments = (Game.canvasWidth - loadingImages[2].getWidth() - 10 -
                        loadingImages[3].getWidth() - 10 - loadingImages[2].getWidth()) /
                        loadingImages[5].getWidth();
                break;

            case 5:
                // Battle UI: cursor, icons, unit panel, action and pause menus, and bars.
                cursorImage = UiGraphics.loadImage("/uisp/yy.png");
                bannerImage = UiGraphics.loadImage("/uisp/over.png");
                icons = new Image[5];

                for (int i = 0; i < icons.length; ++i) {
                    icons[i] = UiGraphics.loadImage("/ui/a_" + i + ".png");
                }

                unitPanel = UiGraphics.loadSprite("uisp", 0, 0);
                actionMenu = UiGraphics.loadSpriteAt("uisp", 1, 0,
                                                     Game.canvasWidth >> 1,
                                                     Game.canvasHeight >> 1);
                pauseMenu = UiGraphics.loadSpriteAt("uisp", 2, 0,
                                                     Game.canvasWidth >> 1,
                                                     Game.canvasHeight >> 1);
                barImages = new Image[2];

                for (int i = 0; i < barImages.length; ++i) {
                    barImages[i] = UiGraphics.loadImage("/uisp/h" + i + ".png");
                }

                break;

            case 14:
                // Camp: tab bar, list, confirm, stats and equipment panels with their images.
                campTabBar = UiGraphics.loadSpriteAt("shop", 0, 0,
                        Game.canvasWidth >> 1, Game.canvasHeight >> 1);
                campListPanel = UiGraphics.loadSpriteAt("shop", 1, 0,
                        Game.canvasWidth >> 1, Game.canvasHeight >> 1);
                confirmPanel = UiGraphics.loadSpriteAt("shop", 2, 0,
                        Game.canvasWidth >> 1, Game.canvasHeight >> 1);
                statsPanel = UiGraphics.loadSpriteAt("shop", 3, 0,
                        Game.canvasWidth >> 1, Game.canvasHeight >> 1);
                equipMenu = UiGraphics.loadSpriteAt("shop", 4, 0,
                        Game.canvasWidth >> 1, Game.canvasHeight >> 1);
                campBackground = UiGraphics.loadImage("/insertpage/5.png");
                selectionImage = UiGraphics.loadImage("/shop/6.png");

                // Phases 0 and 2 rebuild the heroes from the first startingHeroCount units. The array holds
                // the same unit objects, so setState and the animation change also act on
                // gameData.units. This needs startingHeroCount of at least 1 and at least startingHeroCount units.
                if (turnPhase == 0 ||
                    turnPhase == 2) {
                    Game.heroes = new Hero[Game.startingHeroCount];
                    for (int i = 0; i < Game.startingHeroCount; ++i) {
                        Game.heroes[i] = Game.gameData.units[i];
                        Game.heroes[i].initAnimation(1);
                    }
                    Game.heroes[0].sprite.setAction(5);
                }
                break;

            case 18:
                System.out.println("draw>>>>>>>>State_WW");
                break;

            default:
                break;
        }

        // reset the data of the state being entered
        switch (newState) {
            case 2:
                // selectedIndex is 1 when a save record exists and 0 otherwise; it is also the cover
                // button's animation index.
                if (hasSaveRecord(Game.recordStore, Game.gameTag)) {
                    selectedIndex = 1;
                } else {
                    selectedIndex = 0;
                }
                music.play(0);
                coverButton.setAction(selectedIndex);
                selectIndex = 0;
                break;

            case 3:
                // A random help text from index 2 on becomes the tips; indices 0 and 1 are the
                // help and about pages.
                if (Game.gameData != null) {
                    loadProgress = 0;
                    loadingTips = UiGraphics.splitString(Game.gameData.helps[
                            UiGraphics.randomInt(2,
                                                 Game.gameData.helps.length - 1)],
                            "/n", Game.canvasWidth - 20);
                }
                break;

            case 5:
                // deadEnemyPending is cleared, so no death task waits when a battle starts.
                deadEnemyId = 100;
                deadTaskId = 100;
                deadEnemyPending = false;
                round = 0;
                taskRound = -1;
                roundTaskId = -1;
                roundTaskStarted = false;
                victoryTaskId = -1;
                itemSelected = false;
                // the cover left its save flag here; the action menu starts on item 0 (move)
                selectedIndex = 0;
                Game.map.offsetX = 0;
                Game.map.offsetY = 0;
                music.close();
                music.play(1);
                break;

            case 14:
                campCursor = 0;
                campTab = 0;
                equipIndex = 0;
                // The shop sold in the camp follows the current gate.
                shopItemIds = Game.gameData.shops[turnPhase].itemIds;
                music.close();
                music.play(2);
                break;

            case 17:
                DisplayConfig.getInstance().clear();
                break;

            case 18:
                DisplayConfig.getInstance().clear();
                break;

            case 19:
                DisplayConfig.getInstance().clear();
                break;

            default:
                break;
        }

        // Release comes after loading, so a state re-entered from itself would lose what it just
        // loaded.
        releaseState(oldState, newState);
        state = newState;
    }

    /**
     * Drops the references of the screen being left; newState is not used.
     */
    private void releaseState(int oldState,
                              int newState) {
        switch (oldState) {
            case 1:
                intro.release();
                return;

            case 2:
                coverButton = null;
                coverLogo = null;

                if (coverButtonImages != null) {
                    for (int i = 0; i < coverButtonImages.length; ++i) {
                        coverButtonImages[i] = null;
                    }
                }

                coverButtonImages = null;
                difficultyMenu = null;
                return;

            case 3:
                if (loadingImages != null) {
                    for (int i = 0; i < loadingImages.length; ++i) {
                        loadingImages[i] = null;
                    }
                }

                loadingImages = null;
                progressSpark = null;
                return;

            case 5:
                // These two are static, so clearing them affects every reader of Battle.cursorImage
                // and Battle.bannerImage.
                cursorImage = null;
                bannerImage = null;

                if (icons != null) {
                    for (int i = 0; i < icons.length; ++i) {
                        icons[i] = null;
                    }
                }

                icons = null;
                unitPanel = null;
                actionMenu = null;
                pauseMenu = null;

                if (barImages != null) {
                    for (int i = 0; i < barImages.length; ++i) {
                        barImages[i] = null;
                    }
                }

                barImages = null;
                return;

            case 14:
                campTabBar = null;
                campListPanel = null;
                confirmPanel = null;
                equipMenu = null;
                campBackground = null;
                selectionImage = null;
                break;

            default:
                break;
        }
    }

    // collects the potions (kind 8) held in the bag
    private void collectPotions() {
        // Two passes: count the kind-8 items in the bag, then fill potionIds in slot order, and
        // set pageSize to the smaller of the count and maxPageSize.
        int count = 0;
        listCursor = 0;
        for (int i = 0; i < Game.bag.length; i++) {
            if (Game.bag[i] != -1 && Game.gameData.items[Game.bag[i]].kind == 8) {
                count++;
            }
        }
        potionIds = new int[count];
        int filled = 0;
        for (int i = 0; i < Game.bag.length; i++) {
            if (Game.bag[i] != -1 && Game.gameData.items[Game.bag[i]].kind == 8) {
                potionIds[filled] = Game.bag[i];
                filled++;
            }
        }
        if (filled < maxPageSize) {
            pageSize = (byte) filled;
            return;
        }
        pageSize = maxPageSize;
    }

    /**
     * Draws the potion list with its description box; rows are 20 pixels apart, starting at
     * (canvasHeight - boxHeight + 20) / 2, so a 320 canvas and 200-high box start at 70.
     */
    private void drawPotionList(Graphics g) {
        g.drawImage(listBoxImage, Game.canvasWidth >> 1, Game.canvasHeight >> 1,
                    Graphics.HCENTER | Graphics.VCENTER);
        dialogBox.drawFrame(g, 0, Game.canvasHeight -
                                  30, Game.canvasWidth, 30);
        g.setColor(0xffff00);
        // There are two scroll modes. While the cursor is inside the first page, rows 0 to
        // pageSize-1 are drawn with the cursor row highlighted. Otherwise the window ends at the
        // cursor and the last row is highlighted; with pageSize 4 and listCursor 6, items 3 to 6
        // are shown.
        if (potionIds.length > 0) {
            for (int i = 0; i < pageSize; ++i) {
                if (listCursor < pageSize) {
                    if (i == listCursor) {
                        g.drawImage(menuCursorImage, Game.canvasWidth >> 1,
                                    (Game.canvasHeight - listBoxImage.getHeight() + 20) / 2 +
                                    i * 20, Graphics.HCENTER | Graphics.TOP);
                    }
                    UiGraphics.drawText(g, Game.gameData.items[potionIds[i]].name,
                                        Game.canvasWidth >> 1,
                                        (Game.canvasHeight - listBoxImage.getHeight() + 20) / 2 +
                                        i * 20,
                                        Graphics.HCENTER | Graphics.TOP);
                } else {
                    if (i == pageSize - 1) {
                        g.drawImage(menuCursorImage, Game.canvasWidth >> 1,
                                    (Game.canvasHeight - listBoxImage.getHeight() + 20) / 2 +
                                    20 * (pageSize - 1), Graphics.HCENTER | Graphics.TOP);
                    }
                    UiGraphics.drawText(g,
                            Game.gameData.items[potionIds[listCursor - pageSize + i + 1]].name, Game.canvasWidth >> 1, (Game.canvasHeight - listBoxImage.getHeight() + 20) / 2 + i * 20, Graphics.HCENTER | Graphics.TOP);
                }
            }
            // Drawn only for a non-empty list, since potionIds[listCursor] needs an element.
            UiGraphics.drawScrollingText(g, Game.gameData.items[potionIds[listCursor]].description,
                                         3, 8, Game.canvasHeight - 30,
                                         Game.canvasWidth - 16, 30);
        }
    }

    /**
     * Potion list keys: back restores returnState, fire drinks the selected potion and ends the
     * action, up and down wrap the cursor.
     */
    private void handleItemKey(int keyCode) {
        switch (keyCode) {
            case -7:
                mode = (byte) returnState;
                break;
            case -6:
            case -5:
            case KEY_NUM5:
                if (potionIds.length > 0) {
                    subState = 0;
                    choiceIndex = 0;
                    System.out.println("吃药");
                    // Restores are capped at the maximum: hp 80 of 100 with a 30 restore ends at
                    // 100.
                    if (hero.hp + Game.gameData.items[potionIds[listCursor]].hpRestore < hero.maxHp)
                        hero.hp += Game.gameData.items[potionIds[listCursor]].hpRestore;
                    else
                        hero.hp = hero.maxHp;
                    if (hero.mp + Game.gameData.items[potionIds[listCursor]].mpRestore < hero.maxMp)
                        hero.mp += Game.gameData.items[potionIds[listCursor]].mpRestore;
                    else
                        hero.mp = hero.maxMp;
                    if (Game.gameData.items[potionIds[listCursor]].hpRestore > 0)
                        hero.showEffect(Game.gameData.items[potionIds[listCursor]].hpRestore, (byte) 1);
                    if (Game.gameData.items[potionIds[listCursor]].mpRestore > 0)
                        hero.showEffect(Game.gameData.items[potionIds[listCursor]].mpRestore, (byte) 1);
                    // Drinking uses the action, so mode 7 follows.
                    selectedIndex = 0;
                    mode = 7;
                    // This runs after every read of potionIds[listCursor], because
                    // collectPotions rebuilds the array and resets the cursor to 0. Only the first
                    // slot holding that item is emptied.
                    for (int i = 0; i < Game.bag.length; ++i) {
                        if (Game.bag[i] != -1) {
                            if (Game.bag[i] == potionIds[listCursor]) {
                                Game.bag[i] = -1;
                                collectPotions();
                                break;
                            }
                        }
                    }
                    // With tutorial on and tutorialStep 4, using the item sets tutorialStepDone and
                    // skips the rest.
                    if (tutorial && tutorialStep == 4) {
                        tutorialStepDone = true;
                        return;
                    }
                }
                break;
            case -2:
            case KEY_NUM8:
                if (potionIds.length > 0) {
                    if (listCursor < (byte) (potionIds.length - 1))
                        ++listCursor;
                    else {
                        listCursor = 0;
                    }
                }
                break;
            case -1:
            case KEY_NUM2:
                if (potionIds.length > 0) {
                    if (listCursor > 0)
                        --listCursor;
                    else {
                        listCursor = (byte) (potionIds.length - 1);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Skill list drawn with the same paging as the potion list over hero.skillIds.
     */
    private void drawSkillList(Graphics g) {
        g.drawImage(listBoxImage, Game.canvasWidth >> 1, Game.canvasHeight >> 1,
                    Graphics.HCENTER | Graphics.VCENTER);
        dialogBox.drawFrame(g, 0, Game.canvasHeight - 30, Game.canvasWidth, 30);
        g.setColor(0xffff00);
        for (int i = 0; i < pageSize; ++i) {
            if (listCursor < pageSize) {
                if (i == listCursor) {
                    g.drawImage(menuCursorImage, Game.canvasWidth >> 1,
                                (Game.canvasHeight - listBoxImage.getHeight() + 20) / 2 + i * 20,
                                Graphics.HCENTER | Graphics.TOP);
                }
                UiGraphics.drawText(g, Game.gameData.skills[hero.skillIds[i]].name, Game.canvasWidth >> 1,
                                    (Game.canvasHeight - listBoxImage.getHeight() + 20) / 2 + i * 20,
                                    Graphics.HCENTER | Graphics.TOP);
            } else {
                if (i == pageSize - 1) {
                    g.drawImage(menuCursorImage, Game.canvasWidth >> 1,
                                (Game.canvasHeight - listBoxImage.getHeight() + 20) / 2 + 20 * (pageSize - 1),
                                Graphics.HCENTER | Graphics.TOP);
                }
                UiGraphics.drawText(g, Game.gameData.skills[hero.skillIds[listCursor - pageSize + i + 1]].name,
                                    Game.canvasWidth >> 1,
                                    (Game.canvasHeight - listBoxImage.getHeight() + 20) / 2 + i * 20,
                                    Graphics.HCENTER | Graphics.TOP);
            }
        }
        UiGraphics.drawScrollingText(g, Game.gameData.skills[hero.skillIds[listCursor]].description,
                                     3, 8, Game.canvasHeight - 30, Game.canvasWidth - 16, 30);
    }

    /**
     * Skill list keys: back returns to returnMode, fire picks the skill and jumps to its first
     * target, up and down wrap the cursor.
     */
    private void handleSkillKey(int keyCode) {
        switch (keyCode) {
            case -7:
                mode = returnMode;
                listCursor = 0;
                break;
            case -6:
            case -5:
            case KEY_NUM5:
                subState = 0;
                choiceIndex = 0;
                selectedSkill = hero.skillIds[listCursor];
                System.out.println("\u4f7f\u7528\u6280\u80fd:" + selectedSkill);
                // The skill needs enough mp: 10 mp against a cost of 15 shows a hint and stays in
                // the list.
                if (hero.mp >= Game.gameData.skills[selectedSkill].mpCost) {
                    // useSkillRange is set before collectTargets, while isInRange clears it first, so
                    // the two callers compute their ranges with the flag in opposite states.
                    useSkillRange = true;
                    collectTargets(hero);
                    // Target type 4 takes the first cell holding a Game.heroes unit other than
                    // the caster. Other types take the first cell holding any Game.foes unit. Cells
                    // are tried in attackCells order, and the cursor jumps to the first hit.
                    if (Game.gameData.skills[selectedSkill].target == 4) {
                        for (int i = 0; i < attackCells.size(); i++) {
                            Point cell = (Point) attackCells.elementAt(i);
                            for (int k = 0; k < Game.heroes.length; k++) {
                                if (hero.roleId != Game.heroes[k].roleId && cell.y == Game.heroes[k].col
                                        && cell.x == Game.heroes[k].row) {
                                    selectedIndex = 0;
                                    mode = 5;
                                    castingSkill = true;
                                    useSkillRange = true;
                                    setCursor(cell.x, cell.y);
                                    return;
                                }
                            }
                        }
                    } else {
                        for (int i = 0; i < attackCells.size(); i++) {
                            Point cell = (Point) attackCells.elementAt(i);
                            for (int k = 0; k < Game.foes.length; k++) {
                                if (cell.y == Game.foes[k].col && cell.x == Game.foes[k].row) {
                                    selectedIndex = 0;
                                    mode = 5;
                                    castingSkill = true;
                                    useSkillRange = true;
                                    setCursor(cell.x, cell.y);
                                    return;
                                }
                            }
                        }
                    }
                    showMessage("\u6ca1\u6709\u76ee\u6807!", 5);
                    return;
                }
                showMessage("\u6280\u529b\u4e0d\u8db3!", 5);
                return;
            case -2:
            case KEY_NUM8:
                if (listCursor < (byte) (hero.skillIds.length - 1)) {
                    listCursor++;
                    return;
                }
                listCursor = 0;
                return;
            case -1:
            case KEY_NUM2:
                if (listCursor > 0) {
                    listCursor--;
                    return;
                }
                listCursor = (byte) (hero.skillIds.length - 1);
                return;
            default:
                break;
        }
    }

    /**
     * The hint shows for the given number of paint calls.
     */
    public static void showMessage(String text, int frames) {
        messageText = text;
        messageTimer = frames;
    }

    // fills the bag list with the items of the given category, followed by all armour (kinds 5 to 7)
    private void filterBag(int category) {
        // Category to item kind: 0 to 0, 1 to 2, 2 to 1, 3 to 3, 4 to 4 and 5 to 8; other
        // categories add only armour.
        equipCandidates.removeAllElements();
        for (int i = 0; i < Game.bag.length; i++) {
            if (Game.bag[i] >= 0) {
                switch (category) {
                    case 0:
                        if (Game.gameData.items[Game.bag[i]].kind == 0) {
                            equipCandidates.addElement(Game.gameData.items[Game.bag[i]]);
                        }
                        break;
                    case 1:
                        if (Game.gameData.items[Game.bag[i]].kind == 2) {
                            equipCandidates.addElement(Game.gameData.items[Game.bag[i]]);
                        }
                        break;
                    case 2:
                        if (Game.gameData.items[Game.bag[i]].kind == 1) {
                            equipCandidates.addElement(Game.gameData.items[Game.bag[i]]);
                        }
                        break;
                    case 3:
                        if (Game.gameData.items[Game.bag[i]].kind == 3) {
                            equipCandidates.addElement(Game.gameData.items[Game.bag[i]]);
                        }
                        break;
                    case 4:
                        if (Game.gameData.items[Game.bag[i]].kind == 4) {
                            equipCandidates.addElement(Game.gameData.items[Game.bag[i]]);
                        }
                        break;
                    case 5:
                        if (Game.gameData.items[Game.bag[i]].kind == 8) {
                            equipCandidates.addElement(Game.gameData.items[Game.bag[i]]);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        for (int i = 0; i < Game.bag.length; i++) {
            if (Game.bag[i] >= 0 && Game.gameData.items[Game.bag[i]].kind >= 5
                    && Game.gameData.items[Game.bag[i]].kind <= 7) {
                equipCandidates.addElement(Game.gameData.items[Game.bag[i]]);
            }
        }
        // The popup shows at most 4 rows.
        if (equipCandidates.size() < 4) {
            equipCount = equipCandidates.size();
            return;
        }
        equipCount = 4;
    }

    // swaps the chosen bag item with the selected hero's weapon or armour
    private void equipFromBag(int index) {
        // Kinds below 5 swap the weapon and kinds 5 to 7 the armour; the bag slot of the new item
        // takes the old one, and the candidate list swaps them too.
        Item2 item = (Item2) equipCandidates.elementAt(index);
        if (item.kind < 5) {
            for (int i = 0; i < Game.bag.length; i++) {
                if (Game.bag[i] == item.id) {
                    Game.bag[i] = (byte) Game.heroes[equipIndex].weapon;
                    break;
                }
            }
            equipCandidates.addElement(Game.gameData.items[Game.heroes[equipIndex].weapon]);
            Game.heroes[equipIndex].equip(item.id);
            Game.heroes[equipIndex].weapon = item.id;
            equipCandidates.removeElementAt(index);
            return;
        }
        if (item.kind >= 5 && item.kind <= 7) {
            for (int i = 0; i < Game.bag.length; i++) {
                if (Game.bag[i] == item.id) {
                    Game.bag[i] = (byte) Game.heroes[equipIndex].armorId;
                    break;
                }
            }
            equipCandidates.addElement(Game.gameData.items[Game.heroes[equipIndex].armorId]);
            Game.heroes[equipIndex].equip(item.id);
            Game.heroes[equipIndex].armorId = item.id;
            equipCandidates.removeElementAt(index);
            return;
        }
    }

    private static void buyItem(int itemId) {
        // Money is checked before space; the first empty slot takes the item.
        if (Game.money < Game.gameData.items[itemId].price) {
            showMessage("\u91d1\u94b1\u4e0d\u8db3\uff01", 6);
            return;
        }
        for (int i = 0; i < Game.bag.length; i++) {
            if (Game.bag[i] == -1) {
                Game.bag[i] = (byte) Game.gameData.items[itemId].id;
                Game.money -= Game.gameData.items[itemId].price;
                showMessage("\u4e70\u5165\u6210\u529f\uff01", 6);
                return;
            }
        }
        showMessage("\u80cc\u5305\u5df2\u6ee1\uff01", 6);
    }

    // sells at half the price
    private static void sellItem(int itemId) {
        // The first slot holding the item is emptied and half the price, rounded down, is paid:
        // price 75 gives 37.
        for (int i = 0; i < Game.bag.length; i++) {
            if (Game.gameData.items[itemId].id == Game.bag[i]) {
                Game.bag[i] = -1;
                Game.money += Game.gameData.items[itemId].price / 2;
                showMessage("\u5356\u51fa\u6210\u529f\uff01", 6);
                return;
            }
        }
    }

    private void collectBagItems() {
        // Compacts the non-empty slots into bagItemIds and sets pageSize to the smaller of their
        // count and maxPageSize.
        byte[] ids = new byte[Game.bag.length];
        byte count = 0;
        for (int i = 0; i < Game.bag.length; i++) {
            if (Game.bag[i] != -1) {
                ids[count] = Game.bag[i];
                count++;
            }
        }
        bagItemIds = new byte[count];
        for (int i = 0; i < count; i++) {
            bagItemIds[i] = ids[i];
        }
        if (count < maxPageSize) {
            pageSize = count;
            return;
        }
        pageSize = maxPageSize;
    }

    private void drawTextPage(Graphics g) {
        g.drawImage(textPageImage, 0, 0, 0);
        g.drawRegion(softKeyImage, softKeyImage.getWidth() / 3, 0, softKeyImage.getWidth() / 3,
                     softKeyImage.getHeight(), 0, 217, 304, Graphics.BOTTOM | Graphics.RIGHT);
        // The scroll thumb is drawn only for texts longer than a page; its y is 34 + scroll *
        // (canvasHeight - 68 - thumbHeight) / (lines - visible), so 30 lines on a 320 canvas with
        // a 20-high thumb at scroll 16 put it at 266.
        if (textLines.length > textVisibleLines) {
            // scroll bar thumb
            g.drawImage(scrollThumbImage, Game.canvasWidth - scrollThumbImage.getWidth() - 5,
                        34 + textScroll * (Game.canvasHeight - 68 - scrollThumbImage.getHeight())
                                / (textLines.length - textVisibleLines),
                        Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(0xffffff);
        UiGraphics.drawText(g, textTitle, Game.canvasWidth >> 1, 10, Graphics.HCENTER | Graphics.TOP);
        if (textLines.length <= textVisibleLines) {
            for (int i = 0; i < textLines.length; i++) {
                UiGraphics.drawText(g, textLines[i], Game.canvasWidth >> 1, 40 + i * 18,
                                    Graphics.HCENTER | Graphics.TOP);
            }
            return;
        }
        // A long text shows textVisibleLines lines starting at textScroll.
        for (int line = textScroll; line < textVisibleLines + textScroll; line++) {
            UiGraphics.drawText(g, textLines[line], Game.canvasWidth >> 1, 40 + 18 * (line - textScroll),
                                Graphics.HCENTER | Graphics.TOP);
        }
    }

    private void handleTextKey(int keyCode) {
        switch (keyCode) {
            // Back leaves the help or about screen first, then an open task page, then an open
            // help page.
            case -7:
                if (state == 9) {
                    state = 2;
                    textScroll = 0;
                    return;
                }
                if (state == 11) {
                    state = 2;
                    textScroll = 0;
                    return;
                }
                if (showTaskPage) {
                    showTaskPage = false;
                    textScroll = 0;
                    return;
                }
                if (showHelpPage) {
                    showHelpPage = false;
                    textScroll = 0;
                    return;
                }
                break;
            case -2:
            case KEY_NUM8:
                // Scrolling stops when the last line is at the bottom.
                if (textScroll + textVisibleLines < textLines.length) {
                    textScroll++;
                    return;
                }
                break;
            case -1:
            case KEY_NUM2:
                if (textScroll > 0) {
                    textScroll--;
                }
                break;
            default:
                break;
        }
    }

    /**
     * The text is split on the "/n" marker and to the canvas width minus 40, and the page starts
     * at the top.
     */
    private void setTextPage(String text, String textTitle) {
        this.textTitle = textTitle;
        textLines = UiGraphics.splitString(text, "/n", Game.canvasWidth - 40);
        for (int i = 0; i < textLines.length; i++) {
            System.out.println("arrstr:" + textLines[i]);
        }
        textScroll = 0;
    }

    public final void startTutorial(int tutorialScriptId, int tutorialStep) {
        // Without scripting, only a redraw is requested and no tutorial step starts.
        if (Game.tutorialEnabled) {
            this.tutorialScriptId = tutorialScriptId;
            this.tutorialStep = tutorialStep;
            tutorial = true;
            tutorialStepDone = false;
            ScriptRunner.commandDone = true;
            mode = 1;
            setCursor(Game.heroes[0].startRow, Game.heroes[0].startCol);
            return;
        }
        ScriptRunner.commandDone = true;
    }

    /**
     * Shows insert page insertIndex and switches to state 13 directly.
     */
    private void showInsertPage(int insertIndex) {
        this.insertIndex = insertIndex;
        insertPage = Game.gameData.insertPages[insertIndex];
        insertImage = UiGraphics.loadImage("/insertpage/" + insertPage.id + ".png");
        state = 13;
    }

    public final void levelUp(int level) {
        // turnPhase selects the shop and whether the heroes are rebuilt in state 14, so it is set
        // first. Every unit gets the new level before its stats are refreshed.
        turnPhase = (byte) level;
        System.out.println("\u5347\u7ea7" + Game.gameData.units.length);
        for (int i = 0; i < Game.gameData.units.length; i++) {
            Game.gameData.units[i].level = turnPhase;
            Game.gameData.units[i].refreshStats();
        }
        saveGame();
        DisplayConfig.getInstance().apply(Game.displaySetting);
        ScriptRunner.commandDone = true;
        // An insert page whose stage matches the new gate is shown; otherwise the camp opens.
        for (int i = 0; i < Game.gameData.insertPages.length; i++) {
            if (turnPhase == Game.gameData.insertPages[i].stage) {
                showInsertPage(i);
                return;
            }
        }
        enterState(5, 14);
    }

    // tells whether target stands inside the range of attacker
    private boolean isInRange(Hero attacker, Hero target) {
        // useSkillRange is cleared so the range comes from the attacker's base skill.
        useSkillRange = false;
        collectTargets(attacker);
        for (int i = 0; i < attackCells.size(); i++) {
            Point cell = (Point) attackCells.elementAt(i);
            if (target.col == cell.y && target.row == cell.x) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the gameOver flag from record 2; any failure is rethrown unchecked.
     */
    public static void loadFlag(byte[] data) {
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            Game.gameOver = dis.readBoolean();
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    /**
     * Puts the item in the first empty slot; silent 0 also shows a hint, and a full bag takes
     * nothing.
     */
    public static void addItemToBag(int itemId,
                                    int silent) {
        for (int i = 0; i < Game.bag.length; ++i) {
            if (Game.bag[i] == -1) {
                Game.bag[i] = (byte) itemId;

                if (silent == 0)
                    showMessage("获得物品" + Game.gameData.items[itemId], 5);

                return;
            }
        }
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked, so a checked exception leaves without a throws clause; the
        // return type lets callers write throw sneakyThrow(ex).
        throw (T) thrown;
    }
}
