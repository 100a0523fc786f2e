/*
 * Plays stage 0 from the camp and walks the pause menu item by item, ending with the upload of the
 * gold score to Emu's local server and the return to the cover.
 */
package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.URL;

import org.junit.Test;

import unnamed.DisplayConfig;

public class PauseMenuTest {
	private static boolean flag(String name) throws Exception {
		return ((Boolean) Emu.get(Emu.battle, name)).booleanValue();
	}

	/**
	 * Reads the XML of leaderboard 1 straight from the server Emu started, so the test can see
	 * whether the uploaded gold arrived.
	 */
	private static String highScores() throws Exception {
		InputStream in = new URL("http://127.0.0.1:" + Emu.server.getPort()
				+ "/cmgcenter/op/games/0/leaderboards/high_scores?leaderboard_id=1").openStream();
		String xml = new String(in.readAllBytes(), "UTF-8");
		in.close();
		return xml;
	}

	/** Stage 0 from the camp; pause menu: continue, hint, sound, help, back to menu with the score upload. */
	@Test
	public void pauseMenuItems() throws Exception {
		Emu.toCover();
		Game.init();
		Battle.turnPhase = 0;
		Emu.battle.enterState(2, 14);
		Emu.press(-3);
		Emu.press(-5);
		Emu.waitFor("state", 5);
		// Fire is pressed up to 200 times while a script runs or the round banner shows, so the
		// pause key reaches a battle that waits for input.
		for (int i = 0; i < 200 && (ScriptRunner.running || flag("showRoundBanner")); i++) {
			Emu.press(-5);
		}
		Emu.press(-7);
		assertEquals(9, Battle.mode);
		Emu.press(-5);
		assertEquals(0, Battle.mode);

		Emu.press(-7);
		Emu.press(-2);
		Emu.press(-5);
		assertTrue(flag("showTaskPage"));
		assertEquals("任务提示", Emu.get(Emu.battle, "textTitle"));
		Emu.press(-2);
		assertEquals(1, ((Number) Emu.get(Emu.battle, "textScroll")).intValue());
		Emu.press(-7);
		Emu.press(-2);
		Emu.press(-5);
		assertTrue(flag("showSoundDialog"));
		int sound = Battle.music.soundOn;
		Emu.press(-5);
		assertEquals(sound == 0 ? 1 : 0, Battle.music.soundOn);
		Emu.press(-7);
		Emu.press(-2);
		Emu.press(-5);
		assertTrue(flag("showHelpPage"));
		assertEquals("游戏帮助", Emu.get(Emu.battle, "textTitle"));
		Emu.press(-7);
		assertEquals(9, Battle.mode);

		// A distinctive gold value, with scoreUploaded cleared, lets the polling below find this
		// upload on the board.
		Game.gold = 32123;
		Game.scoreUploaded = false;
		Emu.press(-2);
		Emu.press(-5);
		assertEquals(19, Battle.mode);
		// Polls for up to 100 × 100 ms, about 10 s, because the upload completes asynchronously.
		for (int i = 0; i < 100 && highScores().indexOf("32123") == -1; i++) {
			Thread.sleep(100);
		}
		assertTrue(highScores().indexOf("32123") != -1);
		for (int i = 0; i < 100 && !DisplayConfig.getInstance().isFinished(); i++) {
			Thread.sleep(100);
		}
		Emu.press(-5);
		assertEquals(16, Battle.mode);
		Emu.press(-5);
		assertEquals(2, Emu.state());
	}
}
