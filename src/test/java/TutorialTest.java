/*
 * Opens the help menu once. It then checks, in order, the Movement pages on the loaded tutorial
 * stage and the Combat pages: each page's scripted demo, how the pages wrap, and which skills show
 * as learned. Both tests return to the help menu so the next test can choose from it.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Help's Movement and Combat pages on the tutorial stage, each with its scripted demo. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TutorialTest {
    @BeforeAll
    static void start() {
        Emu.start();
        Emu.toMainMenu(false);
        Emu.choose(4);
        Emu.waitUntil("the help menu", () -> Emu.menu() == 4);
    }

    static int page() {
        return Emu.num("GameScreen", "pageIndex");
    }

    /**
     * Gives -1 while the first script actor slot is empty, so the wait for a demo keeps failing
     * until an actor exists at a positive x.
     */
    static int actorX() {
        Object actor = ((Object[]) Emu.get("GameScreen", "scriptActors"))[0];
        return actor == null ? -1 : ((Number) Emu.member(actor, "posX")).intValue();
    }

    @Test
    @Order(1)
    void movementPagesPlayTheirOwnDemoAndTurnBothWays() {
        Emu.choose(1);
        Emu.waitUntil("the tutorial stage to load", () -> Emu.state() == 24 && Emu.flag("GameScreen", "introActive"));
        assertEquals(8, Emu.num("GameScreen", "loadedLevel"));
        Emu.key(Emu.FIRE);
        // Each of pages 0 to 6 needs its own script section and an actor that moves before right
        // turns the page. Right on page 6 wraps to page 0.
        for (int page = 0; page <= 6; page++) {
            int shown = page;
            Emu.waitUntil("page " + page + "'s demo", () -> Emu.state() == 8 && page() == shown && Emu.num("GameScreen", "scriptSection") == shown
                    && actorX() > 0);
            int x = actorX();
            Emu.waitUntil("the scripted actor to move", () -> actorX() != x);
            Emu.key(Emu.RIGHT);
        }
        assertEquals(0, page(), "past the last page it wraps to the first");
        Emu.key(Emu.LEFT);
        assertEquals(6, page());
        // The text of page 6 is string 53 of set 1, written as 47 plus the page number.
        assertEquals("Rope:\nup at a rope", Emu.label(1, 47 + 6));
        Emu.key(Emu.SOFT1);
        Emu.waitUntil("the help menu", () -> Emu.state() == 6 && Emu.menu() == 4);
    }

    @Test
    @Order(2)
    void combatPagesShowLearnedSkillsAndHideTheOthers() {
        Emu.choose(2);
        // The combat pages run from page 7 to rangeEnd 12. Waiting for menuTick above 1 lets the
        // page settle before menuOk is read, which tells whether that page's skill is learned.
        Emu.waitUntil("the combat pages", () -> Emu.state() == 8 && page() == 7 && Emu.num("GameScreen", "menuTick") > 1);
        assertEquals(12, Emu.num("GameScreen", "rangeEnd"));
        assertTrue(Emu.flag("GameScreen", "menuOk"), "the first skill is known from the start");
        Emu.key(Emu.RIGHT);
        Emu.waitUntil("page 8", () -> page() == 8 && Emu.num("GameScreen", "menuTick") > 1);
        assertFalse(Emu.flag("GameScreen", "menuOk"), "not learned yet: string 66 instead");
        // Left twice from page 8 goes to page 7 and then wraps to page 12.
        Emu.key(Emu.LEFT);
        Emu.key(Emu.LEFT);
        assertEquals(12, page());
        Emu.key(Emu.SOFT1);
        Emu.waitUntil("the help menu", () -> Emu.state() == 6 && Emu.menu() == 4);
    }
}
