/**
 * A timed pickup that falls onto the floor or a solid tile and, when the player's box touches it,
 * applies one effect to Game's static state. spawn resets it, update runs once per tick to move,
 * expire, land and test for pickup, and draw renders its sprite. The animation phase moves inside
 * update and is read back by draw, so the sprite index depends on both calls. All positions and
 * sizes come from Game.current.
 */
public final class Monster {

    public int x;
    public int y;
    public boolean alive = false;
    public short timer;
    public byte kind;
    public byte frame;
    private byte phase;
    private byte direction;

    public final void spawn(int sx, int sy, byte monsterType) {
        alive = true;
        x = sx;
        // Only y is kept in 16.16 fixed point; x stays in whole pixels.
        y = sy << 16;
        kind = monsterType;
        timer = 100;
        phase = 0;
        direction = 1;
        // The gaps in sprite indices leave room for animated phases: kind 3 uses frames 3 to 5 and
        // kind 4 uses 6 and 7. Kind 5 lands on 5+2+1 = 8, and kind 8 on 8+2+1+4 = 15.
        frame = (byte)(kind + phase);
        if (kind > 3) frame += 2;
        if (kind > 4) frame++;
        if (kind > 7) frame += 4;
    }

    public final void update() {
        if (!alive) return;
        timer--;
        // With the timer starting at 100, the pickup lasts 100 updates, but the rest of this
        // update still runs.
        if (timer == 0) alive = false;
        // y is 16.16 fixed point
        y += 130000;
        animate();
        // The fall step above is 130000/65536, about 1.98 pixels per update. Once the bottom edge
        // reaches playArea[1], it is clamped to rest on that edge.
        if ((y >> 16) + Game.current.iconSizes[1] >= Game.current.playArea[1]) {
            y = (Game.current.playArea[1] - Game.current.iconSizes[1]) << 16;
        } else {
            short col = (short)(x / Game.current.tileSizes[0]);
            // The row is taken from the sprite's bottom edge. The map is read as 29 tiles per row.
            short row = (short)(((y >> 16) + Game.current.iconSizes[1]) / Game.current.tileSizes[1]);
            int tileVal;
            // Only the low five bits give the tile type, and types 0, 23, 24 and 25 let the pickup
            // fall through.
            boolean solidTile = (tileVal = Game.tileMap[row * 29 + col] & 0x1F) != 0 && tileVal != 23 && tileVal != 24 && tileVal != 25;
            if (solidTile) {
                // Snaps the bottom edge to the top of the tile it hit.
                y = (row * Game.current.tileSizes[1] - Game.current.iconSizes[1]) << 16;
            }
        }
        // The test box is the icon size minus 2 on each axis, centred on x and on the pixel y, and
        // only zone 3 collects the pickup.
        byte zone = Game.current.intersects(x - ((Game.current.iconSizes[0] >> 1) - 1), (y >> 16) - ((Game.current.iconSizes[1] >> 1) - 1), Game.current.iconSizes[0] - 2, Game.current.iconSizes[1] - 2);
        if (zone == 3) {
            alive = false;
            Game.current.playSound(Game.effectSound);
            // E.g. level 80 would add 500 + 1000 = 1500.
            Game.points += 500 + 500 * Game.level / 40;
            if (kind < 3) {
                Game.bonusIcon = kind;
                // Kinds 0 to 2 give weapons 1 to 3.
                Game.weapon = (byte)(kind + 1);
            } else if (kind == 3) {
                Game.shield = 1;
            } else if (kind == 4) {
                Game.splitStage = 1;
                Game.points += 300;
            } else if (kind == 5) {
                Game.freezeTimer = 70;
            } else if (kind == 6) {
                Game.slowTimer = 70;
                Game.timeLeft += 100;
            } else if (kind == 7) {
                // Lives are capped at 4, so at the cap the extra-life pickup adds only points.
                if (Game.lives < 4) {
                    Game.lives++;
                    Game.extraLifeReady = 0;
                }
            } else if (kind > 7) {
                // At level 20 this adds 2000 + 2000 = 4000 on top of the base bonus.
                Game.points += 2000 + 2000 * Game.level / 20;
                Game.scoreFlash = 8;
                Game.scoreFlashX = (short)(x + (Game.current.iconSizes[0] >> 1));
                Game.scoreFlashY = (short)((y >> 16) + 33);
            }
        }
    }

    public final void draw() {
        if (!alive) return;
        // The index is recomputed with the current phase; the frame field set in spawn is not used
        // here.
        int spriteIdx = kind + phase;
        if (kind > 3) spriteIdx += 2;
        if (kind > 4) spriteIdx++;
        if (kind > 7) spriteIdx += 4;
        // blink during the last 30 ticks
        if (timer > 30 || Game.tick % 4 == 0) {
            // The 6-pixel and 33-pixel offsets match scoreFlashY's +33, so both share one screen
            // origin.
            Game.iconSprites.drawFrame(Game.screenGraphics, spriteIdx, x + 6 - (Game.current.iconSizes[0] >> 1), (y >> 16) + 33, 0);
        }
    }

    private void animate() {
        if (kind == 3) {
            phase = (byte)(phase + direction);
            // Kind 3 bounces between phases 0 and 2 instead of wrapping, holding each end for two
            // updates.
            if (phase < 0 || phase > 2) {
                direction = (byte)(-direction);
                phase += direction;
            }
        } else if (kind == 4) {
            // Kind 4 alternates between phases 0 and 1, and other kinds stay at phase 0.
            phase++;
            if (phase == 2) phase = 0;
        }
    }
}
