import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Playing a level on the running MIDlet. Positions are set through Game's fields, then the game's
 * own loop runs; the cheat keeps bubbles from costing a life unless a test needs the hit.
 */
public class PlayTest {

    Game game;

    @Before
    public void atTheMainMenu() throws Exception {
        game = Emulator.game();
        Game.cheatOn = -1;
    }

    @After
    public void backToTheMenu() throws Exception {
        if (game.mode == 2 && game.state == 2) Emulator.quitToMenu();
    }

    static int x() {
        return Game.playerX >> 16;
    }

    static int y() {
        return Game.playerY >> 16;
    }

    /** Bubbles hold still (and do no harm) for a while. */
    static void freezeBubbles() {
        Game.freezeTimer = 127;
    }

    static void standAt(int px) throws Exception {
        Game.playerX = px << 16;
        Emulator.steps(2);
    }

    static int shots() {
        int n = 0;
        for (int i = 0; i < Game.groupCount; i++) if (Game.shotGroups[i].active) n++;
        return n;
    }

    /** Fire once the last shot's pose is over. */
    static void fire() throws Exception {
        Emulator.waitFor("the player to stand", () -> Game.playState == 8);
        Emulator.press(Emulator.FIRE);
    }

    /** Bubbles out of the way, at the top right, and frozen. */
    static void parkBubbles() {
        for (int i = 0; i < Game.bubbleCount; i++) {
            Game.bubbles[i].xFixed = 100 << 16;
            Game.bubbles[i].yFixed = 12 << 16;
        }
        freezeBubbles();
    }

    static void noShots() throws Exception {
        Emulator.waitFor("the shots to end", () -> shots() == 0);
    }

    static int aliveBubbles(int variant) {
        int n = 0;
        for (int i = 0; i < Game.bubbleCount; i++) if (Game.bubbles[i].alive && Game.bubbles[i].variant == variant) n++;
        return n;
    }

    static Monster item(int kind) {
        for (int i = 0; i < Game.monsterCount; i++) if (Game.monsters[i].alive && Game.monsters[i].kind == kind) return Game.monsters[i];
        return null;
    }

    @Test
    public void playOpensTheFirstLevelOrLevelSelectThenTheMapAndTheBanner() throws Exception {
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the level map", () -> game.mode == 2 && game.state == 1);
        assertEquals(0, Game.level);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("play", () -> game.state == 2);
        while (Game.tick < 19) {
            assertEquals(1000, Game.timeLeft);
            Emulator.steps(1);
        }
        Emulator.steps(3);
        assertTrue(Game.timeLeft < 1000);
        Emulator.quitToMenu();

        // level 2 reached: level select, the locked third level, the promo range
        game.topLevel = 1;
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("level select", () -> Emulator.screen() == 4);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.RIGHT);
        assertEquals(2, Game.level);
        Emulator.press(Emulator.FIRE);
        assertEquals(1, game.mode);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor("the exit prompt", () -> Emulator.screen() == 8);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.game();

