package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class CombatTest {
	/**
	 * Expected damage: attack minus defense, never below 1.
	 */
	private static int damage(Hero from, Hero to) {
		return Math.max(1, from.attack - to.defense);
	}

	/**
	 * An adjacent archer (its range skips the neighbour cells) is hit and cannot strike back; an
	 * adjacent bandit counters at half damage and, at 1 hp, dies, leaves the map and adds its gold to
	 * the score.
	 */
	@Test
	public void attackCounterAndDeath() throws Exception {
		BattleTest.toBattle(0);
		Hero sun = Battle.findRoleById(1);
		Hero zhao = Battle.findRoleById(0);
		Hero archer = BattleTest.foe(1);
		Hero bandit = BattleTest.foe(0);
		// The archer stands right above Sun, and the bandit right above Zhao.
		sun.setPixelPos((short) 8, (short) 7);
		archer.setPixelPos((short) 7, (short) 7);
		zhao.setPixelPos((short) 8, (short) 4);
		bandit.setPixelPos((short) 7, (short) 4);

		int archerHp = archer.hp;
		BattleTest.act(sun, -5, -4, -5);
		assertEquals(5, Battle.mode);
		Battle.setCursor(archer.row, archer.col);
		Emu.press(-5);
		BattleTest.paintUntil(() -> Battle.mode == 0);
		assertEquals(archerHp - damage(sun, archer), archer.hp);
		// The archer cannot strike back, so Sun keeps full hp.
		assertEquals(sun.maxHp, sun.hp);

		// One hp more than Zhao's blow, so the bandit survives at 1 and counters.
		bandit.hp = (short) (damage(zhao, bandit) + 1);
		BattleTest.act(zhao, -5, -4, -5);
		Battle.setCursor(bandit.row, bandit.col);
		Emu.press(-5);
		BattleTest.paintUntil(() -> Battle.mode == 0);
		assertEquals(1, bandit.hp);
		// The counter does half damage, at least 1; for example, a blow of 7 counters for 3.
		assertEquals(zhao.maxHp - Math.max(1, damage(bandit, zhao) / 2), zhao.hp);

		Hero zhou = Battle.findRoleById(2);
		zhou.setPixelPos((short) 8, (short) 3);
		bandit.setPixelPos((short) 9, (short) 3);
		// Taken before the kill; the bandit's gold is added once it dies.
		int score = Game.gold + bandit.gold;
		BattleTest.act(zhou, -5, -4, -5);
		Battle.setCursor(bandit.row, bandit.col);
		Emu.press(-5);
		// Waits until the game leaves mode 6.
		BattleTest.paintUntil(() -> Battle.mode != 6);
		assertNull(Battle.findTargetById(0));
		assertEquals(1, Game.foes.length);
		assertEquals(score, Game.gold);
	}
}
