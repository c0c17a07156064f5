/*
 * Runs the menu jobs in one emulator session, started once and taken in the order set by @Order.
 * Each test begins at the main menu and returns to it, so the next test can start there. State
 * carries over between tests: the sound setting turned off in the options test is what the exit
 * test finds saved. Menu positions are read from GameScreen fields, labels come through its
 * getMenuLabel method, and the saved settings come from the POPWW record store.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.microemu.MIDletBridge;

/** The menu jobs, each from the main menu and back to it. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MenuTest {
    @BeforeAll
    static void start() {
        Emu.start();
    }

    static int cursor() {
        return Emu.num("GameScreen", "menuCursor");
    }

    static String label(int id) {
        return (String) Emu.call("GameScreen", "getMenuLabel", id);
    }

    /**
     * Opens the store without creating it, so it throws if the game has not saved yet, and returns
     * the first enumerated record. As the options test shows, byte 0 holds the sound setting and
     * byte 1 the hints setting.
     */
    static byte[] settings() throws Exception {
        RecordStore store = RecordStore.openRecordStore("POPWW", false);
        byte[] record = store.enumerateRecords(null, null, false).nextRecord();
        store.closeRecordStore();
        return record;
    }

    @Test
    @Order(1)
    void yesToSoundPlaysTrackZeroThenTheTitleOpensTheMenu() {
        // The longer timeout covers the emulator's startup before the first prompt.
        Emu.waitUntil("the sound prompt", 30000, () -> Emu.state() == 6 && Emu.menu() == 7);
        // Item 1, Yes, is preselected, so fire answers yes.
        assertEquals(1, cursor());
        Emu.key(Emu.FIRE);
        Emu.waitUntil("the title", () -> Emu.state() == 5);
        assertTrue(Emu.flag("GameScreen", "soundOn"));
        assertEquals(0, Emu.num("GameScreen", "currentTrack"));
        // Soft key 1 leaves the title screen just as fire does.
        Emu.key(Emu.SOFT1);
        Emu.waitUntil("the main menu", () -> Emu.state() == 6 && Emu.menu() == 1);
    }

    @Test
    @Order(2)
    void theCursorWrapsSkipsLockedItemsAndTheSoftKeysSelectAndGoBack() {
        // Up from the first item wraps to the last one, item 6.
        Emu.key(Emu.UP);
        assertEquals(6, cursor());
        Emu.key(Emu.DOWN);
        assertEquals(1, cursor());
        // Soft key 2 selects the highlighted item, the same as fire.
        Emu.key(Emu.SOFT2);
        Emu.waitUntil("the play menu", () -> Emu.menu() == 2);
        assertEquals(2, cursor(), "Continue is locked");
        // Up does not move the cursor, because the only item above, Continue, is locked and
        // skipped.
        Emu.key(Emu.UP);
        assertEquals(2, cursor());
        Emu.key(Emu.SOFT1);
        Emu.waitUntil("the main menu", () -> Emu.menu() == 1);
        assertEquals(1, cursor());
    }

    @Test
    @Order(3)
    void optionsToggleSoundAndHintsAndSaveThem() throws Exception {
        Emu.choose(2);
        Emu.waitUntil("the options", () -> Emu.menu() == 3);
        assertEquals("Sound: On", label(9));
        Emu.key(Emu.FIRE);
        assertEquals("Sound: Off", label(9));
        assertEquals(0, settings()[0]);
        Emu.choose(2);
        assertEquals("Hints: Off", label(13));
        assertEquals(0, settings()[1]);
        Emu.key(Emu.FIRE);
        assertEquals("Hints: On", label(13));
        // Reading the store right after each toggle shows that the change is written at once, not
        // only when the menu is left.
        assertEquals(1, settings()[1]);
        Emu.key(Emu.SOFT1);
        Emu.waitUntil("the main menu", () -> Emu.menu() == 1);
    }

    @Test
    @Order(4)
    void bestScoresListEightLevelsWithTheirRanks() {
        Emu.choose(3);
        Emu.waitUntil("the best scores", () -> Emu.state() == 7);
        // Gives the screen time to paint before it is copied.
        Emu.sleep(300);
        BufferedImage screen = Emu.screen();
        for (int row = 0; row < 8; row++) {
            // Each of the 8 rows starts at listTop plus rowHeight per row. For example, with
            // listTop 40 and rowHeight 12, row 3 is checked from y 76 to 82.
            int y = Emu.num("GameScreen", "listTop") + row * Emu.num("GameScreen", "rowHeight");
            assertTrue(hasText(screen, 2, 30, y) && hasText(screen, 50, 66, y) && hasText(screen, 85, 116, y), "row " + row);
        }
        assertEquals("Novice", Emu.label(1, 68));
        Emu.key(Emu.SOFT1);
        Emu.waitUntil("the main menu", () -> Emu.state() == 6 && Emu.menu() == 1);
    }

    /**
     * Tells whether any pure white pixel lies in columns from left up to but not including right,
     * within the 7 rows starting at top. Alpha is masked off, and the scan stops at the first
     * match.
     */
    static boolean hasText(BufferedImage screen, int left, int right, int top) {
        for (int x = left; x < right; x++) {
            for (int y = top; y < top + 7; y++) {
                if ((screen.getRGB(x, y) & 0xFFFFFF) == 0xFFFFFF) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    @Order(5)
    void instructionPagesTurnBothWaysAndWrap() {
        Emu.choose(4);
        Emu.waitUntil("the help menu", () -> Emu.menu() == 4);
        Emu.choose(3);
        Emu.waitUntil("the instructions", () -> Emu.state() == 9);
        assertEquals(0, Emu.num("GameScreen", "pageIndex"));
        // There are pages 0 to 2, so left from page 0 wraps to 2, and two rights from 2 go through
        // 0 to 1.
        assertEquals(2, Emu.num("GameScreen", "rangeEnd"));
        Emu.key(Emu.LEFT);
        assertEquals(2, Emu.num("GameScreen", "pageIndex"));
        Emu.key(Emu.RIGHT);
        Emu.key(Emu.RIGHT);
        assertEquals(1, Emu.num("GameScreen", "pageIndex"));
        Emu.key(Emu.SOFT1);
        Emu.waitUntil("the help menu", () -> Emu.state() == 6 && Emu.menu() == 4);
        Emu.key(Emu.SOFT1);
        Emu.waitUntil("the main menu", () -> Emu.menu() == 1);
    }

    @Test
    @Order(6)
    void aboutShowsTheVersionAndReturnsPastTheLastPage() {
        Emu.choose(5);
        Emu.waitUntil("the about pages", () -> Emu.state() == 10);
        assertEquals("1.0.0", MIDletBridge.getCurrentMIDlet().getAppProperty("MIDlet-Version"));
        // Soft key 2 turns forward through pages 1 to 4 and soft key 1 turns back to 3. Two more
        // presses then reach 4 and go past the last page to the main menu.
        for (int page = 1; page <= 4; page++) {
            Emu.key(Emu.SOFT2);
            assertEquals(page, Emu.num("GameScreen", "pageIndex"));
        }
        Emu.key(Emu.SOFT1);
        assertEquals(3, Emu.num("GameScreen", "pageIndex"));
        Emu.key(Emu.SOFT2);
        Emu.key(Emu.SOFT2);
        Emu.waitUntil("the main menu", () -> Emu.state() == 6 && Emu.menu() == 1);
    }

    @Test
    @Order(7)
    void pauseAppStopsRenderingAndStartAppResumesIt() throws Exception {
        int cursor = cursor();
        // Keys are sent straight to the display here, because Emu.key waits for a frame to see the
        // key and no frame runs while paused.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertTrue(Emu.flag("GameScreen", "renderPaused"));
        Emu.display.keyPressed(Emu.UP);
        Emu.display.keyReleased(Emu.UP);
        Emu.sleep(500);
        assertEquals(cursor, cursor(), "no frame ran while paused");
        MIDletBridge.getMIDletAccess().startApp();
        // The up key sent while paused must take effect once frames run again, moving the cursor
        // up one item.
        Emu.waitUntil("the frames to run again", () -> cursor() == cursor - 1);
        assertFalse(Emu.flag("GameScreen", "renderPaused"));
    }

    @Test
    @Order(8)
    void exitAsksThenNoReturnsAndYesSavesAndEndsTheMIDlet() throws Exception {
        Emu.choose(6);
        Emu.waitUntil("the exit question", () -> Emu.menu() == 6);
        // The exit question opens on item 2, so fire on it returns to the main menu without ending
        // the MIDlet.
        assertEquals(2, cursor());
        Emu.key(Emu.FIRE);
        Emu.waitUntil("the main menu", () -> Emu.menu() == 1);
        // Kept so the test can tell when the emulator no longer reports this MIDlet as current.
        Object midlet = MIDletBridge.getCurrentMIDlet();
        Emu.choose(6);
        Emu.waitUntil("the exit question", () -> Emu.menu() == 6);
        Emu.choose(1);
        Emu.waitUntil("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        // The game's statics stay readable after the MIDlet has ended, through the class loader
        // that Emu kept.
        assertEquals(0, Emu.state());
        // Sound was turned off in the options test and is still 0 after the exit path.
        assertEquals(0, settings()[0], "the sound setting was saved");
    }
}
