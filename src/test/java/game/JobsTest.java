/*
 * Plays the MIDlet end to end through Play, with one test per job a player can see, and checks
 * each outcome by reading the game's fields by name. Keys go in as MIDP key codes, and menus are
 * driven by command labels. Each wait polls a condition under a time limit, so a stuck game fails
 * with a timeout rather than hanging. The static helpers below read shared game state (the
 * resource cache, the active sprites, and the level screen's banner and player fields), and
 * RulesTest reuses them. Each test starts its own game, and Play ends the one before it.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test a job of ../shared/GAME.md, played on the real MIDlet. */
public class JobsTest {

	/**
	 * True only while the cached resource in this slot holds a Player in the STARTED state. An
	 * empty slot, or one still holding raw bytes, counts as not playing. The tests use slot 3 for
	 * the title music and slot 13 for the sound of a shot.
	 */
	static boolean started(Play play, int slot) {
		Object cached = ((Object[]) play.get("GameLet", "resourceCache"))[slot];
		if (cached == null || cached instanceof byte[]) {
			return false;
		}
		Player player = (Player) play.get(cached, "player");
		return player != null && player.getState() == Player.STARTED;
	}

	/**
	 * Scans the live sprite list for any sprite of this type. The numbers are the game's own: 25
	 * is the walker that a shot removes, and 28 and 29 are the sprites that a shot and a bomb add.
	 */
	static boolean hasSprite(Play play, int type) {
		for (Object sprite : (java.util.Vector<?>) play.get("Sprite", "activeSprites")) {
			if ((Integer) play.get(sprite, "type") == type) {
				return true;
			}
		}
		return false;
	}

	/**
	 * These are the two lines the level screen shows between plays, such as "Get Ready!" and
	 * "Level 1".
	 */
	static String[] banner(Play play) {
		return (String[]) play.get(play.get("LevelScreen", "instance"), "introText");
	}

	static int x(Play play) {
		return play.getInt("PlayerSprite", "posX");
	}

	static boolean dead(Play play) {
		return (Boolean) play.get(play.get("LevelScreen", "instance"), "playerDead");
	}

	/** Level 1 from its start: shoot the walker, climb, walk to the exit. */
	static void finishLevelOne(Play play) {
		// Each hold ends when its condition holds. The player walks right to x 234, where the
		// walker is in range, and fires. After the walker vanishes, the player walks on to x 468
		// and holds key 50 to climb until posY is 56 or less. Then the player walks until the
		// level screen reaches state 11, the state that shows the banner.
		play.holdUntil(54, () -> x(play) >= 234, 20000);
		play.tap(53);
		Play.until(() -> !hasSprite(play, 25), 5000);
		play.holdUntil(54, () -> x(play) >= 468, 20000);
		play.holdUntil(50, () -> play.getInt("PlayerSprite", "posY") <= 56, 20000);
		play.holdUntil(54, () -> play.getInt("LevelScreen", "state") == 11, 30000);
	}

	@Test
	public void job01StartShowsSplashThenTitleWithMusicThenMenu() throws Exception {
		Play play = new Play();
		// State 2 is the splash and state 3 is the title, and the time between them must be at
		// least 3000 ms.
		play.waitState(2);
		long splash = System.currentTimeMillis();
		play.waitState(3);
		assertTrue(System.currentTimeMillis() - splash >= 3000);
		// The title keeps exactly two images loaded, and its music is slot 3.
		assertEquals(2, ((Object[]) play.get("MainCanvas", "images")).length);
		Play.until(() -> started(play, 3), 5000);
		// Any key leaves the title: this test uses 49, while Play.toMenu uses 53.
		play.tap(49);
		Play.until(() -> play.screen() instanceof List, 5000);
		assertEquals("Main menu", play.screen().getTitle());
	}

	@Test
	public void job02MainMenuBackReturnsToTitle() throws Exception {
		Play play = Play.toMenu();
		play.select("Back");
		// Back from the main menu shows the canvas again, in title state 3.
		assertSame(play.get("MainCanvas", "instance"), play.screen());
		assertEquals(3, play.getInt("MainCanvas", "state"));
	}

