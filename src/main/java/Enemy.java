/*
 * Runs one enemy of one of three kinds (0 walks on tiles, 1 flies, 2 follows a fixed patrol),
 * stepped once per tick by update() and drawn by draw(). update counts down the hit cooldown,
 * checks bubble hits and hazard overlap, runs the kind's movement routine, then advances the
 * animation. Four fields work together: state picks the animation row through setState, mode picks
 * the movement sub-behaviour, phase tracks the hit reaction, and timer counts ticks until the next
 * change. Phase 2 on every kind ends with alive set to false. init must run first, because only it
 * allocates the trail for kind 1.
 */
import com.nokia.mid.ui.DirectGraphics;

public final class Enemy {

    /**
     * x and y are the sprite centre; draw and the bounds checks subtract half of the size taken
     * from enemySizes.
     */
    public int x;
    public int y;
    public byte kind;
    public boolean alive;
    public byte frame;
    public byte prevFrame;
    public byte savedFrame;
    /**
     * Animation row in the per-kind frame tables; change it only through setState so that frame,
     * frameCount and sprite stay consistent.
     */
    public byte state;
    public byte frameCount;
    /**
     * Index into enemySizes, which holds a (width, height) pair per sprite at sprite*2 and
     * sprite*2+1.
     */
    public byte sprite;
    /**
     * 1 faces left (negative dx, flipped when drawn) and 2 faces right.
     */
    public byte direction;
    public byte phase;
    /**
     * While nonzero, checkHits ignores bubbles.
     */
    public byte cooldown;
    public short dx;
    public short dy;
    public byte mode;
    /**
     * savedMode, savedFrame and savedTimer keep a patrol's progress while it is stunned, so
     * nextPhase can resume it.
     */
    public byte savedMode;
    public short timer;
    public short savedTimer;
    /**
     * For kind 0, edge bouncing lasts while lifetime is above zero; for kind 1, lifetime counts
     * the knockback re-aims left.
     */
    public short lifetime;
    public byte hits;
    // Four trail entries stored as (x, y, age) triples; age 0 means the slot is free.
    public short[] trail;


    public final void init(int startX, int startY, byte enemyKind, byte startDirection, byte startTimer) {
        x = startX;
        y = startY;
        kind = enemyKind;
        direction = startDirection;
        phase = 0;
        cooldown = 0;
        setState((byte) 0);
        hits = 0;
        if (kind == 0) {
            lifetime = (short) (100 + Game.current.randomInt(50));
        } else if (kind == 1) {
            trail = new short[12];
            for (int k = 0; k < 12; k++) {
                trail[k] = 0;
            }

            // Frames advance every second tick, so twice the frame count of flyer state 0 is one
            // full cycle; cooldown gets the same value so bubbles can't hit during it.
            timer = (short) (byte) (Game.current.flyerFrameCounts[0] * 2);
            cooldown = (byte) timer;
            mode = 0;
        } else if (kind == 2) {
            timer = (short) startTimer;
            mode = 0;
        }
        alive = true;
    }


    public final void update() {
        if (!alive) {
            return;
        }
        if (cooldown != 0) {
            cooldown--;
        }
        // Hits and hazards are tested at the position from the previous tick, before movement.
        checkHits();
        checkHazard();
        if (kind == 0) {
            moveHorizontal();
        } else if (kind == 1) {
            fly();
        } else if (kind == 2) {
            patrol();
        }
        advanceFrame();
    }


