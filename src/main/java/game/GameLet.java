/*
 * The MIDlet entry point and the resource cache the game draws from. Every resource id carries a
 * cache slot in its top byte; ensureLoaded fills that slot with raw bytes from a jar entry,
 * loadImages or getPlayer later replace those bytes with a decoded Image array or a MidiPlayer,
 * and loadBytes with remove set or unloadResource empties the slot again. handleAction loads
 * images, menus, music or level data for a state number, and handleState stops, unloads or
 * releases images, music and level data for a state number. The first startGame call creates
 * MainCanvas before any screen is set.
 */
package game;

import app.AppMain;

import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameLet extends MIDlet implements GameData {

    /**
     * Set in initGame rather than the constructor, so handleAction and exitGame rely on startGame
     * having run.
     */
    public static GameLet instance;
    public static boolean loaded;
    public static boolean musicEnabled = true;
    public static boolean effectsEnabled = true;
    public static boolean debug;
    /**
     * A slot holds null, raw bytes, a decoded Image array or a MidiPlayer; the slot number is the
     * id's top byte and must be below 116.
     */
    private static final Object[] resourceCache = new Object[116];
    private boolean initialized;

    public void initGame() {
        instance = this;
        new MainCanvas();
    }

    public void startGame() throws MIDletStateChangeException {
        // The canvas is built once; later calls reshow the screen AppMain last recorded, falling
        // back to MainCanvas.instance only while none is recorded.
        if (!initialized) {
            initialized = true;
            initGame();
        }
        Displayable d = AppMain.getCurrentScreen(Display.getDisplay(this));
        if (d == null) {
            AppMain.setScreen(Display.getDisplay(this), MainCanvas.instance);
        } else {
            AppMain.setScreen(Display.getDisplay(this), d);
        }
    }

    public static boolean handleAction(int state) {
        boolean handled = false;
        switch (state) {
        case 2:
            // loadImage takes the bytes out of the cache, so this image lives only in
            // MainCanvas.images until handleState drops it.
            MainCanvas.images = new Image[]{loadImage(4196182)};
            MainCanvas.fadeState = 0xFF000000;
            break;
        case 3:
            MenuList.loadSettings();
            MainCanvas.fadeState = 0xFF000000;
            MainCanvas.images = new Image[2];
            MainCanvas.images[0] = loadImage(21047450);
            MainCanvas.images[1] = loadImage(37816194);
            MainCanvas.initialize();
            if (musicEnabled) {
                try {
                    GameLet.getPlayer(54605000).play(1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;
        case 4:
            MenuList.hasSavedLevel = LevelScreen.loadProgress(true) ? 1 : 0;
            AppMain.setScreen(Display.getDisplay(instance), MenuList.createMainMenu());
            break;
        case 5:
            AppMain.setScreen(Display.getDisplay(instance), MenuList.createGameMenu());
            break;
        case 6:
            // Returning from state 5 keeps the running LevelScreen so play resumes; any other
            // previous state starts a new one.
            if (MainCanvas.previousState != 5) {
                MainCanvas.gameController = new LevelScreen();
            }
            break;
        case 7:
            MenuList.createScoreBoard().promptForScore(LevelScreen.score);
            break;
        case 8:
            AppMain.setScreen(Display.getDisplay(instance), MenuList.createScoreBoard());
            break;
        case 12:
            LevelScreen.instance.loadLevel();
            MainCanvas.nextState = 6;
        }
        return handled;
    }

    public static void handleState(int state) {
        switch (state) {
        case 2:
            MainCanvas.images = null;
            unloadResource(4196182);
            break;
        case 4:
            MainCanvas.images = null;
            unloadResource(21047450);
            unloadResource(37816194);
            try {
                // The player is stopped before its slot is cleared, since unloadResource only
                // drops the reference.
                GameLet.getPlayer(54605000).stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            unloadResource(54605000);
            break;
        case 6:

            // Leaving state 6 for state 12 or 5 keeps the level data cached and disposes the
            // controller with false; any other next state unloads every level table and disposes
            // with true. Effect players are released on both paths.
            if (MainCanvas.nextState == 12 || MainCanvas.nextState == 5) {
                MainCanvas.gameController.dispose(false);
                releaseResources(GameData.effectIds);
                break;
            }
            unloadResources(GameData.mapIds);
            unloadResources(GameData.solidRectIds);
            unloadResources(GameData.platformRectIds);
            unloadResources(GameData.spriteListIds);
            unloadResources(GameData.resourceIds);
            releaseResources(GameData.effectIds);
            MainCanvas.gameController.dispose(true);
            break;
        }
    }

    /**
     * Releases the player loaded for each given resource.
     * @param ids resource ids
     */
    private static void releaseResources(int[] ids) {
        for (int i = 0; i < ids.length; ++i)
            releaseResource(ids[i]);
    }

    public static void unloadResources(int[] ids) {
        // Ids of zero or below are skipped, so these tables may hold 0 for unused entries.
        for (int i = 0; i < ids.length; ++i)
            if (ids[i] > 0)
                unloadResource(ids[i]);
    }

    public static Image loadImage(int id) {
        // The raw bytes are removed from the cache as they are read and the Image is not stored,
        // so each call for the same id reads the jar again.
        byte[] data = loadBytes(id, true);
        return Image.createImage(data, 0, data.length);
    }

    public static MidiPlayer getPlayer(int id) {
        int index = id >> 24 & 0xFF;

        // The first call for a slot, or one still holding raw bytes, builds a MidiPlayer from the
        // bytes getBytes loads; later calls return that same player until releaseResource clears
        // it.
        if (resourceCache[index] == null || resourceCache[index] instanceof byte[])
            try {
                resourceCache[index] = new MidiPlayer(id, getBytes(id));
            } catch (Exception e) {
                e.printStackTrace();
            }

        return (MidiPlayer) resourceCache[index];
    }

    public static void releaseResource(int id) {
        int index = id >> 24 & 255;
        // Slots that are empty or still hold raw bytes are left untouched.
        if (resourceCache[index] != null && !(resourceCache[index] instanceof byte[])) {
            ((MidiPlayer) resourceCache[index]).release();
            resourceCache[index] = null;
        }

    }

    public static Image[] loadImages(int id) {
        ensureLoaded(id);
        int index = id >> 24 & 255;
        // The first call decodes the raw bytes and stores the Image array in their place; later
        // calls return that array.
        if (resourceCache[index] instanceof byte[])
            resourceCache[index] = parseImages((byte[]) resourceCache[index], 0);

        return (Image[]) resourceCache[index];
    }

    // layout: image count byte, then each image as a 16-bit length followed by its data
    private static Image[] parseImages(byte[] data, int offset) {
        int count = data[offset++] & 255;
        Image[] arr = new Image[count];

        for (int i = 0; i < count; ++i) {
            // The length is unsigned big-endian: bytes 0x01 0x2C give 300, and the next length
            // starts right after those 300 bytes.
            int size = (data[offset++] << 8 & 0xFF00) + (data[offset++] & 255);
            arr[i] = Image.createImage(data, offset, size);
            offset += size;
        }

        return arr;
    }

    public static byte[] loadBytes(int id, boolean remove) {
        ensureLoaded(id);
        int index = id >> 24 & 255;
        byte[] data = (byte[]) resourceCache[index];
        // With remove set the slot is emptied, so the caller holds the only reference and a later
        // call reloads from the jar.
        if (remove) {
            resourceCache[index] = null;
        }

        return data;
    }

    public static byte[] getBytes(int id) {
        return loadBytes(id, false);
    }

    public static void unloadResource(int id) {
        resourceCache[id >> 24 & 255] = null;
    }

    // id: bits 24-31 cache slot, bits 16-23 pack file (0 = single file), bits 0-15 size
    private static void ensureLoaded(int id) {
        int index = id >> 24 & 255;

        if (resourceCache[index] == null) {
            // For slot 3, pack 0 and size 1200, id 0x030004B0 reads 1200 bytes from the entry
            // "/3". A nonzero pack loads its whole file, filling whichever slots it lists; the
            // requested slot stays empty if the pack does not list it.
            int pack = id >> 16 & 255;
            if (pack == 0) {
                resourceCache[index] = readResource(index, id & 0xFFFF);
            } else {
                loadResourcePack(pack);
            }
        }

    }

    private static byte[] readResource(int name, int size) {
        // Sized from the id, not the file; if reading fails the error is printed and the array
        // comes back zero-filled or partly filled.
        byte[] data = new byte[size];

        try {
            DataInputStream in = new DataInputStream(new Object().getClass()
                    .getResourceAsStream("/" + name));
            in.readFully(data);
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return data;
    }

    private static void loadResourcePack(int pack) {
        try {
            DataInputStream in = new DataInputStream(new Object().getClass()
                    .getResourceAsStream("/" + pack));
            // Layout: an entry count byte, then per entry a slot byte, a big-endian 16-bit length
            // and that many bytes. Each entry overwrites its slot, and entries read before an
            // error stay cached.
            int count = in.read() & 255;
            for (int i = 0; i < count; ++i) {
                int slot = in.read() & 255;
                byte[] data = new byte[(in.read() << 8 & 0xFF00) + (in.read() & 255)];
                in.readFully(data);
                resourceCache[slot] = data;
            }

            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void startApp() {
        AppMain.instance.startGame();
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        pauseApp();
        // AppMain's stopped flag keeps the engine from shutting down twice when exitGame calls
        // this and then shutdown again.
        AppMain.shutdown();
    }

    public GameLet() {
        // AppMain needs this reference for every display call, so it is stored as soon as the
        // platform constructs the MIDlet.
        AppMain.midlet = this;
    }

    public static void exitGame() {
        instance.destroyApp(true);
        AppMain.shutdown();
    }

}
