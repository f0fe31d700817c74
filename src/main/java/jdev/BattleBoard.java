/*
 * Runs a turn-based tactics battle as a state machine keyed by fields[0]. Each tick, handleKey
 * first applies any state queued in nextState, then runs that state's step: opening 15, player
 * turn 4, end of turn 17, enemy turn 6, unit list 26. After the step it ends the stage once one
 * side has no units left. Units keep all their data in stats arrays, with the cell at 0 and 1, the
 * type at 13, the action state at 14 (3 once done) and the side at 43 (0 for the player's). The
 * player's selection is shared state: activeUnits, targets and mode carry it across select,
 * commands and cancel. Saves write the stage, turn, state and every unit's stats to one record per
 * store.
 */
package jdev;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The battle: the stage's map and units, the turns of both sides, the map cursor, the command
 * menus, the saves and the settings. MainCanvas runs it one tick at a time through handleKey and
 * draws it through paint.
 */
public final class BattleBoard {
    // Record store names: a save slot is SAVE_STORE + its number.
    private static final String SAVE_STORE = "jdev-save";
    private static final String SETTINGS_STORE = "jdev-settings";
    // The stats that the unit-type table's fields after the name fill, in order.
    private static final int[] TYPE_STATS = {Unit.MAX_HP, Unit.ATTACK, Unit.DEFENCE, Unit.MOVE, Unit.RANGE, Unit.ICON, Unit.ANIMATION};

    /**
     * flags is set to 127 whenever everything must be redrawn; paint only tests bit 32, which
     * draws the info bar.
     */
    MainCanvas game;
    int flags = 127;
    /**
     * State to enter at the start of the next handleKey, or -1 for none; it lets a step finish its
     * tick before the switch.
     */
    int nextState = -1;
    /**
     * 0 on the map, 1 while the unit list is open, 2 in the command menu, 3 in the upgrade menu.
     */
    int mode;
    /**
     * Index of the opening script line being shown, or -1 when none is.
     */
    int scriptLine = -1;
    int phase;
    boolean selectionVisible = true;
    /**
     * counters[0] rises once per board tick and drives the cursor's animation frame.
     */
    int[] counters = new int[1];
    short[] clipRect;
    /**
     * view[0] and view[1] are the scroll offset in map pixels, view[8] and view[9] the map's pixel
     * size, and view[10] and view[11] its size in columns and rows.
     */
    short[] view = new short[12];
    short[][] tileIds = new short[2][];
    short[] imageIds;
    /**
     * cellGeometry[6] and [8] are a cell's width and height; [9] and [7] shift x per row and y per
     * column.
     */
    byte[] cellGeometry;
    /**
     * Bit n of masks[0] set means cells with code n block movement.
     */
    int[] masks;
    String[][] labels;
    int[][] numbers;
    /**
     * Cell codes by row, then column; null until a stage is loaded, which paint and handleKey
     * check for.
     */
    int[][] cellCodes;
    Vector units = new Vector();
    Unit player;
    /**
     * Draw list, sorted by row so lower entities are drawn over higher ones; it also holds the
     * cursor.
     */
    Vector deferred = new Vector();
    /**
     * Holds at most the one unit being commanded, since select only adds one while the list is
     * empty.
     */
    Vector activeUnits = new Vector();
    /**
     * int[]{col, row} cells to highlight: a unit's reach, or the enemies it can attack.
     */
    Vector targets = new Vector();
    /**
     * The unit being hit, drawn with a red highlight until the blow lands.
     */
    Unit pendingTarget;
    Vector selected = new Vector();
    boolean inDetail;
    /**
     * Set by any change since the last save or load; save() only writes while it is set.
     */
    boolean dirty;
    /**
     * When set, the player's side is moved by the same AI as the enemy.
     */
    boolean aiControlled;
    int[][] menuEntries;
    int cursorIndex;
    Vector choices = new Vector();
    Vector helpFrames = new Vector();
    Vector iconFrames = new Vector();
    Vector upgrades = new Vector();
    Vector attributeNames = new Vector();
    Vector reserved = new Vector();
    Vector skills = new Vector();
    Vector difficulty = new Vector();
    Vector choices2 = new Vector();

    // 0 state, 1 turn number, 2 stage index
    private final int[] fields = new int[3];
    /**
     * Number of stages; ending() uses it to decide whether a victory leads to another stage.
     */
    private final int stageCount;
    // The slot last saved to or loaded from, 0 for none.
    private int lastSlot;
    private final Random random = new Random();

    BattleBoard(MainCanvas game, int stageCount) {
        this.game = game;
        this.stageCount = stageCount;
        // The info bar below the map is as high as a drawBox.
        clipRect = new short[]{0, 0, MainCanvas.screenWidth, (short) (MainCanvas.screenHeight - game.lineHeight - 4)};
        player = new Unit(this);
        // A missing settings store reads as null, which leaves the AI off.
        byte[] settings = read(SETTINGS_STORE);
        aiControlled = settings != null && settings[0] != 0;
    }