	@Test
	public void job03NewGameShowsGetReadyThenPlays() throws Exception {
		Play play = Play.toMenu();
		play.select("Start game");
		play.select("New Game");
		// State 6 is the canvas in play. The LevelScreen instance appears a moment later, so the
		// test waits for it before reading the banner.
		play.waitState(6);
		Play.until(() -> play.get("LevelScreen", "instance") != null, 5000);
		assertArrayEquals(new String[] {"Get Ready!", "Level 1"}, banner(play));
		play.waitPlaying();
		// Level numbers are zero-based, so 0 is the banner's "Level 1".
		assertEquals(0, play.getInt("LevelScreen", "level"));
	}

	@Test
	public void job04KeysJumpFireBombAndWalk() throws Exception {
		Play play = Play.newGame();
		int y = play.getInt("PlayerSprite", "posY");
		// Holding key 50 jumps. posY must fall more than 20 pixels below the start and then return
		// to exactly the same ground height.
		play.holdUntil(50, () -> play.getInt("PlayerSprite", "posY") < y - 20, 3000);
		Play.until(() -> play.getInt("PlayerSprite", "posY") == y, 5000);
		// A shot spends one of the five starting rounds (5 to 4) and adds a sprite of type 28.
		play.tap(53);
		assertEquals(4, play.getInt("LevelScreen", "ammo"));
		assertTrue(hasSprite(play, 28));
		// Shots and bombs share one pause, as RulesTest shows, so the test waits it out. The bomb
		// then spends one of the two starting gems and adds a sprite of type 29.
		Play.sleep(2100);
		play.tap(48);
		assertEquals(1, play.getInt("LevelScreen", "gems"));
		assertTrue(hasSprite(play, 29));
		int start = x(play);
		// Key 54 walks right by 32 pixels, -4 also walks right, and -3 walks back left by 16. Each
		// step is measured from the same start.
		play.holdUntil(54, () -> x(play) >= start + 32, 3000);
		play.holdUntil(-4, () -> x(play) >= start + 96, 3000);
		play.holdUntil(-3, () -> x(play) <= start + 80, 3000);
	}

	@Test
	public void job05PickUpsAddToTheCounters() throws Exception {
		Play play = Play.newGame();
		play.set("LevelScreen", "lives", 2);
		boolean[] sparkle = new boolean[1];
		// The sparkle flag is ORed in before the position test runs, so a type 31 sprite seen at
		// any moment of the walk counts. The walk to x 230 collects the pickups along the way.
		play.holdUntil(54, () -> (sparkle[0] |= hasSprite(play, 31)) && x(play) >= 230, 20000);
		// Lives are lowered to 2 first so that the life pickup can raise them. Worked from the
		// start values, lives go 2 to 3, ammo 5 to 10, gems 2 to 4 and score 0 to 110.
		assertEquals(3, play.getInt("LevelScreen", "lives"));
		assertEquals(10, play.getInt("LevelScreen", "ammo"));
		assertEquals(4, play.getInt("LevelScreen", "gems"));
		assertEquals(110, play.getInt("LevelScreen", "score"));
		// The collected life pickup, type 0, is gone.
		assertFalse(hasSprite(play, 0));
	}

	@Test
	public void job06ShotKillsWalkerAndExplosionMovesBlock() throws Exception {
		Play play = Play.newGame();
		play.holdUntil(54, () -> x(play) >= 234, 20000);
		assertTrue(hasSprite(play, 25));
		play.tap(53);
		Play.until(() -> !hasSprite(play, 25), 5000);
		assertFalse(dead(play));
		// level 5 has a breakable block on the way
		play.onEventThread(() -> {
			play.set("LevelScreen", "level", 4);
			play.call("MainCanvas", null, "setState", 12, true);
		});
		play.waitPlaying();
		play.holdUntil(54, () -> x(play) >= 176, 20000);
		// The player drops a bomb at x 176, then walks left with key 52 to x 136 or less and must
		// survive. Sprite 21 must exist, sprite 16 must appear, and then 21 must disappear.
		play.tap(48);
		play.holdUntil(52, () -> x(play) <= 136, 5000);
		assertTrue(hasSprite(play, 21));
		Play.until(() -> hasSprite(play, 16), 6000);
		Play.until(() -> !hasSprite(play, 21), 5000);
		assertFalse(dead(play));
	}

