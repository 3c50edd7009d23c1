/**
 * Simulates one bubble that moves and bounces in 16.16 fixed point, reading its speeds, gravity,
 * sizes, play area and tile map from the shared Game state. spawn sets up a slot, move applies
 * velocity and capped gravity, bounceOffBounds and collideWithTiles push the bubble back inside
 * the play area and off solid tiles, and animate advances its sprite frame and hit effect. split
 * starts the hit effect, turns this bubble into the next variant, reuses the first non-alive entry
 * of Game.bubbles for a sibling and may drop an item picked by chooseItem. The integer x and y
 * mirror xFixed and yFixed; spawn, move and bounceOffBounds refresh them, but collideWithTiles
 * does not, so overlaps, which reads x and y, can lag until the next refresh.
 */
public final class Bubble {
    // Position in 16.16 fixed point
    public int xFixed;
    public int yFixed;
    // Integer part of the position
    public int x;
    public int y;
    /**
     * Kind 0 takes its speeds and gravity from the level tables; any other kind uses fixed speeds
     * of 45000 and 70000, and kind 1 also cycles three sprite frames.
     */
    public byte kind;
    /**
     * Indexes the bubbleSizes pairs and the gravity and speed tables. Variant 3 is the last stage:
     * split marks it dying instead of producing a child.
     */
    public byte variant;
    public boolean alive;
    /**
     * Collision radius in whole pixels, used for play-area clamping, tile overlap and the overlaps
     * box.
     */
    public byte halfSize;
    // Velocity in 16.16 fixed point
    public int velX;
    public int velY;
    /**
     * Only kind 1 advances this, through 0, 1, 2; draw adds it to the sprite index.
     */
    public byte frame;
    /**
     * One-shot horizontal nudge in 16.16 units: collideWithTiles sets it after a bounce, and move
     * adds it once, then clears it.
     */
    public int jitter;
    /**
     * 0 means no hit effect; split sets 1 and animate counts it upward.
     */
    public byte hitTimer;
    /**
     * Pixel position captured by split, so the hit effect and dropped item stay where the hit
     * happened, even though the bubble then moves.
     */
    public int hitX;
    public int hitY;
    /**
     * 1 stops movement, collisions, drawing and overlaps while the hit effect plays; animate then
     * clears alive.
     */
    public byte dying;
    /**
     * shadowX, shadowY and depth are written only by computeDepth.
     */
    public int shadowX;
    public int shadowY;
    public int depth;

    public Bubble() {
    }

    /**
     * startX and startY are already in 16.16, so a pixel position p must be passed as p << 16; for
     * example, 40 << 16 gives x = 40. tier multiplies the horizontal speed. Any previous state of
     * the slot is overwritten, including the dying and hit flags.
     */
    public final void spawn(int startX, int startY, byte tier, byte kind, byte variant) {
        this.alive = true;
        this.dying = 0;
        this.hitTimer = 0;
        this.xFixed = startX;
        this.yFixed = startY;
        this.x = this.xFixed >> 16;
        this.y = this.yFixed >> 16;
        this.kind = kind;
        this.variant = variant;
        this.jitter = 0;
        // halfSize is half the sprite width for this variant, held in bubbleSizes[variant*2].
        this.halfSize = (byte) (Game.current.bubbleSizes[this.variant * 2] >> 1);
        if (this.kind == 0) {
            // Horizontal speed is the level's base speed plus one speed step per variant, scaled
            // by tier. For example, base 30000, step 5000, variant 2 and tier 1 give 40000, which
            // is about 0.6 pixel per call to move.
            this.velX = (Game.current.baseSpeeds[Game.current.levelParams[Game.level * 4]] + (this.variant * Game.current.speedSteps[Game.current.levelParams[Game.level * 4 + 2]])) * tier;
            this.velY = 0;
            if (variant == 3) {
                // Variant 3 of kind 0 collides with a radius one pixel smaller than half its
                // sprite width.
                this.halfSize = (byte) (this.halfSize - 1);
            }
        } else {
            // These starting values are replaced by split for the children it makes, since split
            // sets velY again after calling spawn.
            this.velX = 45000 * tier;
            this.velY = 70000;
        }
        this.frame = 0;
    }

