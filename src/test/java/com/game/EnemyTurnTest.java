package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EnemyTurnTest {
	/** All heroes wait (menu item 4); the enemy turn is painted through to the next player turn. */
	private static void enemyTurn() throws Exception {
		BattleTest.allWait();
		// Waits first for the enemy turn to begin. Before it, mode is already 0 and enemyTurn
		// false, so waiting only for the end would pass at once.
		BattleTest.paintUntil(() -> Battle.enemyTurn);
		BattleTest.paintUntil(() -> !Battle.enemyTurn && Battle.mode == 0);
	}

	/**
	 * All heroes wait; in the enemy turn a foe far from every hero stays, and the foe after it walks
	 * up to the hero near it and strikes (the far foe's turn must not use up the next one's).
	 */
	@Test
	public void foesMoveAndAttack() throws Exception {
		BattleTest.toBattle(0);
		Hero sun = Battle.findRoleById(1);
		sun.setPixelPos((short) 5, (short) 5);
		Hero far = Game.foes[0];
		Hero near = Game.foes[1];
		// (3,12) lies far from every hero.
		far.setPixelPos((short) 3, (short) 12);
		near.setPixelPos((short) 3, (short) 5);
		enemyTurn();
		assertEquals(3, far.row);
		assertEquals(12, far.col);
		// Row distance plus column distance of 1 means the near foe stands next to Sun.
		assertEquals(1, Math.abs(near.row - sun.row) + Math.abs(near.col - sun.col));
		assertTrue(sun.hp < sun.maxHp);
		// One player turn followed by one enemy turn leaves round at 1.
		assertEquals(1, ((Number) Emu.get(Battle.class, "round")).intValue());
	}

	/**
	 * The archer can shoot Zhao from (2,5) and from (3,6), out of every hero's reach; (2,5) comes
	 * first and nearer, so it scores higher and is kept.
	 */
	@Test
	public void foeTakesItsBestScoredCell() throws Exception {
		BattleTest.toBattle(0);
		Battle.findRoleById(1).setPixelPos((short) 5, (short) 5);
		// Zhao is put right above Sun.
		Battle.findRoleById(0).setPixelPos((short) 4, (short) 5);
		BattleTest.foe(0).setPixelPos((short) 3, (short) 12);
		Hero archer = BattleTest.foe(1);
		archer.setPixelPos((short) 1, (short) 5);
		enemyTurn();
		assertEquals(2, archer.row);
		assertEquals(5, archer.col);
	}

	/** A foe hemmed in by the border and three heroes has no cell to go to: it stays and strikes. */
	@Test
	public void hemmedInFoeStaysAndStrikes() throws Exception {
		BattleTest.toBattle(0);
		Hero foe = BattleTest.foe(0);
		BattleTest.foe(1).setPixelPos((short) 3, (short) 12);
		foe.setPixelPos((short) 3, (short) 1);
		// Heroes are placed above, below and to the right of the foe at (3,1).
		Game.heroes[0].setPixelPos((short) 2, (short) 1);
		Game.heroes[1].setPixelPos((short) 4, (short) 1);
		Game.heroes[2].setPixelPos((short) 3, (short) 2);
		enemyTurn();
		assertEquals(3, foe.row);
		assertEquals(1, foe.col);
		// Which hero was struck is not fixed, so damage is summed over all three.
		int hurt = 0;
		for (int k = 0; k < 3; k++) {
			hurt += Game.heroes[k].maxHp - Game.heroes[k].hp;
		}
		assertTrue(hurt > 0);
	}
}
