import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.app.ui.Message;

/** The exit prompt reached from the help links and the exit page; confirming it ends the MIDlet. */
public class ExitTest {

    @Test
    public void helpAndExitPagesLeadToTheExitPromptWhichMakesTheRequestAndQuits() throws Exception {
        List<String> messages = new ArrayList<>();
        Message.addListener((level, title, text, thrown) -> messages.add(text));
        Game game = Emulator.game();

        // help page 1 chooses the more-games page; soft right on the prompt returns to the menu
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("help", () -> Emulator.screen() == 2);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor("the exit prompt", () -> Emulator.screen() == 8);
        assertEquals(2, game.exitAction);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor("the menu", () -> Emulator.screen() == 1);
        assertTrue(messages.isEmpty());

        // the exit page's soft left chooses the download page; the prompt's soft left confirms
        for (int i = 0; i < 4; i++) Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the exit page", () -> Emulator.screen() == 6);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor("the exit prompt", () -> Emulator.screen() == 8);
        assertEquals(1, game.exitAction);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor("the MIDlet to quit", () -> CTmidlet.canvas == null);
        assertTrue(game.stopped);
        assertEquals(1, messages.size());
        assertTrue(messages.get(0), messages.get(0).endsWith("http://games.example/pang.php"));
    }
}