    /**
     * Does nothing for dead or dying bubbles. Position is advanced before gravity changes velY, so
     * the new gravity first takes effect on the next call.
     */
    public final void move() {
        if (this.alive && this.dying == 0) {
            this.xFixed += this.velX + this.jitter;
            this.yFixed += this.velY;
            // Clearing jitter here makes a bounce nudge last exactly one step.
            this.jitter = 0;
            this.x = this.xFixed >> 16;
            this.y = this.yFixed >> 16;
            if (this.kind == 0) {
                // Apply gravity, capped at the level's maximum vertical speed
                this.velY += Game.gravity[Game.current.levelParams[Game.level * 4 + 3]][this.variant];
                int velAbs = this.velY;
                if (velAbs < 0) {
                    velAbs = -velAbs;
                }
                if (velAbs > Game.maxSpeedY[Game.current.levelParams[(Game.level * 4) + 1]][this.variant]) {
                    // Undoing the gravity step leaves velY at its previous value instead of
                    // clamping it to the maximum. For example, with a maximum of 70000 and gravity
                    // of 3000, a speed of 69000 would reach 72000 and goes back to 69000.
                    this.velY -= Game.gravity[Game.current.levelParams[Game.level * 4 + 3]][this.variant];
                }
            }
        }
    }

    /**
     * Runs for dying bubbles too, so a dying bubble's hit effect keeps counting until it ends and
     * alive is cleared.
     */
    public final void animate() {
        if (this.alive) {
            if (this.dying == 0 && this.kind == 1) {
                this.frame = (byte) (this.frame + 1);
                if (this.frame == 3) {
                    this.frame = 0;
                }
            }
            if (this.hitTimer != 0) {
                this.hitTimer = (byte) (this.hitTimer + 1);
                // The hit effect runs for timer values 1 to 4 and then clears. A dying bubble only
                // stops being alive once its effect ends.
                if (this.hitTimer > 4) {
                    this.hitTimer = 0;
                    if (this.dying == 1) {
                        this.alive = false;
                    }
                }
            }
        }
    }

    /**
     * playArea[1] is the bottom limit and playArea[0] the right limit, both in pixels; the top and
     * left limits are 0. velAbs is taken before any change to velY.
     */
    public final void bounceOffBounds() {
        int velAbs = this.velY;
        if (velAbs < 0) {
            velAbs = -velAbs;
        }
        if (this.alive && this.dying == 0) {
            if (this.yFixed + (this.halfSize << 16) > Game.current.playArea[1] << 16) {
                this.yFixed = (Game.current.playArea[1] - this.halfSize) << 16;
                if (this.kind == 0) {
                    // A floor hit gives kind 0 a fixed rebound of 4/7 of the level's maximum
                    // vertical speed, whatever speed it landed with. For example, a maximum of
                    // 70000 gives velY = -40000.
                    this.velY = -((Game.maxSpeedY[Game.current.levelParams[(Game.level * 4) + 1]][this.variant] * 4) / 7);
                } else {
                    this.velY = -this.velY;
                }
            } else if (this.yFixed - (this.halfSize << 16) < 0) {
                this.yFixed = this.halfSize << 16;
                // A slow bubble touching the ceiling is pushed downward at 3000, so it cannot stay
                // stuck at the top with a near-zero reflected speed.
                if (velAbs < 3000 && this.kind == 0) {
                    this.velY = 3000;
                } else {
                    this.velY = -this.velY;
                }
            }
            if (this.xFixed - (this.halfSize << 16) < 0) {
                this.xFixed = this.halfSize << 16;
                this.velX = -this.velX;
            } else if (this.xFixed + (this.halfSize << 16) > Game.current.playArea[0] << 16) {
                this.xFixed = (Game.current.playArea[0] - this.halfSize) << 16;
                this.velX = -this.velX;
            }
            // Re-derive the pixel position, since clamping may have moved the fixed-point
            // position.
            this.x = this.xFixed >> 16;
            this.y = this.yFixed >> 16;
        }
    }

