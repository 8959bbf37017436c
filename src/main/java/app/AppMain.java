/*
 * Holds the application-wide state for the MIDlet: the current screen and a stack of screens
 * waiting to be shown, start and stop flags that keep engine shutdown to one run, base64 lookup
 * tables built at class load, and helpers for full-screen mode, URL requests, error alerts and
 * byte streams. GameLet's constructor stores itself in midlet, and every display call here goes
 * through that reference. setScreen shows a screen at once while screenDepth is 0 and otherwise
 * queues it on screenStack for popScreen to show later.
 */
package app;

import game.GameLet;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Stack;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class AppMain {
    public static MIDlet midlet;
    public static int seed = 8167;
    public static Loader loader;

    private static Stack screenStack = new Stack();
    public static AppMain instance = new AppMain();
    public static boolean started = false;
    public static boolean stopped = false;
    private static Displayable currentScreen;
    private static int screenDepth;
    private static boolean screenSet;
    private static byte[] readBuffer = new byte[32];
    private static boolean sonyEricsson = false;
    /**
     * Standard base64 order: A-Z take values 0-25, a-z 26-51, digits 52-61, then + and / take 62
     * and 63.
     */
    public static final char[] base64Alphabet;
    /**
     * Maps a character code below 128 back to its 6-bit value, or -1 for a character outside the
     * alphabet; 'a' gives 26.
     */
    public static final byte[] base64Decode;

    static {
        String platform = System.getProperty("microedition.platform");
        // A platform string with this prefix makes launchUrl end the MIDlet after every successful
        // platform request.
        if (platform != null && platform.startsWith("SonyEricsson")) {
            sonyEricsson = true;
        }

        base64Alphabet = new char[64];
        int index = 0;

        char ch;
        for(ch = 'A'; ch <= 'Z'; ++ch) {
            base64Alphabet[index++] = ch;
        }

        for(ch = 'a'; ch <= 'z'; ++ch) {
            base64Alphabet[index++] = ch;
        }

        for(ch = '0'; ch <= '9'; ++ch) {
            base64Alphabet[index++] = ch;
        }

        base64Alphabet[index++] = '+';
        base64Alphabet[index++] = '/';
        base64Decode = new byte[128];

        for(index = 0; index < base64Decode.length; ++index) {
            base64Decode[index] = -1;
        }

        for(index = 0; index < 64; ++index) {
            base64Decode[base64Alphabet[index]] = (byte)index;
        }

    }

    public static void pauseEngine() {
        Engine.pause();
    }

    public static void resumeEngine() {
        Engine.resume();
    }

    public static synchronized void shutdown() {
        // Only the first call after startGame reaches Engine.shutdown; later calls, such as the
        // second one in GameLet.exitGame, find stopped set and return.
        if (started && !stopped) {
            stopped = true;
            Engine.shutdown();
        }
    }

    public static Displayable getCurrentScreen(Display display) {
        // Null until setScreen has run once; reset leaves screenSet true, so after reset this is
        // null until the next screen is set.
        return screenSet ? currentScreen : null;
    }

    public static void setScreen(Display display, Displayable screen) {
        screenSet = true;
        if (screenDepth == 0) {
            currentScreen = screen;
            Display.getDisplay(midlet).setCurrent(screen);
        } else {
            screenStack.push(screen);
        }

    }

    public static void reset() {
        screenDepth = 0;
        currentScreen = null;
        screenStack.removeAllElements();
    }

    public static void popScreen() {
        Display display = Display.getDisplay(midlet);
        currentScreen = null;
        if (!screenStack.empty()) {
            // A popped Alert takes the entry beneath it as the screen shown once the alert closes,
            // so an alert must be pushed after the screen it covers.
            currentScreen = (Displayable)screenStack.pop();
            if (currentScreen instanceof Alert) {
                // an alert is shown on top of the screen stored beneath it
                Alert alert = (Alert)currentScreen;
                currentScreen = (Displayable)screenStack.pop();
                display.setCurrent(alert, currentScreen);
            } else {
                display.setCurrent(currentScreen);
            }
        }

        // screenDepth drops by one even when the stack was empty and nothing was shown.
        --screenDepth;
    }

    public static boolean enableFullScreen(Canvas canvas) {
        String platform = System.getProperty("microedition.platform");
        // One device model named in the platform string is refused full-screen mode, and any
        // failure from setFullScreenMode is reported as false instead of thrown.
        if (platform != null && platform.indexOf("Nokia6600") != -1) {
            return false;
        } else {
            try {
                canvas.setFullScreenMode(true);
                return true;
            } catch (Throwable e) {
                return false;
            }
        }
    }

    public static boolean launchUrl(String url) {
        try {
            // platformRequest returns true when the MIDlet must exit before the request can be
            // served, so the MIDlet is destroyed then; a refused request lands in the catch and
            // gives false.
            boolean mustExit = midlet.platformRequest(url);
            if (mustExit || sonyEricsson) {
                midlet.notifyDestroyed();
            }

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static void showError(String message, Throwable error) {
        Alert alert = new Alert("error", message, null, AlertType.ERROR);
        // The alert stays until dismissed. The error argument is not shown.
        alert.setTimeout(Alert.FOREVER);
        Display.getDisplay(midlet).setCurrent(alert);
    }

    public static DataInputStream openDataStream(byte[] data, int offset, int length) {
        return new DataInputStream(new ByteArrayInputStream(data, offset, length));
    }

    public void startGame() {
        if (!started) {
            started = true;
            // The pause and resume pair runs only on the first call, because started stays set
            // afterwards.
            pauseEngine();
            resumeEngine();
        }

    }

    public void runGame() {
        GameLet game = (GameLet)midlet;

        try {
            // Any failure while starting, errors included, becomes an alert showing the
            // exception's message.
            game.startGame();
        } catch (Throwable e) {
            showError(e.getMessage(), e);
        }

    }

    public static final void skipBytes(DataInput input, int count) throws IOException {
        int chunk;
        // Reads and discards count bytes in pieces of at most 32 through the shared readBuffer:
        // count 70 reads 32, 32, then 6. A count of zero or less reads nothing, and readFully
        // throws EOFException if the input ends first.
        for(int remaining = count; remaining > 0; remaining -= chunk) {
            chunk = Math.min(remaining, readBuffer.length);
            input.readFully(readBuffer, 0, chunk);
        }

    }
}
