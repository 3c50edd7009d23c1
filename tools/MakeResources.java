/*
 * Writes every data file the game opens into src/main/resources, from the readable values below:
 *     java tools/MakeResources.java
 * The tables in /stuff.tbin are named after the Game field each one fills. Art, palettes and sounds
 * are placeholders: every sprite frame is one flat block of a single palette entry at the size its
 * table gives, the pictures are one flat colour, and the tunes are placeholder bytes whose length
 * the Sound stand-in plays out.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public class MakeResources {

    static final File OUT = new File("src/main/resources");

    // ---- sizes (pixels): the screen is 128x160, the play area sits at (6,33) ----
    static final short[] TILE = {4, 5};                 // 29 x 22 cells fill 116 x 110
    static final short[] PLAY_AREA = {116, 110};
    static final short[] PLAYER = {14, 15};             // frames 0-12; wide enough for walls to hold
    static final short[] SHIELD = {18, 19};             // frames 13-15, drawn around the player
    static final short[] ICON = {8, 8};
    static final short[] GLYPH = {5, 8};                // 2-bit: 40 pixels, 10 bytes a glyph
    static final short[] BUBBLE = {20, 14, 8, 4};       // width = height, one per variant
    static final short[] ENEMY = {10, 12};
    // harpoon tip and chain, wire tip and chain for its two phases, gun bullet, gun impact
    static final short[] SHOTS = {4, 10, 4, 10, 4, 10, 4, 10, 4, 10, 4, 10, 4, 6, 6, 6};
    // two title sprites, then the 32x32 tile
    static final short[] INTRO = {128, 24, 46, 16, 32, 32};
    // digits 0-9, HUD icon box (also the help page's), HUD time box, map marker, marker overlay
    static final short[] MISC = {4, 6, 4, 6, 4, 6, 4, 6, 4, 6, 4, 6, 4, 6, 4, 6, 4, 6, 4, 6,
            12, 11, 36, 11, 10, 10, 12, 12};

    // palette entry every pixel of a frame takes (entry 0 is transparent)
    static final int SPRITE_ENTRY = 12, BACKGROUND_ENTRY = 2, MAP_ENTRY = 4, GLYPH_ENTRY = 1;

    public static void main(String[] args) throws IOException {
        OUT.mkdirs();
        writeTables();
        writeLevels();
        writeArt();
        write("paletas.bin", palettes());
        write("sound.bin", sounds());
        png("pang_scr.png", 0x302050);     // splash, drawn behind the menus
        png("logo.png", 0x103838);         // in-game frame
        png("screens1.png", 0x501818);     // end screen after the last level
    }

    // ------------------------------------------------------------------ /stuff.tbin
    static final List<byte[]> tables = new ArrayList<>();

    static void writeTables() throws IOException {
        for (int i = 0; i <= 66; i++) tables.add(null);

        bytes(7, "menuTargets", 0, 0);                         // first item of the main and options menus
        bytes(8, "endDelays", 0, 1, 2, 3, 4, 6, 8, 10);        // letter spacing, counted down from the last
        shorts(9, "spriteSizes", 128, 1);                      // drawPreview: one row of the map picture a frame
        bytes(10, "(read and dropped)", 0);
        shorts(11, "introSizes", INTRO);
        bytes(12, "introData", 8, 9, 10);
        shorts(13, "(read and dropped)", 0);
        bytes(14, "mapData", 1);
        bytes(15, "typoData", 3);
        shorts(16, "typoSizes", GLYPH[0], GLYPH[1]);
        byte[] widths = new byte[91];
        for (int i = 0; i < 91; i++) widths[i] = 6;
        widths[0] = 4;                                          // space
        raw(17, "charWidths", widths);
        ints(18, "defaultScores", 5000, 4000, 3000, 2000, 1000);
        bytes(19, "barSize", 50, 6);
        bytes(20, "protaData", 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 19, 19, 19);
        shorts(21, "protaSizes", sizes(protaFrames()));
        shorts(22, "protaHitbox", 8, 12);
        shorts(23, "frameOffsets", sizes(same(16, new short[] {(short) (PLAYER[0] / 2), (short) (PLAYER[1] / 2)})));
        shorts(25, "hitOffsets", SHIELD[0] / 2, SHIELD[1] / 2);
        // (length, loop) for each of Game.frameSequences: idle, walk, up, down, fire, death, win,
        // and the two one-shot steps
        bytes(26, "animTable", 1, 1, 4, 0, 6, 0, 6, 0, 2, 1, 1, 1, 1, 1, 1, 0, 1, 0);
        shorts(27, "shotSizes", SHOTS);
        shorts(28, "bubbleSizes", bubbleSizes());
        shorts(29, "playArea", PLAY_AREA);
        bytes(30, "shotData", 29);
        byte[] bubblePalettes = new byte[22];
        for (int f = 0; f < 22; f++) bubblePalettes[f] = (byte) (f < 4 ? 11 : f < 16 ? 15 : 19);
        raw(31, "bubbleData", bubblePalettes);
        shorts(32, "bubbleScores", 50, 100, 150, 200);          // points per variant
        bytes(33, "paletteA", 11, 12, 13, 14);                  // bubble frames 0-3, by level % 4
        bytes(34, "paletteB", 15, 16, 17, 18);                  // bubble frames 4-15, by level % 4
        ints(35, "baseSpeeds", 30000, 40000);
        ints(36, "speedSteps", 5000, 8000);
        bytes(37, "fondoData", 5);
        bytes(38, "backgroundIndex", 5, 6, 7);                  // per level
        bytes(39, "paletteIndexA", 20, 21, 22, 23, 24, 26, 27, 28); // blocks, then ladders, by level % 4
        bytes(40, "helpIcons", 0, 1, 2, 3, 6, 8, 9, 10);        // item icons for help pages 4-11
        shorts(41, "mapPositions", 10, 30, 35, 18, 60, 36, 85, 14, 108, 30);
        shorts(42, "tileSizes", TILE);
        shorts(43, "iconSizes", ICON);
        byte[] blockPalettes = new byte[36];
        for (int f = 0; f < 36; f++) blockPalettes[f] = (byte) (f < 22 ? 20 : f < 28 ? 24 : 30);
        raw(44, "blockData", blockPalettes);
        byte[] iconPalettes = new byte[25];
        for (int f = 0; f < 25; f++) iconPalettes[f] = (byte) (31 + f);
        raw(45, "iconData", iconPalettes);
        shorts(46, "varSizes", MISC);
        bytes(47, "variosData", 56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 2, 0, 19, 25);
        shorts(48, "enemySizes", sizes(same(36, ENEMY)));
        bytes(49, "speedX", 1, 2, 2);                           // per enemy kind
        bytes(50, "speedY", 2, 2, 1);
        bytes(51, "groundFrameCounts", 4, 1, 2, 1);             // lengths of Game.groundAnims
        bytes(52, "flyerFrameCounts", 6, 3, 3, 1, 1, 4);        // lengths of Game.flyerAnims
        bytes(53, "patrolFrameCounts", 1, 13, 2, 4);            // lengths of Game.patrolAnims
        bytes(54, "patrolPath", 1, -1, 2, 0, 1, 1, -1, 1, -2, 0, -2, 0, -1, -1, -1, -1, -2, 0, -1, 1,
                1, 1, 2, 0, 3, -1);                             // 13 (dx, dy) steps; 3-9 go left
        bytes(55, "loopPath", 2, 0, 1, 1, 0, 2, -1, 1, -2, 0, -1, -1, 0, -2, 1, -1);
        bytes(56, "enemyData", 30);
        ints(57, "patrolTransforms", 0, 0, 0, 8192, 8192, 8192, 8192, 8192, 8192, 8192, 0, 0, 0); // draw flags per path step

        // ---- per level: levels 1, 2 and 3 of the demo ----
        shorts(58, "levelTimes", 100, 120, 150);
        bytes(59, "startPositions", 14, 19, 20, 19, 8, 19);    // (column, row)
        bytes(60, "spawnWeights", 0, 0, 0, 2, 1, 1, 2, 2, 1);  // enemy spawn chances in %, summed
        bytes(61, "spawnPositions", 30, 1, 30, 1, 45, 0);      // (column * 6 / 4, 0 = drop from above)
        // baseSpeeds index, Game.maxSpeedY row (speed cap), speedSteps index, Game.gravity row
        bytes(62, "levelParams", 0, 0, 0, 0, 0, 1, 1, 0, 1, 2, 1, 1);
        bytes(63, "bonusLevels", 1, 0, 1);
        bytes(64, "bubbleCounts", 1, 2, 2);
        // chance in % of each item 0-6 when a bubble splits
        bytes(65, "dropRates", 10, 10, 10, 10, 10, 10, 10, 15, 15, 10, 10, 5, 10, 10, 10, 10, 15, 10, 10, 10, 10);
        // x (tile width / 6), y (tile height / 7), Game.bubblePatterns index
        shorts(66, "bubbleLayout", 45, 21, 6, 30, 21, 6, 144, 21, 7, 90, 21, 12, 75, 56, 2);

        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        out.write(new byte[48]);                                // header, not read
        int pos = 48 + 2 * tables.size();
        int empty = pos;                                        // indices 0-6 and 24 are not read
        pos += 2;
        for (int i = 0; i < tables.size(); i++) {
            int at = tables.get(i) == null ? empty : pos;
            out.writeShort(at - 48 - 2 * i);
            if (tables.get(i) != null) pos += tables.get(i).length;
        }
        out.writeShort(0);
        for (byte[] table : tables) if (table != null) out.write(table);
        write("stuff.tbin", file.toByteArray());
    }

    static short[] bubbleSizes() {
        short[] sizes = new short[44];
        for (int f = 0; f < 22; f++) {
            // 0-3 kind 0 by variant, 4-15 kind 1 (three frames a variant), 16-21 hit effects of variants 1-3
            int variant = f < 4 ? f : f < 16 ? (f - 4) / 3 : 1 + (f - 16) / 2;
            sizes[f * 2] = sizes[f * 2 + 1] = BUBBLE[variant];
        }
        return sizes;
    }

    static void table(int index, int count, byte[] data) {
        byte[] t = new byte[2 + data.length];
        t[0] = (byte) (count >> 8);
        t[1] = (byte) count;
        System.arraycopy(data, 0, t, 2, data.length);
        tables.set(index, t);
    }

    static void raw(int index, String field, byte[] values) {
        table(index, values.length, values);
    }

    static void bytes(int index, String field, int... values) {
        byte[] data = new byte[values.length];
        for (int i = 0; i < values.length; i++) data[i] = (byte) values[i];
        raw(index, field, data);
    }

    static void shorts(int index, String field, short[] values) {
        byte[] data = new byte[values.length * 2];
        for (int i = 0; i < values.length; i++) {
            data[i * 2] = (byte) (values[i] >> 8);
            data[i * 2 + 1] = (byte) values[i];
        }
        table(index, values.length, data);
    }

    static void shorts(int index, String field, int... values) {
        short[] s = new short[values.length];
        for (int i = 0; i < values.length; i++) s[i] = (short) values[i];
        shorts(index, field, s);
    }

    static void ints(int index, String field, int... values) {
        byte[] data = new byte[values.length * 4];
        for (int i = 0; i < values.length; i++)
            for (int b = 0; b < 4; b++) data[i * 4 + b] = (byte) (values[i] >> (24 - 8 * b));
        table(index, values.length, data);
    }

    // ------------------------------------------------------------------ /fases.bin
    // A cell: low 5 bits the type, bits 5-7 the item its breaking drops (1-7, see InvaderGroup).
    // 1-9 breakable (1 chains right, 4 left, 2 and 3 both ways, 5 down, 8 up, 6 and 7 both ways,
    // 9 alone); 12-22 solid; 23, 24, 25 the left, middle and right of a ladder.
    static final int RIGHT = 1, BOTH = 2, LEFT = 4, DOWN = 5, UPDOWN = 6, UP = 8, SINGLE = 9;
    static final int SOLID = 13, LEDGE = 14, WALL = 15, LADDER = 23;

    static void writeLevels() throws IOException {
        byte[][] levels = new byte[3][29 * 22];

        // level 1: open floor, breakable blocks dropping each item, a one-cell ledge
        byte[] l = levels[0];
        row(l, 7, 1, RIGHT, BOTH, BOTH, BOTH, BOTH, LEFT);
        for (int item = 1; item <= 7; item++) cell(l, 10 + item * 2, 7, SINGLE, item);
        column(l, 4, 10, DOWN, UPDOWN, UPDOWN, UP);
        row(l, 21, 24, LEDGE, LEDGE, LEDGE);

        // level 2: a platform reached by a ladder, a high wall, a ledge, more blocks
        l = levels[1];
        row(l, 21, 4, LEDGE, LEDGE, LEDGE);
        row(l, 13, 2, SOLID, SOLID, SOLID, SOLID, SOLID, SOLID, SOLID, SOLID, SOLID, LADDER, LADDER + 1, LADDER + 2, SOLID);
        for (int r = 14; r <= 21; r++) row(l, r, 11, LADDER, LADDER + 1, LADDER + 2);
        for (int r = 17; r <= 21; r++) row(l, r, 26, WALL, WALL);
        row(l, 6, 16, RIGHT, BOTH, BOTH, BOTH, BOTH, BOTH, LEFT);
        cell(l, 19, 6, BOTH, 2);
        cell(l, 4, 9, SINGLE, 4);
        cell(l, 8, 9, SINGLE, 3);

        // level 3: a platform on the right with its ladder, solid blocks, a vertical chain
        l = levels[2];
        row(l, 11, 14, 16, LADDER, LADDER + 1, LADDER + 2, 16, 16, 16, 16, 16, 16, 16, 16, 16);
        for (int r = 12; r <= 21; r++) row(l, r, 15, LADDER, LADDER + 1, LADDER + 2);
        row(l, 16, 2, 17, 17, 17, 17);
        column(l, 8, 4, DOWN, UPDOWN, UPDOWN, UP);
        cell(l, 8, 6, UPDOWN, 5);
        cell(l, 20, 4, SINGLE, 6);
        cell(l, 24, 4, SINGLE, 7);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] level : levels) out.write(level);
        write("fases.bin", out.toByteArray());
    }

    static void cell(byte[] level, int col, int row, int type, int item) {
        level[row * 29 + col] = (byte) (type | item << 5);
    }

    static void row(byte[] level, int row, int col, int... types) {
        for (int i = 0; i < types.length; i++) cell(level, col + i, row, types[i], 0);
    }

    static void column(byte[] level, int col, int row, int... types) {
        for (int i = 0; i < types.length; i++) cell(level, col, row + i, types[i], 0);
    }

    // ------------------------------------------------------------------ sprites and pictures
    static void writeArt() throws IOException {
        write("bolas.bin", flat(perFrame(bubbleSizes()), SPRITE_ENTRY));
        write("enemigos.bin", flat(same(36, ENEMY), SPRITE_ENTRY));
        write("iconos.bin", flat(same(25, ICON), SPRITE_ENTRY));
        write("prota.bin", flat(protaFrames(), SPRITE_ENTRY));
        write("disparos.bin", flat(perFrame(SHOTS), SPRITE_ENTRY));
        write("topgam_total.bin", flat(perFrame(INTRO), SPRITE_ENTRY));
        write("fondo01.bin", flat(same(1, PLAY_AREA), BACKGROUND_ENTRY));
        write("varios.bin", flat(perFrame(MISC), SPRITE_ENTRY));
        write("bloques.bin", flat(same(36, TILE), SPRITE_ENTRY));
        write("mapa_pang.bin", flat(same(108 - 32, new short[] {128, 1}), MAP_ENTRY));
        // the font: 2-bit glyphs for characters 32 (space, left blank) to 122
        ByteArrayOutputStream font = new ByteArrayOutputStream();
        for (int c = 0; c < 91; c++)
            for (int i = 0; i < GLYPH[0] * GLYPH[1] / 4; i++) font.write(c == 0 ? 0 : GLYPH_ENTRY * 0x55);
        write("typo.bin", font.toByteArray());
    }

    static short[][] perFrame(short[] sizes) {
        short[][] frames = new short[sizes.length / 2][];
        for (int f = 0; f < frames.length; f++) frames[f] = new short[] {sizes[f * 2], sizes[f * 2 + 1]};
        return frames;
    }

    /** The player's 13 frames, then the shield's 3. */
    static short[][] protaFrames() {
        short[][] frames = new short[16][];
        for (int f = 0; f < 16; f++) frames[f] = f < 13 ? PLAYER : SHIELD;
        return frames;
    }

    /** (width, height) of each frame, one after the other, as the size tables hold them. */
    static short[] sizes(short[][] frames) {
        short[] sizes = new short[frames.length * 2];
        for (int f = 0; f < frames.length; f++) {
            sizes[f * 2] = frames[f][0];
            sizes[f * 2 + 1] = frames[f][1];
        }
        return sizes;
    }

    static short[][] same(int count, short[] size) {
        short[][] frames = new short[count][];
        for (int f = 0; f < count; f++) frames[f] = size;
        return frames;
    }

    /**
     * 4-bit frames, two pixels a byte: format 6 reads them row by row, format 10 a frame at a time;
     * with even widths both take the same bytes.
     */
    static byte[] flat(short[][] frames, int entry) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (short[] size : frames)
            for (int i = 0; i < size[0] / 2 * size[1]; i++) out.write(entry * 0x11);
        return out.toByteArray();
    }

    // ------------------------------------------------------------------ palettes, sounds, pictures
    /** 66 palettes of 16 big-endian 4444 ARGB colours: entry 0 transparent, the rest one hue a palette. */
    static byte[] palettes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int p = 0; p < 66; p++) {
            for (int e = 0; e < 16; e++) {
                int argb;
                if (e == 0) argb = 0;
                else if (p == 3) argb = 0xFFFF;                  // menu font: white
                else if (p == 4) argb = 0xF111;                  // menu strip font: black
                else {
                    float hue = (p * 137.508f) % 360 / 360;
                    int rgb = java.awt.Color.HSBtoRGB(hue, 0.7f, 0.25f + 0.75f * e / 15);
                    argb = 0xF000 | ((rgb >> 20) & 0xF) << 8 | ((rgb >> 12) & 0xF) << 4 | ((rgb >> 4) & 0xF);
                }
                out.write(argb >> 8);
                out.write(argb);
            }
        }
        return out.toByteArray();
    }

    /** The seven tunes back to back at the sizes Game.loadAssets reads; placeholder bytes. */
    static byte[] sounds() {
        int[] sizes = {129, 114, 49, 48, 26, 35, 84};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int t = 0; t < sizes.length; t++)
            for (int i = 0; i < sizes[t]; i++) out.write(t + 1);
        return out.toByteArray();
    }

    static void png(String name, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(128, 160, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 160; y++) for (int x = 0; x < 128; x++) image.setRGB(x, y, rgb);
        ImageIO.write(image, "png", new File(OUT, name));
    }

    static void write(String name, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(OUT, name))) {
            out.write(data);
        }
    }
}