    /**
     * xFixed >> 11 is x*32 and xFixed >> 12 is x*16 in pixels, so depth works out to about
     * 256*(x*x + y*y - halfSize*halfSize). For example, x = 3, y = 4 and halfSize = 2 give 256*(9
     * + 16 - 4) = 5376.
     */
    public final void computeDepth() {
        this.shadowX = -(this.xFixed >> 11);
        this.shadowY = -(this.yFixed >> 11);
        this.depth = ((this.xFixed >> 12) * (this.xFixed >> 12)) + ((this.yFixed >> 12) * (this.yFixed >> 12)) - ((this.halfSize * this.halfSize) << 8);
    }

    /**
     * Scans a square of tiles around the bubble's tile (3x3 for variant 3, otherwise 5x5) on the
     * 29-column, 22-row Game.tileMap. Each solid tile can cause a vertical, horizontal or corner
     * bounce. collisionBits remembers which kinds already happened (1 vertical, 2 horizontal), so
     * later tiles cannot undo them.
     */
    public final void collideWithTiles() {
        short neighbour;
        if (this.alive && this.dying == 0) {
            // Uses the integer x and y, which collideWithTiles itself does not update after moving
            // xFixed or yFixed.
            short tx = (short) (this.x / Game.current.tileSizes[0]);
            short ty = (short) (this.y / Game.current.tileSizes[1]);
            // Only check neighbouring tiles when outside the map or on a flagged tile
            if (tx < 0 || tx >= 29 || ty < 0 || ty >= 22 || (Game.tileMap[(ty * 29) + tx] & 32768) != 0) {
                byte collisionBits = 0;
                int scanSize = 3;
                int scanOffset = 1;
                if (this.variant != 3) {
                    scanSize = 5;
                    scanOffset = 2;
                }
                short startX = (short) (tx - scanOffset);
                short cellY = (short) (ty - scanOffset);
                // cell is the row-major index of the scan's top-left cell, which may be negative
                // or past the row end; out-of-range cells are skipped, but index and cell still
                // advance so that they stay in step with cellX and cellY.
                int cell = (cellY * 29) + startX;
                for (int ky = 0; ky < scanSize; ky++) {
                    short cellX = startX;
                    int index = cell;
                    if (cellY >= 0 && cellY < 22) {
                        for (int kx = 0; kx < scanSize; kx++) {
                            if (cellX >= 0 && cellX < 29) {
                                short tileType = (short) (Game.tileMap[index] & 31);
                                // Tile types 0, 23, 24 and 25 are not solid
                                if (tileType != 0 && tileType != 23 && tileType != 24 && tileType != 25) {
                                    // blocked: 1 or 2 means the tile's top or bottom face was near
                                    // but x lay outside the face, 4 or 8 is ORed in for the left
                                    // or right face in the same way, and 3 marks an actual bounce.
                                    byte blocked = 0;
                                    int tileLeft = cellX * (Game.current.tileSizes[0] << 16);
                                    int tileTop = cellY * (Game.current.tileSizes[1] << 16);
                                    int tileRight = tileLeft + (Game.current.tileSizes[0] << 16);
                                    int tileBottom = tileTop + (Game.current.tileSizes[1] << 16);
                                    int topDist = this.yFixed - tileTop;
                                    if (topDist < 0) {
                                        topDist = -topDist;
                                    }
                                    int bottomDist = this.yFixed - tileBottom;
                                    if (bottomDist < 0) {
                                        bottomDist = -bottomDist;
                                    }
                                    int leftDist = this.xFixed - tileLeft;
                                    if (leftDist < 0) {
                                        leftDist = -leftDist;
                                    }
                                    int rightDist = this.xFixed - tileRight;
                                    if (rightDist < 0) {
                                        rightDist = -rightDist;
                                    }
                                    // tolerance lets a face bounce happen slightly past the tile's
                                    // ends: halfSize 12 gives 2 pixels.
                                    int tolerance = (this.halfSize / 6) << 16;
                                    int overlap = this.halfSize << 16;
                                    byte zone = 0;
                                    // Skipped once a vertical bounce has happened on an earlier
                                    // tile, so two tiles cannot flip velY twice in the same call.
                                    if (collisionBits != 1) {
                                        if (topDist < bottomDist && topDist < overlap) {
                                            boolean clearAbove = true;
                                            // A face whose neighbouring tile is solid or off the
                                            // map is inside a wall, so it is not treated as a
                                            // surface to bounce off.
                                            if (cellY - 1 < 0 || ((neighbour = (short) (Game.tileMap[index - 29] & 31)) != 0 && neighbour != 23 && neighbour != 24 && neighbour != 25)) {
                                                clearAbove = false;
                                            }
                                            if (clearAbove) {
                                                if (this.xFixed >= tileLeft - tolerance && this.xFixed <= tileRight + tolerance) {
                                                    // Only a bubble moving down bounces off a top face,
                                                    // which keeps one that is already rising from being
                                                    // turned back.
                                                    if (this.velY >= 0) {
                                                        this.yFixed = tileTop - overlap;
                                                        if (Game.level != 6 && this.kind != 1) {
                                                            // Taking twice the gravity off before reflecting
                                                            // makes the rebound weaker: velY 50000 with gravity
                                                            // 1000 becomes -48000.
                                                            this.velY -= Game.gravity[Game.current.levelParams[Game.level * 4 + 3]][this.variant] << 1;
                                                        }
                                                        this.velY = -this.velY;
                                                        blocked = 3;
                                                        zone = 1;
                                                    }
                                                } else {
                                                    blocked = 1;
                                                }
                                            }
                                        } else if (bottomDist < overlap) {
                                            boolean clearBelow = true;
                                            if (cellY + 1 >= 22 || ((neighbour = (short) (Game.tileMap[index + 29] & 31)) != 0 && neighbour != 23 && neighbour != 24 && neighbour != 25)) {
                                                clearBelow = false;
                                            }
                                            if (clearBelow) {
                                                if (this.xFixed >= tileLeft - tolerance && this.xFixed <= tileRight + tolerance) {
                                                    if (this.velY < 0) {
                                                        this.yFixed = tileBottom + overlap;
                                                        this.velY = -this.velY;
                                                        blocked = 3;
                                                        zone = 1;
                                                    }
                                                } else {
                                                    blocked = 2;
                                                }
                                            }
                                        }
                                    }
                                    // Horizontal faces are not checked after a vertical bounce on
                                    // this same tile, or after a horizontal bounce on an earlier
                                    // tile.
                                    if (blocked != 3 && collisionBits != 2) {
                                        if (leftDist < rightDist && leftDist < overlap) {
                                            boolean clearLeft = true;
                                            if (cellX - 1 < 0 || ((neighbour = (short) (Game.tileMap[index - 1] & 31)) != 0 && neighbour != 23 && neighbour != 24 && neighbour != 25)) {
                                                clearLeft = false;
                                            }
                                            if (clearLeft) {
                                                if (this.yFixed >= tileTop - tolerance && this.yFixed <= tileBottom + tolerance) {
                                                    if (this.velX >= 0) {
                                                        this.xFixed = tileLeft - overlap;
                                                        this.velX = -this.velX;
                                                        blocked = 3;
                                                        zone = 2;
                                                    }
                                                } else {
                                                    blocked = (byte) (blocked | 4);
                                                }
                                            }
                                        } else if (rightDist < overlap) {
                                            boolean clearRight = true;
                                            if (cellX + 1 >= 29 || ((neighbour = (short) (Game.tileMap[index + 1] & 31)) != 0 && neighbour != 23 && neighbour != 24 && neighbour != 25)) {
                                                clearRight = false;
                                            }
                                            if (clearRight) {
                                                if (this.yFixed >= tileTop - tolerance && this.yFixed <= tileBottom + tolerance) {
                                                    if (this.velX < 0) {
                                                        this.xFixed = tileRight + overlap;
                                                        this.velX = -this.velX;
                                                        blocked = 3;
                                                        zone = 2;
                                                    }
                                                } else {
                                                    blocked = (byte) (blocked | 8);
                                                }
                                            }
                                        }
                                    }
                                    // Corner hits: bounce when the corner lies within half the size
                                    if (collisionBits == 0 && blocked > 4) {
                                        int ux = topDist >> 16;
                                        int uz = bottomDist >> 16;
                                        int lx = leftDist >> 16;
                                        int lz = rightDist >> 16;
                                        if (blocked == 5) {
                                            if ((ux * ux) + (lx * lx) < (halfSize >> 1) * (halfSize >> 1)) {
                                                if (this.velX > 0) {
                                                    this.velX = -this.velX;
                                                }
                                                if (this.velY > 0) {
                                                    this.velY = -this.velY;
                                                }
                                                blocked = 3;
                                                zone = 3;
                                            }
                                        } else if (blocked == 6) {
                                            if ((uz * uz) + (lx * lx) < (halfSize >> 1) * (halfSize >> 1)) {
                                                if (this.velX > 0) {
                                                    this.velX = -this.velX;
                                                }
                                                if (this.velY < 0) {
                                                    this.velY = -this.velY;
                                                }
                                                blocked = 3;
                                                zone = 3;
                                            }
                                        } else if (blocked == 9) {
                                            if ((ux * ux) + (lz * lz) < (halfSize >> 1) * (halfSize >> 1)) {
                                                if (this.velX < 0) {
                                                    this.velX = -this.velX;
                                                }
                                                if (this.velY > 0) {
                                                    this.velY = -this.velY;
                                                }
                                                blocked = 3;
                                                zone = 3;
                                            }
                                        } else if (blocked == 10 && (uz * uz) + (lz * lz) < (halfSize >> 1) * (halfSize >> 1)) {
                                            if (this.velX < 0) {
                                                this.velX = -this.velX;
                                            }
                                            if (this.velY < 0) {
                                                this.velY = -this.velY;
                                            }
                                            blocked = 3;
                                            zone = 3;
                                        }
                                    }
                                    // Any bounce adds a random horizontal nudge, drawn from
                                    // randomInt(100) and scaled by 200 for kind 0 or by 100
                                    // otherwise, which move then applies once. Level 6 gets no
                                    // nudge.
                                    if (Game.level != 6 && blocked == 3) {
                                        if (this.kind == 0) {
                                            this.jitter = Game.current.randomInt(100) * 200;
                                        } else {
                                            this.jitter = Game.current.randomInt(100) * 100;
                                        }
                                    }
                                    // Stop once both a vertical and a horizontal bounce happened
                                    if (zone != 0 && (collisionBits = (byte) (collisionBits | zone)) == 3) {
                                        return;
                                    }
                                }
                            }
                            cellX = (short) (cellX + 1);
                            index++;
                        }
                    }
                    cellY = (short) (cellY + 1);
                    cell += 29;
                }
            }
        }
    }

