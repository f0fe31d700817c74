/*
 * Checks movement reach, damage and the enemy AI on a game started fresh at the first stage, with
 * the tests sharing one canvas and board in name order. Each test moves the units it needs with
 * place or keep, so its result rests on that layout rather than on where earlier tests left them.
 */
package jdev;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static jdev.Emulator.*;
import static org.junit.Assert.*;

/**
 * The battle's rules on the first stage's map: reach, damage and the AI.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BoardRulesTest {
    static MainCanvas canvas;
    static BattleBoard board;

    @BeforeClass
    public static void battle() throws Exception {
        canvas = toTitle(-7);
        board = newGame(canvas);
    }

    /**
     * Linear search of a reach list, whose entries are {col, row} int pairs.
     */
    static boolean has(Vector cells, int col, int row) {
        for (int i = 0; i < cells.size(); i++) {
            int[] c = (int[]) cells.elementAt(i);
            if (c[0] == col && c[1] == row)
                return true;
        }
        return false;
    }

    @Test
    public void a_reachGoesAroundBlockingTerrainAndUnits() throws Exception {
        // Rock at (1,8) and (2,8); the archer moves 3.
        Unit archer = unit(board, 0, 1);
        Unit other = unit(board, 0, 0);
        place(board, archer, 2, 9);
        place(board, other, 3, 9);
        cursorTo(board, 2, 9);
        press(canvas, -5);
        Vector reach = board.targets;
        assertTrue(has(reach, 2, 9));
        // (0,8) is three steps from the archer: left twice, then up, going around the rock.
        assertTrue(has(reach, 0, 8));
        assertFalse("rock", has(reach, 2, 8));
        assertFalse("unit", has(reach, 3, 9));
        // On the archer's side, (3,8) borders only the rock and the other unit, and the way around
        // them is longer than 3.
        assertFalse("behind the unit and the rock", has(reach, 3, 8));
        // (0,7) is four steps away, one past the archer's move points.
        assertFalse("past the move points", has(reach, 0, 7));
        press(canvas, -8);
        assertEquals(0, board.targets.size());
    }

    @Test
    public void b_damageIsAttackLessDefenceAtLeastOne() throws Exception {
        Unit strong = unit(board, 0, 0);
        Unit weak = unit(board, 0, 2);
        Unit enemy = unit(board, 1, 0);
        place(board, strong, 5, 5);
        place(board, weak, 7, 5);
        place(board, enemy, 6, 5);
        enemy.stats[Unit.HP] = 50;
        enemy.stats[Unit.DEFENCE] = 3;
        strong.stats[Unit.ATTACK] = 9;
        weak.stats[Unit.ATTACK] = 1;
        attackInPlace(canvas, strong);
        int hp = enemy.stats[Unit.HP];
        // 9 attack less 3 defence gives 6, and the check allows one point more.
        assertTrue("6 or 7: " + hp, hp == 44 || hp == 43);
        attackInPlace(canvas, weak);
        // 1 less 3 is below one, so the hit is held at 1, or 2 with the extra point.
        assertTrue("1 or 2: " + (hp - enemy.stats[Unit.HP]), hp - enemy.stats[Unit.HP] == 1 || hp - enemy.stats[Unit.HP] == 2);
    }

    @Test
    public void c_theAiAttacksTheNearestInReachElseWalksTowardIt() throws Exception {
        toPlayerTurn(canvas);
        Unit near = unit(board, 0, 0);
        Unit far = unit(board, 0, 1);
        Unit attacker = unit(board, 1, 0);
        Unit walker = unit(board, 1, 1);
        walker.stats[Unit.MOVE] = 4;
        keep(board, near, far, attacker, walker);
        // Near is two cells from the attacker and far is three, so after one step right the
        // attacker stands next to near only.
        place(board, attacker, 1, 1);
        place(board, near, 3, 1);
        place(board, far, 1, 4);
        place(board, walker, 9, 11);
        near.stats[Unit.HP] = far.stats[Unit.HP] = 99;
        // Ends the turn from the in-game menu so that the AI plays.
        press(canvas, -6);
        waitFor("the in-game menu", () -> get(canvas, "choices") != null);
        press(canvas, -1);
        press(canvas, -5);
        waitFor("the enemy turn", () -> state(canvas) == 6);
        toPlayerTurn(canvas);
        assertEquals(2, attacker.stats[0]);
        assertEquals(1, attacker.stats[1]);
        assertTrue(near.stats[Unit.HP] < 99);
        assertEquals(99, far.stats[Unit.HP]);
        // Four steps from (9,11) toward (1,4): 15 cells away before, 11 after.
        assertEquals(11, Math.abs(walker.stats[0] - 1) + Math.abs(walker.stats[1] - 4));
    }
}
