/*
 * Plays one game through the in-game menu, saving, loading and settings, with the tests running in
 * name order on the shared static canvas and board. Saves live in record stores named "jdev-save"
 * plus the slot number, which the helpers open directly to check what the game wrote. saved
 * carries the unit stats from d to compare with the load in e, and the last test exits the MIDlet.
 */
package jdev;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static jdev.Emulator.*;
import static org.junit.Assert.*;

/**
 * The in-game menu and the saves, one job after another in a single run of the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
    static MainCanvas canvas;
    static BattleBoard board;
    /**
     * Stats taken just before d goes back to the title, compared with the loaded game in e.
     */
    static int[][] saved;

    /** The slot's record: stage, turn, state, then every unit's stats. */
    static DataInputStream slot(int n) throws Exception {
        // Opened with create set to false, so the slot must already exist.
        RecordStore store = RecordStore.openRecordStore("jdev-save" + n, false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    static boolean slotExists(int n) {
        // listRecordStores gives null when there are no stores, so the loop checks for null.
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++)
            if (names[i].equals("jdev-save" + n))
                return true;
        return false;
    }

    /** Opens the in-game menu and chooses entry n (0 save ... 5 end turn). */
    static void menu(int n) throws Exception {
        // While the AI plays, the menu opens on the first tick the player's turn stands idle.
        waitFor("the in-game menu", () -> {
            if (get(canvas, "choices") != null)
                return true;
            // The tap is repeated because a single tap may come while the menu cannot open.
            press(canvas, -6);
            return false;
        });
        // Each -2 tap moves one entry down from the first.
        for (int i = 0; i < n; i++)
            press(canvas, -2);
        press(canvas, -5);
    }

    /** The in-game menu's fifth entry. */
    static void backToTitle() throws Exception {
        // Choosing this entry saves a changed game and leads to the title menu.
        menu(4);
        titleMenu(canvas);
    }

    /** Moves a ready unit of the player's one cell up and lets it wait. */
    static void moveUp(Unit u) throws Exception {
        cursorTo(board, u.stats[0], u.stats[1]);
        press(canvas, -5);
        // After the unit is selected, -1 moves it one cell up, and the command menu's first entry
        // ends its action.
        press(canvas, -1);
        press(canvas, -5);
        waitFor("the command menu", () -> board.mode == 2 && get(canvas, "choices") != null);
        press(canvas, -5);
        waitFor("the map", () -> !board.isPlaying());
    }

    /** Every unit's stats but the animation frame, which runs on. */
    static int[][] stats() {
        int[][] all = new int[board.units.size()][];
        for (int i = 0; i < all.length; i++)
            all[i] = still(((Unit) board.units.elementAt(i)).stats);
        return all;
    }

    static int[] still(int[] stats) {
        // A copy, so the unit's own array is left alone.
        int[] copy = stats.clone();
        copy[Unit.FRAME] = 0;
        return copy;
    }

    @Test
    public void a_saveWritesTheSlot() throws Exception {
        canvas = toTitle(-6);
        board = newGame(canvas);
        moveUp(unit(board, 0, 0));
        // Moving a unit marks the game dirty, and saving clears the flag.
        assertTrue(board.dirty);
        menu(0);
        waitFor("the slot picker", () -> get(canvas, "choices") != null);
        // The first slot, record store "jdev-save1".
        press(canvas, -5);
        waitFor("the message", () -> get(canvas, "visibleLines") != null);
        assertEquals(MainCanvas.getLine(canvas.strings[4], 4), ((String[]) get(canvas, "visibleLines"))[0]);
        press(canvas, -5);
        assertFalse(board.dirty);
        DataInputStream in = slot(1);
        // Stage 0, turn 1 and state 4 are read as ints, then the unit count as a short, then each
        // unit's stats as an int array.
        assertEquals(0, in.readInt());
        assertEquals(1, in.readInt());
        assertEquals(4, in.readInt());
        assertEquals(5, in.readShort());
        assertArrayEquals(still(unit(board, 0, 0).stats), still((int[]) MainCanvas.readArray(in, 0, 1)));
    }

    @Test
    public void b_unitListMovesTheCursorOntoTheChosenUnit() throws Exception {
        menu(1);
        waitFor("the unit list", () -> board.mode == 1 && get(canvas, "choices") != null);
        // One row for each unit; column 1 reads 1 in the first row and 0 in the second.
        assertEquals(5, board.menuEntries.length);
        assertEquals(1, board.menuEntries[0][1]);
        assertEquals(0, board.menuEntries[1][1]);
        // Choosing the second row puts the cursor on the second unit and sets cursorIndex to 1.
        press(canvas, -2);
        press(canvas, -5);
        waitFor("the map", () -> state(canvas) == 4 && board.mode == 0);
        Unit second = (Unit) board.units.elementAt(1);
        assertEquals(second.stats[0], board.player.stats[0]);
        assertEquals(second.stats[1], board.player.stats[1]);
        assertEquals(1, board.cursorIndex);
        menu(1);
        waitFor("the unit list", () -> board.mode == 1 && get(canvas, "choices") != null);
        // A -7 tap leaves the list without moving the cursor.
        press(canvas, -7);
        waitFor("the map", () -> state(canvas) == 4 && board.mode == 0);
    }

    @Test
    public void c_soundOffStopsTheMusicAndOnStartsIt() throws Exception {
        Player track = (Player) get(canvas, "bgmPlayer2");
        assertEquals(Player.STARTED, track.getState());
        menu(2);
        waitFor("the sound question", () -> get(canvas, "choices") != null);
        // The second answer turns the sound off and stops the track; the first answer turns it
        // back on and restarts it.
        press(canvas, -2);
        press(canvas, -5);
        waitFor("sound off", () -> !canvas.soundOn);
        assertNotEquals(Player.STARTED, track.getState());
        menu(2);
        waitFor("the sound question", () -> get(canvas, "choices") != null);
        press(canvas, -5);
        waitFor("sound on", () -> canvas.soundOn);
        assertEquals(Player.STARTED, track.getState());
    }

    @Test
    public void d_backToTitleSavesTheChangedGameAgain() throws Exception {
        Unit u = unit(board, 0, 1);
        // The move makes the game dirty again, so going back to the title writes slot 1 anew.
        moveUp(u);
        saved = stats();
        backToTitle();
        DataInputStream in = slot(1);
        // Skips stage, turn and state (12 bytes), then the count and the first unit, to reach the
        // second unit's stats.
        in.skipBytes(12);
        in.readShort();
        MainCanvas.readArray(in, 0, 1);
        int[] second = (int[]) MainCanvas.readArray(in, 0, 1);
        assertEquals(u.stats[1], second[1]);
    }

    @Test
    public void e_loadPutsBackEveryUnit() throws Exception {
        // On the title menu, the second entry leads to loading.
        press(canvas, -2);
        press(canvas, -5);
        waitFor("the slot picker", () -> get(canvas, "choices") != null);
        press(canvas, -5);
        waitFor("the game", () -> screen(canvas) == 101);
        toPlayerTurn(canvas);
        assertEquals(0, board.statField(2, 0, false));
        assertEquals(saved.length, board.units.size());
        // The units come back in the same order with the same stats, and the game is not dirty
        // after loading.
        for (int i = 0; i < saved.length; i++)
            assertArrayEquals(saved[i], still(((Unit) board.units.elementAt(i)).stats));
        assertFalse(board.dirty);
    }

    @Test
    public void f_emptySlotStartsANewGameAndSavesNothing() throws Exception {
        backToTitle();
        press(canvas, -2);
        press(canvas, -5);
        waitFor("the slot picker", () -> get(canvas, "choices") != null);
        // The second slot is empty, so its message leads to a new game.
        press(canvas, -2);
        press(canvas, -5);
        waitFor("the message", () -> get(canvas, "visibleLines") != null);
        assertEquals(MainCanvas.getLine(canvas.strings[4], 2), ((String[]) get(canvas, "visibleLines"))[0]);
        press(canvas, -5);
        waitFor("a new game", () -> state(canvas) == 15);
        toPlayerTurn(canvas);
        assertEquals(1, board.statField(1, 0, false));
        moveUp(unit(board, 0, 0));
        backToTitle();
        // The game started from the empty slot is written nowhere, so going back to the title
        // leaves no slot 2.
        assertFalse(slotExists(2));
    }

    @Test
    public void g_aiControlPlaysThePlayersUnitsAndIsKept() throws Exception {
        board = newGame(canvas);
        menu(3);
        waitFor("the AI question", () -> get(canvas, "choices") != null);
        // The second answer hands the player's units to the AI.
        press(canvas, -2);
        press(canvas, -5);
        assertTrue(board.aiControlled);
        // Saving keeps the setting, which a new board reads back.
        menu(0);
        waitFor("the slot picker", () -> get(canvas, "choices") != null);
        // Saving to slot 2 keeps the setting in that record, and a board made for slot 2 reads it
        // back.
        press(canvas, -2);
        press(canvas, -5);
        waitFor("the message", () -> get(canvas, "visibleLines") != null);
        press(canvas, -5);
        assertTrue(new BattleBoard(canvas, 2).aiControlled);
        // The enemy turn comes with no key pressed and still on turn 1, because the AI played the
        // player's side and ended the turn.
        waitFor("the enemy turn", () -> state(canvas) == 6);
        assertEquals(1, board.statField(1, 0, false));
    }

    @Test
    public void h_exitKeepsTheSettingsAndEnds() throws Exception {
        // menu keeps tapping through the AI's play until the player's turn stands idle.
        backToTitle();
        // -1 then -5 on the title menu leads to exit.
        press(canvas, -1);
        press(canvas, -5);
        // destroyed is read by reflection from the MIDlet base class.
        waitFor("the MIDlet's end", () -> (Boolean) field(MIDlet.class, "destroyed").get(CatMID.instance));
        RecordStore store = RecordStore.openRecordStore("jdev-settings", false);
        // After exit, the first byte of the settings store's first record reads 1.
        assertEquals(1, store.getRecord(1)[0]);
        store.closeRecordStore();
    }
}