    /**
     * The sprite is centred on the bubble by subtracting half the sprite width from both
     * coordinates, then shifted by the fixed offsets 6 and 33. Kind 0 uses frame index variant;
     * other kinds use 4 + variant*3 + frame.
     */
    public final void draw() {
        if (this.alive && this.dying == 0) {
            int halfSprW = Game.current.bubbleSizes[this.variant * 2] >> 1;
            if (this.kind == 0) {
                Game.bubbleSprites.drawFrame(Game.screenGraphics, this.variant, ((this.xFixed >> 16) - halfSprW) + 6, ((this.yFixed >> 16) - halfSprW) + 33, 0);
            } else {
                Game.bubbleSprites.drawFrame(Game.screenGraphics, 4 + (this.variant * 3) + this.frame, ((this.xFixed >> 16) - halfSprW) + 6, ((this.yFixed >> 16) - halfSprW) + 33, 0);
            }
        }
    }

    /**
     * The effect uses two sprite frames per variant, starting at 16: timer values 1 and 2 show the
     * first, 3 and 4 the second. For example, variant 2 gives frames 18 and 19.
     */
    public final void drawHitEffect() {
        if (this.alive && this.hitTimer != 0) {
            int phase = 0;
            if (this.hitTimer > 2) {
                phase = 1;
            }
            // split leaves variant already incremented, so variant - 1 here refers to the stage
            // that was hit.
            short frame = (short) (16 + (((this.variant - 1) * 2) + phase));
            short halfW = (short) (Game.current.bubbleSizes[frame * 2] >> 1);
            short halfH = (short) (Game.current.bubbleSizes[(frame * 2) + 1] >> 1);
            Game.bubbleSprites.drawFrame(Game.screenGraphics, frame, (this.hitX - halfW) + 6, (this.hitY - halfH) + 33, 0);
        }
    }

