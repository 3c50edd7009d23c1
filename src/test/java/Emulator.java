import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Test helper: starts CTmidlet once per test JVM in MicroEmulator's headless host (as the phone
 * would), waits for the main menu, and presses keys the way the emulator's event thread does.
 */
final class Emulator {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    interface Condition {
        boolean holds() throws Exception;
    }

    private Emulator() {
    }

    /** The running game, started on the first call; each call waits for the main menu. */
    static synchronized Game game() throws Exception {
        if (Game.current == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "CTmidlet"});
        }
        waitFor("the main menu", () -> Game.current != null && Game.current.mode == 1 && screen() == 1);
        return Game.current;
    }

    /**
     * Waits for the condition, then, while the game loop runs, for the end of the step that met it:
     * a step goes on writing after the field a test watches (an item is gone before its weapon is
     * set), so what follows reads a whole step.
     */
    static void waitFor(String what, Condition condition) throws Exception {
        until(what, condition);
        if (Game.current != null && !Game.current.stopped) steps(1);
    }

    private static void until(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** Waits until the game loop has run n more steps. */
    static void steps(int n) throws Exception {
        int target = Game.current.frameCounter + n;
        until(n + " steps", () -> Game.current.frameCounter - target >= 0);
    }

    /** A tap: held for one step, then released. */
    static void press(int key) throws Exception {
        Game.current.keyPressed(key);
        steps(1);
        Game.current.keyReleased(key);
        steps(1);
    }

    static void hold(int key, int n) throws Exception {
        Game.current.keyPressed(key);
        steps(n);
        Game.current.keyReleased(key);
        steps(1);
    }

    /** From the main menu: "play", the level's map, then any key; returns once the banner is over. */
    static void play(int level) throws Exception {
        Game game = game();
        game.topLevel = level;
        open(2);
        if (level > 0) {
            waitFor("level select", () -> screen() == 4);
            for (int i = 0; i < level; i++) press(RIGHT);
            press(FIRE);
        }
        waitFor("the level map", () -> game.mode == 2 && game.state == 1);
        press(FIRE);
        waitFor("the level banner to end", () -> game.state == 2 && Game.tick > 20);
    }

    /** Main menu: right until the item is selected, then fire. */
    static void open(int index) throws Exception {
        for (int i = 0; i < 6 && item() != index; i++) press(RIGHT);
        assertEquals(index, item());
        press(FIRE);
    }

    static byte screen() throws Exception {
        return (Byte) get("subScreen");
    }

    static byte item() throws Exception {
        return (Byte) get("menuIndex");
    }

    /** Pause, choose "menu" and confirm. */
    static void quitToMenu() throws Exception {
        press(SOFT_RIGHT);
        press(DOWN);
        press(FIRE);
        game();
    }

    /** The one record of the HiScore store: five (score, name), then topLevel, soundOn, vibrationOn. */
    static int[] stored() throws Exception {
        RecordStore store = RecordStore.openRecordStore("HiScore", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        int[] values = new int[8];
        for (int i = 0; i < 5; i++) {
            values[i] = in.readInt();
            in.readUTF();
        }
        for (int i = 5; i < 8; i++) values[i] = in.readInt();
        return values;
    }

    /** A private field of the running Game. */
    static Object get(String name) throws Exception {
        Field field = Game.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(Game.current);
    }
}
