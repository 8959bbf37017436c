package app;

/**
 * Runs the game for AppMain: resume starts it, shutdown ends the MIDlet.
 */
public class Engine {

    public static void pause() {
    }

    public static void resume() {
        AppMain.instance.runGame();
    }

    public static void shutdown() {
        AppMain.midlet.notifyDestroyed();
    }
}
