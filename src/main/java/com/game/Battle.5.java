package com.game;

import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import unnamed.Animator;

public final class Battle extends Canvas implements Runnable
{
    public static GameMIDlet midlet;
    private static int state;
    public static byte mode;
    private short cameraX2;
    private short cameraY2;
    private Hero hero;
    public static boolean paused;
    public Vector attackCells;
    public Vector effects;
    public static Vector globalObjects;
    private boolean busy;
    public static byte[][] mapGrid;
    public static MusicPlayer scene;
    public static byte turnPhase;
    public static boolean battleEnded2;
    private Image attackIcon;
    private Animator itemMenu;
    private Animator actionMenu;
    private Animator commandMenu;
    private Animator subMenu;
    private int activeIndex;
    public static Image iconImage;
    private static byte lastMenuIndex = -1;
    private boolean awaitingInput;
    public static int count;
    private static int cursorCol;
    private static int cursorRow;
    private byte actionStep;
    private boolean confirming;
    private Hero selectedUnit;
    private int actionResult;
    private Hero specialTarget;
    private boolean inBattle;
    private int returnState;
    public boolean paused2;
    private static short objectiveId;
    private static short completedObjective = -1;
    private static byte hoverIndex = -1;
    private static int deadEnemyId = -1;
    private static byte deadTaskId;
    private static boolean deadEnemyPending;
    private byte nextMode;
    private int cameraY;
    private byte pageSize;
    private byte maxPageSize;
    private int cursorRow2;
    private int battleState;
    public static boolean autoAdvance;
    private boolean battleEnded;

    /**
     * Key handler for free cursor browsing. While confirming is set, only -7 does anything, and it
     * only closes the unit view.
     */
    private void handleMoveKey(int keyCode)
    {
        // Negative key codes are the device's soft keys (-6, -7), fire (-5) and directions (-1 to -4)
        if (!confirming)
        {
            switch (keyCode)
            {
                case -7:
                    mode = 9;
                    return;
               
                case -6:
                    // Enemies are checked before party members and neither loop stops early, so
                    // the last unit found on the cursor cell is the one shown.
                    for (int idx = 0; idx < Game.enemies.length; idx++)
                    {
                        if (!Game.enemies[idx].dying
                                && Game.enemies[idx].col == cursorCol
                                && Game.enemies[idx].row == cursorRow)
                        {
                            selectedUnit = Game.enemies[idx];
                            confirming = true;
                            // The view is a new Animator built from the unit's animator and shown
                            // at frame 5.
                            subMenu = new Animator(selectedUnit.animator);
                            subMenu.setFrame(5);
                        }
                    }

                    for (int idx = 0; idx < Game.party.length; idx++)
                    {
                        if (Game.party[idx].col == cursorCol
                                && Game.party[idx].row == cursorRow)
                        {
                            selectedUnit = Game.party[idx];
                            confirming = true;
                            subMenu = new Animator(selectedUnit.animator);
                            subMenu.setFrame(5);
                        }
                    }

                    return;
                case -5:
                case KEY_NUM5:
                    // Only enemies that have not acted, have actionPoints at 0 and are not dying
                    // can be picked here.
                    if (Game.enemies != null)
                    {
                        for (int idx = 0; idx < Game.enemies.length; idx++)
                        {
                            if (!Game.enemies[idx].acted
                                    && (Game.enemies[idx].actionPoints == 0)
                                    && !Game.enemies[idx].dying
                                    && Game.enemies[idx].col == cursorCol
                                    && Game.enemies[idx].row == cursorRow)
                            {
                                selectRoleById(Game.enemies[idx].roleId);
                                mode = 1;

                                // This runs after selectRoleById, so it applies to whatever hero
                                // holds once that call returns.
                                hero.setState((byte) 1);
                            }
                        }
                    }
                    return;
                case -4:
                case KEY_NUM6:
                    // The cursor is clamped at the board edges; it never wraps.
                    if (cursorCol < (Game.saveData.getColumns() - 1))
                    {
                        cursorCol++;
                    }
                    else
                    {
                        cursorCol = (Game.saveData.getColumns() - 1);
                    }

                    clearCache();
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

                    System.out.println(new StringBuffer("seletcol:").append(cursorCol).toString());

                    clearCache();
                    return;
                case -2:
                case KEY_NUM8:
                    if (cursorRow < (Game.saveData.getRows() - 1))
                    {
                        cursorRow++;
                    }
                    else
                    {
                        cursorRow = (Game.saveData.getRows() - 1);
                    }

                    clearCache();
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

                    clearCache();
                    return;
                // KEY_NUM7 and KEY_NUM9 are consumed without effect.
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
                    confirming = false;
                    break;
            }
        }
    }

