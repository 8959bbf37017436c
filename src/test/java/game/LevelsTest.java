/*
 * Loads all 16 levels in turn inside one running game. For each it checks what play relies on: no
 * empty cell, a start that is clear of blocks but has ground just below it, an exit inside the
 * map, and at least one climb area.
 */
package game;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelsTest {

	/** Each of the 16 levels loads from pack 68 as the game loads it, and its start stands on ground. */
	@Test
	public void everyLevelLoadsWithItsStartOnGround() throws Exception {
		Play play = Play.newGame();
		int[][] starts = (int[][]) play.get("GameData", "startPositions");
		int[][] exits = (int[][]) play.get("GameData", "exitPositions");
		for (int level = 0; level < 16; level++) {
			int l = level;
			// The level change and loadLevel run together on the event thread, so the load lands
			// between frames.
			play.onEventThread(() -> {
				play.set("LevelScreen", "level", l);
				play.call("LevelScreen", play.get("LevelScreen", "instance"), "loadLevel");
			});
			Object screen = play.get("LevelScreen", "instance");
			Object map = play.get(screen, "map");
			byte[][] cells = (byte[][]) play.get(map, "cells");
			for (byte[] column : cells) {
				for (byte cell : column) {
					assertNotEquals("level " + (l + 1) + " has an empty cell", 0, cell);
				}
			}
			// The start is a centre point, and subtracting 8 gives a 16 by 16 box: a start of (40,
			// 40) tests 32 to 48 on both axes. The same box moved down 4 pixels must touch ground.
			int x = starts[l][0] - 8;
			int y = starts[l][1] - 8;
			assertFalse("level " + (l + 1) + " starts inside a block",
					(Boolean) play.call(null, screen, "hitsAny", x, y, 16, 16));
			assertTrue("level " + (l + 1) + " has no ground under its start",
					(Boolean) play.call(null, screen, "hitsAny", x, y + 4, 16, 16));
			assertTrue("level " + (l + 1) + " has its exit outside the map",
					exits[l][0] < (Integer) play.get(map, "pixelWidth") && exits[l][1] < (Integer) play.get(map, "pixelHeight"));
			assertTrue("level " + (l + 1) + " has no climb area",
					((int[][]) play.get(play.get("PlayerSprite", "instance"), "climbRects")).length > 0);
		}
	}
}
