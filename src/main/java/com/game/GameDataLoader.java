/*
 * Loads the game's static tables from binary classpath resources under /bin into public array
 * fields. Each loader opens one resource, wraps it in a DataInputStream and reads a two-short
 * header. The second header short gives the record count. It then reads fixed-layout records of
 * big-endian signed shorts and length-prefixed modified-UTF strings, in exactly the order the file
 * stores them. An IOException prints its stack trace and ends reading early, so records already
 * read stay filled and later slots keep their defaults. Each loader closes its resource when done,
 * and the loaders share no state in this class beyond their own fields.
 */
package com.game;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class GameDataLoader {
    /**
     * Value rows of the troop table, indexed [row][column]; it holds one row fewer than the
     * header's row count, and each row is as wide as troopNames.
     */
    public short[][] troopTable;
    /**
     * One name per table column, taken from the file's first row.
     */
    public String[] troopNames;
    /**
     * Hero records in file order, so a unit's array index equals the typeId assigned while
     * loading.
     */
    public Hero[] units;
    /**
     * Enemy records in file order; unlike units, no typeId is assigned to them here.
     */
    public Hero[] enemies;
    public Item2[] items;
    /**
     * One entry per shop, each holding the list of item ids that shop offers.
     */
    public Frame[] shops;
    public Skill[] skills;
    /**
     * One entry per record of roleskills.bin, each holding a count and that many skill ids.
     */
    public TypeInfo[] roleSkills;
    public String[] tasks;
    public String[] helps;
    /**
     * Pages read from insertpage.bin, each with an id, stage, text style, text and return target.
     */
    public HeroData[] insertPages;
    
    public final void loadTroopTable() {
        // A leading slash makes the path absolute from the classpath root rather than relative to
        // this class's package.
        final InputStream resourceAsStream = this.getClass().getResourceAsStream("/bin/bingzhong.bin");
        final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
        try {
            // Unlike the other files, both header shorts are used here: the first sizes the
            // columns and the second the rows, name row included.
            final short cols = dataInputStream.readShort();
            final short rows = dataInputStream.readShort();
            System.out.println("col:" + cols + "row:" + rows);
            // For example a header of cols=3, rows=4 gives 3 names and a 3x3 value table, so 3
            // strings then 9 shorts follow.
            this.troopNames = new String[cols];
            // the first row holds the names, the remaining rows the values
            this.troopTable = new short[rows - 1][cols];
            // Names must be read before any value, since the file stores the name row first and
            // every later read depends on that position.
            for (int i = 0; i < cols; ++i) {
                this.troopNames[i] = dataInputStream.readUTF();
            }
            for (int j = 0; j < this.troopTable.length; ++j) {
                // troopTable[0].length always equals cols, and it is only reached when the table
                // has at least one row, because the outer loop does not run otherwise.
                for (int k = 0; k < this.troopTable[0].length; ++k) {
                    this.troopTable[j][k] = dataInputStream.readShort();
                }
            }
        }
        catch (IOException e) {
            // Reading stops at the failing field; cells not yet read stay 0 and names not yet read
            // stay null.
            e.printStackTrace();
        }
        // Debug dump: names first, then one line per row with each value prefixed by a comma.
        for (int i = 0; i < this.troopNames.length; ++i) {
            System.out.println("bzname:" + this.troopNames[i]);
        }
        for (int row = 0; row < this.troopTable.length; ++row) {
            System.out.println(" ");
            for (int col = 0; col < this.troopTable[0].length; ++col) {
                System.out.print("," + this.troopTable[row][col]);
            }
        }
        try {
            // Closes the underlying resource stream directly; the DataInputStream wrapper holds no
            // separate resource of its own.
            resourceAsStream.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public final void loadHeroes() {
        final InputStream resourceAsStream = this.getClass().getResourceAsStream("/bin/heros.bin");
        final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
        try {
            // The column count is only printed; the row count alone sizes the units array.
            final short cols = dataInputStream.readShort();
            final short rows = dataInputStream.readShort();
            System.out.println("col:" + cols + "row:" + rows);
            // Each row of the file is one hero record, so rows equals the number of units.
            this.units = new Hero[rows];
            for (int i = 0; i < this.units.length; ++i) {
                this.units[i] = new Hero();
                // typeId = the record's index, which saveGame stores and loadGame picks the unit by
                this.units[i].typeId = (short)i;
                // The read calls must follow the file's field order exactly; one read added,
                // dropped or swapped shifts every later field and every later record.
                this.units[i].roleId = dataInputStream.readShort();
                this.units[i].name = dataInputStream.readUTF();
                this.units[i].attack = dataInputStream.readShort();
                this.units[i].defense = dataInputStream.readShort();
                this.units[i].magic = dataInputStream.readShort();
                this.units[i].speed = dataInputStream.readShort();
                this.units[i].maxHp = dataInputStream.readShort();
                this.units[i].maxMp = dataInputStream.readShort();
                // Stored as a short but kept as a byte, so only the low 8 bits survive: a stored
                // 300 would become 44, and values above 127 turn negative.
                this.units[i].moveRange = (byte)dataInputStream.readShort();
                this.units[i].kind = (byte)dataInputStream.readShort();
                System.out.println("name:" + this.units[i].name + "type:" + this.units[i].kind);
                this.units[i].spriteId = (byte)dataInputStream.readShort();
                this.units[i].weapon = dataInputStream.readShort();
                this.units[i].armorId = dataInputStream.readShort();
                this.units[i].critRate = dataInputStream.readShort();
                this.units[i].evasion = dataInputStream.readShort();
                this.units[i].accuracy = dataInputStream.readShort();
                this.units[i].resistance = dataInputStream.readShort();
                this.units[i].luck = dataInputStream.readShort();
                this.units[i].spirit = dataInputStream.readShort();
                // Units start at full health and mana, using the maxima just read.
                this.units[i].hp = this.units[i].maxHp;
                this.units[i].mp = this.units[i].maxMp;
                // Skill loading and the equipment bonus run only after every stat of the record is
                // read, so they see this record's values.
                this.units[i].loadSkills();
                this.units[i].applyEquipBonus();
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        try {
            resourceAsStream.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public final void loadEnemies() {
        final InputStream resourceAsStream = this.getClass().getResourceAsStream("/bin/enemys.bin");
        final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
        try {
            // The first header short, the column count, is read only to move past it.
            dataInputStream.readShort();
            final short count = dataInputStream.readShort();
            this.enemies = new Hero[count];
            for (int i = 0; i < this.enemies.length; ++i) {
                this.enemies[i] = new Hero();
                // The enemy layout differs from the hero layout: after spriteId come exp, gold and
                // rank rather than weapon and armor fields.
                this.enemies[i].roleId = dataInputStream.readShort();
                this.enemies[i].name = dataInputStream.readUTF();
                this.enemies[i].attack = dataInputStream.readShort();
                this.enemies[i].defense = dataInputStream.readShort();
                this.enemies[i].magic = dataInputStream.readShort();
                this.enemies[i].speed = dataInputStream.readShort();
                this.enemies[i].maxHp = dataInputStream.readShort();
                this.enemies[i].maxMp = dataInputStream.readShort();
                this.enemies[i].moveRange = (byte)dataInputStream.readShort();
                this.enemies[i].kind = (byte)dataInputStream.readShort();
                this.enemies[i].spriteId = (byte)dataInputStream.readShort();
                this.enemies[i].exp = dataInputStream.readShort();
                this.enemies[i].gold = dataInputStream.readShort();
                this.enemies[i].rank = (byte)dataInputStream.readShort();
                // This field is read only to keep later fields aligned and is not stored.
                dataInputStream.readShort();
                this.enemies[i].expReward = dataInputStream.readShort();
                this.enemies[i].baseSkill = dataInputStream.readShort();
                this.enemies[i].hp = this.enemies[i].maxHp;
                this.enemies[i].mp = this.enemies[i].maxMp;
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        try {
            resourceAsStream.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public final void loadItems() {
        final InputStream resourceAsStream = this.getClass().getResourceAsStream("/bin/items.bin");
        final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
        try {
            // Column count skipped; only the record count that follows is used.
            dataInputStream.readShort();
            final short count = dataInputStream.readShort();
            this.items = new Item2[count];
            for (int i = 0; i < this.items.length; ++i) {
                this.items[i] = new Item2();
                this.items[i].id = dataInputStream.readShort();
                this.items[i].name = dataInputStream.readUTF();
                this.items[i].kind = (byte)dataInputStream.readShort();
                // Skipped field between kind and price, read only to stay aligned.
                dataInputStream.readShort();
                this.items[i].price = dataInputStream.readShort();
                this.items[i].effect = dataInputStream.readShort();
                this.items[i].power = dataInputStream.readShort();
                this.items[i].hpRestore = dataInputStream.readShort();
                this.items[i].mpRestore = dataInputStream.readShort();
                this.items[i].attackBonus = dataInputStream.readShort();
                this.items[i].defenseBonus = dataInputStream.readShort();
                this.items[i].speedBonus = dataInputStream.readShort();
                this.items[i].duration = dataInputStream.readShort();
                // Each item record ends with a second UTF string, so records vary in byte length
                // and can only be walked in sequence.
                this.items[i].description = dataInputStream.readUTF();
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        try {
            resourceAsStream.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public final void loadShops() {
        final InputStream resourceAsStream = this.getClass().getResourceAsStream("/bin/shopdatas.bin");
        final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
        try {
            // Column count skipped; the next short is the number of shops.
            dataInputStream.readShort();
            final short count = dataInputStream.readShort();
            this.shops = new Frame[count];
            for (int i = 0; i < this.shops.length; ++i) {
                this.shops[i] = new Frame();
                // The leading short of each shop record is skipped. itemCount then holds the entry
                // count, and exactly that many shorts follow.
                dataInputStream.readShort();
                this.shops[i].itemCount = dataInputStream.readShort();
                // A count of zero yields an empty id array, and no further shorts are read for
                // that shop.
                this.shops[i].itemIds = new int[this.shops[i].itemCount];
                for (int j = 0; j < this.shops[i].itemCount; ++j) {
                    this.shops[i].itemIds[j] = dataInputStream.readShort();
                }
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        try {
            resourceAsStream.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public final void loadSkills() {
        final InputStream resourceAsStream = this.getClass().getResourceAsStream("/bin/skills.bin");
        final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
        try {
            // Column count skipped before the skill count.
            dataInputStream.readShort();
            final short count = dataInputStream.readShort();
            this.skills = new Skill[count];
            System.out.println("row:" + count);
            for (int i = 0; i < this.skills.length; ++i) {
                this.skills[i] = new Skill();
                // The record's leading short is discarded, so a skill is known only by its
                // position in the skills array.
                dataInputStream.readShort();
                this.skills[i].name = dataInputStream.readUTF();
                this.skills[i].rangeShape = dataInputStream.readShort();
                this.skills[i].target = dataInputStream.readShort();
                this.skills[i].power = dataInputStream.readShort();
                this.skills[i].rangeRadius = dataInputStream.readShort();
                this.skills[i].mpCost = dataInputStream.readShort();
                this.skills[i].area = dataInputStream.readShort();
                this.skills[i].element = dataInputStream.readShort();
                // Skipped field between element and hitRate, read only to keep alignment.
                dataInputStream.readShort();
                this.skills[i].hitRate = dataInputStream.readShort();
                this.skills[i].effectId = dataInputStream.readShort();
                this.skills[i].description = dataInputStream.readUTF();
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        try {
            resourceAsStream.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public final void loadRoleSkills() {
        final InputStream resourceAsStream = this.getClass().getResourceAsStream("/bin/roleskills.bin");
        final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
        try {
            // Column count skipped; the next short is the number of role records.
            dataInputStream.readShort();
            final short count = dataInputStream.readShort();
            this.roleSkills = new TypeInfo[count];
            for (int i = 0; i < this.roleSkills.length; ++i) {
                this.roleSkills[i] = new TypeInfo();
                // The first three shorts of each record are skipped. skillCount then holds the number of
                // skill ids that follow, not an identifier.
                dataInputStream.readShort();
                dataInputStream.readShort();
                dataInputStream.readShort();
                this.roleSkills[i].skillCount = dataInputStream.readShort();
                // The id array is sized before the ids are read, so skillCount must match exactly
                // how many shorts the file stores for this record.
                this.roleSkills[i].skillIds = new int[this.roleSkills[i].skillCount];
                System.out.println("num:" + this.roleSkills[i].skillCount);
                for (int j = 0; j < this.roleSkills[i].skillCount; ++j) {
                    this.roleSkills[i].skillIds[j] = dataInputStream.readShort();
                    System.out.print(" " + this.roleSkills[i].skillIds[j]);
                }
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        try {
            resourceAsStream.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public final void loadTasks() {
        final InputStream resourceAsStream = this.getClass().getResourceAsStream("/bin/tasks.bin");
        final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
        try {
            // Each task record is a single UTF string, with no numeric fields.
            dataInputStream.readShort();
            final short count = dataInputStream.readShort();
            this.tasks = new String[count];
            System.out.println("row:" + count);
            for (int i = 0; i < this.tasks.length; ++i) {
                this.tasks[i] = dataInputStream.readUTF();
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        try {
            resourceAsStream.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public final void loadHelps() {
        final InputStream resourceAsStream = this.getClass().getResourceAsStream("/bin/helps.bin");
        final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
        try {
            // Same layout as tasks.bin: a skipped column count, a record count, then one UTF
            // string per record.
            dataInputStream.readShort();
            final short count = dataInputStream.readShort();
            this.helps = new String[count];
            System.out.println("row:" + count);
            for (int i = 0; i < this.helps.length; ++i) {
                this.helps[i] = dataInputStream.readUTF();
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        try {
            resourceAsStream.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public final void loadInsertPages() {
        final InputStream resourceAsStream = this.getClass().getResourceAsStream("/bin/insertpage.bin");
        final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
        try {
            // Column count skipped before the page count.
            dataInputStream.readShort();
            final short count = dataInputStream.readShort();
            this.insertPages = new HeroData[count];
            for (int i = 0; i < this.insertPages.length; ++i) {
                this.insertPages[i] = new HeroData();
                // The fields are id, stage, textStyle, text and returnTarget, in that file order. Note
                // that stage is read before textStyle.
                this.insertPages[i].id = dataInputStream.readShort();
                this.insertPages[i].stage = dataInputStream.readShort();
                this.insertPages[i].textStyle = dataInputStream.readShort();
                this.insertPages[i].text = dataInputStream.readUTF();
                // returnTarget is the last field, so the next record starts right after it.
                this.insertPages[i].returnTarget = dataInputStream.readShort();
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        try {
            resourceAsStream.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
