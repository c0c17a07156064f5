import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs cMIDlet headless in MicroEmulator, in this JVM, with the README's device and MIDlet
 * properties, and drives it as a user does: device key codes in, the game's own statics out. The
 * game's classes are loaded by the emulator's MIDlet class loader, so they are read by reflection.
 */
final class Emu {
    static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, FIRE = -20, SOFT1 = -21, SOFT2 = -22;
    /** The loader of the running game's classes; it stays readable after the MIDlet has ended. */
    static ClassLoader loader;
    static DisplayAccess display;

    static void start(String... extraArgs) {
        List<String> args = new ArrayList<String>(Arrays.asList("--logCallLocation", "false", "--device", "device/device.xml"));
        args.addAll(Arrays.asList(extraArgs));
        args.addAll(Arrays.asList("cMIDlet", "--propertiesjad", new File("stubs/app.jad").getAbsolutePath()));
        Headless.main(args.toArray(new String[0]));
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Class<?> game(String name) throws ClassNotFoundException {
        return Class.forName(name, true, loader);
    }

    static Field field(String cls, String name) throws ReflectiveOperationException {
        Field f = game(cls).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String cls, String name) {
        try {
            return field(cls, name).get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int num(String cls, String name) {
        return ((Number) get(cls, name)).intValue();
    }

    static int state() {
        return num("GameScreen", "gameState");
    }

    static int menu() {
        return num("GameScreen", "menuId");
    }

    /** A field of an object the game holds, such as the player's health. */
    static Object member(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int player(String name) {
        return ((Number) member(get("GameScreen", "player"), name)).intValue();
    }

    static boolean flag(String cls, String name) {
        return (Boolean) get(cls, name);
    }

    static Object call(String cls, String name, Object... args) {
        try {
            for (Method m : game(cls).getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                }
            }
            throw new AssertionError("no method " + name);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static String label(int set, int id) {
        return (String) call("GameScreen", "readString", set, id);
    }

    static void waitUntil(String what, BooleanSupplier condition) {
        waitUntil(what, 20000, condition);
    }

    static void waitUntil(String what, long timeout, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeout;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (gameState " + state() + ", menuId " + menu() + ")");
            }
            sleep(20);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** A copy of what the phone's screen shows now. */
    static BufferedImage screen() {
        J2SEMutableImage image = (J2SEMutableImage) DeviceImpl.getEmulatorContext().getDisplayComponent().getDisplayImage();
        BufferedImage copy = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(image.getImage(), 0, 0, null);
        return copy;
    }

    /** Presses a key once the game takes input again, holds it until a frame has seen it, then gives it a few frames. */
    static void key(int code) {
        press(code);
        waitUntil("a frame to see the key", () -> num("GameScreen", "heldFlags") != 0 || num("GameScreen", "keyState") == 0);
        release(code);
    }

    /** Presses a key once the game takes input and a frame has seen the last key let go. */
    static void press(int code) {
        waitUntil("input", () -> num("GameScreen", "inputCooldown") == 0 && num("GameScreen", "heldFlags") == 0);
        display.keyPressed(code);
    }

    static void release(int code) {
        display.keyReleased(code);
        sleep(250);
    }

    /** Holds a key until the condition holds. */
    static void holdUntil(int code, String what, BooleanSupplier condition) {
        press(code);
        try {
            waitUntil(what, condition);
        } finally {
            release(code);
        }
    }

    /** From the start: the sound prompt (Yes or No), the title, then any key opens the main menu. */
    static void toMainMenu(boolean sound) {
        waitUntil("the sound prompt", 30000, () -> state() == 6 && menu() == 7);
        if (!sound) {
            key(DOWN);
        }
        key(FIRE);
        waitUntil("the title", () -> state() == 5);
        key(FIRE);
        waitUntil("the main menu", () -> state() == 6 && menu() == 1);
    }

    /** Moves the menu cursor down to the given item and selects it with fire. */
    static void choose(int cursor) {
        for (int i = 0; num("GameScreen", "menuCursor") != cursor; i++) {
            if (i == 9) {
                throw new AssertionError("the cursor does not reach item " + cursor + " (gameState " + state() + ", menuId " + menu() + ")");
            }
            key(DOWN);
        }
        key(FIRE);
    }

    static Object sprite(int kind) {
        Object[] sprites = (Object[]) get("GameScreen", "sprites");
        for (int i = 0; i < num("GameScreen", "spriteCount"); i++) {
            if (((Number) member(sprites[i], "kind")).intValue() == kind) {
                return sprites[i];
            }
        }
        return null;
    }

    static Object enemy() {
        return sprite(458754);
    }

    static boolean playing() {
        return state() == 16 && !flag("GameScreen", "scripting");
    }

    /**
     * Goes to the enemy, running and jumping or climbing in turn, and attacks it face on until it dies,
     * retrying after a death; tells whether it was seen hurt or knocked down (state 4) first.
     */
    static boolean defeatEnemy() {
        int maxHealth = ((Number) member(enemy(), "health")).intValue();
        boolean hit = false;
        long end = System.currentTimeMillis() + 90000;
        while (num("GameScreen", "enemyCount") > 0) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the enemy is still alive");
            }
            if (num("GameScreen", "levelOutcome") == 1) {
                key(SOFT2);
                continue;
            }
            Object enemy = enemy();
            if (enemy != null) {
                hit |= ((Number) member(enemy, "health")).intValue() < maxHealth || ((Number) member(enemy, "state")).intValue() == 4;
                int x = ((Number) member(enemy, "posX")).intValue();
                int toward = x > player("posX") ? RIGHT : LEFT;
                boolean facing = (player("flags") & 1) == (toward == RIGHT ? 0 : 1);
                if (Math.abs(x - player("posX")) < 12800) {
                    key(facing ? FIRE : toward);
                } else {
                    key(System.currentTimeMillis() / 1000 % 2 == 0 ? toward : UP);
                }
            }
        }
        return hit;
    }
}
