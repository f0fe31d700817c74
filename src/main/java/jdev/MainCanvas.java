/*
 * Runs a full-screen game on a Nokia FullCanvas. The constructor reads a packed data resource into
 * chunk offset tables, strings, colours, tile descriptors, composite sprite frames and animations.
 * It also keeps a second resource of encoded images in memory, which are decoded on demand and
 * tracked by per-image reference counts. A thread running run() plays an intro countdown, asks
 * about sound and waits for a key, then ticks about every 50 ms: menu picks go to handleCommand
 * and in-game keys go to the BattleBoard. Modal helpers (showChoices, showMenu, runSubMenu,
 * playScroll, slideTransition) block in their own loops, reading key state through pollInput and
 * redrawing synchronously through repaintNow. paint draws by screenState and then adds overlays
 * from fields those loops set before each repaint.
 */
package jdev;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MainCanvas extends FullCanvas implements Runnable {
    // Quarter sine wave in 5 degree steps, scaled to 256.
    private static final int SIN_TABLE[] = {0, 22, 44, 66, 88, 108, 128, 147, 165, 181, 196, 210, 222, 232, 241, 247, 252, 255, 256};
    /**
     * Full text of each line in a typewriter-style message. Its entries are also summed in
     * drawMenu to decide when typing has finished, while visibleLines holds only the revealed
     * prefixes.
     */
    private String[] textLines;
    private boolean cancelable;
    protected boolean ready;
    private boolean hidden;
    protected boolean soundOn;
    private boolean exiting;
    protected boolean dirty;
    /**
     * When scrollMode is positive, paint draws black bars at top and bottom, each 2 *
     * transitionStep pixels high. scrollEnd is recomputed there as the top of the lower bar.
     * playScroll sets scrollMode to 1 to open the bars and to -1 once they have closed.
     */
    private int scrollStart;
    private int scrollEnd;
    private byte scrollMode;
    protected byte shakeTime;
    /**
     * These defaults are replaced by the data header when it has one, and then always by the
     * canvas's real size in the constructor.
     */
    static short screenHeight = 128;
    static short screenWidth = 128;
    /**
     * Degrees per SIN_TABLE entry: 90 / (19 - 1) = 5.
     */
    private static final int SIN_STEP = 90 / (SIN_TABLE.length - 1);
    private Image[] images;
    protected Font font;
    private BattleBoard game;
    private int[] portrait;
    /**
     * Pairs of bytes (raw key code, replacement code) read from the data header. keyPressed
     * replaces the first match before any other handling. It stays null when the header has no
     * keys.
     */
    private byte[] keyMap;
    private Player bgmPlayer1;
    private Player bgmPlayer2;
    private Player bgmPlayer3;
    private Vector iconSet;
    public Vector iconSprites;
    private short wipeX;
    public Vector cursorFrames;
    private short textClipTop;
    protected byte transitionVariant;
    private boolean aiChoiceOpen;
    private byte introTimer;
    private Vector popupSprites;
    public Vector frameSprites;
    public Vector extraSprites;
    private boolean pickerOpen;
    private Vector fadeSprites;
    /**
     * One signed lag per screen row for the row-wipe transition, filled by slideTransition with
     * values from 0 down to -49 and dropped when it ends.
     */
    public byte[] rowOffsets;
    private boolean soundChoiceOpen;
    private int textColor;
    private boolean waiting;
    protected int[] tileData;
    private byte transitionKind;
    protected int[][] spriteFrames;
    protected int[] colorTable;
    /**
     * One count per image slot. A positive count keeps or loads the image on the next pass of
     * updateImageRefs with bit 2, and zero or less frees it.
     */
    private byte imageRefCounts[];
    /**
     * The image resource in memory. The offsets in chunk table 3 index straight into this array.
     */
    private byte imageData[];
    private short boxHeight;
    private byte selectedIndex;
    private byte buttonFlags;
    private short boxWidth;
    private short boxY;
    /**
     * Last key recorded by keyPressed, or 0. pollInput keeps returning it until a release or
     * resetInput clears it.
     */
    private int pendingKey;
    protected byte lineHeight;
    protected byte loadProgress;
    private int pageCount;
    private byte visibleRows;
    private int menuX;
    private int menuY;
    protected int[][][] animations;
    protected int[] animTimes;
    public int cursor;
    public short transitionStep;
    /**
     * Repeat gate for pendingKey. -1 marks a fresh press, positive values count polls that return
     * -1000 instead of the key, and 0 lets the key through on every poll.
     */
    private byte repeatDelay;
    /**
     * Counts polls down after a release. While it is positive, a new press is not treated as
     * fresh, so it repeats without the four-poll pause.
     */
    private byte releaseDelay;
    /**
     * Offset tables from the data header. Table 1 holds sprite-table offsets, 3 holds image
     * offsets into imageData, 4 holds animation offsets and 5 holds stage offsets. Each is null
     * when its stored count is zero.
     */
    private int[][] chunkOffsets;
    /**
     * Chooses what paint and the run loop do. 0 is the intro countdown, 1 the title wait, 2 the
     * screen drawn from helpFrames and strings[2], 3 the screen drawn from aboutLines, 100 the
     * menu and 101 the game.
     */
    private byte screenState;
    public byte fadeAlpha;
    /**
     * Set to -1 by keyReleased. The next pollInput clears the pending key and starts releaseDelay.
     */
    private int releaseFlag;
    private int typingLine;
    public int frameCounter;
    protected byte menuStyle;
    protected Vector dialogSprites;
    public boolean fading;
    /**
     * Running count of characters revealed by showMenu's typewriter loop. drawMenu compares it
     * with line lengths to pick which lines are complete.
     */
    public byte typedChars;
    private boolean initialized;
    protected String[] strings;
    private String[] aboutLines;
    private String imagePath;
    private String[] visibleLines;
    private String[] choices;
    private String[] extraItems;
    private String dataPath = "/res.png";
    private Thread gameThread;
    private Vector titleFrames;
    public Vector uiSprites;
    private Vector helpFrames;


    /**
     * All loading happens here, and the game thread starts only after it. Any exception from the
     * data resource abandons construction at the outer catch, so no thread is started.
     */
    public MainCanvas() {
        imagePath = "/resimg.png";
        ready = true;
        keyMap = null;
        pendingKey = 0;
        repeatDelay = 0;
        releaseDelay = 0;
        releaseFlag = 0;
        frameCounter = 0;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        // Two pixels of spacing per text row. drawMenu later overwrites this field with fixed
        // heights for some message styles, and those values stay in effect.
        lineHeight = (byte) (font.getHeight() + 2);
        uiSprites = new Vector();
        titleFrames = new Vector();
        helpFrames = new Vector();
        exiting = false;
        hidden = false;
        cancelable = true;
        choices = null;
        popupSprites = new Vector();
        frameSprites = new Vector();
        extraSprites = new Vector();
        iconSet = new Vector();
        dialogSprites = new Vector();
        fadeSprites = new Vector();
        cursorFrames = new Vector();
        iconSprites = new Vector();
        menuStyle = 0;
        wipeX = 0;
        textColor = 0;
        introTimer = 10;
        soundOn = false;
        visibleLines = null;
        extraItems = null;
        portrait = null;
        typingLine = 0;
        typedChars = 0;
        transitionKind = -1;
        scrollMode = -1;
        scrollStart = 0;
        scrollEnd = 0;
        fadeAlpha = 0;
        int word;
        try {
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(dataPath));
            word = dis.readInt();
            // The first int packs the chunk table count in its top byte and a flag in bit 23. When
            // the flag is set, a trailer with screen size and key map follows the animations.
            boolean hasHeader = ((word >> 23) & 0x1) != 0;
            chunkOffsets = new int[word >> 24][];
            for (int i = 0; i < chunkOffsets.length; i++) {
                // Each table is a short count followed by ints. readArray gives null for a zero
                // count, which loadStage checks for table 5.
                chunkOffsets[i] = (int[]) readArray(dis, 0, 1);
            }
            // One image slot per entry in chunk table 3. The images themselves are decoded later
            // by updateImageRefs.
            images = new Image[chunkOffsets[3].length];
            imageRefCounts = new byte[images.length];
            for (int i = 0; i < imageRefCounts.length; i++) {
                // Every image starts with one reference, so the first updateImageRefs pass with
                // bit 2 decodes every image that has not been released by then.
                imageRefCounts[i] = 1;
            }
            // A UTF string sits here and is read only to move past it.
            dis.readUTF();
            strings = (String[]) readArray(dis, 0, 0);
            colorTable = (int[]) readArray(dis, 0, 1);
            // Two ints describe each tile. Passing the doubled count to readArray means no count
            // prefix is read for this array.
            tileData = new int[dis.readShort() << 1];
            tileData = (int[]) readArray(dis, tileData.length, 1);
            short spriteCount = dis.readShort();
            spriteFrames = new int[spriteCount][];
            for (int i = 0; i < spriteCount; i++) {
                spriteFrames[i] = (int[]) readArray(dis, 0, 1);
            }
            int animCount;
            // The animation count is stored as one byte. Zero or negative values wrap by 256, so a
            // stored 0 means 256 and a byte of 0xC8 (read as -56) means 200.
            if ((animCount = dis.readByte()) <= 0) {
                animCount += 256;
            }
            animTimes = new int[animCount];
            animations = new int[animCount][][];
            for (int i = 0; i < animCount; i++) {
                animTimes[i] = dis.readInt();
                short subCount = dis.readByte();
                animations[i] = new int[subCount][];
                for (int j = 0; j < subCount; j++) {
                    animations[i][j] = (int[]) readArray(dis, 0, 1);
                }
            }
            // Trailer layout: one skipped byte, width, height, a key count, then keyCount * 2
            // bytes of key pairs for keyMap.
            if (hasHeader) {
                dis.readByte();
                screenWidth = dis.readShort();
                screenHeight = dis.readShort();
                byte keyCount;
                if ((keyCount = dis.readByte()) > 0) {
                    keyMap = (byte[]) readArray(dis, keyCount << 1, 3);
                }
            }
            dis.close();
            // The image resource starts with an int length. The rest is copied to index 4 onward,
            // so each byte sits at the same index it has in the resource, and the offsets in chunk
            // table 3 can be used directly.
            dis = new DataInputStream(getClass().getResourceAsStream(imagePath));
            word = dis.readInt();
            imageData = new byte[word + 4];
            dis.read(imageData, 4, word - 4);
            dis.close();
            // The real canvas size always wins over the header values read above.
            screenWidth = (short) getWidth();
            screenHeight = (short) getHeight();
            // The three players are created in order. If one fails, the ones after it stay null.
            // playMusic(-1) checks for null, and the track cases rely on the catch there.
            try {
                bgmPlayer1 = Manager.createPlayer(getClass().getResourceAsStream("/1.mid"), "audio/midi");
                bgmPlayer2 = Manager.createPlayer(getClass().getResourceAsStream("/2.mid"), "audio/midi");
                bgmPlayer3 = Manager.createPlayer(getClass().getResourceAsStream("/3.mid"), "audio/midi");
            } catch (Exception e) {
            }
            // The title animation is loaded with images at once, because paint needs it during the
            // intro countdown.
            loadAnimation(0, titleFrames, true);

            // The thread starts last, so run() sees every table filled in.
            gameThread = new Thread(this);
            gameThread.start();
        } catch (Exception e) {
            return;
        }
    }


    /**
     * Animates the scroll bars. With a positive offset it closes them: transitionStep counts down
     * from limit by offset every 40 ms, for example limit 32 and offset 2 give 17 frames.
     * Otherwise it opens them, and the caller must pass a negative offset so the step grows by its
     * size up to screenHeight / 4, leaving scrollMode at 1 for a later closing call.
     */
    final void playScroll(int offset, int limit) {
        if (offset > 0) {
            // The closing branch does not set scrollMode. The bars are only drawn if an earlier
            // opening call left scrollMode at 1.
            for (transitionStep = (short) limit; transitionStep >= 0; ) {
                game.flags = 3;
                if (15 == game.statField(0, 0, false) || game.scriptLine == -1)
                    game.nextState = 4;
                else if (18 == game.statField(0, 0, false) || 27 == game.statField(0, 0, false))
                    game.nextState = 3;
                repaintNow();
                sleep(40);
                transitionStep -= offset;
            }
            scrollMode = -1;
            game.flags = 35;
            return;
        }
        // Opening branch: the bars are drawn from transitionStep each frame, so at screenHeight /
        // 4 the two bars together cover half the screen.
        scrollStart = 0;
        scrollEnd = screenHeight - 2;
        scrollMode = 1;
        transitionStep = (short) limit;
        // The light wipe runs only if transitionStep lands exactly on screenHeight / 4. With
        // height 128 the target is 32: limit 0 with offset -4 reaches it, but offset -5 jumps from
        // 30 to 35 and skips the wipe.
        while (transitionStep <= (screenHeight >> 2)) {
            if (transitionStep == (screenHeight >> 2)) {
                int sparkle = 0;
                // Each step adds px + 1 plus a sparkle bonus that grows by 2 at every multiple of
                // 30. For example px 0 gives wipeX 3 and px 1 gives 7, so the line speeds up until
                // wipeX reaches screenWidth.
                for (int px = 0; px < screenWidth && wipeX < screenWidth; px++) {
                    if (px % 30 == 0) {
                        sparkle++;
                        sparkle++;
                    }
                    wipeX += px;
                    wipeX++;
                    wipeX += sparkle;
                    repaintNow();
                    sleep(20);
                }
            }
            // Cleared on every step, so paint draws the wipe line only while the loop above is
            // running.
            wipeX = 0;

            repaintNow();
            sleep(50);
            transitionStep -= offset;
        }

    }

    /**
     * Shows a one-off message with button flags 8, which means no button row. Any accept or cancel
     * key returns 4, and bit 8 makes showMenu refresh the game view on close.
     */
    final void showMessage(String text, int[] portrait) {
        // The portrait is passed on as the frame record drawn in the box.
        showMenu(text, 8, 0, null, portrait);
    }

    /**
     * Uses button flags 11 (left and right buttons plus bit 8). showMenu returns 1 only for the
     * accept keys and 2 for cancel, so only 1 counts as yes.
     */
    final boolean confirm(String question) {
        if (showMenu(question, 11, 0, null, null) == 1)
            return true;
        return false;
    }

    /**
     * Rounds to the nearest 5 degree entry and is valid only for 0 to 90. For example 47 gives (47
     * + 2) / 5 = 9, which is SIN_TABLE[9] = 181, close to 256 * sin 45.
     */
    private static int sinQuarter(int degrees) {
        return SIN_TABLE[(degrees + (SIN_STEP >> 1)) / SIN_STEP];
    }

    /**
     * After this, pollInput returns 0 until a new key press is recorded.
     */
    protected final void resetInput() {
        releaseFlag = 0;
        pendingKey = 0;
        repeatDelay = 0;
        releaseDelay = 0;
    }

    /**
     * Takes the index picked from a menu. The same code means a different action in the game
     * (screenState 101) than on the menu screen. A negative code from a cancelled picker matches
     * no case.
     */
    public final void handleCommand(int code) {

        // Two entries for the two-way pickers. showChoices is called outside modes 2 and 3 here,
        // so it returns the index 0 or 1, or -1 on cancel.
        String[] pickerEntries = {"1", "2"};

        switch (code) {
            case 0: {
                if (screenState == 101) {
                    if (game.statField(0, 0, false) == 4) {
                        pickerOpen = true;
                        int slot;
                        // Cancelling the slot picker drops out without saving.
                        if ((slot = showChoices(pickerEntries, 0, -1, 0, true)) < 0) {
                            resetInput();
                            // Queues -6 as if it had been pressed. The run loop keeps a pending -6
                            // instead of resetting input, so on its next poll it can reopen the
                            // in-game menu.
                            keyPressed(-6);
                            pickerOpen = false;
                            return;
                        }
                        if (game.saveSlot(slot + 1)) {
                            showMessage(getLine(strings[4], 4), null);
                            game.saveSettings();
                        } else {
                            showMessage(getLine(strings[4], 5), null);
                        }
                        pickerOpen = false;
                    }
                    return;
                }
                releaseSprites(titleFrames);
                loadGameSprites();
                repaintNow();
                game.newGame();
                screenState = 101;
                return;
            }
            case 1: {
                if (screenState == 101) {
                    game.statField(0, 26, true);
                    return;
                }
                // Loading from the menu screen. The 101 case returned above, so the first argument
                // to loadGame is always false here.
                pickerOpen = true;
                int slot;
                if ((slot = showChoices(pickerEntries, 0, -1, 65, true)) < 0) {
                    pickerOpen = false;
                    resetInput();
                    keyPressed(-6);
                    return;
                }
                repaintNow();
                releaseSprites(titleFrames);
                loadGameSprites();
                // When the load fails, the message is shown and a new game starts instead. Either
                // way the state ends at 101.
                if (!game.loadGame(screenState == 101, slot + 1)) {
                    pickerOpen = false;
                    showMessage(getLine(strings[4], 2), null);
                    game.newGame();
                    screenState = 101;
                }
                pickerOpen = false;
                screenState = 101;
                return;
            }
            case 2: {
                if (screenState == 101) {
                    // Sound picker: index 0 turns sound on and index 1 turns it off.
                    soundChoiceOpen = true;
                    int choice;
                    if ((choice = showChoices(pickerEntries, 0, -1, 35, true)) < 0) {
                        resetInput();
                        keyPressed(-6);
                        soundChoiceOpen = false;
                        return;
                    }
                    if (choice == 0)
                        soundOn = true;
                    else
                        soundOn = false;
                    soundChoiceOpen = false;
                    // playMusic does nothing while soundOn is false. It is raised for the one stop
                    // call and lowered again.
                    if (!soundOn) {
                        // Stop the music while sound is switched off
                        soundOn = true;
                        playMusic(-1);
                        soundOn = false;
                        resetInput();
                        return;
                    }
                    // Track 1 plays when statField(2, 0, false) is 10, otherwise track 2.
                    if (game.statField(2, 0, false) != 10)
                        playMusic(2);
                    else
                        playMusic(1);
                    soundOn = true;
                    return;
                }
                // The current state is restored by runSubMenu on exit. The scroll limit is the
                // wrapped line count plus five, less the rows that fit. For example 20 lines with
                // height 128 and lineHeight 16 give 20 + 5 - 8 = 17 positions, with negative
                // results clamped to 0.
                byte targetState = screenState;
                screenState = 3;
                int cutEnd;
                if ((cutEnd = aboutLines.length + 5 - screenHeight / lineHeight) < 0)
                    cutEnd = 0;
                runSubMenu(cutEnd, targetState);
                return;
            }
            case 3: {
                if (screenState == 101) {
                    aiChoiceOpen = true;
                    int choice;
                    if ((choice = showChoices(pickerEntries, 0, -1, 45, true)) < 0) {
                        resetInput();
                        aiChoiceOpen = false;
                        keyPressed(-6);
                        return;
                    }
                    if (choice == 0)
                        game.aiControlled = false;
                    else
                        game.aiControlled = true;
                    aiChoiceOpen = false;
                    return;
                } else {
                    // Loads the help animation and measures frame 0 to size the scroll range. For
                    // example a 40 px frame, lineHeight 16, 10 text lines and height 128 give 44 /
                    // 16 + 10 - 8 + 1 = 5, raised to 6. Negative results become 0.
                    byte targetState = screenState;
                    screenState = 2;
                    loadAnimation(4, helpFrames, true);
                    short[] region = {0, 0, 0, 0};
                    computeVectorBounds(0, 0, helpFrames, 0, region);
                    int cutEnd;
                    if ((cutEnd = (4 + region[3] - region[1]) / lineHeight + splitLines(strings[2], false).length - screenHeight / lineHeight + 1) < 0)
                        cutEnd = 0;
                    else
                        cutEnd++;
                    runSubMenu(cutEnd, targetState);
                    releaseSprites(helpFrames);
                    return;
                }
            }
            case 4: {
                // Leaving the game: the selection is cleared, the game is saved and the menu
                // screen returns. The title animation is reloaded because starting a game released
                // it.
                if (screenState == 101) {
                    game.inDetail = false;
                    game.selected.removeAllElements();
                    game.save();
                    loadAnimation(1, titleFrames, true);
                    screenState = 100;
                    return;
                }
                // Quitting from the menu screen saves settings and the game first, then sets
                // exiting so the run loop stops.
                game.saveSettings();
                game.save();
                exiting = true;
                CatMID.quitApp();
                return;
            }
            // Ends the turn for every unit still able to act, as the run loop's confirm path does.
            // A unit is skipped when stats[13] >= 9, stats[43] != 0 or stats[14] == 3. Nothing
            // happens when statField(0, 0, false) is 6.
            case 5: {
                if (game.statField(0, 0, false) != 6) {
                    for (int idx = 0; idx < game.units.size(); ++idx) {
                        Unit actor;
                        if ((actor = (Unit) game.units.elementAt(idx)).stats[13] >= 9 || actor.stats[43] != 0 || actor.stats[14] == 3)
                            continue;
                        actor.resetAction(0, 0);
                        actor.stats[14] = 3;
                        actor.stats[2] = actor.stats[0];
                        actor.stats[3] = actor.stats[1];
                    }
                    game.statField(0, 17, true);
                }
                return;
            }
        }
    }

    /**
     * Anchor 20 is Graphics.TOP | Graphics.LEFT. The shadow is drawn first, one pixel down and
     * right, so the text covers it.
     */
    static void drawShadowText(String string, int dx, int dy, Graphics g, int color, int shadowColor) {
        g.setColor(shadowColor);
        g.drawString(string, dx + 1, dy + 1, 20);
        g.setColor(color);
        g.drawString(string, dx, dy, 20);
    }

    /**
     * The outline colour is drawn at four one-pixel offsets, then the text is drawn over it at the
     * exact position.
     */
    static void drawOutlinedText(Graphics g, String string, int dx, int dy, int color, int outlineColor) {
        g.setColor(outlineColor);
        g.drawString(string, dx, dy + 1, 20);
        g.drawString(string, dx + 1, dy, 20);
        g.drawString(string, dx, dy - 1, 20);
        g.drawString(string, dx - 1, dy, 20);
        g.setColor(color);
        g.drawString(string, dx, dy, 20);
    }

    /**
     * Each entry of a frame record is either one packed part or, with the sign bit set, an index
     * into spriteFrames for a list of parts. animPhase picks the entry modulo the record length,
     * and a partIndex of 0 or more draws only that part.
     */
    final void drawSpriteFrame(Graphics g, int[] frameRecord, int originX, int originY, int animPhase, int partIndex, short[] clip) {
        int frame = animPhase % frameRecord.length;
        int[] parts;
        // A negative entry points to a composite frame in spriteFrames
        if ((parts = new int[]{frameRecord[frame]})[0] >> 31 != 0) {
            parts = spriteFrames[parts[0] & 0x7FFFFFFF];
        }
        for (int part = 0; part < parts.length; ++part) {
            if (partIndex < 0 || part == partIndex) {
                // Part layout: tile id in bits 20 to 30, x offset in bits 10 to 19 and y offset in
                // bits 0 to 9, both offsets biased by 512. Tile 3 at (+10, -5) packs as 3 << 20 |
                // 522 << 10 | 507 = 3680763.
                drawTilePart(g, parts[part] >> 20 & 2047, originX + ((parts[part] >> 10 & 1023) - 512), originY + ((parts[part] & 1023) - 512), clip, 0);
            }
        }
    }

    /**
     * Draws one tile centred on the origin by clipping to the tile's screen rectangle and drawing
     * the whole source image shifted so the source rectangle lands under the clip. srcOffset moves
     * the source x, which drawNumber uses to step along a strip of digit glyphs.
     */
    final void drawTilePart(Graphics g, int index, int originX, int originY, short clip[], int srcOffset) {
        // First int of the pair: image index in bits 24 to 31, source x in bits 12 to 23 and
        // source y in bits 0 to 11, both biased by 2048. Second int: transform in bits 24 to 31,
        // width in 12 to 23 and height in 0 to 11.
        int word = index << 1;
        Image image = images[tileData[word] >> 24 & 255];
        int srcX = (tileData[word] >> 12 & 4095) - 2048 + srcOffset;
        int srcY = (tileData[word] & 4095) - 2048;
        int transform = tileData[word + 1] >> 24 & 255;
        int width = tileData[word + 1] >> 12 & 4095;
        int height = tileData[word + 1] & 4095;
        if (image == null)
            return;
        // Transforms 1 and 3 turn the tile by 90 or 270 degrees, so its on-screen width and height
        // swap.
        if (transform == 1 || transform == 3) {
            int temp = width;
            width = height;
            height = temp;
        }
        // Halving with a shift rounds down, so a 7 px wide tile at x 20 starts at 17.
        int drawX = originX - (width >> 1);
        int drawY = originY - (height >> 1);
        int clipX = drawX;
        int clipY = drawY;
        int clipW = clipX + width;
        int clipH = clipY + height;
        // The optional clip is {left, top, right, bottom}, with right and bottom exclusive, and is
        // intersected with the tile rectangle.
        if (clip != null) {
            if (clipX < clip[0])
                clipX = clip[0];
            if (clipY < clip[1])
                clipY = clip[1];
            if (clipW > clip[2])
                clipW = clip[2];
            if (clipH > clip[3])
                clipH = clip[3];
        }
        // Stops on an empty intersection, or one that lies wholly right of or below the screen.
        if (clipW <= clipX || clipH <= clipY)
            return;
        if (clipX >= screenWidth || clipY >= screenHeight)
            return;
        // Also stops when the rectangle lies wholly left of or above the screen.
        if (clipW <= 0 || clipH <= 0) {
            return;
        }
        // The Graphics clip takes width and height, so the exclusive right and bottom are turned
        // back into sizes.
        g.setClip(clipX, clipY, clipW - clipX, clipH - clipY);
        DirectGraphics directGraphics = transform == 0 ? null : DirectUtils.getDirectGraphics(g);
        // Each case works out where the image's top-left corner must go after the DirectGraphics
        // turn or flip, so that the chosen source rectangle still lands at drawX, drawY.
        switch (transform) {
            case 0: {
                g.drawImage(image, drawX - srcX, drawY - srcY, 20);
                break;
            }
            case 1: {
                directGraphics.drawImage(image, drawX - srcY, drawY - (image.getWidth() - srcX - height), 20, 90);
                break;
            }
            case 2: {
                directGraphics.drawImage(image, drawX - (image.getWidth() - srcX - width), drawY - (image.getHeight() - srcY - height), 20, 180);
                break;
            }
            case 3: {
                directGraphics.drawImage(image, drawX - (image.getHeight() - srcY - width), drawY - srcX, 20, 270);
                break;
            }
            case 4: {
                // 8192 and 16384 are the DirectGraphics FLIP_HORIZONTAL and FLIP_VERTICAL flags.
                // The 90, 180 and 270 cases pass rotation angles.
                directGraphics.drawImage(image, drawX - (image.getWidth() - srcX - width), drawY - srcY, 20, 8192);
                break;
            }
            case 5: {
                directGraphics.drawImage(image, drawX - srcX, drawY - (image.getHeight() - srcY - height), 20, 16384);
                break;
            }
        }
        // Resets the clip to the full screen after every tile, so a caller's own clip does not
        // survive this call.
        g.setClip(0, 0, screenWidth, screenHeight);

    }

    /**
     * Draws a bevelled label whose bottom edge sits on baselineY. With alignRight, anchorX is the
     * right edge instead of the left. For example text 30 px wide makes the box 38 px wide, so a
     * right anchor of 123 starts it at 85.
     */
    final void drawBox(int anchorX, int baselineY, Graphics g, String text, boolean alignRight, int accentColor) {
        int boxW = font.stringWidth(text) + 8;
        int boxH = lineHeight + 4;
        if (alignRight)
            anchorX -= boxW;
        int boxTop = baselineY - boxH;
        // tintScreen sets a colour shifted from the accent: -120 for the outline, +40 for the top
        // and left highlight and -60 for the bottom and right shade.
        tintScreen(g, accentColor, -120);
        g.drawRect(anchorX - 1, boxTop - 1, boxW + 1, boxH + 1);
        g.setColor(accentColor);
        g.fillRect(anchorX, boxTop, boxW, boxH);
        tintScreen(g, accentColor, 40);
        g.fillRect(anchorX, boxTop + 1, 1, boxH - 2);
        g.fillRect(anchorX + 1, boxTop, boxW - 2, 1);
        tintScreen(g, accentColor, -60);
        g.fillRect(anchorX + 1, boxTop + boxH - 1, boxW - 2, 1);
        g.fillRect(anchorX + boxW - 1, boxTop + 1, 1, boxH - 2);
        drawOutlinedText(g, text, anchorX + 4, boxTop + 3, 15060034, 2889988);
    }


    /**
     * Draws a message box's background, portrait and text. menuStyle picks the background and the
     * portrait anchor. Styles 0, 5, 6 and 15 list lines from offset, and every other style uses
     * the typewriter layout driven by typingLine and typedChars.
     */
    private void drawMenu(Graphics g, int clipX, int clipY, int clipW, int clipH, String[] lines, int offset, int[] portrait) {
        int anchorX = 0;
        int anchorY = 0;
        // Styles 1 to 4 and 10 set lineHeight to 18 and style 5 sets it to 17. These values
        // replace the font-based height in the shared field for everything later laid out from it.
        switch (menuStyle) {
            case 0: {
                if ((buttonFlags & 1) == 1) {
                    drawVectorSprite(g, frameSprites, screenWidth >> 1, screenHeight >> 1, 22, -1);
                    break;
                }
                drawVectorSprite(g, frameSprites, screenWidth >> 1, screenHeight >> 1, 13, -1);
                break;
            }
            case 1: {
                drawSpriteFrame(g, animations[game.tileIds[0][0]][1], screenWidth >> 1, screenHeight >> 1, game.counters[0], -1, game.clipRect);
                anchorX = 8;
                anchorY = screenHeight - 79;
                lineHeight = 18;
                break;
            }
            case 2: {
                anchorX = 144;
                anchorY = screenHeight - 40;
                lineHeight = 18;
                drawSpriteFrame(g, animations[game.tileIds[0][0]][2], screenWidth >> 1, screenHeight >> 1, game.counters[0], -1, game.clipRect);
                break;
            }
            case 3: {
                anchorX = 6;
                anchorY = 7;
                lineHeight = 18;
                drawVectorSprite(g, frameSprites, screenWidth >> 1, screenHeight >> 1, 25, -1);
                break;
            }
            case 4: {
                anchorX = 144;
                anchorY = 7;
                lineHeight = 18;
                drawVectorSprite(g, frameSprites, screenWidth >> 1, screenHeight >> 1, 25, -1);
                break;
            }
            case 5: {
                lineHeight = 17;
                break;
            }
            case 10: {
                drawVectorSprite(g, frameSprites, screenWidth >> 1, (screenHeight >> 1) - 39, 13, -1);
                lineHeight = 18;
                break;
            }
            case 15: {
                drawVectorSprite(g, uiSprites, screenWidth >> 1, screenHeight >> 1, 25, -1);
                break;
            }
        }
        // On screen state 3 the frame for that screen is drawn over whatever background the style
        // drew.
        if (screenState == 3)
            drawVectorSprite(g, uiSprites, screenWidth >> 1, screenHeight >> 1, 24, -1);
        // The portrait frame is animated by frameCounter and drawn at the anchor the style chose,
        // which is 0, 0 for styles that set none.
        if (portrait != null) {
            short[] region = {0, 0, 0, 0};
            computeBounds(0, 0, portrait[0], region, -1);
            drawSpriteFrame(g, portrait, anchorX, anchorY, frameCounter, -1, null);
        }
        // The clip reaches 25 px below the box so the last row's descenders and the button row are
        // not cut.
        g.setClip(clipX, clipY, clipW, clipH + 25);
        int drawY = clipY + 1;
        // Rows that fit the box. One is kept free for the button row when any of button bits 1, 2
        // or 4 are set.
        int rowCount = clipH / lineHeight;
        if (visibleLines != null && (buttonFlags & 7) != 0)
            rowCount--;
        if (lines == null)
            return;
        if (menuStyle != 0 && menuStyle != 5 && menuStyle != 6 && menuStyle != 15) {
            // Typewriter style: previous line, current line and the closing lines
            for (int idx = 0; idx < 1; ++idx) {
                drawY += idx * lineHeight;
                int startIndex = typingLine;
                int k = 0;
                if (typingLine > 0)
                    k = typingLine - 1;
                for (int idx2 = k; idx2 < typingLine; ++idx2) {
                    if (typedChars > visibleLines[typingLine - 1].length()) {
                        if (menuStyle == 10) drawOutlinedText(g, lines[k], clipX + 1, drawY, 15125827, 5123592);
                        else drawShadowText(lines[k], clipX + 1, drawY, g, 15125827, 5123592);
                        drawY += lineHeight;
                    }
                }
                if (lines != null) {
                    if (menuStyle == 10) drawOutlinedText(g, lines[startIndex], clipX + 1, drawY, 15125827, 5123592);
                    else if (lines[startIndex] != null)
                        drawShadowText(lines[startIndex], clipX + 1, drawY, g, 15125827, 5123592);
                }
                int totalChars = 0;
                for (int idx2 = 0; idx2 < textLines.length; ++idx2) {
                    totalChars += textLines[idx2].length();
                }
                // On the last line, after typedChars passes the total length (showMenu adds one
                // extra after typing for styles 1 and 2), styles 1 and 2 redraw the closing lines
                // in textColor. Other typewriter styles stop here.
                if (typingLine + 1 == visibleLines.length && typedChars > totalChars) {
                    if (menuStyle != 1 && menuStyle != 2) {
                        break;
                    }
                    int windowOffset = startIndex < 1 ? 1 : 0;
                    for (int off = -1; off < 1 - windowOffset; ++off) {
                        if (off == 0) drawY += lineHeight;
                        else drawY += lineHeight * (off + windowOffset);
                        drawShadowText(lines[startIndex + off + windowOffset], clipX + 1, drawY, g, textColor, 5123592);
                    }
                    sleep(10);
                    break;
                }
            }
        } else {
            // List layout: rows are drawn from lines[offset] until the box is full or the lines
            // run out.
            int idx;
            for (int idx2 = 0; idx2 < rowCount && (idx = idx2 + offset) < lines.length; ++idx2) {
                // Style 5 clips rows into three bands. A row at or above textClipTop is cut to a
                // thin band at textClipTop. A row within 20 px of the bottom is cut to an 8 px
                // band and drawn in a second colour. Other rows use the area from textClipTop
                // down.
                if (menuStyle == 5) {
                    int color;
                    if (drawY <= textClipTop) {
                        color = 15125827;
                        g.setClip(0, textClipTop, screenWidth, textClipTop + 2);
                        g.setColor(color);
                    } else if (drawY >= screenHeight - 20) {
                        color = 9730840;
                        g.setClip(0, screenHeight - 12, screenWidth, 8);
                        g.setColor(color);
                    } else {
                        g.setClip(0, textClipTop, screenWidth, screenHeight - 4);
                        color = 15125827;
                    }
                    g.setColor(color);
                    g.drawString(lines[idx], clipX + 1, drawY, 20);
                } else if (lines[idx].length() > 0 && lines[idx].charAt(0) == '#') {
                    ++drawY;
                    drawShadowText(lines[idx].substring(1), clipX + 2, drawY, g, 10453799, 2763306);
                    ++drawY;
                } else {
                    drawShadowText(lines[idx], clipX + 2, drawY, g, 14005813, 2889988);
                }
                drawY += lineHeight;
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws the soft-key hints and the open choice list. game.mode picks the layout: icon entries
     * from game.menuEntries in mode 1, numeric ids in modes 2 and 3, and fixed popup images by
     * cursor otherwise.
     */
    private void drawChoices(Graphics g) {
        // With no list open, only the menu screen gets the left hint, part 0 of frame 1.
        if (choices == null) {
            if (screenState == 100) {
                drawVectorSprite(g, uiSprites, 1, screenHeight - 1, 1, 0);
            }
            return;
        }
        drawVectorSprite(g, uiSprites, 1, screenHeight - 1, 1, 1);
        if (cancelable) drawVectorSprite(g, uiSprites, screenWidth - 1, screenHeight - 1, 1, 2);
        String[] items = this.choices;
        int anchorX = this.menuX;
        int anchorY = this.menuY;
        int maxVisible = this.visibleRows;
        int[] textPixels = new int[items.length];
        // Mode 1 pads the width by 5 when the widest label is at least 32 px, otherwise by 18.
        // Rows are 13 px, and a negative anchor centres the box on that axis.
        if (game.mode == 1) {
            int widest;
            int canvasW;
            if ((widest = measureWidths(items, textPixels)) >= 32) canvasW = widest + 5;
            else canvasW = widest + 18;
            if (maxVisible <= 0) maxVisible = items.length;
            int canvasH = 13 * maxVisible;
            if (anchorX < 0) anchorX = (screenWidth - canvasW) >> 1;
            if (anchorY < 0) anchorY = (screenHeight - canvasH) >> 1;
            // The background frame follows the entry count: 8 entries use frame 18, others use
            // count - 2, so 5 entries use frame 3.
            if (game.menuEntries.length == 8)
                drawVectorSprite(g, frameSprites, anchorX - 3, anchorY - 8, 18, -1);
            else
                drawVectorSprite(g, frameSprites, anchorX - 3, anchorY - 8, 1 + game.menuEntries.length - 3, -1);
            // The window starts so that the cursor is on the last visible row. For example cursor
            // 6 with 4 rows shows entries 3 to 6, while a cursor inside the first window starts at
            // 0.
            int start;
            if ((start = cursor - maxVisible + 1) < 0)
                start = 0;
            int textY = anchorY + 1;
            int centerX = anchorX + (canvasW >> 1);
            for (int row = 0; row < maxVisible; ++row) {
                int idx = (row + start) % items.length;
                drawVectorSprite(g, iconSprites, centerX - (textPixels[idx] >> 1), textY, game.menuEntries[idx][0], -1);
                if (idx == cursor)
                    drawVectorSprite(g, frameSprites, centerX, textY + 6, 6, 0);
                // A non-zero second value in the entry adds a marker right of its label.
                if (game.menuEntries[idx][1] != 0)
                    drawVectorSprite(g, frameSprites, centerX + (textPixels[idx] >> 1) + 6, textY + 2, 7, 0);
                textY += 13;
            }
            return;
        }
        // Modes 2 and 3 list numeric ids as strings. Mode 3 narrows the box and uses rows one
        // pixel shorter than lineHeight.
        if (game.mode >= 2) {
            int widest;
            int canvasW = (widest = measureWidths(items, textPixels)) + 18;
            if (maxVisible <= 0) maxVisible = items.length;
            int rowH = 12;
            if (game.mode == 3) {
                canvasW = widest + 4;
                rowH = lineHeight - 1;
            }
            int canvasH = rowH * maxVisible;
            if (anchorX < 0) anchorX = (screenWidth - canvasW) >> 1;
            if (anchorY < 0) anchorY = (screenHeight - canvasH) >> 1;
            // Mode 3 background: 5 or more items use frame 5, a single item frame 17, and others
            // items - 1. Other modes use frame 16 for one item, otherwise items - 2.
            if (game.mode == 3) {
                if (items.length >= 5) {
                    drawVectorSprite(g, frameSprites, anchorX - 5, anchorY - 10, 5, -1);
                } else if (items.length == 1) {
                    drawVectorSprite(g, frameSprites, anchorX - 5, anchorY - 10, 17, -1);
                } else {
                    drawVectorSprite(g, frameSprites, anchorX - 5, anchorY - 10, items.length - 1, -1);
                }
            } else if (items.length == 1) {
                drawVectorSprite(g, frameSprites, anchorX - 4, anchorY - 10, 16, -1);
            } else {
                drawVectorSprite(g, frameSprites, anchorX - 4, anchorY - 10, 1 + items.length - 3, -1);
            }
            int start;
            if ((start = cursor - maxVisible + 1) < 0)
                start = 0;
            int textY = anchorY + 1;
            int centerX = anchorX + (canvasW >> 1);
            for (int row = 0; row < maxVisible; ++row) {
                int idx = (row + start) % items.length;
                if (game.mode == 3) {
                    String[] label = {""};
                    // In mode 3 each id names a record in game.upgrades, and field 0 of that
                    // record gives the label text.
                    readPackedValue(game.upgrades, Integer.parseInt(items[idx]), 0, 0, label, false);
                    drawOutlinedText(g, label[0], centerX - (textPixels[0] >> 1), textY, idx == cursor ? 15125827 : 11634201, 2889988);
                } else {
                    // Otherwise id n draws part n - 1 of uiSprites frame 9.
                    drawVectorSprite(g, uiSprites, centerX - (textPixels[idx] >> 1), textY + 1, 9, Integer.parseInt(items[idx]) - 1);
                }
                if (idx == cursor) {
                    if (game.mode == 3) {
                        drawVectorSprite(g, frameSprites, centerX + 12, textY + (rowH >> 1) + 4, 6, 0);
                    } else {
                        drawVectorSprite(g, frameSprites, centerX + 9, textY + (rowH >> 1) + 2, 6, 0);
                    }
                }
                textY += rowH;
            }
            return;
        }
        // Fixed popups in the game: the open picker flag chooses the popup image, and cursor + 18
        // or cursor + 20 draws the highlighted option, moved down by the menuY that handleCommand
        // passed as anchorY.
        if (screenState == 101) {
            if (pickerOpen) {
                drawVectorSprite(g, popupSprites, screenWidth >> 1, screenHeight >> 1, 0, -1);
                drawVectorSprite(g, uiSprites, screenWidth >> 1, screenHeight >> 1, cursor + 18, -1);
            } else if (soundChoiceOpen) {
                drawVectorSprite(g, popupSprites, screenWidth >> 1, screenHeight >> 1, 2, -1);
                drawVectorSprite(g, uiSprites, screenWidth >> 1, (screenHeight >> 1) + anchorY, cursor + 20, -1);
            } else {
                if (!aiChoiceOpen) {
                    drawVectorSprite(g, popupSprites, screenWidth >> 1, screenHeight >> 1, cursor, -1);
                    return;
                }
                drawVectorSprite(g, popupSprites, screenWidth >> 1, screenHeight >> 1, 3, -1);
                drawVectorSprite(g, uiSprites, screenWidth >> 1, (screenHeight >> 1) + anchorY, cursor + 20, -1);
            }
        } else {
            // Outside the game, iconSet frames are indexed by cursor, with an overlay for the slot
            // picker.
            if (pickerOpen) {
                drawVectorSprite(g, iconSet, screenWidth >> 1, screenHeight >> 1, 1, -1);
                drawVectorSprite(g, uiSprites, screenWidth >> 1, (screenHeight >> 1) + anchorY, cursor + 18, -1);
                return;
            }
            drawVectorSprite(g, iconSet, screenWidth >> 1, screenHeight >> 1, cursor, -1);
        }
    }

    /**
     * Draws digits and the characters / - + from one strip tile, taken from entry 8 of uiSprites'
     * frame list. Glyph g starts g * 7 px into the strip and each glyph advances 7 px. For example
     * "12/3" draws glyphs 1, 2, 10 and 3 at x, x + 7, x + 14 and x + 21.
     */
    protected final void drawNumber(Graphics g, int x, int y, String text, boolean flag, short[] clip) {
        int[] records;
        if ((records = (int[]) uiSprites.elementAt(1)).length < 4)
            return;
        int tile = records[8] >> 20 & 2047;
        int offsetX = (records[8] >> 10 & 1023) - 512;
        int offsetY = (records[8] & 1023) - 512;
        for (int idx = 0; idx < text.length(); ++idx) {
            int glyph;
            char chr;
            switch (chr = text.charAt(idx)) {
                case '-': {
                    glyph = 11;
                    break;
                }
                case '/': {
                    glyph = 10;
                    break;
                }
                case '+': {
                    glyph = 12;
                    break;
                }
                default: {
                    // Any other character gives a value outside 0 to 12 and only moves the pen 6
                    // px, so a space leaves a gap.
                    glyph = chr - '0';
                }
            }
            if (glyph < 0 || glyph > 12) {
                x += 6;
                continue;
            }
            int glyphX = glyph * 7;
            int word = glyph << 1;
            int priorWord = tileData[word];
            drawTilePart(g, tile, offsetX + x, offsetY + y, clip, glyphX);
            tileData[word] = priorWord;
            x += 7;
        }
    }

    /**
     * Sprite vectors from loadAnimation hold the image ids and then the frame records. frame
     * picks a frame modulo the record count, and vectors that are not loaded draw nothing.
     */
    final void drawVectorSprite(Graphics g, Vector sprites, int x, int y, int frame, int partIndex) {
        if (sprites.size() < 2)
            return;
        drawSpriteFrame(g, (int[]) sprites.elementAt(1), x, y, frame, partIndex, null);
    }

    /**
     * Replaces %0 to %9 with values[digit] when that entry exists and is not null, and drops the
     * placeholder otherwise. A % before any other character outputs that character, so %% gives %,
     * and a % at the very end is dropped. For example "Lv %0/%1" with {"3", "9"} gives "Lv 3/9".
     */
    static String formatString(String tpl, String[] values) {
        String result = "";
        for (int i = 0; i < tpl.length(); ++i) {
            char key;

            if ((key = tpl.charAt(i)) != '%') {

                result = result + key;
                continue;
            }
            // The index is advanced past the '%' here, so the marker is read and the loop's own
            // increment moves beyond it.
            if (++i == tpl.length())
                break;
            char marker;
            if ((marker = tpl.charAt(i)) < '0' || marker > '9') {
                result = result + marker;
                continue;
            }
            int index;
            if ((index = marker - '0') < values.length && values[index] != null)
                result = result + values[index];
        }
        return result;
    }


    /**
     * Drops a stage's tables and its image references. Flag 0 only decrements counts, so the
     * images stay decoded until the next update pass with bit 2 frees them.
     */
    final void releaseGame(BattleBoard owner) {
        owner.deferred.removeAllElements();
        owner.units.removeAllElements();
        updateImageRefs(owner.imageIds, 0);
        owner.imageIds = null;
        owner.cellGeometry = null;
        owner.masks = null;
        owner.labels = null;
        owner.numbers = null;
        owner.cellCodes = null;
    }

    /**
     * Element 0 of a sprite vector is its image id list. Those references are released before the
     * vector is emptied, so a vector must not be cleared any other way without leaking counts.
     */
    private void releaseSprites(Vector target) {
        if (target.size() > 0)
            updateImageRefs((short[]) target.elementAt(0), 0);
        target.removeAllElements();
    }

    /**
     * Fills result with {left, top, right, bottom} around centerX, centerY for a packed part, or
     * for the union of a composite frame's parts. For example a 20x10 tile at (0, 0) and an 8x8
     * tile at (12, 0) give {-10, -5, 16, 5}.
     */
    final void computeBounds(int centerX, int centerY, int frame, short[] result, int flipX) {
        short[] region = {0, 0, 0, 0};
        boolean first = true;
        int[] frameRecord = {frame};
        int tile;
        // A sign bit marks an index into spriteFrames, as in drawSpriteFrame.
        if ((frame >> 31) != 0) {
            frameRecord = spriteFrames[frame & 0x7FFFFFFF];
        }
        // An empty composite leaves result untouched, so callers start it at zeros.
        if (frameRecord.length <= 0) {
            return;
        }
        for (int idx = 0; idx < frameRecord.length; ++idx) {
            tile = frameRecord[idx] >> 20 & 2047;
            int dx = (frameRecord[idx] >> 10 & 1023) - 512;
            int dy = (frameRecord[idx] & 1023) - 512;
            // The first part writes straight into result, and later parts widen it.
            if (first) {
                computePartBounds(centerX + dx, centerY + dy, tile, result);
                first = false;
                continue;
            }
            computePartBounds(centerX + dx, centerY + dy, tile, region);
            if (result[0] > region[0])
                result[0] = region[0];
            if (result[1] > region[1])
                result[1] = region[1];
            if (result[2] < region[2])
                result[2] = region[2];
            if (result[3] < region[3])
                result[3] = region[3];
        }
    }

    /**
     * Uses the stored width and height and rounds the left and top down. For example width 7 at
     * centre 0 gives left -3 and right 4.
     */
    private void computePartBounds(int centerX, int centerY, int tileId, short[] bounds) {
        int word = tileId << 1;
        int width = tileData[word + 1] >> 12 & 4095;
        int height = tileData[word + 1] & 4095;
        bounds[0] = (short) (centerX - (width >> 1));
        bounds[1] = (short) (centerY - (height >> 1));
        bounds[2] = (short) (bounds[0] + width);
        bounds[3] = (short) (bounds[1] + height);
    }

    /**
     * Measures one frame of a loaded sprite vector relative to 0, 0, with index taken modulo the
     * frame count. If the vector is not loaded, r is left as it was.
     */
    private void computeVectorBounds(int x, int y, Vector v, int index, short[] r) {
        if (v.size() < 2) {
            return;
        }
        int[] frames = (int[]) v.elementAt(1);
        computeBounds(0, 0, frames[index % frames.length], r, -1);
    }

    /**
     * Returns 0 when idle, the pending key when it may act, or -1000 during the repeat pause.
     * -1000 matches no key but still counts as input for loops that wait for a non-zero poll. A
     * fresh press returns the key on the first poll, -1000 on the next four, and then the key on
     * every poll while it is held.
     */
    protected final int pollInput() {

        int pressed = 0;


        if (releaseDelay > 0) releaseDelay--;
        // repeatDelay was set to -1 by a fresh press, so it is raised to 4 only on that press's
        // first report.
        if (repeatDelay > 0) {
            --repeatDelay;
            pressed = -1000;
        } else if (pendingKey != 0) {
            pressed = pendingKey;
            if (repeatDelay < 0) repeatDelay = 4;
        }

        // A release is handled after the value is picked, so the poll that sees it still reports
        // the key once. Fresh presses are then held off for 16 polls.
        if (releaseFlag != 0) {
            releaseFlag = 0;
            pendingKey = 0;
            repeatDelay = 0;
            releaseDelay = 16;
        }
        return pressed;
    }

    /**
     * Fills widths in pixels and returns the largest. entries must have at least one element,
     * because entry 0 is measured before the loop.
     */
    private int measureWidths(String[] entries, int[] widths) {
        if (entries == null) return 0;
        int widest;
        widths[0] = widest = font.stringWidth(entries[0]);
        for (int i = 1; i < entries.length; i++) {
            int w;
            widths[i] = w = font.stringWidth(entries[i]);
            if (widest < w) widest = w;
        }
        return widest;
    }

    /**
     * Runs a modal list on the calling thread until an accept key, or a cancel key when
     * cancelable. Outside modes 2 and 3 it returns the cursor index or -1. In those modes it
     * returns the chosen entry parsed as an int, so entries must be numeric strings. A cap of 0
     * lets drawChoices show every entry.
     */
    final int showChoices(String[] entries, int cap, int anchorX, int anchorY, boolean cancelable) {
        Unit actor;
        if (cap > entries.length) cap = entries.length;
        this.cancelable = cancelable;
        choices = entries;
        cursor = 0;
        // Mode 1 reopens on the board's remembered entry instead of the first one.
        if (game.mode == 1) cursor = game.cursorIndex;
        frameCounter = 0;
        visibleRows = (byte) cap;
        menuX = anchorX;
        menuY = anchorY;
        game.flags = 127;
        resetInput();
        int idx;
        boolean open = true;
        int key;
        while (open) {
            ++frameCounter;
            if ((key = pollInput()) != 0) {
                if (choices != null && choices.length != 0) {
                    // Flags 7 allow both axes and wrap-around, so the cursor moves before the key
                    // is checked as accept or cancel.
                    cursor = moveCursor(cursor, choices.length, key, 7);
                }
                switch (key) {
                    case -8:
                    case -7: {
                        // Cancel keys do nothing unless the list is cancelable. Cancelling in mode
                        // 2 with a selected unit also undoes that unit's pending command, and then
                        // sets mode to 0 in every branch.
                        if (this.cancelable) {
                            open = false;
                            cursor = -1;
                            if (game.mode == 2 && game.activeUnits.size() != 0) {
                                actor = (Unit) game.activeUnits.elementAt(0);
                                // stats[14] of 3 marks a unit that has already acted. Its
                                // selection is only dropped.
                                if (actor.stats[14] == 3) {
                                    game.activeUnits = new Vector();
                                    game.mode = 0;
                                } else if (actor.stats[13] < 9) {
                                    // Undo the pending move and put the unit back on its start cell
                                    actor.stats[14] = 0;
                                    actor.stats[7] = 0;
                                    if (game.targets != null) game.targets.removeAllElements();
                                    actor.stats[0] = game.player.stats[0] = actor.stats[2];
                                    actor.stats[1] = game.player.stats[1] = actor.stats[3];
                                    game.centerOn(actor.stats[0], actor.stats[1], actor.position);
                                    game.player.position[0] = actor.position[0];
                                    game.player.position[1] = actor.position[1];
                                    game.clampView(actor.position[0], actor.position[1], false, false);
                                    game.dirty = false;
                                    game.mode = 0;
                                    game.pendingTarget = null;
                                    game.deferred.removeAllElements();
                                    game.registerEntity(game.player);
                                    for (idx = 0; idx < game.units.size(); ++idx) {
                                        game.registerEntity((Unit) game.units.elementAt(idx));
                                    }
                                    game.activeUnits = new Vector();
                                } else {
                                    actor.stats[7] = 0;
                                    game.activeUnits = new Vector();
                                    game.pendingTarget = null;
                                    game.mode = 0;
                                }
                            }
                            if (game.mode == 3) {
                                game.player.processKey(-1, KEY_NUM5);
                                // The command menu reopened by the cursor has moved cursor.
                                return -1;
                            }
                        }
                        break;
                    }
                    case -6:
                    case -5:
                    // -6 and -5 are the FullCanvas left and middle soft keys. Together with 5 they
                    // accept the item under the cursor.
                    case KEY_NUM5: {
                        game.player.stats[7] = 0;
                        open = false;
                        break;
                    }
                }
                resetInput();
            }
            // In modes 2 and 3 the board keeps running under the list: the player or the board
            // handles an empty key and counters[0] ticks for animation.
            if (game.mode >= 2) {
                if (!game.player.processKey(-1, 0)) game.handleInput(-1, 0);
                game.counters[0]++;
            }
            if (open) {
                game.flags |= 1;
                repaintNow();
                sleep(50);
            }
        }
        // This check runs after the loop. A cancel in mode 2 has already set mode 0, so it falls
        // through and returns -1.
        if (game.mode >= 2 && cursor != -1) {
            resetInput();
            idx = Integer.parseInt(choices[cursor]);
            choices = null;
            game.flags = 127;
            if (screenState != 100)
                repaintNow();
            return idx;
        }
        // The list is closed before returning, so paint stops drawing it. The menu screen skips
        // the repaint here because its own loop redraws.
        resetInput();
        choices = null;
        game.flags = 127;
        if (screenState != 100) repaintNow();
        return cursor;
    }

    /**
     * Returns null for a table index out of range, the whole string when idx is negative, and
     * otherwise line idx of it.
     */
    final String getText(int kind, int idx) {
        if (kind < 0 || kind >= strings.length)
            return null;
        if (idx < 0)
            return strings[kind];
        return getLine(strings[kind], idx);
    }

    /**
     * Returns the zero-based line n of '\n'-separated text, or "" when there is no such line.
     * getLine("a\nb\nc", 1) gives "b". A trailing '\n' adds no empty last line, so getLine("a\n",
     * 1) also gives "".
     */
    static String getLine(String text, int n) {
        while (text.length() > 0) {
            String line;
            int index;
            if ((index = text.indexOf('\n')) < 0) {
                line = text;
                text = "";
            } else {
                line = text.substring(0, index);
                text = text.substring(index + 1);
            }
            // The check compares first and then decrements n, so n = 0 returns the first line.
            if (n-- <= 0)
                return line;
        }
        return "";
    }

    /**
     * While hidden, the run loop only sleeps and skips its per-screen work.
     */
    protected final void hideNotify() {
        hidden = true;
    }

    /**
     * Boxes are {left, top, right, bottom} with exclusive right and bottom. shared is narrowed in
     * place to the overlap, and edges that only touch count as no overlap. For example {0, 0, 10,
     * 10} with shared {5, 5, 20, 20} leaves {5, 5, 10, 10} and returns true. The y range is left
     * unchanged when x fails.
     */
    static boolean intersects(short[] aabb, short[] shared) {
        shared[0] = (short) Math.max(aabb[0], shared[0]);
        shared[2] = (short) Math.min(aabb[2], shared[2]);
        if (shared[2] <= shared[0])
            return false;
        shared[1] = (short) Math.max(aabb[1], shared[1]);
        shared[3] = (short) Math.min(aabb[3], shared[3]);
        if (shared[3] <= shared[1])
            return false;
        return true;
    }

    /**
     * Runs on the UI event thread and only records state. The game thread acts on it through
     * pollInput.
     */
    protected final void keyPressed(int keyCode) {
        // Codes are compared with the bytes of keyMap, and the first matching pair's second byte
        // replaces the code.
        if (keyMap != null) {
            for (int a = 0; a < keyMap.length; a += 2) {
                if (keyCode == keyMap[a]) {
                    keyCode = keyMap[a + 1];
                    break;
                }
            }
        }
        // During the countdown a press is not recorded as input. A timer above 7 drops to 7, 4 to
        // 7 drops to 3, and 2 or 3 drops to 1. For example 9, then 6, then 2 after three presses
        // gives 7, 3, then 1.
        if (screenState == 0 && introTimer > 1) {
            // A key press skips ahead in the intro countdown
            if (introTimer > 7) {
                introTimer = 7;
            } else {
                if (introTimer <= 3) {
                    introTimer = 1;
                    return;
                }
                introTimer = 3;
            }
        } else if (pendingKey != keyCode) {
            if (pendingKey == 0 && releaseDelay <= 0)
                repeatDelay = -1;
            else
                repeatDelay = 0;
            pendingKey = keyCode;
            releaseFlag = 0;
        }
    }

    /**
     * The code is not checked, so releasing any key ends the pending one. releaseDelay is raised
     * to 8 only when it has already run out.
     */
    protected final void keyReleased(int keyCode) {
        if (pendingKey != 0) {
            releaseFlag = -1;
            if (releaseDelay <= 0) {
                releaseDelay = 8;
            }
        }
    }

    /**
     * Reads one array. A count of 0 or less means a short count is read first. Type 0 is UTF
     * strings, 1 ints, 2 shorts and 3 raw bytes.
     */
    protected static Object readArray(DataInputStream din, int count, int type) throws Exception {
        if (count <= 0) {
            count = din.readShort();
        }
        // A zero or negative stored count yields null with nothing more read, which is how
        // writeArray stores null.
        if (count <= 0) {
            return null;
        }
        // An unknown type still consumes the count and yields null.
        switch (type) {
            case 0: {
                String[] ret = new String[count];
                for (int j = 0; j < count; j++) {
                    ret[j] = din.readUTF();
                }
                return ret;
            }
            case 1: {
                int[] ret = new int[count];
                for (int j = 0; j < count; j++) {
                    ret[j] = din.readInt();
                }
                return ret;
            }
            case 2: {
                short[] ret = new short[count];
                for (int j = 0; j < count; j++) {
                    ret[j] = din.readShort();
                }
                return ret;
            }
            case 3: {
                byte[] ret = new byte[count];
                din.read(ret);
                return ret;
            }
        }
        return null;
    }

    /**
     * Called through repaintNow from whichever loop is blocking the game thread. It draws the
     * screen for screenState, then the loading bar or message box, then row-wipe or overlay
     * transitions, scroll bars and the image fade, in that order.
     */
    protected final void paint(Graphics g) {
        if (shakeTime > 0) {
            shakeTime--;
            // While shakeTime counts down, the view jumps by -3, 0 or 3 px on each axis, and the
            // last shake frame is drawn unshifted.
            int shakeOffsetX = (game.randomInt(3) - 1) * 3;
            int shakeOffsetY = (game.randomInt(3) - 1) * 3;
            if (shakeTime <= 0) {
                shakeOffsetY = 0;
                shakeOffsetX = 0;
            }
            g.translate(shakeOffsetX, shakeOffsetY);
        }
        g.setFont(font);

        // States 0, 1 and 100 share the title animation, with introTimer used as its frame index.
        switch (screenState) {
            case 0:
            case 1:
            case 100:
            {
                // The title animation is released once a game starts, so only the overlays below
                // draw here until it is reloaded.
                if (titleFrames.size() > 0) {
                    if (screenState == 0)
                        g.setColor(16777215);
                    else
                        g.setColor(1203902);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    drawVectorSprite(g, titleFrames, screenWidth >> 1, screenHeight >> 1, introTimer, -1);
                }
                if (screenState == 100) {
                    drawChoices(g);

                    break;
                }
                if (screenState == 0) {
                    String text = formatString(getLine(strings[4], 0), new String[]{"" + introTimer});
                    drawShadowText(text, 2, screenHeight - lineHeight - 3, g, 14207056, 2889988);
                    break;
                }

                String text = getLine(strings[4], 1);
                // While run waits for a key, the prompt is drawn only when frameCounter is a
                // multiple of 5. Since run repaints about every 130 ms, it shows in one frame out
                // of five.
                if (waiting) {
                    String prompt = getLine(strings[4], 6);
                    if (frameCounter % 5 == 0) {
                        drawOutlinedText(g, prompt, (screenWidth >> 1) - (font.stringWidth(prompt) >> 1), screenHeight - lineHeight - 10, 14207056, 2889988);
                    }
                    break;
                }

                // This line shows only while introTimer is 0. run sets it to 1 when the title
                // animation starts playing.
                if (introTimer == 0) {
                    drawShadowText(text, 2, screenHeight - lineHeight - 3, g, 14207056, 2889988);
                }
            }
            break;
            // Help screen: the animation frame and text are stacked. If they fit they are centred;
            // otherwise they scroll up one lineHeight per cursor step.
            case 2: {
                String[] lines = splitLines(strings[2], false);
                short[] region = {0, 0, 0, 0};
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                computeVectorBounds(0, 0, helpFrames, frameCounter, region);
                g.setColor(4210752);
                g.fillRect(15, 15, screenWidth - 30, screenHeight - 30);
                g.setColor(15125827);
                g.drawRect(15, 15, screenWidth - 30, screenHeight - 30);
                g.setColor(1842204);
                g.drawRect(16, 16, screenWidth - 32, screenHeight - 32);

                // Total height: 4 px, plus the frame's height, plus one lineHeight per text line.
                int canvasHeight = 4 + region[3] - region[1] + lines.length * lineHeight;
                int baseline;
                if (canvasHeight > screenHeight) {
                    baseline = -cursor * lineHeight + 2;
                } else {
                    baseline = (screenHeight - canvasHeight) >> 1;
                }
                int textY = baseline + (region[3] - region[1] + 2);
                drawVectorSprite(g, helpFrames, screenWidth >> 1, baseline - region[1], frameCounter, -1);

                // Line index 5 is also drawn centred at y 30 as a heading. The loop below draws
                // every line except the last.
                drawShadowText(lines[5], (screenWidth >> 1) - (font.stringWidth(lines[5]) >> 1), 30, g, 15125827, 1842204);
                g.setColor(15125827);
                for (int i = 0; i < lines.length - 1; ++i) {
                    drawShadowText(lines[i], (screenWidth >> 1) - (font.stringWidth(lines[i]) >> 1), textY, g, 15125827, 1842204);
                    textY += lineHeight;
                }
                drawVectorSprite(g, uiSprites, screenWidth - 1, screenHeight - 1, 1, 2);
                // Arrow hints show only in the directions where there is more to scroll.
                if (cursor > 0) {
                    drawVectorSprite(g, uiSprites, (screenWidth >> 1) + 1, screenHeight - 1, 1, 0);
                }
                if ((cursor + 1) < pageCount) {
                    drawVectorSprite(g, uiSprites, (screenWidth >> 1) - 1, screenHeight - 1, 1, 3);
                }
            }
            break;
            case 3: {
                // The screen for aboutLines reuses the list layout of drawMenu, with cursor as the
                // first visible line.
                drawMenu(g, 4, 4, screenWidth - 8, screenHeight - 8, aboutLines, cursor, null);
                drawVectorSprite(g, uiSprites, screenWidth - 4, screenHeight - 1, 1, 2);
            }
            break;
            // The game draws itself, and the choice layer is drawn on top while the board is not
            // playing or a list is open.
            case 101: {
                game.paint(g);
                if (!game.isPlaying() || choices != null) {
                    drawChoices(g);
                }
            }
            break;
        }

        // The loading overlay blanks everything else. It draws one fade frame per step:
        // loadProgress 50 gives 112 * 50 / 100 / 10 = 5 frames, and 100 gives 11.
        if (loadProgress > 0 && ready) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            int count = 112 * loadProgress / 100 / 10;
            for (int a = 0; a < count; a++) {
                drawVectorSprite(g, fadeSprites, screenWidth >> 1, screenHeight >> 1, a, -1);
            }
        } else if (visibleLines != null) {
            int x = (screenWidth - boxWidth) >> 1;
            int y = boxY;
            int yb = y + boxHeight;
            switch (menuStyle) {
                case 1: {
                    y = boxY;
                    yb = screenHeight - 4;
                    x = 38;
                    break;
                }
                case 2: {
                    x = 7;
                    y = boxY;
                    yb = screenHeight - 4;
                    break;
                }
                case 3: {
                    y = boxY;
                    yb = 45;
                    x = 40;
                    break;
                }
                case 4: {
                    x = 11;
                    y = boxY;
                    yb = 45;
                    break;
                }
                case 5: {
                    x = ((screenWidth - boxWidth) >> 1) + 5;
                    y = boxY;
                    yb = screenHeight - 3;
                    break;
                }
                case 10: {
                    yb = y + 40;
                    break;
                }
                case 15: {
                    x = (screenWidth >> 1) - (boxWidth >> 1);
                    yb = screenHeight - 1;
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    break;
                }
            }
            drawMenu(g, x, y, boxWidth, boxHeight, visibleLines, cursor, portrait);
            g.setClip(x, y, boxWidth, boxHeight);
            // Extra items are centred below the text and stop at yb. The selected item gets a
            // highlight colour and arrows on both sides.
            if (extraItems != null) {
                int cy = y + (visibleLines.length * lineHeight + 2);
                int cx = x + (boxWidth >> 1);
                for (int i = 0; i < extraItems.length && cy < yb; ++i, cy += lineHeight) {
                    int w = font.stringWidth(extraItems[i]) >> 1;
                    drawShadowText(extraItems[i], cx - w, cy, g, i == selectedIndex ? 9568433 : 7340168, 13619151);
                    if (i == selectedIndex) {
                        drawVectorSprite(g, uiSprites, cx - w - 2, cy + (lineHeight >> 1), 2, 0);
                        drawVectorSprite(g, uiSprites, cx + w + 2, cy + (lineHeight >> 1), 2, 1);
                    }
                }
            }
            int buttonRow = yb;
            g.setClip(0, 0, screenWidth, screenHeight);
            String[] buttonLabels = splitLines(strings[5], false);
            // With no button bits, a continue marker bobs 1 to 3 px with game.counters[0].
            if ((buttonFlags & 7) == 0) {
                int bob = 1 + ((game.counters[0] >> 1) % 3);
                if (menuStyle == 3 || menuStyle == 4) {
                    drawVectorSprite(g, uiSprites, screenWidth, yb + 2 + bob, 1, 3);
                } else {
                    drawVectorSprite(g, uiSprites, (screenWidth >> 1) + 3, yb + 2 + bob, 1, 3);
                }
            }
            if ((buttonFlags & 4) == 4) {
                drawBox(screenWidth - 5, buttonRow - 4, g, buttonLabels[3], true, 8080137);
            }
            if ((buttonFlags & 2) == 2) {

                if (menuStyle == 15) {
                    g.setColor(14005813);
                    g.drawString(buttonLabels[6], screenWidth - 18, buttonRow - 16, 20);

                } else {
                    drawBox(screenWidth - 5, buttonRow - 4, g, buttonLabels[1], true, 8080137);
                }
            }
            if ((buttonFlags & 1) == 1) {
                if (menuStyle == 15) {
                    g.setColor(14005813);
                    g.drawString(buttonLabels[5], 5, buttonRow - 16, 20);

                } else {
                    drawBox(5, buttonRow - 4, g, buttonLabels[0], false, 8080137);
                }
            }
        }
        if (transitionKind >= 0) {
            switch (transitionKind) {
                case 0: {
                    switch (transitionVariant) {
                        case 0:
                            for (int h = 0; h < screenHeight; ++h) {
                                // Each row's black line starts at its lag + transitionStep -
                                // screenWidth, so rows slide in from the left at staggered times.
                                // For example width 128, lag -20 and step 60 give a line from -88
                                // to 40.
                                int r = rowOffsets[h] + transitionStep - screenWidth;
                                g.setColor(0);
                                g.drawLine(r, h, r + screenWidth, h);
                            }
                            break;
                    }
                }
                break;
                case 1: {
                    // The darkening overlay is drawn only while the board has at most two targets.
                    if (transitionVariant == 0 && (game.targets == null || game.targets.size() <= 2)) {
                        BattleBoard.fillQuad(g, 0, 0, screenWidth, screenHeight, 0x30000000);
                    }
                }
                break;
            }
        }
        // Each bar's height is twice transitionStep. playScroll moves the step, and the wipe line
        // is drawn across the middle while wipeX is positive.
        if (scrollMode > 0) {
            int barHeight = transitionStep << 1;
            scrollEnd = screenHeight - (transitionStep << 1);
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, barHeight);
            g.setColor(0);
            g.fillRect(0, scrollEnd, screenWidth, barHeight);
            if (wipeX > 0) {
                g.setColor(13356226);
                g.drawLine(screenWidth - wipeX, screenHeight >> 1, wipeX + screenWidth + 20, screenHeight >> 1);
                g.setColor(16777215);
                g.drawLine(screenWidth - wipeX, screenHeight >> 1, screenWidth - wipeX + 3, screenHeight >> 1);
            }
        }
        if (fading) {
            // Draws image 78 line by line with a sine wave offset
            byte phase = fadeAlpha;
            Image img = images[78];
            int w = img.getWidth();
            int ht = img.getHeight();
            // Each image row is clipped to a one-pixel slice of width w * phase / 21, centred, and
            // shifted by a sine wave whose amplitude w * (21 - phase) / 84 shrinks as phase rises.
            // For example w 100 and phase 7 give a 33 px slice and a 16 px amplitude. ang spreads
            // 1800 degrees over the height, so the image shows five wave periods.
            int sliceW = w * phase / 21;
            int half = w >> 1;
            int amplitude = w * (21 - phase) / 84;
            int ang = 1800 / ht;
            int rot = 360 * phase / 21;
            for (int row = 0; row < ht; row++) {
                int shift = amplitude * sinDegrees(rot) >> 8;
                g.setClip(half - (sliceW >> 1) + shift, -6 + row, sliceW, 1);
                g.drawImage(img, shift, -6, 20);
                rot += ang;
            }
            if (fadeAlpha >= 96) {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setClip(0, 0, screenWidth, screenHeight);
            }
            return;
        }
    }

    /**
     * Does nothing while soundOn is false. -1 stops any started player. 1 to 3 stop the other two
     * and loop the chosen track, leaving an already playing track untouched. Errors, including a
     * player that failed to load, are swallowed.
     */
    final void playMusic(int id) {
        if (soundOn) {
            try {
                if (id == -1) {
                    if (bgmPlayer1 != null && bgmPlayer1.getState() == Player.STARTED) bgmPlayer1.stop();
                    if (bgmPlayer2 != null && bgmPlayer2.getState() == Player.STARTED) bgmPlayer2.stop();
                    if (bgmPlayer3 != null && bgmPlayer3.getState() == Player.STARTED) bgmPlayer3.stop();
                    return;
                }
                switch (id) {
                    case 1: {
                        if (bgmPlayer1.getState() != Player.STARTED) {
                            bgmPlayer3.stop();
                            bgmPlayer2.stop();
                            bgmPlayer1.setLoopCount(-1);
                            bgmPlayer1.start();
                            sleep(10);
                        }
                        break;
                    }
                    case 2: {
                        if (bgmPlayer2.getState() != Player.STARTED) {
                            bgmPlayer1.stop();
                            bgmPlayer3.stop();
                            bgmPlayer2.setLoopCount(-1);
                            bgmPlayer2.start();
                            sleep(10);
                        }
                        break;
                    }
                    case 3: {
                        if (bgmPlayer3.getState() != Player.STARTED) {
                            bgmPlayer1.stop();
                            bgmPlayer2.stop();
                            bgmPlayer3.setLoopCount(-1);
                            bgmPlayer3.start();
                            sleep(10);
                        }
                        break;
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reads a table at chunk table 1's offset. The layout is a part count and a record count, a
     * header of part-count keys and ints, per-record key and value counts, then each record's
     * strings and ints. The list becomes {header keys, header ints, rec0 keys, rec0 ints, ...},
     * the shape readPackedValue expects. It returns true even when reading stops early.
     */
    final boolean loadSprites(int id, Vector list) {
        list.removeAllElements();
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(dataPath));
        try {
            try {
                // The resource is reopened for each load, so skip measures from the start of the
                // data resource.
                dis.skip(chunkOffsets[1][id]);
                short partCount = dis.readShort();
                short frameCount = dis.readShort();
                String[] keys = (String[]) readArray(dis, partCount, 0);
                int[] values = (int[]) readArray(dis, partCount, 1);
                list.addElement(keys);
                list.addElement(values);
                short keyCount = dis.readShort();
                short valueCount = dis.readShort();

                for (int idx = 0; idx < frameCount; idx++) {
                    String[] recordKeys = new String[keyCount];
                    for (int a = 0; a < keyCount; a++) {
                        recordKeys[a] = dis.readUTF();
                    }
                    list.addElement(recordKeys);
                    int[] recordValues = new int[valueCount];
                    for (int a = 0; a < valueCount; a++) {
                        recordValues[a] = dis.readInt();

                    }
                    list.addElement(recordValues);
                }
            } catch (Exception e) {
            }
            dis.close();
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Replaces the board's stage with stage id. The old stage is released before the id is
     * checked, so a failed call still leaves the board empty. It returns false only for a missing
     * table or bad id, and true once reading is attempted.
     */
    final boolean loadStage(int id, BattleBoard mgr, boolean forceReload) {
        releaseGame(mgr);
        if (chunkOffsets[5] == null || id < 0 || id >= chunkOffsets[5].length) {
            return false;
        }
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(dataPath));
        try {
            try {
                dis.skip(chunkOffsets[5][id]);
                // Each stage begins with a UTF string that is read only to move past it.
                dis.readUTF();
                mgr.imageIds = (short[]) readArray(dis, 0, 2);
                String[] keys = (String[]) readArray(dis, 0, 0);
                int[] values = (int[]) readArray(dis, 0, 1);
                mgr.cellGeometry = new byte[12];
                dis.read(mgr.cellGeometry);
                // Exactly five ints are read for the masks, with no count prefix.
                mgr.masks = (int[]) readArray(dis, 5, 1);

                short warp;
                // Pairs of shorts are read here and discarded, only to move the stream forward.
                if ((warp = dis.readShort()) > 0) {
                    readArray(dis, warp << 1, 2);
                }
                for (int lv = 0; lv < 2; ++lv) {
                    short n = dis.readShort();
                    mgr.tileIds[lv] = new short[n];
                    for (int b = 0; b < n; ++b) {
                        // Tile ids are stored as unsigned bytes, so negative reads are raised by
                        // 256. For example -3 becomes 253.
                        mgr.tileIds[lv][b] = dis.readByte();
                        if (mgr.tileIds[lv][b] < 0) {
                            mgr.tileIds[lv][b] += 256;
                        }
                    }
                }
                // The header keys and values become label set 0, followed by labelCount more sets
                // read from the stream.
                short labelCount = dis.readShort();
                mgr.labels = new String[labelCount + 1][];
                mgr.numbers = new int[labelCount + 1][];
                mgr.labels[0] = keys;
                mgr.numbers[0] = values;
                for (int li = 0; li < labelCount; ++li) {
                    mgr.labels[li + 1] = (String[]) readArray(dis, 0, 0);
                    mgr.numbers[li + 1] = (int[]) readArray(dis, 0, 1);
                }
                byte columns = dis.readByte();
                byte rows = dis.readByte();
                mgr.cellCodes = new int[rows][];
                for (int j = 0; j < rows; ++j) {
                    mgr.cellCodes[j] = (int[]) readArray(dis, columns, 1);
                }
                // The view size mixes both grid axes through the cell geometry bytes. For example
                // 10 columns, 8 rows, geometry[6] 16 and geometry[9] 8 give a width of 160 + 64 =
                // 224.
                mgr.view[8] = (short) (columns * mgr.cellGeometry[6] + rows * mgr.cellGeometry[9]);
                mgr.view[9] = (short) (rows * mgr.cellGeometry[8] + columns * mgr.cellGeometry[7]);
                mgr.view[10] = columns;
                mgr.view[11] = rows;
            } catch (Exception e) {
            }
            dis.close();
            // References are added and images decoded only after the stream is closed. A read
            // failure can leave imageIds null, in which case the pass only frees and loads to
            // match the existing counts.
            updateImageRefs(mgr.imageIds, 3);
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * The vector becomes the image id list followed by the frame records. With loadNow the
     * images are referenced and loaded at once. Without it they are only referenced and load on
     * the next pass with bit 2.
     */
    private boolean loadAnimation(int id, Vector buf, boolean loadNow) {
        releaseSprites(buf);
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(dataPath));
        short[] imgs = null;
        try {
            try {
                dis.skip(chunkOffsets[4][id]);
                imgs = (short[]) readArray(dis, 0, 2);
                int[] frames = (int[]) readArray(dis, 0, 1);
                buf.addElement(imgs);
                buf.addElement(frames);
            } catch (Exception e) {
            }
            dis.close();
            // This runs even if reading failed. imgs is then null, so no references change, but
            // with loadNow every image already referenced elsewhere is still loaded.
            updateImageRefs(imgs, loadNow ? 3 : 1);
        } catch (Exception e) {
        }
        return true;
    }

    // Bit 1 adds a reference (otherwise one is removed), bit 2 loads and frees images to match
    private void updateImageRefs(short[] imgs, int flag) {
        int m;
        // Ids outside the image range are skipped, so a bad id cannot move a count.
        if (imgs != null) {
            for (int i = 0; i < imgs.length; ++i) {
                int a;
                if ((a = imgs[i]) < 0 || a >= images.length)
                    continue;
                if ((flag & 1) != 0) {
                    imageRefCounts[a]++;
                    continue;
                }
                imageRefCounts[a]--;
            }
        }
        // Bit 2 first frees every image whose count is 0 or less, then counts the referenced
        // images that are not yet decoded.
        if ((flag & 2) != 0) {
            int missing = 0;
            for (m = 0; m < imageRefCounts.length; ++m) {
                if (imageRefCounts[m] <= 0) images[m] = null;
                else if (images[m] == null) ++missing;
            }
            if (missing > 0) {
                // The progress bar is drawn only after the intro countdown (state 1 and later).
                if (screenState >= 1) {
                    loadProgress = 10;
                    repaintNow();
                }
                int loaded = 0;
                try {
                    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(imageData));
                    // The stream walks every image record in order. A record is read when its
                    // image is needed, and otherwise skipped by the gap to the next offset. This
                    // works only if each record is a short length followed by its bytes, placed
                    // right after the one before.
                    dis.skipBytes(chunkOffsets[3][0]);
                    for (m = 0; m < imageRefCounts.length; ++m) {
                        if (imageRefCounts[m] > 0 && images[m] == null) {
                            byte[] buf = new byte[dis.readShort()];
                            dis.read(buf);
                            images[m] = Image.createImage(buf, 0, buf.length);
                            ++loaded;
                            if (screenState >= 1) {
                                // Progress runs from 10 to 100 by decoded images. For example 2 of
                                // 4 missing gives 10 + 90 * 2 / 4 = 55.
                                loadProgress = (byte) (10 + 90 * loaded / missing);
                                repaintNow();
                            }
                            continue;
                        }
                        // After the last image there is no next offset and nothing to skip.
                        if (m + 1 >= imageRefCounts.length)
                            continue;
                        dis.skipBytes(chunkOffsets[3][m + 1] - chunkOffsets[3][m]);
                    }
                    // -1 hides the bar, since paint draws it only for positive values.
                    if (loadProgress >= 0) {
                        loadProgress = -1;
                        repaintNow();
                    }
                    dis.close();
                } catch (Exception e2) {
                }
            }
        }
    }

    /**
     * The game thread. The intro counts introTimer from 10 to 0, one tick per 500 ms, and the
     * state becomes 1 at zero. keyPressed can shorten the count.
     */
    public final void run() {
        frameCounter = 10;
        introTimer = 10;
        while (introTimer > 0) {
            --frameCounter;
            --introTimer;
            if (introTimer <= 0) {
                screenState = 1;
            }
            sleep(500);
            repaintNow();
        }
        // The first two loads only add references. The title load after them decodes every
        // referenced image, theirs included.
        loadAnimation(2, uiSprites, false);
        loadAnimation(16, fadeSprites, false);
        loadAnimation(1, titleFrames, true);
        // The board is told how many stages chunk table 5 lists, or 0 when the table is missing.
        game = new BattleBoard(this, chunkOffsets[5] == null ? 0 : chunkOffsets[5].length);
        menuStyle = 15;
        // The sound prompt is a style 15 box. Accepting turns sound on and starts track 1.
        if (confirm("开启音效")) {
            soundOn = true;
            playMusic(1);
        } else {
            soundOn = false;
        }
        menuStyle = 0;
        int[] frames = (int[]) titleFrames.elementAt(1);
        introTimer = 1;
        repaintNow();
        // Plays the title animation once, one frame every 50 ms, then holds its last frame.
        while (introTimer < frames.length) {
            sleep(50);
            repaintNow();
            ++introTimer;
        }
        introTimer = (byte) (frames.length - 1);
        loadAnimation(13, iconSet, true);
        // The text is wrapped once at the current width and the source string is dropped, so only
        // the wrapped copy remains.
        aboutLines = wrapText(strings[3], screenWidth - 12);
        strings[3] = null;
        sleep(50);
        repaintNow();
        resetInput();
        // Waits for any input, including the -1000 repeat value, while the prompt blinks.
        while (pollInput() == 0) {
            waiting = true;
            ++frameCounter;
            repaintNow();
            sleep(130);
        }
        waiting = false;
        screenState = 100;
        repaintNow();
        System.gc();
        try {
            long t = System.currentTimeMillis();
            // Main loop. Each pass does one screen's work and then sleeps the rest of 50 ms. For
            // example 30 ms of work leaves a 20 ms sleep, and passes longer than 50 ms do not
            // sleep.
            while (!exiting) {
                long now;
                // No input or game logic runs while the canvas is hidden.
                if (hidden) {
                    sleep(50);
                } else {
                    int key = 0;
                    switch (screenState) {
                        case 100: {
                            // The menu screen blocks in showChoices with three rows placed above
                            // the bottom edge and cancel disabled. handleCommand then acts on the
                            // index.
                            handleCommand(showChoices(splitLines(strings[0], false), 3, -1, screenHeight - lineHeight * 3 - 10, false));
                            resetInput();
                            break;
                        }
                        case 101: {
                            key = pollInput();

                            // A true result from the board returns to the menu screen and reloads
                            // the title animation.
                            if (game.handleKey(key)) {
                                screenState = 100;
                                game.reset();
                                loadAnimation(1, titleFrames, true);
                            } else {
                                if (key != 0 && !game.isPlaying()) {
                                    switch (key) {
                                        case -9:
                                        case -6: {
                                            // The in-game menu opens only when statField(0, 0,
                                            // false) is 4. A pending -6 queued by a cancelled
                                            // sub-picker is kept, so the next poll can reopen this
                                            // menu.
                                            if (game.statField(0, 0, false) == 4) {
                                                handleCommand(showChoices(splitLines(strings[1], false), 0, -1, -1, true));
                                                if (pendingKey != -6)
                                                    resetInput();
                                            }
                                            break;
                                        }
                                        case -7: {
                                            // The right soft key ends the turn: a style 6 confirm
                                            // with an empty prompt is shown between two board
                                            // transitions.
                                            if (game.mode == 0 && pendingKey != 0 && game.statField(0, 0, false) == 4) {
                                                menuStyle = 6;
                                                game.phase = 69;
                                                game.runTransition(-5);
                                                if (confirm("")) {
                                                    // End the turn for every unit that has not acted yet
                                                    for (int idx = 0; idx < game.units.size(); ++idx) {
                                                        Unit actor;
                                                        if ((actor = (Unit) game.units.elementAt(idx)).stats[13] >= 9 || actor.stats[43] != 0 || actor.stats[14] == 3)
                                                            continue;
                                                        actor.resetAction(0, 0);
                                                        actor.stats[14] = 3;
                                                        actor.stats[2] = actor.stats[0];
                                                        actor.stats[3] = actor.stats[1];
                                                    }
                                                    game.runTransition(30);
                                                    menuStyle = 0;
                                                    game.phase = 0;
                                                    game.statField(0, 17, true);
                                                }
                                                game.runTransition(30);
                                                menuStyle = 0;
                                                game.phase = 0;
                                                resetInput();
                                            }
                                            break;
                                        }
                                    }
                                }
                            }
                            break;
                        }
                    }
                }

                // Pacing uses the time since the last pass ended, so time spent blocked in modal
                // loops counts toward this pass.
                if ((now = System.currentTimeMillis()) - t < 50L) {
                    Thread.sleep(50L - (now - t));
                }
                t = System.currentTimeMillis();
                ++frameCounter;
            }
        } catch (Exception e) {
            // Any exception ends the thread after printing its trace.
            e.printStackTrace();
            return;
        }
    }

    /**
     * A positive mode runs the overlay transition: transitionStep rises by mode to 10 with 1 ms
     * pauses, so mode 2 gives six frames. Zero or less runs the accelerating row wipe.
     */
    final void slideTransition(int mode) {
        int wipeTarget = screenWidth;
        byte maxLag = 0;

        // The step grows by mode, so mode must be positive in this branch.
        if (mode > 0) {
            transitionKind = 1;
            for (transitionStep = 0; transitionStep <= 10; ) {
                if (game.statField(0, 0, false) == 7 || game.statField(0, 0, false) == 11) {
                    game.nextState = 6;
                }
                game.flags = 127;
                repaintNow();
                sleep(1);
                transitionStep += mode;
            }
            transitionStep = 0;
            transitionKind = -1;
            game.flags = 127;
            return;
        }
        transitionKind = 0;
        // One lag per screen row, limited to byte values, which the range 0 to -49 fits.
        rowOffsets = new byte[screenHeight];
        // Each row gets a random lag of 0 to -49. maxLag keeps the largest lag, so the end
        // condition waits until the slowest row has crossed.
        for (int i = 0; i < rowOffsets.length; ++i) {
            rowOffsets[i] = (byte) -game.randomInt(50);
            if (rowOffsets[i] < maxLag) {
                maxLag = rowOffsets[i];
            }
        }
        // Variants 1 and 2 hide the board selection, draw no rows and stop earlier at half the
        // width plus 30. The loop then serves only as a timed pause.
        switch (transitionVariant) {
            case 1:
            case 2: {
                game.selectionVisible = false;
                transitionKind = -1;
                wipeTarget = (screenWidth >> 1) + 30;
                break;
            }
        }
        // The loop ends when the slowest row has crossed the screen plus 20 px. For example width
        // 128 with a largest lag of -49 ends after step 197.
        for (transitionStep = 0; transitionStep <= wipeTarget - maxLag + 20; ) {
            // Whenever the step is a multiple of 4, the per-frame advance grows by one. From mode
            // 0 the steps go 1, 2, 3, 4, 6, 8, 11 and so on. Steps that jump over multiples of 4
            // keep the same speed.
            if ((transitionStep & 3) == 0) {
                --mode;
            }
            if (game.statField(0, 0, false) == 7 || game.statField(0, 0, false) == 11) {
                game.nextState = 6;
                if (transitionVariant != 0) {
                    sleep(15);
                }
            }
            repaintNow();
            transitionStep -= mode;
        }
        transitionKind = -1;
        transitionVariant = 0;
        rowOffsets = null;
    }

    /**
     * Moves a list index by one key press. Flag bit 1 enables right and left (-4/6 and -3/4), bit
     * 2 down and up (-2/8 and -1/2), and bit 4 wraps at the ends. For example index 2 of 3 moved
     * down gives 0 with wrap and stays 2 without.
     */
    static int moveCursor(int index, int count, int key, int flags) {
        // These negative codes are the FullCanvas arrow keys, and the digits are the keypad
        // equivalents.
        if (((key == -2 || key == KEY_NUM8) && (flags & 2) != 0) || ((key == -4 || key == KEY_NUM6) && (flags & 1) != 0)) {
            if (index + 1 < count) ++index;
            else if ((flags & 4) != 0) index = 0;
        }
        if (((key == -1 || key == KEY_NUM2) && (flags & 2) != 0) || ((key == -3 || key == KEY_NUM4) && (flags & 1) != 0)) {
            if (index > 0) --index;
            else if ((flags & 4) != 0) index = count - 1;
        }
        return index;
    }

    /**
     * Scrolls a static screen until an exit key, then restores returnState. cursor stays in 0 to
     * scrollMax - 1, moves vertically only, and stays at 0 when scrollMax is 0. The screen is
     * redrawn only after input.
     */
    private void runSubMenu(int scrollMax, byte returnState) {
        this.pageCount = scrollMax;
        cursor = 0;
        boolean loop = true;
        frameCounter = 0;
        repaintNow();
        while (loop) {
            int key;
            if ((key = pollInput()) != 0) {
                cursor = moveCursor(cursor, scrollMax, key, 2);
                switch (key) {
                    case -8:
                    case -7:
                    // Any of the three keys exits. game.flags is set to 127 afterwards.
                    case -5: {
                        loop = false;
                        screenState = returnState;
                        resetInput();
                        game.flags = 127;
                    }
                }
                repaintNow();
            }
            ++frameCounter;
            sleep(50);
        }
    }


    /**
     * Sets the drawing colour to color with every channel shifted by amount and kept within 0 to
     * 255. For example 0x204060 shifted by 40 gives red 72, green 104 and blue 136.
     */
    private static void tintScreen(Graphics g, int color, int amount) {
        int[] channels = {0, 0, 0};
        for (int c = 0; c < 3; ++c) {
            // Channel 0 is the low byte (blue), so index 2 is red when passed to setColor.
            channels[c] = color >> (c << 3) & 255;
            channels[c] += amount;
            channels[c] = Math.min(255, Math.max(0, channels[c]));
        }
        g.setColor(channels[2], channels[1], channels[0]);
    }

    /**
     * Shows a modal message box and returns 1 for accept, 2 for cancel when bit 2 is set, and 4
     * for the other closings. When items are given, the selected item is in bits 8 and up, so
     * accepting item 2 gives 1 | 512 = 513. Style bits: 1 left button, 2 and 4 right buttons, 8
     * refresh on close and allow the timeout.
     */
    final int showMenu(String text, int style, int timeout, String[] items, int[] frameRecord) {
        boxWidth = (short) (screenWidth - 8);
        portrait = frameRecord;
        int wrapWidth = boxWidth - 5;
        // Minimum text height. The typewriter styles have fixed wrap widths.
        int minHeight = (lineHeight << 1) - 8;
        if (menuStyle > 0 && menuStyle < 3) wrapWidth = 130;
        if (menuStyle > 2 && menuStyle < 5) wrapWidth = 122;
        buttonFlags = (byte) style;
        visibleLines = wrapText(text, wrapWidth);
        // The height is one lineHeight per line, at least 2 * lineHeight - 8, plus lineHeight + 8
        // for a button row and one lineHeight per item.
        boxHeight = (short) Math.max(visibleLines.length * lineHeight, minHeight);
        // For example, with lineHeight 18, three lines and a button give max(54, 28) + 26 = 80 px.
        if ((buttonFlags & 7) != 0) boxHeight = (short) (boxHeight + (lineHeight + 8));
        if (items != null) {
            extraItems = items;
            boxHeight = (short) (boxHeight + (items.length * lineHeight));
        }
        // A box taller than the screen less 24 is capped, and the excess becomes scroll steps, two
        // more with a button row. For example height 128 and box height 140 give (140 - 104) / 18
        // = 2 steps, plus 2 = 4.
        if (boxHeight > screenHeight - 24) {
            pageCount = (boxHeight - screenHeight + 24) / lineHeight;
            boxHeight = (short) (screenHeight - 24);
            if ((buttonFlags & 7) != 0) pageCount += 2;
        } else {
            pageCount = 0;
        }
        int result = 0;
        cursor = 0;
        selectedIndex = 0;
        // The menuStyle in effect when called, not the style argument, picks placement and
        // animation.
        switch (menuStyle) {
            case 0:
            case 6: {
                boxY = screenHeight;
                // By default the box sits 3 px above the bottom edge. The board states and style 6
                // move it.
                boxY = (short) (screenHeight - boxHeight - 3);
                if (game.statField(0, 0, false) == 6 && (buttonFlags & 1) == 1)
                    boxY = (short) (screenHeight - boxHeight - 1 - 34);
                if (game.statField(0, 0, false) == 7 || game.statField(0, 0, false) == 11)
                    boxY = (short) ((screenHeight >> 1) + 8);
                if (menuStyle == 6)
                    boxY = (short) (screenHeight - boxHeight - 1 - 34);
                break;
            }
            case 1:
            case 2:
            case 3:
            case 4:
            case 10: {
                // Typewriter styles force a 20 tick timeout, and the typing runs before the key
                // wait below.
                timeout = 20;
                textLines = new String[visibleLines.length];
                switch (menuStyle) {
                    case 1: {
                        boxY = (short) (screenHeight - 79);
                        break;
                    }
                    case 2: {
                        boxY = (short) (screenHeight - 42);
                        break;
                    }
                    case 3:
                    case 4: {
                        boxY = 5;
                        break;
                    }
                    case 10: {
                        boxY = (short) ((screenHeight >> 1) + 25);
                        break;
                    }
                }
                for (int line = 0; line < visibleLines.length; ++line) {
                    textLines[line] = visibleLines[line];
                }
                // visibleLines is replaced by an array of nulls that fills line by line as
                // characters appear.
                visibleLines = null;
                visibleLines = new String[textLines.length];
                // Reveal the text one character at a time, waiting for a key every two lines
                for (int line = 0; line < textLines.length; ++line) {
                    textColor = 15125827;
                    // Before every even line after the first, typing pauses until any input, so
                    // text appears two lines at a time.
                    if ((line & 1) == 0 && line > 0) {
                        while (pollInput() == 0) {
                            ++frameCounter;
                            game.counters[0]++;
                            repaintNow();
                            sleep(100);
                        }
                    }
                    int shown = 1;
                    typingLine = line;
                    // One character is revealed every 40 ms. typedChars counts revealed characters,
                    // and drawMenu compares it to line lengths to decide which lines are complete.
                    while (shown <= textLines[line].length()) {
                        visibleLines[line] = textLines[line].substring(0, shown);
                        game.counters[0]++;
                        ++shown;
                        ++typedChars;
                        if (menuStyle == 1 || menuStyle == 2)
                            game.nextState = 4;
                        repaintNow();
                        sleep(40);
                    }
                }
                // Styles 1 and 2 then step textColor through four values, two 2 ms frames each,
                // and end on a fifth for the last two frames.
                if (menuStyle == 1 || menuStyle == 2) {
                    game.nextState = 4;
                    ++typedChars;
                    for (int b = 0; b < 50; b += 5) {
                        textColor = 11634201;
                        if (b / 10 < 4) {
                            switch (b / 10) {
                                case 0: {
                                    textColor = 14336573;
                                    break;
                                }
                                case 1: {
                                    textColor = 13613114;
                                    break;
                                }
                                case 2: {
                                    textColor = 13606954;
                                    break;
                                }
                                case 3: {
                                    textColor = 12752162;
                                    break;
                                }
                            }
                        }
                        repaintNow();
                        sleep(2);
                    }
                }
                repaintNow();
                sleep(30);
                break;
            }
            // Style 5 slides the box up from the bottom, 3 px per 100 ms or 9 px while a key is
            // reported, and stops at its minimum of 78 px or its text height.
            case 5: {
                timeout = 20;
                boxHeight = (short) Math.max(visibleLines.length * lineHeight + 3, 78);
                boxY = screenHeight;
                textClipTop = (short) (screenHeight - 76);
                int minY = screenHeight - boxHeight;
                for (resetInput(); boxY > minY; ) {
                    game.counters[0]++;
                    int step = pollInput() != 0 ? 9 : 3;
                    boxY -= step;
                    if (boxY < minY)
                        boxY = (short) minY;
                    game.nextState = 4;
                    repaintNow();
                    sleep(100);
                }
                break;
            }
            // Style 15 sizes the box to its first line plus 8 px.
            case 15: {
                boxWidth = (short) (font.stringWidth(visibleLines[0]) + 8);

                boxY = (short) ((screenHeight >> 1) + 5);
                break;
            }
        }
        int ticks = 0;
        resetInput();
        int key = 0;
        // result 0 keeps the box open. A box with only the left button ignores cancel keys,
        // because neither bit 2 nor bit 4 is set.
        while (result == 0) {
            if ((key = pollInput()) != 0) {
                // With items, the selection wraps vertically. The page scrolls down one step when
                // more items remain below than the page still shows.
                if (items != null) {
                    selectedIndex = (byte) moveCursor(selectedIndex, items.length, key, 6);
                    if (pageCount > 0 && items.length - selectedIndex > pageCount - cursor) ++cursor;
                } else if (pageCount > 0) {
                    cursor = moveCursor(cursor, pageCount, key, 2);
                }
                // -7 is the right soft key. With no buttons, either key group closes with 4.
                switch (key) {
                    case -8:
                    case -7: {
                        if ((buttonFlags & 7) == 0) result = 4;
                        if ((buttonFlags & 2) == 2) {
                            result = 2;
                            break;
                        }
                        if ((buttonFlags & 4) == 4) result = 4;
                        break;
                    }
                    // Accept gives 1 with bit 1. Bit 4 overrides it with 4 because it is checked
                    // last.
                    case -6:
                    case -5:
                    case KEY_NUM5: {
                        if ((buttonFlags & 7) == 0) result = 4;
                        if ((buttonFlags & 1) == 1) result = 1;
                        if ((buttonFlags & 4) == 4) result = 4;
                        break;
                    }
                }
            }
            if (menuStyle == 1 || menuStyle == 2) {
                game.nextState = 4;
            }
            repaintNow();
            sleep(50);
            ++ticks;
            ++frameCounter;
            // The timeout closes the box as accepted only when bit 4 is set or the flags are
            // exactly 8. At 20 ticks of at least 50 ms each, that takes about a second or more.
            if (timeout > 0 && ticks > timeout && ((buttonFlags & 4) == 4 || buttonFlags == 8)) {
                result = 1;
            }
        }
        resetInput();
        portrait = null;
        if (extraItems != null) {
            // The selected index is packed only when items were shown.
            result = result | selectedIndex << 8;
        }
        visibleLines = null;
        extraItems = null;
        // Bit 8 clears the box from the screen at once with a refresh, except in style 15.
        if ((style & 8) != 0 && menuStyle != 15) {
            game.flags = 127;
            if (menuStyle == 1 || menuStyle == 2)
                game.nextState = 4;
            repaintNow();
        }
        return result;
    }

    /**
     * Returning to the screen sets game.flags to 127.
     */
    protected final void showNotify() {
        this.hidden = false;
        if (this.game != null) {
            this.game.flags = 127;
        }
    }

    /**
     * Folds any angle into 0 to 90 by symmetry and scales by 256. For example 200 gives
     * -sinQuarter(20) = -SIN_TABLE[4] = -88.
     */
    private static int sinDegrees(int deg) {
        int d;
        // Negative angles use sin(-x) = -sin(x).
        if ((d = deg % 360) < 0)
            return -sinDegrees(-d);
        if (d <= 90)
            return sinQuarter(d);
        if (d <= 180)
            return sinQuarter(180 - d);
        if (d <= 270)
            return -sinQuarter(d - 180);
        return -sinQuarter(360 - d);
    }

    /**
     * Interruptions are swallowed, so a wait may end early without notice.
     */
    final void sleep(int n) {
        try {
            Thread.sleep(n);
        } catch (Exception e) {
        }
    }


    /**
     * Greedy wrap one character at a time: a character that would push the line past maxw starts a
     * new line. '\n' always breaks, so blank lines are kept, but a trailing empty line is dropped.
     * A first character wider than maxw yields an empty first line.
     */
    final String[] wrapText(String s, int maxw) {
        Vector lines = new Vector();
        int n = s.length();
        String content;
        content = "";
        for (int i = 0; i < n; ++i) {
            char c;
            if ((c = s.charAt(i)) == '\n') {
                lines.addElement(content);
                content = "";
                continue;
            }
            String t;
            // Each character is measured by re-measuring the whole line so far.
            if (font.stringWidth(t = content + c) > maxw) {
                lines.addElement(content);
                content = "" + c;
                continue;
            }
            content = t;
        }
        if (content.length() > 0) {
            lines.addElement(content);
        }
        String[] result = new String[lines.size()];
        for (int j = 0; j < lines.size(); ++j) {
            result[j] = (String) lines.elementAt(j);
        }
        lines.removeAllElements();
        return result;
    }

    /**
     * The result always has at least one element, with the rest of the text last. hashSeparated
     * splits on '#' instead of '\n'.
     */
    static String[] splitLines(String content, boolean hashSeparated) {
        Vector result = new Vector();
        while (true) {
            int idx;
            if (hashSeparated) {
                idx = content.indexOf('#');
            } else {
                idx = content.indexOf('\n');
            }
            if (idx < 0) {
                break;
            }
            result.addElement(content.substring(0, idx));
            content = content.substring(idx + 1);
        }
        result.addElement(content);
        String[] arr = new String[result.size()];
        for (int i = 0; i < result.size(); i++) {
            arr[i] = (String) result.elementAt(i);
        }
        result.removeAllElements();
        return arr;
    }

    /**
     * Runs once per canvas. It fills each empty board table, raising the loading bar by 10 after
     * each, then queues UI animations without decoding them. Their images load on the next update
     * pass with bit 2, such as loadStage's.
     */
    private void loadGameSprites() {
        if (!initialized) {
            if (game.choices.size() == 0) loadSprites(0, game.choices);
            loadProgress = 10;
            repaintNow();
            if (game.helpFrames.size() == 0) loadSprites(2, game.helpFrames);
            loadProgress = 20;
            repaintNow();
            if (game.iconFrames.size() == 0) loadSprites(1, game.iconFrames);
            loadProgress = 30;
            repaintNow();
            if (game.upgrades.size() == 0) loadSprites(3, game.upgrades);
            loadProgress = 40;
            repaintNow();
            if (game.attributeNames.size() == 0) loadSprites(4, game.attributeNames);
            loadProgress = 50;
            repaintNow();
            if (game.reserved.size() == 0) loadSprites(5, game.reserved);
            loadProgress = 60;
            repaintNow();
            if (game.skills.size() == 0) loadSprites(6, game.skills);
            loadProgress = 70;
            repaintNow();
            if (game.difficulty.size() == 0) loadSprites(7, game.difficulty);
            loadProgress = 80;
            repaintNow();
            if (game.choices2.size() == 0) loadSprites(8, game.choices2);
            loadProgress = 90;
            repaintNow();
            loadProgress = 90;
            loadAnimation(10, popupSprites, false);
            loadProgress = 90;
            loadAnimation(11, frameSprites, false);
            loadProgress = 90;
            loadAnimation(12, extraSprites, false);
            loadProgress = 90;
            loadAnimation(3, dialogSprites, false);
            loadAnimation(14, iconSprites, false);
            loadProgress = 100;
            loadAnimation(15, cursorFrames, false);
            sleep(10);
            repaintNow();
            // 0 clears the loading overlay for later repaints.
            loadProgress = 0;
            initialized = true;
        }
    }

    /**
     * serviceRepaints blocks until paint finishes, so modal loops on the game thread draw each
     * frame before sleeping.
     */
    final void repaintNow() {
        repaint();
        serviceRepaints();
    }

    // Reads a bit field or a string from a table loaded by loadSprites
    static int readPackedValue(Vector table, int record, int field, int entryInset, String[] textOut, boolean keepCombined) {
        int base;
        if ((base = (record << 1) + 2) + 1 >= table.size()) {
            return 0;
        }
        int[] descriptors = (int[]) table.elementAt(1);
        if (field >= descriptors.length) {
            return 0;
        }
        int descriptor;
        // Descriptor layout: low byte is the kind (0 for string), bits 8 to 15 the entry index, 16
        // to 23 the right shift and 24 to 31 the bit width.
        int entry = (descriptor = descriptors[field]) >> 8 & 255;
        int shiftRight = descriptor >> 16 & 255;
        int bitWidth = descriptor >> 24 & 255;
        if ((descriptor & 255) == 0) {
            if (textOut != null) {
                textOut[0] = ((String[]) table.elementAt(base))[entry];
            }
            return 0;
        }
        // For example width 4, shift 8 and value word 0x0A35 give 0x0A35 >> 8 = 0x0A, masked with
        // 15 to 10. A width of 32 or more keeps every bit above the shift.
        int wordValue = ((int[]) table.elementAt(base + 1))[entry] >> shiftRight;
        if (bitWidth < 32) {
            wordValue &= (1 << bitWidth) - 1;
        }
        return wordValue;
    }

    /**
     * Mirrors readArray: a short count, then the elements. Type 3 writes raw bytes after its
     * count.
     */
    protected static void writeArray(DataOutputStream dos, Object obj, int type) throws Exception {
        // null is written as count 0, which readArray reads back as null.
        if (obj == null) {
            dos.writeShort(0);
            return;
        }
        switch (type) {
            case 0: {
                String[] arr = (String[]) obj;
                dos.writeShort(arr.length);
                for (int j = 0; j < arr.length; j++) {
                    dos.writeUTF(arr[j]);
                }
                break;
            }
            case 1: {
                int[] arr = (int[]) obj;
                dos.writeShort(arr.length);
                for (int j = 0; j < arr.length; j++) {
                    dos.writeInt(arr[j]);
                }
                break;
            }
            case 2: {
                short[] arr = (short[]) obj;
                dos.writeShort(arr.length);
                for (int j = 0; j < arr.length; j++) {
                    dos.writeShort(arr[j]);
                }
                break;
            }
            case 3: {
                byte[] arr = (byte[]) obj;
                dos.writeShort(arr.length);
                dos.write(arr);
                break;
            }
        }
    }
}