    public final void draw() {
        if (!alive) {
            return;
        }
        int transform = 0;
        if (direction == 1) {
            transform = DirectGraphics.FLIP_HORIZONTAL;
        }
        if (kind == 1) {
            // Each occupied trail slot draws sprite 23 plus its age, centred on the recorded
            // point.
            for (int i = 0; i < 4; i++) {
                if (trail[i * 3 + 2] != 0) {
                    Game.enemySprites.drawFrame(Game.screenGraphics, 23 + trail[i * 3 + 2], trail[i * 3] - (Game.current.enemySizes[(23 + trail[i * 3 + 2]) * 2] >> 1) + 6, trail[i * 3 + 1] - (Game.current.enemySizes[(23 + trail[i * 3 + 2]) * 2 + 1] >> 1) + 33, 0);
                }
            }

        }
        if (kind == 2) {
            if (mode == 1) {
                transform = Game.current.patrolTransforms[prevFrame];
            } else if (mode == 2) {
                transform = 8372;
            }
        }
        // The frame is centred on (x, y) and shifted by fixed screen offsets.
        Game.enemySprites.drawFrame(Game.screenGraphics, sprite, x - (Game.current.enemySizes[sprite * 2] >> 1) + 6, (y - (Game.current.enemySizes[sprite * 2 + 1] >> 1) + 33) - 1, transform);
    }


    public final void takeHit() {
        // The score grows with level, e.g. level 0 gives 500 and level 40 gives 1000.
        Game.points += 500 + (500 * Game.level) / 40;
        if (kind == 0) {
            // The first hit stuns the walker for 30 ticks (phase 1); a second hit sends it into
            // phase 2, where it runs off screen.
            if (phase == 0) {
                phase = 1;
                timer = 30;
                setState((byte) 2);
            } else if (phase == 1) {
                phase = 2;
                setState((byte) 3);
            }
        } else if (kind == 1) {
            // Flyers react only after leaving state 0 and when not already hit: the first hit
            // knocks them toward a random point, and the second plays state 5 once before removal.
            if (state != 0 && phase == 0) {
                hits++;
                mode = 0;
                if (hits == 1) {
                    setState((byte) 3);
                    aimAt(20 + (2 * Game.current.randomInt(40)), 10 + Game.current.randomInt(40), 6);
                    lifetime = 4;
                    phase = 1;
                } else {
                    // (frames - 1) * 2 ticks lets the state 5 animation reach its last frame
                    // before chooseAction removes the flyer.
                    timer = (short) (byte) ((Game.current.flyerFrameCounts[5] - 1) * 2);
                    setState((byte) 5);
                    phase = 2;
                }
            }
        } else if (kind == 2) {
            // When this hit takes patrolCount to zero, the hit earns the group bonus on top of the
            // normal points.
            Game.patrolCount--;
            if (Game.patrolCount == 0) {
                Game.points += 2000 + (2000 * Game.level) / 40;
            }
            timer = (short) (byte) ((Game.current.patrolFrameCounts[3] - 1) * 2);
            setState((byte) 3);
            mode = 3;
            phase = 2;
        }
    }


    private void setState(byte newState) {
        state = newState;
        // Restarting at frame 0 means the new row always plays from its start.
        frame = 0;
        prevFrame = 0;
        if (kind == 0) {
            frameCount = Game.current.groundFrameCounts[state];
            sprite = Game.groundAnims[state][frame];
        } else if (kind == 1) {
            frameCount = Game.current.flyerFrameCounts[state];
            sprite = Game.flyerAnims[state][frame];
        } else if (kind == 2) {
            frameCount = Game.current.patrolFrameCounts[state];
            sprite = Game.patrolAnims[state][frame];
        }
    }


    private void advanceFrame() {
        if (kind == 0) {
            sprite = Game.groundAnims[state][frame];
        } else if (kind == 1) {
            sprite = Game.flyerAnims[state][frame];
        } else if (kind == 2) {
            sprite = Game.patrolAnims[state][frame];
        }
        // prevFrame keeps the frame shown this tick; patrol movement and the patrol draw transform
        // index by it.
        prevFrame = frame;
        // A frame lasts two ticks, which is why timers elsewhere are frame counts times 2.
        if ((Game.tick % 2) == 0) {
            if (++frame == frameCount) {
                frame = 0;
            }
        }
    }


