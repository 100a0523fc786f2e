package com.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import unnamed.Animator;

/**
 * A unit on either side: a hero of heros.bin or a foe copied from enemys.bin. It carries its
 * stats, equipment and skills, walks the map cell by cell and draws itself through its sprite.
 */
public final class Hero extends Actor {
    // pixels walked per frame
    private static final int WALK_STEP = 4;
    // frames a number stays over the unit, and frames of the exit (death) animation
    private static final int NUMBER_FRAMES = 10;
    private static final int EXIT_FRAMES = 10;
    // the last rank, the size of Battle's title list
    private static final int MAX_RANK = 12;

    public short roleId;
    public String name;
    public short attack;
    public short defense;
    public short magic;
    public short speed;
    public short spirit;
    public short hp;
    public short maxHp;
    public short mp;
    public short maxMp;
    // move points
    public byte moveRange;
    // troop type
    public byte kind;
    public byte spriteId;
    public short exp;
    public short gold;
    public short critRate;
    public short evasion;
    public short accuracy;
    public short resistance;
    public short luck;
    public short expReward;
    // skill whose range is the unit's attack range
    public short baseSkill;
    // title index, and the stage the unit has reached
    public short rank;
    public short level;
    // index into gameData.units (saved with the roster)
    public short typeId;
    public int[] skillIds;
    // equipped item ids
    public short weapon;
    public short armorId;

    public short row;
    public short col;
    public short startRow;
    public short startCol;
    public byte state;
    public byte initialFace;
    public int frozenTurns;
    public boolean acted;
    public boolean healed;
    public boolean dying;
    public boolean exiting;
    public boolean moving;
    // a number is shown over the unit
    public boolean showingNumber;

    public Animator sprite;

    // 0 up, 1 down, 2 left, 3 right
    private byte facing = 1;
    private int pathIndex;
    private short targetRow;
    private short targetCol;
    private int numberValue;
    private byte numberKind;
    private int numberTimer;
    private int exitTimer;

    public Hero() {
    }

    /**
     * A new unit made from a template. side 1 is a foe, whose attack, defense and maxHp rise by
     * Game.difficultyBonus percent.
     */
    public Hero(Hero template, int side) {
        roleId = template.roleId;
        name = template.name;
        attack = template.attack;
        defense = template.defense;
        magic = template.magic;
        speed = template.speed;
        spirit = template.spirit;
        maxHp = template.maxHp;
        maxMp = template.maxMp;
        moveRange = template.moveRange;
        kind = template.kind;
        spriteId = template.spriteId;
        exp = template.exp;
        gold = template.gold;
        critRate = template.critRate;
        evasion = template.evasion;
        accuracy = template.accuracy;
        resistance = template.resistance;
        luck = template.luck;
        expReward = template.expReward;
        baseSkill = template.baseSkill;
        rank = template.rank;
        level = template.level;
        typeId = template.typeId;
        skillIds = template.skillIds;
        weapon = template.weapon;
        armorId = template.armorId;
        initialFace = template.initialFace;
        if (side == 1) {
            attack += attack * Game.difficultyBonus / 100;
            defense += defense * Game.difficultyBonus / 100;
            maxHp += maxHp * Game.difficultyBonus / 100;
        }
        hp = maxHp;
        mp = maxMp;
    }

    public final void setState(byte state) {
        this.state = state;
    }

    /** Loads the unit's sprite, starting with the given action (1 = standing, facing down). */
    public final void initAnimation(int action) {
        sprite = UiGraphics.loadSprite("unit", spriteId, action);
        // Actions 0..3 stand, 4..7 walk and 8..11 attack in the four directions, so action & 3 is
        // the direction: action 9 faces down.
        facing = (byte) (action & 3);
    }

    /** Puts the unit on a cell. */
    public final void setPixelPos(short row, short col) {
        this.row = row;
        this.col = col;
        // x, y is the cell's top-left corner; draw moves the sprite to the middle of the cell's
        // bottom edge.
        x = (short) (col * Game.tileWidth);
        y = (short) (row * Game.tileHeight);
    }

    /** Starts the walk along Battle.movePath, the path findPath built, to (row, col). */
    public final void startMove(int row, int col) {
        // row and col keep the old cell until the walk reaches each path cell.
        targetRow = (short) row;
        targetCol = (short) col;
        pathIndex = 0;
        moving = true;
    }

