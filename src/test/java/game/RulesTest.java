/*
 * Checks the rules the jobs rest on, mostly by setting fields and calling game methods directly
 * through Play instead of playing. It covers the pause shared by shot and bomb, the pickup caps,
 * level restart values, score board entry, the save record and settings byte, big-endian map
 * parsing, and the pack reader's cache. Calls that touch the screen or the sprites run on the
 * event thread.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The rules that the jobs rest on. */
public class RulesTest {
	/**
	 * Spawns a sprite of the given type where the player stands, on the event thread. It then
	 * waits 400 ms so the game can handle the overlap.
	 */
	void spawnAtPlayer(Play play, int type) {
		play.onEventThread(() -> play.call("Sprite", null, "spawn", type, play.get("PlayerSprite", "posX"),
				play.get("PlayerSprite", "posY"), 512, 512, true, new int[] {0}, new int[] {0}));
		Play.sleep(400);
	}

	@Test
	public void shotAndBombShareThePauseAndPickUpsStopAtTheirCaps() throws Exception {
		Play play = Play.newGame();
		// With no ammo the shot does nothing, so the bomb that follows still fires and gems go
		// from 2 to 1. A shot straight after the bomb is then refused, and ammo stays 3.
		play.set("LevelScreen", "ammo", 0);
		play.tap(53);
		play.tap(48);
		assertEquals(1, play.getInt("LevelScreen", "gems"));
		play.set("LevelScreen", "ammo", 3);
		play.tap(53);
		assertEquals(3, play.getInt("LevelScreen", "ammo"));

		// Ammo caps at 10. Eight plus a pickup gives 10, and a second pickup leaves ammo at 10
		// while the pickup stays on the map.
		play.set("LevelScreen", "ammo", 8);
		spawnAtPlayer(play, 1);
		assertEquals(10, play.getInt("LevelScreen", "ammo"));
		spawnAtPlayer(play, 1);
		assertEquals(10, play.getInt("LevelScreen", "ammo"));
		assertTrue(JobsTest.hasSprite(play, 1));
		// Gems go from 5 to 6. With lives already at 3, a life pickup is left lying and lives stay
		// 3.
		play.set("LevelScreen", "gems", 5);
		spawnAtPlayer(play, 2);
		assertEquals(6, play.getInt("LevelScreen", "gems"));
		spawnAtPlayer(play, 0);
		assertEquals(3, play.getInt("LevelScreen", "lives"));
		assertTrue(JobsTest.hasSprite(play, 0));
	}

	@Test
	public void restartLevelRestoresTheValuesTheLevelStartedWith() throws Exception {
		Play play = Play.newGame();
		play.set("LevelScreen", "score", 500);
		play.set("LevelScreen", "lives", 1);
		play.set("LevelScreen", "ammo", 1);
		play.set("LevelScreen", "gems", 0);
		// Back from the game menu offers Restart Level. It resets score, lives, ammo and gems to
		// the level's start values (0, 3, 5 and 2), whatever they were.
		play.tap(35);
		play.select("Back");
		play.select("Restart Level");
		play.waitPlaying();
		assertEquals(0, play.getInt("LevelScreen", "score"));
		assertEquals(3, play.getInt("LevelScreen", "lives"));
		assertEquals(5, play.getInt("LevelScreen", "ammo"));
		assertEquals(2, play.getInt("LevelScreen", "gems"));
	}

	/**
	 * Opens the name prompt for this score, then fills the name field and sends the OK command
	 * straight to the board, as the form would.
	 */
	void enterName(Play menu, Object board, int score, String name) {
		menu.onEventThread(() -> menu.call(null, board, "promptForScore", score));
		Displayable form = menu.screen();
		menu.onEventThread(() -> {
			((TextField) menu.get(board, "nameField")).setString(name);
			Command ok = (Command) menu.call("MenuList", null, "getOkCommand", menu.get(board, "owner"));
			menu.call(null, board, "commandAction", ok, form);
		});
	}

	@Test
	public void scoreBoardTakesOnlyNamedScoresAboveAStoredOne() throws Exception {
		Play menu = Play.toMenu();
		Object board = menu.call("MenuList", null, "createScoreBoard");
		// A fresh board holds only zeros, so a score of 0 is below all of them and 1 is not. Once
		// the board is 50, 40, 30, 20, a score equal to the lowest, 20, also counts as below all.
		assertTrue((Boolean) menu.call(null, board, "isBelowAll", 0));
		assertFalse((Boolean) menu.call(null, board, "isBelowAll", 1));
		System.arraycopy(new int[] {50, 40, 30, 20}, 0, menu.get(board, "scores"), 0, 4);
		assertTrue((Boolean) menu.call(null, board, "isBelowAll", 20));
		// A blank name changes nothing. "B" with 40 goes in after the existing 40, which pushes 30
		// down and drops 20 off the board.
		enterName(menu, board, 40, "  ");
		assertArrayEquals(new int[] {50, 40, 30, 20}, (int[]) menu.get(board, "scores"));
		enterName(menu, board, 40, "B");
		assertArrayEquals(new int[] {50, 40, 40, 30}, (int[]) menu.get(board, "scores"));
		assertEquals("B", ((String[]) menu.get(board, "playerNames"))[2]);
		// A new board read from the store shows the same list, so the entry was stored.
		Object stored = menu.call("MenuList", null, "createScoreBoard");
		assertArrayEquals(new int[] {50, 40, 40, 30}, (int[]) menu.get(stored, "scores"));
	}