    /**
     * At variant 3 only the hit effect and dying flag are set: no child is made, no item is
     * rolled, and animate later clears alive. Otherwise this bubble becomes variant + 1 and moves
     * left, and a sibling is spawned to its right.
     */
    public final void split() {
        this.hitTimer = 1;
        this.hitX = this.x;
        this.hitY = this.y;
        if (this.variant == 3) {
            this.dying = 1;
            return;
        }
        // Because + binds tighter than <<, this reads bubbleSizes[(variant + 1)*2], the width of
        // the next variant, and halves it.
        this.halfSize = (byte) (Game.current.bubbleSizes[this.variant + 1 << 1] >> 1);
        int divisor = 4;
        int i = 0;
        // Split off a smaller bubble into the first free slot
        while (true) {
            // If every slot is alive, no child is spawned, but this bubble still shrinks below.
            if (i >= Game.bubbleCount) {
                break;
            } else if (Game.bubbles[i].alive) {
                i++;
            } else {
                // The child starts one new half-size to the right, and this bubble moves the same
                // distance left (see x below).
                Game.bubbles[i].spawn(this.xFixed + (this.halfSize << 16), this.yFixed, (byte) 1, this.kind, (byte) (this.variant + 1));
                if (this.kind == 0) {
                    // dy measures how far the child is above the player's vertical centre. Within
                    // 1.5 player heights, divisor = 2 + dy*2/(1.5 height), which ranges from 2 to
                    // 4, and a smaller divisor means a faster upward launch. For example, a height
                    // of 20 gives 30, and dy = 15 gives divisor 3.
                    int dy = ((Game.playerY >> 16) + (Game.current.protaSizes[1] >> 1)) - Game.bubbles[i].y;
                    if (dy > 0 && dy <= (Game.current.protaSizes[1] + (Game.current.protaSizes[1] >> 1))) {
                        divisor = ((dy * 2) / (Game.current.protaSizes[1] + (Game.current.protaSizes[1] >> 1))) + 2;
                    }
                    // Set after spawn because spawn resets velY. Both halves of the split use the
                    // same divisor.
                    Game.bubbles[i].velY = -(Game.maxSpeedY[Game.current.levelParams[(Game.level * 4) + 1]][this.variant + 1] / divisor);
                } else {
                    Game.bubbles[i].velY = -70000;
                }
                break;
            }
        }
        // From here this bubble takes the next variant's values. Its horizontal speed is negated
        // so it moves away from the child.
        this.variant = (byte) (this.variant + 1);
        this.x -= this.halfSize;
        // Rebuilding xFixed from the integer x drops the fractional part of the position.
        this.xFixed = this.x << 16;
        this.jitter = 0;
        if (this.kind == 0) {
            this.velX = -(Game.current.baseSpeeds[Game.current.levelParams[Game.level * 4]] + (this.variant * Game.current.speedSteps[Game.current.levelParams[Game.level * 4 + 2]]));
            this.velY = -(Game.maxSpeedY[Game.current.levelParams[(Game.level * 4) + 1]][this.variant] / divisor);
        } else {
            this.velX = -45000;
            this.velY = -70000;
        }
        this.frame = 0;
        // The item appears at the hit position, not at the shifted one.
        byte item = chooseItem();
        if (item != 127) {
            Game.spawnMonster(item, this.hitX, this.hitY);
        }
    }

