package com.game;

import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import unnamed.Animator;

/** 战斗系统：格子网格/移动/攻击/行动顺序/胜负判定 */
public final class Battle extends Canvas implements Runnable {

    public static GameMIDlet midlet;

    public static byte mode;

    private short cameraX;

    private short cameraY;

    // 当前行动的角色
    private Hero hero;

    // 当前目标（或正在行动的敌人）
    public Hero ens;

    // 是否为敌方回合
    public static boolean enemyTurn = false;

    /**
     * Cells of the current attack or skill range. Area skills strike every unit standing on one of
     * them.
     */
    public Vector attackCells;
    public Vector effects;

    private Image cursorImage;

    private EnemyAi enemyAi;

    // 是否正在施放技能
    private boolean castingSkill = false;

    private Banner turnBanner;

    public static byte[][] mapGrid;

    public static Stage stage;

    private TaskManager taskManager;

    public static byte turnPhase;

    public static boolean playerTurnStarted;

    private Image[] icons;

    private Image hpBarImage;

    private Image attackIcon;

    private Image coverLogo;

    private Animator attackMarker;

    private Animator coverButton;

    private Animator itemMenu;

    private Animator skillEffect;

    private Animator progressSpark;

    private Animator pauseMenu;

    private Image[] loadingImages;

    private Image tipBoxImage;

    private Image menuCursorImage;

    private Image softKeyImage;

    /**
     * Index into Game.skillData.skills for the skill being cast.
     */
    private int selectedSkill;

    public static Image iconImage;

    public static Image bannerImage;

    private String[] pauseMenuItems = {"\u7ee7\u7eed\u6e38\u620f", "\u4efb\u52a1\u63d0\u793a", "\u97f3\u91cf\u8bbe\u7f6e",
            "\u6e38\u620f\u5e2e\u52a9", "\u8fd4\u56de\u4e3b\u83dc\u5355"};

    private boolean actionMenuShown;

    public static int gameTick;

    /**
     * The loading bar has barSegments + 2 slots.
     */
    private int barSegments;
    private String[] loadingTips;

    private static int cursorCol = 0;

    private static int cursorRow = 0;

    /**
     * Step of the attack or skill sequence in updateCombat; it returns to 0 when the sequence
     * ends.
     */
    private byte actionStep;

    /**
     * Counts banner frames at the start of the enemy turn, up to 10.
     */
    private byte introTimer;

    // 敌方回合步骤：0=挑选下一个敌人、1=等待其行动完毕
    private byte enemyStep;

    private int menuIndex;

    private boolean showMenu;

    /**
     * Receiver of a single-cell skill whose target is 4; other single-cell skills use ens.
     */
    private Hero specialTarget;

    private boolean showVolume;
    private boolean showHelp;

    private boolean showHint;
    private String hintText;

    public boolean paused;

    private byte prevMode;

    private int actorCount;

    private Actor[] drawOrder;

    private int sortPos;

    private int sortIndex;

    private Actor sortActor;

    private static short roundCount = 0;

    private byte eventUnitId;

    private short eventRow;

    private short eventCol;

    private byte eventTaskId;

    private int scrollTargetX;

    private int scrollTargetY;

    private int scrollSpeed;

    private int tutorialStep;

    public static boolean tutorial = false;

    private boolean tutorialStepDone;