    /**
     * Gets, or with set true first overwrites, one of state, turn number and stage index; the
     * value returned is the one stored afterwards.
     */
    final int statField(int index, int value, boolean set) {
        if (set)
            fields[index] = value;
        return fields[index];
    }

    final void newGame() {
        // With no slot chosen, save() does nothing until saveSlot picks one.
        lastSlot = 0;
        startStage(0);
    }

    /**
     * The save holds the stage, turn and state as ints, a short unit count, then each unit's stats
     * in the order saveSlot writes them. Any read error returns false.
     */
    final boolean loadGame(boolean inGame, int slot) {
        byte[] data = read(SAVE_STORE + slot);
        if (data == null)
            return false;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            int stage = in.readInt();
            int turn = in.readInt();
            int state = in.readInt();
            int count = in.readShort();
            // Drops any selection from the current game before the saved stage is loaded.
            clearSelection();
            game.loadStage(stage, this, !inGame);
            for (int i = 0; i < count; i++) {
                Unit u = new Unit(this);
                u.stats = (int[]) MainCanvas.readArray(in, 0, 1);
                units.addElement(u);
            }
            fields[0] = state;
            fields[1] = turn;
            fields[2] = stage;
            // Loaded units only carry stats, so placeUnits gives them pixel positions and rebuilds
            // the draw list and cursor.
            placeUnits();
            scriptLine = -1;
            nextState = -1;
            selectionVisible = true;
            lastSlot = slot;
            dirty = false;
            // Same track as beginPlayerTurn uses.
            game.playMusic(2);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Writes the fields in the order loadGame reads them. On failure lastSlot and dirty stay as
     * they were, so the autosave keeps its old slot.
     */
    final boolean saveSlot(int slot) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(fields[2]);
            out.writeInt(fields[1]);
            out.writeInt(fields[0]);
            out.writeShort(units.size());
            for (int i = 0; i < units.size(); i++) {
                MainCanvas.writeArray(out, ((Unit) units.elementAt(i)).stats, 1);
            }
            write(SAVE_STORE + slot, bytes.toByteArray());
        } catch (Exception e) {
            return false;
        }
        lastSlot = slot;
        dirty = false;
        return true;
    }

    /**
     * Stores one byte, 1 for AI control; a failed write is ignored and the setting only lasts
     * until the program ends.
     */
    final void saveSettings() {
        try {
            write(SETTINGS_STORE, new byte[]{(byte) (aiControlled ? 1 : 0)});
        } catch (Exception e) {
        }
    }

    final void save() {
        // Autosave: writes back only to the slot last used, and only when something changed.
        if (dirty && lastSlot > 0)
            saveSlot(lastSlot);
    }

    /**
     * Each store holds a single record: the first write adds it, later ones overwrite record 1,
     * the first ID a record store gives out.
     */
    private static void write(String name, byte[] data) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, true);
        try {
            if (store.getNumRecords() == 0)
                store.addRecord(data, 0, data.length);
            else
                store.setRecord(1, data, 0, data.length);
        } finally {
            store.closeRecordStore();
        }
    }

    /**
     * Returns null when the store does not exist or holds nothing.
     */
    private static byte[] read(String name) {
        try {
            // Opening without create fails for a missing store; the catch below turns that into
            // null.
            RecordStore store = RecordStore.openRecordStore(name, false);
            try {
                return store.getNumRecords() > 0 ? store.getRecord(1) : null;
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * One tick of the main loop. Returns true once the game is over and its ending has played.
     */
    final boolean handleKey(int key) {
        // Example: endTurn leaves nextState 6, so the enemy turn starts on the tick after it.
        if (nextState >= 0) {
            fields[0] = nextState;
            nextState = -1;
        }
        // Other states, such as 0 after reset and 7 during the end-of-turn banner, run no step but
        // still repaint and check for an ending.
        switch (fields[0]) {
            case 15:
                opening();
                break;
            case 4:
                playerTurn(key);
                break;
            case 17:
                endTurn();
                break;
            case 6:
                enemyTurn();
                break;
            case 26:
                unitList();
                break;
        }
        // The board's tick is what redraws the game.
        game.repaintNow();
        boolean friends = false;
        boolean enemies = false;
        for (int i = 0; i < units.size(); i++) {
            Unit u = (Unit) units.elementAt(i);
            // Only units with a type below 9 count toward a side, the same test nextReady and the
            // AI use.
            if (u.stats[13] < 9) {
                if (u.stats[43] == 0)
                    friends = true;
                else
                    enemies = true;
            }
        }
        // With no friends left, ending gets false, a loss; this also holds when both sides are
        // empty.
        if (cellCodes != null && !(friends && enemies))
            return ending(friends);
        return false;
    }

    final boolean isPlaying() {
        // False only while the player may move the cursor freely, with no unit selected.
        return fields[0] != 4 || activeUnits.size() != 0;
    }

    /**
     * The board's own tick: units slide and the animation counter advances. Returns true while a
     * unit still moves.
     */
    final boolean handleInput(int dir, int key) {
        boolean moving = false;
        // The cursor is not in units, so it is not advanced here.
        for (int i = 0; i < units.size(); i++) {
            if (((Unit) units.elementAt(i)).processKey(dir, key))
                moving = true;
        }
        counters[0]++;
        return moving;
    }

    /**
     * The stage opening: the bars close, the script plays, the objective scrolls in, the bars
     * open and the player's turn begins.
     */
    private void opening() {
        // Bars close and the transition step is set back before the script lines are shown.
        game.playScroll(-2, 1);
        // The closed bars cover the screen; the script is shown with them at no height.
        game.transitionStep = 0;
        // The script is optional: with only one label row the opening goes straight to the
        // objective.
        String[] lines = labels.length > 1 ? labels[1] : null;
        for (scriptLine = 0; lines != null && scriptLine < lines.length; scriptLine++) {
            int portrait = numbers[1][scriptLine * 2 + 1];
            game.menuStyle = (byte) numbers[1][scriptLine * 2];
            game.typedChars = 0;
            game.showMessage(lines[scriptLine], portrait < 0 ? null : game.animations[portrait][0]);
        }
        // Marks the script as finished before the objective is shown.
        scriptLine = -1;
        game.menuStyle = 5;
        game.typedChars = 0;
        game.showMessage(labels[0][1], null);
        game.menuStyle = 0;
        game.playScroll(4, 0);
        beginPlayerTurn();
    }

    private void beginPlayerTurn() {
        selectionVisible = true;
        game.playMusic(2);
        // The turn number is put into the turn banner text.
        banner(MainCanvas.formatString(game.getText(6, 0), new String[]{"" + fields[1]}));
        fields[0] = 4;
        // Clears any queued state so it cannot override the player turn.
        nextState = -1;
    }

    private void banner(String text) {
        game.menuStyle = 10;
        game.typedChars = 0;
        game.showMessage(text, null);
        game.menuStyle = 0;
        flags = 127;
    }

    private void playerTurn(int key) {
        // Under AI control, each tick one ready unit of the player's acts in full; when the last
        // one finishes, finish has already moved the state to 17.
        if (aiControlled && activeUnits.size() == 0) {
            Unit u = nextReady(0);
            if (u != null)
                act(u);
            handleInput(-1, 0);
            return;
        }
        // Keys 0 and -1000 leave the reach on screen; any other key only clears it this tick.
        if (inDetail && key != 0 && key != -1000) {
            // The next key only clears the reach being shown.
            inDetail = false;
            selected.removeAllElements();
            targets.removeAllElements();
            return;
        }
        // Cancel does not end the tick: the cursor is still updated below.
        if (key == -8)
            cancel();
        // Arrow codes -1 to -4 and keypad 2, 8, 4, 6 map to the directions Unit.processKey uses: 0
        // up, 1 down, 2 left, 3 right.
        int dir = -1;
        if (key == -1 || key == Canvas.KEY_NUM2)
            dir = 0;
        else if (key == -2 || key == Canvas.KEY_NUM8)
            dir = 1;
        else if (key == -3 || key == Canvas.KEY_NUM4)
            dir = 2;
        else if (key == -4 || key == Canvas.KEY_NUM6)
            dir = 3;
        // Units only animate once the cursor has stopped sliding.
        if (!player.processKey(dir, key))
            handleInput(-1, 0);
    }

    /**
     * Fire on the map: select a unit of the player's, move it, pick the enemy it attacks, or show
     * the reach of any other unit. Unit.processKey calls this for the cursor.
     */
    final void select() {
        // Fire only acts in the free player-turn state.
        if (fields[0] != 4)
            return;
        int col = player.stats[0];
        int row = player.stats[1];
        Unit at = unitAt(col, row);
        if (activeUnits.size() == 0) {
            if (at == null)
                return;
            // Reach is worked out for any unit, so an enemy's or a finished unit's range can be
            // inspected too.
            targets = reach(at);
            // Only a live unit of the player's that has not acted can be taken. Its start cell is
            // kept in stats[2] and stats[3], and action state 0 means its destination is being
            // picked.
            if (at.stats[43] == 0 && at.stats[13] < 9 && at.stats[14] != 3) {
                activeUnits.addElement(at);
                at.stats[2] = at.stats[0];
                at.stats[3] = at.stats[1];
                at.stats[14] = 0;
                at.resetAction(1, 0);
            } else {
                selected.addElement(at);
                inDetail = true;
            }
            return;
        }
        Unit active = (Unit) activeUnits.elementAt(0);
        // The unit's own cell is first in reach, so firing on it lets the unit stay put.
        if (active.stats[14] == 0) {
            if (!contains(targets, col, row))
                return;
            moveTo(active, col, row);
            commands(active);
        } else if (mode == 3) {
            commands(active);
        } else if (at != null && at.stats[43] != active.stats[43] && contains(targets, col, row)) {
            attack(active, at);
            finish(active);
        }
    }

    /**
     * -8 on the map drops a selection; while an enemy is being picked it goes back to the
     * command menu.
     */
    private void cancel() {
        if (activeUnits.size() == 0)
            return;
        Unit active = (Unit) activeUnits.elementAt(0);
        targets.removeAllElements();
        // Before the unit has moved, cancel simply drops it from the selection.
        if (active.stats[14] == 0) {
            active.resetAction(0, 0);
            activeUnits = new Vector();
        } else {
            commands(active);
        }
    }

    /**
     * The command menu of a unit that has moved: 1 attack, 2 wait, 3 upgrade.
     */
    private void commands(Unit u) {
        // The loop returns to the command menu after each upgrade, so several levels can be spent
        // in a row.
        while (true) {
            mode = 2;
            Vector enemies = inRange(u);
            targets.removeAllElements();
            // Upgrades are offered only to units of the player's with a level to spend.
            boolean upgrade = u.stats[Unit.LEVEL] > 0 && u.stats[43] == 0;
            // Attack is only offered with an enemy in range; wait is always offered.
            String[] entries = enemies.size() > 0 ? (upgrade ? new String[]{"1", "2", "3"} : new String[]{"1", "2"})
                    : (upgrade ? new String[]{"2", "3"} : new String[]{"2"});
            int choice = game.showChoices(entries, 0, -1, -1, true);
            // On cancel MainCanvas has put the unit back already.
            if (choice < 0)
                return;
            if (choice == 1) {
                mode = 0;
                targets = enemies;
                // The cursor jumps to the first enemy in range so it can be fired on at once.
                int[] first = (int[]) enemies.elementAt(0);
                player.stats[0] = first[0];
                player.stats[1] = first[1];
                return;
            }
            if (choice == 2) {
                finish(u);
                return;
            }
            mode = 3;
            // The upgrade table has two leading entries and two per upgrade: a size of 8 gives 3
            // upgrades, labelled by their index.
            String[] ups = new String[(upgrades.size() - 2) / 2];
            for (int i = 0; i < ups.length; i++)
                ups[i] = "" + i;
            int up = game.showChoices(ups, 0, -1, -1, true);
            // A cancelled upgrade menu has reopened the command menu through the cursor.
            if (up < 0)
                return;
            // Field 1 of the chosen upgrade names the stat to raise and field 2 the amount added.
            u.stats[MainCanvas.readPackedValue(upgrades, up, 1, 0, null, false)] += MainCanvas.readPackedValue(upgrades, up, 2, 0, null, false);
            u.stats[Unit.LEVEL]--;
            dirty = true;
        }
    }

    private void finish(Unit u) {
        // Action state 3 marks the unit done; its new cell becomes its start cell.
        u.stats[14] = 3;
        u.stats[2] = u.stats[0];
        u.stats[3] = u.stats[1];
        u.resetAction(0, 0);
        activeUnits = new Vector();
        targets.removeAllElements();
        pendingTarget = null;
        mode = 0;
        dirty = true;
        // The last ready unit of the player's ends the turn; enemy units do not, since enemyTurn
        // finds the next one itself.
        if (u.stats[43] == 0 && nextReady(0) == null)
            fields[0] = 17;
    }

    /**
     * Sets the cell, then blocks until the unit has slid there. Each call to processKey moves each
     * axis up to 5 pixels in a straight line, with the view following and 30 ms per frame.
     * Example: two cells of 24 pixels is 48 pixels, so 10 frames and about 300 ms.
     */
    private void moveTo(Unit u, int col, int row) {
        u.stats[0] = col;
        u.stats[1] = row;
        u.stats[14] = 1;
        dirty = true;
        while (u.processKey(-1, 0)) {
            clampView(u.position[0], u.position[1], false, true);
            game.repaintNow();
            game.sleep(30);
        }
    }

    /**
     * Damage is attack minus defence, at least 1, plus 0 or 1. A unit at 0 hit points leaves the
     * map and its attacker gains a level.
     */
    private void attack(Unit attacker, Unit target) {
        pendingTarget = target;
        // Example: attack 7 against defence 5 deals 2 or 3 damage; attack 3 against defence 5 is
        // raised to 1 and deals 1 or 2.
        int damage = attacker.stats[Unit.ATTACK] - target.stats[Unit.DEFENCE];
        if (damage < 1)
            damage = 1;
        target.stats[Unit.HP] -= damage + randomInt(2);
        game.shakeTime = 6;
        // Six frames of 40 ms while the screen shakes.
        for (int i = 0; i < 6; i++) {
            game.repaintNow();
            game.sleep(40);
        }
        if (target.stats[Unit.HP] <= 0) {
            target.stats[Unit.HP] = 0;
            // The unit leaves both lists, so it is neither drawn nor counted; handleKey's check
            // for an ending sees this at the end of the tick.
            units.removeElement(target);
            deferred.removeElement(target);
            attacker.stats[Unit.LEVEL]++;
        }
        pendingTarget = null;
        dirty = true;
    }

    /**
     * The AI: move to the nearest reachable cell from which the nearest opposing unit is in range
     * and attack it, else as near to it as possible.
     */
    private void act(Unit u) {
        Unit goal = null;
        for (int i = 0; i < units.size(); i++) {
            Unit o = (Unit) units.elementAt(i);
            // The nearest target is by Manhattan distance; on a tie the one earlier in units is
            // kept, since the test is strict.
            if (o.stats[13] < 9 && o.stats[43] != u.stats[43] && (goal == null || distance(u, o.stats[0], o.stats[1]) < distance(u, goal.stats[0], goal.stats[1])))
                goal = o;
        }
        if (goal != null) {
            // Reach always holds the unit's own cell, so best is never null, and a unit already in
            // range stays where it is.
            Vector cells = reach(u);
            int[] best = null;
            int bestDistance = Integer.MAX_VALUE;
            // Cells come nearest first, so the first in range is the shortest walk.
            for (int i = 0; i < cells.size(); i++) {
                int[] c = (int[]) cells.elementAt(i);
                int d = distance(goal, c[0], c[1]);
                if (d <= u.stats[Unit.RANGE]) {
                    best = c;
                    break;
                }
                if (d < bestDistance) {
                    best = c;
                    bestDistance = d;
                }
            }
            // The cursor follows the acting unit so it ends on the unit's new cell.
            player.stats[0] = best[0];
            player.stats[1] = best[1];
            moveTo(u, best[0], best[1]);
            if (distance(goal, best[0], best[1]) <= u.stats[Unit.RANGE])
                attack(u, goal);
        }
        // The unit is marked done even when there was no target or it could not reach one.
        finish(u);
    }

    private void endTurn() {
        // State 7 runs no step; the queued state 6 starts the enemy turn on the next tick.
        fields[0] = 7;
        activeUnits = new Vector();
        targets.removeAllElements();
        mode = 0;
        dirty = true;
        game.playMusic(3);
        banner(game.getText(6, 1));
        runTransition(-5);
        nextState = 6;
    }

    private void enemyTurn() {
        // One enemy acts per tick, so the screen is redrawn between enemy moves.
        Unit u = nextReady(1);
        if (u != null) {
            act(u);
            return;
        }
        // Once no enemy is ready, the turn number rises and every unit, of either side, is ready
        // again at its current cell.
        fields[1]++;
        for (int i = 0; i < units.size(); i++) {
            Unit v = (Unit) units.elementAt(i);
            v.stats[14] = 0;
            v.stats[2] = v.stats[0];
            v.stats[3] = v.stats[1];
            v.resetAction(0, 0);
        }
        beginPlayerTurn();
    }

    /**
     * The unit list of the in-game menu: choosing a unit puts the cursor and the view on it.
     */
    private void unitList() {
        // Only the first 8 units are listed; cursorIndex is kept between openings and starts over
        // at 0 when it falls outside the list.
        int count = Math.min(8, units.size());
        menuEntries = new int[count][];
        String[] names = new String[count];
        for (int i = 0; i < count; i++) {
            Unit u = (Unit) units.elementAt(i);
            // Each entry carries the unit's icon and 1 if it has already acted this turn.
            menuEntries[i] = new int[]{u.stats[Unit.ICON], u.stats[14] == 3 ? 1 : 0};
            names[i] = name(u);
        }
        if (cursorIndex >= count)
            cursorIndex = 0;
        mode = 1;
        int choice = game.showChoices(names, 0, -1, -1, true);
        mode = 0;
        if (choice >= 0) {
            cursorIndex = choice;
            Unit u = (Unit) units.elementAt(choice);
            player.stats[0] = u.stats[0];
            player.stats[1] = u.stats[1];
            // The cursor's pixel position is set directly, so it jumps to the unit instead of
            // sliding, and the view is centred on it.
            centerOn(u.stats[0], u.stats[1], player.position);
            clampView(player.position[0], player.position[1], true, true);
        }
        // The list always returns to the free player turn, chosen or cancelled.
        fields[0] = 4;
    }

    /**
     * The ending: its text and the fade, then the next stage after a victory while one is left.
     */
    private boolean ending(boolean won) {
        clearSelection();
        game.menuStyle = 0;
        game.showMessage(game.getText(6, won ? 2 : 3), null);
        game.fading = true;
        // The fade rises 4 per frame, so 25 frames of 40 ms, about a second.
        for (game.fadeAlpha = 0; game.fadeAlpha < 100; game.fadeAlpha += 4) {
            game.repaintNow();
            game.sleep(40);
        }
        // A victory with a stage left loads it and play goes on; a loss or the last stage returns
        // true, leaving the fade for reset to clear.
        if (won && fields[2] + 1 < stageCount) {
            game.fading = false;
            game.fadeAlpha = 0;
            startStage(fields[2] + 1);
            return false;
        }
        return true;
    }

    private void startStage(int id) {
        clearSelection();
        fields[2] = id;
        fields[1] = 1;
        game.loadStage(id, this, true);
        int[] placements = numbers[0];
        // Placements come in groups of four: type, side, column, row; a short trailing group is
        // ignored.
        for (int i = 0; i + 3 < placements.length; i += 4) {
            Unit u = new Unit(this);
            int type = placements[i];
            u.stats[13] = type;
            u.stats[43] = placements[i + 1];
            u.stats[0] = placements[i + 2];
            u.stats[1] = placements[i + 3];
            for (int f = 0; f < TYPE_STATS.length; f++)
                u.stats[TYPE_STATS[f]] = MainCanvas.readPackedValue(attributeNames, type, f + 1, 0, null, false);
            u.stats[Unit.HP] = u.stats[Unit.MAX_HP];
            units.addElement(u);
        }
        placeUnits();
        // scriptLine 0 and state 15 make the next tick play the opening.
        scriptLine = 0;
        nextState = -1;
        fields[0] = 15;
        dirty = true;
    }

    /**
     * Puts every unit on its cell and the cursor on the first unit of the player's.
     */
    private void placeUnits() {
        deferred.removeAllElements();
        // The cursor prefers a unit still to act and otherwise falls back to any unit of the
        // player's.
        Unit first = nextReady(0);
        for (int i = 0; i < units.size(); i++) {
            Unit u = (Unit) units.elementAt(i);
            u.stats[2] = u.stats[0];
            u.stats[3] = u.stats[1];
            // Positions snap to the cell's centre, so nothing slides in.
            centerOn(u.stats[0], u.stats[1], u.position);
            registerEntity(u);
            if (first == null && u.stats[43] == 0)
                first = u;
        }
        if (first != null) {
            player.stats[0] = first.stats[0];
            player.stats[1] = first.stats[1];
        }
        centerOn(player.stats[0], player.stats[1], player.position);
        // The cursor joins the draw list as well; paint skips it there and draws it on top.
        registerEntity(player);
        clampView(player.position[0], player.position[1], true, true);
    }

    private void clearSelection() {
        activeUnits = new Vector();
        targets.removeAllElements();
        selected.removeAllElements();
        inDetail = false;
        pendingTarget = null;
        mode = 0;
    }

    private Unit nextReady(int side) {
        // Returns the first match in units order: a live unit of that side that has not acted this
        // turn.
        for (int i = 0; i < units.size(); i++) {
            Unit u = (Unit) units.elementAt(i);
            if (u.stats[43] == side && u.stats[13] < 9 && u.stats[14] != 3)
                return u;
        }
        return null;
    }

    private Unit unitAt(int col, int row) {
        // Matches any unit on the cell, live or not; the cursor is not in units.
        for (int i = 0; i < units.size(); i++) {
            Unit u = (Unit) units.elementAt(i);
            if (u.stats[0] == col && u.stats[1] == row)
                return u;
        }
        return null;
    }

    private static int distance(Unit u, int col, int row) {
        // Manhattan distance: from (2, 3) to (5, 1) is 3 + 2 = 5.
        return Math.abs(u.stats[0] - col) + Math.abs(u.stats[1] - row);
    }

    private static boolean contains(Vector cells, int col, int row) {
        for (int i = 0; i < cells.size(); i++) {
            int[] c = (int[]) cells.elementAt(i);
            if (c[0] == col && c[1] == row)
                return true;
        }
        return false;
    }

    /**
     * The cells a unit can reach with its move points, nearest first, around blocking terrain and
     * other units. Its own cell comes first.
     */
    private Vector reach(Unit u) {
        // A breadth-first search: steps holds each visited cell's walk length, -1 for unvisited,
        // and cells is the queue.
        int cols = view[10];
        int rows = view[11];
        int[] steps = new int[cols * rows];
        for (int i = 0; i < steps.length; i++)
            steps[i] = -1;
        Vector cells = new Vector();
        cells.addElement(new int[]{u.stats[0], u.stats[1]});
        steps[u.stats[1] * cols + u.stats[0]] = 0;
        for (int i = 0; i < cells.size(); i++) {
            int[] c = (int[]) cells.elementAt(i);
            int step = steps[c[1] * cols + c[0]];
            // Cells at the move limit are kept but not expanded: with MOVE 2, cells two steps away
            // are reached but nothing beyond them.
            if (step >= u.stats[Unit.MOVE])
                continue;
            for (int d = 0; d < 4; d++) {
                int col = c[0] + (d == 2 ? -1 : d == 3 ? 1 : 0);
                int row = c[1] + (d == 0 ? -1 : d == 1 ? 1 : 0);
                if (col < 0 || row < 0 || col >= cols || row >= rows || steps[row * cols + col] >= 0)
                    continue;
                // Blocking terrain and any occupied cell, friend or foe, stop the walk, so units
                // cannot pass through each other.
                if ((masks[0] >> cellCodes[row][col] & 1) != 0 || unitAt(col, row) != null)
                    continue;
                steps[row * cols + col] = step + 1;
                cells.addElement(new int[]{col, row});
            }
        }
        return cells;
    }

    /**
     * The cells of the opposing units that u can attack from where it stands.
     */
    private Vector inRange(Unit u) {
        Vector cells = new Vector();
        for (int i = 0; i < units.size(); i++) {
            Unit o = (Unit) units.elementAt(i);
            // With RANGE 1 only the four cells next to the unit count.
            if (o.stats[13] < 9 && o.stats[43] != u.stats[43] && distance(u, o.stats[0], o.stats[1]) <= u.stats[Unit.RANGE])
                cells.addElement(new int[]{o.stats[0], o.stats[1]});
        }
        return cells;
    }

    private String name(Unit u) {
        String[] text = {""};
        // The type's name is field 0 of its row in the unit-type table.
        MainCanvas.readPackedValue(attributeNames, u.stats[13], 0, 0, text, false);
        return text[0];
    }

    final void paint(Graphics g) {
        int width = MainCanvas.screenWidth;
        int height = MainCanvas.screenHeight;
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        if (cellCodes == null)
            return;
        // Adding dx and dy turns map pixels into screen pixels: minus the scroll offset, plus the
        // map area's origin.
        int dx = clipRect[0] - view[0];
        int dy = clipRect[1] - view[1];
        short[] centre = new short[2];
        // Every cell is drawn each paint; drawing is cut to the map area through clipRect.
        for (int row = 0; row < view[11]; row++) {
            for (int col = 0; col < view[10]; col++) {
                centerOn(col, row, centre);
                game.drawTilePart(g, tileIds[1][cellCodes[row][col]], centre[0] + dx, centre[1] + dy, clipRect, 0);
            }
        }
        // Highlights and units are kept inside the map area, off the info bar.
        g.setClip(clipRect[0], clipRect[1], clipRect[2] - clipRect[0], clipRect[3] - clipRect[1]);
        if (selectionVisible) {
            // Light for where a unit can go, red for what it can attack.
            boolean attacking = activeUnits.size() != 0 && ((Unit) activeUnits.elementAt(0)).stats[14] == 1;
            for (int i = 0; i < targets.size(); i++) {
                int[] c = (int[]) targets.elementAt(i);
                highlight(g, c[0], c[1], attacking ? 0x80E03020 : 0x60FFFFFF);
            }
        }
        for (int i = 0; i < deferred.size(); i++) {
            Unit u = (Unit) deferred.elementAt(i);
            if (u == player)
                continue;
            // The sprite set depends on the unit's animation and its side; FRAME >> 3 holds each
            // frame for 8 ticks.
            game.drawSpriteFrame(g, game.animations[u.stats[Unit.ANIMATION]][u.stats[43]], u.position[0] + dx, u.position[1] + dy, u.stats[Unit.FRAME] >> 3, -1, clipRect);
            // The map clip is set again after each sprite so the highlight below stays inside the
            // map.
            g.setClip(clipRect[0], clipRect[1], clipRect[2] - clipRect[0], clipRect[3] - clipRect[1]);
            if (u.stats[14] == 3)
                highlight(g, u.stats[0], u.stats[1], 0x80404040);
        }
        if (pendingTarget != null)
            highlight(g, pendingTarget.stats[0], pendingTarget.stats[1], 0xA0FF0000);
        // The cursor may be drawn across the whole screen.
        g.setClip(0, 0, width, height);
        // The cursor frame advances every 4 board ticks.
        if (phase == 0 && selectionVisible)
            game.drawVectorSprite(g, game.cursorFrames, player.position[0] + dx, player.position[1] + dy, counters[0] >> 2, -1);
        if ((flags & 32) != 0) {
            // The info bar names the unit under the cursor with its hit points.
            g.setColor(0x181818);
            g.fillRect(0, clipRect[3], width, height - clipRect[3]);
            Unit u = unitAt(player.stats[0], player.stats[1]);
            if (u != null) {
                String name = name(u);
                game.drawBox(2, height, g, name, false, u.stats[43] == 0 ? 0x2050A0 : 0xA03020);
                // The hit points go to the right of the name box, halfway down the info bar.
                game.drawNumber(g, game.font.stringWidth(name) + 18, (clipRect[3] + height) >> 1, u.stats[Unit.HP] + "/" + u.stats[Unit.MAX_HP], false, null);
            }
        }
    }

    private void highlight(Graphics g, int col, int row, int argb) {
        short[] centre = new short[2];
        centerOn(col, row, centre);
        // The box's top-left is the cell's centre minus half a cell, moved into screen pixels as
        // paint does.
        fillQuad(g, centre[0] - (cellGeometry[6] >> 1) + clipRect[0] - view[0], centre[1] - (cellGeometry[8] >> 1) + clipRect[1] - view[1], cellGeometry[6], cellGeometry[8], argb);
    }

    final void centerOn(int col, int row, short[] pos) {
        // Example: cells of 24 by 16 with no shift put cell (2, 1) at x 48 + 12 = 60, y 16 + 8 =
        // 24.
        pos[0] = (short) (col * cellGeometry[6] + row * cellGeometry[9] + (cellGeometry[6] >> 1));
        pos[1] = (short) (row * cellGeometry[8] + col * cellGeometry[7] + (cellGeometry[8] >> 1));
    }

    /**
     * Scrolls the view so that map pixel (x, y) shows, a cell away from the edges, or centred on
     * it, and keeps the view inside the map.
     */
    final void clampView(int x, int y, boolean center, boolean redraw) {
        int width = clipRect[2] - clipRect[0];
        int height = clipRect[3] - clipRect[1];
        int left = view[0];
        int top = view[1];
        if (center) {
            left = x - (width >> 1);
            top = y - (height >> 1);
        } else {
            // Keeps a cell's margin to each edge: with a 240-pixel view at left 0 and 24-pixel
            // cells, x 228 moves left to 12.
            int margin = cellGeometry[6];
            if (x - margin < left)
                left = x - margin;
            if (x + margin > left + width)
                left = x + margin - width;
            margin = cellGeometry[8];
            if (y - margin < top)
                top = y - margin;
            if (y + margin > top + height)
                top = y + margin - height;
        }
        // A map narrower than the view ends at 0, so the left edge of the map stays on screen.
        view[0] = (short) Math.max(0, Math.min(left, view[8] - width));
        view[1] = (short) Math.max(0, Math.min(top, view[9] - height));
        if (redraw)
            flags = 127;
    }

    /**
     * Puts u into the draw list, after the entities on its row and the rows above.
     */
    final void registerEntity(Unit u) {
        int i = 0;
        // The unit goes after every entry on its row or above, so units on one row keep the order
        // they were added.
        while (i < deferred.size() && ((Unit) deferred.elementAt(i)).stats[1] <= u.stats[1])
            i++;
        deferred.insertElementAt(u, i);
    }

    final int randomInt(int n) {
        // Returns 0 to n - 1; n must be positive.
        return random.nextInt(n);
    }

    /**
     * Drops the stage and clears the game after it ended.
     */
    final void reset() {
        game.releaseGame(this);
        clearSelection();
        // State 0 runs no step in handleKey until a new stage sets one.
        fields[0] = 0;
        nextState = -1;
        scriptLine = -1;
        phase = 0;
        selectionVisible = true;
        dirty = false;
        game.fading = false;
        game.fadeAlpha = 0;
        flags = 127;
    }

    final void runTransition(int mode) {
        game.slideTransition(mode);
        // Everything is redrawn once the slide is done.
        flags = 127;
        game.repaintNow();
    }

    static void fillQuad(Graphics g, int x, int y, int w, int h, int argb) {
        // Cut to the clip: MicroEmulator's drawRGB fails on pixels outside the screen.
        int right = Math.min(x + w, g.getClipX() + g.getClipWidth());
        int bottom = Math.min(y + h, g.getClipY() + g.getClipHeight());
        x = Math.max(x, g.getClipX());
        y = Math.max(y, g.getClipY());
        w = right - x;
        h = bottom - y;
        if (w <= 0 || h <= 0)
            return;
        // One ARGB value fills the block, and drawRGB with alpha on blends it: a 24 by 16 cell is
        // 384 ints.
        int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; i++)
            pixels[i] = argb;
        g.drawRGB(pixels, 0, w, x, y, w, h, true);
    }
}