    /**
     * The arguments are a box in pixels with its top-left corner at (otherX, otherY). Each axis
     * test picks whichever box starts first and checks that the other box begins before it ends.
     * For example, x = 50 and halfSize = 10 give the range 45 to 55, so otherX = 54 overlaps and
     * otherX = 55 does not.
     */
    public final boolean overlaps(int otherX, int otherY, int otherW, int otherH) {
        byte colMask = 0;
        if (this.alive && this.dying == 0) {
            int entityX = this.x - (this.halfSize >> 1);
            int entityY = this.y - (this.halfSize >> 1);
            // On each axis, the bubble's box starts at its centre minus halfSize/2 and is halfSize
            // wide. Both axes must overlap.
            if (otherX <= entityX ? entityX < otherX + otherW : otherX < entityX + this.halfSize) {
                colMask = 1;
            }
            if (otherY <= entityY ? entityY < otherY + otherH : otherY < entityY + this.halfSize) {
                colMask = (byte) (colMask | 2);
            }
            return colMask == 3;
        }
        return false;
    }

    // Returns the item type to drop, or 127 for none
    private static byte chooseItem() {
        // The level's seven drop rates live at dropRates[level*7 .. level*7 + 6].
        byte result = 127;
        int i = 0;
        while (true) {
            if (i >= 7) {
                break;
            } else if (Game.current.dropRates[(Game.level * 7) + i] != 100) {
                i++;
            } else {
                result = 0;
                break;
            }
        }
        if (Game.current.randomInt(100) > 30 || result == 0) {
            // Cumulative selection: the first item whose running total exceeds roll wins. For
            // example, rates 10 and 20 give item 0 for roll 5 and item 1 for roll 15. If roll
            // reaches the full sum, result keeps its earlier value.
            byte roll = (byte) Game.current.randomInt(100);
            int cumulative = 0;
            int item = 0;
            while (true) {
                if (item >= 7) {
                    break;
                }
                cumulative += Game.current.dropRates[(Game.level * 7) + item];
                if (roll >= cumulative) {
                    item++;
                } else {
                    result = (byte) item;
                    break;
                }
            }
            // An item whose weapon, shield, split, freeze or slow effect is already active is
            // dropped, and 127 is returned instead.
            if (result == 0 && Game.weapon == 1) {
                result = 127;
            } else if (result == 1 && Game.weapon == 2) {
                result = 127;
            } else if (result == 2 && Game.weapon == 3) {
                result = 127;
            } else if (result == 3 && Game.shield != 0) {
                result = 127;
            } else if (result == 4 && Game.splitStage != 0) {
                result = 127;
            } else if (result == 5 && Game.freezeTimer != 0) {
                result = 127;
            } else if (result == 6 && Game.slowTimer != 0) {
                result = 127;
            }
        }
        return result;
    }
}
