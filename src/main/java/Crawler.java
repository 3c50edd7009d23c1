/*
 * Runs one upward shot fired from the player, in one of four modes taken from Game.gameMode at
 * reset: a single column for flame, large and plasma, or four separate particles for splinter.
 * Each update moves the shot and tests it against the tile map, the bonus sprites and the enemies.
 * Those tests add to Game.score, spawn items from broken tiles and make hit enemies choose an
 * action. render draws either a head with a trail reaching down to limitY, or the particles. reset
 * must run first, because it sets the mode, the positions and the active flag.
 */
import javax.microedition.lcdui.Graphics;

public final class Crawler {
    // Mode constants
    static final byte MODE_FLAME      = 0;
    static final byte MODE_LARGE      = 1;
    static final byte MODE_SPLINTER   = 2;
    static final byte MODE_PLASMA     = 3;

    /**
     * update and render return at once while this is false; it is set by reset and cleared by
     * terrain, bonus or enemy hits, or when every splinter particle is dead.
     */
    public boolean active;
    public byte mode;
    public byte phase;       // plasma: 0=travel, 1=delay, 2=burst
    /**
     * Set to 30 when a plasma shot stops on terrain and to 15 when the burst starts; reaching zero
     * during the burst ends the shot.
     */
    public byte timer;       // plasma delay timer
    /**
     * Bottom of the drawn column: it sets the clip height, ends the trail loop, and is the lower
     * edge used in the bonus and enemy overlap tests.
     */
    public int limitY;       // particle height limit (non-splinter modes)
    public byte frame;       // animation frame
    /**
     * Plain pixels in the other modes, where only slot 0 is used.
     */
    public int[] xPos;       // particle x (16.16 in splinter mode)
    public int[] yPos;       // particle y
    public byte[] partStates; // 0=dead, 1=moving, 2=cooldown
    /**
     * Cooldown counter; when it counts down to zero the particle's state becomes 0.
     */
    public byte[] partTimers;

    /**
     * Scratch position shared with the check methods: update stores the pre-move position, and
     * checkTerrain overwrites it with where the shot should be placed after a hit, or with -1 in
     * savedY after breaking a tile.
     */
    private int savedX;
    private int savedY;

    public Crawler() {
        active = false;
        xPos = new int[4];
        yPos = new int[4];
        partStates = new byte[4];
        partTimers = new byte[4];
    }

    // Initialize crawler at player position
    public final void reset() {
        // Copied once, so a later change to Game.gameMode does not alter a shot already in flight.
        mode = Game.gameMode;
        active = true;
        phase = 0;
        timer = 0;

        // Mode 2 is MODE_SPLINTER.
        if (mode == 2) {
            // Splinter: 4 particles in a row
            for (int i = 0; i < 4; i++) {
                // y stays in whole pixels while x below is shifted left 16 bits, so only x carries
                // a fraction.
                yPos[i] = (Game.playerY >> 16) + (Game.sprite.frameSize[1] >> 1) - 8;
            }
            // Particles 0 and 1 start metrics[20] pixels left of particles 2 and 3; only 0 and 3
            // drift sideways later.
            xPos[0] = ((Game.playerX >> 16) - Game.sprite.metrics[20] + 3) << 16;
            partStates[0] = 1;
            partTimers[0] = 0;
            xPos[1] = ((Game.playerX >> 16) - Game.sprite.metrics[20] + 3) << 16;
            partStates[1] = 1;
            partTimers[1] = 0;
            xPos[2] = ((Game.playerX >> 16) + 3) << 16;
            partStates[2] = 1;
            partTimers[2] = 0;
            xPos[3] = ((Game.playerX >> 16) + 3) << 16;
            partStates[3] = 1;
            partTimers[3] = 0;
        } else {
            // Flame/Large/Plasma: single column
            frame = 0;
            // With these two lines the head starts at (playerY >> 16) - metrics[1], one trail
            // segment above the base value.
            limitY = (Game.playerY >> 16) + (Game.sprite.frameSize[1] >> 1);
            yPos[0] = limitY - (Game.sprite.frameSize[1] >> 1) - Game.sprite.metrics[1];
            xPos[0] = Game.playerX >> 16;
        }
    }

