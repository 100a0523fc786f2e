package com.game;

import javax.microedition.lcdui.Graphics;

public final class EnemyAi {
    private byte state;
    private short bestScore;
    private short bestRow;
    private short bestCol;
    private byte minDistance;
    private byte closerCount;
    
    public EnemyAi() {
        this.state = 0;
        this.bestScore = -1000;
        this.minDistance = 100;
        this.closerCount = 0;
        this.state = 0;
    }
    
    /**
     * Draws the move range while moving and the attack range while attacking.
     * @param g graphics to draw on
     * @param b current battle
     */
    public final void drawRanges(Graphics g, Battle b) {
        // The state follows the takeTurn state. When it is 0 (choosing), nothing is drawn.
        switch(this.state) {
            case 1: {
                g.setColor(0, 0, 0);
                for (int i = 0; i < b.moveCells.size(); ++i) {
                    Battle.drawMoveCell(g, ((Point) b.moveCells.elementAt(i)).x, ((Point) b.moveCells.elementAt(i)).y);
                }
                return;
            }
            case 2: {
                g.setColor(0xFF4040);
                for (int i = 0; i < b.attackCells.size(); ++i) {
                    Battle.drawAttackCell(g, ((Point) b.attackCells.elementAt(i)).x, ((Point) b.attackCells.elementAt(i)).y);
                }
                return;
            }
        }
    }
    
    public final void takeTurn(final int foeId, final Battle b) {
        switch(this.state) {
            case 0: { // pick the reachable cell with the highest score
                b.useSkillRange = false;
                b.showRoleMoveRange(b.enemy);
                if (Battle.isNearAnyHero(b.enemy, Game.alertRange) || Game.foesAlwaysAct) {
                    this.bestScore = -1000;
                    this.minDistance = 100;
                    this.closerCount = 0;
                    // A unit with no free cell in reach (hemmed in) stays on its own cell.
                    this.bestRow = b.enemy.row;
                    this.bestCol = b.enemy.col;
                    for (int i = 0; i < b.moveCells.size(); ++i) {
                        // A cell must score strictly more than the current best to replace it, so
                        // the first cell in moveCells wins ties. If no cell beats -1000, bestRow
                        // and bestCol keep whatever they held before.
                        final short score = this.scoreMove(b, foeId, ((Point) b.moveCells.elementAt(i)).x, ((Point) b.moveCells.elementAt(i)).y);
                        if (score > this.bestScore) {
                            this.bestScore = score;
                            this.bestRow = ((Point) b.moveCells.elementAt(i)).x;
                            this.bestCol = ((Point) b.moveCells.elementAt(i)).y;
                        }
                    }
                }else {
                    this.bestRow = b.enemy.row;
                    this.bestCol = b.enemy.col;
                }
                b.startMove(foeId, b.enemy.row, b.enemy.col, this.bestRow, this.bestCol);
                this.state = 1;
                return;
            }
            case 1: {
                b.enemy.updateMove();
                // The state stays at 1, and takeTurn is called again each tick, until the movement
                // animation finishes.
                if (!b.enemy.moving) {
                    Battle.scrollMap(b.enemy.col * Game.tileHeight, b.enemy.row * Game.tileWidth);
                    this.state = 2;
                    b.collectTargets(Battle.findTargetById(foeId));
                    return;
                }
                break;
            }
            case 2: {
                for (int i = 0; i < b.attackCells.size(); ++i) {
                    for (int j = 0; j < Game.heroes.length; ++j) {
                        // The inner break only leaves the loop over heroes. The outer loop keeps
                        // scanning attackCells, so several cells can each trigger a hit.
                        if (!Game.heroes[j].dying && ((Point) b.attackCells.elementAt(i)).x == Game.heroes[j].row && ((Point) b.attackCells.elementAt(i)).y == Game.heroes[j].col) {
                            System.out.println("\u4e3b\u89d2" + j + "\u53d7\u5230\u653b\u51fb");
                            b.selectRoleById(Game.heroes[j].roleId);
                            b.selectTargetById(foeId);
                            Battle.mode = 6;
                            break;
                        }
                    }
                }
                // This runs whether or not anything was hit. Resetting the state to 0 readies the
                // next takeTurn call for another unit.
                b.enemy.acted = true;
                this.state = 0;
                b.advanceTurn();
                break;
            }
        }
    }
    
