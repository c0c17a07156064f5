import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Locale;

import org.junit.jupiter.api.Test;

class ChineseLocaleTest {
    @Test
    void aChineseLocaleShowsTheExtraSplashPageAndPlaysALevelToItsResults() {
        Locale.setDefault(Locale.CHINA);
        Emu.start();
        Emu.waitUntil("the extra splash page", () -> Emu.state() == 2 && Emu.num("GameScreen", "pageIndex") == 1);
        assertTrue(Emu.flag("GameScreen", "chinese"), "text goes through the system font");
        assertEquals(16, Emu.num("GameScreen", "rowStep"), "the other layout");
        assertEquals("*Level 1", Emu.label(1, 1), "strings_cs");
        Emu.toMainMenu(false);
        Emu.choose(1);
        Emu.choose(2);
        Emu.waitUntil("the level list", () -> Emu.state() == 12);
        Emu.key(Emu.FIRE);
        Emu.waitUntil("press any key", () -> Emu.state() == 15 && Emu.num("GameScreen", "menuTick") > 3);
        Emu.key(Emu.FIRE);
        Emu.holdUntil(Emu.SOFT2, "the cutscene to end", Emu::playing);
        assertEquals("Walk right\\nto the door", Emu.label(3, 0));
        Emu.defeatEnemy();
        Emu.holdUntil(Emu.RIGHT, "the level to end", () -> Emu.state() == 18);
        Emu.key(Emu.FIRE);
        Emu.key(Emu.FIRE);
        Emu.waitUntil("the results", () -> Emu.state() == 19 && Emu.num("GameScreen", "menuTick") > 0);
        assertTrue(Emu.num("GameScreen", "score") > 0);
    }
}
