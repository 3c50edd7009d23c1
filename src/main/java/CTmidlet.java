/*
 * Starts the game once: the first startApp builds a Game canvas on the display, and later calls
 * return early. Pausing forwards to the canvas's hideNotify, and destroyApp marks the current Game
 * as stopped.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CTmidlet extends MIDlet {
    
    static Game canvas;
    static CTmidlet instance;

    public final void startApp() {
        if (instance != null) return;
        instance = this;
        canvas = new Game(this, Display.getDisplay(this));
    }

    public final void pauseApp() {
        if (canvas != null) canvas.hideNotify();
    }

    final void quit() {
        canvas = null;
        notifyDestroyed();
    }

    public final void destroyApp(boolean unconditional) {
        if (canvas != null) Game.current.stopped = true;
    }
}