    /**
     * This is the grid step count. For example, (2,3) to (5,1) gives 3 + 2 = 5.
     */
    private static int manhattanDistance(final int x1, final int y1, final int x2, final int y2) {
        return Math.abs(x1 - x2) + Math.abs(y1 - y2);
    }
    
    // Rates a candidate cell: reachable targets, threats, nearness to heroes, allies and terrain.
    private short scoreMove(final Battle battle, final int foeId, final short row, final short col) {
        short score = 0;
        // The break stops the count after the first attackable hero, so a cell scores at most 20
        // from this loop.
        for (int i = 0; i < Game.heroes.length; ++i) {
            if (!Game.heroes[i].dying && battle.canAttackFrom(row, col, foeId, Game.heroes[i].roleId)) {
                score += 20;
                break;
            }
        }
        for (int j = 0; j < Game.heroes.length; ++j) {
            if (!Game.heroes[j].dying && battle.isInAttackRangeOf(row, col, Game.heroes[j].roleId)) {
                score -= 3;
            }
        }
        for (int k = 0; k < Game.heroes.length; ++k) {
            // minDistance and closerCount are fields that are reset once per turn, not once per
            // cell. A cell only earns this bonus by beating the closest distance seen so far
            // across all earlier candidates. Each such improvement is worth one more than the
            // last: 3, then 4, then 5.
            if (!Game.heroes[k].dying && Game.heroes[k].state != 7 && manhattanDistance(row, col, Game.heroes[k].row, Game.heroes[k].col) < this.minDistance) {
                // The cast to byte holds as long as the grid distance stays below 128.
                this.minDistance = (byte)manhattanDistance(row, col, Game.heroes[k].row, Game.heroes[k].col);
                score += 3 + this.closerCount;
                ++this.closerCount;
            }
        }
        if (battle.enemy.hp >= battle.enemy.maxHp * 75 / 100 && battle.enemy.hp >= battle.enemy.maxHp * 50 / 100) {
            battle.enemy.getClass();
        }
        for (int l = 0; l < Game.foes.length; ++l) {
            if (Game.foes[l] != battle.enemy) {
                // The nearer the candidate (row, col) is to an ally, the more it scores.
                if (manhattanDistance(row, col, Game.foes[l].row, Game.foes[l].col) < 2) {
                    score += 3;
                }else if (manhattanDistance(row, col, Game.foes[l].row, Game.foes[l].col) < 5) {
                    score += 2;
                }else if (manhattanDistance(row, col, Game.foes[l].row, Game.foes[l].col) < 10) {
                    ++score;
                }
            }
        }
        // Terrain only counts when initialFace is 1. Any other facing scores the cell without
        // terrain.
        if (Battle.findTargetById(foeId).initialFace == 1) {
            switch (Battle.findTargetById(foeId).kind) {
                case 0: {
                    switch (Game.map.getTerrain(row, col)) {
                        case 1: {
                            // Each case adjusts the score by the terrain code under the candidate
                            // cell, and the weights differ per kind. Codes outside 1 to 4 leave
                            // the score unchanged.
                            --score;
                            break;
                        }
                        case 2: {
                            score += 2;
                            break;
                        }
                        case 3: {
                            score -= 2;
                            break;
                        }
                        case 4: {
                            score += 2;
                            break;
                        }
                    }
                    break;
                }
                case 1: {
                    switch (Game.map.getTerrain(row, col)) {
                        case 1: {
                            ++score;
                            break;
                        }
                        case 2: {
                            score += 2;
                            break;
                        }
                        case 3: {
                            score -= 2;
                            break;
                        }
                        case 4: {
                            --score;
                            break;
                        }
                    }
                    break;
                }
                case 2: {
                    switch (Game.map.getTerrain(row, col)) {
                        case 1: {
                            score += 2;
                            break;
                        }
                        case 2: {
                            score -= 2;
                            break;
                        }
                        case 3: {
                            score -= 2;
                            break;
                        }
                        case 4: {
                            score -= 2;
                            break;
                        }
                    }
                    break;
                }
            }
        }
        return score;
    }
}
