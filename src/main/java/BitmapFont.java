/*
 * Parses a packed little-endian resource into frame sizes, part layouts, frame records, palettes
 * and palette-indexed pixels, then turns frames into MIDP images and draws them, or lays out and
 * draws text with them. load must run before anything else. cacheImages or linkImages can then
 * fill imageCache per palette; drawImagePart falls back to decoding a frame on each draw when no
 * cached image exists. Text goes either through the bitmap glyphs (drawTextRaw, layoutText) or
 * through the system font (drawWrappedText, drawLabel), picked by drawText. The static
 * rangeStart/rangeEnd, baseline and maxLineWidth are shared across instances: drawMultiline sets
 * the range per line and the measuring methods write the metrics.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class BitmapFont {
    /**
     * Scratch ARGB buffer reused by every decodePixels call on any instance; its 3072 entries cap
     * a decoded frame at w*h <= 3072, e.g. 64x48.
     */
    static int[] pixelBuffer = new int[3072];
    static int[] cacheState = new int[1];
    short mode;
    /**
     * Palette used when decoding and as the row of imageCache to draw from; text control char 1
     * changes it temporarily.
     */
    int currentPalette;
    /**
     * Row of paletteTables used to remap frame indices before drawing; -1 turns remapping off.
     */
    int activePalette;
    int paletteCount;
    /**
     * Set by load when any palette colour has an alpha byte other than 0xFF; images built on the
     * fly in drawImagePart use it.
     */
    boolean hasAlpha;
    /**
     * Two unsigned bytes per frame: width, then height.
     */
    byte[] frameSizes;
    /**
     * Four bytes per part entry: low 8 bits of a target index, signed x offset, signed y offset,
     * and flags (low nibble flip bits, 0x10 for a nested entry, top two bits for index bits 8-9).
     */
    byte[] glyphMetrics;
    byte[] glyphFrameCounts;
    /**
     * Index of each glyph's first entry in glyphMetrics; glyphFrameCounts gives how many entries
     * follow.
     */
    short[] glyphPartIndex;
    /**
     * Four bytes per glyph: signed x and y offset, then unsigned width and height, used by
     * computeFrameCorners.
     */
    byte[] partOffsets;
    /**
     * Five-byte records: low index bits, an unsigned value read by getFrameOffset, signed dx and
     * dy, and a flag byte laid out like byte 3 of glyphMetrics.
     */
    byte[] frameData;
    /**
     * Start record in frameData for each entry; a frame index is added to it.
     */
    short[] charToGlyph;
    byte[] glyphStyles;
    int[][] palettes;
    int[][] paletteTables;
    byte[] pixelIndices;
    short[] pixelOffsets;
    /**
     * Images indexed [palette][frame]; rows can share Image objects through cacheImages or
     * linkImages.
     */
    Image[][] imageCache;
    private int lineSpacing = 0;
    /**
     * Total text height from the last measure: the first line's height plus one line step per
     * newline.
     */
    static int baseline;
    static int maxLineWidth;
    /**
     * Character range that text methods read instead of the whole string; -1 means unbounded.
     */
    static int rangeStart = -1, rangeEnd = -1;
    /**
     * Vertical shift that drawWrappedText adds at its next backslash; a "*" label sets it to -7.
     */
    int pendingOffset = 0;
    int lineNumber;

    /**
     * Sections are read in a fixed order, each preceded by a 16-bit count. Any exception, such as
     * running past the end of data, ends parsing quietly, leaving whichever fields were filled by
     * then.
     */
    void load(byte[] data) {
        int offset = 0;
        try {
            System.gc();
            // All multi-byte values are little-endian: the first byte is the low byte.
            short pixelFormat = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
            int imageCount = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8)
                    + ((data[offset++] & 0xFF) << 16) + ((data[offset++] & 0xFF) << 24);
            short frameCount = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
            if (frameCount > 0) {
                // Two bytes per frame, so 10 frames copy 20 bytes.
                frameSizes = new byte[frameCount << 1];
                System.arraycopy(data, offset, frameSizes, 0, frameSizes.length);
                offset += frameSizes.length;
            }
            short metricCount = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
            if (metricCount > 0) {
                glyphMetrics = new byte[metricCount << 2];
                System.arraycopy(data, offset, glyphMetrics, 0, glyphMetrics.length);
                offset += glyphMetrics.length;
            }
            short glyphCount = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
            if (glyphCount > 0) {
                glyphFrameCounts = new byte[glyphCount];
                glyphPartIndex = new short[glyphCount];
                // Each file record takes 4 bytes: count, one byte that is skipped, then a 16-bit
                // start index.
                for (int i = 0; i < glyphCount; i++) {
                    glyphFrameCounts[i] = data[offset++];
                    offset++;
                    glyphPartIndex[i] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                }
                // This table has four bytes per glyph and follows the glyph records directly.
                int totalParts = glyphCount << 2;
                partOffsets = new byte[totalParts];
                for (int i = 0; i < totalParts; i++) {
                    partOffsets[i] = data[offset++];
                }
            }
            short frameDataCount = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
            if (frameDataCount > 0) {
                // Five bytes per frame record, so 3 records copy 15 bytes.
                frameData = new byte[frameDataCount * 5];
                System.arraycopy(data, offset, frameData, 0, frameData.length);
                offset += frameData.length;
            }
            short charCount = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
            if (charCount > 0) {
                glyphStyles = new byte[charCount];
                charToGlyph = new short[charCount];
                // Same 4-byte layout as the glyph records: style byte, skipped byte, 16-bit index.
                for (int i = 0; i < charCount; i++) {
                    glyphStyles[i] = data[offset++];
                    offset++;
                    charToGlyph[i] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                }
            }
            // Without frames there is no palette or pixel section, so parsing stops here.
            if (frameCount <= 0) {
                System.gc();
                return;
            }
            short paddedImageCount = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
            // Palette count and colours per palette are single unsigned bytes.
            this.paletteCount = data[offset++] & 0xFF;
            int colorsPerPalette = data[offset++] & 0xFF;
            // There are 16 palette slots, so this.paletteCount must not exceed 16.
            palettes = new int[16][];
            for (int i = 0; i < this.paletteCount; i++) {
                palettes[i] = new int[colorsPerPalette];
                for (int j = 0; j < colorsPerPalette; j++) {
                    int color = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8)
                            + ((data[offset++] & 0xFF) << 16) + ((data[offset++] & 0xFF) << 24);
                    // Any colour whose top byte is not 0xFF marks the whole font as needing alpha.
                    if ((color & 0xFF000000) != 0xFF000000) {
                        hasAlpha = true;
                    }
                    palettes[i][j] = color;
                }
            }
            // Selects how decodePixels reads pixelIndices.
            mode = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
            if (frameCount > 0) {
                // first pass computes where each frame's pixel block starts
                pixelOffsets = new short[frameCount];
                int totalBytes = 0;
                int tempOffset = offset;
                // The first pass walks the length-prefixed blocks on a copy of the offset, so
                // pixelIndices can be allocated at full size before anything is copied.
                for (int i = 0; i < frameCount; i++) {
                    short byteLength = (short) ((data[tempOffset++] & 0xFF) + ((data[tempOffset++] & 0xFF) << 8));
                    // Stored as a short but read back with & 0xFFFF, so block starts up to 65535
                    // are usable.
                    pixelOffsets[i] = (short) totalBytes;
                    tempOffset += byteLength;
                    totalBytes += byteLength;
                }
                pixelIndices = new byte[totalBytes];
                for (int i = 0; i < frameCount; i++) {
                    // The second pass reads the same lengths again and copies each block to the
                    // start found above.
                    short byteLength = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                    System.arraycopy(data, offset, pixelIndices, pixelOffsets[i] & 0xFFFF, byteLength);
                    offset += byteLength;
                }
            }
            // All 16 slots start null; drawImagePart only reads them while activePalette >= 0.
            paletteTables = new int[16][];
            activePalette = -1;
            System.gc();
        } catch (Exception e) {
        }
    }

    /**
     * Builds or shares images for frames startFrame..endFrame (inclusive) in the paletteIndex row.
     * paletteIndex must be below paletteCount, because the rows are sized from it.
     */
    void cacheImages(int paletteIndex, int startFrame, int endFrame, int sourcePalette) {
        if (frameSizes == null) return;
        // -1 means up to the last frame; frameSizes holds two bytes per frame.
        if (endFrame == -1) endFrame = (frameSizes.length >> 1) - 1;
        if (imageCache == null) {
            imageCache = new Image[paletteCount][];
        }
        if (imageCache[paletteIndex] == null) {
            imageCache[paletteIndex] = new Image[frameSizes.length >> 1];
        }
        // Sharing copies Image references from the sourcePalette row, so that row must already
        // hold the frames being shared.
        if (sourcePalette >= 0) {
            for (int i = startFrame; i <= endFrame; i++) {
                imageCache[paletteIndex][i] = imageCache[sourcePalette][i];
            }
        } else {
            int oldPalette = currentPalette;
            // decodePixels reads currentPalette, so it is switched to the target palette for the
            // loop and restored afterwards.
            currentPalette = paletteIndex;
            System.gc();
            for (int i = startFrame; i <= endFrame; i++) {
                int idx = i << 1;
                int w = frameSizes[idx] & 0xFF;
                int h = frameSizes[idx + 1] & 0xFF;
                // Zero-sized frames get no image and stay null in the cache.
                if (w <= 0 || h <= 0) continue;
                int[] pixels = decodePixels(i, 0);
                if (pixels == null) continue;
                boolean alpha = false;
                int total = w * h;
                // Alpha is decided per frame from its pixels, unlike the font-wide hasAlpha; the
                // scan stops at the first pixel that is not opaque.
                for (int p = 0; p < total; p++) {
                    if ((pixels[p] & 0xFF000000) != 0xFF000000) {
                        alpha = true;
                        break;
                    }
                }
                imageCache[paletteIndex][i] = Image.createRGBImage(pixels, w, h, alpha);
                pixels = null;
            }
            System.gc();
            currentPalette = oldPalette;
        }
        System.gc();
    }

    /**
     * mapData holds 4-byte entries, each a 16-bit target frame then a 16-bit source frame,
     * little-endian; bytes 03 00 01 00 make target frame 3 share source frame 1's image.
     */
    void linkImages(int targetPalette, int sourcePalette, byte[] mapData) {
        int i = 0;
        while (i < mapData.length) {
            int target = (mapData[i++] & 0xFF) + ((mapData[i++] & 0xFF) << 8);
            int source = (mapData[i++] & 0xFF) + ((mapData[i++] & 0xFF) << 8);
            imageCache[targetPalette][target] = imageCache[sourcePalette][source];
        }
        System.gc();
    }

    int getFrameOffset(int glyph, int frameIndex) {
        // Byte 1 of the five-byte record found from the entry's start plus frameIndex.
        return frameData[(charToGlyph[glyph] + frameIndex) * 5 + 1] & 0xFF;
    }

    int getStyle(int glyph) {
        return glyphStyles[glyph] & 0xFF;
    }

    int getFrameCount(int glyph) {
        return glyphFrameCounts[glyph] & 0xFF;
    }

    /**
     * Computes the frame's box the same way drawFrame positions it, without drawing anything.
     */
    void computeFrameRegion(int[] out, int glyph, int frameIndex, int camX, int camY,
                            int flip, int scaleX, int scaleY) {
        int offset = (charToGlyph[glyph] + frameIndex) * 5;
        // Bits 6-7 of the flag byte become index bits 8-9: a low byte of 0x05 with flags 0x40
        // gives 0x105, which is 261.
        int partIndex = (frameData[offset] & 0xFF) | ((frameData[offset + 4] & 0xC0) << 2);
        // Flag 0x20 applies the record's signed dx/dy, mirrored by the flip bits: added when
        // flipped, subtracted otherwise.
        if ((flip & 0x20) != 0) {
            if ((flip & 1) != 0) {
                scaleX += frameData[offset + 2];
            } else {
                scaleX -= frameData[offset + 2];
            }
            if ((flip & 2) != 0) {
                scaleY += frameData[offset + 3];
            } else {
                scaleY -= frameData[offset + 3];
            }
        }
        // The record's own flip bits toggle the caller's, so two horizontal flips cancel out.
        int combinedFlags = flip ^ (frameData[offset + 4] & 0x0F);
        computeFrameCorners(out, partIndex, camX, camY, combinedFlags, scaleX, scaleY);
    }

    /**
     * Writes left, top, right and bottom into out, in units shifted left by 8 bits (x256).
     * Unflipped with camX 1000, scaleX 3 and offsetX 2, adjustedX is 1, so out[0] = 1000 - 256 =
     * 744; a width p1 of 10 gives out[2] = 744 + 2560 = 3304.
     */
    void computeFrameCorners(int[] out, int partIndex, int camX, int camY,
                             int flip, int scaleX, int scaleY) {
        int offset = partIndex << 2;
        byte offsetX = partOffsets[offset++];
        byte offsetY = partOffsets[offset++];
        int p1 = partOffsets[offset++] & 0xFF;
        int p2 = partOffsets[offset++] & 0xFF;
        int adjustedX;
        // When flipped, the offset is counted from the far edge, so the box mirrors about the
        // anchor.
        if ((flip & 1) != 0) {
            adjustedX = scaleX + (offsetX + p1);
        } else {
            adjustedX = scaleX - offsetX;
        }
        int adjustedY;
        if ((flip & 2) != 0) {
            adjustedY = scaleY + (offsetY + p2);
        } else {
            adjustedY = scaleY - offsetY;
        }
        out[0] = camX - (adjustedX << 8);
        out[1] = camY - (adjustedY << 8);
        out[2] = out[0] + (p1 << 8);
        out[3] = out[1] + (p2 << 8);
    }

    /**
     * Gives the frame's box from screenX/screenY, with width and height shifted left by 8 bits
     * like the other box methods.
     */
    void computeBounds(int[] out, int frameIndex, int screenX, int screenY, int scale) {
        int idx = frameIndex << 1;
        out[0] = screenX;
        out[1] = screenY;
        out[2] = screenX + ((frameSizes[idx] & 0xFF) << 8);
        out[3] = screenY + ((frameSizes[idx + 1] & 0xFF) << 8);
    }

    /**
     * Resolves one five-byte record to an entry index, applies the optional dx/dy and combined
     * flip bits, then draws that entry's parts shifted by the adjusted scale values.
     */
    void drawFrame(Graphics g, int glyph, int frameIndex, int camX, int camY,
                   int flip, int scaleX, int scaleY) {
        int offset = (charToGlyph[glyph] + frameIndex) * 5;
        int partIndex = (frameData[offset] & 0xFF) | ((frameData[offset + 4] & 0xC0) << 2);
        if ((flip & 0x20) != 0) {
            if ((flip & 1) != 0) {
                scaleX += frameData[offset + 2];
            } else {
                scaleX -= frameData[offset + 2];
            }
            if ((flip & 2) != 0) {
                scaleY += frameData[offset + 3];
            } else {
                scaleY -= frameData[offset + 3];
            }
        }
        int combinedFlags = flip ^ (frameData[offset + 4] & 0x0F);
        drawGlyphFrames(g, partIndex, camX - scaleX, camY - scaleY, combinedFlags, scaleX, scaleY);
    }

    /**
     * Draws each part of one entry in order, so later parts paint over earlier ones.
     */
    void drawGlyphFrames(Graphics g, int glyphIndex, int x, int y, int flip, int scaleX, int scaleY) {
        int partCount = glyphFrameCounts[glyphIndex] & 0xFF;
        for (int i = 0; i < partCount; i++) {
            drawGlyphPart(g, glyphIndex, i, x, y, flip, scaleX, scaleY);
        }
    }

    /**
     * Draws entry partOffset of glyphIndex. Flag 0x10 means the entry refers to another glyph,
     * which recurses through drawGlyphFrames with flip bits combined; otherwise it refers to an
     * image frame.
     */
    void drawGlyphPart(Graphics g, int glyphIndex, int partOffset, int x, int y,
                       int flip, int scaleX, int scaleY) {
        int entry = (glyphPartIndex[glyphIndex] + partOffset) << 2;
        int styleFlags = glyphMetrics[entry + 3] & 0xFF;
        int partIndex = (glyphMetrics[entry] & 0xFF) | ((styleFlags & 0xC0) << 2);
        int adjustedX;
        // A horizontal flip negates the x offset so the part moves to the other side of the
        // anchor.
        if ((flip & 1) != 0) {
            adjustedX = x - glyphMetrics[entry + 1];
        } else {
            adjustedX = x + glyphMetrics[entry + 1];
        }
        int adjustedY;
        if ((flip & 2) != 0) {
            adjustedY = y - glyphMetrics[entry + 2];
        } else {
            adjustedY = y + glyphMetrics[entry + 2];
        }
        if ((styleFlags & 0x10) != 0) {
            int combinedFlags = flip ^ (styleFlags & 0x0F);
            drawGlyphFrames(g, partIndex, adjustedX, adjustedY, combinedFlags, scaleX, scaleY);
        } else {
            // For a flipped image, the frame's width is also moved to the left so the image
            // mirrors exactly. With x 50, offset 4 and width 10, unflipped spans 54..64 and
            // flipped spans 36..46.
            if ((flip & 1) != 0) {
                adjustedX -= frameSizes[partIndex << 1] & 0xFF;
            }
            if ((flip & 2) != 0) {
                adjustedY -= frameSizes[(partIndex << 1) + 1] & 0xFF;
            }
            int combinedFlags = flip ^ (styleFlags & 0x0F);
            drawImagePart(g, partIndex, adjustedX, adjustedY, combinedFlags);
        }
    }

    /**
     * Draws one image frame at x/y (top-left), taking it from the cache for currentPalette if
     * present, or decoding it now with the font-wide alpha setting.
     */
    void drawImagePart(Graphics g, int frameIndex, int x, int y, int flip) {
        if (activePalette >= 0) {
            frameIndex = paletteTables[activePalette][frameIndex];
        }
        int idx = frameIndex << 1;
        int w = frameSizes[idx] & 0xFF;
        int h = frameSizes[idx + 1] & 0xFF;
        if (w <= 0 || h <= 0) return;
        Image img = null;
        if (imageCache != null && imageCache[currentPalette] != null) {
            img = imageCache[currentPalette][frameIndex];
        }
        if (img == null) {
            int[] pixels = decodePixels(frameIndex, flip);
            if (pixels == null) return;
            img = Image.createRGBImage(pixels, w, h, hasAlpha);
        }
        int transform;
        // Maps the flip bits to MIDP Sprite transforms: bit 1 alone is TRANS_MIRROR (2), bit 2
        // alone is TRANS_MIRROR_ROT180 (1), both are TRANS_ROT180 (3).
        if ((flip & 1) != 0) {
            if ((flip & 2) != 0) {
                transform = 3;
            } else {
                transform = 2;
            }
        } else if ((flip & 2) != 0) {
            transform = 1;
        } else {
            transform = 0;
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, 0);
    }

    /**
     * Fills the shared pixelBuffer with ARGB colours for one frame using currentPalette, and
     * returns that buffer. It returns null when there is no pixel data or no such palette.
     */
    private int[] decodePixels(int frameIndex, int flip) {
        if (pixelIndices == null || pixelOffsets == null) return null;
        int[] paletteData = palettes[currentPalette];
        if (paletteData == null) return null;
        int idx = frameIndex << 1;
        int w = frameSizes[idx] & 0xFF;
        int h = frameSizes[idx + 1] & 0xFF;
        switch (mode) {
            case 22018:
                byte[] data = pixelIndices;
                int offset = pixelOffsets[frameIndex] & 0xFFFF;
                int total = w * h;
                // In this mode each byte is an index into the palette, read row by row for w*h
                // pixels starting at the frame's block.
                for (int i = 0; i < total; i++) {
                    pixelBuffer[i] = paletteData[data[offset++] & 0xFF];
                }
                return pixelBuffer;
            default:
                return pixelBuffer;
        }
    }

    void setPalette(int paletteIndex) {
        currentPalette = paletteIndex;
    }

    void setLineSpacing(int spacing) {
        lineSpacing = spacing;
    }

    /**
     * Computes maxLineWidth and baseline for the current range without drawing. It uses the same
     * stepping rules as drawTextRaw, so the two stay in step.
     */
    void measureText(String text) {
        int x = 0;
        maxLineWidth = 0;
        baseline = frameSizes[1] & 0xFF;
        int start = rangeStart >= 0 ? rangeStart : 0;
        int end = rangeEnd >= 0 ? rangeEnd : text.length();
        for (int i = start; i < end; i++) {
            char ch = text.charAt(i);
            if (ch == ' ') {
                // A space advances by frame 0's width plus the spacing byte of the first metrics
                // entry.
                x += (frameSizes[0] & 0xFF) + glyphMetrics[1];
            } else if (ch == '\n') {
                if (x > maxLineWidth) {
                    maxLineWidth = x;
                }
                x = 0;
                baseline += lineSpacing + (frameSizes[1] & 0xFF);
            } else {
                int glyph;
                if (ch < ' ') {
                    // Control char 1 takes the next char as a palette, which only matters when
                    // drawing, so both are skipped here; char 2 takes the next char as a raw
                    // index; other chars below 32 are ignored.
                    if (ch == 1) {
                        i++;
                        continue;
                    } else if (ch == 2) {
                        i++;
                        glyph = text.charAt(i);
                    } else {
                        continue;
                    }
                } else {
                    glyph = mapChar(ch);
                }
                // Indexes past the entry count of glyph 0 fall back to entry 0; the same happens
                // when the entry points past the frame table.
                if (glyph >= getFrameCount(0)) {
                    glyph = 0;
                }
                int idx = (glyphMetrics[glyph << 2] & 0xFF) << 1;
                if (idx >= frameSizes.length) {
                    idx = 0;
                    glyph = 0;
                }
                // Advance is frame width minus the entry's x offset plus the spacing; width 6,
                // offset 1 and spacing 1 give 6.
                x += (frameSizes[idx] & 0xFF) - glyphMetrics[(glyph << 2) + 1] + glyphMetrics[1];
            }
        }
        if (x > maxLineWidth) {
            maxLineWidth = x;
        }
        if (maxLineWidth > 0) {
            // The spacing after the last character is removed, so the width ends at that
            // character's edge.
            maxLineWidth -= glyphMetrics[1];
        }
    }

    /**
     * Draws each char as an entry of glyph 0. Flag 8 right-aligns and flag 1 centres on x, while
     * flag 0x20 lifts the text by its measured height; these need a measure pass first.
     */
    void drawTextRaw(Graphics g, String text, int x, int y, int flags) {
        // drawGlyphPart adds each entry's y offset, so entry 0's offset is taken off here first.
        y -= glyphMetrics[2];
        if ((flags & 0x29) != 0) {
            measureText(text);
            if ((flags & 8) != 0) {
                x -= maxLineWidth;
            } else if ((flags & 1) != 0) {
                x -= maxLineWidth >> 1;
            }
            if ((flags & 0x20) != 0) {
                y -= baseline;
            }
        }
        int curX = x;
        int curY = y;
        int savedPalette = currentPalette;
        int start = rangeStart >= 0 ? rangeStart : 0;
        int end = rangeEnd >= 0 ? rangeEnd : text.length();
        for (int i = start; i < end; i++) {
            char ch = text.charAt(i);
            if (ch == ' ') {
                curX += (frameSizes[0] & 0xFF) + glyphMetrics[1];
            } else if (ch == '\n') {
                // A newline returns to the aligned start x and moves down one line step.
                curX = x;
                curY += lineSpacing + (frameSizes[1] & 0xFF);
            } else {
                int glyph;
                // char 1 switches palette, char 2 embeds a raw glyph index
                if (ch < ' ') {
                    if (ch == 1) {
                        i++;
                        // The palette switch lasts until the string ends; savedPalette restores it
                        // after the loop.
                        currentPalette = text.charAt(i);
                        continue;
                    } else if (ch == 2) {
                        i++;
                        glyph = text.charAt(i);
                    } else {
                        continue;
                    }
                } else {
                    glyph = mapChar(ch);
                }
                if (glyph >= getFrameCount(0)) {
                    glyph = 0;
                }
                int idx = (glyphMetrics[glyph << 2] & 0xFF) << 1;
                if (idx >= frameSizes.length) {
                    idx = 0;
                    glyph = 0;
                }
                // The char's index is used as the entry offset within glyph 0.
                drawGlyphPart(g, 0, glyph, curX, curY, 0, 0, 0);
                curX += (frameSizes[idx] & 0xFF) - glyphMetrics[(glyph << 2) + 1] + glyphMetrics[1];
            }
        }
        currentPalette = savedPalette;
    }

    /**
     * Draws one line with the system font. Text starting with "*" goes instead to the bitmap path,
     * drawn from the second char with the whole string as the range. Control chars split the text
     * into coloured runs and inline glyphs.
     */
    void drawLabel(Graphics g, String text, int x, int y, int flags) {
        if (text.startsWith("*")) {
            rangeEnd = -1;
            rangeStart = -1;
            drawTextRaw(g, text.substring(1, text.length()), x, y, flags);
            // Makes the caller drawWrappedText move its next line up by 7 pixels.
            pendingOffset = -7;
            return;
        }
        if (text.indexOf("\\u") != -1) {
            text = unescape(text);
        }
        g.setColor(paletteColor(currentPalette));
        g.setColor(0xFFFFFF);
        // Monospace, plain, medium in MIDP Font constants.
        Font font = Font.getFont(32, 0, 0);
        g.setFont(font);
        // Flag 0x20 treats y as the bottom and flag 2 as the centre, so y moves up to the text's
        // top.
        if ((flags & 0x20) != 0) {
            y -= font.getHeight();
        } else if ((flags & 2) != 0) {
            y -= font.getHeight() / 2;
        }
        try {
            String clean = "";
            int textLen = text.length();
            int countBetween = 0;
            int countAfter = 0;
            // First pass: builds the visible text without control pairs and counts palette
            // switches after position 0 and inline glyphs, to decide between one drawString and a
            // run-by-run layout.
            for (int i = 0; i < textLen; i++) {
                if (text.charAt(i) == 1) {
                    if (i == 0) {
                        // A palette switch at the very start only recolours the whole line, so it
                        // stays on the simple path.
                        currentPalette = text.charAt(i + 1);
                        g.setColor(paletteColor(currentPalette));
                    } else {
                        countBetween++;
                    }
                    i++;
                } else if (text.charAt(i) == 2) {
                    countAfter++;
                    i++;
                } else {
                    clean = clean + text.charAt(i);
                }
            }
            if (countBetween == 0 && countAfter == 0) {
                if ((flags & 8) != 0) {
                    // Anchors 24, 17 and 20 are TOP|RIGHT, TOP|HCENTER and TOP|LEFT.
                    g.drawString(clean, x, y, 24);
                } else if ((flags & 1) != 0) {
                    g.drawString(clean, x, y, 17);
                } else {
                    g.drawString(clean, x, y, 20);
                }
            } else {
                int cursorX;
                if ((flags & 1) != 0) {
                    // Inline glyphs count as 13 pixels each and the line is laid out in a
                    // 128-pixel width; text 60 wide with 2 glyphs totals 86, so it starts at (128
                    // - 86) / 2 = 21.
                    int totalWidth = font.stringWidth(clean) + countAfter * 13;
                    cursorX = (128 - totalWidth) / 2;
                } else if ((flags & 8) != 0) {
                    int totalWidth = font.stringWidth(clean) + countAfter * 13;
                    cursorX = 128 - totalWidth - 2;
                } else if ((flags & 4) != 0) {
                    cursorX = 2;
                } else {
                    cursorX = 2;
                }
                String buffer = "";
                int k = 0;
                // Second pass: text is collected until a control pair, drawn in the current
                // palette colour, then the pen moves past it.
                while (k < textLen) {
                    if (text.charAt(k) < 32) {
                        if (text.charAt(k) == 1) {
                            k++;
                            System.out.println("1111 change pal");
                            if (buffer != "") {
                                g.setColor(paletteColor(currentPalette));
                                g.drawString(buffer, cursorX, y, 20);
                                cursorX += font.stringWidth(buffer);
                                buffer = "";
                            }
                            currentPalette = text.charAt(k);
                        } else if (text.charAt(k) == 2) {
                            System.out.println("1111 change mod");
                            k++;
                            if (buffer != "") {
                                g.setColor(paletteColor(currentPalette));
                                g.drawString(buffer, cursorX, y, 20);
                                cursorX += font.stringWidth(buffer);
                                buffer = "";
                            }
                            char glyph = text.charAt(k);
                            if (glyph >= getFrameCount(0)) {
                                glyph = 0;
                            }
                            // The glyph is drawn from the bitmap font at the pen position, using
                            // the same 13-pixel step as the width estimate.
                            drawGlyphPart(g, 0, glyph, cursorX, y, 0, 0, 0);
                            cursorX += 13;
                        }
                    } else {
                        buffer = buffer + text.charAt(k);
                    }
                    k++;
                }
                g.setColor(paletteColor(currentPalette));
                g.drawString(buffer, cursorX, y, 20);
            }
        } catch (Exception e) {
            System.out.println("Exception");
            e.printStackTrace();
        }
    }

    /**
     * Splits text on the two-char sequence backslash-n, expands backslash-u escapes, and draws
     * each line through drawLabel at 16-pixel steps. This sets lineSpacing to 16, which stays for
     * later bitmap text.
     */
    void drawWrappedText(Graphics g, String text, int x, int y, int flags) {
        // A line range set by drawMultiline limits the text to that line.
        if (rangeStart >= 0) {
            text = text.substring(rangeStart, rangeEnd);
        }
        int i = 0;
        String buffer = "";
        lineSpacing = 16;
        lineNumber = 0;
        int textLen = text.length();
        // Vertical alignment is done once for the whole block: lines are counted from the escape
        // sequences, then the block is centred with flag 2 or bottom-aligned with flag 0x20.
        if ((flags & 2) != 0 || (flags & 0x20) != 0) {
            int lineCount = 1;
            for (int n = 0; n < textLen; n++) {
                if (text.charAt(n) == 92 && text.charAt(n + 1) == 'n') {
                    lineCount++;
                }
            }
            if ((flags & 2) != 0) {
                y -= (lineCount * lineSpacing) / 2;
            } else if ((flags & 0x20) != 0) {
                y -= lineCount * lineSpacing;
            }
        }
        // -115 clears bits 2, 16, 32 and 64, so the vertical anchors are dropped for each line
        // while the horizontal ones stay.
        int newFlags = flags & -115;
        try {
            while (i < textLen) {
                if (text.charAt(i) == 92) {
                    // A pending shift from a "*" label is applied here and moves every later line.
                    if (pendingOffset != 0) {
                        y += pendingOffset;
                        pendingOffset = 0;
                    }
                    i++;
                    if (text.charAt(i) == 'u') {
                        // The four chars after "u" are read as hex and become one char.
                        buffer = buffer + parseHexChar(text.substring(i + 1, i + 5));
                        i += 5;
                    } else if (text.charAt(i) == 'n') {
                        drawLabel(g, buffer, x, y + lineSpacing * lineNumber, newFlags);
                        buffer = "";
                        lineNumber++;
                        i++;
                    } else {
                        // Any other escaped char is kept without its backslash.
                        buffer = buffer + text.charAt(i);
                        i++;
                    }
                } else {
                    buffer = buffer + text.charAt(i);
                    i++;
                }
            }
        } catch (Exception e) {
            System.out.println("Exception");
            e.printStackTrace();
        }
        // Whatever text follows the last break is drawn as the final line.
        if (buffer != "") {
            drawLabel(g, buffer, x, y + lineSpacing * lineNumber, newFlags);
        }
        pendingOffset = 0;
    }

    /**
     * Chooses the bitmap path or the system-font path from GameScreen.chinese.
     */
    void drawText(Graphics g, String text, int x, int y, int flags) {
        if (!GameScreen.chinese) {
            drawTextRaw(g, text, x, y, flags);
        } else {
            drawWrappedText(g, text, x, y, flags);
        }
    }

    /**
     * Fixed RGB colours for palette indices in system-font text; indices not listed draw white.
     */
    private int paletteColor(int paletteIndex) {
        switch (paletteIndex) {
            case 0:
            case 10:
                return 0xFFFFFF;
            case 1:
                return 0x6BBDE7;
            case 2:
                return 0xCECECE;
            case 3:
            case 6:
            case 8:
                return 0xD9D9D9;
            case 4:
            case 5:
                return 0x737373;
            case 9:
                return 0xFF0000;
            case 12:
                return 0xFF7331;
            default:
                return 0xFFFFFF;
        }
    }

    public String unescape(String text) {
        int i = 0;
        String result = "";
        int textLen = text.length();
        while (i < textLen) {
            if (text.charAt(i) == 92) {
                i++;
                if (text.charAt(i) == 'u') {
                    result = result + parseHexChar(text.substring(i + 1, i + 5));
                    i += 5;
                } else {
                    result = result + text.charAt(i);
                    i++;
                }
            } else {
                result = result + text.charAt(i);
                i++;
            }
        }
        return result;
    }

    public String parseHexChar(String hex) {
        // Parsed as base 16 and cast to char, which keeps the low 16 bits.
        char ch = (char) Long.parseLong(hex.trim(), 0x10);
        return String.valueOf(ch);
    }

    /**
     * Does the work of measureText and drawTextRaw in one pass: with measureOnly it only fills
     * maxLineWidth and baseline from a pen at 0, otherwise it draws from x/y without any
     * alignment.
     */
    void layoutText(Graphics g, String text, int x, int y, boolean measureOnly) {
        int penX = 0;
        int penY = 0;
        if (measureOnly) {
            maxLineWidth = 0;
            baseline = frameSizes[1] & 0xFF;
        } else {
            penX = x;
            penY = y;
        }
        int savedPalette = currentPalette;
        int start = rangeStart >= 0 ? rangeStart : 0;
        int end = rangeEnd >= 0 ? rangeEnd : text.length();
        for (int i = start; i < end; i++) {
            char ch = text.charAt(i);
            if (ch == ' ') {
                penX += (frameSizes[0] & 0xFF) + glyphMetrics[1];
            } else if (ch == '\n') {
                if (measureOnly) {
                    if (penX > maxLineWidth) {
                        maxLineWidth = penX;
                    }
                    penX = 0;
                    baseline += lineSpacing + (frameSizes[1] & 0xFF);
                } else {
                    penX = x;
                    penY += lineSpacing + (frameSizes[1] & 0xFF);
                }
            } else {
                int glyph;
                if (ch < ' ') {
                    if (ch == 1) {
                        i++;
                        // Palette switches happen only while drawing, and are undone after the
                        // loop.
                        if (!measureOnly) {
                            currentPalette = text.charAt(i);
                        }
                        continue;
                    } else if (ch == 2) {
                        i++;
                        glyph = text.charAt(i);
                    } else {
                        continue;
                    }
                } else {
                    glyph = mapChar(ch);
                }
                if (glyph >= getFrameCount(0)) {
                    glyph = 0;
                }
                int idx = (glyphMetrics[glyph << 2] & 0xFF) << 1;
                if (idx >= frameSizes.length) {
                    idx = 0;
                    glyph = 0;
                }
                if (!measureOnly) {
                    drawGlyphPart(g, 0, glyph, penX, penY, 0, 0, 0);
                }
                penX += (frameSizes[idx] & 0xFF) - glyphMetrics[(glyph << 2) + 1] + glyphMetrics[1];
            }
        }
        if (measureOnly) {
            if (penX > maxLineWidth) {
                maxLineWidth = penX;
            }
            if (maxLineWidth > 0) {
                maxLineWidth -= glyphMetrics[1];
            }
        } else {
            currentPalette = savedPalette;
        }
    }

    /**
     * Looks up a char code in the static charMap, which must be set and long enough for every code
     * passed; the result is 0..255.
     */
    private static int mapChar(int ch) {
        return charMap[ch] & 0xFF;
    }

    static byte[] charMap;

    /**
     * Records each newline position, plus the text length as the last end, then draws every line
     * through drawText with rangeStart/rangeEnd set to that line, newline excluded. The lineBreaks
     * array has room for 100 entries.
     */
    void drawMultiline(Graphics g, String text, int x, int y, int flags) {
        int lineIndex = 0;
        int textLen = text.length();
        int[] lineBreaks = new int[100];
        for (int i = 0; i < textLen; i++) {
            if (text.charAt(i) == '\n') {
                lineBreaks[lineIndex++] = i;
            }
        }
        lineBreaks[lineIndex++] = textLen;
        int lineHeight = lineSpacing + (frameSizes[1] & 0xFF);
        // Bottom or centre alignment shifts by the lines after the first; 3 lines with a step of
        // 12 under flag 0x20 move y up 24.
        if ((flags & 0x20) != 0) {
            y -= lineHeight * (lineIndex - 1);
        } else if ((flags & 2) != 0) {
            y -= (lineHeight * (lineIndex - 1)) >> 1;
        }
        for (int i = 0; i < lineIndex; i++) {
            rangeStart = i > 0 ? lineBreaks[i - 1] + 1 : 0;
            rangeEnd = lineBreaks[i];
            drawText(g, text, x, y + i * lineHeight, flags);
        }
        // The range is cleared afterwards, because every text method reads these shared statics.
        rangeStart = -1;
        rangeEnd = -1;
    }
}
