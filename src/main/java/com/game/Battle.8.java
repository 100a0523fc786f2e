package com.game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import unnamed.Animator;
import unnamed.DisplayConfig;

/**
 * Canvas that switches between screen states; enterState loads and resets each state's images and
 * sprites, and releaseState drops the ones of the state being left.
 */
public final class Battle
    extends Canvas
    implements Runnable {
    public static GameMIDlet midlet;
    private static int state;
    public static byte mode;
    private boolean currState;
    private short cameraX2;
    private short cameraY2;
    private Hero hero; // 当前移动的英雄
    public static boolean paused = false;
    public Vector attackCells;
    public Vector effects;
    private Image background;
    private EnemyAi dialog2;
    private boolean busy = false;
    private boolean itemSelected = false;
    private DialogBox battleView;
    public static MusicPlayer scene;
    public static byte turnPhase;
    public static boolean battleEnded2;
    private Image[] icons;
    private Image attackIcon;
    private Image coverLogo;
    private Animator attackMarker;
    private Animator coverButton;
    private Animator itemMenu;
    private Animator actionMenu;
    private Animator hudMenu;
    private Animator optionMenu;
    private Animator shopButtonA;
    private Animator shopButtonB;
    private Animator confirmPanel;
    private Animator equipPanel;
    private Animator equipMenu;
    private Image insertPageImage;
    private Image selectionImage;
    private Image[] barImages;
    private Image[] coverButtonImages;
    private Image[] loginImages;
    private Image buttonImage1;
    private Image buttonImage2;
    private Image buttonImage3;
    private Image helpImage0;
    private Image helpImage1;
    private int activeIndex;
    public static Image iconImage;
    public static Image bannerImage;
    private LogoScreen intro;
    private static byte lastMenuIndex = -1;
    private boolean awaitingInput;
    public static int counter;
    private byte loadProgress;
    private int columnCount;
    private String[] messageLines;
    private int actionResult;
    private boolean showMenu;
    private boolean bonusShown;
    public boolean paused2;
    private static short objectiveId = 0;
    private static short completedObjective = -1;
    private static byte hoverIndex = -1;
    private static int deadEnemyId = -1;
    private static byte deadTaskId;
    private static boolean deadEnemyPending;
    private byte nextMode;
    private int cameraY;
    private int[] itemIds;
    private byte itemCursor;
    private byte itemPage;
    private byte pageSize;
    private byte maxPageSize;
    private int equipCount;
    private int actionIndex;
    private int actionMode;
    private int equipIndex;
    private int cursorRow2;
    private int[] portraitFrames;
    private static String messageText = null;
    private static int messageType = 0;
    private Vector bagList;
    private byte[] bagItemIds;
    private String[] textLines;
    private int textScroll;
    private int textVisibleLines;
    private String textTitle;
    private int battleState;
    private int battleTargetY;
    public static boolean autoAdvance = false;
    private boolean battleEnded;
    private Image insertImage;
    private HeroData battle;
    private int insertIndex;

    public final void enterState(int oldState, int newState) {
        // Any playing track is stopped first. Cases 2, 5 and 14 then call scene.play without a
        // null check, so scene must be set before entering them.
        if (scene != null) {
            scene.close();
        }
        // load the resources of the state being entered
        switch (newState) {
            case 2:
                coverButton = UiGraphics.loadSpriteAt("cover", 0,
                        0, Game.canvasWidth >> 1, Game.canvasHeight >> 1);
                coverLogo = UiGraphics.loadImage("/cover/c0.png");
                coverButtonImages = new Image[2];

                for (int i = 0; i < coverButtonImages.length; ++i) {
                    coverButtonImages[i] = UiGraphics.loadImage("/cover/" + "b" +
                            i + ".png");
                }

                if (Game.difficultyEnabled) {
                    attackMarker = UiGraphics.loadSprite("diff", 0, 0);
                }

                break;

            case 3:
                loginImages = new Image[6];

                for (int i = 0; i < loginImages.length; ++i) {
                    loginImages[i] = UiGraphics.loadImage("/login/" + i + ".png");
                }

                hudMenu = UiGraphics.loadSprite("role", 0, 0);
                hudMenu.setAnimation(7);
                // Counts how many tiles as wide as loginImages[5] fit beside two copies of image
                // 2, one of image 3 and two 10-pixel gaps. With a 240 canvas and widths 30, 40 and
                // 10: (240 - 30 - 10 - 40 - 10 - 30) / 10 = 12, and the division truncates.
                columnCount = (Game.canvasWidth - loginImages[2].getWidth() - 10 -
                        loginImages[3].getWidth() - 10 - loginImages[2].getWidth()) /
                        loginImages[5].getWidth();
                break;

            case 5:
                iconImage = UiGraphics.loadImage("/uisp/yy.png");
                bannerImage = UiGraphics.loadImage("/uisp/over.png");
                icons = new Image[5];

                for (int i = 0; i < icons.length; ++i) {
                    icons[i] = UiGraphics.loadImage("/ui/a_" + i + ".png");
                }

                itemMenu = UiGraphics.loadSprite("uisp", 0, 0);
                actionMenu = UiGraphics.loadSpriteAt("uisp", 1, 0,
                                                     Game.canvasWidth >> 1,
                                                     Game.canvasHeight >> 1);
                optionMenu = UiGraphics.loadSpriteAt("uisp", 2, 0,
                                                     Game.canvasWidth >> 1,
                                                     Game.canvasHeight >> 1);
                barImages = new Image[2];

                for (int i = 0; i < barImages.length; ++i) {
                    barImages[i] = UiGraphics.loadImage("/uisp/h" + i + ".png");
                }

                break;

            case 14:
                shopButtonA = UiGraphics.loadSpriteAt("shop", 0, 0,
                        Game.canvasWidth >> 1, Game.canvasHeight >> 1);
                shopButtonB = UiGraphics.loadSpriteAt("shop", 1, 0,
                        Game.canvasWidth >> 1, Game.canvasHeight >> 1);
                confirmPanel = UiGraphics.loadSpriteAt("shop", 2, 0,
                        Game.canvasWidth >> 1, Game.canvasHeight >> 1);
                equipPanel = UiGraphics.loadSpriteAt("shop", 3, 0,
                        Game.canvasWidth >> 1, Game.canvasHeight >> 1);
                equipMenu = UiGraphics.loadSpriteAt("shop", 4, 0,
                        Game.canvasWidth >> 1, Game.canvasHeight >> 1);
                insertPageImage = UiGraphics.loadImage("/insertpage/5.png");
                selectionImage = UiGraphics.loadImage("/shop/6.png");

                // Phases 0 and 2 rebuild the party from the first maxLevel units. The array holds
                // the same unit objects, so setState and the animation change also act on
                // gameData.units. This needs maxLevel of at least 1 and at least maxLevel units.
                if (turnPhase == 0 ||
                    turnPhase == 2) {
                    Game.enemies = new Hero[Game.maxLevel];
                    for (int i = 0; i < Game.maxLevel; ++i) {
                        Game.enemies[i] = Game.gameData.units[i];
                        Game.enemies[i].setState(1);
                    }
                    Game.enemies[0].animator.setAnimation(5);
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
                // checkTarget refills attackCells and clears paused2 as a side effect. Its result,
                // 0 or 1, is also the cover button's animation index.
                if (checkTarget(Game.recordStore, Game.gameTag)) {
                    actionResult = 1;
                } else {
                    actionResult = 0;
                }
                scene.play(0);
                coverButton.setAnimation(actionResult);
                break;

            case 3:
                if (Game.gameData != null) {
                    loadProgress = 0;
                    // The help entry is picked with a lower bound of 2. When gameData is null,
                    // both fields keep their previous values.
                    messageLines = UiGraphics.splitString(Game.gameData.helps[
                            UiGraphics.randomInt(2,
                                                 Game.gameData.helps.length - 1)],
                            "/n", Game.canvasWidth - 20);
                }
                break;

            case 5:
                // deadEnemyId and deadTaskId start at 100 here, not at the -1 of their
                // declarations.
                deadEnemyId = 100;
                deadTaskId = 100;
                deadEnemyPending = false;
                objectiveId = 0;
                completedObjective = -1;
                hoverIndex = -1;
                awaitingInput = false;
                lastMenuIndex = -1;
                itemSelected = false;
                Game.saveData.offsetX = 0;
                Game.saveData.offsetY = 0;
                scene.close();
                scene.play(1);
                break;

            case 14:
                itemCursor = 0;
                itemPage = 0;
                equipIndex = 0;
                // The shop is chosen by turnPhase, so turnPhase must be set before entering state
                // 14.
                itemIds = Game.gameData.shops[turnPhase].itemIds;
                scene.close();
                scene.play(2);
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

        // The previous state's resources are released only after the new ones are loaded and
        // reset, and state is assigned last, so it still holds the previous value during both
        // switches.
        releaseState(oldState, newState);
        state = newState;
    }

    private void releaseState(int oldState,
                              int newState) {
        // Only the leaving state's fields are dropped, and state 1 hands its cleanup to intro.
        // Array slots are nulled before the array itself.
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
                attackMarker = null;
                return;

            case 3:
                if (loginImages != null) {
                    for (int i = 0; i < loginImages.length; ++i) {
                        loginImages[i] = null;
                    }
                }

                loginImages = null;
                hudMenu = null;
                return;

            case 5:
                // These two are static, so clearing them affects every reader of Battle.iconImage
                // and Battle.bannerImage.
                iconImage = null;
                bannerImage = null;

                if (icons != null) {
                    for (int i = 0; i < icons.length; ++i) {
                        icons[i] = null;
                    }
                }

                icons = null;
                itemMenu = null;
                actionMenu = null;
                optionMenu = null;

                if (barImages != null) {
                    for (int i = 0; i < barImages.length; ++i) {
                        barImages[i] = null;
                    }
                }

                barImages = null;
                return;

            case 14:
                shopButtonA = null;
                shopButtonB = null;
                confirmPanel = null;
                equipMenu = null;
                insertPageImage = null;
                selectionImage = null;
                break;

            default:
                break;
        }
    }

    // collects the potions (kind 8) held in the bag
    private void refreshLayout() {
        int count = 0;
        cursorRow2 = 0;
        for (int i = 0; i < Game.slotStates.length; i++) {
            if (Game.slotStates[i] != -1 && Game.gameData.items[Game.slotStates[i]].kind == 8) {
                count++;
            }
        }
        portraitFrames = new int[count];
        int filled = 0;
        for (int i = 0; i < Game.slotStates.length; i++) {
            if (Game.slotStates[i] != -1 && Game.gameData.items[Game.slotStates[i]].kind == 8) {
                portraitFrames[filled] = Game.slotStates[i];
                filled++;
            }
        }
        if (filled < maxPageSize) {
            pageSize = (byte) filled;
            return;
        }
        pageSize = maxPageSize;
    }

    private void drawCredits(Graphics g) {
        g.drawImage(buttonImage1, Game.canvasWidth >> 1, Game.canvasHeight >> 1,
                    Graphics.HCENTER | Graphics.VCENTER);
        battleView.drawFrame(g, 0, Game.canvasHeight -
                                  30, Game.canvasWidth, 30);
        g.setColor(0xffff00);
        // There are two scroll modes. While the cursor is inside the first page, rows 0 to
        // pageSize-1 are drawn with the cursor row highlighted. Otherwise the window ends at the
        // cursor and the last row is highlighted; with pageSize 4 and cursorRow2 6, items 3 to 6
        // are shown.
        if (portraitFrames.length > 0) {
            for (int i = 0; i < pageSize; ++i) {
                if (cursorRow2 < pageSize) {
                    if (i == cursorRow2) {
                        // Rows start at (canvasHeight - panel height + 20) / 2 and are 20 pixels
                        // apart, so a 320 canvas with a 200 panel gives 70, 90, 110 and so on.
                        g.drawImage(buttonImage2, Game.canvasWidth >> 1,
                                    (Game.canvasHeight - buttonImage1.getHeight() + 20) / 2 +
                                    i * 20, Graphics.HCENTER | Graphics.TOP);
                    }
                    UiGraphics.drawText(g, Game.gameData.items[portraitFrames[i]].name,
                                        Game.canvasWidth >> 1,
                                        (Game.canvasHeight - buttonImage1.getHeight() + 20) / 2 +
                                        i * 20,
                                        Graphics.HCENTER | Graphics.TOP);
                } else {
                    if (i == pageSize - 1) {
                        g.drawImage(buttonImage2, Game.canvasWidth >> 1,
                                    (Game.canvasHeight - buttonImage1.getHeight() + 20) / 2 +
                                    20 * (pageSize - 1), Graphics.HCENTER | Graphics.TOP);
                    }
                    UiGraphics.drawText(g,
                            Game.gameData.items[portraitFrames[cursorRow2 - pageSize + i + 1]].name, Game.canvasWidth >> 1, (Game.canvasHeight - buttonImage1.getHeight() + 20) / 2 + i * 20, Graphics.HCENTER | Graphics.TOP);
                }
            }
            // Drawn only for a non-empty list, since portraitFrames[cursorRow2] needs an element.
            UiGraphics.drawScrollingText(g, Game.gameData.items[portraitFrames[cursorRow2]].description,
                                         3, 8, Game.canvasHeight - 30,
                                         Game.canvasWidth - 16, 30);
        }
    }

    private void handleItemKey(int keyCode) {
        switch (keyCode) {
            case -7:
                mode = nextMode;
                break;
            case -6:
            case -5:
            case KEY_NUM5:
                if (portraitFrames.length > 0) {
                    actionMode = 0;
                    actionIndex = 0;
                    System.out.println("吃药");
                    // Each stat is capped at its maximum: hp 80 with a restore of 30 and maxHp 100
                    // ends at 100.
                    if (hero.hp + Game.gameData.items[portraitFrames[cursorRow2]].hpRestore < hero.maxHp)
                        hero.hp += Game.gameData.items[portraitFrames[cursorRow2]].hpRestore;
                    else
                        hero.hp = hero.maxHp;
                    if (hero.mp + Game.gameData.items[portraitFrames[cursorRow2]].mpRestore < hero.maxMp)
                        hero.mp += Game.gameData.items[portraitFrames[cursorRow2]].mpRestore;
                    else
                        hero.mp = hero.maxMp;
                    if (Game.gameData.items[portraitFrames[cursorRow2]].hpRestore > 0)
                        hero.showEffect(Game.gameData.items[portraitFrames[cursorRow2]].hpRestore, (byte) 1);
                    if (Game.gameData.items[portraitFrames[cursorRow2]].mpRestore > 0)
                        hero.showEffect(Game.gameData.items[portraitFrames[cursorRow2]].mpRestore, (byte) 1);
                    actionResult = 0;
                    mode = 7;
                    // This runs after every read of portraitFrames[cursorRow2], because
                    // refreshLayout rebuilds the array and resets the cursor to 0. Only the first
                    // slot holding that item is emptied.
                    for (int i = 0; i < Game.slotStates.length; ++i) {
                        if (Game.slotStates[i] != -1) {
                            if (Game.slotStates[i] == portraitFrames[cursorRow2]) {
                                Game.slotStates[i] = -1;
                                refreshLayout();
                                break;
                            }
                        }
                    }
                    // With autoAdvance on and battleState 4, using the item sets battleEnded and
                    // skips the rest.
                    if (autoAdvance && battleState == 4) {
                        battleEnded = true;
                        return;
                    }
                }
                break;
            case -2:
            case KEY_NUM8:
                if (portraitFrames.length > 0) {
                    // Down and up wrap around the ends of the list.
                    if (cursorRow2 < (byte) (portraitFrames.length - 1))
                        ++cursorRow2;
                    else {
                        cursorRow2 = 0;
                    }
                }
                break;
            case -1:
            case KEY_NUM2:
                if (portraitFrames.length > 0) {
                    if (cursorRow2 > 0)
                        --cursorRow2;
                    else {
                        cursorRow2 = (byte) (portraitFrames.length - 1);
                    }
                }
                break;
            default:
                break;
        }
    }

    private void drawSkillList(Graphics g) {
        g.drawImage(buttonImage1, Game.canvasWidth >> 1, Game.canvasHeight >> 1,
                    Graphics.HCENTER | Graphics.VCENTER);
        battleView.drawFrame(g, 0, Game.canvasHeight - 30, Game.canvasWidth, 30);
        g.setColor(0xffff00);
        for (int i = 0; i < pageSize; ++i) {
            if (cursorRow2 < pageSize) {
                if (i == cursorRow2) {
                    g.drawImage(buttonImage2, Game.canvasWidth >> 1,
                                (Game.canvasHeight - buttonImage1.getHeight() + 20) / 2 + i * 20,
                                Graphics.HCENTER | Graphics.TOP);
                }
                UiGraphics.drawText(g, Game.gameData.skills[hero.skills[i]].name, Game.canvasWidth >> 1,
                                    (Game.canvasHeight - buttonImage1.getHeight() + 20) / 2 + i * 20,
                                    Graphics.HCENTER | Graphics.TOP);
            } else {
                if (i == pageSize - 1) {
                    g.drawImage(buttonImage2, Game.canvasWidth >> 1,
                                (Game.canvasHeight - buttonImage1.getHeight() + 20) / 2 + 20 * (pageSize - 1),
                                Graphics.HCENTER | Graphics.TOP);
                }
                UiGraphics.drawText(g, Game.gameData.skills[hero.skills[cursorRow2 - pageSize + i + 1]].name,
                                    Game.canvasWidth >> 1,
                                    (Game.canvasHeight - buttonImage1.getHeight() + 20) / 2 + i * 20,
                                    Graphics.HCENTER | Graphics.TOP);
            }
        }
        UiGraphics.drawScrollingText(g, Game.gameData.skills[hero.skills[cursorRow2]].description,
                                     3, 8, Game.canvasHeight - 30, Game.canvasWidth - 16, 30);
    }

    private void handleSkillKey(int keyCode) {
        switch (keyCode) {
            case -7:
                mode = nextMode;
                cursorRow2 = 0;
                break;
            case -6:
            case -5:
            case KEY_NUM5:
                actionMode = 0;
                actionIndex = 0;
                activeIndex = hero.skills[cursorRow2];
                System.out.println("\u4f7f\u7528\u6280\u80fd:" + activeIndex);
                // Without enough MP, no range is computed and only a message is set.
                if (hero.mp >= Game.gameData.skills[activeIndex].mpCost) {
                    // paused2 is set before computeRange, while checkTarget clears it first, so
                    // the two callers compute their ranges with the flag in opposite states.
                    paused2 = true;
                    computeRange(hero);
                    // Target type 4 takes the first cell holding a Game.enemies unit of another
                    // team. Other types take the first cell holding any Game.opponents unit. Cells
                    // are tried in attackCells order, and the cursor jumps to the first hit.
                    if (Game.gameData.skills[activeIndex].targetType == 4) {
                        for (int i = 0; i < attackCells.size(); i++) {
                            Cell cell = (Cell) attackCells.elementAt(i);
                            for (int k = 0; k < Game.enemies.length; k++) {
                                if (hero.team != Game.enemies[k].team && cell.col == Game.enemies[k].col
                                        && cell.row == Game.enemies[k].row) {
                                    actionResult = 0;
                                    mode = 5;
                                    busy = true;
                                    paused2 = true;
                                    setCursor(cell.col, cell.row);
                                    return;
                                }
                            }
                        }
                    } else {
                        for (int i = 0; i < attackCells.size(); i++) {
                            Cell cell = (Cell) attackCells.elementAt(i);
                            for (int k = 0; k < Game.opponents.length; k++) {
                                if (cell.col == Game.opponents[k].col && cell.row == Game.opponents[k].row) {
                                    actionResult = 0;
                                    mode = 5;
                                    busy = true;
                                    paused2 = true;
                                    setCursor(cell.col, cell.row);
                                    return;
                                }
                            }
                        }
                    }
                    // Reached only when no cell in range holds a valid target.
                    showMessage("\u6ca1\u6709\u76ee\u6807!", 5);
                    return;
                }
                showMessage("\u6280\u529b\u4e0d\u8db3!", 5);
                return;
            case -2:
            case KEY_NUM8:
                if (cursorRow2 < (byte) (hero.skills.length - 1)) {
                    cursorRow2++;
                    return;
                }
                cursorRow2 = 0;
                return;
            case -1:
            case KEY_NUM2:
                if (cursorRow2 > 0) {
                    cursorRow2--;
                    return;
                }
                cursorRow2 = (byte) (hero.skills.length - 1);
                return;
            default:
                break;
        }
    }

    /**
     * Only one message is held, so a later call overwrites one not yet shown.
     */
    public static void showMessage(String text, int type) {
        messageText = text;
        messageType = type;
    }

    // fills the bag list with the items of the given category, followed by all armour (kinds 5 to 7)
    private void filterBag(int category) {
        bagList.removeAllElements();
        for (int i = 0; i < Game.slotStates.length; i++) {
            if (Game.slotStates[i] >= 0) {
                switch (category) {
                    case 0:
                        if (Game.gameData.items[Game.slotStates[i]].kind == 0) {
                            bagList.addElement(Game.gameData.items[Game.slotStates[i]]);
                        }
                        break;
                    case 1:
                        if (Game.gameData.items[Game.slotStates[i]].kind == 2) {
                            bagList.addElement(Game.gameData.items[Game.slotStates[i]]);
                        }
                        break;
                    case 2:
                        if (Game.gameData.items[Game.slotStates[i]].kind == 1) {
                            bagList.addElement(Game.gameData.items[Game.slotStates[i]]);
                        }
                        break;
                    case 3:
                        if (Game.gameData.items[Game.slotStates[i]].kind == 3) {
                            bagList.addElement(Game.gameData.items[Game.slotStates[i]]);
                        }
                        break;
                    case 4:
                        if (Game.gameData.items[Game.slotStates[i]].kind == 4) {
                            bagList.addElement(Game.gameData.items[Game.slotStates[i]]);
                        }
                        break;
                    case 5:
                        if (Game.gameData.items[Game.slotStates[i]].kind == 8) {
                            bagList.addElement(Game.gameData.items[Game.slotStates[i]]);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        for (int i = 0; i < Game.slotStates.length; i++) {
            if (Game.slotStates[i] >= 0 && Game.gameData.items[Game.slotStates[i]].kind >= 5
                    && Game.gameData.items[Game.slotStates[i]].kind <= 7) {
                bagList.addElement(Game.gameData.items[Game.slotStates[i]]);
            }
        }
        if (bagList.size() < 4) {
            equipCount = bagList.size();
            return;
        }
        equipCount = 4;
    }

    // swaps the chosen bag item with the selected hero's weapon or armour
    private void equipFromBag(int index) {
        Item item = (Item) bagList.elementAt(index);
        if (item.kind < 5) {
            for (int i = 0; i < Game.slotStates.length; i++) {
                if (Game.slotStates[i] == item.id) {
                    Game.slotStates[i] = (byte) Game.enemies[equipIndex].weaponId;
                    break;
                }
            }
            bagList.addElement(Game.gameData.items[Game.enemies[equipIndex].weaponId]);
            Game.enemies[equipIndex].equip(item.id);
            Game.enemies[equipIndex].weaponId = item.id;
            bagList.removeElementAt(index);
            return;
        }
        if (item.kind >= 5 && item.kind <= 7) {
            for (int i = 0; i < Game.slotStates.length; i++) {
                if (Game.slotStates[i] == item.id) {
                    Game.slotStates[i] = (byte) Game.enemies[equipIndex].armorId;
                    break;
                }
            }
            bagList.addElement(Game.gameData.items[Game.enemies[equipIndex].armorId]);
            Game.enemies[equipIndex].equip(item.id);
            Game.enemies[equipIndex].armorId = item.id;
            bagList.removeElementAt(index);
            return;
        }
    }

    private static void buyItem(int itemId) {
        // Money is checked before a free slot is looked for and is deducted only once a slot is
        // taken, so a full bag costs nothing.
        if (Game.money < Game.gameData.items[itemId].price) {
            showMessage("\u91d1\u94b1\u4e0d\u8db3\uff01", 6);
            return;
        }
        for (int i = 0; i < Game.slotStates.length; i++) {
            if (Game.slotStates[i] == -1) {
                Game.slotStates[i] = (byte) Game.gameData.items[itemId].id;
                Game.money -= Game.gameData.items[itemId].price;
                showMessage("\u4e70\u5165\u6210\u529f\uff01", 6);
                return;
            }
        }
        showMessage("\u80cc\u5305\u5df2\u6ee1\uff01", 6);
    }

    // sells at half the price
    private static void sellItem(int itemId) {
        for (int i = 0; i < Game.slotStates.length; i++) {
            if (Game.gameData.items[itemId].id == Game.slotStates[i]) {
                Game.slotStates[i] = -1;
                Game.money += Game.gameData.items[itemId].price / 2;
                showMessage("\u5356\u51fa\u6210\u529f\uff01", 6);
                return;
            }
        }
    }

    private void collectBagItems() {
        // Copies the non-empty slots, in slot order, into an exactly sized array. pageSize is the
        // count capped at maxPageSize.
        byte[] ids = new byte[Game.slotStates.length];
        byte count = 0;
        for (int i = 0; i < Game.slotStates.length; i++) {
            if (Game.slotStates[i] != -1) {
                ids[count] = Game.slotStates[i];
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
        g.drawImage(helpImage0, 0, 0, 0);
        g.drawRegion(buttonImage3, buttonImage3.getWidth() / 3, 0, buttonImage3.getWidth() / 3,
                     buttonImage3.getHeight(), 0, 217, 304, Graphics.BOTTOM | Graphics.RIGHT);
        if (textLines.length > textVisibleLines) {
            // scroll bar thumb
            g.drawImage(helpImage1, Game.canvasWidth - helpImage1.getWidth() - 5,
                        34 + textScroll * (Game.canvasHeight - 68 - helpImage1.getHeight())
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
        // Shows exactly textVisibleLines lines from textScroll; handleTextKey keeps textScroll +
        // textVisibleLines within the line count.
        for (int line = textScroll; line < textVisibleLines + textScroll; line++) {
            UiGraphics.drawText(g, textLines[line], Game.canvasWidth >> 1, 40 + 18 * (line - textScroll),
                                Graphics.HCENTER | Graphics.TOP);
        }
    }

    private void handleTextKey(int keyCode) {
        switch (keyCode) {
            // Back closes the first open view in this order: state 9, state 11, the menu, then the
            // bonus page. States 9 and 11 set state directly, so enterState loads and releases
            // nothing.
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
                if (showMenu) {
                    showMenu = false;
                    textScroll = 0;
                    return;
                }
                if (bonusShown) {
                    bonusShown = false;
                    textScroll = 0;
                    return;
                }
                break;
            case -2:
            case KEY_NUM8:
                // Scrolling down stops once the last line is on screen.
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

    private void setTextPage(String text, String textTitle) {
        this.textTitle = textTitle;
        // Lines break at the two characters "/n", not at a newline, and wrap to the canvas width
        // minus 40.
        textLines = UiGraphics.splitString(text, "/n", Game.canvasWidth - 40);
        for (int i = 0; i < textLines.length; i++) {
            System.out.println("arrstr:" + textLines[i]);
        }
        textScroll = 0;
    }

    public final void startAutoBattle(int battleTargetY, int battleState) {
        // Without scripting, only a redraw is requested and no auto battle starts.
        if (Game.scriptEnabled) {
            this.battleTargetY = battleTargetY;
            this.battleState = battleState;
            autoAdvance = true;
            battleEnded = false;
            Screen.dirty = true;
            mode = 1;
            // The cursor starts on the first unit's start position.
            setCursor(Game.enemies[0].startX, Game.enemies[0].startY);
            return;
        }
        Screen.dirty = true;
    }

    private void showInsertPage(int insertIndex) {
        // Sets state directly, bypassing enterState. The insert image is loaded again on each
        // call.
        this.insertIndex = insertIndex;
        battle = Game.gameData.insertPages[insertIndex];
        insertImage = UiGraphics.loadImage("/insertpage/" + battle.imageIndex + ".png");
        state = 13;
    }

    public final void levelUp(int level) {
        // turnPhase selects the shop and whether the party is rebuilt in state 14, so it is set
        // first. Every unit gets the new level before its stats are refreshed.
        turnPhase = (byte) level;
        System.out.println("\u5347\u7ea7" + Game.gameData.units.length);
        for (int i = 0; i < Game.gameData.units.length; i++) {
            Game.gameData.units[i].level = turnPhase;
            Game.gameData.units[i].refreshStats();
        }
        prepareLevel();
        DisplayConfig.getInstance().apply(Game.displaySetting);
        Screen.dirty = true;
        // The first insert page whose level matches is shown instead of the shop; with no match
        // the game goes straight to the shop.
        for (int i = 0; i < Game.gameData.insertPages.length; i++) {
            if (turnPhase == Game.gameData.insertPages[i].level) {
                showInsertPage(i);
                return;
            }
        }
        enterState(5, 14);
    }

    // tells whether target stands inside the range of attacker
    private boolean checkTarget(Hero attacker, Hero target) {
        paused2 = false;
        computeRange(attacker);
        for (int i = 0; i < attackCells.size(); i++) {
            Cell cell = (Cell) attackCells.elementAt(i);
            if (target.col == cell.col && target.row == cell.row) {
                return true;
            }
        }
        return false;
    }

    public static void loadFlag(byte[] data) {
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            // readBoolean reads one byte, and any non-zero value means true. An empty array makes
            // it throw EOFException, which leaves unchecked through sneakyThrow.
            Game.gameOver = dis.readBoolean();
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    public static void addItemToBag(int entityId,
                                    int silent) {
        for (int i = 0; i < Game.slotStates.length; ++i) {
            if (Game.slotStates[i] == -1) {
                Game.slotStates[i] = (byte) entityId;

                if (silent == 0)
                    showMessage("获得物品" + Game.gameData.items[entityId], 5);

                return;
            }
        }
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
