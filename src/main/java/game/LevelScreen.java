package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class LevelScreen implements GameData {

	
	public static LevelScreen instance;
	
	public int screenWidth;
	public int screenHeight;
	
	public int offsetX = 0;
	public int offsetY = 0;
	
	// Game state
	public static int state;
	public static int level;
	public static int savedScore;   // saved at level start
	public static int savedLives;
	public static int savedAmmo;
	public static int savedGems;
	public static int score;        // current gameplay values
	public static int lives;
	public static int ammo;
	public static int gems;
	private Image[] hudImages;
	private Image[] digitImages;
	private static int queuedKey;
	private static int hasQueuedKey;
	private static int holdCount;
	private static int nextKey; // next queued key
	private static int hasNextKey; // flag: nextKey is valid
	public boolean playerDead;
	private int screenIntroX;
	public static boolean loaded; // true = start from saved progress
	private long stateTimer; // timestamp for state transition timing
	private String[] introText; // banner text lines

	// Level data
	public TileLayer map; // tile map and camera
	public int[][] solidRects;  // collision rectangles (solid blocks)
	public int[][] platformRects; // platform rectangles
	public Vector solidSprites; // sprites that block like solid rectangles (types 20 and 21)
	public int maxX; // map width - screen width
	public int maxY; // map height - screen height
	public int lastScrollY; // previous Y while scrolling
	
	public LevelScreen(){
		screenWidth = 128;
		screenHeight =96;
		solidRects = null;
		platformRects = null;
		solidSprites = new Vector();
		lastScrollY = Integer.MAX_VALUE;
		if(loaded){
			score = savedScore;
			lives = savedLives;
			ammo = savedAmmo;
			gems = savedGems;
		}
		// This runs after the loaded block, so a save made at level 0 still starts with the fresh
		// values 0/5/2/3.
		if(level == 0){
			score = 0;
			savedScore = 0;
			ammo = 5;
			savedAmmo = 5;
			gems = 2;
			savedGems = 2;
			lives = 3;
			savedLives = 3;
		}
		
		hudImages = GameLet.loadImages(541197071); // HUD sprites (0-4)
		digitImages = GameLet.loadImages(557974795); // digit sprites (0-9)
		instance = this;
		loadLevel();
		hasNextKey = 0;
		nextKey = 0;
		holdCount = 0;
	}
	public void queueKey(int key) {
		// The first slot is filled whenever it is empty or holds 0. Otherwise the second slot is
		// overwritten, so the latest key wins.
		if (queuedKey == 0 || hasQueuedKey == 0) {
			queuedKey = key;
			hasQueuedKey = 1;
		} else {
			nextKey = key;
			hasNextKey = 1;
		}
	}

	public void holdKey(int key) {
		holdCount++;
	}
	public void paint(Graphics g){
		Sprite.flushPending();
		if (processInput()) {
			checkLevelEnd();
			drawScene(g);
		}
	}
	private boolean processInput() {
		// When # or -6 goes to the pause screen, this returns false, so paint skips the end check
		// and drawing for that frame.
		if (state == 10) { // gameplay
			// '#' or left soft key -> pause
			if (queuedKey == Canvas.KEY_POUND || queuedKey  == -6) { // '#', left soft key
				MainCanvas.setState(5, false); // pause screen				
				hasQueuedKey = 0;
				holdCount = 0;
				queuedKey = 0;
				return false;
			}
			PlayerSprite.instance.onInput(queuedKey); // Forward input to player
			if (holdCount > 0) {
				// A key queued twice in a row is used once.
				if (queuedKey == nextKey) {
					hasNextKey = 0;
					nextKey = 0;
				}
				queuedKey = nextKey;
				hasQueuedKey = hasNextKey;
				hasNextKey = 0;
				nextKey = 0;
				if (hasNextKey <= 1) {
					holdCount = 0;
				} else {
					holdCount--;
				}
			}
		}
		return true;
	}
	
	public static void loseLife(){
		// Lives never go below 0. This needs a live instance.
		if(lives > 0)
		lives--;
		instance.playerDead = true;
	}
	private void drawScene(Graphics g){
		switch (state) {
			case 9: // level intro
			case 11: // level end
				g.setColor(0);
				g.fillRect(0, 0, 128, 96);
				drawBanner(g, screenIntroX, introText[0], introText[1]);
				// The bar moves 4 pixels per frame from -64 and must land exactly on 64, which
				// takes 32 frames. Any step that does not divide 128 would never stop. The timer
				// restarts on every step, so the 2500 ms wait counts from when the bar stops.
				if (screenIntroX != 64) {
					screenIntroX += 4;
					stateTimer = System.currentTimeMillis();
				} else if (System.currentTimeMillis() - stateTimer > 2500) {
					// Advance to next state
					if (state == 9) {
						// Intro
						setState(10);
					} else if (!advanceLevel()) {
						// No more levels
						showResult();
					} else {
						MainCanvas.setState(12, true);
					}
				}
				break;

			case 10: // gameplay
				map.draw(g);
				Sprite.paintAll(g);
				PlayerSprite.instance.render(g);
				break;
		}

		// HUD
		g.drawImage(hudImages[lives > 0 ? 0 : 1], 4, 5, Graphics.TOP | Graphics.LEFT); // heart 0
		g.drawImage(hudImages[lives > 1 ? 0 : 1], 13, 5, Graphics.TOP | Graphics.LEFT); // heart 1
		g.drawImage(hudImages[lives > 2 ? 0 : 1], 22, 5, Graphics.TOP | Graphics.LEFT); // heart 2
		g.drawImage(hudImages[2], 35, 1, Graphics.TOP | Graphics.LEFT); // gem icon
		drawNumber(g, 44, 5, gems, 1);
		g.drawImage(hudImages[3], 56, 3, Graphics.TOP | Graphics.LEFT); // ammo icon
		drawNumber(g, 63, 5, ammo, 2);
		g.drawImage(hudImages[4], 82, 3, Graphics.TOP | Graphics.LEFT); // score icon
		drawNumber(g, 95, 5, score, 5);
	}
	
	public void setState(int newState){
		if (newState == 9) {
			// Level intro
			screenIntroX = -64; // slide in from left
			stateTimer = 0;
			introText = new String[]{
				"Get Ready!",
				"Level " + (level + 1)
			};
		} else {
			if (newState == 11) {
				screenIntroX = -64;
				stateTimer = 0;
				if (playerDead) {
					if (lives > 0) {
						introText = new String[]{"Rick R.I.P.", "Try Again!"};
					} else {			
						if (GameLet.musicEnabled) {
							GameLet.getPlayer(88214349).play(1);
						}
						introText = new String[]{"Rick R.I.P.", "Game Over!"};
					}
				} else {
					if (GameLet.musicEnabled) {
						GameLet.getPlayer(71436123).play(1);
					}
					// Index 15 is the last level, matching the limit of 16 in advanceLevel.
					if (level == 15) {
						introText = new String[]{"Mission Complet", "Game Over!"};
					} else {
						introText = new String[]{"Congratulation!", "Level " + (level + 1) + " complet"};
					}
				}
				
			}
		}
		state = newState;
	}
	
	private boolean checkLevelEnd() {
		if (state == 10) {
			// When pathIndex has passed every entry of animationTable[0], it counts as a lost
			// life.
			if (PlayerSprite.instance.pathIndex == GameData.animationTable[0].length) {
				LevelScreen.loseLife();
				instance.setState(11); // level end
			} else if (lives == 0 || PlayerSprite.instance.atTarget()) {
				setState(11); // level end
			} else {
				// Update player state and apply delayed action
				if (PlayerSprite.instance.pendingAction != 0) {
					PlayerSprite.instance.onInput(PlayerSprite.instance.pendingAction);
					PlayerSprite.instance.pendingAction = 0;
				}
				PlayerSprite.instance.onInput(0);
				Sprite.updateActive();
			}
		}
		return false;
	}
	
	public void loadLevel() { // Load current level's data
		lastScrollY = Integer.MAX_VALUE; // Reset scroll tracking
		// All five blobs are fetched before releaseLevelData unloads each table's resources.
		byte[] mapData = GameLet.getBytes(GameData.mapIds[LevelScreen.level]);
		byte[] solidData = GameLet.getBytes(GameData.solidRectIds[LevelScreen.level]);
		byte[] platformData = GameLet.getBytes(GameData.platformRectIds[LevelScreen.level]);
		byte[] climbData = GameLet.getBytes(GameData.climbRectIds[LevelScreen.level]);
		byte[] spriteData = GameLet.getBytes(GameData.spriteListIds[LevelScreen.level]);

		// Release level resource tables
		releaseLevelData(GameData.mapIds);
		releaseLevelData(GameData.solidRectIds);
		releaseLevelData(GameData.platformRectIds);
		releaseLevelData(GameData.climbRectIds);
		releaseLevelData(GameData.spriteListIds);

		// Parse tile map and collision/platform data
		this.map = TileLayer.create(591742370, mapData, 16, 16); // 16x16 tiles
		this.solidRects = parseRects(solidData); // collision rectangles
		this.platformRects = parseRects(platformData); // platform rectangles

		// Load sprites from data
		try {
			// A failure is printed and loading continues, so the player, bounds and intro are
			// still set up.
			Sprite.loadSprites(spriteData);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Create player sprite
		PlayerSprite.create(GameData.startPositions[LevelScreen.level]); // start position
		// The player gets its own rectangle set from blob D, separate from platformRects, which come
		// from blob C.
		PlayerSprite.instance.climbRects = parseRects(climbData); // climb areas

		// Compute map bounds with overscan offsets
		int edgeMargin = 0;
		// The limit is the map width minus half of the 128-pixel screen, so a 640-pixel-wide map
		// gives 576.
		this.maxX = this.map.pixelWidth - 64;
		this.maxY = edgeMargin + this.map.pixelHeight - 48;

		// Initialize camera scroll offsets
		this.offsetX = (GameData.startPositions[LevelScreen.level][0] > 64) ? (64 - GameData.startPositions[LevelScreen.level][0]) : 0;
		this.offsetY = (GameData.startPositions[LevelScreen.level][1] > 64 - edgeMargin) ? (64 - GameData.startPositions[LevelScreen.level][1] - edgeMargin) : edgeMargin;
		this.offsetY -= 16; // extra vertical offset

		// Preload resource packs
		for (int i = 0; i < GameData.effectIds.length; i++) {
			// 54605000 is also the id that MidiPlayer.stop closes and unloads.
			if (GameData.effectIds[i] != 54605000 && GameData.effectIds[i] != 71436123) {
				GameLet.getPlayer(GameData.effectIds[i]);
			}
		}

		setState(9); // Show level intro
	}
	
	// Release the resources of a level resource table
	private void releaseLevelData(int[] resourceKeys) {
		int[] copy = new int[resourceKeys.length];
		System.arraycopy(resourceKeys, 0, copy, 0, resourceKeys.length);
		copy[level] = -1;
		GameLet.unloadResources(resourceKeys);
	}
	
	// Parse rectangle data from byte buffer: short count at offset 1, then 4 shorts per rectangle
	private int[][] parseRects(byte[] data) {
		// Layout: byte 0 is skipped, a signed count sits at offsets 1-2, then 8 bytes per
		// rectangle. If data runs out early, the remaining rows stay {0,0,0,0}. A negative count
		// throws.
		int pos = 1;
		int count = readShort(data, pos);
		pos += 2;
		int[][] rects = new int[count][4];

		for (int i = 0; i < rects.length; i++) {
			if (pos < data.length) {
				rects[i] = new int[]{
					readShort(data, pos),
					readShort(data, pos + 2),
					readShort(data, pos + 4),
					readShort(data, pos + 6)
				};
				pos += 8;
			}
		}
		return rects;
	}
	
	// Read signed 16-bit big-endian integer
	public static short readShort(byte[] data, int pos) {
		// The high byte keeps its sign and the low byte is masked with 255 so it adds as 0..255;
		// bytes FF 9C give -256 + 156 = -100.
		return (short)((data[pos] << 8) + (data[pos + 1] & 255));
	}
	
	// Copy saved progress into current gameplay values
	public static void restoreProgress(boolean resetLives) {
		// When resetLives is true, the current lives are kept.
		if (!resetLives) {
			lives = savedLives;
		}
		score = savedScore;
		ammo = savedAmmo;
		gems = savedGems;
	}
	
	private boolean advanceLevel() {
		if (playerDead) {
			playerDead = false;
			// Restore progress and retry level
			if (lives != 0) {
				restoreProgress(true);
				return true;
			}
		} else {
			// Save progress and advance
			savedScore = score;
			savedLives = lives;
			savedAmmo = ammo;
			savedGems = gems;
			level++;
			// After the 16th level (index 15), false leads to showResult.
			if (level != 16) {
				return true;
			}
		}
		return false; // no more levels
	}
	
	private void showResult() {
		if (MenuList.createScoreBoard().isBelowAll(score)) {
			MainCanvas.setState(8, true); // score board only
		} else {
			MainCanvas.setState(7, true); // new highscore entry
		}
	}
	
	// Draw integer with zero-padding to 'digits' width
	private final void drawNumber(Graphics g, int x, int y, int value, int digits) {
		char[] chars = Integer.toString(value).toCharArray();
		// Each digit is 6 pixels wide; 7 with width 2 draws "07". A longer value draws all its
		// digits past the slot. The value must not be negative, since '-' maps to index -3.
		int padding = digits - chars.length;
		int charIdx = 0;

		for (int i = 0; i < digits; i++) {
			int digitIdx;
			if (i < padding) {
				digitIdx = 0; // leading zeros
			} else {
				digitIdx = chars[charIdx++] - 48; // ASCII to digit (48 - 57)
			}
			g.drawImage(digitImages[digitIdx], x, y, Graphics.TOP | Graphics.LEFT);
			x += 6;
		}
	}
	
	// Draw splash-style banner
	private final void drawBanner(Graphics g, int x, String topText, String bottomText) {
		// Top banner
		g.setColor(192, 162, 90);
		// The top bar is centred on x and the bottom bar on 128 - x, so they slide from opposite
		// sides and line up at x = 64.
		g.fillRect(x - 62, 32, 124, 17);
		g.setColor(-1);
		g.drawString(topText, x, 35, Graphics.TOP | Graphics.HCENTER);

		// Bottom banner
		g.setColor(90, 89, 82);
		g.fillRect(66 - x, 53, 124, 17);
		g.setColor(-1);
		g.drawString(bottomText, 128 - x, 56, Graphics.TOP | Graphics.HCENTER);
	}
	
	public static final boolean loadProgress(boolean resetLives) {
		// This local shadows the static flag; only the return value reports the result.
		boolean loaded = true;
		RecordStore rms = null;
		try {
			rms = RecordStore.openRecordStore("c-lvl", true); // "c-lvl" = level save slot
			// Record layout: level as a byte, then score, lives, ammo and gems as ints. Lives go
			// only into savedLives. With resetLives true, an existing record still returns true
			// but nothing is read.
			if (rms.getNumRecords() == 1) {
				byte[] data = rms.getRecord(1);
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
				if (!resetLives) {
					level = dis.readByte();
					savedScore = score = dis.readInt();
					savedLives = dis.readInt();
					savedAmmo = ammo = dis.readInt();
					savedGems = gems = dis.readInt();
				}
			} else {
				loaded = false;
			}
		} catch (Exception e) {
			loaded = false;
		} finally {
			try { if (rms != null) rms.closeRecordStore(); } catch (Exception ignored) {}
		}
		return loaded;
	}
	
	public static final void saveProgress(boolean deleteOnly) {
		RecordStore rms = null;
		try {
			try {
				// Delete old save
				RecordStore.deleteRecordStore("c-lvl");
			} catch (Exception ignored) {}

			if (!deleteOnly) {
				rms = RecordStore.openRecordStore("c-lvl", true);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				dos.writeByte(level);
				dos.writeInt(savedScore);
				dos.writeInt(savedLives);
				dos.writeInt(savedAmmo);
				dos.writeInt(savedGems);
				byte[] data = baos.toByteArray();
				rms.addRecord(data, 0, data.length);
			}
		} catch (Exception ignored) {
		} finally {
			try { if (rms != null) rms.closeRecordStore(); } catch (Exception ignored) {}
		}
	}
	
	/**
	 * Edges are compared strictly, so boxes that only touch do not overlap: (0,0,10,10) and
	 * (10,0,5,5) give 0 + 10 > 10, which is false.
	 */
	public static boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		if (y1 < y2) {
			if (y1 + h1 > y2) {
				if (x1 < x2) {
					if (x1 + w1 > x2) return true;
				} else if (x2 + w2 > x1) {
					return true;
				}
			}
		} else if (y2 + h2 > y1) {
			if (x1 < x2) {
				if (x1 + w1 > x2) return true;
			} else if (x2 + w2 > x1) {
				return true;
			}
		}
		return false;
	}
	
	public boolean hitsAny(int x, int y, int w, int h) {
		return hitsSolid(x, y, w, h) || hitsPlatform(x, y, w, h);
	}
	
	public boolean hitsSolid(int x, int y, int w, int h) {
		// Check solid tile rectangles
		for (int i = 0; i < solidRects.length; i++) {
			if (overlaps(x, y, w, h, solidRects[i][0], solidRects[i][1], solidRects[i][2], solidRects[i][3])) {
				return true;
			}
		}

		// Check solid game objects (sprites)
		for (int i = 0; i < solidSprites.size(); i++) {
			Sprite obj = (Sprite) solidSprites.elementAt(i);
			// +2 offset on Y
			int objY = obj.y - obj.halfHeight + 2;
			if (overlaps(x, y, w, h, obj.x - obj.halfWidth, objY, obj.width, obj.height)) {
				return true;
			}
		}
		return false;
	}
	
	public boolean hitsPlatform(int x, int y, int w, int h) {
		for (int i = 0; i < platformRects.length; i++) {
			if (overlaps(x, y, w, h, platformRects[i][0], platformRects[i][1], platformRects[i][2], platformRects[i][3])) {
				return true;
			}
		}
		return false;
	}
	
	public void scrollMap(int playerX, int playerY, int velX, int velY) {
		// ----- Horizontal scrolling -----
		// Scroll while the player is between the screen centre (64) and maxX
		if ((playerX > 64 || (playerX >= 64 & velX > 0)) && (playerX < maxX || (playerX <= maxX && velX < 0))) {
			offsetX -= velX;
			if (offsetX > 0) {
				offsetX = 0; // Clamp to left edge
			}
		}

		// ----- Vertical scrolling -----
		int centerY = 64;
		// Integer.MAX_VALUE means there is no previous sample since loadLevel, so no jump is
		// applied on the first frame. Otherwise, crossing row 64 moves the offset by the
		// overshoot: from 70 up to 60 adds 60 - 64 = -4.
		if (velY < 0 && lastScrollY > centerY && playerY < centerY && lastScrollY != Integer.MAX_VALUE) {
			// Player moved up past center
			offsetY += playerY - centerY;
		}
		if (velY > 0 && lastScrollY < centerY && playerY > centerY && lastScrollY != Integer.MAX_VALUE) {
			// Player moved down past center
			offsetY += centerY - playerY;
		}
		
		lastScrollY = playerY;

		// Scroll while the player is between the centre and maxY
		if ((playerY > centerY || (playerY >= centerY & velY > 0)) && (playerY < maxY || (playerY <= maxY && velY < 0))) {
			offsetY -= velY;
			if (offsetY > centerY) {
				offsetY = centerY; // Clamp offset to centerY
			}
		}
	}
	
	// Check if bounding box is outside map bounds
	public boolean isOutOfBounds(int x, int y, int w, int h) {
		return x + w < 0 || x + w > map.pixelWidth || y + h < 0 || y + h > map.pixelHeight;
	}
	
	public void dispose(boolean fullCleanup) {
		if (fullCleanup) {
			// Free all HUD images
			digitImages = null;
			hudImages = null;
			introText = null;
		}
		map.release(); // release tile map
		map = null;
		solidRects = null;
		PlayerSprite.destroy(); // destroy player sprite
		Sprite.clearAll();
	}
}
