/*
 * Tests MainCanvas's static helpers and input handling apart from the running game: array
 * serialisation, text splitting and wrapping, the menu box, cursor stepping, key repeat and packed
 * values. Tests that need an instance get a fresh idleCanvas, so the game the emulator runs is
 * left alone.
 */
package jdev;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import static jdev.Emulator.*;
import static org.junit.Assert.*;

/**
 * The rules the canvas's screens rest on: arrays, text, cursor, input and the pack's tables.
 */
public class RulesTest {
    @BeforeClass
    public static void device() throws Exception {
        // Canvas and Font need the emulator's device, which start brings up if it is not running
        // yet.
        start();
    }

    /** A second canvas: its thread stays in the intro countdown for five seconds and polls nothing. */
    static MainCanvas idleCanvas() throws Exception {
        MainCanvas canvas = new MainCanvas();
        set(canvas, "screenState", (byte) 100);
        return canvas;
    }

    @Test
    public void arraysReadBackAsWritten() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Type 0 holds strings, and a non-ASCII entry and an empty entry both survive the round
        // trip.
        MainCanvas.writeArray(out, new String[]{"甲", ""}, 0);
        // Type 1 keeps ints whole, such as 70000, which is past a short's range; type 2 holds
        // shorts such as 300, which is past a byte's range.
        MainCanvas.writeArray(out, new int[]{-1, 70000}, 1);
        MainCanvas.writeArray(out, new short[]{-2, 300}, 2);
        // A null array reads back as null.
        MainCanvas.writeArray(out, null, 1);
        MainCanvas.writeArray(out, new byte[]{5, -5}, 3);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        assertArrayEquals(new String[]{"甲", ""}, (String[]) MainCanvas.readArray(in, 0, 0));
        assertArrayEquals(new int[]{-1, 70000}, (int[]) MainCanvas.readArray(in, 0, 1));
        assertArrayEquals(new short[]{-2, 300}, (short[]) MainCanvas.readArray(in, 0, 2));
        assertNull(MainCanvas.readArray(in, 0, 1));
        // Type 3 takes its count from the caller; here the written count is read first.
        assertEquals(2, in.readShort());
        assertArrayEquals(new byte[]{5, -5}, (byte[]) MainCanvas.readArray(in, 2, 3));
    }

    @Test
    public void textSplitsFormatsAndWraps() throws Exception {
        assertArrayEquals(new String[]{"A", "B", "C"}, MainCanvas.splitLines("A\nB\nC", false));
        assertArrayEquals(new String[]{"A", "", "B"}, MainCanvas.splitLines("A\n\nB", false));
        // With the flag set, '#' breaks the lines.
        assertArrayEquals(new String[]{"1", "2"}, MainCanvas.splitLines("1#2", true));
        assertEquals("B", MainCanvas.getLine("A\nB\nC", 1));
        assertEquals("", MainCanvas.getLine("A\n\nC", 1));
        // An index past the last line gives the empty string.
        assertEquals("", MainCanvas.getLine("A", 3));
        assertEquals("5s", MainCanvas.formatString("%0s", new String[]{"5"}));
        // %1 has no argument and %0 is null, and both leave nothing, which gives "a-b".
        assertEquals("a-b", MainCanvas.formatString("a%1-%0b", new String[]{null}));
        MainCanvas canvas = idleCanvas();
        int width = canvas.font.stringWidth("MMMM");
        // Six M's at a width of four break after the fourth; the blank line stays, and the closing
        // newline adds no line.
        assertArrayEquals(new String[]{"MMMM", "MM", "", "M"}, canvas.wrapText("MMMMMM\n\nM\n", width));
    }

    @Test
    public void menuBoxHoldsItsItemsAndReturnsTheChosenOne() throws Exception {
        MainCanvas canvas = idleCanvas();
        set(canvas, "game", new BattleBoard(canvas, 0));
        int[] result = new int[1];
        // showMenu blocks until a choice is made, so it runs on its own thread while this one
        // sends the keys.
        Thread menu = new Thread(() -> result[0] = canvas.showMenu("甲", 1, 0, new String[]{"a", "b", "c"}, null));
        menu.start();
        waitFor("the menu", () -> get(canvas, "extraItems") != null);
        // Lets the menu start polling before the keys arrive.
        pause(200);
        press(canvas, -2);
        press(canvas, -5);
        // The join is bounded, so a stuck menu ends in a failed assertion rather than a hang.
        menu.join(5000);
        // After one -2 tap, the low byte holds 1, item b; bit 8 is set as well.
        assertEquals(1 | 1 << 8, result[0]);
        // The text's box, the button row, then one line for each item.
        int line = canvas.lineHeight;
        // With L for lineHeight, that is (2L - 8) + (L + 8) + 3L = 6L.
        assertEquals(2 * line - 8 + line + 8 + 3 * line, ((Short) get(canvas, "boxHeight")).intValue());
    }

    @Test
    public void cursorMovesByFlags() {
        // -2 and 56 (MIDP's number key 8) step down, and -1 steps up; with flags 7 the ends wrap,
        // from 4 to 0 and from 0 to 4.
        assertEquals(1, MainCanvas.moveCursor(0, 5, -2, 7));
        assertEquals(0, MainCanvas.moveCursor(4, 5, 56, 7));
        assertEquals(4, MainCanvas.moveCursor(0, 5, -1, 7));
        // Without bit 4 the ends hold; without bit 1 left and right do nothing.
        assertEquals(4, MainCanvas.moveCursor(4, 5, -2, 2));
        assertEquals(0, MainCanvas.moveCursor(0, 5, 50, 2));
        assertEquals(2, MainCanvas.moveCursor(2, 5, -4, 2));
        // 54, MIDP's number key 6, steps one entry on when bit 1 is set.
        assertEquals(3, MainCanvas.moveCursor(2, 5, 54, 1));
    }

    @Test
    public void inputHoldsThenRepeats() throws Exception {
        MainCanvas canvas = idleCanvas();
        canvas.keyPressed(-2);
        // The first poll delivers the key, the next four polls return -1000 while it is held, and
        // then each poll repeats it.
        assertEquals(-2, canvas.pollInput());
        for (int i = 0; i < 4; i++)
            assertEquals(-1000, canvas.pollInput());
        assertEquals(-2, canvas.pollInput());
        assertEquals(-2, canvas.pollInput());
        canvas.keyReleased(-2);
        // A release still delivers the key once more before the polls read 0.
        assertEquals(-2, canvas.pollInput());
        assertEquals(0, canvas.pollInput());
        // A key pressed soon after a release repeats from its first poll.
        canvas.keyPressed(-4);
        assertEquals(-4, canvas.pollInput());
        assertEquals(-4, canvas.pollInput());
        // A tap released before any poll is still delivered once.
        canvas.keyReleased(-4);
        canvas.pollInput();
        // Clears what the last case left before the tap is tried.
        canvas.resetInput();
        canvas.keyPressed(53);
        canvas.keyReleased(53);
        assertEquals(53, canvas.pollInput());
        assertEquals(0, canvas.pollInput());
    }

    @Test
    public void packedValuesReadFromThePack() throws Exception {
        MainCanvas canvas = idleCanvas();
        Vector types = new Vector();
        canvas.loadSprites(4, types);
        String[] name = {null};
        // Record 1's field 0 reads 0 and fills in its name; fields 1 and 5 read 15 and 2.
        assertEquals(0, MainCanvas.readPackedValue(types, 1, 0, 0, name, false));
        assertEquals("弓手", name[0]);
        assertEquals(15, MainCanvas.readPackedValue(types, 1, 1, 0, null, false));
        assertEquals(2, MainCanvas.readPackedValue(types, 1, 5, 0, null, false));
        // A record past the end reads 0 and leaves the text alone.
        assertEquals(0, MainCanvas.readPackedValue(types, 99, 0, 0, name, false));
        assertEquals("弓手", name[0]);
        // Descriptor 0x04030501 reads (ints[5] >> 3) & 15.
        Vector table = new Vector();
        table.addElement(new String[]{"f"});
        table.addElement(new int[]{0x04030501});
        table.addElement(new String[0]);
        table.addElement(new int[]{0, 0, 0, 0, 0, 0x1FF});
        // 0x1FF >> 3 is 0x3F, and its low four bits give 15.
        assertEquals(15, MainCanvas.readPackedValue(table, 0, 0, 0, null, false));
    }
}
