package com.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
	/** Logo, the sound prompt answered "off", loading, then the cover menu. */
	@Test
	public void startReachesTheCover() throws Exception {
		Emu.start();
		Emu.waitFor("state", 1);
		Emu.waitFor("state", 1);
		Thread.sleep(1500);
		Emu.press(-7);
		Emu.waitFor("state", 2);
		assertEquals(2, ((Number) Emu.get(Battle.class, "state")).intValue());
	}
}
