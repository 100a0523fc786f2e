package com.game;

import javax.microedition.lcdui.Graphics;

public final class EnemyAi {
    private byte state;
    private short bestScore;
    private short bestX;
    private short bestY;
    private byte minDistance;
    private byte attackCount;
    
    public EnemyAi() {
        this.state = 0;
        this.bestScore = -1000;
        this.minDistance = 100;
        this.attackCount = 0;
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
                for (int i = 0; i < b.effects.size(); ++i) {
                    Battle.drawHighlight(g, ((Point) b.effects.elementAt(i)).x, ((Point) b.effects.elementAt(i)).y);
                }
                return;
            }
            case 2: {
                g.setColor(0xFF4040);
                for (int i = 0; i < b.attackCells.size(); ++i) {
                    Battle.drawMarker(g, ((Point) b.attackCells.elementAt(i)).x, ((Point) b.attackCells.elementAt(i)).y);
                }
                return;
            }
        }
    }
    
    public final void takeTurn(final int enemyIndex, final Battle b) {
        switch(this.state) {
            case 0: { // pick the reachable cell with the highest score
                b.paused2 = false;
                b.showRoleMoveRange(b.ens);
                if (Battle.isNearAnyUnit(b.ens, Game.maxHeroes) || Game.bossDefeated) {
                    this.bestScore = -1000;
                    this.minDistance = 100;
                    this.attackCount = 0;
                    // A unit with no free cell in reach (hemmed in) stays on its own cell.
                    this.bestX = b.ens.row;
                    this.bestY = b.ens.col;
                    for (int i = 0; i < b.effects.size(); ++i) {
                        // A cell must score strictly more than the current best to replace it, so
                        // the first cell in moveRanges wins ties. If no cell beats -1000, bestX
                        // and bestY keep whatever they held before.
                        final short score = this.scoreMove(b, enemyIndex, ((Point) b.effects.elementAt(i)).x, ((Point) b.effects.elementAt(i)).y);
                        if (score > this.bestScore) {
                            this.bestScore = score;
                            this.bestX = ((Point) b.effects.elementAt(i)).x;
                            this.bestY = ((Point) b.effects.elementAt(i)).y;
                        }
                    }
                }else {
                    this.bestX = b.ens.row;
                    this.bestY = b.ens.col;
                }
                b.startMove(enemyIndex, b.ens.row, b.ens.col, this.bestX, this.bestY);
                this.state = 1;
                return;
            }
            case 1: {
                b.ens.updateMove();
                // The state stays at 1, and takeTurn is called again each tick, until the movement
                // animation finishes.
                if (!b.ens.moving) {
                    Battle.scrollMap(b.ens.col * Game.cellSize, b.ens.row * Game.tileSize);
                    this.state = 2;
                    b.collectTargets(Battle.findTargetById(enemyIndex));
                    return;
                }
                break;
            }
            case 2: {
                for (int i = 0; i < b.attackCells.size(); ++i) {
                    for (int j = 0; j < Game.enemies.length; ++j) {
                        // The inner break only leaves the loop over enemies. The outer loop keeps
                        // scanning attackRanges, so several cells can each trigger a hit.
                        if (!Game.enemies[j].dying && ((Point) b.attackCells.elementAt(i)).x == Game.enemies[j].row && ((Point) b.attackCells.elementAt(i)).y == Game.enemies[j].col) {
                            System.out.println(new StringBuffer("\u4e3b\u89d2").append(j).append("\u53d7\u5230\u653b\u51fb").toString());
                            b.selectRoleById(Game.enemies[j].roleId);
                            b.selectTargetById(enemyIndex);
                            Battle.mode = 6;
                            break;
                        }
                    }
                }
                // This runs whether or not anything was hit. Resetting the state to 0 readies the
                // next takeTurn call for another unit.
                b.ens.acted = true;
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
    
    // Rates a candidate cell: reachable targets, threats, nearness to enemies, allies and terrain.
    private short scoreMove(final Battle battle, final int enemyIndex, final short x, final short y) {
        short score = 0;
        // The break stops the count after the first attackable enemy, so a cell scores at most 20
        // from this loop.
        for (int i = 0; i < Game.enemies.length; ++i) {
            if (!Game.enemies[i].dying && battle.canMoveTo(x, y, enemyIndex, Game.enemies[i].roleId)) {
                score += 20;
                break;
            }
        }
        for (int j = 0; j < Game.enemies.length; ++j) {
            if (!Game.enemies[j].dying && battle.isCellReachable(x, y, Game.enemies[j].roleId)) {
                score -= 3;
            }
        }
        for (int k = 0; k < Game.enemies.length; ++k) {
            // minDistance and attackCount are fields that are reset once per turn, not once per
            // cell. A cell only earns this bonus by beating the closest distance seen so far
            // across all earlier candidates. Each such improvement is worth one more than the
            // last: 3, then 4, then 5.
            if (!Game.enemies[k].dying && Game.enemies[k].state != 7 && manhattanDistance(x, y, Game.enemies[k].row, Game.enemies[k].col) < this.minDistance) {
                // The cast to byte holds as long as the grid distance stays below 128.
                this.minDistance = (byte)manhattanDistance(x, y, Game.enemies[k].row, Game.enemies[k].col);
                score += (short)(3 + this.attackCount);
                ++this.attackCount;
            }
        }
        if (battle.ens.hp >= battle.ens.maxHp * 75 / 100 && battle.ens.hp >= battle.ens.maxHp * 50 / 100) {
            final Hero currentHero = battle.ens;
            currentHero.getClass();
        }
        for (int l = 0; l < Game.party.length; ++l) {
            if (Game.party[l] != battle.ens) {
                // The nearer the candidate (x, y) is to an ally, the more it scores.
                if (manhattanDistance(x, y, Game.party[l].row, Game.party[l].col) < 2) {
                    score += 3;
                }else if (manhattanDistance(x, y, Game.party[l].row, Game.party[l].col) < 5) {
                    score += 2;
                }else if (manhattanDistance(x, y, Game.party[l].row, Game.party[l].col) < 10) {
                    ++score;
                }
            }
        }
        // Terrain only counts when initialFace is 1. Any other facing scores the cell without
        // terrain.
        if (Battle.findTargetById(enemyIndex).initialFace == 1) {
            switch (Battle.findTargetById(enemyIndex).kind) {
                case 0: {
                    switch (Game.saveData.getTerrain(x, y)) {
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
                    switch (Game.saveData.getTerrain(x, y)) {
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
                    switch (Game.saveData.getTerrain(x, y)) {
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
