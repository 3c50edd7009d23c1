/*
 * Stand-in for the phone's Nokia UI API (not served by any registry): a Canvas shown full screen,
 * so the soft keys (-6, -7) reach keyPressed. Written from its callers in this project.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
