package jdev;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: the program's start. It shows the one game canvas.
 */
public class CatMID extends MIDlet {
    static CatMID instance;
    MainCanvas canvas;

    protected void startApp() {
        instance = this;
        // The canvas is created once; a resumed MIDlet shows the same game.
        if (canvas == null)
            canvas = new MainCanvas();
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    static void quitApp() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