	@Test
	public void job07DeathCostsALifeAndRestartsTheLevel() throws Exception {
		Play play = Play.newGame();
		// Walking right with nothing else done ends in death. Death costs one of three lives and
		// keeps the 110 scored from pickups until the restart.
		play.holdUntil(54, () -> dead(play), 30000);
		assertEquals(2, play.getInt("LevelScreen", "lives"));
		assertEquals(110, play.getInt("LevelScreen", "score"));
		Play.until(() -> play.getInt("LevelScreen", "state") == 11, 5000);
		assertArrayEquals(new String[] {"Rick R.I.P.", "Try Again!"}, banner(play));
		// The restart returns score, ammo and gems to the level's start values (0, 5 and 2) and
		// puts the player back at x 16.
		play.waitPlaying();
		assertEquals(0, play.getInt("LevelScreen", "score"));
		assertEquals(5, play.getInt("LevelScreen", "ammo"));
		assertEquals(2, play.getInt("LevelScreen", "gems"));
		assertEquals(16, x(play));
	}

	@Test
	public void job08ReachingTheExitLoadsTheNextLevel() throws Exception {
		Play play = Play.newGame();
		finishLevelOne(play);
		// After the exit, the banner starts with "Congratulation!" and play resumes on level index
		// 1.
		assertEquals("Congratulation!", banner(play)[0]);
		play.waitPlaying();
		assertEquals(1, play.getInt("LevelScreen", "level"));
	}

	@Test
	public void job09GameOverAsksForANameAndMissionCompleteShowsTheBoard() throws Exception {
		Play play = Play.newGame();
		play.holdUntil(54, () -> x(play) >= 200, 20000);
		// Lives drop to 1 only after the walk to x 200. The next death is then the last, and the
		// banner turns to "Game Over!".
		play.set("LevelScreen", "lives", 1);
		play.holdUntil(54, () -> dead(play), 30000);
		Play.until(() -> play.getInt("LevelScreen", "state") == 11, 5000);
		assertEquals("Game Over!", banner(play)[1]);
		// The name form's first item is its text field. OK puts the name at the top of the board
		// that is then shown.
		Play.until(() -> play.screen() instanceof Form, 15000);
		((TextField) ((Form) play.screen()).get(0)).setString("RICK");
		play.select("OK");
		assertEquals("RICK", ((String[]) play.get(play.screen(), "playerNames"))[0]);
		play.select("Back");
		Play.until(() -> play.screen() instanceof List, 5000);
		assertEquals("Main menu", play.screen().getTitle());

		play.select("Start game");
		play.select("New Game");
		play.waitPlaying();
		// On the event thread, the test places the player on the last level (index 15) at a fixed
		// point that ends it, with the score set to 0.
		play.onEventThread(() -> {
			play.set("LevelScreen", "level", 15);
			play.set("LevelScreen", "score", 0);
			play.set("PlayerSprite", "posX", 1252);
			play.set("PlayerSprite", "posY", 168);
		});
		Play.until(() -> play.getInt("LevelScreen", "state") == 11, 5000);
		assertEquals("Mission Complet", banner(play)[0]);
		// State 8 shows the board. With a final score of 0, the first game's 110 stays on top.
		Play.until(() -> play.getInt("MainCanvas", "state") == 8, 15000);
		Play.until(() -> play.get(play.screen(), "playerNames") != null, 5000);
		assertEquals(110, ((int[]) play.get(play.screen(), "scores"))[0]);
	}

	@Test
	public void job10GameMenuSavesAndContinues() throws Exception {
		Play play = Play.newGame();
		// Key 35, the pound key, opens the game menu during play.
		play.tap(35);
		assertEquals("Game menu", play.screen().getTitle());
		play.select("Save level");
		assertEquals("Level saved", ((Alert) play.screen()).getString());
		// Saving writes one record to the c-lvl store, and the alert then returns to a list.
		assertEquals(1, RecordStore.openRecordStore("c-lvl", false).getNumRecords());
		Play.until(() -> play.screen() instanceof List, 5000);
		play.select("Back");
		// Back from the game menu gives a three-entry list. It holds Continue Game, and the other
		// tests use its Restart Level and Goto Main Menu.
		assertEquals(3, ((List) play.screen()).size());
		play.select("Continue Game");
		assertEquals(6, play.getInt("MainCanvas", "state"));
		assertSame(play.get("MainCanvas", "instance"), play.screen());
		// Key -6 also opens the game menu during play.
		play.tap(-6);
		assertEquals("Game menu", play.screen().getTitle());
	}