    /**
     * One frame of the walk. The path's cells are walked in order; at its end the unit stands on
     * the target and a player move (mode 3) goes on to the post-move menu (mode 4).
     */
    public final void updateMove() {
        if (!moving) {
            return;
        }
        Vector path = Battle.movePath;
        // walkTo returns true only on the frame after the unit has arrived, so each path cell
        // costs one extra frame.
        if (pathIndex < path.size()) {
            Point cell = (Point) path.elementAt(pathIndex);
            if (walkTo(cell.x, cell.y)) {
                pathIndex++;
            }
            return;
        }
        // The unit ends on the target cell even when the path is empty.
        row = targetRow;
        col = targetCol;
        moving = false;
        // Turns the walk animation back into the standing one for the same direction.
        face(facing);
        if (Battle.mode == 3) {
            Battle.mode = 4;
        }
    }

    /**
     * A scripted step, called every frame until the unit stands on (row, col): it walks there
     * (columns first), turns to facing and releases the script.
     */
    public final void stepAuto(int row, int col, byte facing) {
        if (walkTo(row, col)) {
            face(facing);
            ScriptRunner.commandDone = true;
        }
    }

    // Moves one step toward the cell; true once the unit stands on it.
    private boolean walkTo(int row, int col) {
        // Columns first, then rows. The 4-pixel step is clamped to the target so it never
        // overshoots: a 16-pixel tile takes 4 moving frames.
        int tx = col * Game.tileWidth;
        int ty = row * Game.tileHeight;
        byte dir;
        if (x != tx) {
            dir = (byte) (tx < x ? 2 : 3);
            x = (short) (tx < x ? Math.max(tx, x - WALK_STEP) : Math.min(tx, x + WALK_STEP));
        } else if (y != ty) {
            dir = (byte) (ty < y ? 0 : 1);
            y = (short) (ty < y ? Math.max(ty, y - WALK_STEP) : Math.min(ty, y + WALK_STEP));
        } else {
            this.row = (short) row;
            this.col = (short) col;
            return true;
        }
        // The walk animation restarts only when the direction or the action changes, so its cycle
        // is not reset every frame.
        if (sprite != null && (dir != facing || sprite.getAction() != 4 + dir)) {
            sprite.setAction(4 + dir);
        }
        facing = dir;
        return false;
    }

    // Stands facing f.
    private void face(int f) {
        facing = (byte) f;
        if (sprite != null) {
            sprite.setAction(f);
        }
    }

    /** Turns toward the pixel position (x, y), sideways first, and starts the attack animation. */
    public final void faceTowards(int x, int y) {
        // Sideways wins: a target both left of and above the unit makes it face left.
        if (x < this.x) {
            facing = 2;
        } else if (x > this.x) {
            facing = 3;
        } else if (y < this.y) {
            facing = 0;
        } else {
            facing = 1;
        }
        if (sprite != null) {
            sprite.setAction(8 + facing);
        }
    }

    /**
     * A strike at target: attack less the target's defense, at least 1, halved for a counter
     * (counter != 0). The weapon's bonus is already part of attack (equip).
     */
    public final void attack(int weapon, Hero target, int counter) {
        // Attack 30 against defense 25 does 5 damage, or 2 as a counter. Attack 10 against defense
        // 20 does 1, and 1 as a counter too.
        int damage = attack - target.defense;
        if (damage < 1) {
            damage = 1;
        }
        if (counter != 0) {
            damage = Math.max(1, damage / 2);
        }
        target.hp -= damage;
        // A foe at 0 HP is taken off the map at once (Battle.removeDeadTargets) and never drawn
        // again, so it gets no number that would keep it animating.
        if (target.hp > 0) {
            target.showEffect(damage, (byte) 0);
        }
    }

    /**
     * The effect of skill on target: a skill for the own side (target 4) heals power + magic, any
     * other does power + magic less the target's spirit, at least 1. Battle takes the MP cost.
     */
    public final void castSkill(int skill, Hero target, int unused) {
        Skill s = Game.gameData.skills[skill];
        int amount = s.power + magic;
        if (s.target == 4) {
            // Healing stops at maxHp, but the number shows the full amount.
            target.hp = (short) Math.min(target.maxHp, target.hp + amount);
            target.showEffect(amount, (byte) 1);
            return;
        }
        // Power 20 plus magic 10 against spirit 12 does 18.
        amount -= target.spirit;
        if (amount < 1) {
            amount = 1;
        }
        target.hp -= amount;
        target.showEffect(amount, (byte) 0);
    }

