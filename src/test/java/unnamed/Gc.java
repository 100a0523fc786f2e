package unnamed;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;

/**
 * Test helper: opens the game center from the game's cover (com.game.Emu's shared game) as the
 * player does, presses keys on its canvas, types into its text input and reads what a page shows.
 */
final class Gc {
	/**
	 * Key codes as GameCanvas.keyPressed takes them. The same values go to com.game.Emu.press.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSOFT = -6, RSOFT = -7;
	/** Keys from the menu's default button (动态, index 4) to each module button. */
	private static final int[][] MENU = { { UP, LEFT }, { UP }, { UP, RIGHT }, { LEFT }, {}, { RIGHT },
			{ LEFT, DOWN }, { DOWN } };

	interface Cond {
		boolean ok() throws Exception;
	}

	/**
	 * com.game.Emu is reached by reflection as a declared, possibly non-public, method. Only
	 * no-argument and single-int methods are supported, and a non-null arg must be an Integer.
	 */
	private static Object emu(String name, Object arg) throws Exception {
		Class c = Class.forName("com.game.Emu");
		Method m = arg == null ? c.getDeclaredMethod(name) : c.getDeclaredMethod(name, int.class);
		m.setAccessible(true);
		return arg == null ? m.invoke(null) : m.invoke(null, arg);
	}

	static Object get(Object owner, String name) throws Exception {
		// A Class owner reads a static field, anything else an instance field. Only fields
		// declared on that very class are found, not inherited ones.
		Field f = (owner instanceof Class ? (Class) owner : owner.getClass()).getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner instanceof Class ? null : owner);
	}

	/** The cover's item (3 leaderboard, 4 more games) fired; the game center is running. */
	static void openFromCover(int item) throws Exception {
		// Any running session is closed first so the cover takes the keys.
		close();
		emu("toCover", null);
		for (int i = 0; i < item; i++) {
			emu("press", Integer.valueOf(DOWN));
		}
		emu("press", Integer.valueOf(FIRE));
	}

	/** The game center's main page, opened from the cover's leaderboard item. */
	static MainPage open() throws Exception {
		openFromCover(3);
		return (MainPage) page(MainPage.class);
	}

	/** Ends the session (as 返回游戏 does) and waits for its thread to end. */
	static void close() throws Exception {
		emu("start", null);
		if (GameCenter.running) {
			GameCenter.stop();
		}
		waitFor(new Cond() {
			public boolean ok() {
				return !GameCanvas.active;
			}
		});
	}

	static void waitFor(Cond c) throws Exception {
		// Polls every 50 ms, at most 300 times (15 s). The condition is checked once more, so one
		// met during the last sleep still passes.
		for (int i = 0; i < 300 && !c.ok(); i++) {
			Thread.sleep(50);
		}
		if (!c.ok()) {
			throw new AssertionError("timed out");
		}
	}

	private static boolean loading() throws Exception {
		// A page is loading while rendering is paused or a state change is still pending.
		return ((Boolean) get(GameCenter.class, "renderingPaused")).booleanValue()
				|| GameCenter.instance.nextState != GameCenter.instance.currentState;
	}

	/** Waits for a page of this class, loaded and taking keys. */
	static BaseScreen page(final Class type) throws Exception {
		waitFor(new Cond() {
			public boolean ok() throws Exception {
				// screens[0] holds the page; screens[1] holds what lies over it, such as the menu,
				// a tip or a dialog.
				return type.isInstance(GameCenter.screens[0]) && !loading();
			}
		});
		return (BaseScreen) GameCenter.screens[0];
	}

	/** Presses keys as the canvas receives them, each after the page has loaded, one tick apart. */
	static void key(int... codes) throws Exception {
		for (int i = 0; i < codes.length; i++) {
			waitFor(new Cond() {
				public boolean ok() throws Exception {
					return !loading();
				}
			});
			GameCanvas.instance.keyPressed(codes[i]);
			// 200 ms after each key lets the canvas handle it before the next one.
			Thread.sleep(200);
		}
	}

	/** The menu (left soft key), then the module button (0 排行 .. 7 设置) fired; waits for its page. */
	static BaseScreen module(int index, Class type) throws Exception {
		key(LSOFT);
		key(MENU[index]);
		key(FIRE);
		return page(type);
	}

	/** Types into the open text input (form or text box) and confirms it with 确定. */
	static void type(String text) throws Exception {
		final Display display = Display.getDisplay(GameCenter.midlet);
		waitFor(new Cond() {
			public boolean ok() {
				return display.getCurrent() instanceof Form || display.getCurrent() instanceof TextBox;
			}
		});
		InputScreen input = GameCenter.getTextInput();
		Displayable d = display.getCurrent();
		// The input appears as either a TextBox or a Form. The text goes to whichever is current,
		// then okCommand is fired as 确定 would.
		if (d instanceof TextBox) {
			((TextBox) d).setString(text);
		} else {
			input.getTextField().setString(text);
		}
		input.commandAction((Command) get(input, "okCommand"), d);
	}

	/** Waits for the tip popup, closes it with fire and returns its text (lines joined). */
	static String tip() throws Exception {
		waitFor(new Cond() {
			public boolean ok() {
				return GameCenter.screens[1] instanceof BaseFrame;
			}
		});
		String text = shown((TextLabel) ((BaseFrame) GameCenter.screens[1]).items.elementAt(0));
		key(FIRE);
		// shown() ends each text with '|'; the separators are dropped from the tip.
		return text.replace("|", "");
	}

	/** The texts a widget shows, each followed by '|'. */
	static String shown(TextLabel t) {
		StringBuffer b = new StringBuffer();
		// Containers are flattened depth first. A plain label with null text adds nothing.
		if (t instanceof SelectableList) {
			for (int i = 0; i < ((SelectableList) t).items.size(); i++) {
				b.append(shown((TextLabel) ((SelectableList) t).items.elementAt(i)));
			}
		} else if (t instanceof ItemCell) {
			b.append(shown(((ItemCell) t).item));
		} else if (t instanceof ImageItem) {
			b.append(shown(((ImageItem) t).textItem));
		} else if (t instanceof ListItem) {
			for (int i = 0; i < ((ListItem) t).elements.size(); i++) {
				b.append(shown((TextLabel) ((ListItem) t).elements.elementAt(i)));
			}
		} else if (t.text != null) {
			b.append(t.text).append('|');
		}
		return b.toString();
	}

	/** Index of the list's first row showing the text, -1 if none. */
	static int row(SelectableList list, String text) {
		for (int i = 0; i < list.items.size(); i++) {
			if (shown((TextLabel) list.items.elementAt(i)).indexOf(text) != -1) {
				return i;
			}
		}
		return -1;
	}

	/** A stand-in server call as another player (UID header), for the test's own data. */
	static String as(String uid, String path) throws Exception {
		// The game and its server must be running before the port is read. The UID header makes
		// the request count as that player.
		emu("start", null);
		Object server = get(Class.forName("com.game.Emu"), "server");
		int port = ((Integer) server.getClass().getMethod("getPort").invoke(server)).intValue();
		// Query pairs are passed already encoded (%3D), since the server decodes each "name=value"
		// pair whole.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/cmgcenter" + path)
				.openConnection();
		c.setRequestProperty("UID", uid);
		InputStream in = c.getInputStream();
		String body = new String(in.readAllBytes(), "UTF-8");
		in.close();
		return body;
	}
}
