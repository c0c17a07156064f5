/*
 * Unlike Nokia's DirectGraphics, drawPixels ignores the format argument and always reads 4444
 * ARGB, and it ignores rotation in manipulation, so only the two flips apply.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

// Stand-in for the Nokia UI API's DirectGraphics: draws 4444 ARGB pixels, mirrored as asked,
// through MIDP's drawRGB.
public class DirectGraphics
{
    private static int[] argb = new int[6144];
    private Graphics g;

    DirectGraphics(Graphics g)
    {
        this.g = g;
    }

    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                           int x, int y, int width, int height, int manipulation, int format)
    {
        if (argb.length < width * height) {
            argb = new int[width * height];
        }
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col];
                int c = ((p >> 12 & 0xF) * 0x11) << 24 | ((p >> 8 & 0xF) * 0x11) << 16
                        | ((p >> 4 & 0xF) * 0x11) << 8 | (p & 0xF) * 0x11;
                if (!transparency) {
                    c |= 0xFF000000;
                }
                // 8192 mirrors left to right, 16384 top to bottom.
                int tx = (manipulation & 8192) != 0 ? width - 1 - col : col;
                int ty = (manipulation & 16384) != 0 ? height - 1 - row : row;
                argb[ty * width + tx] = c;
            }
        }
        g.drawRGB(argb, 0, width, x, y, width, height, transparency);
    }
}