    private void moveHorizontal() {
        if (lifetime != 0) {
            lifetime--;
        }
        // collideWithTile returns false while the walker falls, so no horizontal step happens in
        // mid-air.
        if (collideWithTile()) {
            int i = Game.current.speedX[kind];
            if (phase == 2) {
                // In phase 2 speed doubles, e.g. 2 becomes 4, and the walker rises one pixel every
                // other tick.
                i <<= 1;
            }
            if (phase != 1) {
                if (direction == 1) {
                    i = -i;
                }
                x += i;
                if (phase == 2 && (Game.tick % 2) == 0) {
                    y--;
                }
            } else if (timer-- == 0) {
                phase = 0;
                setState((byte) 0);
            }
        }
        // While bouncing, x is clamped to half the width from either play-area edge and the
        // direction flips; otherwise the walker is removed once fully past an edge.
        if (phase != 2 && lifetime != 0) {
            if ((x - (Game.current.enemySizes[sprite * 2] >> 1) < 0) && (direction == 1)) {
                x = Game.current.enemySizes[sprite * 2] >> 1;
                direction = 2;
            } else if ((x + (Game.current.enemySizes[sprite * 2] >> 1) > Game.current.playArea[0]) && (direction == 2)) {
                x = Game.current.playArea[0] - (Game.current.enemySizes[sprite * 2] >> 1);
                direction = 1;
            }
        } else if ((x + (Game.current.enemySizes[sprite * 2] >> 1) < 0) || (x > Game.current.playArea[0])) {
            alive = false;
        }
    }


    private void patrol() {
        // Patrol timing: mode 0 moves up-right, then mode 1 follows patrolPath for one state 1
        // cycle, then mode 2 moves down-right until it leaves the right edge.
        if (timer-- <= 0) {
            nextPhase();
        }
        if (mode == 0) {
            x += Game.current.speedX[2];
            y -= Game.current.speedY[2];
        } else if (mode == 1) {
            direction = 2;
            // Path frames 3 through 9 face left; all others face right.
            if ((prevFrame > 2) && (prevFrame < 10)) {
                direction = 1;
            }
            x += Game.current.patrolPath[prevFrame * 2];
            y += Game.current.patrolPath[prevFrame * 2 + 1];
        } else if (mode == 2) {
            x += Game.current.speedX[2];
            y += Game.current.speedY[2];
            if (x - (Game.current.enemySizes[sprite * 2] >> 1) > Game.current.playArea[0]) {
                alive = false;
            }
        }
    }


    private void nextPhase() {
        if (mode == 0) {
            mode = 1;
            setState((byte) 1);
            timer = (short) ((Game.current.patrolFrameCounts[1] - 1) * 2);
        } else if (mode == 1) {
            direction = 2;
            mode = 2;
            setState((byte) 0);
            timer = 50;
        } else if (phase == 1) {
            mode = savedMode;
            setState(mode);
            frame = savedFrame;
            phase = 0;
            timer = savedTimer;
        } else if (phase == 2) {
            alive = false;
        }
    }


    private void fly() {
        // Mode 3 never calls chooseAction again, so a horizontally flying flyer keeps going until
        // it leaves the area.
        if ((timer-- <= 0) && (mode != 3)) {
            chooseAction();
        } else if (state == 4) {
            dx = (short) Game.current.speedX[kind];
            // The sign of dx flips every five ticks, giving a zigzag descent.
            if ((Game.tick % 10) > 4) {
                dx = (short) -dx;
            }
            x += dx;
            y += Game.current.speedY[kind];
        } else if (state == 1) {
            if (mode == 1) {
                if (direction == 2) {
                    // timer % 8 walks the eight loopPath steps, backwards for direction 2, so the
                    // loop turns the other way.
                    x += Game.current.loopPath[(7 - (timer % 8)) * 2];
                    y += Game.current.loopPath[(7 - (timer % 8)) * 2 + 1];
                } else {
                    x += Game.current.loopPath[(timer % 8) * 2];
                    y += Game.current.loopPath[(timer % 8) * 2 + 1];
                }
            } else if (mode == 2) {
                x += dx;
                y += dy;
            } else if (mode == 3) {
                dx = (short) Game.current.speedX[kind];
                if (direction == 1) {
                    dx = (short) -dx;
                }
                x += dx;
            }
        } else if (phase == 1) {
            recordTrail();
            x += dx;
            y += dy;
        }
        ageTrail();
        // The flyer is removed once its whole box is outside the play area on any side.
        if (((x + (Game.current.enemySizes[sprite * 2] >> 1)) < 0) || ((x - (Game.current.enemySizes[sprite * 2] >> 1)) > Game.current.playArea[0]) || ((y + (Game.current.enemySizes[sprite * 2 + 1] >> 1)) < 0) || ((y - (Game.current.enemySizes[sprite * 2 + 1] >> 1)) > Game.current.playArea[1])) {
            alive = false;
        }
    }


