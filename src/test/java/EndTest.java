/*
 * Drives the running MIDlet through the ways play ends: a bubble hit, time running out, clearing a
 * level, clearing the demo's last level with a record, and the pause menu. Each test starts at the
 * menu with the cheat off, so bubbles do harm, and the game's state is read and set through Game's
 * static fields between runs of its own loop. Emulator.waitFor polls until a condition holds, so a
 * test follows each sequence in its real order. The @After hook leaves play through
 * Emulator.quitToMenu only when a test ends with a level still running.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Losing a life, clearing a level, game over, the demo's end, name entry and pause. */
public class EndTest {

    /**
     * Replaced before each test by the instance Emulator.game() returns.
     */
    Game game;

    @Before
    public void atTheMainMenu() throws Exception {
        game = Emulator.game();
        // Zero lets a bubble touch cost a life, unlike the -1 PlayTest sets.
        Game.cheatOn = 0;
    }

    @After
    public void backToTheMenu() throws Exception {
        // Mode 2 with state 2 is the level being played; tests ending on a menu, prompt or result
        // screen are left as they are.
        if (game.mode == 2 && game.state == 2) Emulator.quitToMenu();
    }

    /**
     * With every bubble dead, the game sees the level as cleared on its next step, which the waits
     * on playState 11 depend on.
     */
    static void clearBubbles() {
        for (int i = 0; i < Game.bubbleCount; i++) Game.bubbles[i].alive = false;
    }

    /** The banner after a lost life, then the level built again. */
    void levelStartsAgain() throws Exception {
        // Both checks are needed: the restart flag goes false only after the banner, and playState
        // 8 shows the rebuilt level running.
        Emulator.waitFor("the level to start again", () -> !game.levelRestart && Game.playState == 8);
    }

    @Test
    public void aBubbleTouchingThePlayerCostsALifeAfterTheDeathSequence() throws Exception {
        Emulator.play(0);
        // Player positions are 16.16 fixed point, so 20 << 16 is pixel 20.
        Game.playerX = 20 << 16;
        Emulator.press(Emulator.FIRE);
        assertTrue(Game.shotGroups[0].active);
        int x = Game.playerX;
        // Spawned at the player's own position, the bubble touches him on the next step.
        Game.bubbles[0].spawn(Game.playerX, Game.playerY, (byte) 1, (byte) 0, (byte) 2);
        Emulator.waitFor("the death", () -> Game.playState == 10);
        // The death cancels the shot in flight and, as the next check shows, does not move the
        // player.
        assertTrue(!Game.shotGroups[0].active);
        assertEquals(x, Game.playerX);
        // The steps come in this order: the lose tune, the bounce off a side, then the reserve
        // icons; the life is taken only after all three.
        Emulator.waitFor("the lose tune", () -> Game.loseMusic.getState() == 0);
        Emulator.waitFor("the bounce off a side", () -> Game.bounceStage > 0);
        Emulator.waitFor("the reserve icons' animation", () -> Game.blinkStep == 3);
        assertEquals(3, Game.lives);
        Emulator.waitFor("the life to go", () -> Game.lives == 2);
        assertTrue(game.levelRestart);
        levelStartsAgain();
        assertEquals(2, Game.lives);
        // The restarted level gets its full 1000 again, within 5 for the steps between the reset
        // and this check.
        assertEquals(1000, Game.timeLeft, 5);
    }

    @Test
    public void timeOverCostsALifeAndTheLastLifeEndsTheGame() throws Exception {
        Emulator.play(0);
        Game.timeLeft = 3;
        Emulator.waitFor("time over", () -> Game.playState == 12);
        Emulator.waitFor("the life to go", () -> Game.lives == 2);
        levelStartsAgain();

        // with no life left: the result screen; soft left leads to the exit prompt, which returns
        Game.lives = 1;
        // A few units of time make time over come within a few steps.
        Game.timeLeft = 3;
        Emulator.waitFor("game over", () -> game.state == 5);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor("the exit prompt", () -> game.mode == 1 && Emulator.screen() == 8);
        // Game over sets exit action 1, the same value as the exit page's download choice in
        // ExitTest.
        assertEquals(1, game.exitAction);
        Emulator.press(Emulator.SOFT_RIGHT);
        // Called again, as the @Before hook does, before the next play.
        Emulator.game();

        // no record beaten: soft right goes back to the menu
        Emulator.play(0);
        Game.lives = 1;
        // 10 points beats no stored score, so no name entry is offered.
        Game.points = 10;
        Game.timeLeft = 3;
        Emulator.waitFor("game over", () -> game.state == 5);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor("the menu", () -> game.mode == 1 && Emulator.screen() == 1);
    }