	@Test
	public void job11ContinueStartsTheSavedLevel() throws Exception {
		Play play = Play.newGame();
		// The saved fields hold what the save writes. Setting them here, rather than playing,
		// shows that Continue restores each of them.
		play.set("LevelScreen", "level", 5);
		play.set("LevelScreen", "savedScore", 1234);
		play.set("LevelScreen", "savedLives", 2);
		play.set("LevelScreen", "savedAmmo", 7);
		play.set("LevelScreen", "savedGems", 3);
		play.tap(35);
		play.select("Save level");
		Play.until(() -> play.screen() instanceof List, 5000);
		play.select("Back");
		play.select("Goto Main Menu");
		Play.until(() -> play.screen() instanceof List, 5000);
		play.select("Start game");
		// With a saved level, the start list shows Continue Game as its first entry.
		assertEquals("Continue Game", ((List) play.screen()).getString(0));
		play.select("Continue Game");
		play.waitPlaying();
		assertEquals(5, play.getInt("LevelScreen", "level"));
		assertEquals(1234, play.getInt("LevelScreen", "score"));
		assertEquals(2, play.getInt("LevelScreen", "lives"));
		assertEquals(7, play.getInt("LevelScreen", "ammo"));
		assertEquals(3, play.getInt("LevelScreen", "gems"));
	}

	@Test
	public void job12OptionsAreSavedAndGateMusicAndSound() throws Exception {
		Play play = Play.toMenu();
		play.select("Options");
		ChoiceGroup options = (ChoiceGroup) ((Form) play.screen()).get(0);
		// Clears both option boxes, index 0 and index 1. Back then stores them as the single
		// settings byte 0.
		options.setSelectedIndex(0, false);
		options.setSelectedIndex(1, false);
		play.select("Back");
		assertEquals(0, RecordStore.openRecordStore("c-set", false).getRecord(1)[0]);
		// Music is forced on here. After the return to the title it is off again and slot 3 has
		// not started, so the stored setting wins.
		play.set("GameLet", "musicEnabled", true);
		play.select("Back");
		play.waitState(3);
		Play.sleep(1500);
		assertFalse((Boolean) play.get("GameLet", "musicEnabled"));
		assertFalse(started(play, 3));
		play.tap(49);
		Play.until(() -> play.screen() instanceof List, 5000);
		play.select("Start game");
		play.select("New Game");
		play.waitPlaying();
		boolean[] sound = new boolean[1];
		// The hold is expected to time out, so its AssertionError is swallowed. Only the sound
		// flag decides the result, and ammo 4 proves the shot itself fired.
		try {
			play.holdUntil(53, () -> sound[0] |= started(play, 13), 600);
		} catch (AssertionError timedOut) {
		}
		assertFalse(sound[0]);
		assertEquals(4, play.getInt("LevelScreen", "ammo"));
		play.tap(35);
		play.select("Options");
		((ChoiceGroup) ((Form) play.screen()).get(0)).setSelectedIndex(1, true);
		play.select("Back");
		play.select("Back");
		play.select("Continue Game");
		Play.sleep(1500);
		play.holdUntil(53, () -> started(play, 13), 600);
	}

	@Test
	public void job13HelpOpensEachTopic() throws Exception {
		Play play = Play.toMenu();
		play.select("Help");
		List topics = (List) play.screen();
		assertEquals(5, topics.size());
		String[] texts = (String[]) play.get("GameData", "helpTexts");
		// Each of the five topics opens a form titled with the topic and holding
		// GameData.helpTexts at the same index. Back returns the very same List object.
		for (int i = 0; i < 5; i++) {
			play.select(topics.getString(i));
			Form text = (Form) play.screen();
			assertEquals(topics.getString(i), text.getTitle());
			assertEquals(texts[i], ((StringItem) text.get(0)).getText());
			play.select("Back");
			assertSame(topics, play.screen());
		}
		play.select("Back");
		assertEquals("Main menu", play.screen().getTitle());
	}

