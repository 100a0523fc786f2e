package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class SkillTest {
	/**
	 * The Vector returned is the battle's attackCells field itself. Each result is sized before
	 * the next call is made.
	 */
	private static Vector cellsOf(int skill, int row, int col) throws Exception {
		Hero h = new Hero();
		h.setPixelPos((short) row, (short) col);
		Emu.battle.useSkillRange = true;
		Emu.set(Emu.battle, "selectedSkill", Integer.valueOf(skill));
		Emu.battle.collectTargets(h);
		return Emu.battle.attackCells;
	}

	/** The four range shapes around (8,6), and a square clipped at the map's corner. */
	@Test
	public void rangeShapes() throws Exception {
		BattleTest.toBattle(0);
		Vector cross = cellsOf(0, 8, 6); // shape 0, radius 1
		// Radius 1 cross: the 4 orthogonal neighbours, with no diagonal.
		assertEquals(4, cross.size());
		assertFalse(BattleTest.has(cross, 7, 7));
		Vector diamond = cellsOf(2, 8, 6); // shape 1, radius 2
		// Diamond: cells with |dr| + |dc| <= 2 around the centre, 4 + 8 = 12. (6,6) is at distance
		// 2, while (6,7) is at 3.
		assertEquals(12, diamond.size());
		assertTrue(BattleTest.has(diamond, 6, 6));
		assertFalse(BattleTest.has(diamond, 6, 7));
		Vector square = cellsOf(3, 8, 6); // shape 2, radius 1
		// Radius 1 square: the 3x3 block less its centre, 8 cells, diagonals included.
		assertEquals(8, square.size());
		assertTrue(BattleTest.has(square, 7, 7));
		Vector ring = cellsOf(1, 8, 6); // shape 3, radius 2: the diamond without the 4 neighbours
		// 12 diamond cells less the 4 at distance 1 leaves 8.
		assertEquals(8, ring.size());
		assertFalse(BattleTest.has(ring, 7, 6));
		assertTrue(BattleTest.has(ring, 7, 7));
		assertTrue(BattleTest.has(ring, 6, 6));
		// At the corner (0,0), only 3 of the square's 8 cells lie on the map.
		assertEquals(3, cellsOf(3, 0, 0).size());

		// an area skill that fells both foes at once: both leave Game.foes
		Game.foes[0].hp = 0;
		Game.foes[1].hp = 0;
		Battle.removeDeadTargets();
		assertEquals(0, Game.foes.length);
	}

	/** 火计 on a foe two cells away: damage and its MP cost; too little MP is refused with "技力不足!". */
	@Test
	public void castAndNotEnoughMp() throws Exception {
		BattleTest.toBattle(0);
		Hero zhou = Battle.findRoleById(2);
		Hero archer = BattleTest.foe(1);
		zhou.setPixelPos((short) 8, (short) 6);
		archer.setPixelPos((short) 6, (short) 6);
		Skill fire = Game.gameData.skills[2];
		assertEquals(2, zhou.skillIds[2]);
		int hp = archer.hp;
		int mp = zhou.mp;
		BattleTest.act(zhou, -5, -4, -4, -5);
		assertEquals(14, Battle.mode);
		// Two downs reach skill slot 2, which holds skill 2 (火计), as asserted above.
		Emu.press(-2);
		Emu.press(-2);
		Emu.press(-5);
		assertEquals(5, Battle.mode);
		Emu.press(-5);
		BattleTest.paintUntil(() -> Battle.mode != 6);
		// Damage is max(1, power + magic - spirit). For example 30 + 10 - 15 = 25, and with spirit
		// 50 it is still 1.
		assertEquals(hp - Math.max(1, fire.power + zhou.magic - archer.spirit), archer.hp);
		assertEquals(mp - fire.mpCost, zhou.mp);

		Hero sun = Battle.findRoleById(1);
		// One MP below the cost of Sun's first skill, so the cast must be refused and the menu
		// (mode 14) stays.
		sun.mp = (short) (Game.gameData.skills[sun.skillIds[0]].mpCost - 1);
		BattleTest.act(sun, -5, -4, -4, -5);
		Emu.press(-5);
		assertEquals("技力不足!", Emu.get(Battle.class, "messageText"));
		assertEquals(14, Battle.mode);
	}
}
