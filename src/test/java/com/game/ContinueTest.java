package com.game;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Test;

public class ContinueTest {
	/** A game saved at stage 1 (as a stage clear saves it); cover item 1 brings it back into the camp. */
	@Test
	public void continueLoadsTheSaveIntoTheCamp() throws Exception {
		Emu.toCover();
		// The camp is entered at stage 0. turnPhase is set to 1 only before saving, so the save
		// records stage 1.
		Battle.turnPhase = 0;
		Emu.battle.enterState(2, 14);
		Battle.turnPhase = 1;
		Game.money = 321;
		// saveGame is private and static, so it is called by reflection with a null receiver.
		Method save = Battle.class.getDeclaredMethod("saveGame");
		save.setAccessible(true);
		save.invoke(null);
		// Cleared so the assertions below can only pass through the loaded save.
		Game.money = 0;
		Game.heroes = null;
		Emu.press(-7);
		Emu.waitFor("state", 2);
		Emu.press(-2);
		Emu.press(-5);
		Emu.waitFor("state", 14);
		assertEquals(1, Battle.turnPhase);
		assertEquals(321, Game.money);
		assertEquals(3, Game.heroes.length);
		for (int i = 0; i < 3; i++) {
			assertEquals(Game.gameData.units[i].name, Game.heroes[i].name);
		}
	}

	/** Without a save record, "continue" does nothing. */
	@Test
	public void continueWithoutASaveStaysOnTheCover() throws Exception {
		Emu.toCover();
		// Creating the store first means deleteRecordStore finds it and does not throw
		// RecordStoreNotFoundException.
		RecordStore.openRecordStore(Game.gameTag, true).closeRecordStore();
		RecordStore.deleteRecordStore(Game.gameTag);
		Emu.press(-2);
		Emu.press(-5);
		assertEquals(2, Emu.state());
		// The selection stays on item 1.
		assertEquals(1, ((Number) Emu.get(Emu.battle, "selectIndex")).intValue());
	}
}
