package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StageTest {
	/**
	 * Stage 0 won (no foe left): victory script, stage clear saved in the RMS record, the story page,
	 * the stage-1 camp; stage 1 then loads, its script adds its foe, and a hero can act.
	 */
	@Test
	public void winSavesAndLeadsToStageOne() throws Exception {
		BattleTest.toBattle(0);
		// An empty foe array counts as a win. Fire is pressed at most 100 times through the
		// victory script while the battle state (5) lasts.
		Game.foes = new Hero[0];
		for (int i = 0; i < 100 && Emu.state() == 5; i++) {
			Emu.press(-5);
		}
		assertEquals(13, Emu.state());
		// Waits up to 2 s for the script to end before the record is read.
		for (int i = 0; i < 100 && ScriptRunner.running; i++) {
			Thread.sleep(20);
		}
		RecordStore rs = RecordStore.openRecordStore(Game.gameTag, false);
		// The first byte of record 1 holds the cleared-stage count, 1 after stage 0.
		assertEquals(1, rs.getRecord(1)[0]);
		rs.closeRecordStore();
		Emu.press(-7);
		assertEquals(14, Emu.state());
		assertEquals(1, Battle.turnPhase);

		assertTrue(BattleTest.fromCamp());
		assertEquals(3, Game.foes.length);
		assertTrue(BattleTest.foe(3) != null);
		Hero hero = Game.heroes[0];
		BattleTest.act(hero, -5, -2, -5);
		assertTrue(hero.acted);
	}

	/** Past the turn limit the enemy turn ends in "游戏失败！" (mode 12); a key leads to the cover. */
	@Test
	public void turnLimitIsGameOver() throws Exception {
		BattleTest.toBattle(0);
		// Setting the round to the limit makes the next enemy turn run past it.
		Emu.set(Battle.class, "round", Short.valueOf((short) Game.turnLimit));
		BattleTest.allWait();
		BattleTest.paintUntil(() -> Battle.mode == 12);
		Emu.press(-5);
		assertEquals(2, Emu.state());
	}

	/** The last hero falls in the enemy turn: the defeat page (insert page 5), then the cover. */
	@Test
	public void allHeroesDeadIsDefeat() throws Exception {
		BattleTest.toBattle(0);
		Hero sun = Battle.findRoleById(1);
		// All heroes but Sun are marked dead. Sun has 1 HP at (4,4), so the first hit he takes can
		// end the battle.
		for (int k = 0; k < Game.heroes.length; k++) {
			if (Game.heroes[k] != sun) {
				Game.heroes[k].hp = 0;
				Game.heroes[k].dying = true;
			}
		}
		sun.hp = 1;
		sun.setPixelPos((short) 4, (short) 4);
		BattleTest.allWait();
		BattleTest.paintUntil(() -> Emu.state() == 13);
		assertEquals(5, ((Number) Emu.get(Emu.battle, "insertIndex")).intValue());
		Emu.press(-7);
		assertEquals(2, Emu.state());
	}
}