    /**
     * Steps = larger axis distance / speed, minimum 1; e.g. from (10,10) to (70,30) at speed 6:
     * deltaX 60, deltaY 20, timer 10, dx 6, dy 2. Integer division can leave the end point short.
     */
    private void aimAt(int targetX, int targetY, int speed) {
        int deltaX = targetX - x;
        int deltaY = targetY - y;
        direction = 2;
        if (deltaX < 0) {
            direction = 1;
        }
        int absX = deltaX;
        if (absX < 0) {
            absX = -absX;
        }
        int absY = deltaY;
        if (absY < 0) {
            absY = -absY;
        }
        int maxDist = absX;
        if (maxDist < absY) {
            maxDist = absY;
        }
        timer = (short) (byte) (maxDist / speed);
        if (timer == 0) {
            timer = 1;
        }
        dx = (short) (deltaX / timer);
        dy = (short) (deltaY / timer);
    }


    private void recordTrail() {
        // Fills only the first free slot; when all four are busy, this position is not recorded.
        for (int i = 0; i < 4; i++) {
            if (trail[i * 3 + 2] == 0) {
                trail[i * 3] = (short) x;
                trail[i * 3 + 1] = (short) y;
                trail[i * 3 + 2] = 1;
                return;
            }
        }
    }


    /**
     * A slot recorded this tick goes from 1 to 2 here and is freed on the third later call, when
     * its age passes 4.
     */
    private void ageTrail() {
        for (int i = 0; i < 4; i++) {
            if (trail[i * 3 + 2] != 0) {
                trail[i * 3 + 2]++;
                if (trail[i * 3 + 2] > 4) {
                    trail[i * 3 + 2] = 0;
                }
            }
        }
    }


    private void chooseAction() {
        // From rest, the flyer descends straight down toward y 60 plus a random offset at its
        // vertical speed.
        if (state == 0) {
            setState((byte) 4);
            aimAt(x, 60 + Game.current.randomInt(30), Game.current.speedY[kind]);
            mode = 0;
            return;
        }
        // Cycle: descent, then loop (mode 1) for a random time, then a dash at speed 4 to a random
        // point (mode 2), then a hover in state 2.
        if (state == 4 || mode != 0) {
            if (mode == 0) {
                setState((byte) 1);
                timer = (short) (byte) (20 + Game.current.randomInt(40));
                mode = 1;
            } else if (mode == 1) {
                setState((byte) 1);
                aimAt(20 + (2 * Game.current.randomInt(40)), 10 + Game.current.randomInt(10), 4);
                mode = 2;
            } else if (mode == 2) {
                setState((byte) 2);
                timer = (short) (byte) (20 + Game.current.randomInt(40));
                mode = 0;
            }
            return;
        }
        if (state == 2) {
            // When randomInt(100) is below 30, the flyer descends again; otherwise it flies off
            // horizontally in mode 3.
            if (Game.current.randomInt(100) < 30) {
                setState((byte) 4);
                aimAt(x, 60 + Game.current.randomInt(30), Game.current.speedY[kind]);
                mode = 0;
            } else {
                setState((byte) 1);
                mode = 3;
            }
        } else if (phase == 1) {
            // lifetime counts the number of re-aims that are left. takeHit sets it to 4, so five
            // re-aims happen before the enemy switches to state 2.
            if (lifetime-- != 0) {
                aimAt(20 + (2 * Game.current.randomInt(40)), 10 + Game.current.randomInt(40), 8);
                mode = 0;
            } else {
                setState((byte) 2);
                timer = (short) (byte) (Game.current.randomInt(40) + 20);
                mode = 0;
                phase = 0;
            }
        } else if (phase == 2) {
            alive = false;
        }
    }


