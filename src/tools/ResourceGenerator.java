import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes every resource file the game loads into the folder given as the first argument (the
 * built classes). The build runs it. Its output is the plainest form that works: each image is a
 * box of one flat colour, the text font is a small bitmap font, strings are short English labels,
 * sounds are tiny MIDI and WAV files, and the nine levels are small. The byte formats are the ones
 * GameScreen.loadResourceBlock, BitmapFont.load and GameScreen's level loader read.
 */
public class ResourceGenerator {
    static File folder;

    /** Characters 33 to 126 without the small letters, 7 rows of 5 pixels each, as hex. */
    static final String FONT = "04040404040004 0A0A0000000000 0A0A1F0A1F0A0A 040F140E051E04 18190204081303 0C12140815120D "
            + "04040000000000 02040808080402 08040202020408 0004150E150400 0004041F040400 00000000040408 "
            + "0000001F000000 00000000000004 00010204081000 0E11131519110E 040C040404040E 0E11010204081F "
            + "1F02040201110E 02060A121F0202 1F101E0101110E 0608101E11110E 1F010204080808 0E11110E11110E "
            + "0E11110F01020C 00040000000400 00040000040408 02040810080402 00001F001F0000 08040201020408 "
            + "0E110102040004 0E11010D15150E 0E11111F111111 1E11111E11111E 0E11101010110E 1C12111111121C "
            + "1F10101E10101F 1F10101E101010 0E11101711110F 1111111F111111 0E04040404040E 0702020202120C "
            + "11121418141211 1010101010101F 111B1515111111 11111915131111 0E11111111110E 1E11111E101010 "
            + "0E11111115120D 1E11111E141211 0F10100E01011E 1F040404040404 1111111111110E 11111111110A04 "
            + "1111111515150A 11110A040A1111 11110A04040404 1F01020408101F 0E08080808080E 00100804020100 "
            + "0E02020202020E 040A1100000000 0000000000001F 08040000000000 02040408040402 04040404040404 "
            + "08040402040408 00000815020000";

    /** The text colours of palettes 0 to 13, after BitmapFont's system-font fallback; 5 is brighter, so that 4 and 5 blink. */
    static final int[] TEXT_COLOURS = {0xFFFFFF, 0x6BBDE7, 0xCECECE, 0xD9D9D9, 0x737373, 0xFFFFFF, 0xD9D9D9,
            0xFFFFFF, 0xD9D9D9, 0xFF0000, 0xFFFFFF, 0xFFFFFF, 0xFF7331, 0xFFFFFF};

    public static void main(String[] args) throws IOException {
        folder = new File(args[0]);
        folder.mkdirs();
        writeLogo();
        writeData();
        write("/strings_en", strings(false));
        write("/strings_cs", strings(true));
        writeSheets();
        writeLevels();
    }

    /** Little-endian byte writer. */
    static class Bytes extends ByteArrayOutputStream {
        Bytes u8(int v) {
            write(v);
            return this;
        }

        Bytes u16(int v) {
            return u8(v).u8(v >> 8);
        }

        Bytes u32(int v) {
            return u16(v).u16(v >> 16);
        }

        Bytes add(byte[] data) {
            write(data, 0, data.length);
            return this;
        }
    }

    /** The container loadResourceBlock reads: a count, offsets, then the blocks; the last offset only ends the file. */
    static void write(String name, List<byte[]> entries) throws IOException {
        Bytes file = new Bytes().u16(entries.size() + 1);
        int offset = 2 + 4 * (entries.size() + 1);
        for (byte[] entry : entries) {
            file.u32(offset);
            offset += entry.length;
        }
        file.u32(offset);
        for (byte[] entry : entries) {
            file.add(entry);
        }
        try (FileOutputStream out = new FileOutputStream(new File(folder, name.substring(1)))) {
            file.writeTo(out);
        }
    }

