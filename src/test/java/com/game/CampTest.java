/*
 * Drives the camp's shop and equipment screens through key presses alone, checking money, bag
 * slots and hero stats after each step. toCamp goes back to the cover, starts a new game and
 * enters the camp at stage 0, so every test begins from the same money and bag.
 */
package com.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CampTest {
	private static void toCamp() throws Exception {
		Emu.toCover();
		Game.init();
		Battle.turnPhase = 0;
		Emu.battle.enterState(2, 14);
	}

	/** Buy a sword and leather armour, sell the sword, put the armour on hero 2. */
	@Test
	public void buySellAndEquip() throws Exception {
		toCamp();
		Item2 sword = Game.gameData.items[0];
		Item2 leather = Game.gameData.items[6];
		Emu.press(-5);
		// a description narrower than its box is centred in it
		Emu.paint();
		int[] box = ((unnamed.Animator) Emu.get(Emu.battle, "campListPanel")).getBounds(6);
		// The centred start is the box's x plus half the free width, which is the box width less 3
		// and the text width; a box at x 10 with width 100 and text width 57 gives 10 + (40 >> 1)
		// = 30.
		int free = box[2] - 3 - MatrixFont.getInstance().stringWidth(sword.description);
		assertEquals(box[0] + (free >> 1), ((Number) Emu.get(UiGraphics.class, "scrollPos")).intValue());
		Emu.press(-5);
		Emu.press(-5);
		assertEquals(500 - sword.price, Game.money);
		assertEquals(0, Game.bag[0]);
		for (int i = 0; i < 4; i++) {
			Emu.press(-2);
		}
		Emu.press(-5);
		Emu.press(-5);
		assertEquals(500 - sword.price - leather.price, Game.money);
		assertEquals(6, Game.bag[1]);

		Emu.press(-7);
		Emu.press(-4);
		Emu.press(-5);
		Emu.press(-5);
		Emu.press(-5);
		// A sale refunds half the price by integer division, so selling the sword adds sword.price
		// / 2 back.
		assertEquals(500 - sword.price / 2 - leather.price, Game.money);
		assertEquals(-1, Game.bag[0]);

		Emu.press(-7);
		Emu.press(-4);
		Emu.press(-4);
		Emu.press(-5);
		Emu.press(-4);
		Emu.press(-4);
		Hero hero = Game.heroes[2];
		Item2 old = Game.gameData.items[hero.armorId];
		int defense = hero.defense;
		Emu.press(-5);
		Emu.press(-5);
		assertEquals(6, hero.armorId);
		assertEquals(defense - old.defenseBonus + leather.defenseBonus, hero.defense);
		// The armour that was taken off goes into the bag slot the leather armour left.
		assertEquals(old.id, Game.bag[1]);
	}

	/** Buying with too little money is refused: nothing paid, nothing in the bag. */
	@Test
	public void buyingWithoutEnoughMoneyIsRefused() throws Exception {
		toCamp();
		Game.money = 50;
		Emu.press(-5);
		Emu.press(-5);
		Emu.press(-5);
		assertEquals(50, Game.money);
		assertEquals(-1, Game.bag[0]);
		assertEquals(0, ((Number) Emu.get(Emu.battle, "subState")).intValue());
	}
}