    private boolean collideWithTile() {
        if (phase == 2) {
            return true;
        }
        short tileX = (short) (x / Game.current.tileSizes[0]);
        // tileY comes from the bottom edge using sprite 0's height, and the lookup reads the row
        // below it in the 29-wide map, keeping the low five bits as the tile id.
        short tileY = (short) ((y + (Game.current.enemySizes[1] >> 1) - Game.current.tileSizes[1]) / Game.current.tileSizes[1]);
        short tile = -1;
        if (tileY < 21 && tileX >= 0 && tileX < 29) {
            tile = (short) (Game.tileMap[(tileY + 1) * 29 + tileX] & 0x1f);
        }
        boolean canMove = true;
        // Tile 0 is open, so the walker falls at its vertical speed and switches to the fall
        // animation unless hit.
        if (tile == 0) {
            y += Game.current.speedY[kind];
            if (state != 1 && phase == 0) {
                setState((byte) 1);
            }
            canMove = false;
        } else if (state != 0 && tile != 23 && tile != 24 && tile != 25) {
            y = (tileY + 1) * Game.current.tileSizes[1] - (Game.current.enemySizes[1] >> 1);
            if (phase == 0) {
                setState((byte) 0);
            }
        }
        return canMove;
    }


    private void checkHits() {
        // Ends at the first bubble that overlaps this enemy's box.
        if (phase != 0 || cooldown != 0) {
            return;
        }
        for (int i = 0; i < Game.bubbleCount; i++) {
            if (!Game.bubbles[i].overlaps(x - (Game.current.enemySizes[sprite * 2] >> 1), y - (Game.current.enemySizes[sprite * 2 + 1] >> 1), Game.current.enemySizes[sprite * 2], Game.current.enemySizes[sprite * 2 + 1])) {
                continue;
            }
            // A walker only pops the bubble and gains cooldown; it is not hurt here.
            if (kind == 0) {
                cooldown = 20;
                Game.bubbles[i].split();
            }
            if (kind == 1) {
                cooldown = 20;
                Game.bubbles[i].split();
                takeHit();
                return;
            }
            if (kind == 2) {
                // A patrol stunned by a bubble saves its progress and pauses for 18 ticks in mode
                // 3.
                savedFrame = frame;
                setState((byte) 2);
                phase = 1;
                savedMode = mode;
                mode = 3;
                savedTimer = timer;
                timer = 18;
                // Sets a 100-tick cooldown on every live patrol among the first four enemies, this
                // one included.
                for (int j = 0; j < 4; j++) {
                    if (Game.enemies[j].kind == 2 && Game.enemies[j].alive) {
                        Game.enemies[j].cooldown = 100;
                    }
                }

                return;
            }
            return;
        }

    }


    private void checkHazard() {
        // While hurtTimer runs, no new overlap restarts it.
        if (phase == 2 || Game.hurtTimer != 0) {
            return;
        }
        byte collision = Game.current.intersects(x - (Game.current.enemySizes[sprite * 2] >> 1), y - (Game.current.enemySizes[sprite * 2 + 1] >> 1), Game.current.enemySizes[sprite * 2], Game.current.enemySizes[sprite * 2 + 1]);
        // When intersects reports 3, hurtTimer is set to 60 ticks.
        if (collision == 3) {
            Game.hurtTimer = 60;
        }
    }
}