	@Test
	public void job14HighScoreShowsTheStoredBoard() throws Exception {
		Play play = Play.toMenu();
		play.select("High score");
		// An empty board shows "....." as its first name.
		assertEquals(".....", ((String[]) play.get(play.screen(), "playerNames"))[0]);
		play.select("Back");
		assertEquals("Main menu", play.screen().getTitle());
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
		// Writes four entries, each an int score followed by a UTF name and best first, over
		// record 1 of c-scr. Reopening the board reads them back in that order.
		for (int i = 0; i < 4; i++) {
			out.writeInt(400 - 100 * i);
			out.writeUTF("P" + i);
		}
		RecordStore store = RecordStore.openRecordStore("c-scr", false);
		store.setRecord(1, bytes.toByteArray(), 0, bytes.size());
		play.select("High score");
		assertArrayEquals(new String[] {"P0", "P1", "P2", "P3"}, (String[]) play.get(play.screen(), "playerNames"));
		assertArrayEquals(new int[] {400, 300, 200, 100}, (int[]) play.get(play.screen(), "scores"));
	}

	@Test
	public void job15QuitEndsTheMidlet() throws Exception {
		Play play = Play.toMenu();
		play.select("Quit");
		// Quit destroys the MIDlet, so the emulator's current MIDlet changes and AppMain records
		// stopped.
		Play.until(() -> MIDletBridge.getCurrentMIDlet() != play.midlet, 5000);
		assertTrue((Boolean) play.get("app.AppMain", "stopped"));
	}

	@Test
	public void job16AppMainScreenStackAndHelpers() throws Exception {
		Play play = Play.toMenu();
		javax.microedition.lcdui.Display display = javax.microedition.lcdui.Display.getDisplay(play.midlet);
		Form first = new Form("first");
		Form beneath = new Form("beneath");
		Alert alert = new Alert("alert");
		// After reset the screen stack is empty, so getCurrentScreen returns null. setScreen then
		// shows the first form.
		play.onEventThread(() -> {
			play.call("app.AppMain", null, "reset");
			assertNull(play.call("app.AppMain", null, "getCurrentScreen", display));
			play.call("app.AppMain", null, "setScreen", display, first);
			assertSame(first, play.call("app.AppMain", null, "getCurrentScreen", display));
		});
		Play.until(() -> display.getCurrent() == first, 3000);
		play.onEventThread(() -> {
			// With screenDepth forced to 1, the next two setScreen calls leave first on the
			// display. popScreen then shows alert, while getCurrentScreen reports beneath.
			play.set("app.AppMain", "screenDepth", 1);
			play.call("app.AppMain", null, "setScreen", display, beneath);
			play.call("app.AppMain", null, "setScreen", display, alert);
		});
		Play.sleep(300);
		assertSame(first, display.getCurrent());
		play.onEventThread(() -> play.call("app.AppMain", null, "popScreen"));
		Play.until(() -> display.getCurrent() == alert, 3000);
		assertSame(beneath, play.call("app.AppMain", null, "getCurrentScreen", display));
		// showError puts up an alert with the given message and a FOREVER timeout.
		play.onEventThread(() -> play.call("app.AppMain", null, "showError", "broken", new Exception()));
		Play.until(() -> display.getCurrent() != alert, 3000);
		assertEquals("broken", ((Alert) display.getCurrent()).getString());
		assertEquals(Alert.FOREVER, ((Alert) display.getCurrent()).getTimeout());
		javax.microedition.lcdui.Canvas canvas = (javax.microedition.lcdui.Canvas) play.get("MainCanvas", "instance");
		assertTrue((Boolean) play.call("app.AppMain", null, "enableFullScreen", canvas));
		// The stream covers bytes 1, 2 and 3 of the array (offset 1, length 3). Skipping 2 leaves
		// 3, and the next read reaches the end of the stream.
		java.io.DataInputStream in = (java.io.DataInputStream) play.call("app.AppMain", null, "openDataStream",
				new byte[] {9, 1, 2, 3, 4}, 1, 3);
		play.call("app.AppMain", null, "skipBytes", in, 2);
		assertEquals(3, in.readByte());
		assertEquals(-1, in.read());
		// The Base64 tables put '+' at index 62, decode 'a' to 26, and mark '=' as no value with
		// -1.
		assertEquals('+', ((char[]) play.get("app.AppMain", "base64Alphabet"))[62]);
		byte[] decode = (byte[]) play.get("app.AppMain", "base64Decode");
		assertEquals(26, decode['a']);
		assertEquals(-1, decode['=']);
	}
}