        Emulator.play(1);
        assertEquals(1, Game.level);
        assertTrue(Game.timeLeft > 1100 && Game.timeLeft <= 1200);
    }

    @Test
    public void walkClimbStepUpFallAndStayInside() throws Exception {
        Emulator.play(1);
        freezeBubbles();
        Emulator.waitFor("the player on the floor", () -> Game.wallState == 0 && y() == 103);

        // the wall at columns 26-27 pushes back
        Emulator.hold(Emulator.RIGHT, 20);
        assertTrue("x " + x(), x() >= 99 && x() < 104);

        // up on the ladder's left cell snaps to its middle column and climbs to the platform
        standAt(11 * 4 + 2);
        game.keyPressed(Emulator.UP);
        Emulator.steps(2);
        assertEquals(12 * 4 + 2, x());
        Emulator.waitFor("the platform", () -> Game.playState == 8 && y() == 13 * 5 - 7);
        game.keyReleased(Emulator.UP);
        Emulator.steps(3);
        assertEquals(13 * 5 - 7, y());

        // down on the ladder top drops through it and climbs down to the floor
        game.keyPressed(Emulator.DOWN);
        Emulator.waitFor("the floor", () -> y() == 103);
        game.keyReleased(Emulator.DOWN);

        // left: up the one-cell ledge at columns 4-6, off its far edge, and no further than the side
        int highest = y();
        int lowestAfter = 0;
        game.keyPressed(Emulator.LEFT);
        for (int i = 0; i < 40; i++) {
            Emulator.steps(1);
            highest = Math.min(highest, y());
            if (highest == 98) lowestAfter = Math.max(lowestAfter, y());
        }
        game.keyReleased(Emulator.LEFT);
        assertEquals("stood on the ledge", 98, highest);
        assertEquals("fell off it", 103, lowestAfter);
        assertEquals(5, x());
    }

    @Test
    public void eachWeaponFiresAsItAllows() throws Exception {
        Emulator.play(0);
        parkBubbles();
        standAt(34);

        Game.weapon = 0;
        fire();
        fire();
        assertEquals(1, shots());
        noShots();

        Game.weapon = 1;
        fire();
        fire();
        assertEquals(2, shots());
        noShots();

        // the gun: four columns, the outer ones drifting apart; as many groups as slots allow
        Game.weapon = 2;
        fire();
        fire();
        assertEquals(2, shots());
        InvaderGroup gun = Game.shotGroups[0];
        assertEquals(2, gun.mode);
        Emulator.steps(3);
        assertTrue(gun.xs[0] < gun.xs[1] && gun.xs[3] > gun.xs[2]);
        noShots();

        // the power wire sticks to the ceiling for 30 steps, then 15 more (the bubbles, frozen again,
        // stay off it)
        parkBubbles();
        Game.weapon = 3;
        fire();
        InvaderGroup wire = Game.shotGroups[0];
        Emulator.waitFor("the wire at the ceiling", () -> wire.phase == 1);
        assertEquals(0, wire.ys[0]);
        int stuck = Game.tick;
        Emulator.waitFor("the wire's second phase", () -> wire.phase == 2);
        assertEquals(30, Game.tick - stuck, 1);
        stuck = Game.tick;
        Emulator.waitFor("the wire to end", () -> !wire.active);
        assertEquals(15, Game.tick - stuck, 1);
    }

    @Test
    public void shotsSplitBubblesPopTheSmallestAndBreakBlockChainsDroppingTheirItem() throws Exception {
        Emulator.play(0);
        freezeBubbles();
        standAt(34);
        Game.weapon = 0;

        Bubble big = Game.bubbles[0];
        big.xFixed = 34 << 16;
        big.yFixed = 40 << 16;
        int points = Game.points;
        fire();
        Emulator.waitFor("the split", () -> aliveBubbles(1) == 2);
        assertEquals(0, aliveBubbles(0));
        assertEquals(points + 50, Game.points);
        noShots();

        Bubble small = Game.bubbles[5];
        small.spawn(34 << 16, 60 << 16, (byte) 1, (byte) 0, (byte) 3);
        fire();
        Emulator.waitFor("the pop", () -> small.hitTimer != 0);
        assertEquals(1, small.dying);
        Emulator.waitFor("the pop to end", () -> !small.alive);
        noShots();

        // the chain at row 7, columns 1-6: one hit at its end removes all of it, with the pop animation
        standAt(1 * 4 + 2);
        points = Game.points;
        fire();
        Emulator.waitFor("the chain to break", () -> (Game.tileMap[7 * 29 + 1] & 31) == 0);
        for (int col = 1; col <= 6; col++) assertEquals(0, Game.tileMap[7 * 29 + col] & 31);
        assertEquals(points + 500, Game.points);
        int popping = 0;
        for (int i = 0; i < Game.popCount; i++) if (Game.pops[i * 4] != 0) popping++;
        assertTrue(popping > 0);
        noShots();

        // the block at column 12 drops item 0
        standAt(12 * 4 + 2);
        fire();
        Emulator.waitFor("the item", () -> item(0) != null);
        assertEquals(0, Game.tileMap[7 * 29 + 12] & 31);
    }

    @Test
    public void itemsFallLandBlinkOutAndEachKindDoesItsWork() throws Exception {
        Emulator.play(0);
        freezeBubbles();
        Game.bonusReady = 0;
        standAt(34);

        // falls, lands on the block at column 22, and is gone after 100 steps
        Game.spawnMonster((byte) 9, 90, 0);
        Monster fruit = item(9);
        Emulator.steps(30);
        assertEquals(7 * 5 - 8, fruit.y >> 16);
        Emulator.waitFor("the item to go", () -> !fruit.alive);
        assertTrue(fruit.timer <= 0);

        for (int kind = 0; kind < 3; kind++) {
            collect(kind);
            assertEquals(kind + 1, Game.weapon);
        }
        Game.freezeTimer = 0;
        collect(5);
        assertTrue(Game.freezeTimer > 60);
        int time = Game.timeLeft;
        collect(6);
        assertTrue(Game.slowTimer > 60);
        assertTrue(Game.timeLeft > time + 90);
        collect(7);
        assertEquals(4, Game.lives);
        collect(7);
        assertEquals(4, Game.lives);
        int points = Game.points;
        collect(10);
        assertEquals(points + 500 + 2000, Game.points);
        assertTrue(Game.scoreFlash > 0);

        // the shield takes one bubble, then 40 steps without harm
        Game.cheatOn = 0;
        Game.freezeTimer = 0;
        collect(3);
        assertNotEquals(0, Game.shield);
        Bubble touching = Game.bubbles[0];
        touching.xFixed = Game.playerX;
        touching.yFixed = Game.playerY;
        Emulator.waitFor("the shield to take the bubble", () -> Game.shield == 0);
        assertTrue(Game.invulnTimer > 30);
        assertNotEquals(10, Game.playState);
        Game.cheatOn = -1;

        // split everything down to the smallest
        collect(4);
        Emulator.waitFor("every bubble at its smallest", () -> Game.splitStage == 0);
        assertEquals(0, aliveBubbles(0) + aliveBubbles(1) + aliveBubbles(2));
    }

    void collect(int kind) throws Exception {
        Game.spawnMonster((byte) kind, x(), y() - 4);
        Emulator.waitFor("item " + kind + " collected", () -> item(kind) == null);
    }

    @Test
    public void theBonusItemAppearsOnceOnABonusLevel() throws Exception {
        Emulator.play(0);
        freezeBubbles();
        Game.timeLeft = 880;
        Emulator.waitFor("the bonus item", () -> Game.bonusReady == 0);
        Monster bonus = Game.monsters[0];
        assertTrue(bonus.alive && bonus.kind >= 8 && bonus.kind <= 13);
        bonus.alive = false;
        Emulator.steps(40);
        for (int i = 0; i < Game.monsterCount; i++) assertFalse(Game.monsters[i].alive);
    }

    @Test
    public void enemiesAppearWalkTurnFallAreStunnedThenFleeAndHurtWhatTheyTouch() throws Exception {
        Emulator.play(1);
        freezeBubbles();
        Game.timeLeft = 790;
        Emulator.waitFor("an enemy", () -> Game.enemies[0].alive);
        Enemy enemy = Game.enemies[0];
        assertEquals(0, enemy.kind);
        // no more of them from now on
        Game.timeLeft = 1100;
        for (int i = 1; i < Game.enemyCount; i++) Game.enemies[i].alive = false;
        freezeBubbles();

        // walks, and turns at a side
        enemy.lifetime = 300;
        enemy.x = 20;
        enemy.direction = 1;
        Emulator.steps(30);
        assertEquals(2, enemy.direction);
        int x = enemy.x;
        Emulator.steps(2);
        assertTrue(enemy.x > x);

        // walks off the platform's end and falls to the floor
        enemy.x = 62;
        enemy.y = 13 * 5 - 6;
        Emulator.waitFor("the fall", () -> enemy.y == 110 - 6);

        // back on the platform: walking over the ladder top, a shot from below stuns it, a second
        // sends it fleeing off the screen
        standAt(50);
        parkBubbles();
        enemy.x = 43;
        enemy.y = 13 * 5 - 6;
        int points = Game.points;
        Game.weapon = 0;
        fire();
        Emulator.waitFor("the stun", () -> enemy.phase == 1);
        assertEquals(points + 512, Game.points);
        noShots();
        fire();
        Emulator.waitFor("the flight", () -> enemy.phase == 2);
        Emulator.waitFor("it to leave", () -> !enemy.alive);
        assertEquals(0, Game.hurtTimer);

        // one touching a bubble splits it
        Enemy walker = Game.enemies[1];
        walker.init(40, 104, (byte) 0, (byte) 2, (byte) 0);
        Bubble bubble = Game.bubbles[0];
        bubble.spawn(40 << 16, 100 << 16, (byte) 1, (byte) 0, (byte) 1);
        Emulator.waitFor("the split", () -> bubble.variant == 2);

        // one touching the player stops him firing for 60 steps
        noShots();
        walker.x = x();
        Emulator.waitFor("the hurt", () -> Game.hurtTimer != 0);
        assertTrue(Game.hurtTimer > 50);
        walker.alive = false;
        fire();
        assertEquals(0, shots());

        // when its time is over it walks off the screen
        walker.init(100, 104, (byte) 0, (byte) 2, (byte) 0);
        walker.lifetime = 1;
        Emulator.waitFor("it to walk off", () -> !walker.alive);

        // walking off the wall top at the right, it falls down the map's last column
        walker.init(106, 17 * 5 - 6, (byte) 0, (byte) 2, (byte) 0);
        walker.lifetime = 1;
        Emulator.waitFor("it to fall or walk off", () -> walker.y > 17 * 5 - 6 || !walker.alive);
        assertTrue(walker.x >= 28 * 4 && walker.y > 17 * 5 - 6);
    }

    @Test
    public void theHudCountsTimeBeepsUnderTenAndShowsWeaponAndLives() throws Exception {
        Emulator.play(0);
        freezeBubbles();
        Game.timeLeft = 1234;
        Emulator.steps(2);
        assertEquals(1, Game.lastHundreds);
        assertEquals(2, Game.lastTens);
        assertEquals(3, Game.lastUnits);

        Game.timeLeft = 95;
        Game.beep.stop();
        Emulator.waitFor("the beep", () -> Game.beep.getState() == 0);

        Game.weapon = 2;
        Game.bonusIcon = 1;
        Emulator.waitFor("the weapon icon", () -> Game.bonusIcon == 127);
        assertEquals(Game.lives, Game.lastLives);
    }
}