    /**
     * Action menu for the chosen unit, with indices 0 move, 1 attack, 2 skill, 3 item and 4
     * defend. When autoAdvance is set, each option is only allowed in its matching battleState:
     * attack in 2, skill in 3 and item in 4. Move is allowed in any state but 4, and defend is
     * never allowed.
     */
    private void handleActionMenuKey(int keyCode)
    {
        switch (keyCode)
        {
            case -7:
                // Cancelling back to free browsing is only possible outside autoAdvance and only
                // from mode 1.
                if (!autoAdvance && mode == 1)
                {
                    mode = 0;
                    hero.setState((byte) 0);
                    actionResult = 0;
                }

                break;
            case -6:
            case -5:
            case KEY_NUM5:
                System.out.println(new StringBuffer("selctIndex:").append(actionResult).toString());

                switch (actionResult)
                {
                    case 0:
                        if (!autoAdvance)
                        {
                            showRoleMoveRange(hero);
                            mode = 2;
                        }
                        else
                        {
                            if (battleState == 4)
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
                        if (!autoAdvance
                                || (autoAdvance && battleState == 2))
                        {
                            paused2 = false;
                            collectTargets(hero);

                            // Attack opens only if at least one party unit stands on a cell in
                            // range. Points hold the row in x and the column in y.
                            for (int idx = 0; idx < attackCells.size(); idx++)
                            {
                                Point point = (Point) attackCells.elementAt(idx);

                                for (int partyIdx = 0; partyIdx < Game.party.length; partyIdx++)
                                {
                                    if ((Game.party[partyIdx].row == point.x)
                                            && (Game.party[partyIdx].col == point.y))
                                    {
                                        actionResult = 0;
                                        scrollMap(point.x, point.y);
                                        mode = 5;
                                        scrollMap(point.x, point.y);

                                        // Returning here skips the reset and actionMenu.setFrame
                                        // below, so actionResult is zeroed before leaving.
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
                    case 0x02:
                        if (!autoAdvance
                                || (autoAdvance && battleState == 3))
                        {
                            // nextMode records where cancelling the target picker returns to.
                            nextMode = mode;

                            // pageSize is the smaller of the skill count and maxPageSize, e.g. 3
                            // skills with a maximum of 5 gives 3.
                            if (hero.skillIds.length < maxPageSize)
                            {
                                pageSize = (byte) hero.skillIds.length;
                            }
                            else
                            {
                                pageSize = maxPageSize;
                            }

                            // This makes collectTargets use the skill at activeIndex instead of
                            // the base skill.
                            paused2 = true;

                            cursorRow2 = 0;

                            for (int idx = 0; idx < hero.skillIds.length; idx++)
                            {
                                System.out.println(new StringBuffer("skill:").append(hero.skillIds[idx]).toString());
                            }

                            mode = 14;
                        }
                        else
                        {
                            showMessage("不是用技能的时候!", 5);
                        }

                        break;
                    case 3:
                        if (!autoAdvance
                                || (autoAdvance && battleState == 4))
                        {
                            System.out.println("药");

                            // returnState keeps the mode to come back to after the item screen
                            // (mode 13).
                            returnState = mode;

                            mode = 13;

                            refreshLayout();

                            actionResult = 0;
                        }
                        else
                        {
                            showMessage("不是吃药的时候!", 5);
                        }

                        break;
                    case 4:
                        if (!autoAdvance)
                        {
                            actionResult = 0;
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
                // Every confirm resets the highlight to option 0.
                actionResult = 0;
                break;
            case -4:
            case KEY_NUM6:

                // Left and right cycle through 0, 1 and 2. From 3, 4 or 5 they land on 1 (right)
                // or 2 (left).
                if (actionResult == 0)
                {
                    actionResult = 1;
                }
                else if (actionResult == 1)
                {
                    actionResult = 0x02;
                }
                else if (actionResult == 0x02)
                {
                    actionResult = 0;
                }
                else if (actionResult == 3)
                {
                    actionResult = 1;
                }
                else if (actionResult == 4)
                {
                    actionResult = 1;
                }
                else if (actionResult == 5)
                {
                    actionResult = 1;
                }

                break;
            case -3:
            case KEY_NUM4:

                if (actionResult == 0)
                {
                    actionResult = 0x02;
                }
                else if (actionResult == 1)
                {
                    actionResult = 0;
                }
                else if (actionResult == 0x02)
                {
                    actionResult = 1;
                }
                else if (actionResult == 3)
                {
                    actionResult = 0x02;
                }
                else if (actionResult == 4)
                {
                    actionResult = 0x02;
                }
                else if (actionResult == 5)
                {
                    actionResult = 0x02;
                }

                break;
            case -2:
            case KEY_NUM8:

                // Vertically the order runs top row, 4, 3, then the top row again. Re-entering the
                // top row always lands on 0, so the previous column is not kept.
                if (actionResult == 0)
                {
                    actionResult = 4;
                }
                else if (actionResult == 1)
                {
                    actionResult = 4;
                }
                else if (actionResult == 0x02)
                {
                    actionResult = 4;
                }
                else if (actionResult == 3)
                {
                    actionResult = 0;
                }
                else if (actionResult == 4)
                {
                    actionResult = 3;
                }
                else if (actionResult == 5)
                {
                    actionResult = 3;
                }

                break;
            case -1:
            case KEY_NUM2:

                if (actionResult == 0)
                {
                    actionResult = 3;
                }
                else if (actionResult == 1)
                {
                    actionResult = 3;
                }
                else if (actionResult == 0x02)
                {
                    actionResult = 3;
                }
                else if (actionResult == 3)
                {
                    actionResult = 4;
                }
                else if (actionResult == 4)
                {
                    actionResult = 0;
                }
                else if (actionResult == 5)
                {
                    actionResult = 4;
                }

                break;
        }

        actionMenu.setFrame(actionResult);
    }

    /**
     * Handles the move-target cursor (mode 2). effects holds the reachable cells as Point(row,
     * col), and fire only acts when the cursor is on one of them.
     */
    private void handleMoveConfirmKey(int keyCode)
    {
        switch (keyCode)
        {
            case -7:
                mode = 1;
                actionResult = 0;

                return;
            case -5:
            case KEY_NUM5:
                for (int idx = 0; idx < effects.size(); idx++)
                {
                    if ((((Point) effects.elementAt(idx)).x == cursorRow)
                            && (((Point) effects.elementAt(idx)).y == cursorCol))
                    {
                        // The start cell is kept so that cancelling the next menu can put the hero
                        // back.
                        cameraX2 = hero.row;
                        cameraY2 = hero.col;

                        // The path is built from the start cell before startMove runs.
                        globalObjects = findPath(hero.row, hero.col, cursorRow, cursorCol);

                        startMove(hero.roleId, hero.row, hero.col, cursorRow,
                                cursorCol);

                        mode = 3;

                        // Under autoAdvance in battleState 1, a confirmed move sets battleEnded.
                        if (autoAdvance && (battleState == 1))
                        {
                            battleEnded = true;
                        }

                        break;
                    }
                }

                break;
            case -4:
            case KEY_NUM6:

                if (cursorCol < (Game.saveData.getColumns() - 1))
                {
                    cursorCol++;
                }
                else
                {
                    cursorCol = (Game.saveData.getColumns() - 1);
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

                if (cursorRow < (Game.saveData.getRows() - 1))
                {
                    cursorRow++;
                }
                else
                {
                    cursorRow = (Game.saveData.getRows() - 1);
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
     * handleActionMenuKey, but no option is gated by autoAdvance.
     */
    private void handleActionKey(int keyCode)
    {
        switch (keyCode)
        {
            case -7:
                // Undoes the move by putting the hero back on the cell saved in
                // handleMoveConfirmKey. A -1 in either coordinate skips this.
                if ((cameraX2 != -1) && (cameraY2 != -1))
                {
                    hero.setGridPos(cameraX2, cameraY2);
                    setCursor(cameraX2, cameraY2);
                }

                mode = 0;
                actionResult = 0;

                break;
            case -5:
            case KEY_NUM5:
                // Cancelling the attack picker from here returns to mode 4; the skill option
                // overwrites this with the current mode.
                nextMode = 4;

                switch (actionResult)
                {
                    case 0:
                        // Moving is refused because the hero has already moved.
                        showMessage("已经移动过了!", 5);

                        break;
                    case 1:
                        paused2 = false;
                        collectTargets(hero);

                        for (int idx = 0; idx < attackCells.size(); idx++)
                        {
                            Point point = (Point) attackCells.elementAt(idx);

                            for (int partyIdx = 0; partyIdx < Game.party.length; partyIdx++)
                            {
                                if ((Game.party[partyIdx].row == point.x)
                                        && (Game.party[partyIdx].col == point.y))
                                {
                                    actionResult = 0;

                                    scrollMap(point.x, point.y);

                                    mode = 5;

                                    scrollMap(point.x, point.y);

                                    return;
                                }
                            }
                        }

                        showMessage("没有攻击目标!", 5);

                        break;
                    case 0x02:
                        nextMode = mode;

                        for (int idx = 0; idx < hero.skillIds.length; idx++)
                        {
                            System.out.println(new StringBuffer("name:").append(hero.name).append("skill:").append(hero.skillIds[idx]).toString());
                        }

                        if (hero.skillIds.length < maxPageSize)
                        {
                            pageSize = (byte) hero.skillIds.length;
                        }
                        else
                        {
                            pageSize = maxPageSize;
                        }

                        cursorRow2 = 0;

                        mode = 14;

                        break;
                    case 3:
                        System.out.println("药");
                        refreshLayout();
                        returnState = mode;
                        mode = 13;

                        break;
                    case 4:
                        actionResult = 0;
                        mode = 7;

                        hero.setState((byte) 8);

                        break;
                    default:
                        break;
                }

                actionResult = 0;
                actionMenu.setFrame(actionResult);

                break;
            case -4:
            case KEY_NUM6:

                if (actionResult == 0)
                {
                    actionResult = 1;
                }
                else if (actionResult == 1)
                {
                    actionResult = 0x02;
                }
                else if (actionResult == 0x02)
                {
                    actionResult = 0;
                }
                else if (actionResult == 3)
                {
                    actionResult = 1;
                }
                else if (actionResult == 4)
                {
                    actionResult = 1;
                }
                else if (actionResult == 5)
                {
                    actionResult = 1;
                }

                break;
            case -3:
            case KEY_NUM4:

                if (actionResult == 0)
                {
                    actionResult = 0x02;
                }
                else if (actionResult == 1)
                {
                    actionResult = 0;
                }
                else if (actionResult == 0x02)
                {
                    actionResult = 1;
                }
                else if (actionResult == 3)
                {
                    actionResult = 0x02;
                }
                else if (actionResult == 4)
                {
                    actionResult = 0x02;
                }
                else if (actionResult == 5)
                {
                    actionResult = 0x02;
                }

                break;
            case -2:
            case KEY_NUM8:

                if (actionResult == 0)
                {
                    actionResult = 4;
                }
                else if (actionResult == 1)
                {
                    actionResult = 4;
                }
                else if (actionResult == 0x02)
                {
                    actionResult = 4;
                }
                else if (actionResult == 3)
                {
                    actionResult = 0;
                }
                else if (actionResult == 4)
                {
                    actionResult = 3;
                }
                else if (actionResult == 5)
                {
                    actionResult = 3;
                }

                break;
            case -1:
            case KEY_NUM2:

                if (actionResult == 0)
                {
                    actionResult = 3;
                }
                else if (actionResult == 1)
                {
                    actionResult = 3;
                }
                else if (actionResult == 0x02)
                {
                    actionResult = 3;
                }
                else if (actionResult == 3)
                {
                    actionResult = 4;
                }
                else if (actionResult == 4)
                {
                    actionResult = 0;
                }
                else if (actionResult == 5)
                {
                    actionResult = 4;
                }

                break;
        }

        actionMenu.setFrame(actionResult);
    }

    /**
     * Target picker. With busy false it picks a party unit for a plain attack; with busy true it
     * picks for the skill at activeIndex. Either way, fire only acts when the cursor is on a cell
     * in attackCells that also holds a unit.
     */
    private void handleAttackKey(int keyCode)
    {
        System.out.println("attack key!");

        if (!busy)
        {
            switch (keyCode)
            {
                case -7:
                    attackCells.removeAllElements();

                    // nextMode 1 returns to the first action menu with option 0 highlighted; any
                    // other value returns to the post-move menu (mode 4).
                    if (nextMode == 1)
                    {
                        setCursor(hero.row, hero.col);
                        mode = 1;
                        actionResult = 0;
                    }
                    else
                    {
                        setCursor(hero.row, hero.col);
                        mode = 4;
                    }

                    break;
                case -5:
                case KEY_NUM5:
                    for (int idx = 0; idx < attackCells.size(); idx++)
                    {
                        if ((cursorRow == ((Point) attackCells.elementAt(idx)).x)
                                && (cursorCol == ((Point) attackCells.elementAt(idx)).y))
                        {
                            for (int partyIdx = 0; partyIdx < Game.party.length; partyIdx++)
                            {
                                if ((cursorRow == Game.party[partyIdx].row)
                                        && (cursorCol == Game.party[partyIdx].col))
                                {
                                    selectTargetById(Game.party[partyIdx].roleId);

                                    actionResult = 0;

                                    mode = 6;

                                    actionStep = 0;
                                }
                            }
                        }
                    }

                    break;
                case -4:
                case KEY_NUM6:

                    if (cursorCol < (Game.saveData.getColumns() - 1))
                    {
                        cursorCol++;
                    }
                    else
                    {
                        cursorCol = (Game.saveData.getColumns() - 1);
                    }

                    clearCache();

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

                    clearCache();

                    break;
                case -2:
                case KEY_NUM8:

                    if (cursorRow < (Game.saveData.getRows() - 1))
                    {
                        cursorRow++;
                    }
                    else
                    {
                        cursorRow = (Game.saveData.getRows() - 1);
                    }

                    clearCache();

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

                    clearCache();

                    break;
            }
        }
        else
        {
            switch (keyCode)
            {
                case -7:
                    if (nextMode == 1)
                    {
                        setCursor(hero.row, hero.col);
                        mode = 1;
                        actionResult = 0;
                    }
                    else
                    {
                        setCursor(hero.row, hero.col);
                        mode = 4;
                    }

                    // Cancelling a skill target also clears busy, so the next entry is a plain
                    // attack unless busy is set again.
                    busy = false;

                    break;
                case -5:
                case KEY_NUM5:
                    // Skills with targetType 4 aim at Game.enemies; all others aim at Game.party.
                    if (Game.gameData.skills[activeIndex].targetType == 4)
                    {
                        for (int idx = 0; idx < attackCells.size(); idx++)
                        {
                            if ((cursorRow == ((Point) attackCells.elementAt(idx)).x)
                                    && (cursorCol == ((Point) attackCells.elementAt(idx)).y))
                            {
                                for (int partyIdx = 0; partyIdx < Game.enemies.length; partyIdx++)
                                {
                                    if ((cursorRow == Game.enemies[partyIdx].row)
                                            && (cursorCol == Game.enemies[partyIdx].col))
                                    {
                                        specialTarget = Game.enemies[partyIdx];

                                        actionResult = 0;

                                        mode = 6;

                                        actionStep = 0;

                                        if (commandMenu != null)
                                        {
                                            commandMenu = null;
                                        }

                                        // A negative effectId means no effect sprite. Otherwise
                                        // the sprite is placed at the target's pixel position
                                        // minus the map scroll, which is its screen position.
                                        if (Game.gameData.skills[activeIndex].effectId >= 0)
                                        {
                                            commandMenu = UiGraphics.loadSpriteAt("skill",
                                                    Game.gameData.skills[activeIndex].effectId,
                                                    0,
                                                    (Game.enemies[partyIdx].pixelX - Game.saveData.scrollX),
                                                    (Game.enemies[partyIdx].pixelY - Game.saveData.scrollY));

                                            commandMenu.setLoopCount(-1);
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
                                for (int partyIdx = 0; partyIdx < Game.party.length; partyIdx++)
                                {
                                    if ((cursorRow == Game.party[partyIdx].row)
                                            && (cursorCol == Game.party[partyIdx].col))
                                    {
                                        selectTargetById(Game.party[partyIdx].roleId);

                                        actionResult = 0;

                                        mode = 6;

                                        actionStep = 0;

                                        if (commandMenu != null)
                                        {
                                            commandMenu = null;
                                        }

                                        if (Game.gameData.skills[activeIndex].effectId >= 0)
                                        {
                                            commandMenu = UiGraphics.loadSpriteAt("skill",
                                                    Game.gameData.skills[activeIndex].effectId,
                                                    0,
                                                    (Game.party[partyIdx].pixelX - Game.saveData.scrollX),
                                                    (Game.party[partyIdx].pixelY - Game.saveData.scrollY));

                                            commandMenu.setLoopCount(-1);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    break;
                case -4:
                case KEY_NUM6:

                    if (cursorCol < (Game.saveData.getColumns() - 1))
                    {
                        cursorCol++;
                    }
                    else
                    {
                        cursorCol = (Game.saveData.getColumns() - 1);
                    }

                    clearCache();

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

                    clearCache();

                    break;
                case -2:
                case KEY_NUM8:

                    if (cursorRow < (Game.saveData.getRows() - 1))
                    {
                        cursorRow++;
                    }
                    else
                    {
                        cursorRow = (Game.saveData.getRows() - 1);
                    }

                    clearCache();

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

                    clearCache();

                    break;
            }
        }

        actionMenu.setFrame(actionResult);
    }

    /**
     * Tears down the current battle. It drops every unit, resets turn and selection state, then
     * plays scene from 0 and sets state 2.
     */
    private void resetBattle()
    {
        scene.close();


        if (Game.enemies != null)
        {
            for (int idx = 0; idx < Game.enemies.length; idx++)
            {
                // Entries are cleared before the arrays are dropped, so any other holder of the
                // same array also sees null.
                Game.enemies[idx] = null;
            }
        }

        Game.enemies = null;

        if (Game.party != null)
        {
            for (int idx = 0; idx < Game.party.length; idx++)
            {
                Game.party[idx] = null;
            }
        }

        Game.party = null;
        actionResult = 0;
        turnPhase = 0;
        awaitingInput = false;


        deadEnemyPending = false;

        objectiveId = 0;

        // These go back to -1, the starting value most of them are declared with.
        completedObjective = -1;

        hoverIndex = -1;

        lastMenuIndex = -1;

        deadEnemyId = -1;

        deadTaskId = -1;

        scene.play(0);

        state = 2;
    }

    /**
     * Clears the battle flags and closes scene before calling enterState(5, 2).
     */
    private void returnToMenu()
    {
        inBattle = false;
        Game.battleStarted = false;
        turnPhase = 0;

        scene.close();

        enterState(5, 2);
    }

    /**
     * Spreads remaining movement from (row, col) into cells. Each cell keeps the largest cost left
     * on arrival. A cell is only re-entered when a path reaches it with strictly more left, so
     * equal-cost paths stop there. Cells must start below the entry cost or nothing spreads.
     * Example: entering with 3 next to a neighbour that costs 1 gives that neighbour 2, and a
     * neighbour costing 4 is never entered.
     */
    private void floodFillRange(byte[][] cells, int row, int col, int cost,
            int fromDir)
    {
        // Only the upper bounds are checked here; callers keep row and col at 0 or above.
        if ((row >= cells.length) || (col >= cells[0].length))
        {
            return;
        }

        if (cost > cells[row][col])
        {
            // The byte cast means costs must stay within -128..127.
            cells[row][col] = (byte) cost;
        }
        else
        {
            return;
        }

        // fromDir names the side the call came from (1 above, 2 below, 4 left, 8 right), so the
        // step straight back is skipped.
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
            if ((row + 1) < Game.saveData.getRows())
            {
                int downCost;

                // A negative remaining cost stops the spread on this side.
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
            if ((col + 1) < Game.saveData.getColumns())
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
     * Fills attackCells with the board cells in range of the given hero, each as Point(row, col).
     * So x is the row and y the column, which is how every reader of attackCells compares them.
     * The parameter shadows the hero field.
     */
    public final void collectTargets(Hero hero)
    {
        byte[][] mask = null;

        // With paused2 false the range comes from the hero's base skill; with paused2 true it
        // comes from the skill at activeIndex.
        if (!paused2)
        {
            mask = buildRangeMask(Game.gameData.skills[hero.baseSkill].rangeShape, Game.gameData.skills[hero.baseSkill].rangeRadius);
        }
        else if (paused2)
        {
            mask = buildRangeMask(Game.gameData.skills[this.activeIndex].rangeShape, Game.gameData.skills[this.activeIndex].rangeRadius);
        }

        short row = hero.row;
        short col = hero.col;
        short centerRow = row;

        // The list is cleared before the mask check, so an unusable mask leaves no stale targets.
        attackCells.removeAllElements();

        // The mask must be odd on both sides so the hero sits on its exact centre cell.
        if ((mask == null) || ((mask.length % 2) == 0)
                || ((mask[0].length % 2) == 0))
        {
            return;
        }

        // Both loops use mask.length, so the mask is taken as square, and buildRangeMask always
        // returns one. Example: radius 1 gives a 3x3 mask. A hero at (5,5) scans rows and columns
        // 4..6 and reads mask[r - 5 + 1][c - 5 + 1].
        for (int r = centerRow - (mask.length / 2); r <= (centerRow + (mask.length / 2)); r++)
        {
            for (int c = col - (mask.length / 2); c <= (col + (mask.length / 2)); c++)
            {
                // Mask cells that fall off the board are dropped, so a unit at an edge gets fewer
                // targets.
                if ((r >= 0) && (r < Game.saveData.getRows()) && (c >= 0)
                        && (c < Game.saveData.getColumns()))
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
        // The side is 2*radius+1, e.g. radius 2 gives 5x5 with the centre at [2][2]. Radius must
        // be 0 or more; -1 gives a negative size and throws NegativeArraySizeException. Every
        // shape leaves the centre at 0, so the unit's own cell is never a target. Radius 0
        // therefore yields no cells, and an unknown shape yields an all-zero mask.
        byte[][] mask = new byte[(radius << 1) + 1][(radius << 1) + 1];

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

                    // Only the centre row and column are set, giving four straight arms of length
                    // radius.
                    if ((row == radius) || (col == radius))
                    {
                        mask[row][col] = 0x01;
                    }
                }
            }

            return mask;
        }

        if (shape == 0x01)
        {
            for (int row = 0; row < ((radius << 1) + 1); row++)
            {
                for (int col = 0; col < ((radius << 1) + 1); col++)
                {
                    // Marks cells within Manhattan distance radius of the centre. Rows above the
                    // centre widen by one cell each side per row, and rows from the centre down
                    // narrow again. Radius 2: row 0 column 2, row 1 columns 1..3, row 2 columns
                    // 0..4, row 3 columns 1..3, row 4 column 2.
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

        if (shape == 0x02)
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

        if (shape == 0x03)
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

                    // Clearing the four orthogonal neighbours keeps any diagonal ones. With radius
                    // 1 the diamond has no diagonals, so the whole mask ends up empty.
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

        return mask;
    }

}