    @Test
    public void clearingALevelAddsTheTimeBonusRaisesTheTopLevelAndPlaysTheNext() throws Exception {
        Emulator.play(0);
        Game.points = 1000;
        clearBubbles();
        Emulator.waitFor("the win", () -> Game.playState == 11);
        // Read at the win, before the bonus is added: 987 left gives 987 / 10 * 100 = 9800 points.
        int bonus = Game.timeLeft / 10 * 100;
        Emulator.waitFor("the map", () -> game.state == 1);
        assertEquals(1, Game.level);
        assertEquals(1000 + bonus, Game.points);
        assertEquals(1, game.topLevel);
        // Slot 5 of the store holds the top level reached.
        assertEquals(1, Emulator.stored()[5]);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("level 2", () -> game.state == 2 && Game.playState == 8);
        // The second level starts with 1200, within 5.
        assertEquals(1200, Game.timeLeft, 5);
    }

    @Test
    public void clearingTheThirdLevelEndsTheDemoAndARecordLeadsToNameEntry() throws Exception {
        Emulator.play(2);
        // 4500 sits between 5000 and 4000, so it goes in second and 1000 drops off the end.
        Game.points = 4500;
        clearBubbles();
        Emulator.waitFor("the result screen", () -> game.state == 5);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor("name entry", () -> game.mode == 1 && Emulator.screen() == 3);

        // A-Z wrapping, three letters, then the points go in at their place and the fifth drops
        Emulator.press(Emulator.UP);
        // The first letter starts at 'A': UP wraps it to 'Z', then two DOWNs give 'A' and 'B'.
        assertEquals('Z', Game.initials[0]);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.RIGHT);
        // The second RIGHT meets the last letter and the cursor stays there; one DOWN sets it to
        // 'B', and LEFT moves it back to index 1.
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.LEFT);
        assertEquals(1, Game.initialIndex);
        assertArrayEquals(new char[] {'B', 'C', 'B'}, Game.initials);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the records", () -> Emulator.screen() == 0);
        assertArrayEquals(new int[] {5000, 4500, 4000, 3000, 2000}, game.scores);
        assertEquals("BCB", game.names[1]);
        // Store slot 1 holds the second score.
        assertEquals(4500, Emulator.stored()[1]);
        Emulator.press(Emulator.SOFT_RIGHT);
    }

    @Test
    public void pauseStopsTheClockAndResumesOrReturnsToTheMenu() throws Exception {
        Emulator.play(0);
        // The cheat keeps bubbles from interrupting the pause checks.
        Game.cheatOn = -1;
        Emulator.press(Emulator.SOFT_LEFT);
        assertNotEquals(0, Game.paused);
        int tick = Game.tick;
        int time = Game.timeLeft;
        Emulator.press(Emulator.DOWN);
        assertEquals(1, Game.pauseChoice);
        Emulator.press(Emulator.UP);
        assertEquals(0, Game.pauseChoice);
        // Moving through the pause menu runs no game steps: tick and time are unchanged.
        assertEquals(tick, Game.tick);
        assertEquals(time, Game.timeLeft);
        Emulator.press(Emulator.FIRE);
        assertEquals(0, Game.paused);
        Emulator.steps(3);
        // After FIRE resumes, three steps are enough for the clock to count down.
        assertTrue(Game.timeLeft < time);

        // Pauses again, moves to choice 1 and confirms it with soft left, which ends play and
        // returns to the menu.
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor("the menu", () -> game.mode == 1 && Emulator.screen() == 1);
    }
}
