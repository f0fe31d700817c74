package jdev;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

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
        titleMenu(canvas);
        return canvas;
    }

    /** The colour of a pixel on the emulator's screen. */
    static int shown(int x, int y) {
        Image screen = ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage();
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, x, y, 1, 1);
        return pixel[0] & 0xFFFFFF;
    }

    static void titleMenu(MainCanvas canvas) throws Exception {
        waitFor("the title menu", () -> screen(canvas) == 100 && get(canvas, "choices") != null);
    }

    static int state(MainCanvas canvas) throws Exception {
        return board(canvas).statField(0, 0, false);
    }

    /** Waits for the player's turn to stand idle on the map, tapping -8 to hurry messages on. */
    static void toPlayerTurn(MainCanvas canvas) throws Exception {
        waitFor("the player's turn", () -> {
            if (state(canvas) == 4 && get(canvas, "visibleLines") == null && !board(canvas).isPlaying())
                return true;
            press(canvas, -8);
            return false;
        });
    }

    /** From the title menu, its first entry: a new game, up to the player's first turn. */
    static BattleBoard newGame(MainCanvas canvas) throws Exception {
        press(canvas, -5);
        waitFor("the stage opening", () -> state(canvas) == 15);
        toPlayerTurn(canvas);
        return board(canvas);
    }

    /** Puts a unit on a cell at once. */
    static void place(BattleBoard board, Unit u, int col, int row) {
        u.stats[0] = u.stats[2] = col;
        u.stats[1] = u.stats[3] = row;
        board.centerOn(col, row, u.position);
    }

    static Unit unit(BattleBoard board, int side, int n) {
        for (int i = 0; i < board.units.size(); i++) {
            Unit u = (Unit) board.units.elementAt(i);
            if (u.stats[43] == side && n-- == 0)
                return u;
        }
        return null;
    }

    /** Keeps the first unit of each side and drops the rest. */
    static void thinOut(BattleBoard board) {
        keep(board, unit(board, 0, 0), unit(board, 1, 0));
    }

    /** Leaves only these units on the map. */
    static void keep(BattleBoard board, Unit... units) {
        board.units.removeAllElements();
        board.deferred.removeAllElements();
        for (Unit u : units) {
            board.units.addElement(u);
            board.registerEntity(u);
        }
        board.registerEntity(board.player);
    }

    /** The unit attacks the one enemy in its range without moving. */
    static void attackInPlace(MainCanvas canvas, Unit u) throws Exception {
        BattleBoard board = board(canvas);
        cursorTo(board, u.stats[0], u.stats[1]);
        press(canvas, -5);
        press(canvas, -5);
        waitFor("the command menu", () -> board.mode == 2 && get(canvas, "choices") != null);
        press(canvas, -5);
        waitFor("the enemy picked", () -> board.targets.size() == 1);
        press(canvas, -5);
        waitFor("the attack done", () -> u.stats[14] == 3);
    }

    static void cursorTo(BattleBoard board, int col, int row) {
        board.player.stats[0] = col;
        board.player.stats[1] = row;
    }
}
