/*
 * Walks one run of the game through its opening screens in order: intro, sound question, title
 * animation, title menu, about, help and exit. Every test shares the static canvas and runs in
 * name-ascending order, so each one starts where the previous one left the game and depends on the
 * earlier ones having run. State is read by field name through get and screen, keys go in through
 * press, and waitFor polls until the game thread catches up.
 */
package jdev;

import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static jdev.Emulator.*;
import static org.junit.Assert.*;

/**
 * The canvas's own screens, one job after another in a single run of the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    /**
     * Set only by a_; the later tests reuse it as it was left.
     */
    static MainCanvas canvas;

    @Test
    public void a_introCountsDownAndAKeySkipsAhead() throws Exception {
        canvas = start();
        assertEquals(0, screen(canvas));
        byte timer = (Byte) get(canvas, "introTimer");
        // Read right after start, so only a few ticks of the countdown from 10 have passed.
        assertTrue("counts down from 10: " + timer, timer <= 10 && timer > 7);
        canvas.keyPressed(-5);
        canvas.keyReleased(-5);
        // One press and release of -5 moves the timer straight to 7.
        assertEquals(7, ((Byte) get(canvas, "introTimer")).intValue());
        canvas.keyPressed(-5);
        // While -5 is still held, the timer has already dropped to 3 or below.
        assertTrue((Byte) get(canvas, "introTimer") <= 3);
        canvas.keyReleased(-5);
        waitFor("the end of the intro", () -> screen(canvas) == 1);
    }

    @Test
    public void b_soundYesStartsTrackOne() throws Exception {
        // A non-null visibleLines is taken as the sign that the sound question is showing.
        waitFor("the sound question", () -> get(canvas, "visibleLines") != null);
        assertFalse(canvas.soundOn);
        press(canvas, -6);
        waitFor("sound on", () -> canvas.soundOn);
        Player track = (Player) get(canvas, "bgmPlayer1");
        assertEquals(Player.STARTED, track.getState());
    }

    @Test
    public void c_titleAnimationPlaysThenWaitsForAKey() throws Exception {
        waitFor("the press-a-key prompt", () -> (Boolean) get(canvas, "waiting"));
        int frames = ((int[]) ((java.util.Vector) get(canvas, "titleFrames")).elementAt(1)).length;
        // The title animation holds on its last frame: introTimer equals the length of the second
        // titleFrames entry minus one.
        assertEquals(frames - 1, ((Byte) get(canvas, "introTimer")).intValue());
        // Still on screen 1 after 300 ms, so the prompt waits for a key rather than timing out.
        pause(300);
        assertEquals(1, screen(canvas));
        press(canvas, -5);
        titleMenu(canvas);
    }

    @Test
    public void d_titleMenuMovesAndWraps() throws Exception {
        assertEquals(0, canvas.cursor);
        press(canvas, -1);
        // Up from 0 wraps to 4, the last of five entries.
        assertEquals(4, canvas.cursor);
        press(canvas, -2);
        assertEquals(0, canvas.cursor);
        press(canvas, -2);
        assertEquals(1, canvas.cursor);
        press(canvas, -1);
        assertEquals(0, canvas.cursor);
    }

    @Test
    public void e_aboutShowsScrollsAndReturns() throws Exception {
        press(canvas, -2);
        press(canvas, -2);
        // Two downs from 0 put the cursor on 2, which opens screen 3.
        press(canvas, -5);
        waitFor("the about screen", () -> screen(canvas) == 3);
        assertTrue(((String[]) get(canvas, "aboutLines")).length > 8);
        // On this screen down moves cursor to 1.
        press(canvas, -2);
        assertEquals(1, canvas.cursor);
        // Backing out with -7 returns to the menu with cursor reset to 0.
        press(canvas, -7);
        titleMenu(canvas);
        assertEquals(0, canvas.cursor);
    }

    @Test
    public void f_helpShowsScrollsAndReturns() throws Exception {
        // Up twice from 0 wraps to 4 and then lands on 3, which opens screen 2.
        press(canvas, -1);
        press(canvas, -1);
        press(canvas, -5);
        waitFor("the help screen", () -> screen(canvas) == 2);
        assertEquals(2, ((java.util.Vector) get(canvas, "helpFrames")).size());
        press(canvas, -2);
        press(canvas, -2);
        assertEquals(2, canvas.cursor);
        press(canvas, -7);
        titleMenu(canvas);
        // Leaving help empties helpFrames.
        assertEquals(0, ((java.util.Vector) get(canvas, "helpFrames")).size());
    }

    @Test
    public void g_exitEndsTheMidlet() throws Exception {
        // Up from 0 wraps to 4, the exit entry.
        press(canvas, -1);
        press(canvas, -5);
        waitFor("the MIDlet's end", () -> (Boolean) field(MIDlet.class, "destroyed").get(CatMID.instance));
        Thread thread = (Thread) get(canvas, "gameThread");
        // The 5-second bound makes a thread that never stops fail the test instead of hanging it.
        thread.join(5000);
        assertFalse(thread.isAlive());
    }
}
