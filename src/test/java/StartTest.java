import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {

    @Test
    public void startsThroughIntroAndLoadingToTheMainMenuWithTheDataLoaded() throws Exception {
        Game game = Emulator.game();
        assertEquals(1, game.mode);
        assertArrayEquals(new short[] {4, 5}, game.tileSizes);
        assertArrayEquals(new short[] {116, 110}, game.playArea);
        assertEquals(1056, Game.palette.length);
        // the staged loading built every sprite set, the last one from loadStep 1
        assertNotNull(Game.playerSprites);
        assertNotNull(Game.shotSprites.pixels[7]);
        assertEquals(0, (byte) (Byte) Emulator.get("loadStep"));
        // a new HiScore store holds the default records
        assertArrayEquals(new int[] {5000, 4000, 3000, 2000, 1000}, game.scores);
        assertArrayEquals(new String[] {"***", "***", "***", "***", "***"}, game.names);
    }
}
