package com.game;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

import server.GameCenterServer;

/**
 * Test harness: starts the game-center stand-in server on a free port of 127.0.0.1 and the MIDlet
 * once per test JVM in MicroEmulator's headless mode, with the JAD's settings pointed at that server.
 * The game then runs its own thread; tests press keys as a player would and wait for the result.
 */
final class Emu {
	static GameCenterServer server;
	static Battle battle;
	/** The states the game showed from its start to the cover, each once, in order. */
	static String bootStates = "";

	/**
	 * Synchronized and guarded by battle, so the server and the MIDlet start only once per JVM.
	 */
	static synchronized Battle start() throws Exception {
		if (battle != null) {
			return battle;
		}
		// Port 0 takes any free port, and getPort reports the one actually used.
		server = new GameCenterServer(0);
		// Rewrites the proxy line of the JAD so the game talks to the local server.
		String jad = new String(Files.readAllBytes(Paths.get("src/main/jad/game.jad")), "UTF-8")
				.replaceAll("GameCenter-Proxy: .*", "GameCenter-Proxy: 127.0.0.1:" + server.getPort());
		File file = File.createTempFile("game", ".jad");
		file.deleteOnExit();
		FileOutputStream out = new FileOutputStream(file);
		out.write(jad.getBytes("UTF-8"));
		out.close();
		// The system class loader means the game runs on the same classes the tests load, so
		// statics such as Battle.state are shared.
		Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", file.getPath(),
				"com.game.GameMIDlet" });
		// Waits up to 10 s for the Battle canvas.
		for (int i = 0; i < 200 && !(Display.getDisplay(GameMIDlet.instance).getCurrent() instanceof Battle); i++) {
			Thread.sleep(50);
		}
		battle = (Battle) Display.getDisplay(GameMIDlet.instance).getCurrent();
		boolean answered = false;
		// Waits up to 20 s for the cover. A state is recorded only when it changes, and state 1 is
		// not recorded again after the sound answer.
		for (int i = 0; i < 1000 && state() != 2; i++) {
			if (!bootStates.endsWith(" " + state()) && !(answered && state() == 1)) {
				bootStates += " " + state();
			}
			// Answers the sound question once, with -7.
			if (state() == 1 && LogoScreen.state == 1 && !answered) {
				answered = true;
				bootStates += " sound";
				press(-7);
			}
			Thread.sleep(20);
		}
		bootStates += " " + state();
		return battle;
	}

	/**
	 * Brings the game to the cover menu (state 2) from wherever it is: after any loading, else by
	 * Battle's own enterState; cover picture closed, item 0 selected, no script running, not
	 * suspended.
	 */
	static void toCover() throws Exception {
		start();
		// Waits up to 10 s for the loading states 18 and 3 to finish.
		for (int i = 0; i < 500 && (state() == 18 || state() == 3); i++) {
			Thread.sleep(20);
		}
		Thread.sleep(3 * Game.frameMillis);
		if (unnamed.GameCenter.running) {
			unnamed.GameCenter.stop();
		}
		if (Display.getDisplay(GameMIDlet.instance).getCurrent() != battle) {
			GameMIDlet.instance.returnToGame();
		}
		// Cleared before enterState and again after the frames, since those frames may start a
		// script.
		ScriptRunner.running = false;
		set(battle, "suspended", Boolean.FALSE);
		if (state() != 2) {
			battle.enterState(state(), 2);
		}
		Thread.sleep(3 * Game.frameMillis);
		ScriptRunner.running = false;
		set(battle, "showCover", Boolean.FALSE);
		set(battle, "choosingDifficulty", Boolean.FALSE);
		set(battle, "selectIndex", Integer.valueOf(0));
		((unnamed.Animator) get(battle, "coverButton")).setFrame(0);
	}

	static int state() throws Exception {
		return ((Number) get(Battle.class, "state")).intValue();
	}

	/** A key press, as the emulator sends it, then three frames. */
	static void press(int key) throws Exception {
		// Called on the test thread. The three frames give the game thread time to react.
		battle.keyPressed(key);
		Thread.sleep(3 * Game.frameMillis);
	}

	/** Waits up to ten seconds for a Battle field (static or not) to hold the value. */
	static void waitFor(String field, int value) throws Exception {
		// 500 × 20 ms, which is the ten seconds.
		for (int i = 0; i < 500 && ((Number) get(battle, field)).intValue() != value; i++) {
			Thread.sleep(20);
		}
		if (((Number) get(battle, field)).intValue() != value) {
			throw new AssertionError(field + " is " + get(battle, field) + ", not " + value);
		}
	}

	static Object get(Object owner, String name) throws Exception {
		Field f = field(owner, name);
		// A Class owner means a static field, read with a null receiver.
		return f.get(owner instanceof Class ? null : owner);
	}

	static void set(Object owner, String name, Object value) throws Exception {
		field(owner, name).set(owner instanceof Class ? null : owner, value);
	}

	private static Field field(Object owner, String name) throws Exception {
		Class c = owner instanceof Class ? (Class) owner : owner.getClass();
		// getDeclaredField does not look in superclasses; the field must be declared on that exact
		// class.
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** Paints the game as the screen would and returns the picture's pixels. */
	static int[] paint() {
		// Paints into an off-screen image the size of the canvas, on the test thread.
		Image image = Image.createImage(Game.canvasWidth, Game.canvasHeight);
		Graphics g = image.getGraphics();
		battle.paint(g);
		int[] rgb = new int[image.getWidth() * image.getHeight()];
		image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		return rgb;
	}
}
