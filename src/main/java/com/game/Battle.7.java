package com.game;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import unnamed.Animator;

public final class Battle
extends Canvas
implements Runnable {
    public static GameMIDlet midlet;
    private static int state;
    public static byte mode;
    private Hero hero;
    public Hero enemyHero;
    public static boolean paused = false;
    public Vector attackCells;
    public Vector effects;
    private boolean busy = false;
    public static MusicPlayer scene;
    private ScriptRunner dialog;
    public static byte turnPhase;
    private Image mpBarImage;
    private Image hpBarImage;
    private Image attackIcon;
    private Image coverLogo;
    private Animator itemMenu;
    private Animator commandMenu;
    private Animator shopButtonA;
    private Animator shopButtonB;
    private Animator confirmPanel;
    private Animator equipPanel;
    private Animator equipMenu;
    private Image insertPageImage;
    private Image selectionImage;
    private Image[] barImages;
    private int activeIndex;
    private static byte lastMenuIndex = -1;
    public static int count;
    private static int cursorCol = 0;
    private static int cursorRow = 0;
    private byte actionStep;
    public boolean paused2;
    private byte prevMode;
    private short damage;
    private byte nextMode;
    private boolean cameraLocked;
    private int cameraX;
    private int cameraY;
    private int focusX;
    private int focusY;
    private byte savedState;
    private boolean suspended;
    private Image[] cachedImages;
    private int[] itemIds;
    private byte itemCursor;
    private byte itemPage;
    private byte pageSize;
    private int equipCount;
    private int itemIndex;
    private int actionIndex;
    private int actionMode;
    private int equipIndex;
    private Vector bagList;
    private byte[] bagItemIds;

    // Advances the area attack one step per frame: face the target, play the effect,
    // deal damage, wait for the hit effects, then mark fallen units.
    private void runBattleStep(Graphics graphics) {
        switch (actionStep) {
            case 0: {
                // When the stage flag is 0 the hero turns toward the target tile. Its tile is its
                // pixel position divided by tileSize, compared with cursorCol and cursorRow.
                // Horizontal offsets are checked before vertical ones. If the hero already stands
                // on the target tile, no animation index is set.
                if (GameWorld.gameData.stages[activeIndex].flag == 0) {
                    if (hero.pixelX / GameWorld.tileSize > cursorCol) {
                        hero.animator.setIndex(10);
                        hero.animator.setLoop(-1);
                    } else if (hero.pixelX / GameWorld.tileSize < cursorCol) {
                        hero.animator.setIndex(11);
                        hero.animator.setLoop(-1);
                    } else if (hero.pixelY / GameWorld.tileSize > cursorRow) {
                        hero.animator.setIndex(8);
                        hero.animator.setLoop(-1);
                    } else if (hero.pixelY / GameWorld.tileSize < cursorRow) {
                        hero.animator.setIndex(9);
                        hero.animator.setLoop(-1);
                    }
                } else {
                    // Otherwise the current index is shifted up by 8, so index 2 becomes 10. Step
                    // 1 subtracts 8 to return to the base index.
                    hero.animator.setIndex(8 + hero.animator.getIndex());
                    hero.animator.setLoop(-1);
                }
                ++this.actionStep;
                break;
            }
            case 1: {
                // While commandMenu reports isDone, this step only paints and updates the menu and
                // stays at step 1. Damage is applied on the first frame where the menu is null or
                // not done. The two damage blocks below do the same work.
                if (this.commandMenu != null) {
                    if (this.commandMenu.isDone()) {
                        if (!hero.animator.isDone()) {
                            hero.animator.setIndex(hero.animator.getIndex() - 8);
                            hero.animator.setLoop(0);
                        }
                        this.commandMenu.paint(graphics);
                        this.commandMenu.update();
                        break;
                    }
                    // Damage is rolled once per action, between 2000 and 2500. That same value is
                    // taken from every party member standing on any attack cell.
                    this.damage = (short)UiGraphics.randomInt(2000, 2500);
                    int i = 0;
                    while (i < this.attackCells.size()) {
                        Point point = (Point)this.attackCells.elementAt(i);
                        int j = 0;
                        while (j < GameWorld.party.length) {
                            // An attack cell's x is matched against a unit's row and its y against
                            // its col. A unit is hit once for each attack cell that matches it. Hp
                            // may drop below zero here; step 3 treats anything at or below zero as
                            // fallen.
                            if (point.x == GameWorld.party[j].row && point.y == GameWorld.party[j].col) {
                                GameWorld.party[j].hp -= this.damage;
                                GameWorld.party[j].showHealEffect(this.damage);
                            }
                            ++j;
                        }
                        ++i;
                    }
                    // The 20 skill points are charged once per action, however many units were
                    // hit.
                    this.hero.skillPoints -= 20;
                    ++this.actionStep;
                    break;
                }
                this.damage = (short)UiGraphics.randomInt(2000, 2500);
                int i = 0;
                while (i < this.attackCells.size()) {
                    Point point = (Point)this.attackCells.elementAt(i);
                    int j = 0;
                    while (j < GameWorld.party.length) {
                        if (point.x == GameWorld.party[j].row && point.y == GameWorld.party[j].col) {
                            GameWorld.party[j].hp -= this.damage;
                            GameWorld.party[j].showHealEffect(this.damage);
                        }
                        ++j;
                    }
                    ++i;
                }
                this.hero.skillPoints -= 20;
                ++this.actionStep;
                break;
            }
            case 2: {
                int i = 0;
                while (i < GameWorld.party.length) {
                    // Returning without advancing holds the sequence at step 2 until no party
                    // member is still showing its hit effect.
                    if (GameWorld.party[i].showingEffect) return;
                    ++i;
                }
                ++this.actionStep;
                break;
            }
            case 3: {
                int i = 0;
                while (i < GameWorld.party.length) {
                    // This checks every party member, not only those hit by this action. Any unit
                    // at zero or below is flagged and started on its exit.
                    if (GameWorld.party[i].hp <= 0) {
                        GameWorld.party[i].dying = true;
                        GameWorld.party[i].startExit();
                    }
                    ++i;
                }
                ++this.actionStep;
                break;
            }
            case 4: {
                // The sequence stays at step 4 while enemyHero is exiting. Once it has finished,
                // actionStep returns to 0 so the next area attack starts again from the facing
                // step.
                if (!this.enemyHero.exiting) {
                    this.actionStep = 0;
                    this.busy = false;
                    mode = this.nextMode;
                    ScriptRunner.waiting = true;
                    break;
                }
            }
        }
    }

    // Pans the map toward the target by at most speed pixels per call; once there,
    // hands control back to the script or the previous mode.
    public final void followCamera(int targetX, int targetY, int speed) {
        if (!this.cameraLocked) {
            // The view centre is saved only on the first call of a pan. scrollToFocus can then
            // return the camera to where it started.
            this.focusX = GameWorld.saveData.offsetX + GameWorld.canvasWidth / 2;
            this.focusY = GameWorld.saveData.offsetY + GameWorld.canvasHeight / 2;
            // The target is centred on screen and clamped to the map. For a 240-wide canvas on a
            // 480-wide map, targetX 400 gives 280, clamped to 480 - 240 = 240.
            this.cameraX = targetX - (GameWorld.canvasWidth >> 1);
            this.cameraY = targetY - (GameWorld.canvasHeight >> 1);
            if (this.cameraX < 0) {
                this.cameraX = 0;
            } else if (this.cameraX > GameWorld.saveData.getWidth() - GameWorld.canvasWidth) {
                this.cameraX = GameWorld.saveData.getWidth() - GameWorld.canvasWidth;
            }
            if (this.cameraY < 0) {
                this.cameraY = 0;
            } else if (this.cameraY > GameWorld.saveData.getHeight() - GameWorld.canvasHeight) {
                this.cameraY = GameWorld.saveData.getHeight() - GameWorld.canvasHeight;
            }
            // The lock keeps the destination fixed across frames until it is reached. Without it
            // the target would be recomputed, and focus overwritten, on every call.
            this.cameraLocked = true;
        }
        // Only one axis moves per call, and X is fully settled before Y starts. speed must be
        // positive; with 0 the offset never reaches the target and the pan never finishes.
        if (GameWorld.saveData.offsetX > this.cameraX) {
            if (GameWorld.saveData.offsetX - this.cameraX >= speed) {
                GameWorld.saveData.scroll(-speed, 0);
                return;
            }
            // The last step covers only the remaining distance, so the view never overshoots. For
            // offset 100, target 37 and speed 16, the steps are 16, 16, 16 and then 15.
            GameWorld.saveData.scroll(-(GameWorld.saveData.offsetX - this.cameraX), 0);
            return;
        }
        if (GameWorld.saveData.offsetX < this.cameraX) {
            if (this.cameraX - GameWorld.saveData.offsetX >= speed) {
                GameWorld.saveData.scroll(speed, 0);
                return;
            }
            GameWorld.saveData.scroll(this.cameraX - GameWorld.saveData.offsetX, 0);
            return;
        }
        if (GameWorld.saveData.offsetY > this.cameraY) {
            if (GameWorld.saveData.offsetY - this.cameraY >= speed) {
                GameWorld.saveData.scroll(0, -speed);
                return;
            }
            GameWorld.saveData.scroll(0, -(GameWorld.saveData.offsetY - this.cameraY));
            return;
        }
        if (GameWorld.saveData.offsetY < this.cameraY) {
            if (this.cameraY - GameWorld.saveData.offsetY >= speed) {
                GameWorld.saveData.scroll(0, speed);
                return;
            }
            GameWorld.saveData.scroll(0, this.cameraY - GameWorld.saveData.offsetY);
            return;
        }
        // Once both axes are reached, mode 11 returns to the mode saved in prevMode. Any other
        // mode lets the waiting script continue. The lock is cleared so the next call computes a
        // new destination.
        if (mode != 11) {
            ScriptRunner.waiting = true;
        } else {
            mode = this.prevMode;
        }
        this.cameraLocked = false;
    }

    public final void scrollToFocus(int speed) {
        // The focus values are read as arguments before followCamera overwrites them. The pan
        // therefore heads to the previous focus, and the current centre becomes the new focus.
        this.followCamera(this.focusX, this.focusY, speed);
    }

    private void enterGate(byte gate) {
        // turnPhase is set first, and the script, map, enemies and party are then loaded for this
        // gate. The map path is built from the gate number.
        turnPhase = gate;
        System.out.println(new StringBuffer().append("此时关卡是>>>>>>>>>>>>>:").append(gate).toString());
        System.out.println(new StringBuffer().append("gate2:").append(turnPhase).toString());
        this.dialog.loadScript((int)gate);
        GameWorld.saveData.load(new StringBuffer().append("/map/").append(gate).append(".map").toString());
        GameWorld.loadEnemies();
        GameWorld.loadParty();
        // The offsets are reset before scrollMap so the scroll is measured from the map origin and
        // not from the previous map's position.
        GameWorld.saveData.offsetX = 0;
        GameWorld.saveData.offsetY = 0;
        // This requires loadEnemies to have run first, since the hero is taken from the freshly
        // loaded enemies array.
        this.hero = GameWorld.enemies[0];
        this.scrollMap(this.hero.row, this.hero.col);
        paused = false;
        ScriptRunner.running = false;
        ScriptRunner.waiting = true;
    }

    /**
     * Stores the value in lastMenuIndex and releases the script wait.
     */
    public static void setTaskId(byte taskId) {
        System.out.println(new StringBuffer().append("taskID:").append(taskId).toString());
        lastMenuIndex = taskId;
        ScriptRunner.waiting = true;
    }

    public static void resetToStart() {
        mode = 0;
        state = 2;
        ScriptRunner.waiting = true;
    }

    public static void setMoveMode(byte flag) {
        // Flags other than 0 and 1 leave bossDefeated and mapIndex unchanged.
        if (flag == 0) {
            GameWorld.bossDefeated = true;
            GameWorld.mapIndex = 0;
        } else if (flag == 1) {
            GameWorld.bossDefeated = false;
            GameWorld.mapIndex = 1;
        }
    }

    /**
     * Both row and column distances must be strictly less than range. range 1 therefore matches
     * only the same tile, and range 0 or below never matches. A unit that is itself listed in
     * enemies matches itself whenever range is positive.
     */
    public static boolean isNearAnyUnit(Hero hero, int range) {
        int i = 0;
        while (i < GameWorld.enemies.length) {
            if (Math.abs(hero.row - GameWorld.enemies[i].row) < range && Math.abs(hero.col - GameWorld.enemies[i].col) < range) {
                return true;
            }
            ++i;
        }
        return false;
    }

    private void drawUnitBars(Graphics graphics, Hero hero) {
        // The clip is reset to the full 240x320 area so that a clip narrowed by earlier drawing
        // does not cut off the panel.
        graphics.setClip(0, 0, 240, 320);
        this.itemMenu.paint(graphics);
        this.itemMenu.update();
        int[] nameBounds = this.itemMenu.getBounds(0);
        UiGraphics.drawTextLine(graphics, hero.name, nameBounds[0] + nameBounds[2] / 2, nameBounds[1] + nameBounds[3], 33);
        int[] hpBounds = this.itemMenu.getBounds(1);
        // The bar is skipped when maxHp is 0, to avoid dividing by zero, or when hp is outside
        // 1..maxHp. The hp number below is still drawn either way.
        if (hero.maxHp == 0 || hero.hp > hero.maxHp || hero.hp <= 0) {
            System.out.println(new StringBuffer().append("hp:").append(hero.hp).append("maxhp:").append(hero.maxHp).toString());
        } else {
            // Bar width is proportional to hp, and multiplying before dividing keeps integer
            // precision. A 60-pixel bar with hp 300 of 1200 draws 60 * 300 / 1200 = 15 pixels.
            graphics.drawRegion(this.barImages[0], 0, 0, this.barImages[0].getWidth() * hero.hp / hero.maxHp, this.barImages[0].getHeight(), 0, hpBounds[0], hpBounds[1] - 1, 0);
        }
        UiGraphics.drawNumber(graphics, hero.hp, hpBounds[0] + hpBounds[2] / 2, hpBounds[1] + 1, this.hpBarImage, 6, 7, 33);
        int[] mpBounds = this.itemMenu.getBounds(2);
        // Only a zero maximum is guarded here, which avoids dividing by zero.
        if (hero.maxSkillPoints != 0) {
            graphics.drawRegion(this.barImages[1], 0, 0, this.barImages[1].getWidth() * hero.skillPoints / hero.maxSkillPoints, this.barImages[1].getHeight(), 0, mpBounds[0], mpBounds[1] - 1, 0);
        }
        UiGraphics.drawNumber(graphics, hero.skillPoints, mpBounds[0] + mpBounds[2] / 2, mpBounds[1] + 1, this.mpBarImage, 6, 7, 33);
    }

    public final void suspendGame() {
        this.suspended = true;
        scene.close();
        // The current track is recorded so resumeGame can restart the same one.
        this.savedState = (byte)scene.currentTrack;
    }

    public final void resumeGame() {
        if (!this.suspended) {
            if (scene != null) {
                scene.play(this.savedState);
            }
        }
    }

    /**
     * MIDP calls this when the canvas leaves the display, so the music is stopped whenever the
     * game is hidden.
     */
    protected final void hideNotify() {
        super.hideNotify();
        this.suspendGame();
    }

    private void handleKeyPress(int key) {
        switch (key) {
            case -7: {
                try {
                    // notifyDestroyed runs even if destroyApp throws, so the MIDlet always exits
                    // on this key.
                    midlet.destroyApp(true);
                }
                catch (MIDletStateChangeException midletStateChangeException) {
                    ((Throwable)midletStateChangeException).printStackTrace();
                }
                ((MIDlet)midlet).notifyDestroyed();
                break;
            }
            case -5: 
            case -6: {
                // Clearing the entries and the array lets the cached images be garbage-collected.
                // cachedImages is null afterwards, so nothing may read it until it is rebuilt.
                state = 2;
                int i = 0;
                while (i < this.cachedImages.length) {
                    this.cachedImages[i] = null;
                    ++i;
                }
                this.cachedImages = null;
                return;
            }
        }
    }

    private void drawShopPanels(Graphics graphics) {
        int slot;
        int[] bounds;
        if (this.shopButtonA != null) {
            bounds = this.shopButtonA.getBounds(1);
            if (this.insertPageImage != null) {
                graphics.drawImage(this.insertPageImage, 0, bounds[1], 0);
            }
            // itemCursor picks the animation frame and is applied before painting.
            this.shopButtonA.setIndex(this.itemCursor);
            this.shopButtonA.paint(graphics);
            this.shopButtonA.update();
            bounds = this.shopButtonA.getBounds(0);
            graphics.setColor(16776960);
            if (bounds != null) {
                UiGraphics.drawText(graphics, "\u519b      \u8425", bounds[0] + bounds[2] / 2, bounds[1] + bounds[3], 33);
            }
        }
        // Page 1 lists itemIds with prices, page 2 lists bagItemIds, and page 3 shows the unit at
        // equipIndex.
        switch (this.itemPage) {
            case 1: {
                if (this.shopButtonB != null) {
                    this.shopButtonB.setIndex(this.itemCursor);
                    this.shopButtonB.paint(graphics);
                    this.shopButtonB.update();
                    bounds = this.shopButtonB.getBounds(5);
                    graphics.setColor(16776960);
                    if (bounds != null) {
                        UiGraphics.drawText(graphics, "\u4e70      \u5165", bounds[0] + bounds[2] / 2, bounds[1] + bounds[3], 33);
                    }
                    bounds = this.shopButtonB.getBounds(0);
                    UiGraphics.drawText(graphics, new StringBuffer().append("\u91d1\u5e01\uff1a").append(GameWorld.coins).toString(), bounds[0] + bounds[2] / 2, bounds[1] - bounds[3], 17);
                    slot = 0;
                    while (slot < this.pageSize) {
                        int[] slotBounds = this.shopButtonB.getBounds(slot);
                        // While itemIndex is below pageSize, slot s shows entry s and the selected
                        // slot is highlighted. Past that, the list scrolls so the selection sits
                        // in the last slot, with slot s showing entry itemIndex - pageSize + s +
                        // 1. For pageSize 5 and itemIndex 7, the slots show entries 3 to 7 and 7
                        // is highlighted. The list must hold at least pageSize entries.
                        if (this.itemIndex < this.pageSize) {
                            if (slot == this.itemIndex) {
                                graphics.drawImage(this.selectionImage, slotBounds[0], slotBounds[1], 0);
                                graphics.setColor(16776960);
                                UiGraphics.drawText(graphics, GameWorld.gameData.items[this.itemIds[slot]].name, slotBounds[0] + slotBounds[2] / 4, slotBounds[1] + slotBounds[3], 33);
                                UiGraphics.drawText(graphics, new StringBuffer().append(GameWorld.gameData.items[this.itemIds[slot]].price).toString(), slotBounds[0] + 3 * slotBounds[2] / 4, slotBounds[1] + slotBounds[3], 33);
                            } else {
                                graphics.setColor(52292);
                                UiGraphics.drawText(graphics, GameWorld.gameData.items[this.itemIds[slot]].name, slotBounds[0] + slotBounds[2] / 4, slotBounds[1] + slotBounds[3], 33);
                                UiGraphics.drawText(graphics, new StringBuffer().append(GameWorld.gameData.items[this.itemIds[slot]].price).toString(), slotBounds[0] + 3 * slotBounds[2] / 4, slotBounds[1] + slotBounds[3], 33);
                            }
                        } else if (slot == this.pageSize - 1) {
                            graphics.drawImage(this.selectionImage, slotBounds[0], slotBounds[1], 0);
                            graphics.setColor(16776960);
                            UiGraphics.drawText(graphics, GameWorld.gameData.items[this.itemIds[this.itemIndex - this.pageSize + slot + 1]].name, slotBounds[0] + slotBounds[2] / 4, slotBounds[1] + slotBounds[3], 33);
                            UiGraphics.drawText(graphics, new StringBuffer().append(GameWorld.gameData.items[this.itemIds[this.itemIndex - this.pageSize + slot + 1]].price).toString(), slotBounds[0] + 3 * slotBounds[2] / 4, slotBounds[1] + slotBounds[3], 33);
                        } else {
                            graphics.setColor(52292);
                            UiGraphics.drawText(graphics, GameWorld.gameData.items[this.itemIds[this.itemIndex - this.pageSize + slot + 1]].name, slotBounds[0] + slotBounds[2] / 4, slotBounds[1] + slotBounds[3], 33);
                            UiGraphics.drawText(graphics, new StringBuffer().append(GameWorld.gameData.items[this.itemIds[this.itemIndex - this.pageSize + slot + 1]].price).toString(), slotBounds[0] + 3 * slotBounds[2] / 4, slotBounds[1] + slotBounds[3], 33);
                        }
                        ++slot;
                    }
                    bounds = this.shopButtonB.getBounds(6);
                    graphics.setColor(52292);
                    // The description is drawn only when the list is non-empty, because itemIndex
                    // would have nothing to point at otherwise.
                    if (this.itemIds.length > 0) {
                        UiGraphics.drawScrollingText(graphics, GameWorld.gameData.items[this.itemIds[this.itemIndex]].description, 3, bounds[0], bounds[1], bounds[2] - 3, bounds[3]);
                    }
                }
                // The confirm panel is anchored at the selected row. That row is slot itemIndex on
                // the first page, otherwise the last slot.
                if (this.actionMode == 1) {
                    if (this.itemIndex < this.pageSize) {
                        bounds = this.shopButtonB.getBounds(this.itemIndex);
                        this.confirmPanel.setIndex(this.actionIndex);
                        this.confirmPanel.setX(bounds[0] + bounds[2] / 2);
                        this.confirmPanel.setY(bounds[1]);
                        this.confirmPanel.paint(graphics);
                        this.confirmPanel.update();
                        int[] okBounds = this.confirmPanel.getBounds(0);
                        UiGraphics.drawText(graphics, "\u786e\u5b9a", okBounds[0] + okBounds[2] / 2, 1 + okBounds[1] + okBounds[3], 33);
                        int[] cancelBounds = this.confirmPanel.getBounds(1);
                        UiGraphics.drawText(graphics, "\u53d6\u6d88", cancelBounds[0] + cancelBounds[2] / 2, 1 + cancelBounds[1] + cancelBounds[3], 33);
                    } else {
                        bounds = this.shopButtonB.getBounds(this.pageSize - 1);
                        this.confirmPanel.setIndex(this.actionIndex);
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
                if (this.shopButtonB != null) {
                    this.shopButtonB.setIndex(this.itemCursor);
                    this.shopButtonB.paint(graphics);
                    this.shopButtonB.update();
                    bounds = this.shopButtonB.getBounds(5);
                    graphics.setColor(16776960);
                    if (bounds != null) {
                        UiGraphics.drawText(graphics, "\u5356      \u51fa", bounds[0] + bounds[2] / 2, bounds[1] + bounds[3], 33);
                    }
                    bounds = this.shopButtonB.getBounds(0);
                    UiGraphics.drawText(graphics, new StringBuffer().append("\u91d1\u5e01\uff1a").append(GameWorld.coins).toString(), bounds[0] + bounds[2] / 2, bounds[1] - bounds[3], 17);
                    slot = 0;
                    while (slot < this.pageSize) {
                        int[] slotBounds = this.shopButtonB.getBounds(slot);
                        graphics.setColor(0);
                        if (this.itemIndex < this.pageSize) {
                            if (slot == this.itemIndex) {
                                graphics.drawImage(this.selectionImage, slotBounds[0], slotBounds[1], 0);
                                graphics.setColor(16776960);
                                UiGraphics.drawText(graphics, GameWorld.gameData.items[this.bagItemIds[slot]].name, slotBounds[0] + slotBounds[2] / 2, slotBounds[1] + slotBounds[3], 33);
                            } else {
                                graphics.setColor(52292);
                                UiGraphics.drawText(graphics, GameWorld.gameData.items[this.bagItemIds[slot]].name, slotBounds[0] + slotBounds[2] / 2, slotBounds[1] + slotBounds[3], 33);
                            }
                        } else if (slot == this.pageSize - 1) {
                            graphics.drawImage(this.selectionImage, slotBounds[0], slotBounds[1], 0);
                            graphics.setColor(16776960);
                            UiGraphics.drawText(graphics, GameWorld.gameData.items[this.bagItemIds[this.itemIndex - this.pageSize + slot + 1]].name, slotBounds[0] + slotBounds[2] / 2, slotBounds[1] + slotBounds[3], 33);
                        } else {
                            graphics.setColor(52292);
                            UiGraphics.drawText(graphics, GameWorld.gameData.items[this.bagItemIds[this.itemIndex - this.pageSize + slot + 1]].name, slotBounds[0] + slotBounds[2] / 2, slotBounds[1] + slotBounds[3], 33);
                        }
                        ++slot;
                    }
                    bounds = this.shopButtonB.getBounds(6);
                    graphics.setColor(52292);
                    if (this.bagItemIds.length > 0) {
                        UiGraphics.drawScrollingText(graphics, GameWorld.gameData.items[this.bagItemIds[this.itemIndex]].description, 3, bounds[0], bounds[1], bounds[2] - 3, bounds[3]);
                    }
                }
                if (this.actionMode == 1) {
                    if (this.itemIndex < this.pageSize) {
                        bounds = this.shopButtonB.getBounds(this.itemIndex);
                        this.confirmPanel.setIndex(this.actionIndex);
                        this.confirmPanel.setX(bounds[0] + bounds[2] / 2);
                        this.confirmPanel.setY(bounds[1]);
                        this.confirmPanel.paint(graphics);
                        this.confirmPanel.update();
                        int[] okBounds = this.confirmPanel.getBounds(0);
                        UiGraphics.drawText(graphics, "\u786e\u5b9a", okBounds[0] + okBounds[2] / 2, 1 + okBounds[1] + okBounds[3], 33);
                        int[] cancelBounds = this.confirmPanel.getBounds(1);
                        UiGraphics.drawText(graphics, "\u53d6\u6d88", cancelBounds[0] + cancelBounds[2] / 2, 1 + cancelBounds[1] + cancelBounds[3], 33);
                    } else {
                        bounds = this.shopButtonB.getBounds(this.pageSize - 1);
                        this.confirmPanel.setIndex(this.actionIndex);
                        this.confirmPanel.setX(bounds[0] + bounds[2] / 2);
                        this.confirmPanel.setY(bounds[1]);
                        this.confirmPanel.paint(graphics);
                        this.confirmPanel.update();
                        int[] okBounds = this.confirmPanel.getBounds(0);
                        UiGraphics.drawText(graphics, "\u786e\u5b9a", bounds[0] + bounds[2] / 2 + okBounds[0] + okBounds[2] / 2, bounds[1] + 1 + okBounds[1] + okBounds[3], 33);
                        int[] cancelBounds = this.confirmPanel.getBounds(1);
                        UiGraphics.drawText(graphics, "\u53d6\u6d88", bounds[0] + bounds[2] / 2 + cancelBounds[0] + cancelBounds[2] / 2, bounds[1] + 1 + cancelBounds[1] + cancelBounds[3], 33);
                    }
                    break;
                }
                break;
            }
            case 3: {
                this.equipPanel.paint(graphics);
                this.equipPanel.update();
                graphics.setColor(16776960);
                bounds = this.equipPanel.getBounds(0);
                UiGraphics.drawText(graphics, "\u6574      \u5907", bounds[0] + bounds[2] / 2, bounds[1] + bounds[3], 33);
                graphics.setColor(8388352);
                bounds = this.equipPanel.getBounds(1);
                UiGraphics.drawText(graphics, GameWorld.enemies[this.equipIndex].name, bounds[0] + bounds[2] / 2, bounds[1] + bounds[3], 33);
                bounds = this.equipPanel.getBounds(2);
                UiGraphics.drawText(graphics, GameWorld.gameData.kindNames[GameWorld.enemies[this.equipIndex].kind], bounds[0] + bounds[2] / 2, bounds[1] + bounds[3], 33);
                bounds = this.equipPanel.getBounds(3);
                UiGraphics.drawText(graphics, this.generalTitles[GameWorld.enemies[this.equipIndex].rank], bounds[0] + bounds[2] / 2, bounds[1] + bounds[3], 33);
                bounds = this.equipPanel.getBounds(4);
                UiGraphics.drawText(graphics, new StringBuffer().append("血量:").append(GameWorld.enemies[this.equipIndex].hp).append("/").append(GameWorld.enemies[this.equipIndex].maxHp).toString(), bounds[0] + bounds[2] / 2, bounds[1] + bounds[3], 33);
                bounds = this.equipPanel.getBounds(5);
                UiGraphics.drawText(graphics, new StringBuffer().append("力量:").append(GameWorld.enemies[this.equipIndex].strength).toString(), bounds[0] + bounds[2] / 2, bounds[1] + bounds[3], 33);
                bounds = this.equipPanel.getBounds(6);
                UiGraphics.drawText(graphics, new StringBuffer().append("体力:").append(GameWorld.enemies[this.equipIndex].physique).toString(), bounds[0] + bounds[2] / 2, bounds[1] + bounds[3], 33);
                bounds = this.equipPanel.getBounds(7);
                UiGraphics.drawText(graphics, new StringBuffer().append("技力:").append(GameWorld.enemies[this.equipIndex].skillPoints).append("/").append(GameWorld.enemies[this.equipIndex].maxSkillPoints).toString(), bounds[0] + bounds[2] / 2, bounds[1] + bounds[3], 33);
                bounds = this.equipPanel.getBounds(8);
                UiGraphics.drawText(graphics, new StringBuffer().append("智力:").append(GameWorld.enemies[this.equipIndex].intellect).toString(), bounds[0] + bounds[2] / 2, bounds[1] + bounds[3], 33);
                bounds = this.equipPanel.getBounds(9);
                UiGraphics.drawText(graphics, new StringBuffer().append("精神:").append(GameWorld.enemies[this.equipIndex].spirit).toString(), bounds[0] + bounds[2] / 2, bounds[1] + bounds[3], 33);
                bounds = this.equipPanel.getBounds(10);
                if (GameWorld.enemies[this.equipIndex].animator != null) {
                    GameWorld.enemies[this.equipIndex].animator.setX(bounds[0] + bounds[2] / 2);
                    GameWorld.enemies[this.equipIndex].animator.setY(bounds[1] + bounds[3]);
                    GameWorld.enemies[this.equipIndex].animator.paint(graphics);
                    GameWorld.enemies[this.equipIndex].animator.update();
                }
                bounds = this.equipPanel.getBounds(11);
                UiGraphics.drawText(graphics, new StringBuffer().append(GameWorld.gameData.items[GameWorld.enemies[this.equipIndex].weaponId].name).append("  ").append(GameWorld.gameData.items[GameWorld.enemies[this.equipIndex].armorId].name).toString(), bounds[0] + bounds[2] / 2, bounds[1] + bounds[3], 33);
                if (this.actionMode == 1) {
                    // The equip menu is centred on the canvas. Its bounds 1..equipCount are the
                    // list slots, and bounds 0 is the title.
                    this.equipMenu.setX(GameWorld.canvasWidth >> 1);
                    this.equipMenu.setY(GameWorld.canvasHeight >> 1);
                    this.equipMenu.paint(graphics);
                    this.equipMenu.update();
                    graphics.setColor(52292);
                    int[] equipButtonBounds = this.equipMenu.getBounds(0);
                    UiGraphics.drawText(graphics, "装备", equipButtonBounds[0] + equipButtonBounds[2] / 2, equipButtonBounds[1] + equipButtonBounds[3] - 3, 33);
                    int i2 = 0;
                    while (i2 < this.equipCount) {
                        int[] equipSlotBounds = this.equipMenu.getBounds(i2 + 1);
                        // This uses the same paging as the shop lists, with actionIndex as the
                        // selection and equipCount as the page size. A non-empty bagList needs at
                        // least equipCount entries.
                        if (this.actionIndex < this.equipCount) {
                            if (i2 == this.actionIndex) {
                                graphics.setColor(8536146);
                                graphics.fillRect(equipSlotBounds[0], equipSlotBounds[1], equipSlotBounds[2], equipSlotBounds[3]);
                            }
                            graphics.setColor(52292);
                            if (this.bagList.size() > 0) {
                                Item2 bagItem = (Item2)this.bagList.elementAt(i2);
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
                            if (this.bagList.size() > 0) {
                                UiGraphics.drawText(graphics, ((Item2)this.bagList.elementAt(this.actionIndex - this.equipCount + i2 + 1)).name, equipSlotBounds[0] + equipSlotBounds[2] / 2, equipSlotBounds[1] + equipSlotBounds[3], 33);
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
}
