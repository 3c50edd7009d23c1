/*
 * Plays the main menu and the screens it opens with key presses on the running MIDlet, reading
 * private fields through Emulator.get and saved values through Emulator.stored(). Each screen is
 * known by its Emulator.screen() code, awaited through expect; the options show up as menuKind 1
 * instead. Sound, the top level and the records are checked both on screen and in the store. The
 * last test calls the private saveScores and loadAssets by reflection, clearing the fields in
 * between so that only the store can restore them.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

/** The main menu and the screens it reaches, played with keys on the running MIDlet. */
public class MenuTest {

    /**
     * Replaced before each test with the instance Emulator.game() returns at the main menu.
     */
    Game game;

    @Before
    public void atTheMainMenu() throws Exception {
        game = Emulator.game();
    }

    /**
     * Polls until the screen code matches, e.g. 1 for the menu or 2 for help, failing under the
     * given description.
     */
    void expect(String what, int sub) throws Exception {
        Emulator.waitFor(what, () -> Emulator.screen() == sub);
    }

    @Test
    public void mainMenuScrollsBothWaysWrapsAtTheEndsAndOpensTheSelectedItem() throws Exception {
        // LEFT from item 0 wraps to the last item, 5; RIGHT then wraps back to 0.
        Emulator.press(Emulator.LEFT);
        assertEquals(5, Emulator.item());
        Emulator.press(Emulator.RIGHT);
        assertEquals(0, Emulator.item());
        Emulator.press(Emulator.RIGHT);
        assertEquals(1, Emulator.item());
        Emulator.press(Emulator.SOFT_LEFT);
        expect("help", 2);
        Emulator.press(Emulator.SOFT_RIGHT);
        expect("the menu", 1);
        // Coming back from help puts the cursor on item 0, not on the item that was opened.
        assertEquals(0, Emulator.item());
    }

    @Test
    public void recordsShowTheStoreAskBeforeResettingAndReturn() throws Exception {
        Emulator.open(0);
        expect("records", 0);
        // Marks the first entry so the test can tell whether a reset happened.
        game.scores[0] = 9999;
        game.names[0] = "ABC";

        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals(true, Emulator.get("confirmingDelete"));
        // A second soft left cancels the prompt and keeps the marked score.
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals(false, Emulator.get("confirmingDelete"));
        assertEquals(9999, game.scores[0]);

        Emulator.press(Emulator.SOFT_LEFT);
        // Soft right confirms: every name becomes "***", the scores go back to 5000 down to 1000,
        // and the top one is written to store slot 0.
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(false, Emulator.get("confirmingDelete"));
        assertArrayEquals(new String[] {"***", "***", "***", "***", "***"}, game.names);
        assertArrayEquals(new int[] {5000, 4000, 3000, 2000, 1000}, game.scores);
        assertEquals(5000, Emulator.stored()[0]);
        // Confirming stays on the records screen.
        assertEquals(0, Emulator.screen());

        Emulator.press(Emulator.SOFT_RIGHT);
        expect("the menu", 1);
    }

    @Test
    public void helpPagesAreBoundedAtBothEnds() throws Exception {
        Emulator.open(1);
        expect("help", 2);
        // UP on the first page leaves it at page 0.
        Emulator.press(Emulator.UP);
        assertEquals(0, (byte) (Byte) Emulator.get("helpPage"));
        // Thirteen DOWN presses stop at page 11, the last.
        for (int page = 1; page <= 13; page++) Emulator.press(Emulator.DOWN);
        assertEquals(11, (byte) (Byte) Emulator.get("helpPage"));
        Emulator.press(Emulator.UP);
        assertEquals(10, (byte) (Byte) Emulator.get("helpPage"));
        Emulator.press(Emulator.SOFT_RIGHT);
        expect("the menu", 1);
    }