    private void drawLoading(Graphics graphics, int percent) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
        // One extra column covers the remainder when the screen width is not a multiple of the
        // strip width. Transform 3 is Sprite.TRANS_ROT180, so the top strip is the bottom strip
        // turned upside down.
        for (int col = 0; col < Game.screenWidth / loadingImages[1].getWidth() + 1; col++) {
            graphics.drawRegion(loadingImages[1], 0, 0, loadingImages[1].getWidth(), loadingImages[1].getHeight(), 3,
                    loadingImages[1].getWidth() * col, 0, 20);
        }
        // The clip keeps the tiled fill between the top and bottom strips. It is reset before the
        // bottom strip is drawn.
        graphics.setClip(0, loadingImages[1].getHeight(), Game.screenWidth,
                Game.screenHeight - 2 * loadingImages[1].getHeight());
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
        // barSegments + 2 empty slots are laid down first, and filled slots are drawn over them.
        for (int seg = 0; seg < barSegments + 2; seg++) {
            graphics.drawRegion(loadingImages[5], 0, 0, loadingImages[5].getWidth(), loadingImages[5].getHeight(), 0,
                    10 + loadingImages[2].getWidth() + loadingImages[5].getWidth() * seg,
                    Game.screenHeight - loadingImages[2].getHeight() - 49, 20);
        }
        if (percent >= 5) {
            graphics.drawRegion(loadingImages[3], 0, 0, loadingImages[3].getWidth(), loadingImages[3].getHeight(), 0,
                    5 + loadingImages[2].getWidth(), Game.screenHeight - loadingImages[2].getHeight() - 49, 20);
            // The spark position is overwritten by each later stage: left cap, filled slots, then
            // right cap past 95%. It therefore ends at the furthest point reached before it is
            // painted.
            progressSpark.setPosition(5 + loadingImages[2].getWidth(), Game.screenHeight - loadingImages[2].getHeight() - 55);
        }
        // 已完成的进度段
        for (int seg = 0; seg < percent / (100 / (barSegments + 2)); seg++) {
            // Filled slots are percent divided by each slot's share, using integer division. With
            // barSegments 8 there are 10 slots of 10% each, so 57% fills 5. With barSegments 4
            // there are 6 slots of 16% each, so 100% fills 6. barSegments must stay below 99, or
            // the share becomes 0 and the division throws.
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
        // The right cap piece appears only from 95%; transform 2 is TRANS_MIRROR, which matches it
        // to the left side.
        if (percent >= 95) {
            graphics.drawRegion(loadingImages[3], 0, 0, loadingImages[3].getWidth(), loadingImages[3].getHeight(), 2,
                    Game.screenWidth - loadingImages[2].getWidth() - 10,
                    Game.screenHeight - loadingImages[2].getHeight() - 49, 20);
            progressSpark.setPosition(Game.screenWidth - loadingImages[2].getWidth() - 10,
                    Game.screenHeight - loadingImages[2].getHeight() - 55);
        }
        progressSpark.paint(graphics);
        progressSpark.nextFrame();
        graphics.setColor(16777215);
        if (loadingTips != null) {
            for (int line = 0; line < loadingTips.length; line++) {
                TextPainter.drawString(graphics, loadingTips[line], 10, 35 + line * 18, 0);
            }
        }
        graphics.setColor(16777215);
        // Anchor 17 is TOP|HCENTER, which centres the percent text on the screen.
        TextPainter.drawString(graphics, new StringBuffer(String.valueOf(percent)).append("%").toString(),
                Game.screenWidth >> 1, Game.screenHeight - 50, 17);
    }

