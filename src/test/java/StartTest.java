import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.Test;

class StartTest {
    @Test
    void startsThroughTheSplashToTheMainMenuAndLoadsALevel() {
        Emu.start();
        Emu.waitUntil("the game canvas", () -> Emu.display.getCurrent() instanceof Canvas);
        Emu.toMainMenu(false);
        assertEquals(false, Emu.flag("GameScreen", "soundOn"));
        assertEquals("Play", Emu.label(0, 1));
        Emu.choose(1);
        Emu.choose(2);
        Emu.waitUntil("the level list", () -> Emu.state() == 12);
        Emu.key(Emu.FIRE);
        Emu.waitUntil("press any key", () -> Emu.state() == 15 && Emu.num("GameScreen", "menuTick") > 3);
        assertEquals(0, Emu.num("GameScreen", "loadedLevel"));
        assertTrue(Emu.num("GameScreen", "mapWidth") >= 14);
        Emu.key(Emu.FIRE);
        Emu.waitUntil("play", () -> Emu.state() == 16);
    }
}