    @Test
    public void optionsToggleTheSoundAndSaveItOnLeaving() throws Exception {
        Emulator.open(3);
        Emulator.waitFor("the options menu", () -> (Byte) Emulator.get("menuKind") == 1);
        assertEquals(1, game.soundOn);
        // FIRE turns the sound off and keeps the options open.
        Emulator.press(Emulator.FIRE);
        assertEquals(0, game.soundOn);
        assertEquals(1, (byte) (Byte) Emulator.get("menuKind"));
        // RIGHT then FIRE leaves the options, which saves the sound setting to store slot 6.
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the main menu", () -> (Byte) Emulator.get("menuKind") == 0);
        assertEquals(0, Emulator.stored()[6]);

        // with sound off nothing plays: the cheat's sound stays stopped
        typeCheat(0);
        assertNotEquals(0, Game.cheatOn);
        // State 1 is what the sound reports when stopped, so it never started.
        assertEquals(1, Game.cheatSound.getState());

        Emulator.open(3);
        Emulator.waitFor("the options menu", () -> (Byte) Emulator.get("menuKind") == 1);
        Emulator.press(Emulator.FIRE);
        assertEquals(1, game.soundOn);
        Emulator.press(Emulator.LEFT);
        // LEFT then soft right also leaves the options and saves the setting, now 1.
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor("the main menu", () -> (Byte) Emulator.get("menuKind") == 0);
        assertEquals(1, Emulator.stored()[6]);
    }

    @Test
    public void aboutReturnsWithEitherSoftKey() throws Exception {
        Emulator.open(5);
        expect("about", 64);
        // FIRE does nothing on this screen; only the soft keys leave it.
        Emulator.press(Emulator.FIRE);
        assertEquals(64, Emulator.screen());
        Emulator.press(Emulator.SOFT_LEFT);
        expect("the menu", 1);
        Emulator.open(5);
        expect("about", 64);
        Emulator.press(Emulator.SOFT_RIGHT);
        expect("the menu", 1);
    }

    @Test
    public void cheatCodesToggleTheCheatAndUnlockLevelsWithTheCheatSound() throws Exception {
        game.soundOn = 1;
        game.soundOn = 1;
        int before = Game.cheatOn;
        // Code 1 sets the top level to 20 and plays the cheat sound, which then reports state 0
        // instead of 1.
        typeCheat(1);
        assertEquals(20, game.topLevel);
        assertEquals(0, Game.cheatSound.getState());

        // a wrong key returns to idle: the code does not complete
        Game.cheatSound.stop();
        // The first two keys are replaced, so typing the rest of code 0 leaves cheatOn and the
        // sound unchanged.
        Emulator.press('2');
        Emulator.press('3');
        for (int i = 2; i < Game.cheatCodes[0].length; i++) Emulator.press(Game.cheatCodes[0][i]);
        assertEquals(before, Game.cheatOn);
        assertEquals(1, Game.cheatSound.getState());
        // The last key of the typed rest still opens the records, so the menu must be reached
        // again.
        backToMenu();

        typeCheat(0);
        // Code 0 changes cheatOn, and with sound on it plays the cheat sound.
        assertNotEquals(before, Game.cheatOn);
        assertEquals(0, Game.cheatSound.getState());
    }

    /** Typed on the main menu at "records": code 0 ends with 5, which also opens the records. */
    void typeCheat(int code) throws Exception {
        // Each byte of the code is pressed as a key code.
        for (byte key : Game.cheatCodes[code]) Emulator.press(key);
        if (code == 0) backToMenu();
    }

    void backToMenu() throws Exception {
        expect("records", 0);
        Emulator.press(Emulator.SOFT_RIGHT);
        expect("the menu", 1);
    }

    @Test
    public void recordsLevelAndSoundAreReadBackFromTheStore() throws Exception {
        game.scores[2] = 3500;
        game.names[2] = "XYZ";
        game.topLevel = 2;
        game.soundOn = 0;
        // saveScores takes a byte; 0 is passed here.
        Method save = Game.class.getDeclaredMethod("saveScores", byte.class);
        save.setAccessible(true);
        save.invoke(game, (byte) 0);

        // Cleared so that the values checked below can only come from the store.
        game.scores[2] = 0;
        game.names[2] = null;
        game.topLevel = 0;
        game.soundOn = 1;
        // what the next start does first
        Method load = Game.class.getDeclaredMethod("loadAssets");
        load.setAccessible(true);
        load.invoke(game);
        assertEquals(3500, game.scores[2]);
        assertEquals("XYZ", game.names[2]);
        assertEquals(2, game.topLevel);
        assertEquals(0, game.soundOn);
    }
}
