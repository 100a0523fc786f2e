package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class BattleTest {
	interface Cond {
		boolean ok() throws Exception;
	}

	/**
	 * A new game's camp at stage 0, then (with turnPhase = stage) the camp's battle tab: loading bar,
	 * map, stage script with its dialogs paged by fire, round banner painted away. True if the
	 * loading bar (state 3) was seen.
	 */
	static boolean toBattle(int stage) throws Exception {
		Emu.toCover();
		Game.init();
		// The camp is entered at stage 0. turnPhase becomes the requested stage only afterwards,
		// so the battle tab loads that stage.
		Battle.turnPhase = 0;
		Emu.battle.enterState(2, 14);
		Battle.turnPhase = (byte) stage;
		// The MIDlet is shared by every test in the JVM, so state left behind by an earlier test
		// is reset here.
		Emu.set(Emu.battle, "castingSkill", Boolean.FALSE);
		Emu.set(Emu.battle, "actionStep", Byte.valueOf((byte) 0));
		Emu.set(Emu.battle, "selectedIndex", Integer.valueOf(1)); // as the cover leaves it with a save
		return fromCamp();
	}

	/** From the camp (state 14), its battle tab: as toBattle. */
	static boolean fromCamp() throws Exception {
		// -3 moves to the battle tab, and fire (-5) opens it.
		Emu.press(-3);
		Emu.press(-5);
		// Sampled right after fire, before loading ends. State 3 is the loading bar.
		boolean loading = Emu.state() == 3;
		Emu.waitFor("state", 5);
		// Each fire press pages one script dialog, up to 100 presses.
		for (int i = 0; i < 100 && ScriptRunner.running; i++) {
			Emu.press(-5);
		}
		paintUntil(() -> !Battle.showRoundBanner && Battle.mode == 0);
		return loading;
	}

	/** Paints frame by frame, as the screen does, until the condition holds (at most 40 s). */
	static void paintUntil(Cond done) throws Exception {
		// If the loop runs out, the assert below fails the test.
		for (int i = 0; i < 500 && !done.ok(); i++) {
			Emu.paint();
			Thread.sleep(Game.frameMillis);
		}
		assertTrue(done.ok());
	}

	/** Once the player may act (mode 0): the cursor on the unit, then the keys. */
	static void act(Hero unit, int... keys) throws Exception {
		Emu.waitFor("mode", 0);
		// Puts the cursor on the unit directly, without walking it there by keys.
		Battle.setCursor(unit.row, unit.col);
		for (int i = 0; i < keys.length; i++) {
			Emu.press(keys[i]);
		}
	}

	/** Every living hero waits (menu item 4), which ends the player turn. */
	static void allWait() throws Exception {
		for (int k = 0; k < Game.heroes.length; k++) {
			// Dying heroes are skipped, since they take no menu.
			if (!Game.heroes[k].dying) {
				act(Game.heroes[k], -5, -2, -5);
			}
		}
	}

	static Hero foe(int roleId) {
		// Returns null once the foe has left the map, as CombatTest checks.
		return Battle.findTargetById(roleId);
	}

	/** Stage 0: heroes and foes on the map's start cells, the opening script's dialogs and triggers. */
	@Test
	public void enterBattle() throws Exception {
		assertTrue(toBattle(0));
		assertEquals(14, Game.map.getColumns());
		assertEquals(3, Game.heroes.length);
		assertEquals(10, Battle.findRoleById(0).row);
		assertEquals(2, Battle.findRoleById(0).col);
		assertEquals(2, Game.foes.length);
		assertEquals(4, foe(0).col);
		assertEquals(7, foe(1).col);
		assertEquals(2, ((Number) Emu.get(Battle.class, "taskRound")).intValue());
		assertEquals(1, ((Number) Emu.get(Battle.class, "victoryTaskId")).intValue());
		assertFalse(ScriptRunner.running);
		// a map whose events flag is false loads with no start cells
		unnamed.TileMap bare = new unnamed.TileMap();
		bare.load("/map/noevents.map");
		assertEquals(0, bare.heroStarts.length);
		// the loading step's brief state 4 paints without a roster sprite
		Emu.set(Battle.class, "state", Integer.valueOf(4));
		Emu.paint();
		Emu.set(Battle.class, "state", Integer.valueOf(5));
	}

	/** Inspect a foe (-6 panel), move through the forest (terrain cost), wait; a potion. */
	@Test
	public void inspectMoveWaitAndPotion() throws Exception {
		toBattle(0);
		Battle.setCursor(foe(0).row, foe(0).col);
		// -6 opens the unit info panel for the foe under the cursor, and -7 closes it.
		Emu.press(-6);
		assertEquals(foe(0), Emu.get(Emu.battle, "selectedUnit"));
		Emu.paint();
		Emu.press(-7);
		assertFalse(((Boolean) Emu.get(Emu.battle, "showUnitInfo")).booleanValue());

		Hero zhao = Battle.findRoleById(0);
		act(zhao, -5, -5);
		assertEquals(2, Battle.mode);
		Vector cells = Emu.battle.moveCells;
		// move 4 from (10,2): the forest cell (7,2) costs 1+1+2, (6,2) 6; the plain (10,6) costs 4
		assertTrue(has(cells, 7, 2));
		assertFalse(has(cells, 6, 2));
		assertTrue(has(cells, 10, 6));
		Battle.setCursor((short) 7, (short) 2);
		Emu.press(-5);
		// Movement runs on the game thread. This polls for up to 4 s (200 × 20 ms) for mode 4.
		for (int i = 0; i < 200 && Battle.mode != 4; i++) {
			Thread.sleep(20);
		}
		assertEquals(4, Battle.mode);
		assertEquals(7, zhao.row);
		assertEquals(2, zhao.col);
		Emu.press(-2);
		Emu.press(-5);
		Emu.waitFor("mode", 0);
		assertTrue(zhao.acted);
		assertEquals(8, zhao.state);

		// attack from the first menu after Zhao's post-move menu: cancel goes back to the first menu
		Hero sun = Battle.findRoleById(1);
		// Puts the foe on the cell above Sun, so the attack has a target.
		foe(0).setPixelPos((short) (sun.row - 1), sun.col);
		act(sun, -5, -4, -5);
		assertEquals(5, Battle.mode);
		Emu.press(-7);
		assertEquals(1, Battle.mode);
		Emu.press(-7);

		// potion (mode 13) from the first menu: cancel goes back to that menu, fire drinks it
		Game.bag[0] = 8;
		sun.hp = (short) (sun.maxHp - 60);
		act(sun, -5, -1, -5);
		assertEquals(13, Battle.mode);
		Emu.press(-7);
		assertEquals(1, Battle.mode);
		Emu.press(-1);
		Emu.press(-5);
		Emu.press(-5);
		// hpRestore is added with no cap at maxHp, so this holds only while item 8 restores at
		// most 60.
		assertEquals(sun.maxHp - 60 + Game.gameData.items[8].hpRestore, sun.hp);
		assertEquals(-1, Game.bag[0]);
		Emu.waitFor("mode", 0);
		assertTrue(sun.acted);
		assertEquals(4, sun.col);

		// a move of 10 from the next-to-last column onto the last one
		Hero zhou = Battle.findRoleById(2);
		// With 14 columns, column 13 is the last one. Range 10 is enough to make sure the move is
		// not cut short.
		zhou.moveRange = 10;
		zhou.setPixelPos((short) 10, (short) 12);
		act(zhou, -5, -5);
		Battle.setCursor((short) 10, (short) 13);
		Emu.press(-5);
		for (int i = 0; i < 200 && Battle.mode != 4; i++) {
			Thread.sleep(20);
		}
		assertEquals(13, zhou.col);
	}

	/**
	 * Point.x is the row and Point.y the column.
	 */
	static boolean has(Vector cells, int row, int col) {
		for (int i = 0; i < cells.size(); i++) {
			Point p = (Point) cells.elementAt(i);
			if (p.x == row && p.y == col) {
				return true;
			}
		}
		return false;
	}
}
