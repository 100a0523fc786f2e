package com.game;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	/** Logo, the sound prompt answered "off", loading, then the cover menu. */
	@Test
	public void startReachesTheCover() throws Exception {
		Emu.start();
		// State 18 may or may not appear between the sound prompt and loading.
		assertTrue(Emu.bootStates, Emu.bootStates.matches(" 1 sound( 18)? 3 2"));
	}
}
