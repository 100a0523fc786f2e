/*
 * Drives a new game from the cover through the difficulty choice and both story pages to the
 * stage-0 camp, checking the difficulty, bonus, money and hero count set on the way.
 */
package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {
	/** Cover item 0, difficulty "normal", both story pages skipped, then the camp of stage 0. */
	@Test
	public void newGameWithADifficultyReachesTheCamp() throws Exception {
		Emu.toCover();
		Emu.press(-5);
		assertTrue(((Boolean) Emu.get(Emu.battle, "choosingDifficulty")).booleanValue());
		// One step down from the first difficulty item gives difficulty 1 with a bonus of 10.
		Emu.press(-2);
		Emu.press(-5);
		Emu.waitFor("state", 13);
		assertEquals(1, Game.difficulty);
		assertEquals(10, Game.difficultyBonus);
		Emu.press(-7);
		assertEquals(1, ((Number) Emu.get(Emu.battle, "insertIndex")).intValue());
		Emu.press(-7);
		Emu.waitFor("state", 14);
		assertEquals(0, Battle.turnPhase);
		assertEquals(500, Game.money);
		assertEquals(Game.startingHeroCount, Game.heroes.length);
	}
}