    private void drawActors(Graphics graphics) {
        // The draw list is rebuilt and re-sorted on every call, so units that moved since the last
        // frame are picked up without extra bookkeeping.
        actorCount = Game.players.length + Game.enemies.length + Game.map.objects.length;
        drawOrder = new Actor[actorCount];
        for (int i = 0; i < Game.players.length; i++) {
            drawOrder[i] = Game.players[i];
        }
        for (int i = 0; i < Game.enemies.length; i++) {
            drawOrder[Game.players.length + i] = Game.enemies[i];
        }
        for (int i = 0; i < Game.map.objects.length; i++) {
            drawOrder[Game.players.length + Game.enemies.length + i] = Game.map.objects[i];
        }
        // 按纵坐标插入排序，保证前后遮挡正确
        sortIndex = 1;
        while (sortIndex < actorCount) {
            sortPos = sortIndex;
            sortActor = drawOrder[sortIndex];
            try {
                // Strict greater-than keeps the sort stable. Actors on the same y keep the fill
                // order of players, enemies, then map objects, so the later ones draw on top.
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
            drawOrder[i].draw(graphics, (short) Game.map.viewX, (short) Game.map.viewY);
        }
    }

    private void drawCursor(Graphics graphics) {
        graphics.drawImage(cursorImage, cursorCol * Game.cellWidth - Game.map.viewX - 3,
                cursorRow * Game.cellHeight - Game.map.viewY - 3, 0);
        // Anchor 40 is BOTTOM|RIGHT, which pins the icon to the screen's bottom-right corner.
        graphics.drawImage(icons[3], Game.screenWidth, Game.screenHeight, 40);
    }

    private void drawMoveRange(Graphics graphics) {
        graphics.setColor(99, 66, 57);
        for (int i = 0; i < effects.size(); i++) {
            Cell cell = (Cell) effects.elementAt(i);
            drawMoveCell(graphics, cell.row, cell.col);
        }
    }

    private void drawAttackRange(Graphics graphics) {
        for (int i = 0; i < attackCells.size(); i++) {
            graphics.setColor(255, 0, 0);
            drawAttackCell(graphics, ((Cell) attackCells.elementAt(i)).row, ((Cell) attackCells.elementAt(i)).col);
        }
    }

    private void updateCombat(Graphics graphics) {
        if (!castingSkill) {
            // 普通攻击：出手 -> 判定 -> 反击 -> 结算
            switch (actionStep) {
                case 0:
                    if (!enemyTurn) {
                        hero.faceTowards(ens.x, ens.y);
                    } else {
                        ens.faceTowards(hero.x, hero.y);
                    }
                    actionStep++;
                    break;
                case 1:
                    if (!enemyTurn) {
                        if (hero.sprite.isFinished()) {
                            // Action numbers of 8 or more are shifted down by 8 before the hit is
                            // made.
                            if (hero.sprite.getAction() >= 8) {
                                hero.sprite.setAction(hero.sprite.getAction() - 8);
                            }
                            hero.sprite.setLoop(0);
                            // The last argument is 0 for the opening strike; the counterattack
                            // step passes 1.
                            hero.attack(hero.weapon, ens, 0);
                            actionStep++;
                        }
                        break;
                    }
                    // On the enemy turn the roles swap: ens is the attacker and hero the defender.
                    if (ens.sprite.isFinished()) {
                        if (ens.sprite.getAction() >= 8) {
                            ens.sprite.setAction(ens.sprite.getAction() - 8);
                        }
                        ens.sprite.setLoop(0);
                        ens.attack(ens.weapon, hero, 0);
                        actionStep++;
                    }
                    break;
                case 2:
                    // Both sides must stop animating before hit points are checked, so deaths are
                    // applied only after the hit has played out.
                    if (!ens.animating && !hero.animating) {
                        if (!enemyTurn) {
                            if (ens.hp <= 0) {
                                ens.dead = true;
                                ens.die();
                                mode = 7;
                                actionStep = 0;
                                // In tutorial step 2, a finished normal attack marks the step
                                // done, and mode 1 replaces mode 7.
                                if (tutorial && tutorialStep == 2) {
                                    tutorialStepDone = true;
                                    mode = 1;
                                }
                                break;
                            }
                            if (canCounterAttack(ens, hero)) {
                                ens.faceTowards(hero.x, hero.y);
                                actionStep++;
                                break;
                            }
                            hero.acted = true;
                            mode = 7;
                            actionStep = 0;
                            if (tutorial && tutorialStep == 2) {
                                tutorialStepDone = true;
                                mode = 1;
                            }
                            break;
                        }
                        if (hero.hp <= 0) {
                            hero.dead = true;
                            actionStep = 0;
                            hero.die();
                            // ens.acted must be set on every enemy-side exit, or updateEnemyTurn
                            // keeps handing this unit back to the AI.
                            ens.acted = true;
                            mode = 8;
                            break;
                        }
                        if (canCounterAttack(hero, ens)) {
                            hero.faceTowards(ens.x, ens.y);
                            actionStep++;
                            break;
                        }
                        actionStep = 0;
                        ens.acted = true;
                        mode = 8;
                    }
                    break;
                // The counterattacker must finish turning to face its opponent before its strike
                // starts.
                case 3:
                    if (!enemyTurn) {
                        if (!ens.animating) {
                            actionStep++;
                        }
                        break;
                    }
                    if (!hero.animating) {
                        actionStep++;
                    }
                    break;
                case 4:
                    // 反击
                    if (!enemyTurn) {
                        if (ens.sprite.isFinished()) {
                            if (ens.sprite.getAction() >= 8) {
                                ens.sprite.setAction(ens.sprite.getAction() - 8);
                            }
                            ens.sprite.setLoop(0);
                            ens.attack(ens.weapon, hero, 1);
                            actionStep++;
                        }
                        break;
                    }
                    if (hero.sprite.isFinished()) {
                        if (hero.sprite.getAction() >= 8) {
                            hero.sprite.setAction(hero.sprite.getAction() - 8);
                        }
                        hero.sprite.setLoop(0);
                        hero.attack(hero.weapon, ens, 1);
                        actionStep++;
                    }
                    break;
                case 5:
                    if (!hero.animating && !ens.animating) {
                        actionStep = 0;
                        // Both sides are checked because the counter can kill the unit that struck
                        // first.
                        if (ens.hp <= 0) {
                            ens.dead = true;
                            ens.die();
                        }
                        if (hero.hp <= 0) {
                            hero.dead = true;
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
                        ens.acted = true;
                        mode = 8;
                    }
                    break;
                default:
                    break;
            }
        } else {
            // 技能：起手 -> 特效 -> 等待 -> 结算
            switch (actionStep) {
                case 0:
                    // A single-cell skill picks a facing action from the cursor position, testing
                    // columns before rows, so a diagonal target is faced sideways. When the cursor
                    // is on the caster's own cell, no action is set.
                    if (Game.skillData.skills[selectedSkill].area == 0) {
                        if (hero.x / Game.cellWidth > cursorCol) {
                            hero.sprite.setAction(14);
                            hero.sprite.setLoop(-1);
                        } else if (hero.x / Game.cellWidth < cursorCol) {
                            hero.sprite.setAction(15);
                            hero.sprite.setLoop(-1);
                        } else if (hero.y / Game.cellWidth > cursorRow) {
                            hero.sprite.setAction(12);
                            hero.sprite.setLoop(-1);
                        } else if (hero.y / Game.cellWidth < cursorRow) {
                            hero.sprite.setAction(13);
                            hero.sprite.setLoop(-1);
                        }
                    } else {
                        // The effect-finished path in case 1 subtracts this 12 again, so the
                        // sprite returns to the action it had before casting.
                        hero.sprite.setAction(hero.sprite.getAction() + 12);
                        hero.sprite.setLoop(-1);
                    }
                    actionStep++;
                    break;
                case 1:
                    // While the effect animation runs, one frame is painted per call and the
                    // switch is left. The skill only resolves after the last frame.
                    if (skillEffect != null) {
                        if (!skillEffect.isFinished()) {
                            skillEffect.paint(graphics);
                            skillEffect.nextFrame();
                            break;
                        }
                        if (Game.skillData.skills[selectedSkill].area == 0) {
                            if (Game.skillData.skills[selectedSkill].target == 4) {
                                hero.castSkill(selectedSkill, specialTarget, 0);
                            } else {
                                hero.castSkill(selectedSkill, ens, 0);
                            }
                        } else if (Game.skillData.skills[selectedSkill].area == 1) {
                            // Target 4 reaches allied players on the marked cells but never the
                            // caster. A unit on a cell listed twice in attackCells is hit twice.
                            if (Game.skillData.skills[selectedSkill].target == 4) {
                                for (int c = 0; c < attackCells.size(); c++) {
                                    Cell cell = (Cell) attackCells.elementAt(c);
                                    for (int u = 0; u < Game.players.length; u++) {
                                        if (hero.id != Game.players[u].id && cell.row == Game.players[u].row
                                                && cell.col == Game.players[u].col) {
                                            hero.castSkill(selectedSkill, Game.players[u], 0);
                                        }
                                    }
                                }
                            } else {
                                for (int c = 0; c < attackCells.size(); c++) {
                                    Cell cell = (Cell) attackCells.elementAt(c);
                                    for (int u = 0; u < Game.enemies.length; u++) {
                                        if (cell.row == Game.enemies[u].row && cell.col == Game.enemies[u].col) {
                                            hero.castSkill(selectedSkill, Game.enemies[u], 0);
                                        }
                                    }
                                }
                            }
                        }
                        hero.sprite.setAction(hero.sprite.getAction() - 12);
                        hero.sprite.setLoop(0);
                        hero.mp -= Game.skillData.skills[selectedSkill].mpCost;
                        // Mana is clamped to 0, so a cost above the remaining pool cannot leave it
                        // negative.
                        if (hero.mp < 0) {
                            hero.mp = 0;
                        }
                        actionStep++;
                        break;
                    }
                    if (Game.skillData.skills[selectedSkill].area == 0) {
                        if (Game.skillData.skills[selectedSkill].target == 4) {
                            hero.castSkill(selectedSkill, specialTarget, 0);
                        } else {
                            hero.castSkill(selectedSkill, ens, 0);
                        }
                    } else if (Game.skillData.skills[selectedSkill].area == 1) {
                        if (Game.skillData.skills[selectedSkill].target == 4) {
                            for (int c = 0; c < attackCells.size(); c++) {
                                Cell cell = (Cell) attackCells.elementAt(c);
                                for (int u = 0; u < Game.players.length; u++) {
                                    if (hero.id != Game.players[u].id && cell.row == Game.players[u].row
                                            && cell.col == Game.players[u].col) {
                                        hero.castSkill(selectedSkill, Game.players[u], 0);
                                    }
                                }
                            }
                        } else {
                            for (int c = 0; c < attackCells.size(); c++) {
                                Cell cell = (Cell) attackCells.elementAt(c);
                                for (int u = 0; u < Game.enemies.length; u++) {
                                    if (cell.row == Game.enemies[u].row && cell.col == Game.enemies[u].col) {
                                        hero.castSkill(selectedSkill, Game.enemies[u], 0);
                                    }
                                }
                            }
                        }
                    }
                    hero.mp -= Game.skillData.skills[selectedSkill].mpCost;
                    actionStep++;
                    break;
                case 2:
                    for (int u = 0; u < Game.enemies.length; u++) {
                        if (Game.enemies[u].animating) {
                            // Returning here instead of breaking skips refreshUnits at the end of
                            // the method, so units are not refreshed while any enemy is still
                            // animating a skill hit.
                            return;
                        }
                    }
                    actionStep++;
                    break;
                case 3:
                    // Deaths are settled for every enemy only after all hits land, since an area
                    // skill may strike several enemies at once.
                    for (int u = 0; u < Game.enemies.length; u++) {
                        if (Game.enemies[u].hp <= 0) {
                            Game.enemies[u].dead = true;
                            Game.enemies[u].die();
                        }
                    }
                    if (hero.hp <= 0) {
                        hero.dead = true;
                        hero.die();
                    }
                    actionStep++;
                    break;
                case 4:
                    actionStep = 0;
                    castingSkill = false;
                    mode = 7;
                    // Tutorial step 3 is completed by casting a skill rather than by a normal
                    // attack.
                    if (tutorial && tutorialStep == 3) {
                        tutorialStepDone = true;
                        mode = 1;
                    }
                    break;
                default:
                    break;
            }
        }
        refreshUnits();
    }

    private void startEnemyTurn(Graphics graphics) {
        if (enemyTurn) {
            // 站在军营(地形14)上的我方角色回复20%兵力
            for (int i = 0; i < Game.players.length; i++) {
                // This method runs on every frame of the turn banner, so the healed flag stops the
                // barracks heal from repeating. The flag is cleared once the banner ends.
                if (Game.map.terrainAt(Game.players[i].row, Game.players[i].col) == 14 && !Game.players[i].healed) {
                    if (!tutorial) {
                        centerOn(Game.players[i].x, Game.players[i].y);
                    }
                    // The heal is 20% of max hit points, rounded down: maxHp 57 gives 11. The
                    // number shown is the full amount even when the cap below trims the actual
                    // gain.
                    Game.players[i].showNumber(Game.players[i].maxHp * 20 / 100, (byte) 1);
                    Game.players[i].hp += Game.players[i].maxHp * 20 / 100;
                    if (Game.players[i].hp > Game.players[i].maxHp) {
                        Game.players[i].hp = Game.players[i].maxHp;
                    }
                    Game.players[i].healed = true;
                    System.out.println("\u519b\u8425\u52a0\u8840");
                }
            }
            // The banner is drawn for 10 calls before the enemy turn begins.
            if (introTimer < 10) {
                graphics.setFont(Game.font);
                turnBanner.paint(graphics, 0, Game.screenHeight >> 1, Game.screenWidth, 50);
                graphics.drawImage(icons[1], Game.screenWidth >> 1, Game.screenHeight / 2 + 17, 17);
                introTimer++;
                return;
            }
            // roundCount is static and rises once per enemy turn, so it carries across Battle
            // instances.
            roundCount++;
            actionMenuShown = false;
            for (int i = 0; i < Game.players.length; i++) {
                Game.players[i].healed = false;
                // Player freeze counters drop here, once per round. Enemy counters drop when the
                // enemy turn ends.
                if (Game.players[i].frozenTurns > 0) {
                    Game.players[i].frozenTurns--;
                }
                hero.acted = true;
            }
            introTimer = 0;
            mode = 8;
            enemyStep = 0;
        }
    }

    private void drawUnitInfo(Graphics graphics) {
        for (int i = 0; i < Game.enemies.length; i++) {
            if (Game.enemies[i].row == cursorRow && Game.enemies[i].col == cursorCol) {
                drawUnitPanel(graphics, Game.enemies[i]);
                // Anchor 36 is BOTTOM|LEFT. If a player and an enemy share the cursor cell, both
                // panels are drawn.
                graphics.drawImage(icons[4], 0, Game.screenHeight, 36);
            }
        }
        for (int i = 0; i < Game.players.length; i++) {
            if (!Game.players[i].dead && Game.players[i].row == cursorRow && Game.players[i].col == cursorCol) {
                drawUnitPanel(graphics, Game.players[i]);
                graphics.drawImage(icons[4], 0, Game.screenHeight, 36);
            }
        }
    }

    private void drawPauseMenu(Graphics graphics) {
        pauseMenu.paint(graphics);
        pauseMenu.nextFrame();
        for (int i = 0; i < pauseMenuItems.length; i++) {
            int[] box = pauseMenu.getBox(i);
            if (i == menuIndex) {
                graphics.drawImage(menuCursorImage, box[0], box[1], 0);
            }
            graphics.setColor(16776960);
            TextPainter.drawString(graphics, pauseMenuItems[i], box[0] + box[2] / 2, box[1] + box[3], 33);
        }
        if (showVolume || showHelp) {
            drawSubPanel(graphics);
        }
        if (showHint) {
            graphics.drawImage(tipBoxImage, Game.screenWidth >> 1, Game.screenHeight >> 1, 3);
            graphics.setColor(16776960);
            TextPainter.drawString(graphics, "\u63d0 \u793a", Game.screenWidth >> 1, (Game.screenHeight >> 1) - 25, 33);
            graphics.setColor(16776960);
            TextPainter.drawString(graphics, hintText, Game.screenWidth >> 1, Game.screenHeight >> 1, 33);
            // Minus binds tighter than shift, so this is (screenWidth - tip width) / 2, the tip
            // box's left edge. For a 240 wide screen and a 200 wide box that is 20. The soft key
            // image holds three equal frames, and only the first two are drawn, under the box's
            // bottom corners.
            graphics.drawRegion(softKeyImage, 0, 0, softKeyImage.getWidth() / 3, softKeyImage.getHeight(), 0,
                    Game.screenWidth - tipBoxImage.getWidth() >> 1, Game.screenHeight / 2 + tipBoxImage.getHeight() / 2, 36);
            graphics.drawRegion(softKeyImage, softKeyImage.getWidth() / 3, 0, softKeyImage.getWidth() / 3,
                    softKeyImage.getHeight(), 0, Game.screenWidth + tipBoxImage.getWidth() >> 1,
                    Game.screenHeight / 2 + tipBoxImage.getHeight() / 2, 40);
        }
    }

    private void endAction() {
        Hero eventUnit = findUnit((int) eventUnitId);
        cameraX = -1;
        cameraY = -1;
        // 指定角色到达事件格时完成任务
        if (eventUnit != null && eventUnit.row == eventRow && eventUnit.col == eventCol) {
            System.out.println(new StringBuffer("eventTaskId:").append(eventTaskId).toString());
            // This check runs after every action, so complete is called again each time the unit
            // ends an action on that cell.
            taskManager.complete(eventTaskId);
            TaskManager.changed = true;
            TaskManager.announce = true;
        }
        menuIndex = 0;
        showMenu = false;
        hero.acted = true;
        // State 8 is left in place; any other state becomes 6 when the action ends.
        if (hero.state != 8) {
            hero.setState((byte) 6);
        }
        for (int i = 0; i < Game.players.length; i++) {
            // Frozen and dead units are skipped, so they count as finished. The first ready player
            // receives the cursor, and the player turn goes on in mode 0.
            if (!Game.players[i].acted && Game.players[i].frozenTurns == 0 && !Game.players[i].dead) {
                moveCursor(Game.players[i].row, Game.players[i].col);
                scrollToCursor();
                mode = 0;
                return;
            }
        }
        // 我方全部行动完毕，进入敌方回合
        enemyTurn = true;
        // All enemies are marked ready again. The first enemy is selected even if it is dead or
        // frozen; updateEnemyTurn skips such units when it picks who acts.
        for (int i = 0; i < Game.enemies.length; i++) {
            Game.enemies[i].acted = false;
        }
        if (Game.enemies.length != 0) {
            selectEnemyUnit(Game.enemies[0].id);
        }
    }

    private void updateEnemyTurn() {
        switch (enemyStep) {
            case 0:
                {
                    for (int i = 0; i < Game.enemies.length; i++) {
                        if (Game.enemies[i].acted || Game.enemies[i].frozenTurns != 0 || Game.enemies[i].dead) {
                            continue;
                        }
                        selectEnemyUnit(Game.enemies[i].id);
                        // prevMode keeps the mode that was active before the switch to 11.
                        prevMode = mode;
                        if (ens != null) {
                            // 镜头滚动到该敌人，速度随距离增大
                            scrollTargetX = ens.x;
                            scrollTargetY = ens.y;
                            // Scroll speed is the largest of 24 and one eighth of the horizontal
                            // or vertical distance. For example, a target 400 px away sideways and
                            // 100 down gives 50.
                            int speedX = 24;
                            scrollSpeed = 24;
                            if (Math.abs((scrollTargetX - Game.map.viewX) / 8) > 24) {
                                speedX = Math.abs((scrollTargetX - Game.map.viewX) / 8);
                            }
                            if (Math.abs((scrollTargetY - Game.map.viewY) / 8) > 24) {
                                scrollSpeed = Math.abs((scrollTargetY - Game.map.viewY) / 8);
                            }
                            if (speedX > scrollSpeed) {
                                scrollSpeed = speedX;
                            }
                            mode = 11;
                        }
                        enemyStep = 1;
                        break;
                    }
                    // The break in the loop above only leaves the loop. enemyStep still being 0 is
                    // what shows that no enemy was left to act, so the round passes back to the
                    // players.
                    if (enemyStep == 0) {
                        // 敌方全部行动完毕，回到我方回合
                        for (int i = 0; i < Game.enemies.length; i++) {
                            if (Game.enemies[i].frozenTurns > 0) {
                                Game.enemies[i].frozenTurns--;
                            }
                        }
                        // Every player is made ready and set to state 0 before the first living
                        // one is selected.
                        for (int i = 0; i < Game.players.length; i++) {
                            Game.players[i].acted = false;
                            Game.players[i].setState((byte) 0);
                            enemyTurn = false;
                        }
                        for (int i = 0; i < Game.players.length; i++) {
                            if (!Game.players[i].dead) {
                                selectPlayerUnit(Game.players[i].id);
                                moveCursor(hero.row, hero.col);
                                scrollToCursor();
                                mode = 0;
                                playerTurnStarted = true;
                                return;
                            }
                        }
                        System.out.println("\u8fd9\u91cc\u8fd0\u884c\u4e86\u5417");
                        // When no living player is left, mode 7 is set instead.
                        mode = 7;
                        return;
                    }
                    break;
                }
            case 1:
                // The AI is called on every update until ens.acted turns true. updateCombat sets
                // it whenever an enemy attack finishes. Any other enemy action must also end with
                // it set, or this unit is handed to the AI again on each call.
                if (!ens.acted) {
                    enemyAi.act(ens.id, this);
                    return;
                }
                enemyStep = 0;
                break;
            default:
                break;
        }
    }
}
