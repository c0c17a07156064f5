/*
 * Plays level 1 in one emulator session whose record store is kept in files under a fixed id, each
 * ordered test continuing from where the previous one left the player. The tests follow the level
 * in order: level select, the skipped cutscene, walking and jumping to a checkpoint, a death and
 * retry there, the pickup, a climb, the hint banner, the pause menu, the enemy fight and the exit
 * with its results and skill page. The score from the results is kept in a static field. The last
 * test exits, starts the game again on the same records and checks that progress, score and
 * settings came back.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.microemu.MIDletBridge;

/** Level 1 played from the start to its results, then the program is restarted on its saved records. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PlayTest {
    /**
     * File storage under the id playtest lets the records outlive the MIDlet, so the last test can
     * restart on them.
     */
    static final String[] RMS = {"--rms", "file", "--id", "playtest"};
    static int score;

    @BeforeAll
    static void start() {
        // Removes the files of earlier runs so the game starts with no saved progress.
        deleteTree(new File(System.getProperty("user.home"), ".microemulator/playtest"));
        Emu.start(RMS);
        Emu.toMainMenu(false);
    }

    static void deleteTree(File file) {
        // listFiles gives null for a plain file or a missing path, which ends the recursion.
        // Children are deleted first because a directory can only be removed once it is empty, and
        // the result of each delete is ignored.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    @Test
    @Order(1)
    void selectLevelShowsTheUnlockedLevelAndStartsIt() {
        Emu.choose(1);
        Emu.waitUntil("the play menu", () -> Emu.menu() == 2);
        // Bit 0x10000 of menuTable[2][1] is set while Continue is locked, so the cursor opens on
        // item 2.
        assertNotEquals(0, ((int[][]) Emu.get("GameScreen", "menuTable"))[2][1] & 0x10000, "Continue is locked");
        assertEquals(2, Emu.num("GameScreen", "menuCursor"));
        Emu.key(Emu.FIRE);
        Emu.waitUntil("the level list", () -> Emu.state() == 12);
        Emu.key(Emu.DOWN);
        // Only level 0 is open, so down leaves the selection on it.
        assertEquals(0, Emu.num("GameScreen", "selectedLevel"), "the locked levels can't be chosen");
        Emu.key(Emu.FIRE);
        // Loading may finish before the first poll, so an already loaded level 0 also counts as
        // having passed the bar.
        Emu.waitUntil("the loading bar", () -> Emu.state() == 23 || Emu.num("GameScreen", "loadedLevel") == 0);
        // menuTick above 3 waits a few frames into the prompt before fire is pressed.
        Emu.waitUntil("press any key", () -> Emu.state() == 15 && Emu.num("GameScreen", "menuTick") > 3);
        assertEquals(0, Emu.num("GameScreen", "loadedLevel"));
        assertEquals(32, Emu.num("GameScreen", "mapWidth"));
        Emu.key(Emu.FIRE);
        Emu.waitUntil("play", () -> Emu.state() == 16);
    }

    @Test
    @Order(2)
    void theOpeningCutsceneShowsItsHintAndCanBeSkipped() {
        Emu.waitUntil("the cutscene", () -> Emu.flag("GameScreen", "scripting"));
        assertEquals(0, Emu.num("GameScreen", "hintIndex"));
        // Holding soft key 2 skips the cutscene, and the hint is cleared to -1 once play resumes.
        Emu.holdUntil(Emu.SOFT2, "the cutscene to end", () -> !Emu.flag("GameScreen", "scripting"));
        assertEquals(16, Emu.state());
        assertEquals(-1, Emu.num("GameScreen", "hintIndex"));
    }

    @Test
    @Order(3)
    void thePlayerWalksAndJumpsAndTheCameraFollows() {
        int x = Emu.player("posX");
        int view = Emu.num("GameScreen", "viewX");
        // Walks right until targetX reaches 32768, the checkpoint that the retry below returns to.
        // viewX falls as posX rises, which shows the camera following.
        Emu.holdUntil(Emu.RIGHT, "a checkpoint", () -> Emu.num("GameScreen", "targetX") == 32768);
        assertTrue(Emu.player("posX") > x);
        assertTrue(Emu.num("GameScreen", "viewX") < view);
        Emu.waitUntil("the player to stand", () -> Emu.player("state") == 1);
        int y = Emu.player("posY");
        // Uses press without a release so that up stays held until the jump is seen: state 8 with
        // a posY below the standing value.
        Emu.press(Emu.UP);
        Emu.waitUntil("a jump", () -> Emu.player("state") == 8 && Emu.player("posY") < y);
        Emu.release(Emu.UP);
        // The landing is checked against the exact posY the player had while standing before the
        // jump.
        Emu.waitUntil("the landing", () -> Emu.player("state") == 1 && Emu.player("posY") == y);
    }

    @Test
    @Order(4)
    void deathShowsThePanelAndRetryStartsAtTheCheckpoint() {
        // Holds left until the player falls to death. levelOutcome 1 is the death panel, and soft
        // key 2 on it retries.
        Emu.holdUntil(Emu.LEFT, "the player to fall to death", () -> Emu.num("GameScreen", "levelOutcome") == 1);
        assertEquals(0, Emu.player("health"));
        Emu.key(Emu.SOFT2);
        Emu.waitUntil("the retry", () -> Emu.num("GameScreen", "levelOutcome") == 0);
        assertEquals(1, Emu.num("GameScreen", "deathCount"));
        // The retry puts the player at the checkpoint x of 32768 with health back at 100, and
        // counts one death.
        assertEquals(32768, Emu.player("posX"));
        assertEquals(100, Emu.player("health"));
    }

    @Test
    @Order(5)
    void thePickupIsTakenWhenTouched() {
        // Sprite kind 15 is the pickup and leaves the sprite list once taken. Health stays at 100,
        // where the retry had already set it.
        assertTrue(Emu.sprite(15) != null);
        Emu.holdUntil(Emu.RIGHT, "the pickup to be taken", () -> Emu.sprite(15) == null);
        assertEquals(100, Emu.player("health"));
    }

    @Test
    @Order(6)
    void thePlayerClimbsTheBlockInTheWay() {
        // Walking right stops at x 45056 against the block. Up then starts animation 23 and ends
        // with posY 4096 lower, on top of the block.
        Emu.holdUntil(Emu.RIGHT, "the player to stop at the block", () -> Emu.player("posX") == 45056 && Emu.player("state") == 1);
        int y = Emu.player("posY");
        Emu.key(Emu.UP);
        Emu.waitUntil("the climb", () -> Emu.player("anim") == 23);
        Emu.waitUntil("the player on the block", () -> Emu.player("posY") == y - 4096);
    }

    @Test
    @Order(7)
    void theHintBannerShowsInItsZone() {
        Emu.holdUntil(Emu.RIGHT, "the banner", () -> Emu.num("GameScreen", "bannerValue") == 1);
        assertEquals("Press 5 or Fire\nto attack", Emu.label(3, 1));
    }

    @Test
    @Order(8)
    void thePauseMenuResumesOpensOptionsAndHelpAndRestarts() {
        // Pause menu items by cursor: 1 resumes, 2 opens options, 3 opens the instructions, 4
        // restarts, and 5 and 6 are used later to quit and exit. Options and instructions return
        // to this menu with soft key 1.
        Emu.key(Emu.SOFT2);
        Emu.waitUntil("the pause menu", () -> Emu.state() == 17 && Emu.menu() == 5);
        Emu.choose(1);
        Emu.waitUntil("play", () -> Emu.state() == 16);
        Emu.key(Emu.SOFT2);
        Emu.waitUntil("the pause menu", () -> Emu.menu() == 5);
        Emu.choose(2);
        Emu.waitUntil("options", () -> Emu.menu() == 3);
        Emu.key(Emu.SOFT1);
        Emu.waitUntil("the pause menu", () -> Emu.menu() == 5);
        Emu.choose(3);
        Emu.waitUntil("the instructions", () -> Emu.state() == 9);
        Emu.key(Emu.SOFT1);
        Emu.waitUntil("the pause menu", () -> Emu.state() == 17 && Emu.menu() == 5);
        Emu.choose(4);
        // Restart clears deathCount and puts the player at the level's start x of 20480 instead of
        // at the checkpoint.
        Emu.waitUntil("the restart", () -> Emu.state() == 16);
        assertEquals(0, Emu.num("GameScreen", "deathCount"));
        assertEquals(20480, Emu.player("posX"), "back at the start, not at the checkpoint");
    }

    @Test
    @Order(9)
    void hidingTheCanvasOpensThePauseMenu() {
        Emu.waitUntil("play", Emu::playing);
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        Object canvas = Emu.display.getCurrent();
        // Showing another Displayable hides the game canvas, and the game answers by pausing. The
        // canvas is shown again before play is resumed.
        display.setCurrent(new Form("call"));
        Emu.waitUntil("the pause menu", () -> Emu.state() == 17 && Emu.menu() == 5);
        display.setCurrent((javax.microedition.lcdui.Displayable) canvas);
        Emu.choose(1);
        Emu.waitUntil("play", () -> Emu.state() == 16);
    }

    @Test
    @Order(10)
    void theEnemyTakesDamageAndDiesAndTheKillIsCounted() {
        // The enemy must be seen hurt or knocked down before it dies, and then exactly one kill is
        // counted.
        assertTrue(Emu.defeatEnemy(), "the enemy was hurt or knocked down before it died");
        assertEquals(1, Emu.num("GameScreen", "killCount"));
    }

    @Test
    @Order(11)
    void theExitEndsTheLevelWithStoryResultsAndTheSkillPage() throws Exception {
        // Holding right until play ends reaches the exit, and two fire keys pass the story page to
        // the results.
        Emu.holdUntil(Emu.RIGHT, "the level to end", () -> Emu.state() != 16);
        Emu.waitUntil("the story page", () -> Emu.state() == 18);
        Emu.key(Emu.FIRE);
        Emu.key(Emu.FIRE);
        Emu.waitUntil("the results", () -> Emu.state() == 19 && Emu.num("GameScreen", "menuTick") > 0);
        // Worked example: with 0 bonuses, 1 kill, 3000 elapsed ticks and 0 deaths, 1000 + 0 + 100
        // - 300 - 0 gives 800, and a negative total is clamped to 0. deathCount is 0 here because
        // the restart cleared it.
        int expected = 1000 + 50 * Emu.num("GameScreen", "bonusCount") + 100 * Emu.num("GameScreen", "killCount")
                - Emu.num("GameScreen", "elapsedTicks") / 10 - 500 * Emu.num("GameScreen", "deathCount");
        score = Emu.num("GameScreen", "score");
        assertEquals(Math.max(0, expected), score);
        // The best score and the unlocked level are already in memory on the results screen. Fire
        // then leaves that screen, and the saved record is read.
        assertEquals(score, ((int[]) Emu.get("GameScreen", "bestScores"))[0]);
        assertEquals(2, Emu.num("GameScreen", "unlockedLevel"));

        Emu.key(Emu.FIRE);
        RecordStore store = RecordStore.openRecordStore("POPWW", false);
        byte[] record = store.enumerateRecords(null, null, false).nextRecord();
        store.closeRecordStore();
        assertEquals(2, record[7], "level 2 unlocked");
        // Bytes 9 to 11 hold the score with the low byte first, each byte masked to undo sign
        // extension. For example, 800 is 0x320 and is stored as 0x20, 0x03, 0x00.
        assertEquals(score, record[9] & 0xff | (record[10] & 0xff) << 8 | (record[11] & 0xff) << 16);
        // After the results, the new skill's page loads, and fire opens it as a scripted page
        // whose range is only page 8. Soft key 2 then moves on to loaded level 1.
        Emu.waitUntil("the skill page to load", () -> Emu.state() == 24 && Emu.flag("GameScreen", "introActive"));
        Emu.key(Emu.FIRE);
        Emu.waitUntil("the new skill's page", () -> Emu.state() == 8 && Emu.flag("GameScreen", "scripting"));
        assertEquals(8, Emu.num("GameScreen", "rangeStart"));
        assertEquals(8, Emu.num("GameScreen", "rangeEnd"));
        assertTrue(Emu.flag("GameScreen", "menuOk"), "the skill is learned");
        Emu.key(Emu.SOFT2);
        Emu.waitUntil("the next level", () -> Emu.state() == 15 && Emu.num("GameScreen", "menuTick") > 3);
        assertEquals(1, Emu.num("GameScreen", "loadedLevel"));
        Emu.key(Emu.FIRE);
        Emu.waitUntil("play", () -> Emu.state() == 16);
    }

    @Test
    @Order(12)
    void quitReturnsToTheMenuAndContinueStartsAtTheLevelReached() {
        Emu.waitUntil("play", Emu::playing);
        Emu.key(Emu.SOFT2);
        Emu.waitUntil("the pause menu", () -> Emu.menu() == 5);
        Emu.choose(5);
        Emu.waitUntil("the main menu", () -> Emu.state() == 6 && Emu.menu() == 1);
        Emu.choose(1);
        Emu.waitUntil("the play menu", () -> Emu.menu() == 2);
        // With progress saved, Continue is open and preselected as item 1, and it loads level 1
        // directly.
        assertEquals(0, ((int[][]) Emu.get("GameScreen", "menuTable"))[2][1] & 0x10000, "Continue is open");
        assertEquals(1, Emu.num("GameScreen", "menuCursor"));
        Emu.key(Emu.FIRE);
        Emu.waitUntil("press any key", () -> Emu.state() == 15 && Emu.num("GameScreen", "menuTick") > 3);
        assertEquals(1, Emu.num("GameScreen", "loadedLevel"));
    }

    @Test
    @Order(13)
    void aRestartedProgramKeepsTheUnlockedLevelsScoresAndSettings() {
        // Resumes play, then pause menu item 6 and yes end the game. The wait for the current
        // MIDlet's class loader to change must come before Emu.start replaces Emu.loader.
        Emu.key(Emu.FIRE);
        Emu.waitUntil("play", Emu::playing);
        Emu.key(Emu.SOFT2);
        Emu.choose(6);
        Emu.waitUntil("the exit question", () -> Emu.menu() == 6);
        Emu.choose(1);
        Emu.waitUntil("the game to end", () -> Emu.state() == 0);
        Emu.waitUntil("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet().getClass().getClassLoader() != Emu.loader);

        Emu.start(RMS);
        Emu.waitUntil("the sound prompt", 30000, () -> Emu.state() == 6 && Emu.menu() == 7);
        // The prompt opens on item 2 because the saved setting is sound off, from the No answered
        // when the session started.
        assertEquals(2, Emu.num("GameScreen", "menuCursor"), "the saved choice: sound off");
        assertEquals(2, Emu.num("GameScreen", "unlockedLevel"));
        assertEquals(score, ((int[]) Emu.get("GameScreen", "bestScores"))[0]);
        assertEquals(1, Emu.num("GameScreen", "selectedLevel"));
        // A nonzero unlockMask also came back from the saved records.
        assertFalse(Emu.num("GameScreen", "unlockMask") == 0);
    }
}
