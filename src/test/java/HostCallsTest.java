/*
 * Calls the MIDlet's lifecycle methods directly on the running instance: startApp keeps the same
 * Game as the current canvas, pauseApp clears held keys and pauses only while a level is played,
 * and destroyApp stops the game and clears the canvas.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** What the phone's runtime calls on the MIDlet: startApp, pauseApp and destroyApp. */
public class HostCallsTest {

    @Test
    public void pauseClearsKeysAndPausesPlaySecondStartIsIgnoredDestroyEndsTheMIDlet() throws Exception {
        Game game = Emulator.game();
        CTmidlet midlet = CTmidlet.instance;

        midlet.startApp();
        assertSame(game, Game.current);
        assertSame(game, CTmidlet.canvas);

        game.keyPressed(Emulator.LEFT);
        midlet.pauseApp();
        // All five key slots are zero, so LEFT does not stay held after the pause.
        assertArrayEquals(new int[5], game.keyState);
        assertEquals(0, Game.paused);

        Emulator.play(0);
        midlet.pauseApp();
        assertNotEquals(0, Game.paused);

        midlet.destroyApp(true);
        Emulator.waitFor("the MIDlet to end", () -> CTmidlet.canvas == null);
        assertTrue(game.stopped);
    }
}
