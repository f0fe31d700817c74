/*
 * Reaches the title through toTitle with key -7 at the sound question, then checks that sound
 * stays off and the first music player never starts.
 */
package jdev;

import javax.microedition.media.Player;

import org.junit.Test;

import static jdev.Emulator.*;
import static org.junit.Assert.*;

public class SoundOffTest {
    @Test
    public void soundNoLeavesItOff() throws Exception {
        MainCanvas canvas = toTitle(-7);
        assertFalse(canvas.soundOn);
        assertNotEquals(Player.STARTED, ((Player) get(canvas, "bgmPlayer1")).getState());
    }
}
