/*
 * Steers the emulated game from the main menu to the exit page, presses the right soft key, then
 * checks the MIDlet let go of its canvas and the game loop is flagged stopped.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QuitTest {

    @Test
    public void softRightOnTheExitPageStopsTheLoopAndEndsTheMIDlet() throws Exception {
        Game game = Emulator.game();
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the exit page", () -> Emulator.screen() == 6);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor("the MIDlet to quit", () -> CTmidlet.canvas == null);
        assertTrue(game.stopped);
    }
}
