package jdev;

import javax.microedition.lcdui.Canvas;

/**
 * An entity on the map: a unit of either side, or the map cursor. Its cell is stats[0], stats[1]
 * and position is the pixel centre it is drawn at, which slides toward the cell.
 */
public final class Unit {
    // Stat indexes beside the ones MainCanvas fixes (0-3 cells, 7 action, 13 type, 14 action
    // state, 43 side).
    static final int HP = 20;
    static final int MAX_HP = 21;
    static final int ATTACK = 22;
    static final int DEFENCE = 23;
    static final int MOVE = 24;
    static final int RANGE = 25;
    static final int LEVEL = 26;
    static final int FRAME = 27;
    static final int ANIMATION = 28;
    static final int ICON = 29;

    public int[] stats = new int[44];
    public short[] position = new short[2];
    private final BattleBoard board;

    Unit(BattleBoard board) {
        this.board = board;
    }

    final void resetAction(int action, int frame) {
        stats[7] = action;
        stats[FRAME] = frame;
    }

    /**
     * One tick. For the map cursor, dir 0 to 3 (up, down, left, right) moves it one cell and key
     * 53 or -5 selects what lies under it. Returns true while the position still slides.
     */
    final boolean processKey(int dir, int key) {
        if (this == board.player) {
            if (dir >= 0) {
                int col = stats[0] + (dir == 2 ? -1 : dir == 3 ? 1 : 0);
                int row = stats[1] + (dir == 0 ? -1 : dir == 1 ? 1 : 0);
                if (col >= 0 && row >= 0 && col < board.view[10] && row < board.view[11]) {
                    stats[0] = col;
                    stats[1] = row;
                    short[] centre = new short[2];
                    board.centerOn(col, row, centre);
                    board.clampView(centre[0], centre[1], false, true);
                }
            }
            if (key == Canvas.KEY_NUM5 || key == -5)
                board.select();
        }
        stats[FRAME]++;
        short[] centre = new short[2];
        board.centerOn(stats[0], stats[1], centre);
        // The cursor keeps up with a held key; units walk.
        int step = this == board.player ? 10 : 5;
        boolean moving = false;
        for (int i = 0; i < 2; i++) {
            int d = centre[i] - position[i];
            if (d != 0) {
                position[i] += d > step ? step : d < -step ? -step : d;
                moving = true;
            }
        }
        return moving;
    }
}
