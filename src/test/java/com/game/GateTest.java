package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.NetClient;

public class GateTest {
	/** The camp (party of a new game) at stage 23, "enter battle": the purchase screen (state 15). */
	private static void toGate() throws Exception {
		Emu.toCover();
		// toGate resets this static flag, so paidGatePasses can only see true if the paid gate
		// itself set it.
		Game.gameOver = false;
		Battle.turnPhase = 0;
		Emu.battle.enterState(2, 14);
		Battle.turnPhase = 23;
		Emu.press(-3);
		Emu.press(-5);
		assertEquals(15, Emu.state());
	}

	/** Unpaid, the gate stays shut: "buy" is answered unpaid, "back" returns to the cover. */
	@Test
	public void unpaidGateReturnsToTheCover() throws Exception {
		toGate();
		Emu.press(-6);
		// Gives the unpaid answer time to arrive, so the next check shows the gate stayed on state
		// 15 rather than not yet moving.
		Thread.sleep(500);
		assertEquals(15, Emu.state());
		assertFalse(Game.gameOver);
		Emu.press(-7);
		assertEquals(2, Emu.state());
		assertFalse(Game.gameOver);
	}

	/** Only the test's own setPaid(true) lets the gate pass on to the loading screen. */
	@Test
	public void paidGatePasses() throws Exception {
		toGate();
		NetClient.setPaid(true);
		try {
			Emu.waitFor("state", 3);
			// there is no stage 23 in the data: load stage 0 instead
			Battle.turnPhase = 0;
			assertTrue(Game.gameOver);
		} finally {
			// The paid flag and gameOver are static, so they are reset even when an assertion
			// fails, or the next test would start paid.
			NetClient.setPaid(false);
			Game.gameOver = false;
		}
	}
}
