/*
 * Plays one game from the title through two stage victories, a return to the title and a defeat,
 * checking each battle job on the way. JUnit runs the tests in name order, and they share the
 * static canvas and board that the first test sets. Each test leaves the player's turn idle with
 * the cursor where the next test expects it. Keys go in as Emulator taps, and the game's state is
 * read by reflection and statField, with waitFor polling while the game's own thread catches up.
 * The later tests move units with place and thinOut so that a single hit settles a fight.
 */
package jdev;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static jdev.Emulator.*;
import static org.junit.Assert.*;

/**
 * The battle's jobs, one after another in a single run of the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    static MainCanvas canvas;
    /**
     * Read once in the first test; j starts a new game without reading it again, so its checks go
     * through this same reference.
     */
    static BattleBoard board;

    @Test
    public void a_newGamePlaysTheOpeningThenThePlayersTurn() throws Exception {
        // Under the sound answer -6, the music players are later found started.
        canvas = toTitle(-6);
        // On the title menu, -5 takes the first entry, a new game.
        press(canvas, -5);
        board = board(canvas);
        waitFor("the stage opening", () -> state(canvas) == 15);
        // statField's field 2 counts the stage from 0 and field 1 counts the turn from 1, as h and
        // e later see them move.
        assertEquals(0, board.statField(2, 0, false));
        assertEquals(1, board.statField(1, 0, false));
        // Three of the player's units and two enemies, which the tests reach by side and index
        // through unit.
        assertEquals(5, board.units.size());
        boolean barsClosed = false;
        boolean[] lineShown = new boolean[2];
        boolean objective = false;
        // The opening runs on the game's thread, so the loop samples it every 10 ms and ORs each
        // check; a sight seen on any one sample counts.
        while (state(canvas) == 15) {
            // The closing bars count once transitionStep reaches a quarter of the screen height.
            barsClosed |= canvas.transitionStep >= MainCanvas.screenHeight / 4;
            int line = board.scriptLine;
            if (line >= 0 && get(canvas, "visibleLines") != null && get(canvas, "portrait") != null)
                lineShown[line] |= canvas.menuStyle == board.numbers[1][line * 2];
            // The objective is the text shown while menuStyle is 5.
            objective |= canvas.menuStyle == 5 && get(canvas, "visibleLines") != null;
            pause(10);
        }
        assertTrue(barsClosed);
        assertTrue(lineShown[0] && lineShown[1]);
        assertTrue(objective);
        assertEquals(-1, board.scriptLine);
        toPlayerTurn(canvas);
        assertEquals(-1, ((Number) get(canvas, "scrollMode")).intValue());
        assertEquals(Player.STARTED, ((Player) get(canvas, "bgmPlayer2")).getState());
    }

    @Test
    public void b_arrowsMoveTheCursorAndTheInfoBarNamesTheUnit() throws Exception {
        Unit own = unit(board, 0, 0);
        assertEquals(own.stats[0], board.player.stats[0]);
        assertEquals(own.stats[1], board.player.stats[1]);
        // On the unit, the bar's left edge shows this colour; one row up it shows 0x181818.
        assertEquals(0x2050A0, infoBarColour());
        short top = board.view[1];
        press(canvas, -1);
        assertEquals(0x181818, infoBarColour());
        // Eight more taps make nine rows up in all, and the view must scroll to keep the cursor in
        // sight.
        for (int i = 0; i < 8; i++)
            press(canvas, -1);
        assertEquals(own.stats[1] - 9, board.player.stats[1]);
        assertTrue("the view follows", board.view[1] < top);
        press(canvas, -3);
        assertEquals(own.stats[0] - 1, board.player.stats[0]);
        // Twelve taps are more than the rows left, so the cursor and the view both stop at row 0.
        for (int i = 0; i < 12; i++)
            press(canvas, -1);
        assertEquals(0, board.player.stats[1]);
        assertEquals(0, board.view[1]);
        // Sets the cursor fields directly, without taps, so that c starts on this unit.
        cursorTo(board, own.stats[0], own.stats[1]);
    }

    /** The colour shown at the left of the info bar, where drawBox puts the unit's name. */
    static int infoBarColour() throws Exception {
        // Gives the game's thread time to repaint before the pixel is read.
        pause(200);
        return shown(4, MainCanvas.screenHeight - 3);
    }

    @Test
    public void c_selectMoveCancelAndShowReach() throws Exception {
        Unit own = unit(board, 0, 0);
        int col = own.stats[0];
        int row = own.stats[1];
        // Selecting an own unit makes it the active unit and fills targets with the cells it can
        // reach.
        press(canvas, -5);
        assertSame(own, board.activeUnits.elementAt(0));
        assertTrue(board.targets.size() > 1);
        // A -8 tap cancels the selection and empties both lists.
        press(canvas, -8);
        assertEquals(0, board.activeUnits.size());
        assertEquals(0, board.targets.size());
        press(canvas, -5);
        press(canvas, -1);
        press(canvas, -5);
        waitFor("the command menu", () -> board.mode == 2 && get(canvas, "choices") != null);
        assertEquals(row - 1, own.stats[1]);
        // With no enemy in range, the menu holds the single entry "2".
        assertArrayEquals(new String[]{"2"}, (String[]) get(canvas, "choices"));
        // A -7 tap backs out of the command menu. The unit goes back to its cell, and stats[14]
        // stays 0, the value every unit has again at the start of a turn.
        press(canvas, -7);
        waitFor("the map", () -> board.mode == 0 && !board.isPlaying());
        assertEquals(col, own.stats[0]);
        assertEquals(row, own.stats[1]);
        assertEquals(0, own.stats[14]);
        Unit enemy = unit(board, 1, 0);
        cursorTo(board, enemy.stats[0], enemy.stats[1]);
        // Selecting an enemy opens its detail view with its reach, instead of making it active.
        press(canvas, -5);
        assertTrue(board.inDetail);
        assertSame(enemy, board.selected.elementAt(0));
        assertTrue(board.targets.size() > 1);
        // A -2 tap leaves the detail view and clears the selection and the reach.
        press(canvas, -2);
        assertFalse(board.inDetail);
        assertEquals(0, board.selected.size());
        assertEquals(0, board.targets.size());
        cursorTo(board, col, row);
    }

    @Test
    public void d_attackDestroysGainsALevelAndUpgrades() throws Exception {
        Unit own = unit(board, 0, 0);
        Unit enemy = unit(board, 1, 0);
        // The enemy stands one row above the unit, in reach without moving, and with 1 HP any hit
        // destroys it.
        place(board, enemy, own.stats[0], own.stats[1] - 1);
        enemy.stats[Unit.HP] = 1;
        int before = board.units.size();
        // The first -5 selects the unit, and the second confirms its own cell as the destination.
        press(canvas, -5);
        press(canvas, -5);
        waitFor("the command menu", () -> board.mode == 2 && get(canvas, "choices") != null);
        // With an enemy in range, "1" comes before "2"; choosing it starts target picking, and
        // with one target the cursor lands on it.
        assertArrayEquals(new String[]{"1", "2"}, (String[]) get(canvas, "choices"));
        press(canvas, -5);
        waitFor("the enemy picked", () -> board.mode == 0 && board.targets.size() == 1);
        assertEquals(enemy.stats[1], board.player.stats[1]);
        press(canvas, -5);
        waitFor("the attack", () -> !board.units.contains(enemy));
        assertEquals(before - 1, board.units.size());
        assertFalse(board.deferred.contains(enemy));
        // The kill gives one level, and stats[14] reads 3 once a unit is done for the turn.
        assertEquals(1, own.stats[Unit.LEVEL]);
        assertEquals(3, own.stats[14]);

        Unit second = unit(board, 0, 1);
        // A level in hand adds entry "3" to the menu, which leads to the upgrade menu.
        second.stats[Unit.LEVEL] = 1;
        int attack = second.stats[Unit.ATTACK];
        cursorTo(board, second.stats[0], second.stats[1]);
        press(canvas, -5);
        press(canvas, -5);
        waitFor("the command menu", () -> board.mode == 2 && get(canvas, "choices") != null);
        assertArrayEquals(new String[]{"2", "3"}, (String[]) get(canvas, "choices"));
        press(canvas, -2);
        press(canvas, -5);
        waitFor("the upgrade menu", () -> board.mode == 3 && get(canvas, "choices") != null);
        // A -7 tap leaves the upgrade menu for the command menu without spending the level.
        press(canvas, -7);
        waitFor("the command menu again", () -> board.mode == 2 && get(canvas, "choices") != null);
        press(canvas, -2);
        press(canvas, -5);
        waitFor("the upgrade menu", () -> board.mode == 3 && get(canvas, "choices") != null);
        // The first upgrade adds 2 to ATTACK and spends the level, so "3" drops from the menu.
        press(canvas, -5);
        waitFor("the command menu after the upgrade", () -> board.mode == 2 && get(canvas, "choices") != null);
        assertEquals(attack + 2, second.stats[Unit.ATTACK]);
        assertEquals(0, second.stats[Unit.LEVEL]);
        assertArrayEquals(new String[]{"2"}, (String[]) get(canvas, "choices"));
        press(canvas, -5);
        waitFor("the map", () -> !board.isPlaying());
        assertEquals(3, second.stats[14]);
    }

    @Test
    public void e_lastUnitActingEndsTheTurnAndTheEnemyPlays() throws Exception {
        // The first two own units acted in d, so the third is the last one left to act.
        Unit last = unit(board, 0, 2);
        cursorTo(board, last.stats[0], last.stats[1]);
        press(canvas, -5);
        press(canvas, -5);
        waitFor("the command menu", () -> board.mode == 2 && get(canvas, "choices") != null);
        // Its first entry ends its action, and with no own unit left to act, the turn passes to
        // the enemy: state 6, with bgmPlayer3 playing.
        press(canvas, -5);
        waitFor("the enemy turn", () -> state(canvas) == 6);
        assertEquals(Player.STARTED, ((Player) get(canvas, "bgmPlayer3")).getState());
        toPlayerTurn(canvas);
        // Back on the player's turn, the turn count is 2 and every unit's stats[14] is 0 again.
        assertEquals(2, board.statField(1, 0, false));
        for (int i = 0; i < board.units.size(); i++)
            assertEquals(0, ((Unit) board.units.elementAt(i)).stats[14]);
        assertEquals(Player.STARTED, ((Player) get(canvas, "bgmPlayer2")).getState());
    }

    @Test
    public void f_inGameMenuEndsTheTurn() throws Exception {
        // A -6 tap opens the in-game menu, and -1 from its first entry wraps to the last entry,
        // end turn.
        press(canvas, -6);
        waitFor("the in-game menu", () -> get(canvas, "choices") != null);
        press(canvas, -1);
        press(canvas, -5);
        // Either sign will do, since the whole enemy turn can pass between two polls.
        waitFor("the enemy turn", () -> state(canvas) == 6 || board.statField(1, 0, false) == 3);
        toPlayerTurn(canvas);
        assertEquals(3, board.statField(1, 0, false));
    }

    @Test
    public void g_rightSoftKeyQuestionEndsTheTurn() throws Exception {
        // The key is held down until the question is up, then released; the -6 tap answers it, and
        // the turn ends.
        canvas.keyPressed(-7);
        waitFor("the question", () -> board.phase == 69 && get(canvas, "visibleLines") != null);
        canvas.keyReleased(-7);
        press(canvas, -6);
        waitFor("the enemy turn", () -> board.statField(1, 0, false) == 4);
        toPlayerTurn(canvas);
        assertEquals(0, board.phase);
    }

    @Test
    public void h_victoryGoesOnToTheNextStage() throws Exception {
        // With one unit on each side, destroying the enemy wins the stage.
        thinOut(board);
        Unit own = unit(board, 0, 0);
        Unit enemy = unit(board, 1, 0);
        place(board, enemy, own.stats[0] + 1, own.stats[1]);
        enemy.stats[Unit.HP] = 1;
        attackInPlace(canvas, own);
        waitFor("the victory text", () -> get(canvas, "visibleLines") != null);
        // The victory text is text 2 of group 6 in getText.
        assertEquals(board.game.getText(6, 2), ((String[]) get(canvas, "visibleLines"))[0]);
        press(canvas, -5);
        // Image 78 of the pack, a dark red band, waves in at the top of the screen.
        waitFor("the fade on the screen", () -> canvas.fading && shown(88, 20) == 0x401010);
        // While fading, fadeAlpha has to climb to at least 96 before the next stage's opening.
        waitFor("the fade", () -> canvas.fading && canvas.fadeAlpha >= 96);
        waitFor("the next stage's opening", () -> state(canvas) == 15);
        assertFalse(canvas.fading);
        assertEquals(1, board.statField(2, 0, false));
        assertEquals(1, board.statField(1, 0, false));
        toPlayerTurn(canvas);
    }

    @Test
    public void i_victoryOnTheLastStageReturnsToTheTitle() throws Exception {
        // The same setup on the second stage, where victory leads to the title instead of another
        // stage.
        thinOut(board);
        Unit own = unit(board, 0, 0);
        unit(board, 1, 0).stats[Unit.HP] = 1;
        place(board, unit(board, 1, 0), own.stats[0], own.stats[1] - 1);
        attackInPlace(canvas, own);
        waitFor("the victory text", () -> get(canvas, "visibleLines") != null);
        press(canvas, -5);
        waitFor("the title", () -> screen(canvas) == 100);
        // Leaving the battle empties the board's units and drops cellCodes.
        assertEquals(0, board.units.size());
        assertNull(board.cellCodes);
        assertFalse(canvas.fading);
    }

    @Test
    public void j_defeatReturnsToTheTitleAndANewGameStartsClean() throws Exception {
        titleMenu(canvas);
        newGame(canvas);
        thinOut(board);
        Unit own = unit(board, 0, 0);
        Unit enemy = unit(board, 1, 0);
        // The own unit has 1 HP with an enemy right above it, so ending the turn lets the enemy
        // destroy it.
        own.stats[Unit.HP] = 1;
        place(board, enemy, own.stats[0], own.stats[1] - 1);
        press(canvas, -6);
        waitFor("the in-game menu", () -> get(canvas, "choices") != null);
        press(canvas, -1);
        press(canvas, -5);
        // Only the enemy is left when the defeat text, text 3 of group 6, comes up.
        waitFor("the defeat text", () -> get(canvas, "visibleLines") != null && board.units.size() == 1);
        assertEquals(board.game.getText(6, 3), ((String[]) get(canvas, "visibleLines"))[0]);
        press(canvas, -5);
        titleMenu(canvas);
        newGame(canvas);
        // The new game starts over at stage 0, turn 1, with five units and nothing active from the
        // lost game.
        assertEquals(0, board.statField(2, 0, false));
        assertEquals(1, board.statField(1, 0, false));
        assertEquals(5, board.units.size());
        assertEquals(0, board.activeUnits.size());
    }
}
