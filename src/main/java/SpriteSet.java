/*
 * Reads indexed-colour sprite frames from a resource and turns them into 4444 ARGB pixels through
 * 16-entry blocks of Game.palette. When bits 2-4 of format equal 8, load keeps each frame packed
 * in packedData for later unpackFrame calls. Otherwise createFrames decodes row by row into
 * per-frame pixel arrays and, when useDirect is set, into Nokia DirectGraphics images. Sizes,
 * palettes and transparency are either one shared entry or one entry per frame. loadResource needs
 * a prior load because it rewrites frames that already exist, and drawFrame blits the decoded
 * pixels.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class SpriteSet {

    /**
     * Per-frame ARGB 4444 pixels, left null on the packed path.
     */
    public short[][] pixels = null;
    public Image[] images;
    /**
     * Either one width/height pair shared by all frames, or a pair per frame at index 2*i.
     */
    public short[] sizes;
    /**
     * Each value selects a 16-colour block of Game.palette, so value 2 starts at entry 32.
     */
    public byte[] palettes;
    public boolean[] transparent;
    public byte[][] packedData;
    /**
     * With the low two bits at 0, pixels are packed 2 bits each, four to a byte.
     */
    public byte format;
    boolean useDirect = false;

    private void load(InputStream stream, String resource, short numFrames, short skip,
                      byte[] paletteMap, boolean[] transMask, byte fmt, short[] frameSizes) {
        sizes = frameSizes;
        format = fmt;
        palettes = paletteMap;
        transparent = transMask;
        // Any exception stops loading silently and leaves the tables as far as they were built.
        try {
            if (stream == null) {
                stream = getClass().getResourceAsStream(resource);
            }
            // The leading skip frames are passed over; the size table is still untrimmed here, so
            // it is indexed from frame 0.
            skipPixels(stream, skip);
            if ((format & 28) == 8) {
                readPixels(stream, numFrames, skip);
            } else {
                createFrames(stream, numFrames, skip, false);
            }
            // Keep only the per-frame tables of the frames actually loaded
            if (sizes.length > 2 && skip != 0) {
                sizes = new short[numFrames * 2];
                // A single palette or transparency entry is shared by every frame and stays as it is.
                if (paletteMap.length > 1) palettes = new byte[numFrames];
                if (transMask.length > 1) transparent = new boolean[numFrames];
                for (int i = 0; i < numFrames; i++) {
                    sizes[i * 2] = frameSizes[(i + skip) * 2];
                    sizes[i * 2 + 1] = frameSizes[(i + skip) * 2 + 1];
                    if (paletteMap.length > 1) palettes[i] = paletteMap[i + skip];
                    if (transMask.length > 1) transparent[i] = transMask[i + skip];
                }
            }
            // The stream is closed only when a resource name was given.
            if (resource != null) stream.close();
        } catch (Exception ignored) {}
    }

    public SpriteSet(InputStream stream, String resource, short numFrames, short skip,
                     byte[] paletteMap, boolean[] transMask, byte fmt, short[] frameSizes) {
        useDirect = false;
        load(stream, resource, numFrames, skip, paletteMap, transMask, fmt, frameSizes);
    }

    public SpriteSet(InputStream stream, String resource, short numFrames, short skip,
                     byte[] paletteMap, boolean[] transMask, byte fmt, short[] frameSizes, boolean direct) {
        useDirect = direct;
        load(stream, resource, numFrames, skip, paletteMap, transMask, fmt, frameSizes);
    }

    public final void unpackFrame(short[] buffer, byte frameIdx) {
        int totalPx = sizes[0] * sizes[1];
        if (sizes.length > 2) {
            totalPx = sizes[frameIdx * 2] * sizes[frameIdx * 2 + 1];
        }
        // The block start is the palette value times 16, so value 1 uses entries 16 to 31.
        int palIdx = palettes[0] * 16;
        if (palettes.length > 1) {
            palIdx = palettes[frameIdx] * 16;
        }
        if ((format & 3) == 0) {
            int pos = 0;
            int src = 0;
            while (pos < totalPx) {
                byte val = packedData[frameIdx][src];
                // The highest two bits feed the first pixel, so byte 0xE4 (binary 11 10 01 00)
                // gives palette offsets 3, 2, 1, 0 in pixel order.
                buffer[pos + 3] = Game.palette[palIdx + (val & 3)];
                int v2 = val >> 2;
                buffer[pos + 2] = Game.palette[palIdx + (v2 & 3)];
                int v3 = v2 >> 2;
                buffer[pos + 1] = Game.palette[palIdx + (v3 & 3)];
                buffer[pos] = Game.palette[palIdx + (v3 >> 2 & 3)];
                pos += 4;
                src++;
            }
        } else {
            int pos = 0;
            int src = 0;
            while (pos < totalPx) {
                byte val = packedData[frameIdx][src];
                // The high nibble is the left pixel, and masking with 0xFF keeps the shift from
                // carrying the sign bit.
                buffer[pos]     = Game.palette[palIdx + ((val & 0xFF) >> 4)];
                buffer[pos + 1] = Game.palette[palIdx + (val & 0xF)];
                pos += 2;
                src++;
            }
        }
    }

    /**
     * start is a pixel offset turned into a byte offset, for example pixel 8 at 2 bits per pixel
     * is byte 2. Pixels go to buffer from index off, written in groups of 4 or 2, so a width that
     * is not a multiple writes past width.
     */
    public final void unpackRow(byte[] data, short[] buffer, int palS, int width, int start, int off) {
        int palIdx = palS * 16;
        if ((format & 3) == 0) {
            // 2 bits per pixel, four pixels per byte
            int srcBase = start >> 2;
            int pos = 0;
            int src = 0;
            while (pos < width) {
                int dst = off + pos;
                int val = data[srcBase + src] & 0xFF;
                buffer[dst + 3] = Game.palette[palIdx + (val & 3)];
                int v2 = val >> 2;
                buffer[dst + 2] = Game.palette[palIdx + (v2 & 3)];
                int v3 = v2 >> 2;
                buffer[dst + 1] = Game.palette[palIdx + (v3 & 3)];
                buffer[dst]     = Game.palette[palIdx + (v3 >> 2 & 3)];
                pos += 4;
                src++;
            }
        } else {
            // 4 bits per pixel, two pixels per byte
            int srcBase = start >> 1;
            int pos = 0;
            int src = 0;
            while (pos < width) {
                int dst = off + pos;
                int val = data[srcBase + src] & 0xFF;
                buffer[dst]     = Game.palette[palIdx + ((val & 0xFF) >> 4)];
                buffer[dst + 1] = Game.palette[palIdx + (val & 0xF)];
                pos += 2;
                src++;
            }
        }
    }

    /**
     * Reopens a resource and skips pixelSkip frames sized from the start of the size table. It
     * then decodes count frames into the existing images and pixel arrays from index skipCount, so
     * a normal load must have built them first.
     */
    public final void loadResource(String resource, short frameCount, short skipCount, short pixelSkip) {
        try {
            InputStream stream = getClass().getResourceAsStream(resource);
            skipPixels(stream, pixelSkip);
            createFrames(stream, frameCount, skipCount, true);
            stream.close();
        } catch (Exception ignored) {}
    }

    private void readPixels(InputStream stream, short count, short offset) throws Exception {
        packedData = new byte[count][];
        int divisor = 1;
        int bytesPerUnit = 1;
        if ((format & 3) == 1) {
            divisor = 3;
            bytesPerUnit = 3;
        } else if ((format & 3) == 0) {
            divisor = 2;
            bytesPerUnit = 1;
        }
        for (int i = 0; i < count; i++) {
            int totalPx = sizes[0] * sizes[1];
            if (sizes.length > 2) {
                // The full size table is still in place here, so it is indexed with the offset.
                totalPx = sizes[(i + offset) * 2] * sizes[(i + offset) * 2 + 1];
            }
            // A 16x16 frame holds 256 pixels: at 2 bits per pixel (divisor 2) that is 64 bytes,
            // and with the low bits at 2 or 3 (divisor 1) it is 128.
            packedData[i] = new byte[(totalPx >> divisor) * bytesPerUnit];
            // A stream that ends early leaves the rest of the frame zero.
            readFully(stream, packedData[i]);
        }
    }

    private void createFrames(InputStream stream, short count, short offset, boolean reload) throws Exception {
        try {
            // Pixel arrays are allocated only once, so a reload writes into the arrays from the
            // first load.
            if (pixels == null) pixels = new short[count][];
            // With reload set, images and pixel arrays from the earlier load are reused and indexed
            // from offset.
            if (!reload) images = new Image[count];
            int divisor = 1;
            int bytesPerUnit = 1;
            if ((format & 3) == 1) {
                divisor = 3;
                bytesPerUnit = 3;
            } else if ((format & 3) == 0) {
                divisor = 2;
                bytesPerUnit = 1;
            }
            for (int i = 0; i < count; i++) {
                short w = sizes[0];
                short h = sizes[1];
                if (sizes.length > 2) {
                    w = sizes[(i + offset) * 2];
                    h = sizes[(i + offset) * 2 + 1];
                }
                DirectGraphics dg = null;
                if (useDirect) {
                    if (!reload) {
                        // New images start as opaque black, and each decoded row is then drawn
                        // over them.
                        images[i] = DirectUtils.createImage(w, h, 0xFF000000);
                        dg = DirectUtils.getDirectGraphics(images[i].getGraphics());
                    } else {
                        dg = DirectUtils.getDirectGraphics(images[i + offset].getGraphics());
                    }
                }
                // The shared first entry is the default; the catch keeps it when a per-frame table
                // is shorter than offset plus count.
                byte pal = palettes[0];
                boolean trans = transparent[0];
                try {
                    if (palettes.length > 1) {
                        pal = palettes[i + offset];
                    }
                    if (transparent.length > 1) {
                        trans = transparent[i + offset];
                    }
                } catch (Exception ignored) {}
                // One row's packed bytes: a 16-pixel row at 2 bits per pixel needs 4.
                byte[] rowBuf = new byte[(w >> divisor) * bytesPerUnit];
                short[] rowPixels = new short[w];
                if (!reload) {
                    pixels[i] = new short[w * h];
                }
                for (int row = 0; row < h; row++) {
                    readFully(stream, rowBuf);
                    unpackRow(rowBuf, rowPixels, pal, w, 0, 0);
                    if (useDirect) {
                        // The row is drawn at its own y with the frame's transparency flag, and
                        // the pixels are in 4444 ARGB form.
                        dg.drawPixels(rowPixels, trans, 0, w, 0, row, w, 1, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                    }
                    // A reload only refreshes pixel arrays that already exist, indexed from offset.
                    short[] target = pixels[reload ? i + offset : i];
                    if (target != null) {
                        System.arraycopy(rowPixels, 0, target, row * w, w);
                    }
                }
            }
        } catch (Exception ignored) {}
    }

    // One read may return fewer bytes than asked for, so reads go on until buf is full or the
    // stream ends.
    private static void readFully(InputStream stream, byte[] buf) throws Exception {
        for (int n = 0, r; n < buf.length && (r = stream.read(buf, n, buf.length - n)) > 0; n += r) { }
    }

    private void skipPixels(InputStream stream, short skip) throws Exception {
        int divisor = 1;
        int bytesPerUnit = 1;
        if ((format & 3) == 1) {
            divisor = 3;
            bytesPerUnit = 3;
        } else if ((format & 3) == 0) {
            divisor = 2;
            bytesPerUnit = 1;
        }
        for (int i = 0; i < skip; i++) {
            int totalPx = sizes[0] * sizes[1];
            if (sizes.length > 2) {
                totalPx = sizes[i * 2] * sizes[i * 2 + 1];
            }
            // Each skipped frame's byte count is worked out as in readPixels, so two 16x16 frames
            // at 2 bits per pixel skip 64 bytes each.
            stream.skip((totalPx >> divisor) * bytesPerUnit);
        }
    }

    public final void drawFrame(DirectGraphics dg, int idx, int x, int y, int flags) {
        short w;
        short h;
        if (sizes.length > 2) {
            w = sizes[idx * 2];
            h = sizes[idx * 2 + 1];
        } else {
            w = sizes[0];
            h = sizes[1];
        }
        // Every frame is drawn with transparent[0], even when the table holds one flag per frame.
        // flags is passed as the DirectGraphics manipulation.
        dg.drawPixels(pixels[idx], transparent[0], 0, w, x, y, w, h, flags, DirectGraphics.TYPE_USHORT_4444_ARGB);
    }
}