    static void writeLogo() throws IOException {
        BufferedImage logo = new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 32; y++) {
            for (int x = 0; x < 64; x++) {
                logo.setRGB(x, y, 0xD06020);
            }
        }
        ImageIO.write(logo, "png", new File(folder, "logo.png"));
    }

    /** /d1: the char map, the logo and text fonts, 8 MIDI and 2 WAV sounds, the tile types and the cosine table. */
    static void writeData() throws IOException {
        List<byte[]> d1 = new ArrayList<byte[]>();
        Sheet font = new Sheet(14);
        for (int p = 0; p < 14; p++) {
            font.palettes[p] = new int[]{0, 0xFF000000 | TEXT_COLOURS[p]};
        }
        // Image 0 is blank: its width is the space, its height (plus 1) the line height. Part 0's
        // dx is the tracking.
        font.part(font.image(3, 8, new byte[24]), 1, 0, 0);
        byte[] charMap = new byte[256];
        String[] glyphs = FONT.split(" ");
        int next = 0;
        for (int c = 33; c < 127; c++) {
            if (c >= 'a' && c <= 'z') {
                charMap[c] = charMap[c - 32];
                continue;
            }
            charMap[c] = (byte) font.parts.size();
            font.part(letter(font, glyphs[next++]), 0, 0, 0);
        }
        font.glyph(0, font.parts.size(), 0, 0, 1, 1);
        d1.add(charMap);
        d1.add(new byte[0]);
        Sheet logo = new Sheet(1);
        logo.palettes[0] = new int[]{0, 0xFFD06020};
        logo.boxGlyph(60, 16, -30, -18, 1);
        d1.add(logo.bytes());
        d1.add(font.bytes());
        for (int i = 0; i < 8; i++) {
            d1.add(midi(60 + 2 * i));
        }
        d1.add(wav(8));
        d1.add(wav(16));
        // Tile 0 is the sky, 1 the solid ground (8), 2 the exit door.
        d1.add(new byte[]{0, 8, 0});
        Bytes cos = new Bytes();
        for (int i = 0; i <= 180; i++) {
            cos.u16((int) Math.round(256 * Math.cos(Math.toRadians(i))));
        }
        d1.add(cos.toByteArray());
        write("/d1", d1);
    }

    /** A letter's image, trimmed to the columns it uses, with palette index 1 where it is drawn. */
    static int letter(Sheet font, String hex) {
        int[] rows = new int[7];
        int used = 0;
        for (int r = 0; r < 7; r++) {
            rows[r] = Integer.parseInt(hex.substring(2 * r, 2 * r + 2), 16);
            used |= rows[r];
        }
        int first = 0;
        int last = 4;
        while (first < 4 && (used & (16 >> first)) == 0) {
            first++;
        }
        while (last > first && (used & (16 >> last)) == 0) {
            last--;
        }
        int w = last - first + 1;
        byte[] pixels = new byte[w * 7];
        for (int r = 0; r < 7; r++) {
            for (int x = 0; x < w; x++) {
                pixels[r * w + x] = (byte) ((rows[r] & (16 >> (first + x))) != 0 ? 1 : 0);
            }
        }
        return font.image(w, 7, pixels);
    }

    static byte[] midi(int note) {
        Bytes track = new Bytes().u8(0).u8(0x90).u8(note).u8(0x40).u8(0x60).u8(0x80).u8(note).u8(0).u8(0).u8(0xFF).u8(0x2F).u8(0);
        byte[] events = track.toByteArray();
        Bytes file = new Bytes().add("MThd".getBytes()).u8(0).u8(0).u8(0).u8(6).u8(0).u8(0).u8(0).u8(1).u8(0).u8(96);
        return file.add("MTrk".getBytes()).u8(0).u8(0).u8(0).u8(events.length).add(events).toByteArray();
    }

    /** A short 8-bit mono 8 kHz square wave. */
    static byte[] wav(int period) {
        int samples = 400;
        Bytes file = new Bytes().add("RIFF".getBytes()).u32(36 + samples).add("WAVEfmt ".getBytes());
        file.u32(16).u16(1).u16(1).u32(8000).u32(8000).u16(1).u16(8).add("data".getBytes()).u32(samples);
        for (int i = 0; i < samples; i++) {
            file.u8(i % period < period / 2 ? 0xA0 : 0x60);
        }
        return file.toByteArray();
    }

    /** A BitmapFont stream: images, parts, glyphs with their boxes, frame entries, animations, palettes and pixels. */
    static class Sheet {
        List<int[]> images = new ArrayList<int[]>();
        List<byte[]> pixels = new ArrayList<byte[]>();
        List<int[]> parts = new ArrayList<int[]>();
        List<int[]> glyphs = new ArrayList<int[]>();
        List<int[]> frames = new ArrayList<int[]>();
        List<int[]> anims = new ArrayList<int[]>();
        int[][] palettes;

        Sheet(int paletteCount) {
            palettes = new int[paletteCount][];
        }

        int image(int w, int h, byte[] data) {
            images.add(new int[]{w, h});
            pixels.add(data);
            return images.size() - 1;
        }

        int box(int w, int h, int colour) {
            byte[] data = new byte[w * h];
            Arrays.fill(data, (byte) colour);
            return image(w, h, data);
        }

        void part(int image, int dx, int dy, int flags) {
            parts.add(new int[]{image, dx, dy, flags});
        }

        int glyph(int firstPart, int partCount, int left, int top, int w, int h) {
            glyphs.add(new int[]{partCount, firstPart, left, top, w, h});
            return glyphs.size() - 1;
        }

        /** A glyph of one part: a flat box of the given palette colour, its collision box the same rectangle. */
        int boxGlyph(int w, int h, int dx, int dy, int colour) {
            return imageGlyph(box(w, h, colour), dx, dy);
        }

        int imageGlyph(int image, int dx, int dy) {
            part(image, dx, dy, 0);
            return glyph(parts.size() - 1, 1, dx, dy, images.get(image)[0], images.get(image)[1]);
        }

        /** An animation of glyph 0; each step is {ticks, dx, dy}, the offsets counted from its start. */
        void anim(int[]... steps) {
            anims.add(new int[]{steps.length, frames.size()});
            for (int[] step : steps) {
                frames.add(new int[]{0, step[0], step[1], step[2]});
            }
        }

        /** count still animations of glyph 0, each of the given number of frames. */
        void stillAnims(int count, int frameCount) {
            for (int a = 0; a < count; a++) {
                int[][] steps = new int[frameCount][];
                for (int f = 0; f < frameCount; f++) {
                    steps[f] = new int[]{2, 0, 0};
                }
                anim(steps);
            }
        }

        byte[] bytes() {
            Bytes b = new Bytes().u16(0).u32(images.size()).u16(images.size());
            for (int[] image : images) {
                b.u8(image[0]).u8(image[1]);
            }
            b.u16(parts.size());
            for (int[] part : parts) {
                b.u8(part[0]).u8(part[1]).u8(part[2]).u8(part[3]);
            }
            b.u16(glyphs.size());
            for (int[] glyph : glyphs) {
                b.u8(glyph[0]).u8(0).u16(glyph[1]);
            }
            for (int[] glyph : glyphs) {
                b.u8(glyph[2]).u8(glyph[3]).u8(glyph[4]).u8(glyph[5]);
            }
            b.u16(frames.size());
            for (int[] frame : frames) {
                b.u8(frame[0]).u8(frame[1]).u8(frame[2]).u8(frame[3]).u8(0);
            }
            b.u16(anims.size());
            for (int[] anim : anims) {
                b.u8(anim[0]).u8(0).u16(anim[1]);
            }
            if (images.isEmpty()) {
                return b.toByteArray();
            }
            b.u16(images.size()).u8(palettes.length).u8(palettes[0].length);
            for (int[] palette : palettes) {
                for (int colour : palette) {
                    b.u32(colour);
                }
            }
            b.u16(22018);
            for (byte[] data : pixels) {
                b.u16(data.length).add(data);
            }
            return b.toByteArray();
        }
    }

    /** A sheet of one flat box, drawn with its bottom centre at the anchor, with the given glyph and animation counts. */
    static Sheet sprites(int w, int h, int colour, int glyphCount, int animCount) {
        Sheet sheet = new Sheet(1);
        sheet.palettes[0] = new int[]{0, 0xFF000000 | colour};
        int image = sheet.box(w, h, 1);
        for (int g = 0; g < glyphCount; g++) {
            sheet.imageGlyph(image, -w / 2, -h);
        }
        sheet.stillAnims(animCount, 2);
        return sheet;
    }

    /** A sheet whose glyphs are {w, h, dx, dy, rgb} boxes. */
    static Sheet panels(int[]... boxes) {
        Sheet sheet = new Sheet(1);
        sheet.palettes[0] = new int[boxes.length + 1];
        for (int i = 0; i < boxes.length; i++) {
            int[] b = boxes[i];
            sheet.palettes[0][i + 1] = 0xFF000000 | b[4];
            sheet.boxGlyph(b[0], b[1], b[2], b[3], i + 1);
        }
        return sheet;
    }

    /** /s0 holds the title, HUD, menu band and story sheets; /s2 the sprite sheets and four image-link tables. */
    static void writeSheets() throws IOException {
        List<byte[]> s0 = new ArrayList<byte[]>();
        s0.add(panels(new int[]{96, 28, -48, 0, 0x703018}).bytes());
        // HUD: glyph 0 and 2 are overlays that draw nothing, 1 the top bar, 3 the bottom panel;
        // image 1 is the combo slot the HUD draws directly.
        Sheet hud = new Sheet(1);
        hud.palettes[0] = new int[]{0, 0xFF202838, 0xFF404858};
        int bar = hud.box(128, 10, 1);
        hud.box(10, 10, 2);
        hud.glyph(0, 0, 0, 0, 0, 0);
        hud.imageGlyph(bar, -64, 0);
        hud.glyph(0, 0, 0, 0, 0, 0);
        hud.imageGlyph(bar, -64, -10);
        s0.add(hud.bytes());
        s0.add(panels(new int[]{128, 2, -64, 0, 0x802020}, new int[]{128, 2, -64, -2, 0x802020},
                new int[]{100, 5, -50, -3, 0x602020}).bytes());
        s0.add(panels(new int[]{60, 40, -30, -20, 0x305070}, new int[]{60, 40, -30, -20, 0x507030}).bytes());
        write("/s0", s0);

        List<byte[]> s2 = new ArrayList<byte[]>();
        s2.add(actors().bytes());
        s2.add(sprites(8, 8, 0x808080, 1, 1).bytes());
        s2.add(sprites(16, 6, 0xA0A0A0, 1, 4).bytes());
        s2.add(sprites(16, 16, 0x707070, 1, 4).bytes());
        s2.add(sprites(8, 8, 0x808080, 1, 1).bytes());
        s2.add(sprites(8, 8, 0x808080, 1, 1).bytes());
        // The HUD icons and page arrows are drawn by their centre.
        Sheet icons = sprites(6, 6, 0xE0C040, 9, 2);
        for (int[] part : icons.parts) {
            part[2] = -3;
        }
        s2.add(icons.bytes());
        s2.add(sprites(2, 8, 0xC0A060, 11, 0).bytes());
        s2.add(sprites(16, 3, 0x909090, 6, 0).bytes());
        s2.add(sprites(10, 2, 0x303030, 2, 0).bytes());
        s2.add(sprites(8, 8, 0x808080, 1, 1).bytes());
        s2.add(sprites(4, 4, 0xE0E0E0, 1, 6).bytes());
        s2.add(sprites(6, 6, 0xF0F080, 3, 4).bytes());
        s2.add(sprites(8, 8, 0x30C040, 1, 3).bytes());
        s2.add(sprites(8, 6, 0xC040C0, 1, 3).bytes());
        // Palettes 1-4 of sheet 0 are the enemies': each draws image 1 in place of image 0.
        for (int i = 0; i < 4; i++) {
            s2.add(new byte[]{0, 0, 1, 0});
        }
        write("/s2", s2);
    }

    /**
     * Sheet 0: the player (image 0) and the enemies (image 1) share animations 0-84. The offsets of
     * the walking, stepping, jumping and climbing animations move them, 10 pixels to a tile.
     */
    static Sheet actors() {
        Sheet sheet = new Sheet(1);
        sheet.palettes[0] = new int[]{0, 0xFF3060FF, 0xFFE03030};
        sheet.boxGlyph(10, 18, -5, -22, 1);
        sheet.box(10, 18, 2);
        int[] frameCounts = new int[85];
        Arrays.fill(frameCounts, 3);
        frameCounts[22] = 6;
        frameCounts[44] = 4;
        frameCounts[61] = 5;
        frameCounts[64] = 6;
        frameCounts[73] = 4;
        frameCounts[80] = 5;
        frameCounts[63] = 24;
        int[][][] moves = new int[85][][];
        moves[4] = new int[][]{{3, 0}, {7, 0}, {10, 0}};
        moves[6] = new int[][]{{4, 0}, {7, 0}, {10, 0}};
        moves[7] = moves[12] = moves[14] = moves[51] = new int[][]{{5, 0}, {10, 0}};
        moves[52] = new int[][]{{-5, 0}, {-10, 0}};
        moves[53] = new int[][]{{-7, 0}, {-14, 0}, {-20, 0}};
        moves[15] = new int[][]{{2, -3}, {5, -6}};
        moves[16] = new int[][]{{3, -2}, {7, 0}, {10, 6}};
        moves[31] = new int[][]{{3, -5}, {6, -10}};
        for (int rows = 1; rows <= 3; rows++) {
            moves[22 + rows] = new int[][]{{0, -5 * rows}, {5, -10 * rows}, {10, -10 * rows}};
        }
        moves[26] = new int[][]{{0, -10}, {0, -20}};
        moves[27] = new int[][]{{0, -15}, {0, -30}};
        moves[29] = new int[][]{{0, -10}, {5, -20}, {10, -30}};
        moves[30] = new int[][]{{-5, 10}, {-10, 30}};
        for (int a = 0; a < 85; a++) {
            int[][] steps = new int[moves[a] != null ? moves[a].length : frameCounts[a]][];
            for (int f = 0; f < steps.length; f++) {
                steps[f] = moves[a] != null ? new int[]{2, moves[a][f][0], moves[a][f][1]} : new int[]{a == 63 ? 1 : 2, 0, 0};
            }
            sheet.anim(steps);
        }
        return sheet;
    }

    static final String[] SET0 = {"", "Play", "Options", "Best Scores", "Help", "About", "Exit", "Select Level", "Continue",
            "Sound: On", "Sound: Off", "Vibration: On", "Vibration: Off", "Hints: On", "Hints: Off", "Movement", "Combat",
            "Instructions", "", "Resume", "Restart", "Quit", "Exit game?", "Yes", "No", "Enable sound?", "Yes", "No", "Back",
            "Select", "", "Next", "Skip", "Menu", "Retry", "", "Buy"};

    static final String[] SET1 = {"Select Level", "Level 1", "Level 2", "Level 3", "Level 4", "Level 5", "Level 6", "Level 7",
            "Level 8", "Locked", "Story 1\npage 1 of 2", "Story 1\npage 2 of 2", "Story 2\npage 1 of 3", "Story 2\npage 2 of 3",
            "Story 2\npage 3 of 3", "Story 3\npage 1 of 2", "Story 3\npage 2 of 2", "Story 4\npage 1 of 4", "Story 4\npage 2 of 4",
            "Story 4\npage 3 of 4", "Story 4\npage 4 of 4", "Ending\npage 1 of 3", "Ending\npage 2 of 3", "Ending\npage 3 of 3",
            "", "", "Level Complete", "Level", "Bonus x", "Kills x", "Time ", "s", "Deaths x", "Total", "New Best!", "", "",
            "Loading", "", "", "You died", "Arrows or 2 4 6 8\nmove and climb", "5 or Fire attacks\nand uses things",
            "Right soft key\npauses the game", "Help page 4", "Help page 5", "Help page 6", "Run:\nhold left or right",
            "Sprint:\nkeep running", "Jump:\npress up", "Crawl:\ndown, then walk", "Climb:\nup at a ledge",
            "Hang:\nfall by a ledge", "Rope:\nup at a rope", "", "Spin!", "Throw!", "Slash!", "Finisher!", "Wall Grab!",
            "Sand Storm\nattack combo", "Blade Dervish\nspin attack", "Heart Render\nthrow", "Crescent Moon\nslash",
            "Banish\nfinisher", "Wall Dance\nwall grab", "Not learned yet", "New skill!", "Novice", "Warrior", "Master",
            "About this game", "Keys: arrows,\n5 and soft keys", "Best score\nper level", "Skills unlock\nafter levels",
            "Thanks for\nplaying", "Press any key", "Splash page 1", "Splash page 2", "Splash page 3", "Splash page 4",
            "Full version\navailable"};

    /** Set 3 of each level: 0 the opening hint, 1 the banner by the enemy, 2 the ending hint. */
    static final String[] SET3 = {"Walk right\nto the door", "Press 5 or Fire\nto attack", "Level clear!"};

    /**
     * Sets 0 and 1 with their offset tables, and set 3 for each level. The Chinese-locale file has
     * the same labels in the system-font conventions: backslash-n line breaks, and a '*' before the
     * level names, which keeps them in the bitmap font. Splash page 4 is always drawn with the
     * bitmap font, so it keeps its real line break.
     */
    static List<byte[]> strings(boolean cs) {
        List<byte[]> entries = new ArrayList<byte[]>();
        for (String[] set : new String[][]{SET0, SET1}) {
            Bytes text = new Bytes();
            Bytes ends = new Bytes().u16(set.length);
            for (int id = 0; id < set.length; id++) {
                String s = set[id];
                if (cs && set == SET1 && id != 80) {
                    s = (id >= 1 && id <= 8 ? "*" : "") + s.replace("\n", "\\n");
                }
                text.add(s.getBytes()).u8(0);
                ends.u16(text.size());
            }
            entries.add(text.toByteArray());
            entries.add(ends.toByteArray());
        }
        for (int level = 0; level < 9; level++) {
            Bytes text = new Bytes();
            for (String s : SET3) {
                text.add((cs ? s.replace("\n", "\\n") : s).getBytes()).u8(0);
            }
            entries.add(text.toByteArray());
            entries.add(new byte[0]);
        }
        entries.remove(entries.size() - 1);
        return entries;
    }

    /** A spawn record: a value count, then the values. */
    static void record(Bytes spawns, int... values) {
        spawns.u8(values.length);
        for (int v : values) {
            spawns.u16(v);
        }
    }

    /** A script section: its length, then its commands. */
    static void section(Bytes script, int... commands) {
        script.u16(commands.length);
        for (int c : commands) {
            script.u8(c);
        }
    }

    /** Script commands: create the stand-in in slot 0 at map x, standing on the floor, moving at each animation's end. */
    static int[] standIn(int x, int floor) {
        return new int[]{21, 0, 0, 0, x, x >> 8, floor * 10 + 4, 0, 0, 23, 0, 0, 0, 0, 8};
    }

    /** Script command: point the camera at the bottom of the map, with map x 40 pixels from the left. */
    static int[] pan(int x) {
        x = Math.max(0, x - 40);
        return new int[]{11, x, x >> 8, 21, 0, 0};
    }

    static int[] join(int[]... parts) {
        int length = 0;
        for (int[] part : parts) {
            length += part.length;
        }
        int[] all = new int[length];
        int pos = 0;
        for (int[] part : parts) {
            System.arraycopy(part, 0, all, pos, part.length);
            pos += part.length;
        }
        return all;
    }

    /**
     * /m and /lm: two map layers per level; /l: layout A, layout B, the cutscene script and the
     * spawn table of each of the 9 levels. Levels 0-7 are 15 rows high, with five rows of ground, the
     * player's spawn on the left and the exit door on the right; level 8 is the tutorial stage.
     */
    static void writeLevels() throws IOException {
        List<byte[]> mapA = new ArrayList<byte[]>();
        List<byte[]> mapB = new ArrayList<byte[]>();
        List<byte[]> layouts = new ArrayList<byte[]>();
        List<byte[]> layoutsB = new ArrayList<byte[]>();
        List<byte[]> scripts = new ArrayList<byte[]>();
        List<byte[]> spawnTables = new ArrayList<byte[]>();
        for (int level = 0; level < 9; level++) {
            int width = level == 0 ? 32 : level == 8 ? 14 : 24;
            int spawn = level == 0 ? 5 : 3;
            // The top row of the ground: the floor of level 8's tutorial stage is lower.
            int floor = level == 8 ? 13 : 10;
            int exit = width - 3;
            byte[] cells = new byte[width * 15];
            for (int col = 0; col < width; col++) {
                for (int row = 0; row < 15; row++) {
                    int tile = row >= floor ? 1 : 0;
                    // Level 0 has a pit behind the start and a block to climb; the door is the exit.
                    if (level == 0 && col < 3) {
                        tile = 0;
                    }
                    if (level == 0 && col == 12 && row == floor - 1) {
                        tile = 1;
                    }
                    if (level != 8 && row >= floor - 4 && row < floor && col >= exit && col < exit + 2) {
                        tile = 2;
                    }
                    cells[col + row * width] = (byte) tile;
                }
            }
            mapA.add(cells);
            mapB.add(new byte[width * 15]);
            layouts.add(new Bytes().u8(width).u8(15).u8(3).u16(0).u16(1).u16(2).toByteArray());
            layoutsB.add(new Bytes().u8(width).u8(15).u8(1).u16(0).toByteArray());

            Bytes script = new Bytes();
            Bytes spawns = new Bytes();
            int[] opening = join(pan(spawn * 10), standIn(spawn * 10, floor), new int[]{43, 3, 0, 42, 24});
            int[] ending = join(pan(exit * 10), standIn(exit * 10, floor), new int[]{43, 3, 2, 42, 20, 43, 255, 0});
            // Skipping section 0 of levels 1, 3 and 7, or section 2 of level 4, ends the level, so
            // there those sections are the ending and the opening comes after them.
            int openingSection = 0;
            int exitEvent = 255;
            if (level == 1 || level == 3 || level == 7) {
                script.u8(2);
                section(script, ending);
                section(script, opening);
                openingSection = 1;
                exitEvent = 400;
            } else if (level == 4) {
                script.u8(3);
                section(script, opening);
                section(script, 42, 1);
                section(script, ending);
                exitEvent = 402;
            } else if (level == 8) {
                // One tutorial page a section: the stand-in runs in, then plays the page's moves.
                int[][] moves = {{4, 4}, {6, 6, 84}, {15, 16}, {8, 12, 14}, {23}, {28, 29}, {32, 33, 34}, {49, 54, 55},
                        {61}, {62}, {80}, {81}, {66, 67}};
                script.u8(13);
                for (int[] page : moves) {
                    int[] commands = join(standIn(20, floor), new int[]{26, 0, 4, 42, 12});
                    for (int move : page) {
                        commands = join(commands, new int[]{26, 0, move, 41, 0});
                    }
                    section(script, join(commands, new int[]{42, 12}));
                }
            } else {
                script.u8(1);
                section(script, opening);
            }
            scripts.add(script.toByteArray());

            record(spawns, 0, spawn * 10, floor * 10 - 10, 0);
            if (level != 8) {
                // A one-shot zone at the start plays the opening; the door zone ends the level.
                record(spawns, 11, spawn * 10 - 10, floor * 10 - 40, 30, 40, 400 + openingSection, 0, 1);
                record(spawns, 11, exit * 10, floor * 10 - 40, 20, 40, exitEvent, 0, 1);
            }
            if (level == 0) {
                // A checkpoint, a healing pickup, a hint banner and one enemy that patrols.
                record(spawns, 12, 80, 60, 10, 40, 80, 90, 4, 0);
                record(spawns, 16, 100, 100, 0);
                record(spawns, 13, 140, 60, 0, 0, 20, 40, -1, 1);
                record(spawns, 1, 210, 90, 180, 250, 20, 20, 1, 0, 0, 20, 2030);
            }
            spawnTables.add(spawns.toByteArray());
        }
        write("/m", mapA);
        write("/lm", mapB);
        List<byte[]> l = new ArrayList<byte[]>(layouts);
        l.addAll(layoutsB);
        l.addAll(scripts);
        l.addAll(spawnTables);
        write("/l", l);

        // /0: the tile pixels (sky, ground, door); /1: one shade pattern that keeps the base colours.
        Sheet tiles = new Sheet(1);
        tiles.palettes[0] = new int[]{0, 0xFF102040, 0xFF8B5A2B, 0xFFC8A000};
        for (int t = 0; t < 3; t++) {
            tiles.box(10, 10, t + 1);
        }
        List<byte[]> zero = new ArrayList<byte[]>();
        zero.add(tiles.bytes());
        write("/0", zero);
        Sheet shades = new Sheet(1);
        shades.palettes[0] = new int[]{0xFF000000};
        shades.box(10, 10, 0);
        List<byte[]> one = new ArrayList<byte[]>();
        one.add(shades.bytes());
        write("/1", one);
    }
}
