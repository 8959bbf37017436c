package game;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;
import org.microemu.device.ui.DisplayableUI;

/**
 * Starts game.GameLet as MicroEmulator does (Headless launcher, its MIDlet class loader, record
 * stores in memory) and drives it as a player: keys on the canvas, commands on the screen shown.
 * The game's classes live in the MIDlet's class loader, so they are reached by reflection.
 */
public class Play {
	public final MIDlet midlet;

	public Play() throws Exception {
		MIDlet old = MIDletBridge.getCurrentMIDlet();
		if (old != null && old.getClass().getName().equals("game.GameLet")) {
			// Ends the last test's game as the phone would, so that MicroEmulator closes its players.
			// Each player leaves a synthesizer open that renders until the collector takes it.
			MIDletBridge.getMIDletAccess(old).destroyApp(true);
			System.gc();
		}
		Headless.main(new String[] {"--rms", "memory", "game.GameLet"});
		until(() -> MIDletBridge.getCurrentMIDlet() != old
				&& MIDletBridge.getCurrentMIDlet().getClass().getName().equals("game.GameLet"), 10000);
		midlet = MIDletBridge.getCurrentMIDlet();
	}

	/** Starts the game and goes through splash and title to the main menu. */
	public static Play toMenu() throws Exception {
		Play play = new Play();
		play.waitState(3);
		play.tap(53);
		play.until(() -> play.screen() instanceof List, 5000);
		return play;
	}

	/** Main menu, Start game, New Game: waits for the level to be playable. */
	public static Play newGame() throws Exception {
		Play play = toMenu();
		play.select("Start game");
		play.select("New Game");
		play.waitPlaying();
		return play;
	}

	public void waitPlaying() {
		waitState(6);
		until(() -> Integer.valueOf(10).equals(get("LevelScreen", "state")), 20000);
	}

	public Class<?> type(String name) {
		try {
			return midlet.getClass().getClassLoader().loadClass(name.indexOf('.') < 0 ? "game." + name : name);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	private static Field field(Class<?> type, String name) {
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new RuntimeException("no field " + name);
	}

	/** A static field of a game class. */
	public Object get(String type, String name) {
		return get(type(type), null, name);
	}

	/** A field of an object. */
	public Object get(Object target, String name) {
		return get(target.getClass(), target, name);
	}

	private Object get(Class<?> type, Object target, String name) {
		try {
			return field(type, name).get(target);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	public int getInt(String type, String name) {
		return ((Integer) get(type, name)).intValue();
	}

	public void set(String type, String name, Object value) {
		try {
			field(type(type), name).set(null, value);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	/** Calls a method by name on a game class (target null) or object. */
	public Object call(String type, Object target, String name, Object... args) {
		for (Class<?> c = target == null ? type(type) : target.getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					try {
						m.setAccessible(true);
						return m.invoke(target, args);
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
			}
		}
		throw new RuntimeException("no method " + name);
	}

	public Displayable screen() {
		return Display.getDisplay(midlet).getCurrent();
	}

	private DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	public void press(int key) {
		display().keyPressed(key);
		sleep(150);
	}

	public void release(int key) {
		display().keyReleased(key);
		sleep(150);
	}

	public void tap(int key) {
		press(key);
		release(key);
	}

	/** Holds a key down until the condition holds. */
	public void holdUntil(int key, BooleanSupplier condition, long timeout) {
		display().keyPressed(key);
		try {
			until(condition, timeout);
		} finally {
			release(key);
		}
	}

	/** Runs the command with this label on the screen shown, or the List entry with this text. */
	public void select(String label) {
		Displayable shown = screen();
		DisplayableUI ui = (DisplayableUI) get(Displayable.class, shown, "ui");
		for (Object c : ui.getCommandsUI()) {
			if (((CommandUI) c).getCommand().getLabel().equals(label)) {
				command(shown, ((CommandUI) c).getCommand());
				return;
			}
		}
		List list = (List) shown;
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).equals(label)) {
				list.setSelectedIndex(i, true);
				command(shown, List.SELECT_COMMAND);
				return;
			}
		}
		throw new AssertionError("no " + label + " on " + shown.getTitle());
	}

	/** Runs the command on the event thread, as the phone does, and waits for the screen to change. */
	private void command(Displayable shown, Command c) {
		Display.getDisplay(midlet).callSerially(() -> display().commandAction(c, shown));
		long end = System.currentTimeMillis() + 3000;
		try {
			while (screen() == shown && System.currentTimeMillis() < end) {
				sleep(20);
			}
		} catch (NullPointerException destroyed) {
			return;
		}
		sleep(100);
	}

	/** Runs the code on the event thread, between two frames, and waits for it. */
	public void onEventThread(Runnable code) {
		Throwable[] failure = new Throwable[1];
		boolean[] done = new boolean[1];
		Display.getDisplay(midlet).callSerially(() -> {
			try {
				code.run();
			} catch (Throwable e) {
				failure[0] = e;
			}
			done[0] = true;
		});
		until(() -> done[0], 10000);
		if (failure[0] != null) {
			throw new AssertionError(failure[0]);
		}
	}

	public void waitState(int state) {
		until(() -> state == getInt("MainCanvas", "state"), 15000);
	}

	public static void until(BooleanSupplier condition, long timeout) {
		long end = System.currentTimeMillis() + timeout;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			sleep(20);
		}
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
