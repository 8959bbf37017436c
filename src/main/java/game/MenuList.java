/*
 * Builds the main menu and the in-game menu as implicit Lists, each with a settings form, a help
 * list and either a start list or a level option list. One commandAction serves all these screens
 * and picks its branch from the static screenState, which the factories set to 0 or 1 and which
 * moves as sub-screens open and close. Sound and debug flags persist as one byte in the record
 * store "c-set", and the inner ScoreBoard keeps the top four scores in "c-scr". Screens change
 * through AppMain.setScreen and game states through MainCanvas.setState.
 */
package game;

import app.AppMain;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public class MenuList extends List implements CommandListener, GameData {



    /**
     * Values used below: 0 main menu, 1 game menu, 2 start list shown, 3 level option list shown,
     * 4 help shown, 5 score board shown from the main menu.
     */
    public static int screenState;
    public static boolean gameMenuActive;
    /**
     * Picks which row of GameData.gameMenuItems the start list shows; when nonzero, choosing that
     * list's first entry loads saved progress.
     */
    public static int hasSavedLevel = 0;
    private final Command backCommand = new Command("Back", Command.BACK, 1);
    private final Command okCommand = new Command("OK", Command.OK, 1);
    private Form settingsForm;
    private ChoiceGroup optionsGroup;
    private List startList;
    private List levelOptionList;
    private List helpList;

    /**
     * screenState must be 0 before the constructor runs, since the constructor reads it to build
     * the start list. The five entries use icons 0, 4, 2, 3 and 5 of the loaded set.
     */
    public static MenuList createMainMenu() {
        screenState = 0;
        Image[] allIcons = GameLet.loadImages(256051061);
        Image[] menuIcons = new Image[5];
        menuIcons[0] = allIcons[0];
        menuIcons[1] = allIcons[4];
        menuIcons[2] = allIcons[2];
        menuIcons[3] = allIcons[3];
        menuIcons[4] = allIcons[5];
        gameMenuActive = false;
        return new MenuList("Main menu", GameData.mainMenuItems, 
                menuIcons, pickIconImages(allIcons));
    }

    /**
     * Setting screenState to 1 first makes the constructor build the level option list instead of
     * the start list; the four entries use icons 1, 2, 3 and 5.
     */
    public static MenuList createGameMenu() {
        screenState = 1;
        Image[] allIcons = GameLet.loadImages(256051061);
        Image[] menuIcons = new Image[4];
        menuIcons[0] = allIcons[1];
        menuIcons[1] = allIcons[2];
        menuIcons[2] = allIcons[3];
        menuIcons[3] = allIcons[5];
        gameMenuActive = true;
        return new MenuList("Game menu", GameData.pauseMenuItems, 
                menuIcons, pickIconImages(allIcons));
    }

    /**
     * Icons 6 and 7 of the loaded set go to the two settings check boxes.
     */
    private static Image[] pickIconImages(Image[] allIcons) {
        Image[] icons = new Image[2];
        icons[0] = allIcons[6];
        icons[1] = allIcons[7];
        return icons;
    }

    /**
     * Only the main menu gets a Back command on the list itself. The settings check boxes start
     * from GameLet's current music and effects flags.
     */
    private MenuList(String title, String[] items, Image[] icons, Image[] optionIcons) {
        super(title, List.IMPLICIT, items, icons);
        if (screenState == 0) {
            startList = new List("Start", List.IMPLICIT, GameData.gameMenuItems[hasSavedLevel], 
                    new Image[GameData.gameMenuItems[hasSavedLevel].length]);
            startList.setCommandListener(this);
            startList.addCommand(backCommand);
            addCommand(backCommand);
        }
        if (screenState == 1) {
            levelOptionList = new List("Back", List.IMPLICIT, GameData.continueMenuItems, new Image[3]);
            levelOptionList.setCommandListener(this);
            levelOptionList.addCommand(backCommand);
        }
        settingsForm = new Form("Settings");
        optionsGroup = new ChoiceGroup("Options", Choice.MULTIPLE, GameData.soundMenuItems, optionIcons);
        optionsGroup.setSelectedIndex(0, GameLet.musicEnabled);
        optionsGroup.setSelectedIndex(1, GameLet.effectsEnabled);
        settingsForm.append(optionsGroup);
        settingsForm.addCommand(backCommand);
        settingsForm.setCommandListener(this);
        helpList = new List("Help", List.IMPLICIT, GameData.helpTopics, new Image[GameData.helpTopics.length]);
        helpList.addCommand(backCommand);
        helpList.setCommandListener(this);
        setCommandListener(this);
    }

    /**
     * ScoreBoard is an inner class and needs an enclosing MenuList for its Back and OK commands; a
     * bare one from the private constructor serves, with no sub-screens and screenState left as it
     * is.
     */
    public static ScoreBoard createScoreBoard() {
        return (new MenuList()).new ScoreBoard();
    }

    private MenuList() {
        super("", List.IMPLICIT);
    }

    /**
     * The screenState blocks are tested in turn against the value left by earlier blocks, so one
     * command can be handled twice: Back from help in the main menu sets screenState to 0 in the
     * help block, then the main-menu block sees Back on helpList and shows the menu again.
     */
    public void commandAction(Command command, Displayable displayable) {
        // Back from the settings form stores the check boxes in GameLet and in the record store
        // whatever screenState is; the state blocks below then return to the menu.
        if (displayable.equals(settingsForm) && command.equals(backCommand)) {
            GameLet.musicEnabled = optionsGroup.isSelected(0);
            GameLet.effectsEnabled = optionsGroup.isSelected(1);
            if (!GameLet.musicEnabled) {
                try {
                    // Stops the music at once when it was switched off; failing to get or stop the
                    // player is ignored.
                    GameLet.getPlayer(54605000).stop();
                } catch (Exception e1) {
                }
            }
            saveSettings();
        }
        if (screenState == 2) {
            if (command.equals(backCommand)) {
                screenState = 0;
                AppMain.setScreen(Display.getDisplay(GameLet.instance), this);
            } else {
                // Both load flags are reset and level 0 chosen before a possible load, so a start
                // without saved progress begins at level 0.
                GameLet.loaded = true;
                LevelScreen.loaded = false;
                LevelScreen.level = 0;
                int selectedIndex = startList.getSelectedIndex();
                if (hasSavedLevel != 0 && selectedIndex == 0) {
                    // A first call with true decides whether to go on: when it returns false,
                    // GameLet.loaded stays true, a three second warning is shown and the game does
                    // not start. Otherwise progress is loaded again with false and
                    // LevelScreen.loaded marks it.
                    GameLet.loaded = !LevelScreen.loadProgress(true);
                    if (GameLet.loaded) {
                        Alert alert = new Alert("Warning", "Level wasn't loaded", null, AlertType.WARNING);
                        alert.setTimeout(3000);
                        AppMain.setScreen(Display.getDisplay(GameLet.instance), alert);
                        return;
                    }
                    LevelScreen.loadProgress(false);
                    LevelScreen.loaded = true;
                }
                // The game state 6 is entered through the loading screen.
                MainCanvas.setState(6, true);
                AppMain.setScreen(Display.getDisplay(GameLet.instance), MainCanvas.instance);
            }
        }
        if (screenState == 3) {
            if (command.equals(backCommand)) {
                screenState = 1;
                AppMain.setScreen(Display.getDisplay(GameLet.instance), this);
            } else {
                // Entry 0 resumes state 6 with the handlers run at once; entry 1 runs the state-6
                // handler, restores progress and moves to state 12 through the loading screen;
                // entry 2 runs the state-6 handler and moves to state 4 through the loading
                // screen.
                switch (levelOptionList.getSelectedIndex()) {
                    case 0:
                        MainCanvas.setState(6, false);
                        break;

                    case 1:
                        GameLet.handleState(6);
                        LevelScreen.restoreProgress(false);
                        MainCanvas.setState(12, true);
                        break;

                    case 2:
                        MainCanvas.nextState = 6;
                        GameLet.handleState(6);
                        MainCanvas.setState(4, true);
                        break;
                }
                AppMain.setScreen(Display.getDisplay(GameLet.instance), MainCanvas.instance);
            }
        }
        if (screenState == 1) {
            if (displayable.equals(this)) {
                switch (getSelectedIndex()) {
                    case 0:
                        LevelScreen.saveProgress(false);
                        Alert alert = new Alert("Alert", "Level saved", null, AlertType.ALARM);
                        alert.setTimeout(3000);
                        AppMain.setScreen(Display.getDisplay(GameLet.instance), alert);
                        break;

                    case 1:
                        AppMain.setScreen(Display.getDisplay(GameLet.instance), settingsForm);
                        break;

                    case 2:
                        AppMain.setScreen(Display.getDisplay(GameLet.instance), helpList);
                        // Marking help as state 4 sends its Back and topic choices to the help
                        // block.
                        screenState = 4;
                        break;

                    case 3:
                        screenState = 3;
                        AppMain.setScreen(Display.getDisplay(GameLet.instance), levelOptionList);
                        break;
                }
            } else if (displayable.equals(helpList) || displayable.equals(settingsForm)) {
                AppMain.setScreen(Display.getDisplay(GameLet.instance), this);
            }
        } else if (screenState == 4) {
            if (command.equals(backCommand)) {
                if (displayable.equals(helpList)) {
                    // Back from the help list returns to whichever menu opened it; Back from a
                    // topic form returns to the help list.
                    screenState = gameMenuActive ? 1 : 0;
                    AppMain.setScreen(Display.getDisplay(GameLet.instance), this);
                } else {
                    AppMain.setScreen(Display.getDisplay(GameLet.instance), helpList);
                }
            } else {
                int selectedIndex = helpList.getSelectedIndex();
                // Topic forms use this listener too, so their Back reaches the branch above with a
                // displayable other than helpList.
                Form form = new Form(GameData.helpTopics[selectedIndex]);
                form.append(GameData.helpTexts[selectedIndex]);
                form.addCommand(backCommand);
                form.setCommandListener(this);
                AppMain.setScreen(Display.getDisplay(GameLet.instance), form);
            }
        }
        if (screenState == 0) {
            if (command.equals(backCommand)) {
                if (displayable.equals(this)) {
                    // Back on the main menu drops its sub-screens and goes to the title state 3,
                    // running the state handlers at once.
                    clearScreens();
                    MainCanvas.setState(3, false);
                    AppMain.setScreen(Display.getDisplay(GameLet.instance), MainCanvas.instance);
                }
                if (displayable.equals(helpList) || displayable.equals(settingsForm)) {
                    AppMain.setScreen(Display.getDisplay(GameLet.instance), this);
                }
            } else {
                switch (getSelectedIndex()) {
                    case 0:
                        screenState = 2;
                        AppMain.setScreen(Display.getDisplay(GameLet.instance), startList);
                        break;

                    case 1:
                        screenState = 5;
                        // State 5 tells the score board that its Back returns to this menu.
                        AppMain.setScreen(Display.getDisplay(GameLet.instance), 
                                new ScoreBoard(MenuList.this));
                        break;

                    case 2:
                        AppMain.setScreen(Display.getDisplay(GameLet.instance), settingsForm);
                        break;

                    case 3:
                        AppMain.setScreen(Display.getDisplay(GameLet.instance), helpList);
                        screenState = 4;
                        break;

                    case 4:
                        GameLet.exitGame();
                        break;
                }
            }
        }
    }

    /**
     * After this, comparisons against these screens in commandAction no longer match.
     */
    private void clearScreens() {
        settingsForm = null;
        helpList = null;
        optionsGroup = null;
        levelOptionList = null;
        startList = null;
    }

    /**
     * The settings record holds one byte of flags: bit 1 music, bit 2 effects, bit 4 debug. An empty
     * store, an empty record or any error leaves the current flags unchanged.
     */
    public static void loadSettings() {
        try {
            RecordStore store = RecordStore.openRecordStore("c-set", true);
            if (store.getNumRecords() != 0) {
                byte[] record = store.getRecord(1);
                new DataInputStream(new ByteArrayInputStream(record)).readByte();
                GameLet.musicEnabled = (record[0] & 1) == 1;
                GameLet.effectsEnabled = (record[0] & 2) == 2;
                GameLet.debug = (record[0] & 4) == 4;
            }
            store.closeRecordStore();
        } catch (Exception e1) {
        }
    }

    /**
     * The store is deleted and recreated so the flags are its only record, record 1, which
     * loadSettings reads. Failures are ignored; one after the delete can leave the store empty,
     * and loadSettings then keeps the current flags.
     */
    private void saveSettings() {
        try {
            try {
                RecordStore.deleteRecordStore("c-set");
            } catch (Exception e1) {
            }
            RecordStore store = RecordStore.openRecordStore("c-set", true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // For example, music on, effects off and debug on give 1 | 4 = 5.
            byte flags = 0;
            if (GameLet.musicEnabled) {
                flags |= 1;
            }
            if (GameLet.effectsEnabled) {
                flags |= 2;
            }
            if (GameLet.debug) {
                flags |= 4;
            }
            out.writeByte(flags);
            store.addRecord(bytes.toByteArray(), 0, bytes.size());
            store.closeRecordStore();
        } catch (Exception e1) {
        }
    }

    /**
     * Accessors through which the inner ScoreBoard reaches its owner's commands.
     */
    public static Command getBackCommand(MenuList menu) {
        return menu.backCommand;
    }

    public static Command getOkCommand(MenuList menu) {
        return menu.okCommand;
    }
    
    /**
     * Shows the four highest scores and asks for a name when a new one is reached.
     */
    public class ScoreBoard extends Canvas implements CommandListener {

        /**
         * Parallel arrays, one table entry per index, kept in descending score order by the
         * insertion in commandAction.
         */
        private String[] playerNames;
        private int[] scores;
        /**
         * Screen shown after a name is entered; promptForScore sets it to this board.
         */
        private Displayable returnScreen;
        private TextField nameField;
        private final String emptyName = ".....";
        /**
         * Screen that Back returns to when the board was opened from the main menu.
         */
        private Displayable previousScreen;
        /**
         * Score waiting for a name, set by promptForScore.
         */
        private int pendingScore = -1;
        private final MenuList owner;

        public ScoreBoard(Displayable displayable) {
            this();
            previousScreen = displayable;
        }

        public ScoreBoard() {
            owner = MenuList.this;
            playerNames = new String[4];
            scores = new int[4];
            setCommandListener(this);
            addCommand(MenuList.getBackCommand(owner));
            try {
                // The store must hold exactly one record; any other count, including a new empty
                // store, is replaced by four zero scores named emptyName. The record is four pairs
                // of writeInt score and writeUTF name, in table order.
                RecordStore store = RecordStore.openRecordStore("c-scr", true);
                if (store.getNumRecords() != 1) {
                    store.closeRecordStore();
                    try {
                        RecordStore.deleteRecordStore("c-scr");
                    } catch (Exception e1) {
                    }
                    store = RecordStore.openRecordStore("c-scr", true);
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    DataOutputStream out = new DataOutputStream(bytes);
                    for (int i = 0; i < playerNames.length; i++) {
                        scores[i] = 0;
                        playerNames[i] = emptyName;
                        out.writeInt(0);
                        out.writeUTF(playerNames[i]);
                    }
                    byte[] record = bytes.toByteArray();
                    store.addRecord(record, 0, record.length);
                    store.closeRecordStore();
                } else {
                    ByteArrayInputStream bytes = new ByteArrayInputStream(store.getRecord(1));
                    DataInputStream in = new DataInputStream(bytes);
                    for (int i = 0; i < playerNames.length; i++) {
                        scores[i] = in.readInt();
                        playerNames[i] = in.readUTF();
                    }
                    store.closeRecordStore();
                }
            } catch (Throwable e1) {
                // After a read failure, entries not yet read keep zero scores and null names,
                // which paint shows as emptyName.
                e1.printStackTrace();
            }
        }

        public void paint(Graphics graphics) {
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, 128, 96);
            int margin = 5;
            int y = 6;
            graphics.setColor(0);
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            for (int place = 0; place < playerNames.length; place++) {
                String name = playerNames[place];
                graphics.drawString((place + 1) + ". " + (name == null ? emptyName : name), margin, y, Graphics.LEFT | Graphics.TOP);
                graphics.drawString(String.valueOf(scores[place]), getWidth() - margin, y, Graphics.TOP | Graphics.RIGHT);
                // Rows are 16 pixels apart from y 6, so the four rows sit at 6, 22, 38 and 54.
                y += 16;
            }
        }

        public void commandAction(Command command, Displayable displayable) {
            if (command == MenuList.getOkCommand(owner)) {
                try {
                    // Blank names and the placeholder name are not stored, but the board is still
                    // shown afterwards.
                    if (nameField.getString().trim().length() > 0 && !nameField.getString().equals(emptyName)) {
                        int place = 0;
                        while (place < playerNames.length) {
                            // Finds the first entry the pending score strictly beats, so a tie
                            // ranks below the existing score. With 50, 40, 30, 20 and a pending
                            // 35, place is 2; the loop below moves 30 to index 3, dropping 20,
                            // giving 50, 40, 35, 30.
                            if (pendingScore <= scores[place]) {
                                place++;
                                continue;
                            }
                            for (int i = playerNames.length - 1; i > place; i--) {
                                scores[i] = scores[i - 1];
                                playerNames[i] = playerNames[i - 1];
                            }
                            scores[place] = pendingScore;
                            playerNames[place] = nameField.getString();
                            // The whole table is rewritten as one new record in the format the
                            // constructor reads.
                            RecordStore.deleteRecordStore("c-scr");
                            RecordStore store = RecordStore.openRecordStore("c-scr", true);
                            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                            DataOutputStream out = new DataOutputStream(bytes);
                            for (int i = 0; i < playerNames.length; i++) {
                                out.writeInt(scores[i]);
                                out.writeUTF(playerNames[i]);
                            }
                            byte[] record = bytes.toByteArray();
                            store.addRecord(record, 0, record.length);
                            store.closeRecordStore();
                            break;
                        }
                    }
                } catch (Exception e1) {
                }
                // Reached also after an error while saving, so the board shows whatever the arrays
                // hold.
                AppMain.setScreen(Display.getDisplay(GameLet.instance), returnScreen);
            } else if (command == MenuList.getBackCommand(owner)) {
                // screenState 5 marks a board opened from the main menu; otherwise the board
                // returns to MainCanvas in state 4 through the loading screen.
                if (MenuList.screenState == 5) {
                    MenuList.screenState = 0;
                    AppMain.setScreen(Display.getDisplay(GameLet.instance), previousScreen);
                } else {
                    MainCanvas.setState(4, true);
                    AppMain.setScreen(Display.getDisplay(GameLet.instance), MainCanvas.instance);
                }
            }
        }

        /**
         * returnScreen is set before the check, so OK later returns to this board. The place uses
         * the same strict test as the insertion in commandAction. A score that beats no entry
         * returns without showing the name form.
         */
        public void promptForScore(int score) {
            returnScreen = this;
            int place = -1;
            for (int i = 0; i < playerNames.length; i++) {
                if (score > scores[i]) {
                    place = i;
                    break;
                }
            }
            if (place < 0) {
                return;
            }
            pendingScore = score;
            Form form = new Form("New high score!\n");
            // The label reads, for example, "No.2 Score 35". Names are limited to 6 characters of
            // any text.
            nameField = new TextField("No." + (place + 1) + " Score " + pendingScore, "", 6, TextField.ANY);
            form.append(nameField);
            form.addCommand(MenuList.getOkCommand(owner));
            form.setCommandListener(this);
            AppMain.setScreen(Display.getDisplay(GameLet.instance), form);
        }

        /**
         * True when the score beats no entry, exactly when promptForScore would show nothing; a
         * score equal to the lowest entry counts as below all.
         */
        public boolean isBelowAll(int score) {
            for (int i = 0; i < playerNames.length; i++) {
                if (score > scores[i]) {
                    return false;
                }
            }
            return true;
        }
    }
}