    // Deactivate crawler
    private void deactivate() {
        active = false;
    }

    // Update crawler state each frame
    public final void update() {
        if (!active) return;

        if (mode == MODE_FLAME || mode == MODE_LARGE) {
            // Move upward
            savedY = yPos[0];
            // A terrain hit ends flame and large shots; for these modes checkTerrain scans five
            // rows down from savedY, so savedY must be set first.
            if (checkTerrain((byte) 0) || checkTargets((byte) 0)) {
                deactivate();
                return;
            } else if (checkSprites((byte) 0) || checkTargets((byte) 0)) {
                // On a bonus or enemy hit the shot stays where it is for this frame; checkSprites
                // has already deactivated it in that case.
                return;
            } else {
                // Flame and large shots rise 5 pixels per update.
                yPos[0] -= 5;
                return;
            }
        }

        if (mode == MODE_PLASMA) {
            savedY = yPos[0];
            // While the shot overlaps a bonus or enemy it neither moves nor counts down its timer.
            if (checkSprites((byte) 0) || checkTargets((byte) 0)) {
                return;
            }
            // Countdown timer
            if (timer != 0) {
                timer--;
                if (timer == 0) {
                    // Ends the 30-tick delay and starts a 15-tick burst; when the burst runs out
                    // the shot is deactivated.
                    if (phase == 1) {
                        phase = 2;
                        timer = 15;
                    } else {
                        deactivate();
                    }
                }
            }
            // Only the travel phase moves or tests terrain; in the delay and burst phases the shot
            // stays put.
            if (phase == 0) {
                if (checkTerrain((byte) 0)) {
                    // savedY is -1 when checkTerrain broke a tile, so a plasma shot ends instead
                    // of stopping there.
                    if (savedY == -1) {
                        deactivate();
                        return;
                    }
                    // Snaps the head to the bottom edge of the blocking tile row before the delay
                    // starts.
                    yPos[0] = savedY;
                    phase = 1;
                    timer = 30;
                } else {
                    yPos[0] -= 5;
                }
            }
            return;
        }

        // Move all 4 particles upward
        int active_count = 0;
        for (int i = 0; i < 4; i++) {
            // A cooldown started on an earlier update counts down first; a particle set to
            // cooldown with 3 dies on the third update after that.
            if (partTimers[i] != 0) {
                partTimers[i]--;
                if (partTimers[i] == 0) {
                    partStates[i] = 0;
                }
            }
            if (partStates[i] == 1) {
                savedX = xPos[i];
                savedY = yPos[i];
                // On a terrain hit, checkTerrain leaves the clamped or contact position in savedX
                // and savedY, and the two lines below copy it back.
                if (checkTerrain((byte) i)) {
                    // Hit terrain: cooldown
                    yPos[i] = savedY;
                    xPos[i] = savedX;
                    partStates[i] = 2;
                    partTimers[i] = 3;
                } else if (checkSprites((byte) i) || checkTargets((byte) i)) {
                    // Skip this frame
                } else {
                    // Particles rise 8 pixels per update; the outer ones move 40000/65536, about
                    // 0.61 pixel, sideways, while the inner two go straight up.
                    yPos[i] -= 8;
                    // Outer particles drift diagonally
                    if (i == 0) xPos[0] -= 40000;
                    else if (i == 3) xPos[3] += 40000;
                }
            }
            // Dying and cooling particles both count, so the shot stays active until every slot
            // reaches state 0.
            if (partStates[i] != 0) {
                active_count++;
            }
        }
        if (active_count == 0) {
            deactivate();
        }
    }

