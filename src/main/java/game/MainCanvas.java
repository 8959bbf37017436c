/*
 * Runs the 128 by 96 display as a state machine: state 1 draws a loading screen, states 2 and 3
 * fade in and show title images, and state 6 hands painting and keys to gameController. run
 * repaints and queues itself again with callSerially, so frames alternate paint and run, and paint
 * stretches each frame to at least 65 ms. setState either runs the GameLet handlers at once or
 * parks on the loading screen until run advances after it has been drawn.
 */
package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MainCanvas extends Canvas implements Runnable, GameData {
	public static MainCanvas instance;
	public static int previousState;
	public static int state;
	public static int nextState;
	private static boolean shown = false;
	/**
	 * Set only when state 1 is painted, so run advances past the loading screen only after it has
	 * been drawn at least once.
	 */
	private static boolean readyToAdvance = false;
	private static int lastKey;
	public static Image[] images;
	public static int fadeState = 0;
	private static long stateStartTime = 0L;
	private static boolean blinkOn;
	public static LevelScreen gameController;

	public static void initialize() {
	}

	public MainCanvas() {
		instance = this;
		state = 1;
		previousState = 0;
		nextState = 2;
		setFullScreenMode(false);
	}

	public final void showNotify() {
		shown = true;
		run();
	}

	public final void hideNotify() {
		shown = false;
	}

	public void keyPressed(int keyCode) {
		if (state == 6) {
			// In state 6 keys go to the game controller. In other states only the last key is
			// kept, for one frame. The pad's negative codes go as their game actions.
			int action = keyCode < 0 ? getGameAction(keyCode) : 0;
			gameController.queueKey(action != 0 ? action : keyCode);
		} else {
			lastKey = keyCode;
		}
	}

	public void keyReleased(int keyCode) {
		if (state == 6)
			gameController.holdKey(keyCode);
	}

	/**
	 * With immediate true, state becomes 1, the loading screen is painted, and the next run calls
	 * the handlers and moves to nextState. Otherwise the handlers run now; leaving state 6 for
	 * state 5 skips handleState for the state being left.
	 */
	public static void setState(int newState, boolean immediate) {
		nextState = newState;
		previousState = state;
		readyToAdvance = false;
		if (immediate) {
			state = 1;
		} else {
			if (newState == 5 && state == 6) {
				GameLet.handleAction(nextState);
				state = nextState;
				return;
			}
			GameLet.handleState(previousState);
			GameLet.handleAction(nextState);
			state = nextState;
		}
	}

	public void run() {
		if (state == 1 && readyToAdvance) {
			GameLet.handleState(previousState);
			boolean handled = GameLet.handleAction(nextState);
			state = nextState;
			// When handleAction reports true, no repaint or callSerially is queued, so the frame
			// loop stops until run is called again, as showNotify does.
			if (handled)
				return;
		}
		if (!shown)
			return;
		shown = true;
		repaint();
		Display.getDisplay(GameLet.instance).callSerially(this);
	}

	public final void paint(Graphics graphics) {
		if (shown) {
			shown = false;
			try {
				long currentTimeMillis = System.currentTimeMillis();
				renderState(graphics);
				MidiPlayer.noop();
				long elapsed = System.currentTimeMillis()
						- currentTimeMillis;
				// Pads each frame to 65 ms: a render taking 20 ms is followed by a 45 ms sleep.
				if (elapsed < 65)
					Thread.sleep(65 - elapsed);
				else
					Thread.yield();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			shown = true;
		}
	}

	public void renderState(Graphics graphics) {
		graphics.setClip(0, 0, 128, 96);
		switch (state) {
		case 1: {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 128, 96);
			graphics.setColor(-1);
			graphics.drawString("Loading ...", 64, 34, Graphics.TOP | Graphics.HCENTER);
			graphics.drawString("Please wait", 64, 55, Graphics.TOP | Graphics.HCENTER);
			readyToAdvance = true;
			break;
		}
		case 2: {
			if (fadeState != 0) {
				int width = images[0].getWidth();
				int height = images[0].getHeight();
				int[] pixels = new int[width * height];
				images[0].getRGB(pixels, 0, width, 0, 0, width, height);
				// The top nibble of fadeState sets the stride of cleared pixels. From 0xFF000000
				// the nibble is 15, so shift is 1 and every pixel is cleared. Each frame subtracts
				// 0x11000000, giving 0xEE000000 and shift 2, down to 0x11000000 and shift 15, then
				// 0, which ends the fade after 15 frames. Cleared pixels draw as transparent, so
				// the image fills in.
				int shift = 16 - (0xf & fadeState >> 28);
				for (int index = 0; index < pixels.length; index++) {
					if (index % shift == 0) {
						pixels[index] = 0;
					}
				}
				if (fadeState == 0xFF000000) {
					graphics.setColor(0);
					graphics.fillRect(0, 0, 128, 96);
				}
				graphics.drawRGB(pixels, 0, width, (128 - width) / 2,
						(96 - height) / 2, width, height, true);
				fadeState -= 0x11000000;
				// Restarting the clock on every fade frame makes the 3 second wait count from the
				// last fade frame.
				stateStartTime = System.currentTimeMillis();
			} else if (System.currentTimeMillis() - stateStartTime > 3000) {
				setState(3, true);
			}
			break;
		}
		case 3: {
			if (fadeState != 0) {
				int width = images[0].getWidth();
				int height = images[0].getHeight();
				int[] pixels = new int[width * height];
				images[0].getRGB(pixels, 0, width, 0, 0, width, height);
				int shift = 16 - (0xf & fadeState >> 28);
				for (int index = 0; index < pixels.length; index++) {
					if (index % shift == 0)
						pixels[index] = 0;
				}
				if (fadeState == 0xFF000000) {
					graphics.setColor(0);
					graphics.fillRect(0, 0, 128, 96);
				}
				graphics.drawRGB(pixels, 0, width, (128 - width) / 2,
						(96 - height) / 2, width, height, true);
				fadeState -= 0x11000000;
			} else {
				graphics.drawImage(images[0], 64, 48, Graphics.VCENTER | Graphics.HCENTER);
				if (System.currentTimeMillis() - stateStartTime > 500) {
					stateStartTime = System.currentTimeMillis();
					blinkOn = !blinkOn;
				}
				if (blinkOn)
					graphics.drawImage(images[1], 64, 76, Graphics.TOP | Graphics.HCENTER);
			}
			// lastKey is cleared at the end of every render, so only a key pressed since the
			// previous frame counts.
			if (lastKey != 0) {
				setState(4, true);
			}
			break;
		}
		case 4:
		case 5:
		default:
			break;
		case 6:
			gameController.paint(graphics);
			break;
		}
		lastKey = 0;
	}
}
