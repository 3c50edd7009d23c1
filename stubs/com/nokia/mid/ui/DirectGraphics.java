/*
 * Stand-in for the phone's Nokia UI API (not served by any registry), written from its callers in
 * this project. It draws 4444 ARGB pixel arrays and alpha-blended polygons on a MIDP Graphics, and
 * reads pixels back from the image that Graphics draws into (MicroEmulator's DisplayGraphics).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.device.DisplayGraphics;

public class DirectGraphics {

    public static final int TYPE_USHORT_4444_ARGB = 4444;

    /** Manipulation bit: mirror left to right. The rest of the value is a rotation in degrees. */
    public static final int FLIP_HORIZONTAL = 0x2000;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                           int x, int y, int width, int height, int manipulation, int format) {
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col];
                int a = transparency ? ((p >> 12) & 0xF) * 0x11 : 0xFF;
                argb[row * width + col] = (a << 24) | (((p >> 8) & 0xF) * 0x110000)
                        | (((p >> 4) & 0xF) * 0x1100) | ((p & 0xF) * 0x11);
            }
        }
        if ((manipulation & FLIP_HORIZONTAL) != 0) {
            for (int row = 0; row < height; row++) {
                for (int l = row * width, r = l + width - 1; l < r; l++, r--) {
                    int t = argb[l];
                    argb[l] = argb[r];
                    argb[r] = t;
                }
            }
        }
        // each quarter turn is counter-clockwise and swaps width and height
        for (int turns = ((manipulation & ~FLIP_HORIZONTAL) / 90) % 4; turns > 0; turns--) {
            int[] turned = new int[argb.length];
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    turned[(width - 1 - col) * height + row] = argb[row * width + col];
                }
            }
            argb = turned;
            int t = width;
            width = height;
            height = t;
        }
        draw(argb, x, y, width, height);
    }

    /** Through an image, so that the clip, the translation and alpha blending all apply. */
    private void draw(int[] argb, int x, int y, int width, int height) {
        g.drawImage(Image.createRGBImage(argb, width, height, true), x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void getPixels(short[] pixels, int offset, int scanlength, int x, int y,
                          int width, int height, int format) {
        int[] argb = new int[width * height];
        ((DisplayGraphics) g).getImage().getRGB(argb, 0, width,
                x + g.getTranslateX(), y + g.getTranslateY(), width, height);
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int c = argb[row * width + col];
                pixels[offset + row * scanlength + col] = (short) (((c >>> 28) << 12)
                        | (((c >> 20) & 0xF) << 8) | (((c >> 12) & 0xF) << 4) | ((c >> 4) & 0xF));
            }
        }
    }

    /** Fills the polygon (even-odd rule, pixel centres) with argb, blended by its alpha. */
    public void fillPolygon(int[] xs, int xOffset, int[] ys, int yOffset, int n, int argb) {
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
        for (int i = 0; i < n; i++) {
            minX = Math.min(minX, xs[xOffset + i]);
            maxX = Math.max(maxX, xs[xOffset + i]);
            minY = Math.min(minY, ys[yOffset + i]);
            maxY = Math.max(maxY, ys[yOffset + i]);
        }
        int w = maxX - minX + 1;
        int h = maxY - minY + 1;
        if (n < 3 || w <= 0 || h <= 0) return;
        int[] area = new int[w * h];
        for (int row = 0; row < h; row++) {
            double py = minY + row + 0.5;
            for (int col = 0; col < w; col++) {
                double px = minX + col + 0.5;
                boolean inside = false;
                for (int i = 0, j = n - 1; i < n; j = i++) {
                    int xi = xs[xOffset + i], yi = ys[yOffset + i];
                    int xj = xs[xOffset + j], yj = ys[yOffset + j];
                    if ((yi > py) != (yj > py) && px < xi + (py - yi) * (xj - xi) / (yj - yi)) {
                        inside = !inside;
                    }
                }
                if (inside) area[row * w + col] = argb;
            }
        }
        draw(area, minX, minY, w, h);
    }
}