    // Render crawler
    public final void render(Graphics g) {
        if (!active) return;

        if (mode == MODE_SPLINTER) {
            // Drawing adds 1 to x and 9 to y, matching this clip origin.
            g.setClip(1, 9, Game.sprite.clipSize[0], Game.sprite.clipSize[1]);
            // Render splintered particles
            for (int i = 0; i < 4; i++) {
                int flipH = 0;
                // Particles 2 and 3 pass 2 as the last drawFrame argument, unlike 0 and 1.
                if (i > 1) flipH = 2;
                if (partStates[i] != 0) {
                    // Frame 10 for a moving particle (state 1 >> 1 = 0), frame 11 during cooldown
                    // (2 >> 1 = 1).
                    Game.sprite.drawFrame(Game.image, Game.frameBase,
                        10 + (partStates[i] >> 1), (xPos[i] >> 16) + 1 - Game.sprite.metrics[20] / 2,
                        yPos[i] + 9, 0, flipH);
                }
            }
        } else {
            // With the clip height at limitY, nothing is drawn below limitY + 9, which is also
            // where the trail loop stops.
            g.setClip(1, 9, Game.sprite.clipSize[0], limitY);
            if (mode == MODE_PLASMA) {
                // Plasma bullet rendering
                int tileIdx = 0;
                if (phase != 0) {
                    // Head frame is 0 while travelling, 6 in the delay and 8 in the burst.
                    tileIdx = 4 + phase * 2;
                }
                // Head
                Game.sprite.drawFrame(Game.image, Game.frameBase,
                    tileIdx, xPos[0] + 1 - Game.sprite.metrics[0] / 2, yPos[0] + 9, 0, 0);
                // Trail
                for (int py = yPos[0] + Game.sprite.metrics[1] + 9; py < limitY + 9; py += Game.sprite.metrics[1]) {
                    // Shift binds looser than plus, so this is ((3 + phase / 2) << 1) + 1: frame 7
                    // in phases 0 and 1, frame 9 in the burst.
                    Game.sprite.drawFrame(Game.image, Game.frameBase,
                        (3 + phase / 2 << 1) + 1, xPos[0] + 1 - Game.sprite.metrics[0] / 2,
                        py, 20, 0);
                }
            } else {
                // Flame/Large rendering
                // Head
                Game.sprite.drawFrame(Game.image, Game.frameBase,
                    frame << 1, xPos[0] + 1 - Game.sprite.metrics[0] / 2, yPos[0] + 9, 0, 0);
                // Tail
                for (int py = yPos[0] + Game.sprite.metrics[1] + 9; py < limitY + 9; py += Game.sprite.metrics[1]) {
                    Game.sprite.drawFrame(Game.image, Game.frameBase,
                        (frame << 1) + 1, xPos[0] + 1 - Game.sprite.metrics[0] / 2, py,
                        20, 0);
                }
                // Animate
                if (Game.animTick == 0) {
                    // Cycles frames 0, 1, 2, giving head frames 0, 2, 4 and tail frames 1, 3, 5,
                    // advancing only on updates where Game.animTick is 0.
                    frame++;
                    if (frame > 2) frame = 0;
                }
            }
        }
    }

