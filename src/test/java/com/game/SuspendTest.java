/*
 * Pauses and restarts the MIDlet at the cover and checks that a mostly dark suspend screen stays
 * until a key, which only resumes without moving the cover selection.
 */
package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SuspendTest {
	private static boolean suspended() throws Exception {
		return ((Boolean) Emu.get(Emu.battle, "suspended")).booleanValue();
	}

	/**
	 * Counts pixels whose RGB part is not black, ignoring alpha; the suspend screen must light
	 * fewer than a tenth as many as the cover.
	 */
	private static int lit(int[] rgb) {
		int n = 0;
		for (int i = 0; i < rgb.length; i++) {
			if ((rgb[i] & 0xffffff) != 0) {
				n++;
			}
		}
		return n;
	}

	/** pauseApp shows "press any key"; startApp keeps it; the next key only resumes. */
	@Test
	public void pauseAndResume() throws Exception {
		Emu.toCover();
		Emu.press(-2);
		int cover = lit(Emu.paint());
		GameMIDlet.instance.pauseApp();
		assertTrue(suspended());
		assertTrue(lit(Emu.paint()) * 10 < cover);
		GameMIDlet.instance.startApp();
		assertTrue(suspended());
		Emu.press(-2);
		assertTrue(!suspended());
		assertEquals(2, Emu.state());
		assertEquals(1, ((Number) Emu.get(Emu.battle, "selectIndex")).intValue());
	}
}
