package com.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class CoverTest {
	/**
	 * toCover leaves item 0 selected, so pressing down n times selects item n.
	 */
	private static void choose(int item) throws Exception {
		Emu.toCover();
		for (int i = 0; i < item; i++) {
			Emu.press(-2);
		}
		Emu.press(-5);
	}

	/** Settings: fire toggles the sound, the right soft key goes back. */
	@Test
	public void settingsToggleTheSound() throws Exception {
		choose(5);
		assertEquals(10, Emu.state());
		int sound = Battle.music.soundOn;
		Emu.press(-5);
		// soundOn flips between 0 and 1.
		assertEquals(sound == 0 ? 1 : 0, Battle.music.soundOn);
		Emu.press(-7);
		assertEquals(2, Emu.state());
	}

	/** Help scrolls down and up; about shows its own text; both go back to the cover. */
	@Test
	public void helpAndAboutPagesScroll() throws Exception {
		choose(6);
		assertEquals(9, Emu.state());
		Emu.press(-2);
		Emu.press(-2);
		// Two steps down and one up leave the scroll at 1.
		Emu.press(-1);
		assertEquals(1, ((Number) Emu.get(Emu.battle, "textScroll")).intValue());
		Emu.press(-7);
		assertEquals(2, Emu.state());
		choose(7);
		assertEquals(11, Emu.state());
		assertEquals("游戏关于", Emu.get(Emu.battle, "textTitle"));
		Emu.press(-2);
		assertEquals(1, ((Number) Emu.get(Emu.battle, "textScroll")).intValue());
		Emu.press(-7);
		assertEquals(2, Emu.state());
	}

	/** Exit asks "确认退出?"; the left soft key keeps the game on the cover. */
	@Test
	public void exitAsksForConfirmation() throws Exception {
		choose(8);
		assertEquals(6, Emu.state());
		Emu.press(-6);
		assertEquals(2, Emu.state());
	}

	/** The portal link hands Game.portalUrl to platformRequest (MicroEmulator only reports it). */
	@Test
	public void portalLinkRequestsThePortalUrl() throws Exception {
		// A one-element array, so the listener class can store what it saw.
		final String[] seen = new String[1];
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable e) {
				if (text != null && text.indexOf(Game.portalUrl) != -1) {
					seen[0] = text;
				}
			}
		});
		choose(2);
		// Waits up to 5 s (100 × 50 ms) for the message.
		for (int i = 0; i < 100 && seen[0] == null; i++) {
			Thread.sleep(50);
		}
		assertTrue(seen[0] != null);
		assertEquals(2, Emu.state());
	}

	/** Leaderboard and more games open the game center; its "返回游戏" key leads back to the cover. */
	@Test
	public void gameCenterReturnsToTheCover() throws Exception {
		for (int item = 3; item <= 4; item++) {
			choose(item);
			// Leaderboard (item 3) leads to state 17, and more games (item 4) to state 16.
			assertEquals(item == 3 ? 17 : 16, Emu.state());
			Display display = Display.getDisplay(GameMIDlet.instance);
			// Waits up to 15 s for the game center's first page.
			for (int i = 0; i < 300 && !(unnamed.GameCenter.screens[0] instanceof unnamed.MainPage
					|| unnamed.GameCenter.screens[0] instanceof unnamed.SecondPage); i++) {
				Thread.sleep(50);
			}
			Displayable center = display.getCurrent();
			assertNotSame(Emu.battle, center);
			// getDeclaredMethod finds keyPressed only if the screen's own class declares it.
			// setAccessible lets a protected method be called.
			Method key = center.getClass().getDeclaredMethod("keyPressed", int.class);
			key.setAccessible(true);
			// -7 is pressed up to 20 times, 500 ms apart, until the game's canvas is current
			// again.
			for (int i = 0; i < 20 && display.getCurrent() != Emu.battle; i++) {
				key.invoke(center, Integer.valueOf(-7));
				Thread.sleep(500);
			}
			assertSame(Emu.battle, display.getCurrent());
			// The game comes back suspended, and fire resumes it onto the cover.
			assertEquals(Boolean.TRUE, Emu.get(Emu.battle, "suspended"));
			Emu.press(-5);
			Emu.waitFor("state", 2);
			assertEquals(0, ((Number) Emu.get(Emu.battle, "selectIndex")).intValue());
		}
	}
}