    /** Shows a number over the unit for a few frames: kind 1 a gain (green), 0 a loss (red). */
    public final void showEffect(int value, byte kind) {
        numberValue = value;
        numberKind = kind;
        numberTimer = 0;
        showingNumber = true;
    }

    /**
     * Starts the exit animation of a unit at 0 HP; once it ends the dying unit is not drawn. A
     * foe's gold (heroes carry none) goes to the score once.
     */
    public final void die() {
        exiting = true;
        exitTimer = EXIT_FRAMES;
        // gold is cleared, so a second call adds nothing to the score.
        Game.gold += gold;
        gold = 0;
    }

    /** Puts on item itemId as weapon (kinds 0..4) or armour (5..7), in place of the old one. */
    public final void equip(int itemId) {
        Item2[] items = Game.gameData.items;
        // The old item's bonus comes off first. weapon and armorId must always be valid indexes
        // into items, because they are read without a check.
        if (items[itemId].kind < 5) {
            addBonus(items[weapon], -1);
            weapon = (short) itemId;
        } else {
            addBonus(items[armorId], -1);
            armorId = (short) itemId;
        }
        addBonus(items[itemId], 1);
    }

    /** Adds the bonuses of the weapon and armour worn. */
    public final void applyEquipBonus() {
        // Call this once on stats that do not yet hold the bonus. equip assumes the bonus is
        // already in, and a second call doubles it.
        addBonus(Game.gameData.items[weapon], 1);
        addBonus(Game.gameData.items[armorId], 1);
    }

    private void addBonus(Item2 item, int sign) {
        attack += sign * item.attackBonus;
        defense += sign * item.defenseBonus;
        speed += sign * item.speedBonus;
    }

    /** The skills of the hero's roleskills.bin record. */
    public final void loadSkills() {
        // roleSkills is indexed by roleId, not typeId.
        skillIds = Game.gameData.roleSkills[roleId].skillIds;
    }

    /** Adds the gains of every rank up to the unit's rank to its stats. */
    public final void applyLevelBonus() {
        grow(rank);
    }

    /**
     * After a stage: the rank follows the level (up to the last title), the stats gain the ranks
     * risen, and the unit is whole again.
     */
    public final void refreshStats() {
        // Level 5 at rank 3 gains 2 ranks, which adds 20 maxHp. Any level above 12 counts as rank
        // 12.
        int newRank = Math.min(level, MAX_RANK);
        grow(newRank - rank);
        rank = (short) newRank;
        hp = maxHp;
        mp = maxMp;
        dying = false;
        exiting = false;
    }

    private void grow(int ranks) {
        // Each rank adds 10 maxHp, 2 maxMp, 2 attack, 1 defense and 1 magic, so rank 3 adds 30
        // maxHp.
        maxHp += ranks * 10;
        maxMp += ranks * 2;
        attack += ranks * 2;
        defense += ranks;
        magic += ranks;
    }

    public final void draw(Graphics g, short viewX, short viewY) {
        // A dying unit whose exit has ended is no longer drawn.
        if (sprite == null || (dying && !exiting)) {
            return;
        }
        int sx = x + Game.tileWidth / 2 - viewX;
        int sy = y + Game.tileHeight - viewY;
        boolean visible = true;
        if (exiting) {
            // blinks until the exit ends
            visible = (exitTimer & 1) == 0;
            if (--exitTimer <= 0) {
                exiting = false;
            }
        }
        if (visible) {
            sprite.setPosition(sx, sy);
            sprite.paint(g);
        }
        // The animation goes on during the hidden blink frames too.
        sprite.update();
        if (showingNumber) {
            g.setFont(Game.smallFont);
            g.setColor(numberKind == 1 ? 0x00ff00 : 0xff0000);
            // The number starts at the top of the cell and rises 2 pixels a frame, ending 18
            // pixels up after 10 frames.
            g.drawString((numberKind == 1 ? "+" : "-") + numberValue, sx, y - viewY - numberTimer * 2,
                    Graphics.HCENTER | Graphics.BOTTOM);
            if (++numberTimer >= NUMBER_FRAMES) {
                showingNumber = false;
            }
        }
    }
}