    // Check terrain collision
    // Returns true if blocked
    private boolean checkTerrain(byte particleIndex) {
        int left = xPos[particleIndex];
        int top = yPos[particleIndex];

        // Splinter particles leaving the left or right edge are clamped half a particle width
        // inside it and treated as blocked.
        if (left < 0 && mode == MODE_SPLINTER) {
            savedY = top;
            savedX = (Game.sprite.metrics[20] / 2) << 16;
            return true;
        }
        if ((left >> 16) + Game.sprite.metrics[20] / 2 >= Game.sprite.clipSize[0] && mode == MODE_SPLINTER) {
            savedY = top;
            savedX = (Game.sprite.clipSize[0] - Game.sprite.metrics[20] / 2) << 16;
            return true;
        }
        // Rows at or above 0 take the else branch, which pins the shot to y 0 and reports a hit.
        if (top > 0) {
            if (mode == MODE_SPLINTER) {
                // Splinter: sweep along the drift path
                int checkX = savedX;
                // Eight steps of 5000 add up to the 40000 sideways drift of one update, sampled
                // while y goes down row by row from savedY.
                int checkY = savedY;
                for (int i = 0; i < 8; i++) {
                    if (particleIndex == 0) {
                        checkX -= 5000;
                    } else if (particleIndex == 3) {
                        checkX += 5000;
                    }
                    short tx = (short) ((checkX >> 16) / Game.sprite.tileSize[0]);
                    short ty = (short) ((checkY + i) / Game.sprite.tileSize[1]);
                    // The tile map is stored in rows of 29 entries.
                    int idx = ty * 29 + tx;
                    short tile = Game.tiles[idx];
                    // The low five bits give the tile type; 0 and types 23 to 25 do not block, and
                    // every other type does.
                    if ((tile & 31) != 0 && ((tile & 31) < 23 || (tile & 31) > 25)) {
                        // The particle is placed at the bottom edge of the hit tile row, raised by
                        // half of metrics[21].
                        savedY = (ty + 1) * Game.sprite.tileSize[1] - Game.sprite.metrics[21] / 2;
                        savedX = checkX;
                        return true;
                    }
                }
            } else {
                // Flame/Large/Plasma: single column check
                int checkColX = savedY;
                // In the non-splinter modes x is already in pixels, so it is divided by the tile
                // width without shifting.
                short tx = (short) (left / Game.sprite.tileSize[0]);
                for (int i = 0; i < 5; i++) {
                    short ty = (short) ((checkColX + i) / Game.sprite.tileSize[1]);
                    int idx = ty * 29 + tx;
                    short tile = Game.tiles[idx];
                    if ((tile & 31) != 0 && ((tile & 31) < 23 || (tile & 31) > 25)) {
                        // Found blocking tile
                        savedY = (ty + 1) * Game.sprite.tileSize[1];
                        // Types 1 to 9 break. Score is 500 + 500 * multiplier / 40, so a
                        // multiplier of 40 gives 1000 and 20 gives 750.
                        if ((tile & 31) < 10) {
                            // Breakable tile: award points and possibly spawn item
                            Game.score += 500 + 500 * Game.multiplier / 40;
                            // Cleared before the hit so that a nonzero value afterwards shows the
                            // hit tile produced a pickup.
                            Game.pickup = 0;
                            Game.sprite.hitTile(tx, ty);
                            Game.sprite.applyTile(Game.tileSet);
                            if (Game.pickup != 0) {
                                // Pickup values are remapped: value 7 gives 8 plus a random
                                // offset, 5 gives 5, and 6 gives 7, or a random one when
                                // Game.dropsOn is 0.
                                byte item = (byte)(Game.pickup - 1);
                                if (item == 6) item = (byte)(8 + Game.sprite.randomInt(5));
                                else if (item == 4) item = (byte)5;
                                else if (item == 5) {
                                    item = (byte)7;
                                    if (Game.dropsOn == 0) item = (byte)(8 + Game.sprite.randomInt(5));
                                }
                                Game.spawnBonus(item, left, checkColX);
                            }
                            // Marks a broken tile for the plasma path in update.
                            savedY = -1;
                        }
                        return true;
                    }
                }
            }
        } else {
            // Above top: stick to top edge
            savedY = 0;
            // Reports a hit at the top edge and keeps the current x.
            savedX = left;
            return true;
        }
        return false;
    }

