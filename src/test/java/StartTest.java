/*
 * Starts the game, waits for its canvas, answers No at the sound prompt, and checks that the main
 * menu is reached with sound off and its first label.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.Test;

class StartTest {
    @Test
    void startsThroughTheSplashAndTheSoundPromptToTheMainMenu() {
        Emu.start();
        Emu.waitUntil("the game canvas", () -> Emu.display.getCurrent() instanceof Canvas);
        Emu.toMainMenu(false);
        assertEquals(false, Emu.flag("GameScreen", "soundOn"), "No leaves the sound off");
        assertEquals("Play", Emu.label(0, 1));
    }
}
