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
        // y is stored as 16.16 fixed point while x stays in plain pixels.
        y = sy << 16;
        kind = monsterType;
        timer = 100;
        phase = 0;
        direction = 1;
        // Sprite indices are laid out so animated kinds take extra slots: kind 3 uses three, kind
        // 4 two, and kinds past 7 are shifted by four more.
        frame = (byte)(kind + phase);
        if (kind > 3) frame += 2;
        if (kind > 4) frame++;
        if (kind > 7) frame += 4;
    }

    public final void update() {
        if (!alive) return;
        timer--;
        // Keeps falling and colliding during the tick it dies, so a pickup on the last tick still
        // counts.
        if (timer == 0) alive = false;
        // y is 16.16 fixed point
        y += 130000;
        animate();
        // Clamping to the world floor first also keeps the tile row index inside the map.
        if ((y >> 16) + Game.world.spriteSize[1] >= Game.world.maxBounds[1]) {
            y = (Game.world.maxBounds[1] - Game.world.spriteSize[1]) << 16;
        } else {
            short col = (short)(x / Game.world.tileSize[0]);
            short row = (short)(((y >> 16) + Game.world.spriteSize[1]) / Game.world.tileSize[1]);
            int tileVal;
            // The map is 29 tiles wide; low five bits give the tile type, and types 0, 23, 24 and
            // 25 let the monster fall through.
            boolean solidTile = (tileVal = Game.tiles[row * 29 + col] & 0x1F) != 0 && tileVal != 23 && tileVal != 24 && tileVal != 25;
            if (solidTile) {
                y = (row * Game.world.tileSize[1] - Game.world.spriteSize[1]) << 16;
            }
        }
        // The hit box is inset by one pixel on each side of the sprite.
        byte zone = Game.world.collide(x - ((Game.world.spriteSize[0] >> 1) - 1), (y >> 16) - ((Game.world.spriteSize[1] >> 1) - 1), Game.world.spriteSize[0] - 2, Game.world.spriteSize[1] - 2);
        if (zone == 3) {
            alive = false;
            Game.world.playSound(Game.hitSound);
            // E.g. multiplier 80 adds 500 + 1000 = 1500.
            Game.score += 500 + 500 * Game.multiplier / 40;
            if (kind < 3) {
                Game.lastKind = kind;
                Game.nextStage = (byte)(kind + 1);
            } else if (kind == 3) {
                Game.bonusFlag = 1;
            } else if (kind == 4) {
                Game.shield = 1;
                Game.world.addScore(300);
            } else if (kind == 5) {
                Game.freezeTimer = 70;
            } else if (kind == 6) {
                Game.flashTimer = 70;
                Game.bonusPoints += 100;
            } else if (kind == 7) {
                if (Game.weapon < 4) {
                    Game.weapon++;
                    Game.shotDelay = 0;
                }
            } else if (kind > 7) {
                Game.score += 2000 + 2000 * Game.multiplier / 20;
                Game.bombTimer = 8;
                Game.bombX = (short)(x + (Game.world.spriteSize[0] >> 1));
                Game.bombY = (short)((y >> 16) + 33);
            }
        }
    }

    public final void draw() {
        if (!alive) return;
        int spriteIdx = kind + phase;
        if (kind > 3) spriteIdx += 2;
        if (kind > 4) spriteIdx++;
        if (kind > 7) spriteIdx += 4;
        // blink during the last 30 ticks
        if (timer > 30 || Game.frameCounter % 4 == 0) {
            Game.renderer.drawSprite(Game.sprites, spriteIdx, x + 6 - (Game.world.spriteSize[0] >> 1), (y >> 16) + 33, 0);
        }
    }

    private void animate() {
        if (kind == 3) {
            phase = (byte)(phase + direction);
            // Kind 3 bounces through phases 0,1,2,1,0 instead of wrapping.
            if (phase < 0 || phase > 2) {
                direction = (byte)(-direction);
                phase += direction;
            }
        } else if (kind == 4) {
            phase++;
            if (phase == 2) phase = 0;
        }
    }
}
