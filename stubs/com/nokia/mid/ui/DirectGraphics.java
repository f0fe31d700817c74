/*
 * Stand-in for the device's Nokia UI API, which no registry serves: drawing with turns and
 * flips. Only what the game calls is here.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    /**
     * manipulation: 90, 180 or 270 turns counter-clockwise, 8192 flips horizontally,
     * 16384 vertically; anything else draws as it is.
     */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
