/*
 * Builds SpriteSet objects over in-memory bytes or a bundled resource and compares what they
 * unpack against known palette entries.
 */
import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;

/** Packed frames and rows decode through Game.palette, the rule every screen's drawing rests on. */
public class SpriteSetTest {

    @Before
    public void palette() {
        // Each entry i holds 0x1000 + i, so an unpacked pixel shows which entry it came from; 64
        // entries cover palettes 0 to 3 of 16 entries each.
        Game.palette = new short[64];
        for (int i = 0; i < 64; i++) Game.palette[i] = (short) (0x1000 + i);
    }

    private static SpriteSet packed(byte fmt, short[] sizes, byte[] palettes, int... bytes) {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) data[i] = (byte) bytes[i];
        // The frame count is the number of (width, height) pairs in sizes, and the fourth argument
        // is 0, where the skipped-frames test passes 1.
        return new SpriteSet(new ByteArrayInputStream(data), null, (short) (sizes.length > 2 ? sizes.length / 2 : 1),
                (short) 0, palettes, new boolean[] {true}, fmt, sizes);
    }

    @Test
    public void twoBitFramesTakeFourPixelsAByteHighBitsFirst() {
        SpriteSet set = packed((byte) 8, new short[] {4, 2}, new byte[] {2}, 0x1B, 0xE4);
        short[] out = new short[8];
        set.unpackFrame(out, (byte) 0);
        // palette 2 starts at entry 32; 0x1B is 0,1,2,3 and 0xE4 (negative as a byte) is 3,2,1,0
        assertArrayEquals(new short[] {0x1020, 0x1021, 0x1022, 0x1023, 0x1023, 0x1022, 0x1021, 0x1020}, out);
    }

    @Test
    public void fourBitFramesUseEachFramesOwnSizeAndPalette() {
        SpriteSet set = packed((byte) 10, new short[] {2, 1, 4, 1}, new byte[] {0, 3}, 0x5A, 0xF0, 0x12);
        short[] out = new short[4];
        // Frame 1 begins after frame 0's single byte: 0xF0 and 0x12 give entries 15, 0, 1 and 2 of
        // palette 3, which starts at 0x30.
        set.unpackFrame(out, (byte) 1);
        assertArrayEquals(new short[] {0x103F, 0x1030, 0x1031, 0x1032}, out);
        // Frame 0 is 2x1 in palette 0, so 0x5A gives entries 5 and 10; only two slots are compared
        // because out still holds frame 1's tail.
        set.unpackFrame(out, (byte) 0);
        assertArrayEquals(new short[] {0x1005, 0x100A}, new short[] {out[0], out[1]});
    }

    @Test
    public void skippedFramesLeaveTheLoadedOnesTheirSizeAndSharedPalette() {
        // The leading 0 is the skipped 2x1 frame's byte; the loaded frame takes the 4x1 size and
        // palette 3, so 0x12 and 0x34 become entries 1 to 4.
        SpriteSet set = new SpriteSet(new ByteArrayInputStream(new byte[] {0, 0x12, 0x34}), null, (short) 1, (short) 1,
                new byte[] {3}, new boolean[] {true}, (byte) 10, new short[] {2, 1, 4, 1});
        short[] out = new short[4];
        set.unpackFrame(out, (byte) 0);
        assertArrayEquals(new short[] {0x1031, 0x1032, 0x1033, 0x1034}, out);
    }

    @Test
    public void aReloadFromAResourceRefillsTheFramesFromItsSkipCount() throws Exception {
        SpriteSet set = packed((byte) 6, new short[] {2, 1, 4, 1}, new byte[] {0, 3}, 0, 0, 0);
        set.loadResource("/bolas.bin", (short) 1, (short) 1, (short) 0);
        // MakeResources writes every byte of this resource alike, so its first byte decodes the
        // same as whichever byte the skip lands on.
        InputStream in = SpriteSetTest.class.getResourceAsStream("/bolas.bin");
        int b = in.read();
        in.close();
        short first = Game.palette[48 + (b >> 4)], second = Game.palette[48 + (b & 15)];
        assertArrayEquals(new short[] {first, second, first, second}, set.pixels[1]);
    }

    @Test
    public void rowsStartAtTheirPixelAndLandAtTheOffset() {
        SpriteSet four = packed((byte) 10, new short[] {2, 1}, new byte[] {0}, 0);
        short[] out = new short[6];
        four.unpackRow(new byte[] {0x12, 0x34, (byte) 0xCD}, out, 1, 4, 2, 2);
        // Starting at pixel 2 passes over the first byte, and the four pixels land from out[2],
        // leaving out[0] and out[1] zero.
        assertArrayEquals(new short[] {0, 0, 0x1013, 0x1014, 0x101C, 0x101D}, out);

        SpriteSet two = packed((byte) 8, new short[] {4, 1}, new byte[] {0}, 0);
        out = new short[4];
        two.unpackRow(new byte[] {0, (byte) 0x93}, out, 0, 4, 4, 0);
        // At two bits a byte, starting at pixel 4 passes over the whole first byte; 0x93 splits
        // high bits first into 2, 1, 0, 3.
        assertArrayEquals(new short[] {0x1002, 0x1001, 0x1000, 0x1003}, out);
    }
}
