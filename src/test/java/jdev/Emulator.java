package jdev;

import java.lang.reflect.Field;

import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Starts the game as the README's no-window command does, once per test JVM, and drives it
 * through the canvas's own key handlers.
 */
final class Emulator {
    static MainCanvas start() throws Exception {
        if (CatMID.instance == null)
            Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "jdev.CatMID"});
        waitFor("the canvas", () -> CatMID.instance != null && CatMID.instance.canvas != null);
        return CatMID.instance.canvas;
    }

    /** A tap: released before the game polls it, so that it is delivered exactly once. */
    static void press(MainCanvas canvas, int key) {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
        pause(250);
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            pause(20);
        }
    }

    static Object get(Object owner, String name) throws Exception {
        return field(owner.getClass(), name).get(owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        field(owner.getClass(), name).set(owner, value);
    }

    static Field field(Class type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static int screen(MainCanvas canvas) throws Exception {
        return ((Number) get(canvas, "screenState")).intValue();
    }

    static BattleBoard board(MainCanvas canvas) throws Exception {
        return (BattleBoard) get(canvas, "game");
    }

    /** From the start to the title menu: skips the intro and answers the sound question. */
    static MainCanvas toTitle(int soundAnswer) throws Exception {
        MainCanvas canvas = start();
        while (screen(canvas) == 0) {
            canvas.keyPressed(-5);
            canvas.keyReleased(-5);
            pause(100);
        }
        waitFor("the sound question", () -> get(canvas, "visibleLines") != null);
        press(canvas, soundAnswer);
        waitFor("the press-a-key prompt", () -> (Boolean) get(canvas, "waiting"));
        press(canvas, -5);
        waitFor("the title menu", () -> screen(canvas) == 100 && get(canvas, "choices") != null);
        return canvas;
    }
}
