/*
 * Runs the game under the China locale and checks that it takes the Chinese path: the extra splash
 * page, text drawn through the system font, the other row layout and the Chinese strings. Once the
 * main menu is up, it checks that the game's multiline text drawing puts each line at the left
 * margin. It then plays level 1 from the level list, through its cutscene, enemy and exit, to a
 * positive score. The pixel check draws on the game's paint thread through Display.callSerially
 * and waits for that drawing with a CompletableFuture.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

class ChineseLocaleTest {
    @Test
    void aChineseLocaleShowsTheExtraSplashPageAndPlaysALevelToItsResults() throws Exception {
        // Set before Emu.start, since the checks below expect the game to have chosen its Chinese
        // path while starting.
        Locale.setDefault(Locale.CHINA);
        Emu.start();
        Emu.waitUntil("the extra splash page", () -> Emu.state() == 2 && Emu.num("GameScreen", "pageIndex") == 1);
        assertTrue(Emu.flag("GameScreen", "chinese"), "text goes through the system font");
        assertEquals(16, Emu.num("GameScreen", "rowStep"), "the other layout");
        assertEquals("*Level 1", Emu.label(1, 1), "strings_cs");
        Emu.toMainMenu(false);
        // Runs once the main menu is up, when the game's text font exists. With "A\nB" drawn at
        // the left edge, B lands under A, so any lit pixel right of A's width means a line was
        // drawn away from the left margin.
        assertEquals(0, linesDrawnOutsideTheFirstCharacter("A\nB"), "each line of a text is drawn once, alone");
        Emu.choose(1);
        Emu.choose(2);
        Emu.waitUntil("the level list", () -> Emu.state() == 12);
        Emu.key(Emu.FIRE);
        Emu.waitUntil("press any key", () -> Emu.state() == 15 && Emu.num("GameScreen", "menuTick") > 3);
        Emu.key(Emu.FIRE);
        Emu.holdUntil(Emu.SOFT2, "the cutscene to end", Emu::playing);
        // Expects the two characters backslash and n in this string, not a line break.
        assertEquals("Walk right\\nto the door", Emu.label(3, 0));
        Emu.defeatEnemy();
        Emu.holdUntil(Emu.RIGHT, "the level to end", () -> Emu.state() == 18);
        Emu.key(Emu.FIRE);
        Emu.key(Emu.FIRE);
        Emu.waitUntil("the results", () -> Emu.state() == 19 && Emu.num("GameScreen", "menuTick") > 0);
        assertTrue(Emu.num("GameScreen", "score") > 0);
    }

    /** Draws the text with the game's font on black, on the thread that paints the game, and counts the lit pixels right of its first character. */
    static int linesDrawnOutsideTheFirstCharacter(String text) throws Exception {
        Image image = Image.createImage(64, 64);
        Object font = Emu.get("GameScreen", "textFont");
        Method drawMultiline = font.getClass().getDeclaredMethod("drawMultiline", Graphics.class, String.class, int.class, int.class, int.class);
        drawMultiline.setAccessible(true);
        CompletableFuture<Void> drawn = new CompletableFuture<Void>();
        // callSerially runs the drawing on the thread that paints the game. Any error is passed to
        // the future, and get rethrows it wrapped in an ExecutionException.
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> {
            try {
                Graphics g = image.getGraphics();
                g.setColor(0);
                g.fillRect(0, 0, 64, 64);
                drawMultiline.invoke(font, g, text, 0, 0, Graphics.TOP | Graphics.LEFT);
                drawn.complete(null);
            } catch (Throwable e) {
                drawn.completeExceptionally(e);
            }
        });
        // Throws a TimeoutException if the paint thread has not run the drawing within 10 seconds.
        drawn.get(10, TimeUnit.SECONDS);
        int[] rgb = new int[64 * 64];
        image.getRGB(rgb, 0, 64, 0, 0, 64, 64);
        // The medium plain monospaced system font gives the width of the first character, which
        // bounds the pixels allowed to be lit.
        int width = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).charWidth(text.charAt(0));
        int lit = 0;
        for (int i = 0; i < rgb.length; i++) {
            // i % 64 is the pixel's column, and a column equal to width still counts as inside the
            // first character. Only non-black pixels are counted, with alpha masked off.
            if (i % 64 > width && (rgb[i] & 0xFFFFFF) != 0) {
                lit++;
            }
        }
        return lit;
    }
}