    // Check sprite collision (bonuses)
    private boolean checkSprites(byte particleIndex) {
        boolean anyHit = false;
        int left = xPos[particleIndex];
        int top = yPos[particleIndex];

        // Only live bonuses in state 0 are tested.
        for (int bonusIdx = 0; bonusIdx < Game.bonusCount; bonusIdx++) {
            if (!Game.bonuses[bonusIdx].alive) continue;
            if (Game.bonuses[bonusIdx].state != 0) continue;

            if (mode == MODE_SPLINTER) {
                // Splinter: check 8 positions along path
                left = savedX;
                // The sweep restarts from the saved pre-move position for each bonus.
                top = savedY;
                for (int i = 0; i < 8; i++) {
                    if (particleIndex == 0) {
                        left -= 5000;
                    } else if (particleIndex == 3) {
                        left += 5000;
                    }
                    // Both coordinates become sixteenths of a pixel (16.16 shifted right 12 is
                    // pixels times 16), the units the bonus coefficients use; a negative result of
                    // the quadratic means the point lies inside the bonus circle.
                    int d = (top + i) << 4;
                    int e = left >> 12;
                    e = (e * e + d * d
                       + Game.bonuses[bonusIdx].coefA * e
                       + Game.bonuses[bonusIdx].coefB * d
                       + Game.bonuses[bonusIdx].coefC);
                    if (e < 0) {
                        // Hit bonus
                        int pts = Game.sprite.points[Game.bonuses[bonusIdx].frame] >> 1;
                        // Splinter hits score half the frame's points: 200 points gives 100, and
                        // with a multiplier of 20 the total is 100 + 50 = 150.
                        Game.score += pts + pts * Game.multiplier / 40;
                        Game.bonuses[bonusIdx].remove();
                        // The particle dies, and the remaining bonuses are still tested in this
                        // call.
                        partStates[particleIndex] = 0;
                        anyHit = true;
                        break;
                    }
                }
            } else {
                // Flame/Large/Plasma: check position hitbox
                int d = left << 4;
                // Same circle test, applied to the head position only.
                int dY = top << 4;
                int distX = left - Game.bonuses[bonusIdx].centerX;
                if (distX < 0) distX = -distX;

                boolean hitCircle = (d * d + dY * dY
                    + Game.bonuses[bonusIdx].coefA * d
                    + Game.bonuses[bonusIdx].coefB * dY
                    + Game.bonuses[bonusIdx].coefC) < 0;

                // The rectangle test hits when the bonus centre is within halfWidth + 2 pixels of
                // x and its limit row lies between the head and limitY, so the trail can hit too.
                boolean hitRect = distX <= Game.bonuses[bonusIdx].halfWidth + 2
                    && top <= Game.bonuses[bonusIdx].limit
                    && limitY > Game.bonuses[bonusIdx].limit;

                if (!hitCircle && !hitRect) continue;

                // Hit bonus: award points and destroy crawler
                short bPts = Game.sprite.points[Game.bonuses[bonusIdx].frame];
                // A single-column shot takes full points, removes the bonus and ends at once, so
                // one call removes at most one bonus.
                Game.score += bPts + bPts * Game.multiplier / 40;
                Game.bonuses[bonusIdx].remove();
                Game.sprite.applyTile(Game.tileSet);
                deactivate();
                return true;
            }
        }
        return anyHit;
    }

    // Check target collision (enemies)
    private boolean checkTargets(byte particleIndex) {
        int left = xPos[particleIndex];
        // Enemy positions are compared in whole pixels, so the splinter x loses its fraction here.
        if (mode == MODE_SPLINTER) left >>= 16;
        int top = yPos[particleIndex];

        for (int enemyIdx = 0; enemyIdx < Game.enemyCount; enemyIdx++) {
            if (!Game.enemies[enemyIdx].alive) continue;
            // Enemies whose mode is above 1 are ignored.
            if (Game.enemies[enemyIdx].mode > 1) continue;

            // Calculate target hitbox
            int hitLeft = Game.enemies[enemyIdx].posX - (Game.sprite.hitbox[0] >> 1);
            // The hitbox is centred on the enemy position.
            int hitTop = Game.enemies[enemyIdx].posY - (Game.sprite.hitbox[1] >> 1);
            int hitRight = hitLeft + Game.sprite.hitbox[0];
            int hitBottom = hitTop + Game.sprite.hitbox[1];

            // Check overlap
            if (left < hitLeft || left > hitRight || top > hitBottom) continue;

            // A particle must lie inside the box vertically; one below the box top only counts if
            // it is not below the bottom, and then it dies.
            if (mode == MODE_SPLINTER) {
                // Splinter: check if particle passed through
                if (top >= hitTop) {
                    partStates[particleIndex] = 0;
                } else {
                    continue;
                }
            } else {
                // A column hits when its bottom at limitY reaches the box top and the head is not
                // below the box bottom.
                if (limitY >= hitTop) {
                    if (mode == MODE_PLASMA) {
                        // A plasma shot passes through enemies of kind 2 but still triggers them,
                        // and each update it overlaps one it stops moving.
                        if (Game.enemies[enemyIdx].kind != 2) {
                            deactivate();
                        }
                    } else {
                        deactivate();
                    }
                } else {
                    continue;
                }
            }

            // Only the first enemy hit reacts in each call.
            Game.enemies[enemyIdx].chooseAction();
            return true;
        }
        return false;
    }
}
