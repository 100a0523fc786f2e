package com.game;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import unnamed.Animator;
import unnamed.MapEvent;
import unnamed.TileMap;

/**
 * The static game state shared by Battle, DialogBox, EnemyAi, LogoScreen, ScriptRunner, UiGraphics
 * and TileMap.
 */
public final class Game {
    // logical canvas and physical screen; paint centres the canvas on the screen
    public static int canvasWidth = 240;
    public static int canvasHeight = 320;
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    // UiGraphics reads this in its static initialiser, so it is set here and not in init()
    public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    // milliseconds per frame of the game loop
    public static int frameMillis = 70;

    // the battle map; TileMap writes the tile width and height when it loads
    public static TileMap map;
    /**
     * Zero until a map is loaded, so setPixelPos called earlier puts every unit at pixel 0, 0.
     */
    public static byte tileWidth;
    public static byte tileHeight;
    // move and attack cell markers
    public static Image moveCellImage;
    public static Image attackCellImage;
    // spawn effect drawn where a script places a unit
    public static Animator effectAnimator;

    public static GameDataLoader gameData;
    // the player's heroes
    public static Hero[] heroes;
    // the foes
    public static Hero[] foes;
    // heroes in the camp at the start: gameData.units[0 .. startingHeroCount - 1]
    public static int startingHeroCount = 3;
    // a foe acts only when a hero is fewer than this many cells away (unless foesAlwaysAct)
    public static int alertRange = 6;
    public static boolean foesAlwaysAct;
    public static int moveMode;

    // bag: item ids, -1 = empty
    public static byte[] bag;
    // shop currency
    public static short money;
    // score
    public static short gold;

    public static RecordStore recordStore;
    public static String gameTag = "gamedata";
    // the one-time unlock flag kept in record 2; init() leaves it as loaded
    public static boolean gameOver;
    /**
     * The chosen difficulty; applyDifficulty turns it into difficultyBonus, e.g. 2 gives 20
     * percent.
     */
    public static byte difficulty;
    public static byte difficultyBonus;
    public static boolean difficultyEnabled = true;
    // the player loses when the round count passes this
    public static int turnLimit = 30;
    // the score has been uploaded
    public static boolean scoreUploaded;
    // scripts may start the tutorial (startTutorial)
    public static boolean tutorialEnabled = true;
    public static int displaySetting;
    public static String portalUrl;
    // red screen flash: on, and its frame counter
    public static boolean flashing;
    public static int flashFrame;

    /**
     * Resets the state of a new game and loads the data tables.
     */
    public static void init() {
        gameData = new GameDataLoader();
        gameData.loadTroopTable();
        gameData.loadItems();
        gameData.loadShops();
        gameData.loadSkills();
        gameData.loadRoleSkills();
        gameData.loadHeroes();
        gameData.loadEnemies();
        gameData.loadTasks();
        gameData.loadHelps();
        gameData.loadInsertPages();
        map = new TileMap();
        // Sixteen bag slots, all empty at the start.
        bag = new byte[16];
        for (int i = 0; i < bag.length; i++) {
            bag[i] = -1;
        }
        money = 500;
        gold = 0;
        // Empty arrays, not null, so loops over the sides do nothing until a map has set them up.
        heroes = new Hero[0];
        foes = new Hero[0];
        difficulty = 0;
        difficultyBonus = 0;
        scoreUploaded = false;
        moveCellImage = UiGraphics.loadImage("/uisp/rect0.png");
        attackCellImage = UiGraphics.loadImage("/uisp/rect1.png");
        effectAnimator = UiGraphics.loadSprite("effect", 0, 0);
        portalUrl = null;
        // The MIDlet may not exist yet when init runs; the portal address then falls back below.
        if (Battle.midlet != null) {
            portalUrl = Battle.midlet.getAppProperty("Portal-URL");
        }
        // Also taken when the application descriptor has no Portal-URL property.
        if (portalUrl == null) {
            portalUrl = "http://127.0.0.1/";
        }
    }

    /**
     * Sets the foes' bonus from the chosen difficulty: 0, 10 or 20 percent.
     */
    public static void applyDifficulty() {
        // Call this after difficulty is set and before foes are built: the Hero constructor reads
        // the bonus only when it builds the foe.
        difficultyBonus = (byte) (difficulty * 10);
    }

    /**
     * Orders the units by speed, fastest first.
     */
    public static void sortBySpeed(Hero[] units) {
        // Insertion sort. Only strictly slower units are shifted, so equal speeds keep their
        // order: speeds 5, 7, 5 become 7, 5, 5 with the first 5 still ahead.
        for (int i = 1; i < units.length; i++) {
            Hero h = units[i];
            int j = i - 1;
            while (j >= 0 && units[j].speed < h.speed) {
                units[j + 1] = units[j];
                j--;
            }
            units[j + 1] = h;
        }
    }

    /**
     * Puts the player's heroes on the start cells of the map just loaded: the k-th hero on the
     * map's k-th type-1 event, ready to act.
     */
    public static void placeHeroes() {
        MapEvent[] starts = map.heroStarts;
        // Heroes beyond the number of start cells are not placed and keep their old cell and acted
        // flag.
        for (int i = 0; i < heroes.length && i < starts.length; i++) {
            heroes[i].initAnimation(1);
            heroes[i].setPixelPos(starts[i].row, starts[i].col);
            heroes[i].startRow = starts[i].row;
            heroes[i].startCol = starts[i].col;
            heroes[i].acted = false;
        }
        // After sorting, a hero's index no longer matches the index of its start event.
        sortBySpeed(heroes);
    }

    /**
     * Makes the foes of the map just loaded, one on each type-2 event: a copy of the
     * gameData.enemies record whose roleId is the event's param1, built as Battle.addTargetAt
     * builds one.
     */
    public static void loadFoes() {
        MapEvent[] starts = map.foeStarts;
        Vector holder = new Vector();
        for (int i = 0; i < starts.length; i++) {
            Hero foe = null;
            // There is no break, so when several enemy records share a roleId the last one is
            // copied.
            for (int j = 0; j < gameData.enemies.length; j++) {
                if (gameData.enemies[j].roleId == starts[i].param1) {
                    foe = new Hero(gameData.enemies[j], 1);
                }
            }
            // An event whose param1 matches no enemy makes no foe, so foes can be shorter than
            // foeStarts.
            if (foe != null) {
                foe.initAnimation(1);
                foe.setPixelPos(starts[i].row, starts[i].col);
                holder.addElement(foe);
            }
        }
        foes = new Hero[holder.size()];
        for (int i = 0; i < foes.length; i++) {
            foes[i] = (Hero) holder.elementAt(i);
        }
        sortBySpeed(foes);
    }
}