	@Test
	public void saveRecordAndSettingsByte() throws Exception {
		Play menu = Play.toMenu();
		menu.set("LevelScreen", "level", 3);
		menu.set("LevelScreen", "savedScore", 1000);
		menu.set("LevelScreen", "savedLives", 2);
		menu.set("LevelScreen", "savedAmmo", 7);
		menu.set("LevelScreen", "savedGems", 1);
		// The record is the level as a byte, then score, lives, ammo and gems as ints. These come
		// from the saved fields.
		menu.call("LevelScreen", null, "saveProgress", false);
		DataInputStream record = new DataInputStream(new ByteArrayInputStream(
				RecordStore.openRecordStore("c-lvl", false).getRecord(1)));
		assertEquals(3, record.readByte());
		assertEquals(1000, record.readInt());
		assertEquals(2, record.readInt());
		assertEquals(7, record.readInt());
		assertEquals(1, record.readInt());
		menu.set("LevelScreen", "level", 9);
		// With true, loadProgress only reports that a save exists and leaves the level at 9. With
		// false it applies the record.
		assertTrue((Boolean) menu.call("LevelScreen", null, "loadProgress", true));
		assertEquals(9, menu.getInt("LevelScreen", "level"));
		assertTrue((Boolean) menu.call("LevelScreen", null, "loadProgress", false));
		assertEquals(3, menu.getInt("LevelScreen", "level"));
		assertEquals(1000, menu.getInt("LevelScreen", "score"));
		assertEquals(2, menu.getInt("LevelScreen", "savedLives"));
		// saveProgress(true) removes the save, so the check then returns false.
		menu.call("LevelScreen", null, "saveProgress", true);
		assertFalse((Boolean) menu.call("LevelScreen", null, "loadProgress", true));

		RecordStore settings = RecordStore.openRecordStore("c-set", true);
		while (settings.getNumRecords() < 1) {
			settings.addRecord(new byte[0], 0, 0);
		}
		// A settings byte of 5 turns music and debug on and effects off. An empty record
		// afterwards leaves debug as it was.
		settings.setRecord(1, new byte[] {5}, 0, 1);
		menu.call("MenuList", null, "loadSettings");
		assertTrue((Boolean) menu.get("GameLet", "musicEnabled"));
		assertFalse((Boolean) menu.get("GameLet", "effectsEnabled"));
		assertTrue((Boolean) menu.get("GameLet", "debug"));
		RecordStore.openRecordStore("c-set", true).setRecord(1, new byte[0], 0, 0);
		menu.call("MenuList", null, "loadSettings");
		assertTrue((Boolean) menu.get("GameLet", "debug"));
	}

	@Test
	public void mapRectanglesAndShortsAreReadBigEndian() throws Exception {
		Play play = Play.newGame();
		// The data starts with a width of 2 and a height of 3 as big-endian shorts. The cell bytes
		// 1 to 6 fill the grid column by column, so column 1 begins with 4. Pixel size is cells
		// times the given tile size: 2 x 16, 3 x 16, or 3 x 8.
		Object layer = play.call("TileLayer", null, "create", 591742370,
				new byte[] {0, 2, 0, 3, 0, 0, 1, 2, 3, 4, 5, 6}, 16, 16);
		assertEquals(4, ((byte[][]) play.get(layer, "cells"))[1][0]);
		assertEquals(32, play.get(layer, "pixelWidth"));
		assertEquals(48, play.get(layer, "pixelHeight"));
		Object flat = play.call("TileLayer", null, "create", 591742370,
				new byte[] {0, 2, 0, 3, 0, 0, 1, 2, 3, 4, 5, 6}, 16, 8);
		assertEquals(24, play.get(flat, "pixelHeight"));
		// After the first byte, the short 2 gives the rect count, and each rect is four big-endian
		// shorts, so FF 9C reads as -100. The second rect has no bytes left and reads as zeros.
		int[][] rects = (int[][]) play.call(null, play.get("LevelScreen", "instance"), "parseRects",
				new byte[] {9, 0, 2, 0, 1, 0, 2, 0, 3, (byte) 0xFF, (byte) 0x9C});
		assertArrayEquals(new int[] {1, 2, 3, -100}, rects[0]);
		assertArrayEquals(new int[] {0, 0, 0, 0}, rects[1]);
	}

	@Test
	public void packReaderCachesImagesAndOverwritesEveryListedSlot() throws Exception {
		Play menu = Play.toMenu();
		Object[] cache = (Object[]) menu.get("GameLet", "resourceCache");
		// The ten-image pack is cached, so a second load returns the same array. After an unload
		// and a reload, slot 32 of the cache holds a byte array.
		Object digits = menu.call("GameLet", null, "loadImages", 557974795);
		assertEquals(10, ((Object[]) digits).length);
		assertSame(digits, menu.call("GameLet", null, "loadImages", 557974795));
		menu.call("GameLet", null, "unloadResource", 557974795);
		menu.call("GameLet", null, "loadImages", 557974795);
		assertTrue(cache[32] instanceof byte[]);
		// loadBytes returns a new array on every call, and 0x89 is the first byte of the PNG
		// signature.
		byte[] splash = (byte[]) menu.call("GameLet", null, "loadBytes", 4196182, true);
		assertEquals((byte) 0x89, splash[0]);
		assertNotSame(splash, menu.call("GameLet", null, "loadBytes", 4196182, true));
		try {
			// Skipping 71 of 70 bytes must fail with EOFException. It arrives here wrapped in
			// reflection's InvocationTargetException inside Play's RuntimeException.
			menu.call("app.AppMain", null, "skipBytes", new DataInputStream(new ByteArrayInputStream(new byte[70])), 71);
			throw new AssertionError("skipped past the end");
		} catch (RuntimeException e) {
			assertTrue(e.getCause().getCause() instanceof EOFException);
		}
	}
}
